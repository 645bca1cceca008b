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
public class b_2 implements ImageAware {

    protected final String a;
    protected final ImageSize b;
    protected final ViewScaleType c;

    /**
     * Size and scale type are required, but the key may be null or empty.
     */
    public b_2(String key, ImageSize imageSize, ViewScaleType scaleType) {
        if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
        if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");
        this.a = key;
        this.b = imageSize;
        this.c = scaleType;
    }

    @Override
    public int getId() {
        // An empty or null key falls back to the identity hash, so keyless targets get
        // per-instance values instead of one shared hash.
        return TextUtils.isEmpty(a) ? super.hashCode() : a.hashCode();
    }

    @Override
    public int getWidth() {
        return b.getWidth();
    }

    @Override
    public int getHeight() {
        return b.getHeight();
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        return true;
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public ViewScaleType getScaleType() {
        return c;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        // Accepts every bitmap without keeping it, since this target has no view.
        return true;
    }
}
