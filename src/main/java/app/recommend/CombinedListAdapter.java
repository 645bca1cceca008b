/*
 * Merges child list adapters into one list through the superclass addAdapter. The children are a
 * SectionedEventAdapter between two SpacerAdapters, stored in an array indexed by AdapterType
 * ordinal. It stores the filter value and calendar list it receives and passes them to the
 * children together with lifecycle events. onStart reaches every slot, but onResume and onStop
 * reach only the types in visibleTypes. notifyDataSetChanged tells each section-indexing child its
 * first row before the superclass notifies.
 */
package app.recommend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import app.paging2.AdapterHolder;
import app.paging2.CalendarListCallback;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.SectionedEventAdapter;
import app.paging2.SpacerAdapter;
import app.paging2.ViewCallback;

import com.quatefen.open.define.CalendarId;

import app.util.BuildConfigReader;

import java.util.ArrayList;
import java.util.List;

public class CombinedListAdapter extends AbstractEventListView implements Clearable, LifecycleCallback, IntegerCallback, CalendarListCallback {
    private static final String TAG = CombinedListAdapter.class.getSimpleName();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CombinedListAdapter(Context context) {
        super(context);
        // Field initializers, including the adapters array, run once super returns, so
        // createContents can already fill the slots.
        createContents();
    }

    public enum AdapterType {
        DUMMY_1, CALENDAR_SCHEDULE, DUMMY_2,
    }

    /**
     * Only these types get the onResume and onStop work below; the spacers get onStart only.
     */
    private final AdapterType[] visibleTypes = {
            AdapterType.CALENDAR_SCHEDULE,
    };
    private Integer filterValue = null;
    private final List<CalendarId> calendarIds = new ArrayList<>();
    /**
     * One slot per AdapterType, indexed by ordinal; a slot stays null until putAdapter fills it.
     */
    private ListAdapter[] adapters = new ListAdapter[AdapterType.values().length];

    private void putAdapter(ListAdapter adapter, AdapterType type) {
        // The slot is filled before addAdapter runs, so getItemType can already find this child by
        // identity. An AdapterHolder child is then given this combined adapter as its parent.
        adapters[type.ordinal()] = adapter;
        addAdapter(adapters[type.ordinal()]);
        if(adapter instanceof AdapterHolder) {
            ((AdapterHolder)adapter).setAdapter(this);
        }
    }

    private boolean addAdapters() {
        final Context context = getContext();

        putAdapter(new SpacerAdapter(context), AdapterType.DUMMY_1);
        putAdapter(new SectionedEventAdapter(context), AdapterType.CALENDAR_SCHEDULE);
        putAdapter(new SpacerAdapter(context), AdapterType.DUMMY_2);

        return true;
    }

    private AdapterType getItemType(ListAdapter adapter) {
        // The two spacers share a class, so they are told apart by equals against their stored
        // slots. Any other adapter, including a spacer in no slot, throws.
        if(adapter instanceof SectionedEventAdapter) {
            return AdapterType.CALENDAR_SCHEDULE;
        } else if(adapter instanceof SpacerAdapter) {
            if(adapter.equals(adapters[AdapterType.DUMMY_1.ordinal()])) {
                return AdapterType.DUMMY_1;
            } else if(adapter.equals(adapters[AdapterType.DUMMY_2.ordinal()])) {
                return AdapterType.DUMMY_2;
            }
        }
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    private void createContents() {
        if(! addAdapters()) {
            // アダプタを生成できなかった
            if(BuildConfigReader.DEBUG) {
                Log.d(getClass().getSimpleName(), "Failed to create contents.");
            }
        }
    }


    @Override
    public void onCalendarsChanged(List<CalendarId> calendars) {
        // Replaces the stored list and leaves it empty for null. Children receive it only at the
        // next onStart, onResume or onStop.
        calendarIds.clear();
        if(calendars != null) {
            calendarIds.addAll(calendars);
        }
    }

    @Override
    public void clear() {
        for(int i = 0; i < adapters.length; i ++) {
            // A child can match both checks. changeCursor(null) closes the old cursor, and then
            // the child's own clear runs.
            if(adapters[i] instanceof android.widget.CursorAdapter) {
                ((android.widget.CursorAdapter)adapters[i]).changeCursor(null);
            }
            if(adapters[i] instanceof Clearable) {
                ((Clearable)adapters[i]).clear();
            }
        }
    }

    @Override
    public void onViewReady(View view) {
        // The superclass handles the view first, then each ViewCallback child in slot order.
        super.onViewReady(view);
        for(ListAdapter adapter : adapters) {
            if(adapter instanceof ViewCallback) {
                ((ViewCallback)adapter).onViewReady(view);
            }
        }
    }

    @Override
    public void onStart() {
        // Walks every slot in ordinal order. Each child gets its enabled state and the current
        // filter and calendars before its own onStart, so it starts with up-to-date values.
        for (AdapterType type : AdapterType.values()) {
            ListAdapter adapter = adapters[type.ordinal()];
            if (adapter != null) {
                setAdapterEnabled(adapter, isTypeEnabled(type));

                if(adapter instanceof IntegerCallback) {
                    ((IntegerCallback)adapter).onValueChanged(filterValue);
                }
                if(adapter instanceof CalendarListCallback) {
                    ((CalendarListCallback)adapter).onCalendarsChanged(calendarIds);
                }
                if(adapter instanceof LifecycleCallback) {
                    ((LifecycleCallback)adapter).onStart();
                }
            }
        }
    }

    public boolean selectScheduleItem(int idInt, boolean full) {
        ListAdapter adapter = adapters[AdapterType.CALENDAR_SCHEDULE.ordinal()];
        // Returns false without loading when the schedule slot does not hold a
        // SectionedEventAdapter.
        if(adapter instanceof SectionedEventAdapter) {
            return ((SectionedEventAdapter)adapter).loadAroundDate(idInt, full);
        }
        return false;
    }

    @Override
    public void onResume() {
        final List<ListAdapter> reloads = new ArrayList<>();
        for (AdapterType type : visibleTypes) {
            ListAdapter adapter = adapters[type.ordinal()];
            // getItemType throws for an adapter it does not recognise, so only the known child
            // types may sit in these slots.
            if (adapter != null && isTypeEnabled(getItemType(adapter))) {
                if(adapter instanceof IntegerCallback) {
                    ((IntegerCallback)adapter).onValueChanged(filterValue);
                }
                if(adapter instanceof CalendarListCallback) {
                    ((CalendarListCallback)adapter).onCalendarsChanged(calendarIds);
                }

                // Only one action is queued per child, chosen in this order: a LifecycleCallback
                // child is never reloaded or refreshed here.
                if(adapter instanceof LifecycleCallback) {
                    reloads.add(adapter);
                } else if (adapter instanceof Reloadable) {
                    reloads.add(adapter);
                } else if (adapter instanceof Refreshable) {
                    reloads.add(adapter);
                }
            }
        }

        // The values are pushed to every child before any onResume, reload or refresh runs.
        if (reloads.isEmpty()) {
            return;
        }
        for (ListAdapter adapter : reloads) {
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback)adapter).onResume();
                continue;
            }
            if(adapter instanceof Reloadable) {
                ((Reloadable)adapter).reload();
                continue;
            }
            if ((adapter instanceof Refreshable)) {
                ((Refreshable)adapter).refresh2();
            }
        }
    }

    @Override
    public void onStop() {
        final List<ListAdapter> refreshs = new ArrayList<>();
        // Same two phases as onResume, except that Reloadable children get nothing. A Refreshable
        // child without LifecycleCallback is refreshed on stop.
        for (AdapterType type : visibleTypes) {
            ListAdapter adapter = adapters[type.ordinal()];
            if (adapter != null && isTypeEnabled(getItemType(adapter))) {
                if(adapter instanceof IntegerCallback) {
                    ((IntegerCallback)adapter).onValueChanged(filterValue);
                }
                if(adapter instanceof CalendarListCallback) {
                    ((CalendarListCallback)adapter).onCalendarsChanged(calendarIds);
                }

                if(adapter instanceof LifecycleCallback) {
                    refreshs.add(adapter);
                } else if (adapter instanceof Refreshable) {
                    refreshs.add(adapter);
                }
            }
        }

        if (refreshs.isEmpty()) {
            return;
        }
        for (ListAdapter adapter : refreshs) {
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback)adapter).onStop();
                continue;
            }
            if ((adapter instanceof Refreshable)) {
                ((Refreshable) adapter).refresh2();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Running row offset: if DUMMY_1 has 2 rows, the schedule child is told 2, and the next
        // child is told 2 plus the schedule's count. Null slots add nothing.
        int index = 0;
        for (ListAdapter adapter : adapters) {
            if(null == adapter) {
                continue;
            }
            if(adapter instanceof ScrollableSectionIndexer) {
                ((ScrollableSectionIndexer)adapter).onSectionScrolled(index);
            }
            index += adapter.getCount();
        }
        super.notifyDataSetChanged();
    }

    private boolean isTypeEnabled(AdapterType type) {
        // A null type counts as disabled; each of the three current types is enabled.
        if (type == null) {
            return false;
        }
        switch (type) {
            case CALENDAR_SCHEDULE:
            case DUMMY_1:
            case DUMMY_2:
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onValueChanged(Integer value) {
        // Only stored; children receive the value at the next onStart, onResume or onStop.
        filterValue = value;
    }
}
