/*
 * Lets an adapter receive another BaseAdapter to pass item clicks on to.
 */
package app.paging2;

import android.widget.BaseAdapter;

public interface AdapterHolder {
	void setAdapter(BaseAdapter adapter);
}
