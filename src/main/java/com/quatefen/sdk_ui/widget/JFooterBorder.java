/*
 * A BorderView subclass for the line along the top of a footer; it adds only constructors, so all
 * drawing comes from BorderView.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.view.BorderView;

/**
 * Footerの上部領域に描写される線を描写するView
 */
public class JFooterBorder extends BorderView {
    public JFooterBorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public JFooterBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
