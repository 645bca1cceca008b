/*
 * A header layout whose background follows the theme. onChanged2 stores the theme with setDesign,
 * then uses a resource background when the theme has an active source. Otherwise it forwards the
 * theme to a background that listens for it, or paints a color blended from computeHeaderColor.
 * getDefaultColor reuses computeHeaderColor with the stored design.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.market.content.ColorSet;

import calendar2.CalendarCellLayoutIds;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.theme.ThemeController;

/**
 * 外部要因によって再読み込み可能なヘッダレイアウト。
 */
public class JRefillHeaderLayout extends AbstractRefillLinearLayout {
    /** ログタグ。 */
    private static final String TAG = JRefillHeaderLayout.class.getSimpleName();

    public JRefillHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JRefillHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int computeHeaderColor(ThemeController theme) {
        // A null theme falls back to the stored design for both the palette and the alpha value.
        ColorSet colors = (theme == null ? getDesign().getPalette() : theme.getPalette()).getColorSet();
        Integer alpha = (theme == null ? getDesign() : theme).getDefaultId();
        // The header back color falls back to the general back color; with an alpha value it goes
        // through withAlpha, and without one it is returned unchanged.
        if(alpha != null) {
            Integer back_color = colors.calendar_header_back_color;
            if(back_color == null) {
                back_color = colors.back_color;
            }
            return CalendarColors.withAlpha(back_color, alpha);
        } else {
            Integer back_color = colors.calendar_header_back_color;
            if(back_color == null) {
                back_color = colors.back_color;
            }
            return back_color;
        }
    }

    @Override
    protected int getDefaultColor() {
        return computeHeaderColor(getDesign());
    }

    @Override
    public void onChanged2(ThemeController theme) {
        // The theme is stored first so getDefaultColor and computeHeaderColor see the new design.
        setDesign(theme);
        if(theme.hasActiveSource()) {
            setBackgroundResource(CalendarCellLayoutIds.calendarCellLayout);
        } else {
            Drawable background = getBackground();
            if(background instanceof ChangeListener) {
                ((ChangeListener) background).onChanged2(theme);
            }
            // テーマのスタイルによってヘッダの背景色を変える
            else if(theme.getPalette().hasCalendarBorderColor()) {
                // Themes with a calendar border color weight the header color 8 to 2 against the
                // title color; other themes weight it 9 to 1 against the section back color.
                setBackgroundColor(CalendarColors.blendWeighted(
                        computeHeaderColor(theme), theme.getPalette().getColorSet().title_color, 8, 2));
            } else {
                setBackgroundColor(CalendarColors.blendWeighted(
                        computeHeaderColor(theme), theme.getPalette().getSectionBackColor(), 9, 1));
            }
        }
    }
}
