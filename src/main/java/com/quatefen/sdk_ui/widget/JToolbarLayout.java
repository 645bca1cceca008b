/*
 * A themed toolbar layout that paints its background from the theme. It uses the palette's footer
 * back color when design is disabled or no toolbar image resolves. Otherwise it sizes the view to
 * the image and draws a ScaledBitmapDrawable over that color. requestLayout and onSizeChanged
 * rebuild the background, and onChanged2 recolors it and turns the image on or off with the design
 * flag.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.util.Size2;
import app.theme.ImageLayer;
import app.theme.ThemeController;

/**
 * テーマ対応LinearLayout(Win用)
 */
public class JToolbarLayout extends AbstractWinLinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = JToolbarLayout.class.getSimpleName();

    public JToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JToolbarLayout(Context context) {
        super(context);
    }

    protected int getBackColor(ThemeController controller) {
        // A null controller falls back to the stored design; the color returned is the palette's
        // footer back color.
        if(controller == null) {
            controller = getDesign();
        }
        CalendarColors palette = controller.getPalette();
        palette.getColorSet();
        return palette.getFooterBackColor();
    }

    @Override
    protected int getDefaultColor() {
        return getBackColor(getDesign());
    }

    protected void layoutBackground(int width, int height) {
        if(!isDesignEnabled()) {
            setBackgroundColor(getDefaultColor());

        }else {
            // The image is tagged and loaded as RGB_565 before use. applyImageSize then adjusts
            // this view to the size measured for that image.
            ImageLayer image = resolveToolbarImage(this, width, height);
            setImageTag(this, image);
            loadImageInto(this, image, Bitmap.Config.RGB_565);

            if(image == null) {
                setBackgroundColor(getDefaultColor());

            }else {
                Size2 size = sizeImageForHeader(this, image, width, height);
                applyImageSize(this, size);

                setBackgroundDrawable(new ScaledBitmapDrawable(image, getDefaultColor()));
            }
        }
    }

    @Override
    public void onChanged2(ThemeController controller) {
        // The controller is stored first so that isDesignEnabled and getDefaultColor reflect the
        // new theme.
        setDesign(controller);

        Drawable drawable = getBackground();
        if(drawable instanceof ChangeListener) {
            ChangeListener changeListener = (ChangeListener)drawable;
            changeListener.onChanged2(controller);
        } else if(drawable instanceof ScaledBitmapDrawable) {
            ScaledBitmapDrawable bitmapDrawable = (ScaledBitmapDrawable)drawable;
            bitmapDrawable.setColor(getBackColor(controller));
            if(isDesignEnabled()) {
                bitmapDrawable.enable();
            } else {
                bitmapDrawable.disable();
            }
            drawable.invalidateSelf();
        } else {
            setBackgroundColor(getBackColor(controller));
        }
    }

    @Override
    public void requestLayout() {
        // The background is rebuilt on every layout request using the current size, which is 0x0
        // before the first layout.
        super.requestLayout();
        layoutBackground(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutBackground(w, h);
    }

}
