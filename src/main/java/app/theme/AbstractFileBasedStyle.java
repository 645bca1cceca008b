/*
 * Maps a source path to a file named by hashKey of that path, under getRootDir or under
 * colorSetDir, and returns null for a null or empty path.
 */
package app.theme;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * カレンダーの画像情報保持
 */
public abstract class AbstractFileBasedStyle extends ThemeBase implements FontProvider {
	/**
	 * getFileInBaseDir returns the same file; getFileName and getFileNameInBaseDir return only its
	 * name.
	 */
	protected File getFile(String originalPath) {
		return TextUtils.isEmpty(originalPath) ? null : new File(getRootDir(), hashKey(originalPath));
	}
	protected String getFileName(String originalPath) {
		return TextUtils.isEmpty(originalPath) ? null : hashKey(originalPath);
	}
	protected File getFileInBaseDir(String originalPath) {
		return TextUtils.isEmpty(originalPath) ? null : new File(getRootDir(), hashKey(originalPath));
	}
	protected String getFileNameInBaseDir(String originalPath) {
		return TextUtils.isEmpty(originalPath) ? null : hashKey(originalPath);
	}
	/**
	 * getTempFile resolves to this same file under colorSetDir.
	 */
	protected File getCacheFile(String originalPath) {
		return TextUtils.isEmpty(originalPath) ? null : new File(colorSetDir(), hashKey(originalPath));
	}
	protected File getTempFile(String originalPath) {
		return TextUtils.isEmpty(originalPath) ? null : new File(colorSetDir(), hashKey(originalPath));
	}

	public AbstractFileBasedStyle(Context context, FileProvider downloadProvider) {
		super(context, downloadProvider);
	}
}
