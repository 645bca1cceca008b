/*
 * Declares a store keyed by cache URL that keeps a timestamp, metadata, file and file name for
 * each entry; saveEntry records them together and remove drops the entry.
 */
package app.cache;

import android.content.Context;

import java.io.File;

/**
 * キャッシュの存在管理を行うストレージのinterface
 */
public interface CacheStorage {

    public Long getTimestamp(String cacheUrl);

    public void setTimestamp(String cacheUrl, long timestamp);

    public String getMetadata(String cacheUrl);

    public File getFile(String cacheUrl);

    public String getFileName(String cacheUrl);

    public void saveEntry(String cacheUrl, File file, String mimeType, String metadata, long timestamp);

    public File resolveFile(Context context, String cacheUrl);

    public void remove(String cacheUrl);
}
