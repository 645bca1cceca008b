/*
 * Delivers a loaded bitmap by setting it straight onto the target image wrapper, ignoring where it
 * was loaded from.
 */
package app.bitmap;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

/**
 * 即時描画だけ
 */
public final class ImmediateBitmapSink implements BitmapSink {

    @Override
    public void deliver(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(bitmap);
    }
}
