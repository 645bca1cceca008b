package app.cache;

import android.graphics.Bitmap;

import app.cache.ImageSource.ImageItem;

/**
 * An image cache (in memory or in files) keyed by image source and item.
 */
public interface BitmapCache {

    /**
     * Returns the bitmap held in memory for the item, or null; never loads it.
     */
    Bitmap peekBitmap(ImageSource source, ImageItem item);
}
