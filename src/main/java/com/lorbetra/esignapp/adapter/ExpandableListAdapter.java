package com.lorbetra.esignapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.data_for_verification.BaseItem;
import com.lorbetra.esignapp.data_for_verification.DataProvider;
import com.lorbetra.esignapp.data_for_verification.GroupItem;
import com.lorbetra.esignapp.utility.Utils;

import it.aruba.adt.verification.response.ADTVOLSigner;
import it.aruba.adt.verification.response.ADTVOLTimeStamp;

import java.util.ArrayList;
import java.util.List;

import pl.melraro.multilevellistview.ItemInfo;
import pl.melraro.multilevellistview.MultiLevelListAdapter;

/**
 * Multi-level list of signatures and timestamps from a DataProvider. Each row shows a name, a date
 * and a validity icon, and father rows also show a level banner.
 */
public class ExpandableListAdapter extends MultiLevelListAdapter {


    private String TAG = "ExpandListAdapter";
    private Context context;
    private DataProvider data;
    private String filename;

    public ExpandableListAdapter(Context context, DataProvider data, String filename) {
        super();
        this.context = context;
        this.data = data;
        this.filename = filename;
    }

    /**
     * Cached in the row's tag, so view lookups happen only when a row is inflated.
     */
    private class ViewHolder {
        TextView nomeFile;
        TextView nomeCert;
        TextView dataCreazione;
        TextView infoLivello;
        ImageView arrowView;
        ImageView iconaSign;
        ImageView iconaTimestamp;
        LinearLayout layoutLivello;
    }

    /**
     * An IllegalArgumentException from the provider is treated as "no children" and returns an
     * empty list.
     */
    @Override
    public List<?> getSubObjects(Object object) {
        try {
            return data.getSubItems((BaseItem) object);

        } catch (IllegalArgumentException e) {
            return new ArrayList<BaseItem>();
        }
    }

    /**
     * Same lookup as getSubObjects. Returns true only for a non-empty child list.
     */
    public boolean haFigli(Object object) {
        List<BaseItem> list;
        try {
            list = data.getSubItems((BaseItem) object);

        } catch (IllegalArgumentException e) {
            return false;
        }
        if (list.size() == 0){
            return false;
        } else{
            return true;
        }
    }

    @Override
    public boolean isExpandable(Object object) {
        return data.isExpandable((BaseItem) object);
    }

    @Override
    public View getViewForObject(Object object, View convertView, ItemInfo itemInfo) {
        ViewHolder holder;
        boolean hasChild;
        // Every object passed in must be a BaseItem, or this cast throws ClassCastException.
        hasChild = haFigli((BaseItem) object);
        boolean isGroup = object instanceof GroupItem;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.verifica_item_father, null);
            if (isGroup) {
                GroupItem groupItem = (GroupItem)object;
                int level = groupItem.getLevel();

                // Indent is 20 px per level. For example, level 3 gives 60 px of left padding.
                convertView.setPadding(level*20, 0, 0, 0);
            } else if (object instanceof BaseItem){
                convertView.setPadding(((BaseItem) object).getFatherLevel()*20, 0, 0, 0);
            }

            holder.nomeCert = (TextView) convertView.findViewById(R.id.nomeCert);
            holder.dataCreazione = (TextView) convertView.findViewById(R.id.dataCreazione);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iconaArrowDown);
            holder.iconaSign = (ImageView) convertView.findViewById(R.id.iconaSign);
            holder.iconaTimestamp = (ImageView) convertView.findViewById(R.id.iconaSign);
            holder.layoutLivello = (LinearLayout) convertView.findViewById(R.id.layoutLivello);
            holder.infoLivello = (TextView) convertView.findViewById(R.id.infoLivello);
            convertView.setTag(holder);

        } else {

            // A recycled row may come from another depth, so padding is reset on every bind.
            // Non-group items are indented by their father's level.
            if (isGroup) {
                GroupItem groupItem = (GroupItem)object;
                int level = groupItem.getLevel();
                convertView.setPadding(level*20, 0, 0, 0);
            } else if (object instanceof BaseItem){
                BaseItem item = (BaseItem)object;
                int livelloBase = item.getFatherLevel();
                convertView.setPadding(livelloBase*20, 0, 0, 0);
            }
            holder = (ViewHolder) convertView.getTag();
        }

        // Only father rows show the level banner. Groups show the signature's sigValidation, and
        // base items show the file name.
        if (isGroup) {
            GroupItem groupItem = (GroupItem)object;

            if (groupItem.isFather()){
                holder.layoutLivello.setVisibility(View.VISIBLE);

                holder.infoLivello.setText(context.getString(R.string.infoLivello,
                        groupItem.getLivello(),
                        groupItem.getSign().sigValidation));

            }else{
                holder.layoutLivello.setVisibility(View.GONE);
            }
        } else if (object instanceof BaseItem) {
            BaseItem item = (BaseItem)object;
            if (item.isFather()) {
                holder.layoutLivello.setVisibility(View.VISIBLE);
                holder.infoLivello.setText(context.getString(R.string.infoLivello, item.getLivello(), filename));
            }else {
                holder.layoutLivello.setVisibility(View.GONE);
            }
        }

        // Expandable rows: the arrow shows the expanded state, and the date prefers the timestamp
        // generation time over the signing time.
        if(isExpandable(object)) {
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.arrowView.setImageResource(itemInfo.isExpanded() ? R.drawable.arrow_up : R.drawable.arrow_down);
          if (hasChild){
                // Both the timestamp and its generation time may be null. In that case the signing
                // time is used, if present.
                if (((BaseItem) object).getSign().timeStamp!=null && ((BaseItem) object).getSign().timeStamp.tsGenTime!=null){
                    holder.dataCreazione.setText(Utils.convertLongToDateTime(((BaseItem) object).getSign().timeStamp.tsGenTime));
                    Log.d(TAG, "getViewForObject(168): dataCreazione: " + ((BaseItem) object).getSign().timeStamp.tsGenTime);
                }else{
                    ADTVOLSigner firmatario = ((BaseItem) object).getSign();
                    if (firmatario.signatureInfo.sigTime != null) {
                        holder.dataCreazione.setText(Utils.convertLongToDateTime(firmatario.signatureInfo.sigTime));
                        Log.d(TAG, "getViewForObject(174): dataCreazione: " + firmatario.signatureInfo.sigTime);
                    } else {
                        holder.dataCreazione.setText("");
                    }
                }
            }else{
                // An expandable item without children gets no arrow, and this path always shows
                // the signing time.
                holder.arrowView.setVisibility(View.INVISIBLE);
                ADTVOLSigner firmatario = ((BaseItem) object).getSign();
                holder.dataCreazione.setText(Utils.convertLongToDateTime(firmatario.signatureInfo.sigTime));
                Log.d(TAG, "getViewForObject(176): dataCreazione: " + firmatario.signatureInfo.sigTime);
            }

            // The signature icon follows sigValid only, not the timestamp.
            if (((BaseItem) object).getSign().signatureInfo.sigValid){
                holder.iconaSign.setImageResource(R.mipmap.certificate_ok);
            }else {
                holder.iconaSign.setImageResource(R.mipmap.certificate_ko);
            }

            holder.nomeCert.setText(((BaseItem) object).getSign().certificate.certName);
            Log.d(TAG, "getViewForObject(184): nomeCert: " + holder.nomeCert.getText());

        } else{
            // Non-expandable rows: a timestamp leaf shows the CN of the TSA name and its time.
            // Otherwise the row shows signer data.
            holder.arrowView.setVisibility(View.INVISIBLE);
            ADTVOLTimeStamp timeStamp = ((BaseItem) object).getSign().timeStamp;
            if (timeStamp!=null) {
                holder.layoutLivello.setVisibility(View.GONE);
                holder.nomeCert.setText(Utils.getCNName(timeStamp.tsTsaName));
                holder.dataCreazione.setText(Utils.convertLongToDateTime(timeStamp.tsGenTime));
                Log.d(TAG, "getViewForObject(197): dataCreazione: " + timeStamp.tsGenTime);
                Log.d(TAG, "getViewForObject(198): nomeCert: " + holder.dataCreazione.getText());

                if (timeStamp.tsSignValid) {
                    holder.iconaTimestamp.setImageResource(R.mipmap.timestamp_ok);
                } else {
                    holder.iconaTimestamp.setImageResource(R.mipmap.timestamp_ko);
                }
            }else{
                ADTVOLSigner firmatario = ((BaseItem) object).getSign();
                holder.dataCreazione.setText(Utils.convertLongToDateTime(firmatario.signatureInfo.sigTime));
                Log.d(TAG, "getViewForObject(211): dataCreazione: " + firmatario.signatureInfo.sigTime);
                // With children present, the signing date set above is replaced by the timestamp
                // time when one exists.
                if (hasChild){
                    if (((BaseItem) object).getSign().timeStamp!=null){
                        if (((BaseItem) object).getSign().timeStamp.tsGenTime!=null) {
                            holder.dataCreazione.setText(Utils.convertLongToDateTime(((BaseItem) object).getSign().timeStamp.tsGenTime));
                            Log.d(TAG, "getViewForObject(216): dataCreazione: " + ((BaseItem) object).getSign().timeStamp.tsGenTime);
                        }
                    }
                }else{
                    holder.dataCreazione.setText(Utils.convertLongToDateTime(firmatario.signatureInfo.sigTime));
                    Log.d(TAG, "getViewForObject(222): dataCreazione: " + firmatario.signatureInfo.sigTime);
                }
                if (firmatario.signatureInfo.sigValid){
                    holder.iconaSign.setImageResource(R.mipmap.certificate_ok);
                }else {
                    holder.iconaSign.setImageResource(R.mipmap.certificate_ko);
                }
                holder.nomeCert.setText(firmatario.certificate.certName);
                Log.d(TAG, "getViewForObject(231): nomeCert: " + holder.nomeCert.getText());
            }
        }
        return convertView;
    }
}
