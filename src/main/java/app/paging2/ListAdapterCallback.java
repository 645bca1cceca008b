/*
 * Adds to ListAdapterListener a notice that an adapter is ready.
 */
package app.paging2;

import android.widget.ListAdapter;

public interface ListAdapterCallback extends ListAdapterListener
{
    void onAdapterReady(ListAdapter adapter);
}
