/*
 * A themed layout whose background is either a scaled image layer or the theme's header color.
 * updateBackground chooses between the two and runs after every size change and every layout
 * request, so the background follows the current width and height. onChanged2 does not rebuild the
 * background; it updates whichever background is already installed.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.theme.ThemeController;
import app.theme.ImageLayer;

import app.astro.ChangeListener;

/**
 * テーマ対応済みのlayout
 *
 */
public class JSidebarLayout extends AbstractWinLinearLayout {
    private static final String TAG = JSidebarLayout.class.getSimpleName();

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public JSidebarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * バックカラーを返す
     */
    protected int resolveHeaderColor(ThemeController controller) {
        // A null controller falls back to the stored design.
        ColorSet theme = (controller == null ? getDesign() : controller).getPalette().getColorSet();
        return theme.header_back_color;
    }

    @Override
    protected int getDefaultColor() {
        return resolveHeaderColor(getDesign());
    }

    protected void updateBackground(int w, int h) {
        ImageLayer layer = this.getImageTag(this);
        // The image path needs both an enabled design and an image layer from getImageTag for this
        // view; otherwise the header color is painted.
        if(isDesignEnabled() && layer != null) {
            // When the computed image size differs from the one last applied, the enclosing theme
            // layout is asked to lay out again so it can react to the new size.
            if(applyImageSize(this, computeImageSize(this, layer, w, h))) {
                // サイズが変更されたらレイアウト再描画
                View tl = findThemeLayout(this);
                if(tl != null) {
                    tl.requestLayout();
                }
            }
            // A new drawable is created on each call, carrying the layer and the current header
            // color.
            setBackgroundDrawable(new ScaledBitmapDrawable(layer, getDefaultColor()));
        } else {
            // 背景色を変更
            setBackgroundColor(getDefaultColor());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBackground(w, h);
    }

    @Override
    public void onChanged2(ThemeController object) {
        Drawable back = getBackground();
        if (back instanceof ChangeListener) {
            // 背景Drawableに通知
            ((ChangeListener)back).onChanged2(object);
        } else {
            // An installed ScaledBitmapDrawable is reused: it gets the new header color, is
            // enabled or disabled to match isDesignEnabled, and is then redrawn.
            if (back instanceof ScaledBitmapDrawable) {
                // 自前DrawableならOK
                // 背景色を変更
                CachedBitmapDrawable drawable = (ScaledBitmapDrawable) back;
                drawable.setColor(resolveHeaderColor(object));
                if(isDesignEnabled()) {
                    drawable.enable();
                } else {
                    drawable.disable();
                }
                back.invalidateSelf();
            } else {
                // 背景色を変更
                setBackgroundColor(resolveHeaderColor(object));
            }
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Runs after the superclass request, so the background is rebuilt for the current size,
        // which is 0 x 0 before the first layout.
        updateBackground(getWidth(), getHeight());
    }
}
