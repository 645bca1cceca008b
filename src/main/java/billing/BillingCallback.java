package billing;

import androidx.fragment.app.q_2;

import purchase.PurchaseCallbackArg;

/**
 * Both methods are deprecated, and CallbackFactory.getListener never returns an implementation.
 */
public interface BillingCallback {

	/**
	 * アプリ内課金購入ダイアログを表示する
	 */
	@Deprecated
	public void showPurchase(q_2 fragmentManager, PurchaseCallbackArg arg);
	
	@Deprecated
	public void showCancel(q_2 fragmentManager, PurchaseCallbackArg arg);
}
