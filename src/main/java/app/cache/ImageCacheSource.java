package app.cache;

/**
 * Callbacks of the image disk cache.
 */
public final class ImageCacheSource {
    private ImageCacheSource() {
    }

    /**
     * Told of the progress while a stream is copied into the cache.
     */
    public interface ImageCacheEntry {
        /**
         * @param current bytes copied so far
         * @param total   bytes in all (or -1 when unknown)
         * @return false to stop copying
         */
        boolean onBytesCopied(int current, int total);
    }
}
