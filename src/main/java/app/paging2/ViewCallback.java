/*
 * Hands over a view once it is ready.
 */
package app.paging2;

import android.view.View;

public interface ViewCallback
{
    public void onViewReady(View view);
}
