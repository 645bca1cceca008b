package plugin;

import android.content.Context;

/**
 * Does a plugin's work. handle is called only after canHandle returned true.
 */
public interface PluginHandler {
    boolean canHandle(Context context);

    void handle(Context context, String arg);
}
