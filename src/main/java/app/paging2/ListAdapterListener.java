/*
 * Notifies when a list adapter changes, is attached or is detached.
 */
package app.paging2;

import android.widget.ListAdapter;

public interface ListAdapterListener
{
    void onAdapterChanged(ListAdapter adapter);

    void onAdapterAttached(ListAdapter adapter);

    void onAdapterDetached();
}
