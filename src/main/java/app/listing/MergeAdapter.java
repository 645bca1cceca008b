package app.listing;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListAdapter that shows its parts one after another: list adapters, and groups of views that
 * the subclass wraps in an adapter (addViews). A part switched off with setAdapterEnabled or
 * setActive takes no rows until it is switched on again.
 */
public abstract class MergeAdapter extends BaseAdapter {
    private final List<ListAdapter> parts = new ArrayList<>();
    private final Map<ListAdapter, Boolean> activeParts = new IdentityHashMap<>();
    /** Passes every change of a part on to this adapter's own observers. */
    private final DataSetObserver partObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /** Adds a part at the end, switched on. */
    public void addAdapter(ListAdapter adapter) {
        parts.add(adapter);
        activeParts.put(adapter, Boolean.TRUE);
        adapter.registerDataSetObserver(partObserver);
        notifyDataSetChanged();
    }

    /** Adds one view as a row that cannot be selected. */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        List<View> views = new ArrayList<>(1);
        views.add(view);
        addViews(views, enabled);
    }

    public void addViews(List<View> views) {
        addViews(views, false);
    }

    /** Adds the views as one part; the subclass chooses the adapter that holds them. */
    public abstract void addViews(List<View> views, boolean enabled);

    /** Switches on or off the part that holds the given view. */
    public void setActive(View view, boolean active) {
        for (ListAdapter part : parts) {
            for (int i = 0, count = part.getCount(); i < count; i++) {
                if (part.getItem(i) == view) {
                    activeParts.put(part, Boolean.valueOf(active));
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /** Switches on or off a part added with addAdapter. */
    public void setAdapterEnabled(ListAdapter adapter, boolean enabled) {
        if (activeParts.containsKey(adapter)) {
            activeParts.put(adapter, Boolean.valueOf(enabled));
            notifyDataSetChanged();
        }
    }

    private boolean isActive(ListAdapter part) {
        return Boolean.TRUE.equals(activeParts.get(part));
    }

    /** The part showing the given row, or null past the end. */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter part : parts) {
            if (!isActive(part)) {
                continue;
            }
            int count = part.getCount();
            if (position < count) {
                return part;
            }
            position -= count;
        }
        return null;
    }

    /** The row's position inside its part, or -1 past the end. */
    protected int getPositionInAdapter(int position) {
        for (ListAdapter part : parts) {
            if (!isActive(part)) {
                continue;
            }
            int count = part.getCount();
            if (position < count) {
                return position;
            }
            position -= count;
        }
        return -1;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter part : parts) {
            if (isActive(part)) {
                total += part.getCount();
            }
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        ListAdapter part = getAdapter(position);
        return part == null ? null : part.getItem(getPositionInAdapter(position));
    }

    @Override
    public long getItemId(int position) {
        ListAdapter part = getAdapter(position);
        return part == null ? -1 : part.getItemId(getPositionInAdapter(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListAdapter part = getAdapter(position);
        if (part == null) {
            throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
        }
        return part.getView(getPositionInAdapter(position), convertView, parent);
    }

    /** Each part keeps its own view types, numbered after those of the parts before it. */
    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter part : parts) {
            total += part.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter part : parts) {
            if (isActive(part)) {
                int count = part.getCount();
                if (position < count) {
                    int type = part.getItemViewType(position);
                    return type < 0 ? type : offset + type;
                }
                position -= count;
            }
            offset += part.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ListAdapter part = getAdapter(position);
        return part != null && part.isEnabled(getPositionInAdapter(position));
    }
}
