package app.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Image target described by a size, a scale type and an optional view.
 *
 */
public interface ImageAware {
    /** Returns the target width. */
    int b();
    /** Returns the target height. */
    int e();
    /** Returns the scale type. */
    ViewScaleType i();
    /** Returns the wrapped view, or <b>null</b> when there is none. */
    View h();
    /** Returns the key hash of the target. */
    int a();
    /** Returns a state flag of the target. */
    boolean f();
    /** Takes a bitmap; returns whether it was accepted. */
    boolean j(Bitmap bitmap);
    /** Takes a drawable; returns whether it was accepted. */
    boolean g(Drawable drawable);
}
