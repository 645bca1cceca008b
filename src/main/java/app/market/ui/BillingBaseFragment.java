/*
 * Shows a fixed error alert when a purchase fails. showPurchaseError builds a dialog whose title,
 * message and OK button all come from string resources, and hands it to DialogHelper with the
 * hosting activity. The full variant forwards every argument unchanged; the simple one passes null
 * for the fields it does not take.
 */
package app.market.ui;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import app.astro.DialogHelper;
import app.base.BaseFragment2;

/**
 * Base for billing screens that report failed purchases in an alert dialog shown through
 * getActivity().
 */
public abstract class BillingBaseFragment extends BaseFragment2 {
    public void showPurchaseError(String product, String orderId, String payload, Integer purchaseState, Integer resultCode, Integer responseCode) {
        JAlertDialogFragment d = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
                .setTitle(R.string.error)
                .setMessage(R.string.billings__error_message_do_not_purchase)
                .setPositiveButton(R.string.ok));
        // Call only while the fragment is attached, since getActivity() returns null before attach
        // and after detach.
        DialogHelper.showDialog(getActivity(), d);
    }

    public void showPurchaseErrorFull(String product, String orderId, String payload, Integer purchaseState, Integer resultCode, Integer responseCode) {
        showPurchaseError(product, orderId, payload, purchaseState, resultCode, responseCode);
    }

    public void showPurchaseErrorSimple(String product, String orderId, Integer resultCode) {
        showPurchaseError(product, orderId, null, resultCode, null, null);
    }
}
