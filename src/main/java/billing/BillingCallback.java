/*
 * Declares the deprecated callbacks for showing a purchase dialog or a cancel flow, each given the
 * hosting FragmentActivity and a PurchaseCallbackArg.
 */
package billing;

import androidx.fragment.app.FragmentActivity;

import purchase.PurchaseCallbackArg;

public interface BillingCallback {

	/**
	 * アプリ内課金購入ダイアログを表示する
	 */
	@Deprecated
	public void showPurchase(FragmentActivity fragmentManager, PurchaseCallbackArg arg);
	
	@Deprecated
	public void showCancel(FragmentActivity fragmentManager, PurchaseCallbackArg arg);
}
