package app.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import app.astro.DimensionConverter;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;

import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

import java.io.File;

/**
 * イベントアイコンのビルダ
 */
public class EventDrawables {
    /**
     * Creates drawable for a mark view.
     */
    public static Drawable buildMarkDrawable(Context context, ThemeController theme, CalendarColorSet color, Integer borderAlpha, Integer fillAlpha, Float strokeScale, boolean arrowVisible, ButtonDrawable.ButtonStyle iconStyle, ButtonDrawable.CellType type, boolean isHighlight, boolean isSquared, boolean isPressed, boolean isSkipImage) {
        // Each builder makes its own converter from the context, so insets follow the density of
        // that context.
        DimensionConverter dim = new DimensionConverter(context);
        ButtonDrawable icon = new ButtonDrawable(context);
        // The inset is built before the icon is configured. InsetDrawable keeps a reference to the
        // same icon, so the setter calls below still affect what is drawn.
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5));
        if (theme != null) {
            icon.setTheme(theme);
        }
        if (color != null) {
            icon.setColorSetOverride(color);
        }
        icon.setArrowVisible(arrowVisible);
        icon.setButtonStyle(iconStyle);
        icon.setCellType(type);
        icon.setPressed(isPressed);
        icon.setHighlighted(isHighlight);
        icon.setSquared(isSquared);
        icon.setSkipImage(isSkipImage);

        // These three values are handed to ButtonDrawable as given, null included; what null means
        // is up to ButtonDrawable.
        icon.setBorderAlpha(borderAlpha);
        icon.setFillAlpha(fillAlpha);
        icon.setStrokeScale(strokeScale);

        // The state list passes state changes through to the icon; the drawable it shows is the
        // same in every state.
        return wrapStateDrawable(insetIcon);
    }

    /**
     * Creates drawable for an icon view.
     */
    public static Drawable buildEventMarkDrawable(Context context, ThemeController theme, CalendarColorSet color, EventMark mark, EventIcon icon, EventIconDrawable.IconListener listener) {
        DimensionConverter dim = new DimensionConverter(context);
        EventIconDrawable iconDrawable = new EventIconDrawable(context);
        Drawable insetIcon = buildInsetDrawable(iconDrawable, (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5));
        if (theme != null) {
            iconDrawable.setTheme(theme);
        }
        if (color != null) {
            iconDrawable.setColorSetOverride(color);
        }
        // The standard event mark shows the background but skips the image.
        iconDrawable.setShowBackground(true);
        iconDrawable.setSkipImage(true);

        iconDrawable.setMark(mark);
        iconDrawable.setIcon(icon);
        iconDrawable.setCallback(listener);

        return wrapStateDrawable(insetIcon);
    }

    /**
     * Creates drawable for an icon view.
     */
    public static Drawable buildEventMarkFlatDrawable(Context context, ThemeController theme, CalendarColorSet color, EventMark mark, EventIcon icon, EventIconDrawable.IconListener listener) {
        // Flat variant: a 2dp inset, no background, and the inset drawable is returned directly
        // with no state-list wrapper.
        DimensionConverter dim = new DimensionConverter(context);
        EventIconDrawable iconDrawable = new EventIconDrawable(context);
        Drawable insetIcon = buildInsetDrawable(iconDrawable, (int) dim.dpToPx(2), (int) dim.dpToPx(2), (int) dim.dpToPx(2), (int) dim.dpToPx(2));
        if (theme != null) {
            iconDrawable.setTheme(theme);
        }
        if (color != null) {
            iconDrawable.setColorSetOverride(color);
        }
        iconDrawable.setShowBackground(false);
        iconDrawable.setSkipImage(true);

        iconDrawable.setMark(mark);
        iconDrawable.setIcon(icon);
        iconDrawable.setCallback(listener);

        return insetIcon;
    }

    // --------------------------------------------------------------

    /**
     * Creates default drawable for an icon view.
     */
    public static Drawable createDefaultMarkDrawable(Context context) {
        // @formatter:off
        return buildMarkDrawable(context,
                null, null,
                null, null, null,
                false,
                ButtonDrawable.ButtonStyle.Default,
                ButtonDrawable.CellType.None, false, false, false, false);
        // @formatter:on
    }

    // --------------------------------------------------------------

    /**
     * Creates default drawable for a small mark view.
     */
    public static Drawable buildToggleDrawableDefault(Context context, ThemeController theme, CalendarColorSet color) {
        // @formatter:off
        return buildToggleDrawable(context,
                theme, color,
                10, 10, 10, 10);
        // @formatter:on
    }

    /**
     * Creates default drawable for a small mark view on custom color.
     */
    public static Drawable createDefaultToggleDrawable(Context context) {
        // @formatter:off
        return buildToggleDrawableDefault(context,
                null, null);
        // @formatter:on
    }

    /**
     * Creates drawable for a small mark view.
     */
    public static Drawable buildToggleDrawable(Context context, ThemeController theme, CalendarColorSet color, int inset_t_dp, int inset_l_dp, int inset_r_dp, int inset_b_dp) {
        // A checked spec and an unchecked spec cover every state, so the one inset mark is always
        // selected.
        DimensionConverter dim = new DimensionConverter(context);
        StateListDrawable states = new StateListDrawable();
        ItemIconDrawable mark = new ItemIconDrawable(context);
        if (theme != null) {
            mark.setSettings(theme);
        }
        if (color != null) {
            mark.setColorSet(color);
        }
        // Insets arrive in whole dp and are cast to int after conversion, which truncates. For
        // example, 10dp at density 2.625 gives 26.25, which becomes 26px.
        Drawable marked = buildInsetDrawable(mark, (int) dim.dpToPx(inset_t_dp), (int) dim.dpToPx(inset_l_dp), (int) dim.dpToPx(inset_r_dp), (int) dim.dpToPx(inset_b_dp));
        states.addState(new int[]{
                android.R.attr.state_checked
        }, marked);
        states.addState(new int[]{
                -android.R.attr.state_checked
        }, marked);
        return states;
    }


    // --------------------------------------------------------------


    /**
     * Creates default drawable for a preview view on custom color.
     */
    public static Drawable createDefaultCheckable(Context context, ThemeController theme, CalendarColorSet color) {
        // @formatter:off
        return buildCheckableDrawable(context,
                theme, color,
                10, 10, 10, 10);
        // @formatter:on
    }

    /**
     * Creates default drawable for a preview view on custom color.
     */
    public static Drawable createDefaultPlainDrawable(Context context) {
        // @formatter:off
        return createDefaultCheckable(context,
                null, null);
        // @formatter:on
    }

    /**
     * Creates preview drawable on custom color.
     */
    public static Drawable buildCheckableDrawable(Context context, ThemeController theme, CalendarColorSet color, int inset_t_dp, int inset_l_dp, int inset_r_dp, int inset_b_dp) {
        // Built the same way as buildToggleDrawable: one ItemIconDrawable, inset, and mapped to
        // both checked and unchecked states.
        DimensionConverter dim = new DimensionConverter(context);
        StateListDrawable states = new StateListDrawable();
        ItemIconDrawable item = new ItemIconDrawable(context);
        if (theme != null) {
            item.setSettings(theme);
        }
        if (color != null) {
            item.setColorSet(color);
        }
        Drawable icon = buildInsetDrawable(item, (int) dim.dpToPx(inset_t_dp), (int) dim.dpToPx(inset_l_dp), (int) dim.dpToPx(inset_r_dp), (int) dim.dpToPx(inset_b_dp));
        states.addState(new int[]{
                android.R.attr.state_checked
        }, icon);
        states.addState(new int[]{
                -android.R.attr.state_checked
        }, icon);
        return states;
    }


    // --------------------------------------------------------------

    /**
     * Creates drawable for an icon view.
     */
    public static Drawable buildPlainDrawable(Context context, ThemeController theme, CalendarColorSet color) {
        // The BracketDrawable is built from the context alone, so its colorOverride starts null. A
        // theme passed here through setThemeSource therefore does decide its colors unless a color
        // set is also given.
        DimensionConverter dim = new DimensionConverter(context);
        BracketDrawable icon = new BracketDrawable(context);
        // Insets of 8dp on three sides and 6dp on the fourth.
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(8), (int) dim.dpToPx(8), (int) dim.dpToPx(8), (int) dim.dpToPx(6));
        if (theme != null) {
            icon.setThemeSource(theme);
        }
        if (color != null) {
            icon.setColors(color);
        }
        return wrapStateDrawable(insetIcon);
    }

    // --------------------------------------------------------------

    /**
     * Creates drawable for a colored mark view.
     */
    public static Drawable buildColorMarkDrawable(Context context, ThemeController theme, CalendarColorSet color, boolean arrowVisible, int backgroundColor, int foregroundColor, Float strokeScale, Integer inset_dp) {
        DimensionConverter dim = new DimensionConverter(context);
        // A BasicIconDrawable is configured through the ButtonDrawable API.
        ButtonDrawable icon = new BasicIconDrawable(context);
        // defaults to 12dp when no inset is given
        float inset = inset_dp != null ? inset_dp : 12;
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(inset), (int) dim.dpToPx(inset), (int) dim.dpToPx(inset), (int) dim.dpToPx(inset));
        if (theme != null) {
            icon.setTheme(theme);
        }
        if (color != null) {
            icon.setColorSetOverride(color);
        }
        icon.setArrowVisible(arrowVisible);
        icon.setBackColorOverride(backgroundColor);
        icon.setBorderColorOverride(foregroundColor);
        // Unlike buildMarkDrawable, a null scale is not passed on, so the icon keeps its own
        // default.
        if (strokeScale != null) {
            icon.setStrokeScale(strokeScale);
        }
        // Always squared and image-free; only the two override colors, the arrow and the stroke
        // scale vary per call.
        icon.setSquared(true);
        icon.setSkipImage(true);
        return wrapStateDrawable(insetIcon);
    }

    /**
     * Creates drawable for a colored mark view.
     */
    public static Drawable buildColorMarkDrawable(Context context, ThemeController theme, CalendarColorSet color, boolean arrowVisible, int backgroundColor, int foregroundColor, Integer inset_dp) {
        // @formatter:off
        return buildColorMarkDrawable(context,
                theme, color, arrowVisible, backgroundColor, foregroundColor, null, inset_dp);
        // @formatter:on
    }

    // --------------------------------------------------------------

    /**
     * Creates drawable for a small mark view.
     */
    public static Drawable buildSmallMarkDrawable(Context context, ThemeController theme, CalendarColorSet color, int backgroundColor) {
        // A 5dp inset mark whose background color is forced to the given value, with its image
        // skipped.
        DimensionConverter dim = new DimensionConverter(context);
        ButtonDrawable icon = new ButtonDrawable(context);
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5));
        if (theme != null) {
            icon.setTheme(theme);
        }
        if (color != null) {
            icon.setColorSetOverride(color);
        }
        icon.setBackColorOverride(backgroundColor);
        icon.setSkipImage(true);
        return wrapStateDrawable(insetIcon);
    }

    /**
     * Creates drawable for a mark view as thin.
     */
    public static Drawable buildSmallPreview(Context context, ThemeController theme, CalendarColorSet color, int shapeType, int markType, boolean isEasyPreview, boolean isPressedState) {
        // Builds a TripleBarDrawable inside a 2dp inset. Of the parameters, only the theme and
        // color set are applied to it.
        DimensionConverter dim = new DimensionConverter(context);
        ButtonDrawable icon = new TripleBarDrawable(context);
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(2), (int) dim.dpToPx(2), (int) dim.dpToPx(2), (int) dim.dpToPx(2));
        if (theme != null) {
            icon.setTheme(theme);
        }
        if (color != null) {
            icon.setColorSetOverride(color);
        }
        return wrapStateDrawable(insetIcon);
    }

    // --------------------------------------------------------------
    /**
     * Select preview icon.
     */
    public static Drawable buildSelectedMarkDrawable(Context context, ThemeController theme, CalendarColorSet source) {
        // Like the other 5dp mark builders, but always highlighted, squared and without an image.
        DimensionConverter dim = new DimensionConverter(context);
        ButtonDrawable icon = new ButtonDrawable(context);
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5), (int) dim.dpToPx(5));
        if (theme != null) {
            icon.setTheme(theme);
        }
        if (source != null) {
            icon.setColorSetOverride(source);
        }
        icon.setHighlighted(true);
        icon.setSquared(true);
        icon.setSkipImage(true);
        return wrapStateDrawable(insetIcon);
    }

    /**
     * Select preview icon.
     */
    public static Drawable buildOffsetDrawable(Context context, BitmapIconDrawable icon, boolean equalPadding, Integer offset) {
        // A null offset counts as 0. The offset is in pixels, added to the already converted dp
        // insets.
        DimensionConverter dim = new DimensionConverter(context);
        if (offset == null) {
            offset = 0;
        }
        // the offset is added in pixels after the dp conversion
        Drawable insetIcon = equalPadding
                ? buildInsetDrawable(icon, (int) dim.dpToPx(4) + offset, (int) dim.dpToPx(4) + offset, (int) dim.dpToPx(4) + offset, (int) dim.dpToPx(4) + offset)
                : buildInsetDrawable(icon, (int) dim.dpToPx(8) + offset, (int) dim.dpToPx(3) + offset, (int) dim.dpToPx(8) + offset, (int) dim.dpToPx(20) + offset);
        return wrapStateDrawable(insetIcon);
    }

    /**
     * Select preview icon.
     */
    public static Drawable buildThemeDrawable(Context context, ThemeController theme, CalendarColorSet source, Float inset_dp) {
        // Only the color set is passed to SectionIconDrawable; the theme argument is not applied
        // to it.
        DimensionConverter dim = new DimensionConverter(context);
        StateListDrawable states = new StateListDrawable();
        SectionIconDrawable icon = new SectionIconDrawable(context, source);
        // Unboxing here throws a NullPointerException when inset_dp is null; no default applies.
        float inset = inset_dp;
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(inset), (int) dim.dpToPx(inset), (int) dim.dpToPx(inset), (int) dim.dpToPx(inset));
        // Checked and unchecked specs together match every state, so the same inset icon is always
        // shown.
        states.addState(new int[]{
                android.R.attr.state_checked
        }, insetIcon);
        states.addState(new int[]{
                -android.R.attr.state_checked
        }, insetIcon);
        return states;
    }

    // --------------------------------------------------------------
    // Create per time
    // --------------------------------------------------------------

    public static Drawable buildTimeDrawable(Context context, ThemeController theme, CalendarColorSet source, int shapeType, int markType, boolean isPressedState, boolean isFlat) {
        // 2dp inset around a ShapeMarkDrawable. Shape type, mark type, pressed and flat flags are
        // stored on it as given.
        DimensionConverter dim = new DimensionConverter(context);
        ShapeMarkDrawable icon = new ShapeMarkDrawable(context);
        Drawable insetIcon = buildInsetDrawable(icon, (int) dim.dpToPx(2), (int) dim.dpToPx(2), (int) dim.dpToPx(2), (int) dim.dpToPx(2));
        if (theme != null) {
            icon.setTheme(theme);
        }
        if (source != null) {
            icon.setColorSetOverride(source);
        }
        icon.setShapeType(shapeType);
        icon.setMarkType(markType);
        icon.setPressed2(isPressedState);
        icon.setFlat(isFlat);
        return wrapStateDrawable(insetIcon);
    }

    // --------------------------------------------------------------
    // Create preview
    // --------------------------------------------------------------

    public static Drawable createPreviewDrawable(Context context, CalendarColorSet source) {
        // Returned bare, without an inset or a state-list wrapper.
        return new SelectorIconDrawable(context, source);
    }

    // --------------------------------------------------------------
    // Create icon
    // --------------------------------------------------------------

    /**
     * Creates a drawable for a bitmap.
     */
    public static BitmapIconDrawable createImageDrawable(Context context, Integer resId, File image, boolean iconLight, Integer defaultResId) {
        // Source priority: with both a resource id and a file, setSource receives both; otherwise
        // whichever one is non-null is used. With neither, the icon is returned unconfigured.
        BitmapIconDrawable icon = new BitmapIconDrawable(context);
        if (resId != null && image != null) {
            icon.setSource(resId, image, iconLight, defaultResId);
        } else if (resId != null) {
            icon.setResource(resId, defaultResId);
        } else if (image != null) {
            icon.setFile(image, iconLight, defaultResId);
        }
        return icon;
    }

    // --------------------------------------------------------------
    // Private APIs
    // --------------------------------------------------------------

    /**
     * Wraps [color|icon]drawable by state list.
     */
    private static StateListDrawable wrapStateDrawable(Drawable insetIcon) {
        // A StateListDrawable uses the first entry whose spec matches, and the empty spec at the
        // end matches every state. Every entry holds the same insetIcon, so the chosen drawable never
        // changes with state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{
                android.R.attr.state_checked,
                -android.R.attr.state_window_focused,
                android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_checked,
                -android.R.attr.state_window_focused,
                -android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_checked,
                android.R.attr.state_pressed
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_checked,
                android.R.attr.state_focused,
                android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_checked,
                android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_checked,
                android.R.attr.state_focused
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_checked
        }, insetIcon);
        states.addState(new int[]{
                -android.R.attr.state_window_focused,
                android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                -android.R.attr.state_window_focused,
                -android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_pressed
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_focused,
                android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_enabled
        }, insetIcon);
        states.addState(new int[]{
                android.R.attr.state_focused
        }, insetIcon);
        // Catch-all entry: the empty spec matches any state that none of the earlier entries
        // matched.
        states.addState(new int[]{}, insetIcon);
        return states;
    }

    /**
     * The four values are raw pixels passed straight to InsetDrawable in the order given; callers
     * do the dp conversion first.
     */
    public static Drawable buildInsetDrawable(Drawable drawable, int inset_t, int inset_l, int inset_r, int inset_b) {
        return new InsetDrawable(drawable,
                inset_t,
                inset_l,
                inset_r,
                inset_b);
    }

    /**
     * Creates gradient drawable builder.
     */
    public static GradientBuilder newGradientBuilder(Context context) {
        return new GradientBuilder(context);
    }

    /**
     * Records an optional solid fill and an optional stroke; build() applies only the parts that
     * were set. Each call returns a new GradientDrawable, so one builder can produce several.
     */
    public static class GradientBuilder {
        private final Context context;
        private final DisplayMetrics metrics;
        private int solidColor;
        private boolean hasSolidColor;
        private int strokeColor;
        private int strokeWidth;
        private boolean hasStroke;

        private GradientBuilder(Context context) {
            this.context = context;
            this.metrics = context.getResources().getDisplayMetrics();
        }

        public GradientBuilder setSolidColor(int solidColor) {
            // A separate flag is needed because every int, 0 included, is a valid color, so the
            // color value alone cannot mark "not set".
            this.hasSolidColor = true;
            this.solidColor = solidColor;
            return this;
        }

        /**
         * GradientDrawable.setStroke takes this width in pixels, not dp.
         */
        public GradientBuilder setStroke(int strokeWidth, int strokeColor) {
            this.hasStroke = true;
            this.strokeWidth = strokeWidth;
            this.strokeColor = strokeColor;
            return this;
        }

        public Drawable build() {
            // No shape is set, so GradientDrawable's default rectangle is used.
            GradientDrawable gradient = new GradientDrawable();
            if (this.hasStroke) {
                gradient.setStroke(strokeWidth, strokeColor);
            }
            if (this.hasSolidColor) {
                gradient.setColor(solidColor);
            }
            return gradient;
        }
    }

}
