/*
 * Only passes the context to the EventCache constructor; adds nothing else.
 */
package agreement;

import android.content.Context;

@Deprecated
public class LegacyContextWrapper extends EventCache {
    public LegacyContextWrapper(Context context){
        super(context);
    }
}
