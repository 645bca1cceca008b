package action;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import com.quatefen.open.events.NewEditActivity;
import eventaction.EventActionListener;

/**
 * Keeps the global calendars whose events get the "special" detail screen (no edit, copy or
 * comment buttons), and the keys of event-action items the user closed. Both sets live in
 * preferences; nothing in the app adds special calendars yet, so no event is special.
 */
public final class EventActionManager {

    private static final EventActionManager INSTANCE = new EventActionManager();

    private SharedPreferences prefs;

    private final List<EventActionListener> listeners = new CopyOnWriteArrayList<>();

    private EventActionManager() {
    }

    public static EventActionManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("event_action", Context.MODE_PRIVATE);
    }

    /** True when the event belongs to a global calendar marked special. */
    public boolean isSpecialEvent(EventData event) {
        if (prefs == null || event == null || TextUtils.isEmpty(event.calendarSyncId)) {
            return false;
        }
        return prefs.getStringSet("special_calendars", new HashSet<String>()).contains(event.calendarSyncId);
    }

    /** Forgets which items were closed, so they show again. */
    public void removeClosed() {
        if (prefs != null) {
            prefs.edit().remove("closed_keys").apply();
        }
    }

    /** True once init has run. */
    public boolean isAvailable() {
        return prefs != null;
    }

    /** Readies the manager; there are no remote actions to load, so this reports isAvailable. */
    public boolean prepare() {
        return isAvailable();
    }

    public void register(EventActionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(EventActionListener listener) {
        listeners.remove(listener);
    }

    /** Opens the new-event editor at the item's begin time, returning through requestCode. */
    public void requestAction(Fragment fragment, EventItem item, int requestCode) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), NewEditActivity.class);
        if (item != null && item.event != null && item.event.beginMillis != null) {
            intent.putExtra("begin", item.event.beginMillis.longValue());
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /** True when a user-defined action is registered for the item; none are, so false. */
    public boolean canHandle(EventItem item) {
        return false;
    }

    /** Runs the item's user-defined action; there are none (see canHandle). */
    public void handle(EventItem item) {
    }

}
