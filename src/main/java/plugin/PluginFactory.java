package plugin;

import android.content.Context;

/**
 * A plugin of an outside service: whether it can be used here, which service it is for, and the
 * handler that does its work.
 */
public interface PluginFactory {
    boolean isAvailable(Context context);

    /** The service this plugin is for, or null when it is for none. */
    PluginConfig getInfo();

    PluginHandler createHandler();
}
