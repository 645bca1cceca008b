/*
 * Combines two list adapters into one list: an untimed-task list and a timeline list. Each is kept
 * in a slot of an array indexed by ViewMode ordinal and is also registered with the parent
 * composite. Lifecycle, view, clear and base-adapter calls are passed on to every non-null slot
 * that implements the matching interface. The showTimeline flag reaches both children on each
 * onStart, onResume and onStop: the untimed adapter gets it as its ascending value and the
 * timeline adapter as its completed filter. notifyDataSetChanged tells section-indexing children
 * where their rows start in the merged list.
 */
package app.datalist;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import app.listing.CompositeAdapter;
import app.paging2.AdapterHolder;
import app.paging2.Clearable;
import app.paging2.LifecycleCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.ViewCallback;
import app.util.BuildConfigReader;

public class CompositeAgendaAdapter extends CompositeAdapter implements Clearable, ViewCallback, AdapterHolder, LifecycleCallback {
    private BaseAdapter baseAdapter;
    /**
     * Sized to the ViewMode count. A slot that createAdapters leaves unfilled stays null, and the
     * lifecycle loops skip it.
     */
    private ListAdapter[] adapters = new ListAdapter[ViewMode.values().length];
    private Fragment fragment = null;
    private View contentView = null;
    private boolean showTimeline = false;

    public CompositeAgendaAdapter(Context context) {
        super(context);
        initAdapters();
    }

    /**
     * The order of the addAdapter calls sets the row order in the composite: untimed tasks come
     * first, then the timeline.
     */
    private boolean createAdapters() {
        Context context = getContext();
        adapters[ViewMode.NO_TIMELINE.ordinal()] = new UnspecifiedTimeAdapter(context);
        addAdapter(adapters[ViewMode.NO_TIMELINE.ordinal()]);
        adapters[ViewMode.TIMELINE.ordinal()] = new DataListAdapter(context);
        addAdapter(adapters[ViewMode.TIMELINE.ordinal()]);
        return true;
    }

    private void initAdapters() {
        if(!createAdapters()) {
            if(BuildConfigReader.debug) Log.d(getClass().getSimpleName(), "Failed to create contents.");
        }
    }

    /**
     * Stores the flag and pushes it to both children by calling onStart and then onStop, so each
     * child also receives a start call followed by a stop call.
     */
    public void setShowTimeline(boolean showTimeline) {
        this.showTimeline = showTimeline;
        onStart();
        onStop();
    }

    @Override
    public void clear() {
        // Null slots fail both instanceof checks. changeCursor(null) lets a CursorAdapter close
        // its current cursor before any Clearable reset runs.
        for(int icount=adapters.length, i=0; i<icount; i++) {
            if(adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if(adapters[i] instanceof Clearable) {
                ((Clearable)adapters[i]).clear();
            }
        }
    }

    @Override
    public void onViewReady(View view) {
        contentView = view;
        for(ListAdapter adapter : adapters) {
            if (adapter instanceof ViewCallback) {
                ((ViewCallback) adapter).onViewReady(view);
            }
        }
    }

    @Override
    public void onStart() {
        ViewMode[] modes = ViewMode.values();
        for(int i=0; i<modes.length; i++) {
            ListAdapter adapter = adapters[i];
            if(adapter == null) {
                continue;
            }
            // Each non-null child is passed to setAdapterEnabled with true before its filter is
            // set.
            setAdapterEnabled(adapter, true);
            if (adapter instanceof UnspecifiedTimeAdapter) {
                ((UnspecifiedTimeAdapter) adapter).setAscending(showTimeline);
            } else if (adapter instanceof DataListAdapter) {
                ((DataListAdapter) adapter).setCompletedFilter(showTimeline);
            }
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onStart();
            }
        }
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        baseAdapter = adapter;
        for(ListAdapter subAdapter: adapters) {
            if (subAdapter instanceof AdapterHolder) {
                ((AdapterHolder)subAdapter).setAdapter(baseAdapter);
            }
        }
    }

    @Override
    public void onResume() {
        for(ListAdapter adapter : adapters) {
            if(adapter == null) {
                continue;
            }
            if(adapter instanceof UnspecifiedTimeAdapter) {
                ((UnspecifiedTimeAdapter) adapter).setAscending(showTimeline);
            } else if(adapter instanceof DataListAdapter) {
                ((DataListAdapter) adapter).setCompletedFilter(showTimeline);
            }
            // Each child gets only one call, in this order of priority, so an adapter that is both
            // Reloadable and Refreshable is only reloaded.
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if(adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
    }

    @Override
    public void onStop() {
        for(ListAdapter adapter : adapters) {
            if(adapter == null) {
                continue;
            }
            if(adapter instanceof UnspecifiedTimeAdapter) {
                ((UnspecifiedTimeAdapter) adapter).setAscending(showTimeline);
            } else if(adapter instanceof DataListAdapter) {
                ((DataListAdapter) adapter).setCompletedFilter(showTimeline);
            }
            // Same priority as in onResume, except that Reloadable children are not reloaded on
            // stop.
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onStop();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Running start position of each child in the merged list. If the first child has 3 rows,
        // the second child is told it starts at 3.
        int curPos = 0;
        for(ListAdapter adapter : adapters) {
            if(adapter != null) {
                if (adapter instanceof ScrollableSectionIndexer) {
                    ((ScrollableSectionIndexer) adapter).onSectionScrolled(curPos);
                }
                curPos += adapter.getCount();
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * The ordinals index the adapters array, so adding a mode also grows that array.
     */
    public enum ViewMode {
        NO_TIMELINE,
        TIMELINE
    }
}
