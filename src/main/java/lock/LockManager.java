/*
 * Process-wide singleton that keeps the startup-lock flag and the stored password in
 * GeneralPreferences under "lock_startup_enabled" and "lock_password", so every caller reads the
 * same state. setPassword stores its argument as given, and encryptPassword is a separate step
 * that scrambles the text before it is stored. launchLockScreen opens StartupLockActivity only
 * while the flag is on. canUseLock and the two lock-service methods delegate to
 * QuatefenApplication.
 */
package lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.prefs.GeneralPreferences;
import app.util.BuildConfigReader;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.lock.StartupLockActivity;

import java.io.UnsupportedEncodingException;

/**
 * データロック機能の実装クラス
 * <ul>
 * <li>シングルトンを提供します。
 *  <ul>
 *  <li>{@link #getInstance()}からインスタンスを取得してください。</li>
 *  </ul>
 * </li>
 * <li>共通設定値を提供します。
 *  <ul>
 *  <li>{@link #setPassword(String)}・{@link #getPassword()}でパスワードを設定/取得します。</li>
 *  <li>{@link #enableStartupLock()}・{@link #disableStartupLock()}で起動ロックを設定/解除します。</li>
 *  </ul>
 * </li>
 * </ul>
 */
public class LockManager {

	public static final String TAG = LockManager.class.getSimpleName();

	private LockManager() {

	}

	/**
	 * Holder idiom: the JVM builds the instance when this class is first initialized, which is the
	 * first getInstance call, and class initialization is thread-safe.
	 */
	private static class InstanceHolder {
		private static final LockManager instance = new LockManager();
	}

	/** コンテキスト */
	private Context context = null;
	/** 初期化済の場合、true */
	private boolean initialized = false;

	/**
	 * 唯一のインスタンスを返します。
	 *
	 * @return インスタンス
	 */
	public static LockManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * 初期化を行います。
	 *
	 * @param context コンテキスト
	 */
	public void init(Context context) {
		// Each call replaces the context with the application context, even after initialization,
		// and the flag only records that a first call happened.
		this.context = context.getApplicationContext();
		if(this.initialized) {
			return;
		}
		this.initialized = true;
	}

	/**
	 * ロックを行います。
	 *
	 */
	public void enableStartupLock() {
		GeneralPreferences.getInstance().putBooleanDefault("lock_startup_enabled", true);
	}

	/**
	 * ロックを解除します。
	 */
	public void disableStartupLock() {
		GeneralPreferences.getInstance().putBooleanDefault("lock_startup_enabled", false);
	}

	/**
	 * ロックを解除し、ロックが無効であればパスワードもクリアします。
	 */
	public void clearLock() {
		// The flag is turned off first, so isLocked, which reads that same preference, then sees
		// it off and the password is cleared.
		disableStartupLock();
		if(!isLocked()) {
			clearPassword();
		}
	}

	/**
	 * 起動ロックの有効性を取得します。
	 *
	 * @return 有効の場合は、true
	 */
	public boolean isStartupLockEnabled() {
		// Defaults to false when the key has never been written.
		return GeneralPreferences.getInstance().getBooleanDefault("lock_startup_enabled", false);
	}

	/**
	 * ロックの有効性を取得します。
	 *
	 * @return 有効の場合は、true
	 */
	public boolean isLocked() {
		// The startup flag is the only lock state read here.
		return isStartupLockEnabled();
	}

	/**
	 * ロック機能の利用可能性を取得します。
	 *
	 * @return 有効の場合は、true
	 */
	public boolean canUseLock() {
		return QuatefenApplication.getInstance().isFullRefreshEnabled();
	}

	/**
	 * パスワードを設定します。
	 *
	 * @param plain パスワード(暗号化済み)
	 */
	public void setPassword(String plain) {
		// Stores the argument unchanged; no encoding is applied here.
		GeneralPreferences.getInstance().putStringDefault("lock_password", plain);
	}

	/**
	 * パスワードをクリアします。
	 */
	public void clearPassword() {
		GeneralPreferences.getInstance().removeDefault("lock_password");
	}

	/**
	 * パスワードを取得します。
	 *
	 * @return パスワード(暗号化済み)
	 */
	public String getPassword() {
		return GeneralPreferences.getInstance().getStringDefault("lock_password", null);
	}

	/**
	 * パスワードが設定済みであるかを返します。
	 *
	 * @return 設定済みの場合は、true
	 */
	public boolean hasPassword() {
		// A missing key (null) and an empty string both count as no password.
		return !TextUtils.isEmpty(getPassword());
	}

	/**
	 * パスワードを暗号化します。
	 *
	 * @param plain パスワード
	 * @return 暗号化済みパスワード
	 */
	public String encryptPassword(String plain) {
		try {
			return encode(plain);
		} catch(UnsupportedEncodingException e) {
			// On failure the error is logged only in debug builds and null is returned, the same
			// result as for empty input.
			if (BuildConfigReader.DEBUG) Log.d(TAG, String.format("failed to encrypt password."), e);
		}
		return null;
	}

	/**
	 * パスワードを暗号化します。
	 *
	 * @param plain パスワード
	 * @return 暗号化済みパスワード
	 */
	private String encode(String plain) throws UnsupportedEncodingException {
		// Null or empty input yields null rather than an empty string.
		if(TextUtils.isEmpty(plain)) {
			return null;
		}
		final int ENCRYPT_KEY = 42;
		final int TARGET_CODE_FROM = 33;
		byte[] bytes = plain.getBytes("US-ASCII");
		for(int i=0; i<bytes.length; i++) {
			// Subtraction binds tighter than ^, so each byte becomes ((b - 33) ^ 42) + 33. For
			// example, 'A' (65) becomes 65-33=32, then 32^42=10, then 10+33=43, which is '+'.
			// Applying the step again gives 65 back, so the same method both scrambles and
			// restores.
			bytes[i] = (byte)((bytes[i] - TARGET_CODE_FROM ^ ENCRYPT_KEY) + TARGET_CODE_FROM);
		}
		return new String(bytes, "US-ASCII");
	}

	/**
	 * ロック画面を(起動モードで)表示します。
	 *
	 * @param context  コンテキスト
	 * @param requestCode リクエストコード
	 *
	 * @return 表示指示した場合は、true
	 */
	public boolean launchLockScreen(Context context, Integer requestCode) {
		// Nothing is launched while the startup lock is off, and false tells the caller so.
		if(!isStartupLockEnabled()) {
			return false;
		}

		Intent intent = new Intent(context, StartupLockActivity.class);
		// NO_HISTORY drops the lock screen from the back stack once it is left,
		// EXCLUDE_FROM_RECENTS keeps it out of recents, and SINGLE_TOP reuses it when it is
		// already on top.
		intent.addFlags(
				  Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// A result is requested only from an Activity given a request code; any other context, or
		// a null code, starts it without a result.
		if(context instanceof Activity && requestCode!=null) {
			((Activity)context).startActivityForResult(intent, requestCode);
		} else {
			context.startActivity(intent);
		}
		return true;
	}

	/**
	 * ロック サービスを有効化します。
	 */
	public void enableLockService() {
		QuatefenApplication.getInstance().disableWidgetRefresh();
	}

	/**
	 * ロック サービスを無効化します。
	 */
	public void disableLockService() {
		QuatefenApplication.getInstance().enableFullRefresh();
	}
}
