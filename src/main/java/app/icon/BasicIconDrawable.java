/*
 * A ButtonDrawable that only passes the context to its superclass.
 */
package app.icon;

import android.content.Context;

public class BasicIconDrawable extends ButtonDrawable {

    public BasicIconDrawable(Context context) {
        super(context);
    }

}
