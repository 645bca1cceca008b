package agreement;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
	
	/**
	 * いずれかの権限を持っているか
	 * @param context
	 * @param permissions チェックしたいパーミッション
	 * @return True: 許可系アリ, False: 許可系ナシ
	 */
	public static boolean hasAnyPermission(Context context, String... permissions) {
		// With no permissions given this returns false.
		for (String permission : permissions) {
			if (isPermissionGranted(context, permission)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 配列に「許可」があるかないか
	 * @param grantResults 調べたい結果配列
	 * @return True: 許可系アリ, False: 許可系ナシ
	 */
	public static boolean containsGrantedResult(int[] grantResults) {
		// Null or empty results count as not granted.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}

		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * すべてのパーミッションを所持しているかを返却
	 * @param context
	 * @param permissions チェックしたいパーミッション
	 * @return True: 許可されている, False: 許可されていない。
	 */
	public static boolean hasAllPermissions(Context context, String... permissions) {
		// With no permissions given this returns true.
		for (String permission : permissions) {
			if (!isPermissionGranted(context, permission)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 指定されたパーミッションが許可されているか
	 * @return True: 許可されている, False: 許可されていない。
	 */
	public static boolean isPermissionGranted(Context context, String permission) {
		// Context.checkSelfPermission needs API level 23 or later, and context must not be null.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
