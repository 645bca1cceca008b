package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.content.BreakItem;

import app.astro.DimensionConverter;

public class BreakContentView extends BaseContentView {

    private static final String CONTENT_TYPE = BreakItem.TYPE;

    /**
     * Compares against the BreakItem type, so a null name gives false.
     */
    public static boolean isBreakType(String typeName) {
        return CONTENT_TYPE.equals(typeName);
    }

    /**
     * Value and read-only flag must be set before buildContent, because building happens only
     * once.
     */
    public static BreakContentView create(Context context, boolean readOnly, String content) {
        BreakContentView view = new BreakContentView(context);

        view.setOriginalValue(content);
        view.setReadOnly(readOnly);

        view.buildContent();

        return view;
    }

    public BreakContentView(Context context) {
        super(context);
    }

    public BreakContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    protected boolean isWeighted() {
        return false;
    }

    @Override
    protected boolean isTrailing() {
        return false;
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    @Override
    protected View createContentView() {
        DimensionConverter units = getUnits();
        ColorSet colorSet = getColorSet();

        // Height and side margins are rounded pixels; at 3x density this gives a 6 px line with 9
        // px margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.round(units.dpToPx(2.0f)));
        layoutParams.setMargins(Math.round(units.dpToPx(3.0f)), 0, Math.round(units.dpToPx(3.0f)), 0);

        View lineView = new View(getContext());
        lineView.setLayoutParams(layoutParams);
        lineView.setBackgroundColor(colorSet.line_color);

        return lineView;
    }

    /**
     * Empty because the divider shows no data.
     */
    @Override
    protected void bindContent() {

    }
}
