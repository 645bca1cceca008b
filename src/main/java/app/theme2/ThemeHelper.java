package app.theme2;

import android.content.Context;
import android.content.res.Resources.Theme;

/**
 * Resolves no theme; always returns null.
 *
 */
public class ThemeHelper {

    /**
     * The context is not used, so callers must cope with a null theme.
     */
    public static Theme resolveTheme(Context context){
        return null;
    }
}
