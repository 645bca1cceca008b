/*
 * ImageAware target for the Universal Image Loader that has no view: it reports a fixed size and
 * scale type, never counts as collected, and accepts any drawable or bitmap by returning true
 * without storing it. Its id comes from the key, so targets with equal non-empty keys share an id.
 */
package ea;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Image target without a view, made of a key, a size and a scale type.
 *
 */
public class NonViewAware implements ImageAware {

    protected final String key;
    protected final ImageSize imageSize;
    protected final ViewScaleType scaleType;

    public NonViewAware(String key, ImageSize imageSize, ViewScaleType scaleType) {
        // Size and scale type are required because getWidth, getHeight and getScaleType read them
        // directly; the key may be null.
        if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
        if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");
        this.key = key;
        this.imageSize = imageSize;
        this.scaleType = scaleType;
    }

    @Override
    public int getId() {
        // A null or empty key falls back to this instance's Object identity hash, so such targets
        // are not grouped by key.
        return TextUtils.isEmpty(key) ? super.hashCode() : key.hashCode();
    }

    @Override
    public int getWidth() {
        return imageSize.getWidth();
    }

    @Override
    public int getHeight() {
        return imageSize.getHeight();
    }

    @Override
    public boolean isCollected() {
        // There is no view that could be reclaimed, so the target is always reported as live.
        return false;
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        // Returns true to report the image as set even though nothing is kept or shown.
        return true;
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public ViewScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        return true;
    }
}
