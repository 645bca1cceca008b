/*
 * Serves a theme built only from a preset colour set and/or font, with no sources behind it: every
 * source, icon and tile getter returns null, the source and mode checks return false, and
 * clearing, loading and applying do nothing. Colours come from the preset set, then the fallback
 * theme given to setFallbackTheme, then a fresh default CalendarColorSet. Fonts come from the
 * preset font, then the fallback font. getPalette wraps the chosen colours in a cached
 * CalendarColors, and setSelection only records the values that getDefaultId later passes to
 * getIdFor.
 */
package app.theme;

import android.content.Context;
import android.graphics.Typeface;

import app.astro.CalendarColors;
import app.tiles.ScaledTileSet;
import app.tiles.StateImages;
import app.tiles.TileSet;
import app.tiles.XYTileSet;
import app.tiles.YTileSet;
import com.quatefen.sdk_db.QuatefenContract;
import db.ViewType;

/**
 * A fixed theme made of a preset colour set and/or a font, with no downloaded source (previews,
 * pickers). Without a colour set the fallback theme, then a default CalendarColorSet, is used;
 * without a font the fallback font, then the default typeface.
 */
public class PresetTheme extends AbstractCalendarStyle {

    /**
     * Fixed at construction; when null, getTheme falls through to the fallback theme or the
     * default colours, and isThemeOverridden reports false.
     */
    private final CalendarColorSet colorSet;

    private final FontInfo fontInfo;

    /**
     * Consulted only while colorSet is null, so setting or clearing it has no effect on a theme
     * with a preset colour set.
     */
    private CalendarColorSet fallbackTheme;

    private FontInfo fallbackFont;

    /**
     * Built lazily by getPalette and kept until the resolved theme no longer equals the colour set
     * it was built from.
     */
    private CalendarColors paletteCache;

    /**
     * These four fields are written only by setSelection and read only by getDefaultId. Until
     * setSelection is called, all four are null.
     */
    private ViewType selection;

    private Integer selectionValue;

    private Integer selectionVariant;

    private Integer selectionScale;

    public PresetTheme(Context context, CalendarColorSet colorSet, FontInfo fontInfo) {
        this.colorSet = colorSet;
        this.fontInfo = fontInfo;
        init(context);
    }

    public PresetTheme(Context context, CalendarColorSet colorSet) {
        this(context, colorSet, null);
    }

    public PresetTheme(Context context, FontInfo fontInfo) {
        this(context, (CalendarColorSet) null, fontInfo);
    }

    /**
     * The entry's colour set is loaded at once; a null entry gives the default colours.
     */
    public PresetTheme(Context context, ColorSetEntry entry) {
        this(context, entry == null ? null : entry.loadTheme(context), null);
    }

    @Override
    public void clearSources() {
    }

    @Override
    public boolean isThemeOverridden() {
        // A fallback theme does not count as an override; only a preset colour set does.
        return this.colorSet != null;
    }

    @Override
    public boolean isThemeChanging() {
        return false;
    }

    @Override
    public boolean isFontOverridden() {
        return this.fontInfo != null;
    }

    @Override
    public boolean hasActiveSource() {
        return false;
    }

    @Override
    public boolean isNightMode() {
        return false;
    }

    @Override
    public boolean isLightMode() {
        return false;
    }

    @Override
    public void setSelection(ViewType view, Integer type, Integer type2, Integer zoomLevel) {
        this.selection = view;
        this.selectionValue = type;
        this.selectionVariant = type2;
        this.selectionScale = zoomLevel;
    }

    @Override
    public void setFallbackFont(FontInfo fontInfo) {
        this.fallbackFont = fontInfo;
    }

    @Override
    public void setFallbackTheme(CalendarColorSet calendarColors) {
        this.fallbackTheme = calendarColors;
    }

    @Override
    public void clearFallbackFont() {
        this.fallbackFont = null;
    }

    @Override
    public void clearFallbackTheme() {
        this.fallbackTheme = null;
    }

    @Override
    public boolean isSourceReady() {
        return false;
    }

    @Override
    public Typeface getTypeface() {
        FontInfo fontSet = getFontSet();
        // With no preset or fallback font, the text falls back to FontInfo's default typeface.
        return fontSet != null ? fontSet.getTextTypeface(getContext()) : FontInfo.getDefaultTypeface();
    }

    @Override
    public Typeface getAltTypeface() {
        FontInfo fontSet = getFontSet();
        // The number typeface comes from the same font set; without one this returns
        // getTypeface(), which is then the default typeface.
        return fontSet != null ? fontSet.getNumberTypeface(getContext()) : getTypeface();
    }

    @Override
    public Typeface getDefaultTypeface() {
        return getTypeface();
    }

    @Override
    public FontInfo getFontSet() {
        // The preset font always wins, so setFallbackFont matters only when the theme was built
        // without a font.
        return this.fontInfo != null ? this.fontInfo : this.fallbackFont;
    }

    @Override
    public CalendarColors getPalette() {
        CalendarColorSet theme = getTheme();
        // getTheme never returns null, so calling equals on it is safe. For example, after
        // setFallbackTheme with a different set on a theme with no preset colours, the next call
        // builds a new CalendarColors.
        if (this.paletteCache == null || !theme.equals(this.paletteCache.getColorSet())) {
            this.paletteCache = new CalendarColors(this, theme);
        }
        return this.paletteCache;
    }

    @Override
    public CalendarSource getActiveSource() {
        return null;
    }

    @Override
    public StateImages getIcons() {
        return null;
    }

    @Override
    public StateImages getAltIcons() {
        return null;
    }

    @Override
    public ScaledTileSet getColorScheme() {
        return null;
    }

    /**
     * The preset colour set, else the fallback theme, else a default CalendarColorSet (never null).
     */
    @Override
    public CalendarColorSet getTheme() {
        if (this.colorSet != null) {
            return this.colorSet;
        }
        if (this.fallbackTheme != null) {
            return this.fallbackTheme;
        }
        // A new instance on every call; it is not stored, so the palette cache is reused only if
        // the new instance equals the cached one.
        return new CalendarColorSet(getContext());
    }

    @Override
    public StateImages getIconSet() {
        return null;
    }

    @Override
    public XYTileSet getDefaultColors() {
        return null;
    }

    @Override
    public XYTileSet getBaseColors() {
        return null;
    }

    @Override
    public XYTileSet getAccentColors() {
        return null;
    }

    @Override
    public TileSet getPanelColors(Integer type) {
        return null;
    }

    @Override
    public TileSet getStyleSizes(Integer type) {
        return null;
    }

    @Override
    public YTileSet getStyleColors(Integer type) {
        return null;
    }

    @Override
    public Integer getDefaultId() {
        // Uses whatever setSelection last recorded, passing nulls if it was never called.
        return getIdFor(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public CalendarColorSet getDefaultTheme() {
        return getTheme();
    }

    /**
     * A preset theme has no sources, so loading one does nothing.
     */
    @Override
    public void loadTheme(ThemeInfo theme, LightCalendarFactory factory, FileProvider fileProvider) {
    }

    /**
     * Does nothing, like loadTheme, because there is no source to apply.
     */
    @Override
    public void applyTheme(QuatefenContract.Calendar calendar, LightCalendarFactory factory, FileProvider fileProvider) {
    }
}
