package action;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;

import app.event.recur.EventData;

/**
 * Keeps the global calendars whose events get the "special" detail screen (no edit, copy or
 * comment buttons), and the keys of event-action items the user closed. Both sets live in
 * preferences; nothing in the app adds special calendars yet, so no event is special.
 */
public final class EventActionManager {

    private static final EventActionManager INSTANCE = new EventActionManager();

    private SharedPreferences prefs;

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

}
