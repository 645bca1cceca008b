/*
 * Gives a table DAO a default URI. Once a complete account is set, the URI carries the
 * sync-adapter caller flag plus the account name and type as query parameters; otherwise it is the
 * subclass's base URI.
 */
package app.sync.account;

import android.net.Uri;
import android.text.TextUtils;

import app.dao.TableDao;

/**
 * アカウント単位情報を保持する
 */
public abstract class AccountUriProvider<T> extends TableDao<T> {

	private static Uri buildAccountUri(Uri uri, String accountName, String accountType) {
		return uri.buildUpon()
			.appendQueryParameter("caller_is_syncadapter", "true")
			.appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType)
			.build();
	}

	private boolean hasAccount = false;
	private String accountName = null;
	private String accountType = null;

	/**
	 * アカウントを設定する
	 * @param accountName アカウント名
	 * @param accountType アカウントタイプ
	 */
	public void setAccount(String accountName, String accountType) {
		this.accountName = accountName;
		this.accountType = accountType;
		// Both the name and the type must be non-empty; clearing either one makes defaultUri fall
		// back to the bare base URI.
		hasAccount = !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType);
	}

	@Override
	public final Uri defaultUri() {
		// The query is rebuilt from getBaseUri on every call, so a changed base or account takes
		// effect immediately.
		return (hasAccount ? buildAccountUri(getBaseUri(), accountName, accountType) : getBaseUri());
	}

	/**
	 * アカウント未指定のベースURIを返す
	 * @return ベースURI
	 */
	protected abstract Uri getBaseUri();
}
