/*
 * A spacer view whose layout size is scaled by the vertical margin ratio of the current theme's
 * font set. When its height is MATCH_PARENT it scales its width, otherwise its height. Scaling
 * always starts from the size first seen in its layout params, so repeated theme changes don't
 * compound. onChanged2 stores the new theme and reapplies the scaling.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.astro.ChangeListener;

/**
 * フォント種類によって調節自在なMarginを設定するView
 */
public class JFontMargin extends View implements ChangeListener {
    public JFontMargin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle();
    }
    public JFontMargin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Viewのレイアウトパラメータから自身のサイズを変更する
     */
    private void initStyle() {
        setStyle(getDesign());
    }
    private void setStyle(ThemeController design) {
        Float ratio = getMarginRatio();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // With no layout params set yet, nothing is scaled and no base size is recorded.
        if(layoutParams != null) {
            if(layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                // The first size seen stays the base. With 20 px and ratio 1.5 the size becomes
                // 30; a later ratio of 0.5 gives 10, computed from 20 rather than 30.
                if(this.originalWidth == null) {
                    this.originalWidth = layoutParams.width;
                }
                if(originalWidth != null) {
                    int width = (int) (originalWidth * ratio);
                    // setLayoutParams is called only when the size actually changes.
                    if (layoutParams.width != width) {
                        layoutParams.width = width;
                        setLayoutParams(layoutParams);
                    }
                }
            } else {
                if(this.originalHeight == null) {
                    this.originalHeight = layoutParams.height;
                }
                if(originalHeight != null) {
                    int height = (int) (originalHeight * ratio);
                    if (layoutParams.height != height) {
                        layoutParams.height = height;
                        setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    private float getMarginRatio() {
        FontInfo fontInfo = getDesign().getFontSet();
        if(fontInfo != null) {
            Float ratio = fontInfo.verticalMarginRatio;
            if(ratio != null) {
                return ratio;
            }
        }
        // With no font set or no ratio the result is 0, which makes the scaled dimension zero.
        return 0.0f;
    }

    private ThemeController design = null;
    private Integer originalHeight;
    private Integer originalWidth;
    protected ThemeController getDesign() {
        // Falls back to the global controller until setDesign or onChanged2 supplies one.
        return design != null ? design : ThemeManager.getInstance().getController();
    }
    public void setDesign(final ThemeController design) {
        this.design = design;
    }

    @Override
    public void onChanged2(ThemeController design) {
        setDesign(design);
        setStyle(design);
    }
}
