package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Settings the app receives from its servers, such as the mode list and the
 * event calendar list ("eventcalendar_list"), kept as text by key. Before init every key reads as
 * null.
 */
public class SettingsStore {

    private static final String PREFS_NAME = "quatefen_settings_store";

    private SharedPreferences prefs;

    private SettingsStore() {
    }

    private static class Holder {
        private static final SettingsStore INSTANCE = new SettingsStore();
    }

    public static SettingsStore getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Called once at application start.
     */
    public void init(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value, or null when the key was never received.
     */
    public String getString(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    /**
     * Stores the settings of a fetch in place of those before, so a key the servers no longer
     * send reads as null again. Does nothing before init.
     */
    public void putAll(Map<String, String> values) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, String> value : values.entrySet()) {
            editor.putString(value.getKey(), value.getValue());
        }
        editor.apply();
    }
}
