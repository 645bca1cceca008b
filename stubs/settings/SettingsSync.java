// Stand-in for the remote configuration fetch (Firebase Remote Config) that fills
// settings.SettingsStore from the servers. Nothing is fetched, so every key of SettingsStore stays
// unset (null) and its readers take their defaults.
package settings;

import android.content.Context;

public final class SettingsSync {

    private static final SettingsSync INSTANCE = new SettingsSync();

    private SettingsSync() {
    }

    public static SettingsSync getInstance() {
        return INSTANCE;
    }

    /** Would start fetching the remote settings; here it does nothing. */
    public void init(Context context) {
    }
}
