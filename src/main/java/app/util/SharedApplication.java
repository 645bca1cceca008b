/*
 * Stores the Application in a static field when constructed; getInstance returns it.
 */
package app.util;

import android.app.Application;

public class SharedApplication extends Application {

    public SharedApplication() {
        instance = this;
    }

    private static SharedApplication instance;
    public static Application getInstance() {
        return instance;
    }
}
