package pl.melraro.multilevellistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the multilevellistview library (not served by any registry): the tree shown
 * by a MultiLevelListView. Subclasses tell the sub-items of an item, whether it is expandable and
 * its row view; this class keeps the rows currently shown (the roots, and the sub-items of each
 * expanded item below it).
 */
public abstract class MultiLevelListAdapter {

    /**
     * One shown row.
     */
    static class Node implements ItemInfo {
        final Object object;
        final int level;
        boolean expanded;

        Node(Object object, int level) {
            this.object = object;
            this.level = level;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }
    }

    private final List<Node> shownNodes = new ArrayList<>();
    private final BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shownNodes.size();
        }

        @Override
        public Object getItem(int position) {
            return shownNodes.get(position).object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Node node = shownNodes.get(position);
            return getViewForObject(node.object, convertView, node);
        }
    };

    public MultiLevelListAdapter() {
    }

    public abstract List<?> getSubObjects(Object object);

    public abstract boolean isExpandable(Object object);

    public abstract View getViewForObject(Object object, View convertView, ItemInfo itemInfo);

    /**
     * Shows these items as the roots of the tree, all collapsed.
     */
    public void setDataItems(List<?> dataItems) {
        shownNodes.clear();
        if (dataItems != null) {
            for (Object item : dataItems) {
                shownNodes.add(new Node(item, 0));
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    BaseAdapter getListAdapter() {
        return listAdapter;
    }

    Node getNode(int position) {
        return shownNodes.get(position);
    }

    /**
     * Expands a collapsed row (its sub-items appear below it) or collapses an expanded one (all
     * rows below it of a deeper level go).
     */
    void toggle(int position) {
        Node node = shownNodes.get(position);
        if (node.expanded) {
            int end = position + 1;
            while (end < shownNodes.size() && shownNodes.get(end).level > node.level) {
                end++;
            }
            shownNodes.subList(position + 1, end).clear();
            node.expanded = false;
        } else {
            List<?> subObjects = getSubObjects(node.object);
            List<Node> subNodes = new ArrayList<>();
            if (subObjects != null) {
                for (Object subObject : subObjects) {
                    subNodes.add(new Node(subObject, node.level + 1));
                }
            }
            shownNodes.addAll(position + 1, subNodes);
            node.expanded = true;
        }
        listAdapter.notifyDataSetChanged();
    }
}
