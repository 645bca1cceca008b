/*
 * Subclasses DefaultPluginFactory, overriding only getInfo, which always returns
 * PluginConfig.RUNKEEPER.
 */
package app.tracking;

import plugin.PluginConfig;
import pluginimpl.DefaultPluginFactory;

public class RunKeeperSource extends DefaultPluginFactory {
    @Override
    public PluginConfig getInfo() {
        return PluginConfig.RUNKEEPER;
    }
}
