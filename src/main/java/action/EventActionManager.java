package action;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import app.util.BuildConfigReader;
import com.quatefen.open.events.NewEditActivity;
import eventaction.EventActionListener;
import settings.SettingsSync;

/**
 * The event actions of the data lists: a list item that stands for no event (a day's card, a
 * typed row) asks the registered listeners to create an event for it, and the new-event editor
 * opens for it. Its definitions come from the server (prepare): the global calendars whose events
 * get the "special" detail screen (no edit, copy or comment buttons) and the kinds of event an
 * item may create. They live in preferences, with the keys of event-action items the user closed.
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

    /** True once the definitions have been fetched (prepare). */
    public boolean isAvailable() {
        return prefs != null && prefs.contains("action_kinds");
    }

    /**
     * Fetches the definitions from the server and keeps them. It waits for the server: call it off
     * the UI thread. False before init or when the server could not be read.
     */
    public boolean prepare() {
        if (prefs == null) {
            return false;
        }
        try {
            JsonNode definitions = SettingsSync.fetch(BuildConfigReader.eventActionUrl);
            prefs.edit()
                    .putStringSet("special_calendars", texts(definitions.path("specialCalendars")))
                    .putStringSet("action_kinds", texts(definitions.path("kinds")))
                    .apply();
            return true;
        } catch (IOException e) {
            if (BuildConfigReader.debug) {
                Log.d("EventActionManager", "definitions not fetched", e);
            }
            return false;
        }
    }

    private static Set<String> texts(JsonNode array) {
        Set<String> texts = new HashSet<>();
        for (JsonNode text : array) {
            texts.add(text.asText());
        }
        return texts;
    }

    public void register(EventActionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(EventActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the new-event editor at the item's begin time, of the item's kind when the definitions
     * name it (a schedule otherwise), returning through requestCode.
     */
    public void requestAction(Fragment fragment, EventItem item, int requestCode) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), NewEditActivity.class);
        if (item != null && item.event != null && item.event.beginMillis != null) {
            intent.putExtra("begin", item.event.beginMillis.longValue());
        }
        if (item != null && item.event != null && !TextUtils.isEmpty(item.event.kind) && prefs != null
                && prefs.getStringSet("action_kinds", new HashSet<String>()).contains(item.event.kind)) {
            intent.putExtra("arg_event_kind", item.event.kind);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /** True for a list item that stands for no event while a listener is registered to act on it. */
    public boolean canHandle(EventItem item) {
        return item != null && item.placeholder && !listeners.isEmpty();
    }

    /** Asks the registered listeners to create an event for the item. */
    public void handle(EventItem item) {
        for (EventActionListener listener : listeners) {
            listener.requestCreateEvent(item);
        }
    }

}
