package pl.melraro.multilevellistview;

/**
 * Replacement for the multilevellistview library (not served by any registry): what a
 * MultiLevelListView tells about a shown item.
 */
public interface ItemInfo {

    /**
     * @return true when the item's sub-items are shown below it
     */
    boolean isExpanded();
}
