package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Replacement for BottomNavigationViewEx (not served by any registry): the design library's
 * BottomNavigationView with the switches the app calls, each applied to the real view.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private BottomNavigationMenuView getMenuView() {
        return (BottomNavigationMenuView) getChildAt(0);
    }

    private BottomNavigationItemView getItemView(int index) {
        return (BottomNavigationItemView) getMenuView().getChildAt(index);
    }

    /**
     * Without the animation the selected item's label keeps the size of the others, so nothing
     * grows or shrinks on selection.
     */
    public void enableAnimation(boolean enable) {
        for (int i = 0; i < getMenuView().getChildCount(); i++) {
            BottomNavigationItemView item = getItemView(i);
            TextView small = (TextView) item.findViewById(android.support.design.R.id.smallLabel);
            TextView large = (TextView) item.findViewById(android.support.design.R.id.largeLabel);
            // Passing true changes nothing here, so a large label shrunk by an earlier false call
            // stays small. The library puts back the large size it recorded.
            if (!enable) {
                large.setTextSize(TypedValue.COMPLEX_UNIT_PX, small.getTextSize());
            }
        }
        getMenuView().updateMenuView();
    }

    /**
     * Shifting mode: only the selected item shows its label.
     */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    /**
     * Item shifting: the items move sideways when the selection changes.
     */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setTextVisibility(boolean visible) {
        setLabelVisibilityMode(visible ? LabelVisibilityMode.LABEL_VISIBILITY_LABELED : LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
    }

    /**
     * @return the icon view of the item at index
     */
    public ImageView getIconAt(int index) {
        View icon = getItemView(index).findViewById(android.support.design.R.id.icon);
        return (ImageView) icon;
    }
}
