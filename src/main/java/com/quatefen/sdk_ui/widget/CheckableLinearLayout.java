/*
 * Linear layout that forwards the Checkable calls to one descendant, chosen by id from the XML
 * target attribute or set directly as a view. The id is resolved lazily: setting a new id marks a
 * lookup as pending, and the next getTargetView call runs findViewById and clears the mark.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import calendar2.CalendarStyleables;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private Checkable targetView;
    private int targetId;
    /**
     * Bit 0x01 set means targetId changed since targetView was last resolved.
     */
    private int targetFlags;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarShadow);
            setTargetView(a.getResourceId(CalendarStyleables.attrIndexTarget, 0));
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Every branch reruns findViewById when the bit is set, whatever view is cached; with the bit
     * clear the cached view is returned as is.
     */
    public Checkable getTargetView() {
        if ((targetFlags & 0x01) == 0x01) {
            if (targetView == null) {
                targetView = (Checkable) findViewById(targetId);
            } else if (targetView instanceof View) {
                if (((View) targetView).getId() != targetId) {
                    targetView = (Checkable) findViewById(targetId);
                } else {
                    targetView = (Checkable) findViewById(targetId);
                }
            } else {
                targetView = (Checkable) findViewById(targetId);
            }
            targetFlags = (targetFlags & ~0x01);
        }
        return targetView;
    }

    /**
     * Passing the same id as before leaves the cached view and the flag untouched.
     */
    public void setTargetView(int targetId) {
        if (this.targetId != targetId) {
            this.targetId = targetId;
            this.targetFlags |= 0x01;
        }
    }

    public void setTargetView(View view) {
        // The Checkable check throws only in edit mode; elsewhere a non-Checkable view fails at
        // the cast instead.
        if (!(view instanceof Checkable) && isInEditMode()) {
            throw new IllegalArgumentException("targetView is required Checkable");
        }
        this.targetView = (Checkable) view;
        this.targetId = view.getId();
        this.targetFlags = (targetFlags & ~0x01);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        loadAttributes(context, attrs);
    }

    /**
     * The Checkable calls assume the target id resolves to a Checkable inside this layout; if
     * findViewById returns null, they fail.
     */
    @Override
    public boolean isChecked() {
        final Checkable v = getTargetView();
        return v.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        final Checkable v = getTargetView();
        v.setChecked(checked);
    }

    @Override
    public void toggle() {
        final Checkable v = getTargetView();
        v.toggle();
    }
}
