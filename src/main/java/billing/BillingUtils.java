/*
 * Static, stateless helpers that turn billing states and error codes into localized text and
 * decide entitlement from a PurchaseInfo's status and validity end time.
 */
package billing;

import android.content.Context;
import android.text.TextUtils;

import billing2.PurchaseInfo;
import billing3.PurchaseState;

import com.quatefen.agenda.R;

public class BillingUtils {
	
	/**
	 * ステータスメッセージの取得
	 */
	public static String getStatusMessage(Context context, PurchaseState status) {
		// A null status gives an empty string rather than a message, and unlisted statuses fall to
		// the default, which is also empty.
		if(status == null) {
			return "";
		}
		String statusName = null;
		switch(status) {
		case PURCHASED: statusName = context.getString(R.string.billings__purchased); break;
		case PENDING: statusName = context.getString(R.string.billings__pending); break;
		case ERROR: statusName = context.getString(R.string.billings__failed); break;
		case CANCELING: statusName = context.getString(R.string.billings__midst_cancel); break;
		case CANCELED: statusName = context.getString(R.string.billings__canceled); break;
		case REFUNDED: statusName = context.getString(R.string.billings__refunded); break;
		default: statusName = "";
		}
		return statusName;
	}

	/**
	 * SBM決済用のエラーメッセージハンドル
	 */
	public static String getErrorMessage(Context context, String code, String text) {
		// Builds the detail text passed into each message. Code "E1" with text "x" gives "E1 : x",
		// an empty code with text "x" gives "x", and both empty give "".
		String msg = TextUtils.isEmpty(code) ? "" : code;
		if(!TextUtils.isEmpty(text)) {
			msg = msg + (TextUtils.isEmpty(msg) ? "" : " : ") + text;
		}

		// エラーコードによるメッセージ判定
		String errorMsg = null;
		// Known codes pick a specific format string with the detail as its argument; BIL14101 and
		// BIL24101 share one message.
		if("BIL13101".equals(code)) {
			errorMsg = context.getString(R.string.billings__already_have, msg);

		} else if("BIL13102".equals(code)) {
			errorMsg = context.getString(R.string.billings__is_processed, msg);

		} else if("BIL14101".equals(code) || "BIL24101".equals(code)) {
			errorMsg = context.getString(R.string.billings__user_abort, msg);

		} else if("BIL23101".equals(code)) {
			errorMsg = context.getString(R.string.billings__already_cancel, msg);
		}

		// This check sits outside the chain and runs after it. For this code, the auth message is
		// used only when text is exactly 3003; any other text falls through to the generic code
		// message.
		if("BIL25401".equals(code)) {
			if("3003".equals(text)) {
				errorMsg = context.getString(R.string.billings__error_softbank_auth, msg);
			}
		}
		// Any unknown code or text still shows the detail inside the system-error-with-code
		// message. The plain system error appears only when both are empty.
		if(TextUtils.isEmpty(errorMsg) && !TextUtils.isEmpty(msg)) {
			// エラーコードの設定
			errorMsg = context.getString(R.string.billings__system_error_and_code, msg);
		}
		if(TextUtils.isEmpty(errorMsg)) {
			// エラーメッセージ未設定の場合の汎用メッセージ
			errorMsg = context.getString(R.string.billings__system_error);
		}
		return errorMsg;
	}

	/**
	 * サービスの有効判定
	 */
	public static boolean isEntitled(PurchaseInfo purchaseInfo) {
		// purchaseInfo must not be null. If valueOfSelf yields null, every equals check below is
		// false and the result is false.
		PurchaseState state = PurchaseState.valueOfSelf(purchaseInfo.status);
		if(PurchaseState.PURCHASED.equals(state) || PurchaseState.CANCELING.equals(state)) {
			return true;
		}
		// A canceled purchase stays entitled until its end time: a validUntilDatetime equal to now
		// still counts, and a null end time does not.
		if(PurchaseState.CANCELED.equals(state)) {
			if(purchaseInfo.validUntilDatetime != null && purchaseInfo.validUntilDatetime >= System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * サービスの完了判定（処理中を含む）
	 */
	public static boolean isEntitledOrPending(PurchaseInfo purchaseInfo) {
		// Adds PENDING on top of isEntitled, so a pending purchase counts as complete here.
		if(isEntitled(purchaseInfo)) {
			return true;
		}
		PurchaseState state = PurchaseState.valueOfSelf(purchaseInfo.status);
		if(PurchaseState.PENDING.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * サービスの購入判定
	 */
	public static boolean isPurchased(PurchaseInfo purchaseInfo) {
		// Stricter than isEntitled: CANCELING and still-valid CANCELED states give false.
		PurchaseState state = PurchaseState.valueOfSelf(purchaseInfo.status);
		if(PurchaseState.PURCHASED.equals(state)) {
			return true;
		}
		return false;
	}
}
