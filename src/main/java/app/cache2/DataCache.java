/*
 * Keeps per-key cache records in a database table, filtered by a cache type and the key, with a
 * 16-entry in-memory LRU map in front of the row reads. Readers go through loadCache, which fills
 * the memory map from queryEntry on a miss. Each write (setExpiry, put, updateFile) first reads
 * the current row, then applies a DataGateway batch through the content resolver, then evicts the
 * key so the next read sees fresh data. store writes stream content to a file named from the key's
 * MD5 and records that file's absolute path on the row. Most public methods return null or do
 * nothing when no context is held.
 */
package app.cache2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.InternalContract.AnyCache;
import com.quatefen.open.db.dao.AnyCacheDao;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;

import app.dao.BaseModel;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.filedownload.FileUtil;
import app.util.AppUtils;
import app.util.BuildConfigReader;

public class DataCache implements Cache {
	private Context context = null;
	/**
	 * Capacity 16 counts entries, since sizeOf is not overridden; every access is wrapped in a
	 * synchronized block on this map.
	 */
	private final LruCache<String, AnyCache> memoryCache = new LruCache<String, AnyCache>(16);
	private final String tag = getClass().getSimpleName();
	
	/**
	 * キャッシュのファイル名に付加する文字列
	 */
	protected String getFilePrefix() {
		throw null;
	}
	
	/**
	 * Its value fills the type column on writes and the first argument of the row filter, so keys
	 * are looked up only within this cache type.
	 */
	protected String getCacheType() {
		throw null;
	}

	/**
	 * 180000, from the factors 60*3*1000, passed as the timeout argument of FileUtil.writeWithLock
	 * in store.
	 */
	protected long getTimeout() {
		return 60*3 * 1000;
	}
	
	/**
	 * Passed as the buffer-size argument of FileUtil.writeWithLock in store.
	 */
	protected long getBufferSize() {
		return 100;
	}
	
	/**
	 * Directory in which getCacheFile places files; the application cache directory unless
	 * overridden.
	 */
	protected File getCacheDir(Context context) {
		return context.getCacheDir();
	}
	
	public DataCache(Context context) {
		// The application context is kept instead of the caller's, so a long-lived cache does not
		// hold a short-lived context.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * A missing row is not cached: putCachedEntry removes the key for null, so the next call
	 * queries the database again.
	 */
	private AnyCache loadCache(String key) {
		AnyCache content = getCachedEntry(key);
		if(content == null) {
			// ロードの実行
			content = queryEntry(key);
			putCachedEntry(key, content);
		}
		return content;
	}

	private AnyCache getCachedEntry(String key) {
		// The locked read can still return null if another thread removed the key after the
		// unlocked check; loadCache treats that as a miss.
		if(this.memoryCache.get(key) != null) {
			synchronized(this.memoryCache) {
				return this.memoryCache.get(key);
			}
		}
		return null;
	}
	
	/**
	 * An entry is valid only when cacheEtag holds a path whose file FileUtil.isExistingFile
	 * reports as existing; an empty path passes null to it.
	 */
	private boolean isValid(AnyCache content) {
		if(content == null) {
			return false;
		}
		File etagFile = TextUtils.isEmpty(content.cacheEtag) ? null : new File(content.cacheEtag);
		return FileUtil.isExistingFile(etagFile);
	}
	
	private void putCachedEntry(String key, AnyCache content) {
		if(content == null) {
			synchronized(this.memoryCache) {
				this.memoryCache.remove(key);
			}
		} else {
			synchronized(this.memoryCache) {
				this.memoryCache.put(key, content);
			}
		}
	}
	
	/**
	 * Returns the first matching row, or null when there is no context, no cursor, no row, or any
	 * exception, which is logged only in debug builds; the cursor is closed on every path.
	 */
	private AnyCache queryEntry(String key) {
		if(this.context == null) {
			return null;
		}
		TypedCursor<AnyCache> cursor = null;
		try {
			AnyCacheDao dao = (AnyCacheDao) DaoManager.getDao(AnyCache.class);
			cursor = dao.queryTypedContext(this.context, dao.defaultUri(), "type=? AND url=?",
					SqlUtils.toStringArgs(getCacheType(), key), null);
			if(cursor == null) {
				return null;
			}
			while(cursor.moveToNext()) {
				return cursor.readEntity();
			}
			return null;
		} catch(Exception ignored) {
			if(BuildConfigReader.DEBUG) {
				Log.d(tag, "Failed to read cache.", ignored);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Returns the removed entry, or null if the key was not in memory.
	 */
	private AnyCache evictEntry(String key) {
		if(this.memoryCache.get(key) != null) {
			synchronized(this.memoryCache) {
				return this.memoryCache.remove(key);
			}
		}
		return null;
	}
	
	@Override
	public Long getExpiry(String key) {
		if(this.context == null) {
			return null;
		}
		// No isValid check here, so updatedAt is returned even when the recorded file is gone.
		AnyCache entry = loadCache(key);
		return entry != null ? entry.updatedAt : null;
	}

	@Override
	public void setExpiry(String key, long expires) {
		if(this.context == null) {
			return;
		}
		// The row is only updated, never created: without an existing row the call just logs in
		// debug builds.
		BaseModel cursorEntity = queryEntry(key);
		if(cursorEntity == null) {
			// 更新先が存在しない
			if(BuildConfigReader.DEBUG) {
				Log.d(tag, "Failed to update cache. Is not found update target.");
			}
			return;
		}
		
		// Only updatedAt is set on this model, which is then written against the found rowId.
		AnyCache entry = new AnyCache();
		entry.updatedAt = expires;
		
		// 更新処理
		DataGateway gw = DaoManager.newBatchBuilder();
		gw.setFlagById(entry, true, cursorEntity.rowId);
		gw.applyBatch(this.context.getContentResolver(), InternalContract.AUTHORITY);		
		
		// メモリキャッシュを破棄
		evictEntry(key);
	}

	@Override
	public String getContent(String key) {
		if(this.context == null) {
			return null;
		}
		AnyCache entry = loadCache(key);
		// cacheType of the row is returned only while its recorded file exists.
		if(entry != null && isValid(entry)) {
			return entry.cacheType;
		}
		return null;
	}

	@Override
	public File getFile(String key) {
		if(this.context == null) {
			return null;
		}
		AnyCache entry = loadCache(key);
		// Only checks that a path is recorded, not that the file still exists.
		if(entry != null && !TextUtils.isEmpty(entry.cacheEtag)) {
			return new File(entry.cacheEtag);
		}
		return null;
	}

	@Override
	public String getContentType(String key) {
		if(this.context == null) {
			return null;
		}
		AnyCache entry = loadCache(key);
		if(entry != null && isValid(entry)) {
			return entry.cacheGroup;
		}
		return null;
	}

	@Override
	public String getEtag(String key) {
		if(this.context == null) {
			return null;
		}
		AnyCache entry = loadCache(key);
		if(entry != null && isValid(entry)) {
			return entry.cacheValue;
		}
		return null;
	}

	@Override
	public boolean store(String key, InputStream inputStream) {
		// The file location depends only on the prefix and key, so storing the same key again
		// overwrites the same file.
		File file = getCacheFile(key);
		if(!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		boolean result = FileUtil.writeWithLock(inputStream, file, getTimeout(), getBufferSize());
		// updateFile does nothing when no row exists for the key, so put must run first for the
		// path to be recorded; on failure the path is cleared and the previously recorded file
		// deleted.
		if(result) {
			updateFile(key, file);
		} else {
			updateFile(key, null);
		}
		return result;
	}

	@Override
	public void put(String key, String contentType, String contentFormat, String etag, String description, long expires) {
		if(this.context == null) {
			return;
		}
		// Upsert: no row, or a row without rowId, leads to an insert; otherwise the found row is
		// written by its rowId.
		BaseModel cursorEntity = queryEntry(key);
		AnyCache entry = new AnyCache();
		entry.type = getCacheType();
		entry.cacheKey = key;
		entry.cacheType = contentType;
		// An empty contentFormat is stored as null.
		entry.cacheGroup = TextUtils.isEmpty(contentFormat) ? null : contentFormat;
		entry.cacheValue = etag;
		entry.cacheExpiry = description;
		entry.updatedAt = expires;

		// 更新処理
		DataGateway gw = DaoManager.newBatchBuilder();
		if(cursorEntity == null || cursorEntity.rowId == null) {
			gw.insertModel(entry);
		} else {
			gw.setFlagById(entry, true, cursorEntity.rowId);
		}
		gw.applyBatch(this.context.getContentResolver(), InternalContract.AUTHORITY);
		
		// メモリキャッシュを破棄
		evictEntry(key);
	}
	
	public File getCacheFile(String key) {
		if(context == null) {
			return null;
		}
		// The MD5 digest bytes are read as a signed big-endian integer, made non-negative and
		// written in base 36, giving a name of the form prefix_token; getBytes uses the platform
		// default charset.
		String fileToken = new BigInteger(AppUtils.md5(key.getBytes())).abs().toString(36);
		String fileKey = getFilePrefix() + "_" + fileToken;
		return new File(getCacheDir(this.context), fileKey);
	}
	
	public void updateFile(String key, File file) {
		if(this.context == null) {
			return;
		}
		// The old row is kept so its recorded file can be removed after the new path is written.
		AnyCache cursorEntity = queryEntry(key);
		if(cursorEntity == null) {
			// 更新先が存在しない
			if(BuildConfigReader.DEBUG) {
				Log.d(tag, "Failed to update cache. Is not found update target.");
			}
			return;
		}
		
		// The finally block deletes the previously recorded file when the new path is null or
		// differs from it, even if the batch throws, and then evicts the memory entry.
		try {
			AnyCache entry = new AnyCache();
			entry.type = getCacheType();
			entry.cacheKey = key;
			entry.cacheEtag = file == null ? null : file.getAbsolutePath();

			// 更新処理
			DataGateway gw = DaoManager.newBatchBuilder();
			if(cursorEntity.rowId == null) {
				gw.insertModel(entry);
			} else {
				gw.setFlagById(entry, true, cursorEntity.rowId);
			}
			gw.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
		} finally {
			// キャッシュファイルの実体削除
			if(!TextUtils.isEmpty(cursorEntity.cacheEtag) && 
					(file == null || !file.getAbsolutePath().equals(cursorEntity.cacheEtag))) {
				File cacheFile = new File(cursorEntity.cacheEtag);
				cacheFile.delete();
			}
			// メモリキャッシュを破棄
			evictEntry(key);
		}
	}
}
