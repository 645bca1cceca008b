/*
 * Fallback plugin factory: never available, has no config info, and its handler declines and
 * ignores every request.
 */
package pluginimpl;

import android.content.Context;

import plugin.PluginConfig;
import plugin.PluginFactory;
import plugin.PluginHandler;

public class DefaultPluginFactory implements PluginFactory {

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public PluginConfig getInfo() {
        return null;
    }

    @Override
    public PluginHandler createHandler() {
        // Each call returns a fresh handler that does nothing.
        return new DefaultPluginHandler();
    }
}
