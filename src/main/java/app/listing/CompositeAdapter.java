package app.listing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.quatefen.open.widget.AllItemsEnabledAdapter;
import com.quatefen.open.widget.SectionedViewAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agreement.ContentViewBinder;
import agreement.SectionViews;

/**
 * Each per-position query asks the ListAdapter from getAdapter(position); when that adapter is not a
 * SectionAdapter, a fixed default is used instead.
 */
public class CompositeAdapter extends MergeAdapter implements SectionAdapter {
    /**
     * Last enabled flag given to setActive or setAdapterEnabled, keyed by the view's or adapter's hashCode, so a repeat
     * call with the same flag returns early.
     */
    private final Map<Integer, Boolean> enabledStates;
    private LayoutInflater inflater;
    /**
     * Held weakly so the adapter does not keep the Context alive; getContext returns null once it
     * is collected.
     */
    private final WeakReference<Context> viewRef;

    /**
     * Without a Context; only for lists whose positions all come from SectionAdapters or added
     * views, since getInflater returns null.
     */
    public CompositeAdapter() {
        this(null);
    }

    public CompositeAdapter(Context context) {
        this.enabledStates = new HashMap();
        this.inflater = null;
        this.viewRef = new WeakReference<>(context);
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        ListAdapter adapter = getAdapter(position);
        if (adapter instanceof SectionAdapter) {
            View sectionView = ((SectionAdapter) adapter).getHeaderView(position, view, viewGroup);
            SectionViews.applySectionType(sectionView, getItemKind(position));
            SectionViews.setWrapContentHeight(sectionView, isEnabledAt(position));
            return sectionView;
        }
        if (view == null) {
            view = getInflater().inflate(SectionViews.getLayoutResId(), (ViewGroup) null);
        }
        SectionViews.applySectionType(view, getItemKind(position));
        SectionViews.setWrapContentHeight(view, isEnabledAt(position));
        // Scaling is applied only on this path, never to views returned by a SectionAdapter.
        ContentViewBinder.scaleView(view);
        return view;
    }

    @Override
    public void addViews(List<View> list, boolean enabled) {
        if (enabled) {
            addAdapter(new AllItemsEnabledAdapter(getContext(), list));
        } else {
            addAdapter(new SectionedViewAdapter(getContext(), list));
        }
    }

    @Override
    public void setActive(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        // Skip when the stored state is already the requested one
        Boolean bool = this.enabledStates.get(Integer.valueOf(view.hashCode()));
        if (bool != null && bool.equals(Boolean.valueOf(enabled))) {
            return;
        }
        // The flag is stored in finally, so it is recorded even if super.setActive throws, and a later
        // call with the same flag is skipped.
        try {
            super.setActive(view, enabled);
        } finally {
            this.enabledStates.put(Integer.valueOf(view.hashCode()), Boolean.valueOf(enabled));
        }
    }

    @Override
    public void setAdapterEnabled(ListAdapter listAdapter, boolean enabled) {
        if (listAdapter == null) {
            return;
        }
        Boolean bool = this.enabledStates.get(Integer.valueOf(listAdapter.hashCode()));
        if (bool != null && bool.equals(Boolean.valueOf(enabled))) {
            return;
        }
        // Same rule as setActive: the flag is stored even when the super call throws.
        try {
            super.setAdapterEnabled(listAdapter, enabled);
        } finally {
            this.enabledStates.put(Integer.valueOf(listAdapter.hashCode()), Boolean.valueOf(enabled));
        }
    }

    /**
     * Double-checked lazy creation. While the Context is gone the field stays null, so a later
     * call tries again.
     */
    protected LayoutInflater getInflater() {
        if (this.inflater == null) {
            synchronized (this) {
                if (this.inflater == null) {
                    Context context = getContext();
                    this.inflater = context == null ? null : LayoutInflater.from(context);
                }
            }
        }
        return this.inflater;
    }

    /**
     * Adapters with no stored flag count as disabled.
     */
    public boolean isAdapterEnabled(ListAdapter listAdapter) {
        Boolean bool = this.enabledStates.get(Integer.valueOf(listAdapter.hashCode()));
        return bool != null && bool.booleanValue();
    }

    @Override
    public long getHeaderId(int position) {
        ListAdapter adapter = getAdapter(position);
        // Positions not backed by a SectionAdapter use the position itself as the id.
        return adapter instanceof SectionAdapter ? ((SectionAdapter) adapter).getHeaderId(position) : position;
    }

    @Override
    public boolean isEnabledAt(int position) {
        ListAdapter adapter = getAdapter(position);
        if (adapter instanceof SectionAdapter) {
            return ((SectionAdapter) adapter).isEnabledAt(position);
        }
        // Positions not backed by a SectionAdapter are never enabled.
        return false;
    }

    @Override
    public ItemKind getItemKind(int position) {
        ListAdapter adapter = getAdapter(position);
        return adapter instanceof SectionAdapter ? ((SectionAdapter) adapter).getItemKind(position) : ItemKind.CAPTION;
    }

    protected Context getContext() {
        return this.viewRef.get();
    }
}
