package pl.melraro.multilevellistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Replacement for the multilevellistview library (not served by any registry): a list that shows
 * a tree. Tapping an expandable item expands or collapses it and reports onGroupItemClicked; a
 * tap on another item reports onItemClicked.
 */
public class MultiLevelListView extends ListView {

    private MultiLevelListAdapter adapter;
    private pl.melraro.multilevellistview.OnItemClickListener onItemClickListener;

    public MultiLevelListView(Context context) {
        this(context, null);
    }

    public MultiLevelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClicked(view, position);
            }
        });
    }

    public void setAdapter(MultiLevelListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null ? null : adapter.getListAdapter());
    }

    public MultiLevelListAdapter getMultiLevelAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(pl.melraro.multilevellistview.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private void onRowClicked(View view, int position) {
        MultiLevelListAdapter.Node node = adapter.getNode(position);
        if (adapter.isExpandable(node.object)) {
            adapter.toggle(position);
            if (onItemClickListener != null) {
                onItemClickListener.onGroupItemClicked(this, view, node.object, node);
            }
        } else if (onItemClickListener != null) {
            onItemClickListener.onItemClicked(this, view, node.object, node);
        }
    }
}
