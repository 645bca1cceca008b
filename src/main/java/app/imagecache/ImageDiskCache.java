/*
 * Declares a URL-keyed image disk cache: a lookup of the file behind a URL, plus writes from a
 * stream with its cache entry or from a bitmap.
 */
package app.imagecache;

import android.graphics.Bitmap;

import app.cache.ImageCacheSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ImageDiskCache {
    File fileFor(String url);

    boolean putStream(String url, InputStream inputStream, ImageCacheSource.ImageCacheEntry cacheEntry) throws IOException;
    boolean putBitmap(String url, Bitmap bitmap) throws IOException;
}
