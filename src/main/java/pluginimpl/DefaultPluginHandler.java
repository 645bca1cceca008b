/*
 * Plugin handler that declines every context and does nothing when asked to handle an argument.
 */
package pluginimpl;

import android.content.Context;

import plugin.PluginHandler;

public class DefaultPluginHandler implements PluginHandler {

    @Override
    public boolean canHandle(Context context) {
        return false;
    }

    @Override
    public void handle(Context context, String arg) {
        // nop
    }
}
