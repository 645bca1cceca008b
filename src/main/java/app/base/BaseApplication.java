/*
 * Installs MultiDex while the application context is attached, trying up to 100 times and pausing
 * 50 ms after each NoClassDefFoundError.
 */
package app.base;

import android.content.Context;
import android.util.Log;

import app.util.BuildConfigReader;
import app.util.SharedApplication;

import androidx.multidex.MultiDex;

public class BaseApplication extends SharedApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // If all 100 attempts fail, the loop ends after about 5 seconds of sleeping and startup
        // carries on. An interrupted sleep is ignored, and the next attempt follows at once.
        for (int i = 0; i < 100; i++) {
            try {
                MultiDex.install(base);
                break;
            } catch (NoClassDefFoundError e) {
                if(BuildConfigReader.debug) {
                    Log.w(getClass().getSimpleName(), "Failed to install MultiDex.", e);
                }
                // Sleep some milliseconds
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                    // Do nothing
                }
            }
        }
    }
}
