/*
 * Contract for handlers of product changes. BillingDispatcher calls canHandle to pick one listener
 * per change, then calls onGrant, onRevoke or onExpire; a thrown BillingException reaches the
 * grant or revoke caller.
 */
package billing;

import android.content.Context;

import com.quatefen.open.billing.ProductDto;

public interface BillingListener {
	void onGrant(Context context, String activeProductId, ProductDto serviceInfo, BillingEvent event) throws BillingException;
	void onRevoke(Context context, String activeProductId, ProductDto serviceInfo, BillingEvent event) throws BillingException;
	void onExpire(Context context, String activeProductId, ProductDto serviceInfo, BillingEvent event) throws BillingException;
	boolean canHandle(Context context, String activeProductId, ProductDto serviceInfo);
}
