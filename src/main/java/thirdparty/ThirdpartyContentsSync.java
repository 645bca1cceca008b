package thirdparty;

import android.content.Context;

import app.calendar.query.ThirdpartyAccountSync;
import app.tracking.RunKeeperSource;
import com.quatefen.sdk_db.QuatefenContract;
import plugin.PluginConfig;
import plugin.PluginFactory;
import plugin.PluginHandler;

/**
 * Syncs the contents of the outside services that plugins serve. For each plugin that is available
 * here and names its service, the plugin's handler runs once for each third-party account stored
 * for that service, with the account key as its argument.
 */
public class ThirdpartyContentsSync {
    /** The plugins whose contents are synced. */
    private final PluginFactory[] plugins = { new RunKeeperSource() };

    public void sync(Context context) {
        for (PluginFactory plugin : plugins) {
            PluginConfig service = plugin.getInfo();
            if (service == null || !plugin.isAvailable(context)) {
                continue;
            }
            PluginHandler handler = plugin.createHandler();
            if (!handler.canHandle(context)) {
                continue;
            }
            for (QuatefenContract.ThirdpartyAccount account : ThirdpartyAccountSync.getThirdpartyAccountsByService(context, service)) {
                handler.handle(context, account.accountKey);
            }
        }
    }
}
