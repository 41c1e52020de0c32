/*
 * Builds a signature-capture panel around one AGIGraphometricCanvas with confirm, cancel and
 * optional clear controls, and turns their clicks into listener events. With null customizations
 * the constructor lays out plain Buttons along the top and puts the canvas below them; otherwise
 * it hands off to initForCustomer, which puts the canvas at the top and styled TextView controls
 * along the bottom. Confirm captures the drawing and passes it to listeners only when capture
 * returns non-empty data; a Throwable raised during capture or dispatch is reported to listeners
 * as an error event instead. Clear only wipes the canvas and notifies no one.
 */
package it.aruba.agimobile.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.aruba.adt.graphometric.ui.ADTGraphometricCanvas;
import it.aruba.adt.internal.ListenerSet;
import it.aruba.agimobile.listener.AGIGraphometricViewListener;
import it.aruba.utils.ParametersForCanvas;

/**
 * View in grado di catturare e visualizzare la firma grafometrica e fornire la possibilità all'utente 
 * di confermare o annullare la propria operazione
 *
 */
public class AGIGraphometricView extends RelativeLayout {
    
    /**
     * Created in both construction paths before any listener can be added; initForCustomer always
     * assigns a new empty set, so listeners added before a later call to it are dropped.
     */
    private ListenerSet<AGIGraphometricViewListener> m_oListeners;
    /**
     * Kept because initForCustomer builds its views with this context rather than taking one as a
     * parameter.
     */
    private Context m_oCtx;
    private AGIGraphometricCanvas m_oCanvas;

    
    /**
     * Crea una nuova view di tipo AGIGraphometricView 
     * @param customizations parametri di customizzazioni impostati dal cliente
     * @param ctx context
     * @param aspectRatio aspect ratio della view da creare
     * @param confirmBtnCaption testo del pulsante conferma 
     * @param cancelBtnCaption testo del pulsante annulla
     * @param clearBtnCaption testo del pulsante pulisci
     * @param signatureDevice tipologia di firma supportata dal device del cliente
     */
    @SuppressLint("ResourceType")
    public AGIGraphometricView(
            ParametersForCanvas customizations,
            Context ctx, 
            double aspectRatio,
            String confirmBtnCaption,
            String cancelBtnCaption,
            String clearBtnCaption,
            AGISignatureDeviceType signatureDevice
            ) {
        
        super(ctx);
        
        // Must be stored before initForCustomer runs, since that method reads m_oCtx for every
        // view it creates.
        m_oCtx = ctx;
        
        // customizations selects the layout: null gives the default top-bar layout built here, and
        // any other value gives the styled bottom-bar layout of initForCustomer.
        if ( customizations == null) {
        
            m_oListeners = new ListenerSet<AGIGraphometricViewListener>();
        
            Button btn = new Button(ctx);
            btn.setText(confirmBtnCaption);
            // Fixed id so that the canvas can be placed BELOW this button further down.
            btn.setId(0xCAFE);
            
            //Aligns the button to top on left
            LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_LEFT);
                    
            addView(btn, lp);
            
            btn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    confirmAction();
                }
            });
            
            // Holds clear (when present) and cancel side by side, pinned to the top-right corner.
            LinearLayout rightGroup = new LinearLayout(ctx);
            LayoutParams rightGroupParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            rightGroupParams.addRule(ALIGN_PARENT_TOP);
            rightGroupParams.addRule(ALIGN_PARENT_RIGHT);            
            addView(rightGroup, rightGroupParams);
            
            // The clear control is created only for a non-null, non-empty caption; otherwise
            // cancel is alone in this group.
            if (clearBtnCaption != null && clearBtnCaption.length() > 0) {
                
                Button clearBtn = new Button(ctx);
                clearBtn.setText(clearBtnCaption);
                clearBtn.setId(0xBEEF);
                LinearLayout.LayoutParams clearBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                // The 10 px right margin separates clear from cancel.
                clearBtnParams.setMargins(0, 0, 10, 0);
                rightGroup.addView(clearBtn, clearBtnParams);
                
                clearBtn.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        resetAction();
                    }
                });
            }
            
            Button cancelBtn = new Button(ctx);
            cancelBtn.setText(cancelBtnCaption);
            cancelBtn.setId(0xBABE);
            LinearLayout.LayoutParams cancelBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            rightGroup.addView(cancelBtn, cancelBtnParams);
            
            cancelBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    cancelAction();
                }
            });
            
            m_oCanvas = new AGIGraphometricCanvas(ctx, aspectRatio, signatureDevice);
            
            if(m_oCanvas != null){
            //set the canvas under the buttons, stretched to the parent's sides and bottom
                LayoutParams canvasParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                canvasParams.addRule(ALIGN_PARENT_LEFT);
                canvasParams.addRule(ALIGN_PARENT_RIGHT);
                canvasParams.addRule(ALIGN_PARENT_BOTTOM);
                // The canvas takes the remaining area: MATCH_PARENT both ways, bottom edge on the
                // parent's bottom, top edge under the confirm button.
                canvasParams.addRule(BELOW, btn.getId());
                
                addView(m_oCanvas,canvasParams);
            }
            
            setBackgroundColor(Color.WHITE);
        }
        else{   //initialize graphometricView with the customer's customizations
            
            initForCustomer(customizations, aspectRatio, confirmBtnCaption, cancelBtnCaption, clearBtnCaption, signatureDevice);
        }
    }
    
    /**
     * Inizializza una Graphometric view con dati forniti da un cliente
     * @param customizations parametri di personalizzazione della view
     * @param aspectRatio dimensioni della view da creare
     * @param confirmBtnCaption testo del pulsante conferma
     * @param cancelBtnCaption testo del pulsante annulla
     * @param clearBtnCaption testo del pulsante resetta
     * @param signatureDevice tipologia di firma supportata dal device utilizzato
     */
    @SuppressLint("ResourceType")
    public void initForCustomer(
            ParametersForCanvas customizations,
            double aspectRatio,
            String confirmBtnCaption,
            String cancelBtnCaption,
            String clearBtnCaption,
            AGISignatureDeviceType signatureDevice
            ) {
        
        // The listener set is created here too, because this path never runs the constructor's
        // default branch.
        m_oListeners = new ListenerSet<AGIGraphometricViewListener>();
        // Scales the base value 10 by the font scale of the supplied display metrics. For example,
        // scaledDensity 2.0 gives 20. The same number is then used as the text size of every
        // control and, through margin, as a pixel margin.
        final float fontSize = (customizations.getDisplayMetrics().scaledDensity * 10);
        
        m_oCanvas = new AGIGraphometricCanvas(m_oCtx, aspectRatio, signatureDevice);
        
        //setting canvas background color - using it's child view (ADTGraphometricCanvas) because I cannot set 
        //background color on an AGIGraphometricCanvas
        // Only direct children are scanned. The canvas constructor adds exactly one
        // ADTGraphometricCanvas.
        int num = m_oCanvas.getChildCount();
        Log.d("AGIGraphometricView", "m_oCanvas ha "+num+" view figli");
        for(int i=0; i<num; i++){
            View v = m_oCanvas.getChildAt(i);
            if(v instanceof ADTGraphometricCanvas){
                v.setBackgroundColor(customizations.getBackgroundColorView());
            }
        }
        
        if(m_oCanvas != null){
        //set the canvas at the top, stretched to the parent's sides
            LayoutParams canvasParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            canvasParams.addRule(ALIGN_PARENT_LEFT);
            canvasParams.addRule(ALIGN_PARENT_RIGHT);
            canvasParams.addRule(ALIGN_PARENT_TOP);
            
            addView(m_oCanvas,canvasParams);
        }

        // Bottom-left row that holds only the confirm control.
        LinearLayout rlTextButtons  = new LinearLayout(m_oCtx);
        LayoutParams lpButtons = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpButtons.addRule(ALIGN_PARENT_BOTTOM);
        lpButtons.addRule(ALIGN_PARENT_LEFT);
        lpButtons.addRule(BELOW, m_oCanvas.getId());
        
        int margin= (int) fontSize;
        
        lpButtons.setMargins(margin, 0, margin, 0);
        addView(rlTextButtons, lpButtons);
        // Adds 3 px of left padding and 30 px (3 * 10) of bottom padding, which lift the confirm
        // control off the lower edge.
        rlTextButtons.setPadding(3,  0, 0, 3 * 10);
        
        
        TextView btn = new TextView(m_oCtx);
        btn.setText(confirmBtnCaption);
        btn.setBackgroundColor(customizations.getButtonColor());
        btn.setTextColor(customizations.getTextButtonColor());
        btn.setId(0xCAFE);
        btn.setTextSize(fontSize);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

        
        rlTextButtons.addView(btn, lp);
        
        btn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                confirmAction();
            }
        });
        
        LinearLayout rightGroup = new LinearLayout(m_oCtx);
        LayoutParams rightGroupParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        rightGroupParams.addRule(ALIGN_PARENT_BOTTOM);
        rightGroupParams.addRule(ALIGN_PARENT_RIGHT);            
        rightGroupParams.addRule(BELOW, m_oCanvas.getId());
        // Uses the same 30 px bottom padding as the confirm row, so both rows sit at the same
        // height.
        rightGroup.setPadding(0, 0, 3, 30);
        rightGroupParams.setMargins(margin, 0, margin, 0);
        addView(rightGroup, rightGroupParams);
        
        if (clearBtnCaption != null && clearBtnCaption.length() > 0) {
            
            TextView clearBtn = new TextView(m_oCtx);
            clearBtn.setTextSize(fontSize);
            clearBtn.setTag("reset");
            clearBtn.setText(clearBtnCaption);
            clearBtn.setBackgroundColor(customizations.getButtonColor());
            clearBtn.setTextColor(customizations.getTextButtonColor());
            clearBtn.setId(0xBEEF);
            LinearLayout.LayoutParams clearBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            
            
            // Clear gets margin on its left and margin + 3 on its right, and cancel gets margin +
            // 3 on its left. With margin 20 the gap between them is 23 + 23 = 46 px.
            clearBtnParams.setMargins(margin, 0, margin + 3, 0);
            rightGroup.addView(clearBtn, clearBtnParams);
            
            clearBtn.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Unlike the default layout, a failure while clearing is only printed here and
                    // never reaches listeners.
                    try {
                        resetAction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        TextView cancelBtn = new TextView(m_oCtx);
        cancelBtn.setText(cancelBtnCaption);
        cancelBtn.setTextSize(fontSize);
        
        cancelBtn.setBackgroundColor(customizations.getButtonColor());
        cancelBtn.setTextColor(customizations.getTextButtonColor());
        
        cancelBtn.setId(0xBABE);
        LinearLayout.LayoutParams cancelBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        cancelBtnParams.setMargins(margin + 3, 0, margin, 0);
        rightGroup.addView(cancelBtn, cancelBtnParams);
        
        cancelBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });
        
        // The overall background comes from getBackgroundSignBoxColor, while the drawing area
        // itself took getBackgroundColorView in the loop above.
        setBackgroundColor(customizations.getBackgroundSignBoxColor());
    }
    
    /**
     * Aggiunge un listener
     * @param listener
     */
    public void addGraphometricViewListener(AGIGraphometricViewListener listener)
    {
        // Adds to whichever set the last construction step created.
        m_oListeners.addListener(listener);
    }
    
    /**
     * Rimuove un listener
     * @param listener
     */
    public void removeGraphometricViewListener(AGIGraphometricViewListener listener)
    {
        m_oListeners.removeListener(listener);
    }
    
    /**
     * Implementazione interna
     */
    void cancelAction() {
        // Cancel carries only the view; with no listeners the click has no effect.
        if(m_oListeners.hasListeners()){
            // The string must match a method of AGIGraphometricViewListener, as implemented by
            // AGIGraphometricViewActivity.
            m_oListeners.invokeMethodOnAllListeners(
                    "onGraphometricViewCancelPressed", 
                    this);
        }
    }
    
    /**
     * Implementazione interna
     */
    void resetAction() {
        // Clears the drawing only; no listener is told about it.
        m_oCanvas.clear();
    }
    
    /**
     * Implementazione interna
     */
    void confirmAction() {
        
        if(m_oCanvas == null){
            return;
        }
        
        try{
            // capture returns null when the underlying canvas yields no data.
            AGIGraphometricData data = m_oCanvas.capture();
            if(data == null){
                return;
            }
            
            // An empty drawing is ignored silently, so pressing confirm before anything is drawn
            // leaves the view as it is and fires no event.
            if(data.isEmpty()){
                return;
            }
            
            // Listeners receive the view and the captured data. A Throwable thrown by a listener
            // during this call is also caught below.
            if(m_oListeners.hasListeners()){
                m_oListeners.invokeMethodOnAllListeners(
                        "onGraphometricViewConfirmPressed",
                        this,
                        data);
            }
        }
        catch(Throwable thr){
            // Any Throwable from capture, isEmpty or a confirm listener becomes an error event
            // that carries it.
            if(m_oListeners.hasListeners()){
                m_oListeners.invokeMethodOnAllListeners(
                        "onGraphometricViewErrorOccurred",
                        this,
                        thr);
            }
        }
    }
}
