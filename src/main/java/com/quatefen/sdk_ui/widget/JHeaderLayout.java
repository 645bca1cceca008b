/*
 * A linear layout for headers. Its background is either a theme image layer fitted to its size or
 * the palette's header color, with bgAlpha replacing the alpha when set. Size changes and layout
 * requests rebuild the background, while a theme change updates the current background drawable in
 * place.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.astro.CalendarColors;

import app.theme.ImageLayer;
import app.theme.ThemeController;

import app.astro.ChangeListener;

/**
 * Headerとして利用可能なLinearLayout
 */
public class JHeaderLayout extends AbstractWinLinearLayout {

    private static final String TAG = JHeaderLayout.class.getSimpleName();

    public JHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public JHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultColor() {
        ThemeController design = getDesign();
        return getHeaderColor(design);
    }

    protected int getHeaderColor(ThemeController design) {
        // Without a design argument the stored or global design is used; a non-null bgAlpha
        // replaces the header color's alpha.
        CalendarColors c = design != null ? design.getPalette() : getDesign().getPalette();
        if(bgAlpha != null) {
            return CalendarColors.withAlpha(c.getHeaderBackColor(), bgAlpha);
        } else {
            return c.getHeaderBackColor();
        }
    }

    protected void updateBackground(int width, int height) {
        // テーマ画像があれば画像の背景、なければ単色の背景を設定
        ImageLayer it = getImageTag(this);
        // The image path needs both an enabled design and an image layer on this view; otherwise a
        // plain header color is set.
        if(isDesignEnabled() && it != null) {
            boolean refreshed = applyImageSize(this, sizeImageForHeader(this, it, width, height));

            // A changed image size also triggers a new layout of the theme layout returned by
            // findThemeLayout.
            if(refreshed) {
                // 再描画
                View v = findThemeLayout(this);
                if(v != null) {
                    v.requestLayout();
                }
            }

            // バックグラウンドの変更
            setBackgroundDrawable(new ScaledBitmapDrawable(it, getDefaultColor()));

        } else {
            setBackgroundColor(getDefaultColor());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateBackground(w, h);
    }

    @Override
    public void onChanged2(ThemeController design) {
        // Storing the design first lets later background rebuilds from size changes use the same
        // theme.
        setDesign(design);
        Drawable drawable = getBackground();
        if(drawable instanceof ChangeListener) {
            // テーマドロイドの場合
            ((ChangeListener) drawable).onChanged2(design);
        } else if(drawable instanceof ScaledBitmapDrawable) {
            CachedBitmapDrawable backgroundDrawable = (ScaledBitmapDrawable)drawable;
            backgroundDrawable.setColor(getHeaderColor(design));
            if(isDesignEnabled()) {
                backgroundDrawable.enable();
            } else {
                backgroundDrawable.disable();
            }
            // The existing drawable is recolored and enabled or disabled, then redrawn, instead of
            // being replaced.
            backgroundDrawable.invalidateSelf();
        } else {
            // 単なる色の場合
            setBackgroundColor(getHeaderColor(design));
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();

        // Each layout request recomputes the background from the current width and height.
        updateBackground(getWidth(), getHeight());
    }
}
