/*
 * Static helpers for file work: joining paths, copying streams and files, recursive deletion, zip
 * extraction into a directory, lock-guarded writes, JSON loading into objects, name and extension
 * parsing, MIME lookup, and opening an output stream in the shared Downloads area. unzipTo builds
 * on extractZip, which writes each entry through writeWithLock, and both form paths with
 * resolveFile and joinPath. writeStreamToFile and writeWithLock turn checked IOExceptions into
 * unchecked ones through sneakyThrow, while copyFile, copyFileWithLock and the JSON readers report
 * failure by returning false or null instead.
 */
package app.filedownload;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.util.BuildConfigReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.fasterxml.jackson.core.JsonParseException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import json.JsonConverter;

/**
 * ファイル操作系ユーティリティメソッド群。<br />
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/** パスを直列化 (Str) */
	public static String joinPath(final String start, final String... paths) {
		// Strips one trailing separator from start, then adds each part with a separator unless it
		// already begins with one; e.g. ("/a/", "b", "/c") goes "/a", "/a/b", "/a/b/c".
		String result = start;
		if (result.endsWith(File.separator)) {
			result = result.substring(0, result.length() - 1);
		}
		for (final String path : paths) {
			if (path.startsWith(File.separator)) {
				result = result + path;
			} else {
				result = result + File.separator + path;
			}
		}
		return result;
	}

	/** パスを直列化 (File) */
	public static File resolveFile(final File directory, final String... paths) {
		return new File(joinPath(directory.getPath(), paths));
	}

	/** ストリームをファイルに書き込む */
	public static void writeStreamToFile(final InputStream input, final File outFile) {
		// The caller keeps the input stream and must close it; output is flushed and closed even
		// after a failed copy, and an IOException is rethrown unchecked.
		OutputStream output = null;
		try {
			try {
				output = new FileOutputStream(outFile);
				copyStream(input, output);

			} finally {
				if (output != null) {
					output.flush();
					output.close();
				}
			}
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** ストリームをストリームにコピー */
	public static void copyStream(final InputStream input, final OutputStream output) throws IOException {
		// Reads 512 bytes at a time until read returns -1; neither stream is closed here.
		final byte[] data = new byte[512];
		int count = 0;
		while ((count = input.read(data, 0, data.length)) >= 0) {
			output.write(data, 0, count);
		}
	}

	/** リーダをライタにコピー */
	public static void copyChars(final Reader reader, final Writer writer) throws IOException {
		// Same loop as copyStream, for characters; neither side is closed.
		final char[] data = new char[512];
		int count = 0;
		while ((count = reader.read(data)) >= 0) {
			writer.write(data, 0, count);
		}
	}

	/** ファイルをコピー */
	public static boolean copyFile(File fromFile, File toFile) {
		// Returns false when fromFile is missing or a directory; otherwise toFile's parent
		// directories are created and any existing toFile is overwritten.
		if (!fromFile.isFile()) {
			return false;
		}
		boolean result = true;
		toFile.getParentFile().mkdirs();
		try {
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			try {
				byte data[] = new byte[1024];
				int c;
				while ((c = fosfrom.read(data)) != -1) {
					fosto.write(data, 0, c);
				}
			} finally {
				fosfrom.close();
				fosto.close();
			}
		} catch (IOException e) {
			// An IOException is logged and reported as false instead of being thrown.
			Log.e(TAG, e.getMessage(), e);
			result = false;
		}
		return result;
	}

	public static void deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			// listFiles is used as a visitor: accept deletes each child and returns false so no
			// array is kept, and the directory itself is deleted only after its contents.
			dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					deleteRecursively(pathname);
					return false;
				}
			});
			dir.delete();
		} else {
			dir.delete();
		}
	}

	/**
	 * Replaces the contents of outputDir with those of srcZip: files present before extraction
	 * that the zip did not write are deleted, then empty direct subdirectories are removed; e.g.
	 * with a.txt and b.txt present and a zip holding a.txt and c.txt, a.txt is rewritten, c.txt
	 * added and b.txt deleted.
	 */
	public static void unzipTo(final File srcZip, final File outputDir, final long maxWaitLock, final long checkIntervalMS) throws IOException {
		final Set<String> oldFiles = new LinkedHashSet<String>();
		final Set<String> newFiles = new LinkedHashSet<String>();

		final FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(final File pathname) {
				if (pathname.isDirectory()) {
					pathname.listFiles(this);		// 再帰的に取得
				} else {
					final String path = pathname.getAbsolutePath();
					oldFiles.add(path);
				}
				return false;
			}
		};

		boolean dirExists = false;
		if (outputDir.exists()) {
			dirExists = true;
			outputDir.listFiles(fileFilter);
		} else {
			outputDir.mkdirs();
		}

		extractZip(srcZip, outputDir, maxWaitLock, checkIntervalMS, newFiles);	// 実際に解凍

		// Marks the zip itself as kept, so a srcZip stored inside outputDir is not deleted in the
		// cleanup.
		newFiles.add(srcZip.getAbsolutePath());

		// Cleanup runs only when outputDir existed beforehand; a freshly created directory holds
		// only extracted files.
		if (dirExists) {
			for (final String oldPath : oldFiles) {
				// Paths match only as absolute-path strings, built both times from outputDir's
				// path.
				if (newFiles.contains(oldPath)) {
					continue;		// 存在する場合は削除対象外
				}
				final File oldFile = new File(oldPath);
				if (oldFile.isDirectory()) {
					continue;
				}
				deleteRecursively(oldFile);
			}

			// 空になったサブディレクトリを削除する
			final File[] emptyDirs = outputDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(final File pathname) {
					return pathname.isDirectory();
				}
			});
			// Only direct subdirectories of outputDir are checked, and one is removed only when it
			// has no entries at all, so a subdirectory holding just an empty subdirectory stays.
			if (emptyDirs != null && emptyDirs.length > 0) {
				for (final File emptyDir : emptyDirs) {
					final File[] fileExisting = emptyDir.listFiles(new FileFilter() {
						@Override
						public boolean accept(final File pathname) {
							return pathname.isFile() || pathname.isDirectory();
						}
					});
					if (fileExisting != null && fileExisting.length <= 0) {
						// 存在しない場合は削除
						deleteRecursively(emptyDir);
					}
				}
			}
		}
	}

	public static void extractZip(final File srcZip, final File outputDir, final long maxWaitLock, final long checkIntervalMS, final Set<String> newFiles) throws IOException {
		ZipFile zip = null;
		try {
			zip = new ZipFile(srcZip);
			// The trailing separator keeps a sibling such as outDir2 from passing as inside
			// outDir, and also rejects an entry that resolves to outputDir itself.
			final String outputRoot = outputDir.getCanonicalPath() + File.separator;
			for (final Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				final ZipEntry entry = entries.nextElement();
				final String entryName = entry.getName();

				// 出力先ディレクトリ外を指すエントリは展開しない
				if (!resolveFile(outputDir, entryName).getCanonicalPath().startsWith(outputRoot)) {
					continue;
				}

				if (entry.isDirectory()) {
					// ZipエントリがDirectoryの場合、Directory作成
					final File dir = FileUtil.resolveFile(outputDir, entryName);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					continue;

				} else {
					// ZipエントリがFileの場合、File作成して書き込み
					InputStream input = null;
					try {
						input = zip.getInputStream(entry);

						File file = resolveFile(outputDir, entryName);
						final File parent = file.getParentFile();
						if (! parent.exists()) {
							parent.mkdirs();
						}
						// Recorded for unzipTo so this file survives its cleanup of old files.
						if (newFiles != null) {
							newFiles.add(file.getAbsolutePath());
						}

						// A lock that cannot be obtained in time stops the extraction; entries
						// already written stay in place.
						if (!writeWithLock(input, file, maxWaitLock, checkIntervalMS)) {
							throw new IOException("Failed to write " + file);
						}

					} finally {
						if (input != null) {
							input.close();
						}
					}
				}
			}
		} finally {
			// Close failures are ignored so they cannot hide an exception from the loop.
			if (zip != null) {
				try {
					zip.close();
				} catch (final IOException ignored) {
				}
			}
		}
	}

	public static boolean writeWithLock(final InputStream input, final File outFile, final long maxWaitLock, final long checkIntervalMS) {
		boolean result = false;

		FileOutputStream output = null;
		FileLock lock = null;
		try {
			// Opened in append mode so the existing content is left untouched until the lock is
			// held, after which truncate(0) empties it.
			output = new FileOutputStream(outFile, true);
			final FileChannel channel = output.getChannel();
			try {
				// Number of tryLock attempts, at least one; e.g. maxWaitLock 1000 and
				// checkIntervalMS 100 give 10 attempts, and maxWaitLock 50 gives 0, raised to 1.
				// checkIntervalMS must be positive, since 0 divides by zero.
				final int maxWait = Math.max(1, Long.valueOf(maxWaitLock / checkIntervalMS).intValue());
				for (int iCheck = 0; iCheck < maxWait; iCheck++) {
					try {
						// OverlappingFileLockException means this JVM already holds a lock on the
						// file; it counts as one failed attempt.
						lock = channel.tryLock();
						if (lock != null) {
							break;
						}
					} catch (final OverlappingFileLockException ignored) {
					}
					// Sleeps after each failed attempt; an interrupt ends the waiting early with
					// lock still null, so the method returns false and the thread's interrupt flag
					// stays cleared.
					Thread.sleep(checkIntervalMS);
				}
			} catch (final InterruptedException ignored) {
			}

			if (lock != null) {
				// Writes append at the file end, which is position 0 after the truncate, so the
				// new data replaces the old.
				channel.truncate(0);
				copyStream(input, output);
				result = true;
			}

		} catch (final IOException e) {
			throw sneakyThrow(e);
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (final IOException ignored) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (final IOException ignored) {
				}
			}
		}
		return result;
	}

	public static boolean copyFileWithLock(final File srcFile, final File outFile, final long maxWaitLock, final long checkIntervalMS) {
		boolean result = false;

		InputStream input = null;
		try {
			input = new FileInputStream(srcFile);
			// Any IOException, including the one writeWithLock rethrows unchecked, reaches the
			// catch below, so this method returns false instead of throwing.
			result = writeWithLock(input, outFile, maxWaitLock, checkIntervalMS);

		} catch (final IOException e) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, e.getMessage(), e);
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final IOException ignored) {
				}
			}
		}
		return result;
	}

	/** オブジェクトのロード (JSON想定) */
	public static <T> T readObjectWith(final JsonConverter converter, final File jsonFile, final Class<T> type) {
		// Returns null for any null argument, a missing file, or a read or conversion failure, so
		// null does not tell these cases apart.
		if (converter == null || jsonFile == null || type == null || ! jsonFile.exists()) {
			return null;
		}
		// ファイルからオブジェクトを再構築
		T common = null;
		try {
			common = converter.readValue(jsonFile, type);
			
		} catch (final JsonParseException ignored) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, "Failed to convert on object from string.", ignored);
			}
		} catch (final JsonMappingException ignored) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, "Failed to convert on object from string.", ignored);
			}
		} catch (final IOException ignored) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, "Failed to convert on object from string.", ignored);
			}
		}

		return common;
	}

	public static <T> T readObjectOfType(final File jsonFile, final TypeReference<T> type) {
		// Uses a new JsonConverter on each call.
		return readObjectWithType(new JsonConverter(), jsonFile, type);
	}

	/** オブジェクトのロード (JSON想定) */
	public static <T> T readObjectWithType(final JsonConverter converter, final File jsonFile, final TypeReference<T> type) {
		if (converter == null || jsonFile == null || type == null || ! jsonFile.exists()) {
			return null;
		}
		// ファイルからオブジェクトを再構築
		T common = null;
		try {
			common = converter.readValue(jsonFile, type);

		} catch (final JsonParseException ignored) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, "Failed to convert on object from string.", ignored);
			}
		} catch (final JsonMappingException ignored) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, "Failed to convert on object from string.", ignored);
			}
		} catch (final IOException ignored) {
			if (BuildConfigReader.debug) {
				Log.e(TAG, "Failed to convert on object from string.", ignored);
			}
		}

		return common;
	}

	/** オブジェクトのロード (JSON想定) */
	public static <T> T readObject(final File jsonFile, final Class<T> type) {
		return readObjectWith(new JsonConverter(), jsonFile, type);
	}

	/** 外部ストレージのマウント状態を取得 (SDCardのマウントが完了しているか否か) */
	public static boolean isExternalStorageMounted(final Context context) {
		// A read-only mount gives MEDIA_MOUNTED_READ_ONLY and therefore false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** ファイルの存在をチェック */
	public static boolean isExistingFile(final File target) {
		// Null-safe, and true for directories as well as files.
		return (target != null && target.exists());
	}

	public static String getFileExtension(final File file, final boolean withDot, final String nullValue) {
		final String fileName = file.getName();
		final int indexOfDot = fileName.lastIndexOf('.');
		// Covers both no dot (-1) and a leading dot (0); e.g. photo.JPG gives JPG or .JPG,
		// a.tar.gz gives gz, and .hidden gives nullValue.
		if (indexOfDot <= 0) {
			// . start with is not extension.
			return nullValue;
		}
		if (withDot) {
			return fileName.substring(indexOfDot);
		} else {
			return fileName.substring(indexOfDot + 1);
		}
	}

	/** 拡張子を取得 */
	public static String getPathExtension(final String path, final boolean withDot, final String nullValue) {
		final String fileName;
		// Drops everything up to the last separator first, so a dot in a directory name is
		// ignored; e.g. /dir.v2/file gives nullValue.
		final int indexOfSep = path.lastIndexOf(File.separator);
		if (indexOfSep >= 0) {
			// contains path separator, remove url path.
			fileName = path.substring(indexOfSep + 1);
		} else {
			fileName = path;
		}
		final int indexOfDot = fileName.lastIndexOf('.');
		if (indexOfDot <= 0) {
			// . start with is not extension.
			return nullValue;
		}
		if (withDot) {
			return fileName.substring(indexOfDot);
		} else {
			return fileName.substring(indexOfDot + 1);
		}
	}

	/** ファイル種別を取得 */
	public static String getMimeType(final File path) {
		// null is passed on when the name has no extension.
		final String extension = getPathExtension(path.getName(), false, null);
		return getMimeTypeFromExtension(extension);
	}

	/** ファイル種別を取得 */
	public static String getMimeTypeFromExtension(final String extension) {
		String ext = extension;
		// Lowercased so JPG and jpg map alike; an extension MimeTypeMap does not know yields null.
		if (! TextUtils.isEmpty(ext)) {
			ext = ext.toLowerCase();
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	/** ファイル名を取得(URLからファイル名部分) */
	public static String getFileName(final String url) {
		final int indexOfSep = url.lastIndexOf(File.separator);
		if (indexOfSep >= 0) {
			// contains path separator, remove url path.
			return url.substring(indexOfSep + 1);
		}
		return url;
	}

	/** ファイル名を取得(拡張子を除去) */
	public static String getBaseName(final String url) {
		final String fileName = getFileName(url);
		final int indexOfDot = fileName.lastIndexOf(".");
		// A dot at index 0 is not treated as an extension; e.g. b.png gives b but .png stays .png.
		if (indexOfDot > 0) {
			// contains extension, remove it.
			return fileName.substring(0, indexOfDot);
		}
		return fileName;
	}

	/** URLかどうかを判定 */
	public static boolean isUrl(final String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		return (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("content://"));
	}

	public static OutputStream openDownloadStream(final String subPath, final String fileName, final Context context) throws FileNotFoundException {
		// Below Android 10 the file is written directly under the public Downloads directory; from
		// Android 10 on it goes through MediaStore.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// FileOutputStream for Android9 or lesser

			final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			final File dir = FileUtil.resolveFile(downloadDir, subPath, fileName);

			if (!dir.getParentFile().exists()) {
				dir.getParentFile().mkdirs();
			}
			if (dir.exists()) {		// 既存ファイルは上書きのため削除する
				dir.delete();
			}

			return new FileOutputStream(dir.getPath());

		} else {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			if (TextUtils.isEmpty(subPath)) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
			} else {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, FileUtil.joinPath(Environment.DIRECTORY_DOWNLOADS, subPath));
			}
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());

			final Uri downloadUri = MediaStore.Downloads.getContentUri("external");

			// Delete and insert run as one batch so a same-named entry in the same folder is
			// removed before the new row is added; e.g. subPath foo and fileName x.pdf match rows
			// named x.pdf whose relative path is the DIRECTORY_DOWNLOADS name followed by /foo/.
			final String deleteSelection = MediaStore.Images.Media.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
			final String names = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
			final String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
			// MediaStoreはRELATIVE_PATHを末尾の"/"付きで保存する
			final String[] deleteSelectionArgs = new String[] {names, path + "/"};
			final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			operationList.add(ContentProviderOperation.newDelete(downloadUri)
					.withSelection(deleteSelection, deleteSelectionArgs)
					.build());
			operationList.add(ContentProviderOperation.newInsert(downloadUri)
					.withValues(values)
					.build());

			Uri insert = null;
			try {
				// 既存ファイルを削除＆新規ファイルを作成
				final ContentProviderResult[] batch = context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
				insert = batch[1].uri;		// [1]のuriは新規ファイルへの参照
			} catch (final OperationApplicationException e) {
				e.printStackTrace();
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
			return context.getContentResolver().openOutputStream(insert);
		}
	}

	/** チェック例外を宣言せずに再送出する */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so the compiler asks for no throws
		// clause while the original checked exception is thrown unchanged; callers write throw
		// sneakyThrow(e) because the method never returns.
		throw (T) thrown;
	}
}
