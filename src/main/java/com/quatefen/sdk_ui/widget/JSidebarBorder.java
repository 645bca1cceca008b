/*
 * Adds nothing to BorderView beyond exposing its three-argument constructor, so all behavior is
 * inherited.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.view.BorderView;

public class JSidebarBorder extends BorderView {
    public JSidebarBorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
