package appwidget.agenda;

import android.content.Context;
import android.widget.RemoteViewsService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the collection widgets' row factories: holds the rows that onDataSetChanged loaded and
 * answers the count and ids from them. Subclasses build each row's RemoteViews.
 */
public abstract class BaseRemoteFactory<T> implements RemoteViewsService.RemoteViewsFactory {

    /** Held weakly, so getContext returns null once the service is gone. */
    private final WeakReference<Context> contextRef;

    /** Replaced as a whole by setItems, so readers never see a half-filled list. */
    private volatile List<T> items = Collections.emptyList();

    public BaseRemoteFactory(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    protected Context getContext() {
        return contextRef.get();
    }

    /**
     * Hook run before new rows are set, for subclasses that keep data derived from the rows.
     */
    protected void updateCache() {
    }

    protected void setItems(List<T> items) {
        this.items = items == null ? Collections.<T>emptyList() : new ArrayList<T>(items);
    }

    /** Returns the row at position, or null when there is none. */
    protected T getItem(int position) {
        List<T> list = items;
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
