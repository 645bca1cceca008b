package app.bitmap;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

/**
 * Hands a loaded bitmap on to its target.
 */
public interface BitmapSink {
    void deliver(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom);
}
