/*
 * Puts every subclass activity behind a startup lock screen managed by LockManager. On each resume
 * an activity either finishes, when an earlier lock attempt was cancelled, or launches the lock
 * screen when the lock is enabled but canUseLock() is false. The lock screen's result comes back
 * to onActivityResult. The static startupCancelled flag is shared by all these activities, so one
 * cancel closes each of them as it resumes. onDestroy clears the flag and re-enables the lock
 * service when a task-root activity is finishing or the app's process is in the background.
 */
package app.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.open.lock.LockPasswordActivity;
import com.quatefen.open.lock.StartupLockActivity;

import app.util.BuildConfigReader;
import lock.LockManager;

import java.util.List;
import java.util.Locale;

/**
 * ロックスクリーン表示制御が必要な{@link Activity}の基底クラスです。
 *
 */
public abstract class LockBaseActivity extends FragmentActivity {
	/**
	 * Static so it outlives the activity that set it. Only onDestroy resets it.
	 */
	private static boolean startupCancelled = false;

	/**
	 * ロックスクリーンの表示が必要かどうかを判定します。
	 *
	 * @return trueの場合はロックスクリーンの表示が必要
	 */
	protected boolean shouldShowLock() {
		// The lock activities are excluded, so resuming one of them never launches another lock
		// over it.
		if (this instanceof LockPasswordActivity
				|| this instanceof StartupLockActivity) {
			// ロック画面自体は除外
			return false;
		}
		return LockManager.getInstance().isStartupLockEnabled()
				&& !LockManager.getInstance().canUseLock();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0xef:
			// Any result other than RESULT_OK counts as a cancel, including RESULT_CANCELED from
			// leaving the lock screen with back.
			if (resultCode != RESULT_OK) {
				// 認証未完了の場合はキャンセル
				startupCancelled = true;
				if (BuildConfigReader.DEBUG) {
					Log.i(LockManager.TAG,
							String.format(Locale.US, "close lock screen (%s). (cancel)", getClass().getSimpleName()));
				}
				finish();
			} else {
				// 認証完了の場合
				if (BuildConfigReader.DEBUG) {
					Log.i(LockManager.TAG,
							String.format(Locale.US, "close lock screen (%s). (authentication)", getClass().getSimpleName()));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Either condition is enough: a finishing task-root activity that is not a lock screen, or
		// any destroy while the process is in the background.
		if ((isFinishing() && !(this instanceof LockPasswordActivity) && !(this instanceof StartupLockActivity) && isTaskRoot())
				|| isInBackground(getPackageName())) {
			// フォアグラウンドのAPP外で終了された際はロックする
			// TaskRootへ戻った場合もロックする
			if (BuildConfigReader.DEBUG) {
				Log.i(LockManager.TAG,
						String.format(Locale.US, "destroy task root activity (%s).", getClass().getSimpleName()));
			}
			// ルートアクティビティが終了された場合は起動シーケンスキャンセルフラグを初期化する
			startupCancelled = false;
			LockManager.getInstance().enableLockService();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (startupCancelled) {
			// 起動シーケンスがキャンセルされたので自分は終了する
			if (BuildConfigReader.DEBUG) {
				Log.i(LockManager.TAG, String.format(Locale.US, "startup cancel (%s).", getClass().getSimpleName()));
			}
			finish();
		} else {
			if (shouldShowLock()) {
				if (BuildConfigReader.DEBUG) {
					Log.i(LockManager.TAG, String.format(Locale.US, "show lock screen (%s).", getClass().getSimpleName()));
				}
				// 0xef is the request code that onActivityResult matches to handle the lock
				// screen's result.
				LockManager.getInstance().launchLockScreen(this, 0xef);
			}
		}
	}

	/**
	 * 指定したパッケージがフォアグラウンド以外で動作しているかを確認します。
	 *
	 * @param packageName パッケージ名
	 * @return trueの場合はフォアグラウンド以外で動作中
	 */
	protected boolean isInBackground(String packageName) {
		// 自アプリのタスクが先頭ではなかったら onDestroy でロック処理をする
		ActivityManager am = (ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A process matches when its name equals the package name and its importance is at
		// least 0x190.
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)
					&& process.importance >= 0x190) {
				return true;
			}
		}

		return false;
	}
}
