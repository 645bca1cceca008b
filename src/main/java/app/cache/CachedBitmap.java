package app.cache;

import android.graphics.Bitmap;

/**
 * A bitmap held by MemoryBitmapCache. The cache recycles it only after it has been removed and
 * parked for a while, so a holder checks isRecycled before drawing.
 */
public class CachedBitmap {
    private final Bitmap bitmap;

    public CachedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isRecycled() {
        return bitmap == null || bitmap.isRecycled();
    }

    /** Size in bytes; 0 once recycled. */
    public int getByteCount() {
        return isRecycled() ? 0 : bitmap.getByteCount();
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
