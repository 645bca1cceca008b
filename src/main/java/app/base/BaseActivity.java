package app.base;

import androidx.fragment.app.FragmentActivity;

import app.astro.BaseLoader;
import app.astro.ConfigProvider;

/**
 * Base of the app's activities. Each activity owns an event dispatcher (getConfig) that
 * fragments and dialogs post events to (DialogHelper.postEvent) and that listeners register with.
 */
public abstract class BaseActivity extends LockBaseActivity implements ConfigProvider {

    /** Created on first use. */
    private BaseLoader config;

    @Override
    public BaseLoader getConfig() {
        if (config == null) {
            config = BaseLoader.createFactory().create(this);
        }
        return config;
    }

    /** Registers listener's subscriber methods with this activity's event dispatcher. */
    public void registerEventListener(ConfigProvider.EventListener listener) {
        getConfig().load(listener);
    }

    /** Unregisters a listener that registerEventListener registered. */
    public void unregisterEventListener(ConfigProvider.EventListener listener) {
        getConfig().release(listener);
    }
}
