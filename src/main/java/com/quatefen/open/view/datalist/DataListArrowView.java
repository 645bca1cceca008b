/*
 * A plain View subclass with one three-argument constructor that passes straight to the base
 * class.
 */
package com.quatefen.open.view.datalist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DataListArrowView extends View {
    public DataListArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
