package pl.melraro.multilevellistview;

import android.view.View;

/**
 * Replacement for the multilevellistview library (not served by any registry): taps on the items
 * of a MultiLevelListView.
 */
public interface OnItemClickListener {

    /**
     * A tap on an item that is not expandable.
     */
    void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo);

    /**
     * A tap on an expandable item, after the list has expanded or collapsed it.
     */
    void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo);
}
