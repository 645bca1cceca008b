/*
 * A linear layout for footers. Its background is either a theme image layer scaled to its size or
 * the palette's footer color, with bgAlpha replacing the alpha when set. The background is rebuilt
 * on each size change and each requestLayout, while onChanged2 updates the existing background
 * drawable in place for a new theme.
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
 * Footerとして利用可能なLinearLayout
 */
public class JFooterLayout extends AbstractWinLinearLayout {

    private static final String TAG = JFooterLayout.class.getSimpleName();

    public JFooterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public JFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultColor() {
        ThemeController design = getDesign();
        return getFooterColor(design);
    }

    protected int getFooterColor(ThemeController design) {
        // A null design falls back to getDesign(); bgAlpha, when not null, replaces the alpha of
        // the footer color.
        CalendarColors c = design != null ? design.getPalette() : getDesign().getPalette();
        if(bgAlpha != null) {
            return CalendarColors.withAlpha(c.getFooterBackColor(), bgAlpha);
        } else {
            return c.getFooterBackColor();
        }
    }

    protected void updateBackground(int width, int height) {
        // テーマ画像があれば画像の背景、なければ単色の背景を設定
        ImageLayer it = getImageTag(this);
        // The image is used only when the design is enabled and this view carries an image layer.
        // The footer color is also passed to the drawable.
        if(isDesignEnabled() && it != null) {
            boolean refreshed = applyImageSize(this, sizeImageForHeader(this, it, width, height));

            // When the image size changed, the theme layout found by findThemeLayout is asked to
            // lay out again as well.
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
        // The design is stored first so later rebuilds from size changes or layout requests use
        // it.
        setDesign(design);
        Drawable drawable = getBackground();
        if(drawable instanceof ChangeListener) {
            // テーマドロイドの場合
            ((ChangeListener) drawable).onChanged2(design);
        } else if(drawable instanceof ScaledBitmapDrawable) {
            CachedBitmapDrawable backgroundDrawable = (ScaledBitmapDrawable)drawable;
            backgroundDrawable.setColor(getFooterColor(design));
            if(isDesignEnabled()) {
                backgroundDrawable.enable();
            } else {
                backgroundDrawable.disable();
            }
            // The drawable is kept rather than rebuilt; it only gets the new color and enabled
            // state, then redraws.
            backgroundDrawable.invalidateSelf();
        } else {
            // 単なる色の場合
            setBackgroundColor(getFooterColor(design));
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();

        // Every layout request rebuilds the background from the current size, so the image and
        // color follow any change that triggers layout.
        updateBackground(getWidth(), getHeight());
    }
}
