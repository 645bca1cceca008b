package app.cache;

import java.io.File;

/**
 * 一時的な{@link AnalyticsClient}を提供する
 */
public class FixedValueCache extends AnalyticsClient {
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
     * @see app.cache.AnalyticsClient#removeValue(java.lang.String)
     */
    @Override
    public void removeValue(String key) {
    }

    /* (非 Javadoc)
     * @see app.cache.AnalyticsClient#getLongValue(java.lang.String)
     */
    @Override
    public Long getLongValue(String key) {
        // Gives the same value for every key. It is null if the cache was built with null.
        return longValue;
    }

    /* (非 Javadoc)
     * @see app.cache.AnalyticsClient#putLongValue(java.lang.String, long)
     */
    @Override
    public void putLongValue(String key, long value) {
    }

    /* (非 Javadoc)
     * @see app.cache.AnalyticsClient#getStringValue(java.lang.String)
     */
    @Override
    public String getStringValue(String key) {
        return stringValue;
    }

    /* (非 Javadoc)
     * @see app.cache.AnalyticsClient#getFileValue(java.lang.String)
     */
    @Override
    public File getFileValue(String key) {
        return file;
    }

    /* (非 Javadoc)
     * @see app.cache.AnalyticsClient#getStringAlt(java.lang.String)
     */
    @Override
    public String getStringAlt(String key) {
        // Always null, whatever was passed to the constructor.
        return null;
    }

    /* (非 Javadoc)
     * @see app.cache.AnalyticsClient#putFileValue(java.lang.String, java.io.File, java.lang.String, java.lang.String, long)
     */
    @Override
    public void putFileValue(String key, File value,
            String contentType, String alt, long limit) {
    }
}
