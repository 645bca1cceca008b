/*
 * Supplies the BillingCallback for a context; getListener returns null for every context.
 */
package billing;

import android.content.Context;

public class CallbackFactory {

	public static BillingCallback getListener(Context context) {
		return null;
	}
}
