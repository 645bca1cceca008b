package viewlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose rows are the given views themselves, each shown as it is. Every row has its own
 * view type, so a row is never handed another row's view to recycle. Rows are not selectable.
 */
public class ViewListAdapter extends BaseAdapter {

    private final List<View> views;

    public ViewListAdapter(List<View> views) {
        this.views = new ArrayList<View>(views);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object getItem(int position) {
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A ListView needs at least one view type, even when empty.
        return Math.max(views.size(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return views.get(position);
    }
}
