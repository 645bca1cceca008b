/*
 * A themed toggle button whose text colors and background come from the current theme. XML can set
 * a background color type of 1 to 3. initView reads attributes and then applies the controller
 * from ThemeManager at once. onChanged2 chooses colors from the inherited ok, action and cancel
 * style flags, with theme fallbacks. It builds a four-state text ColorStateList and takes its
 * background from EventDrawables.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import calendar2.CalendarStyleables;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.astro.CalendarColors;
import app.icon.EventDrawables;
import app.theme.ThemeController;
import app.theme.ThemeManager;

/**
 * テーマ対応トグルボタン
 */
public class JToggleButton extends JButton {

    /** 背景色の種類 */
    private Integer backColorType;

    public JToggleButton(Context context) {
        super(context);
    }

    public JToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView(final Context context, final AttributeSet attrs, final int defStyle) {
        readAttributes(context, attrs);
        onChanged2(ThemeManager.getInstance().getController());
    }

    @Override
    protected void readAttributes(final Context context, final AttributeSet attrs) {
        // The superclass runs first, and then this class's own styleable is read. A value outside
        // 1 to 3 leaves backColorType null.
        super.readAttributes(context, attrs);

        if(attrs == null) {
            return;
        }

        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarOutline);

            int backType = ta.getInt(CalendarStyleables.toggleBackColorTypeIndex, 0);
            if(backType == 1 || backType == 2 || backType == 3) {
                backColorType = backType;
            }

        } finally {
            if(ta != null) {
                ta.recycle();
            }
        }
    }

    @Override
    public void onChanged2(ThemeController controller) {
        super.onChanged2(controller);

        CalendarColors palette = controller.getPalette();
        ColorSet theme = controller.getTheme();

        Integer autoTextColor;
        Integer autoBorderColor;
        Integer autoPressColor;
        // The style flags are checked in order ok, action, cancel, so the first one that is set
        // wins.
        if(okStyle) {
            autoBorderColor = theme.button_border_color_ok;
            autoTextColor = theme.button_text_color_ok;
            autoPressColor = theme.button_text_color_press_ok;
        } else if(actionStyle) {
            autoBorderColor = theme.button_border_color_action;
            autoTextColor = theme.button_text_color_action;
            autoPressColor = theme.button_text_color_press_action;
        } else if(cancelStyle) {
            autoBorderColor = theme.button_border_color_cancel;
            autoTextColor = theme.button_text_color_cancel;
            autoPressColor = theme.button_text_color_press_cancel;
        } else {
            autoBorderColor = null;
            autoTextColor = null;
            autoPressColor = null;
        }

        if (autoBorderColor == null) {
            autoBorderColor = theme.button_border_color;
        }
        if (autoTextColor == null) {
            // Without a style color, type 2 uses the section text color. Every other case uses the
            // toolbar text color, or the section text color when the theme has no toolbar text
            // color.
            if(backColorType != null && backColorType == 2) {
                autoTextColor = theme.section_text_color;
            } else {
                autoTextColor = theme.toolbar_text_color != null ? theme.toolbar_text_color : theme.section_text_color;
            }
        }
        if(autoPressColor == null) {
            autoPressColor = theme.title_color;
        }

        // Each state set pairs by index with the color in the same position of the array below.
        // Pressed and selected share the press color.
        int[][] stateSets = {JButton.STATES_NORMAL, JButton.STATES_PRESSED, JButton.STATES_SELECTED, JButton.STATES_DISABLED};
        ColorStateList textColorList = new ColorStateList(stateSets, new int[] {
                autoTextColor,
                autoPressColor,
                autoPressColor,
                Color.argb(127, Color.red(autoTextColor), Color.green(autoTextColor), Color.blue(autoTextColor))
        });
        setTextColor(textColorList);

        Drawable drawable = EventDrawables.buildSelectedMarkDrawable(getContext(), controller, null);
        setBackgroundDrawable(drawable);
    }

    public void setBackColorType(final int backColorType) {
        // Reapplies the current theme at once and redraws, so a runtime change shows without
        // waiting for a theme event.
        this.backColorType = backColorType;
        onChanged2(ThemeManager.getInstance().getController());
        invalidate();
    }
}
