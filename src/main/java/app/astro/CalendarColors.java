package app.astro;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import db.ViewType;

/**
 * The colours of one calendar colour set under a theme.
 */
public class CalendarColors {

    private final ThemeController theme;
    private final CalendarColorSet colorSet;

    /** The colours of the theme's current colour set. */
    public CalendarColors(ThemeController theme) {
        this(theme, theme == null ? null : theme.getTheme());
    }

    public CalendarColors(ThemeController theme, CalendarColorSet colorSet) {
        this.theme = theme;
        this.colorSet = colorSet;
    }

    public CalendarColorSet getColorSet() {
        return colorSet;
    }

    /** The colour set (same as getColorSet). */
    public CalendarColorSet getTheme() {
        return colorSet;
    }

    /** The colour set (same as getColorSet). */
    public CalendarColorSet getLayout() {
        return colorSet;
    }

    private static int color(Integer value, int fallback) {
        return value == null ? fallback : value;
    }

    private boolean hasSet() {
        return colorSet != null;
    }

    public int getBackColor() {
        return hasSet() ? color(colorSet.back_color, Color.WHITE) : Color.WHITE;
    }

    public int getBackgroundColor() {
        return getBackColor();
    }

    public int getDefaultTitleColor() {
        return hasSet() ? color(colorSet.title_color, Color.BLACK) : Color.BLACK;
    }

    public int getTextColor() {
        return getDefaultTitleColor();
    }

    /** Tint of icons: the title colour. */
    public int getIconColor() {
        return getDefaultTitleColor();
    }

    /** Title colour number index (1 to 20); the default title colour for another index. */
    public int getTitleColorByIndex(Integer index) {
        if (!hasSet() || index == null || index < 1 || index > 20) {
            return getDefaultTitleColor();
        }
        return color(colorSet.getColorByName(String.format(java.util.Locale.US, "title_color_%02d", index)), getDefaultTitleColor());
    }

    public int getHeaderBackColor() {
        return hasSet() ? color(colorSet.header_back_color, getBackColor()) : getBackColor();
    }

    public int getFooterBackColor() {
        return hasSet() ? color(colorSet.footer_back_color, getBackColor()) : getBackColor();
    }

    public int getToolbarBackColor() {
        return hasSet() ? color(colorSet.toolbar_back_color, getHeaderBackColor()) : getHeaderBackColor();
    }

    public int getToolbarTextColor() {
        return hasSet() ? color(colorSet.toolbar_text_color, getDefaultTitleColor()) : getDefaultTitleColor();
    }

    public int getDatalistBackColor() {
        return hasSet() ? color(colorSet.datalist_back_color, getBackColor()) : getBackColor();
    }

    public boolean hasSectionBorderColor() {
        return hasSet() && colorSet.section_border_color != null;
    }

    public int getSectionBorderColor() {
        return hasSet() ? color(colorSet.section_border_color, getLineColor()) : getLineColor();
    }

    public int getSectionBackColor() {
        return hasSet() ? color(colorSet.section_back_color, getHeaderBackColor()) : getHeaderBackColor();
    }

    public int getSectionTextColor() {
        return hasSet() ? color(colorSet.section_text_color, getDefaultTitleColor()) : getDefaultTitleColor();
    }

    /**
     * Text colour of a section's weekday (java.util.Calendar numbering): red for Sunday, blue for
     * Saturday, the section week text colour otherwise (and for 0).
     */
    public int getSectionWeekTextColor(int weekday) {
        int base = hasSet() ? color(colorSet.section_week_text_color, getSectionTextColor()) : getSectionTextColor();
        if (!hasSet()) {
            return base;
        }
        if (weekday == java.util.Calendar.SUNDAY) {
            return color(colorSet.week_header_text_color_red, base);
        }
        if (weekday == java.util.Calendar.SATURDAY) {
            return color(colorSet.week_header_text_color_blue, base);
        }
        return base;
    }

    public boolean hasCalendarBorderColor() {
        return hasSet() && colorSet.calendar_border_color != null;
    }

    public int getCalendarBorderColor() {
        return hasSet() ? color(colorSet.calendar_border_color, getLineColor()) : getLineColor();
    }

    public int getCalendarHeaderTextColor() {
        return hasSet() ? color(colorSet.calendar_header_text_color, getDefaultTitleColor()) : getDefaultTitleColor();
    }

    /** Header background of the calendar view, from the theme's colour set for that view and cell. */
    public int getCalendarHeaderBackColor(ViewType view, Integer type, Integer type2, Integer type3) {
        CalendarColorSet set = theme == null ? null : theme.getThemeFor(view, type, type2, type3);
        if (set == null) {
            set = colorSet;
        }
        int fallback = getHeaderBackColor();
        return set == null ? fallback : color(set.calendar_header_back_color, fallback);
    }

    private int getLineColor() {
        return hasSet() ? color(colorSet.line_color, Color.LTGRAY) : Color.LTGRAY;
    }

    public Drawable getListLineDrawable() {
        return new ColorDrawable(hasSet() ? color(colorSet.list_line_color, getLineColor()) : getLineColor());
    }

    public Drawable getDatalistLineDrawable() {
        return new ColorDrawable(hasSet() ? color(colorSet.datalist_line_color, getLineColor()) : getLineColor());
    }

    /** True when the colour is dark (luminance below half); false for null. */
    public boolean isDarkColor(Integer c) {
        if (c == null) {
            return false;
        }
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.5;
    }

    /** Alpha (0-255) of header and section backgrounds: opaque. */
    public int getAlpha() {
        return 0xff;
    }

    private static float dp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Height in pixels of list dividers (1 dp, at least 1 px); callers use it as divider height. */
    public int getDisabledAlpha() {
        return Math.max(1, Math.round(dp(1f)));
    }

    /** Width in pixels of a thin border (0.5 dp); BorderView uses it for border style 1. */
    public float getTextAlphaLight() {
        return Math.max(1f, dp(0.5f));
    }

    /** Width in pixels of a normal border (1 dp); BorderView's default border style. */
    public float getOpaqueAlpha() {
        return dp(1f);
    }

    /** Width in pixels of the calendar grid's border (1 dp). */
    public float getBorderWidth() {
        return dp(1f);
    }

    /** color with its alpha replaced by alpha (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
    }

    /**
     * Mixes two colours channel by channel (alpha included), weighting color1 by weight1 and
     * color2 by weight2: e.g. weights 7 and 3 give 70 % of color1 and 30 % of color2.
     */
    public static int blendWeighted(int color1, int color2, int weight1, int weight2) {
        int total = weight1 + weight2;
        if (total == 0) {
            return color1;
        }
        int a = (Color.alpha(color1) * weight1 + Color.alpha(color2) * weight2) / total;
        int r = (Color.red(color1) * weight1 + Color.red(color2) * weight2) / total;
        int g = (Color.green(color1) * weight1 + Color.green(color2) * weight2) / total;
        int b = (Color.blue(color1) * weight1 + Color.blue(color2) * weight2) / total;
        return Color.argb(a, r, g, b);
    }
}
