/*
 * Content view with no inner view: createContentView returns null, bindContent does nothing, and
 * it answers false for weighted and enabled and true for trailing. create only passes on the
 * original value and read-only flag before buildContent.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IncompatibleContentView extends BaseContentView {
    public IncompatibleContentView(Context context) {
        super(context);
    }

    public IncompatibleContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static IncompatibleContentView create(Context context,
                                                 boolean readOnly,
                                                 String originalValue
    ) {
        IncompatibleContentView view = new IncompatibleContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.buildContent();
        return view;
    }

    @Override
    protected View createContentView() {
        return null;
    }

    @Override
    protected boolean isWeighted() {
        return false;
    }

    @Override
    protected boolean computeEnabled() {
        // Returns false whatever readOnly was passed to create, unlike the other content types
        // here.
        return false;
    }

    @Override
    protected boolean isTrailing() {
        return true;
    }

    @Override
    protected String getContentType() {
        return "@@@@@error@@@@@/@@@@@error@@@@@";
    }

    @Override
    protected void bindContent() {
        // 特にバインドするものがない
    }

}
