package app.cache;

import android.content.Context;

import java.io.File;

/**
 * 一時的な{@link CacheStorage}を提供する
 */
public class FixedValueCache implements CacheStorage {
    private final String stringValue;
    private final Long longValue;
    private final File file;

    /**
     * Every getter returns the constructor values whatever the key is. Puts and removes are
     * ignored, so the values never change.
     */
    public FixedValueCache(String stringValue, Long longValue, File file) {
        this.stringValue = stringValue;
        this.longValue = longValue;
        this.file = file;
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#remove(java.lang.String)
     */
    @Override
    public void remove(String key) {
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#getTimestamp(java.lang.String)
     */
    @Override
    public Long getTimestamp(String key) {
        // Gives the same value for every key. It is null if the cache was built with null.
        return longValue;
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#setTimestamp(java.lang.String, long)
     */
    @Override
    public void setTimestamp(String key, long value) {
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#getFileName(java.lang.String)
     */
    @Override
    public String getFileName(String key) {
        return stringValue;
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#getFile(java.lang.String)
     */
    @Override
    public File getFile(String key) {
        return file;
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#resolveFile(android.content.Context, java.lang.String)
     */
    @Override
    public File resolveFile(Context context, String key) {
        return file;
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#getMetadata(java.lang.String)
     */
    @Override
    public String getMetadata(String key) {
        // Always null, whatever was passed to the constructor.
        return null;
    }

    /* (非 Javadoc)
     * @see app.cache.CacheStorage#saveEntry(java.lang.String, java.io.File, java.lang.String, java.lang.String, long)
     */
    @Override
    public void saveEntry(String key, File value,
            String contentType, String alt, long limit) {
    }
}
