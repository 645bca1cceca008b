/*
 * Resolves colours, fonts and style tile sets for the calendar from up to three sources, in
 * priority order: an explicitly set source, a shared source built by loadTheme, and a local source
 * built by applyTheme. Each source is used only while it reports itself available. Most getters
 * ask the first available source with the selection stored by setSelection and return null when
 * there is none. Fonts and colour sets also fall back to values set from outside, getTheme never
 * returns null, and getPalette caches one CalendarColors per colour set.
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
import app.util.AppUtils;
import db.ViewType;

import java.lang.ref.WeakReference;

public class ThemeResolver extends AbstractCalendarStyle implements ThemeSourceListener {

    private Integer selectionValue;

    private Integer selectionVariant;

    private Integer selectionScale;

    private ViewType selection;

    /**
     * Last palette built by getPalette, kept while its colour set equals the current theme.
     */
    private CalendarColors paletteCache;

    private CalendarSource activeSource;

    private FontInfo fallbackFontSet;

    private CalendarColorSet fallbackTheme;

    /**
     * localTheme and sharedTheme are written from worker tasks in applyTheme, so they are volatile
     * and readers on other threads see the new reference.
     */
    private volatile FontProvider localTheme;

    private volatile ThemeStyleSource sharedTheme;

    private boolean themeChanging = false;

    /**
     * themeOverridden and fontOverridden are never set directly; getTheme and getFontSet update
     * them as a side effect, so they describe the last such call.
     */
    private boolean themeOverridden = false;

    private boolean fontOverridden = false;

    @Override
    public void setSelection(ViewType selection, Integer value, Integer variant, Integer scale) {
        this.selection = selection;
        this.selectionValue = value;
        this.selectionVariant = variant;
        this.selectionScale = scale;
        // The cached palette was built for the previous selection, so it is dropped here.
        this.paletteCache = null;
    }

    @Override
    public void clearFallbackTheme() {
        this.fallbackTheme = null;
    }

    @Override
    public void clearFallbackFont() {
        this.fallbackFontSet = null;
    }

    @Override
    public void reset() {
        // Shared and local sources are untouched, so getActiveSource may still return one of them.
        clearActiveSource();
    }

    @Override
    public void setActiveSource(CalendarSource calendarSource) {
        this.activeSource = calendarSource;
    }

    public void clearActiveSource() {
        activeSource = null;
    }

    @Override
    public void clearSources() {
        localTheme = null;
        sharedTheme = null;
    }

    @Override
    public boolean hasActiveSource() {
        return getActiveSource() != null;
    }

    @Override
    public boolean isSourceReady() {
        CalendarSource calendarSource = getActiveSource();
        // Needs an available source that also reports isFlagged.
        return calendarSource != null && hasActiveSource() && calendarSource.isFlagged();
    }

    // The explicitly set source wins, then the shared theme, then the local one.
    @Override
    public CalendarSource getActiveSource() {
        if (this.activeSource != null && this.activeSource.isAvailable()) {
            return this.activeSource;
        } else if (this.sharedTheme != null && this.sharedTheme.isAvailable()) {
            return this.sharedTheme;
        } else if (this.localTheme != null && this.localTheme.isAvailable()) {
            return this.localTheme;
        }
        return null;
    }

    @Override
    public Integer getDefaultId() {
        // Same as getIdFor with the stored selection; all four values are still null if
        // setSelection was never called.
        return getIdFor(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    /**
     * Picks the font in four steps and records its origin in fontOverridden. The explicit source's
     * font sets it true, the outside fallback sets it false, the font of whichever source
     * getActiveSource returns sets it true, and no font at all sets it false. Example: with no
     * explicit source, a fallback font set and a shared source holding a font, the fallback wins
     * and fontOverridden becomes false.
     */
    @Override
    public FontInfo getFontSet() {
        FontInfo fontSet = null;
        if (this.activeSource != null && this.activeSource.isAvailable()) {
            fontSet = this.activeSource.findFont();
        }
        if (fontSet != null) {
            fontOverridden = true;
        }
        if(fontSet == null && (fontSet = this.fallbackFontSet) != null) {
            fontOverridden = false;
        }
        if(fontSet == null && (fontSet = getFallbackFontSet()) != null) {
            fontOverridden = true;
        }
        if(fontSet == null) {
            fontOverridden = false;
        }
        return fontSet;
    }

    @Override
    public Typeface getDefaultTypeface() {
        return getTypeface();
    }

    @Override
    public Typeface getAltTypeface() {
        FontInfo fontSet = getFontSet();
        // Uses the font set's number typeface; without a font set it falls back to getTypeface,
        // which then gives FontInfo's default.
        return fontSet != null ? fontSet.getNumberTypeface(getContext()) : getTypeface();
    }

    @Override
    public Typeface getTypeface() {
        FontInfo fontSet = getFontSet();
        return fontSet != null ? fontSet.getTextTypeface(getContext()) : FontInfo.getDefaultTypeface();
    }

    @Override
    public boolean isThemeOverridden() {
        return this.themeOverridden;
    }

    @Override
    public boolean isFontOverridden() {
        return this.fontOverridden;
    }

    @Override
    public boolean isThemeChanging() {
        return this.themeChanging;
    }

    @Override
    public boolean isNightMode() {
        CalendarSource calendarSource = getActiveSource();
        // True while themeChanging is set, otherwise only when an available source reports
        // hasFixedFont. isLightMode below follows the same rule with hasFixedColorSet.
        return this.themeChanging || (calendarSource != null && hasActiveSource() && calendarSource.hasFixedFont());
    }

    @Override
    public boolean isLightMode() {
        CalendarSource calendarSource = getActiveSource();
        return this.themeChanging || (calendarSource != null && hasActiveSource() && calendarSource.hasFixedColorSet());
    }

    @Override
    public StateImages getIconSet() {
        CalendarSource calendarSource = getActiveSource();
        // Like the other style getters below, this asks the active source with the stored
        // selection and returns null when no source is available. getIcons and getAltIcons use the
        // check and radio styles.
        return calendarSource == null ? null : calendarSource.createButtonStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public StateImages getIcons() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createCheckStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public StateImages getAltIcons() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createRadioStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public XYTileSet getColorsFor(ViewType key, Integer value, Integer subValue, Integer scale) {
        CalendarSource calendarSource = getActiveSource();
        // Takes its arguments explicitly and ignores the stored selection; getTextColors,
        // getBackgroundColors and getThemeFor do the same.
        return calendarSource == null ? null : calendarSource.createBackground(key, value, subValue, scale);
    }

    @Override
    public XYTileSet getDefaultColors() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createBackground(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public ScaledTileSet getColorScheme() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createToolbarStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public XYTileSet getBaseColors() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createTextStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public XYTileSet getAccentColors() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createCoverImage(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    @Override
    public TileSet getPanelColors(Integer type) {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createAgendaStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale, type);
    }

    @Override
    public TileSet getStyleSizes(Integer type) {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createWeekStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale, type);
    }

    @Override
    public YTileSet getStyleColors(Integer type) {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createMonthStyle(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale, type);
    }

    @Override
    public XYTileSet getTextColors(ViewType key, Integer value, Integer subValue, Integer scale) {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createTextStyle(key, value, subValue, scale);
    }

    @Override
    public XYTileSet getBackgroundColors(ViewType key, Integer value, Integer subValue, Integer scale) {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.createCoverImage(key, value, subValue, scale);
    }

    /**
     * Font of whichever source getActiveSource picks, shared or local included; getFontSet uses it
     * only after the outside fallback.
     */
    public FontInfo getFallbackFontSet() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.findFont();
    }

    @Override
    public CalendarColorSet getDefaultTheme() {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.getColorSet(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
    }

    /**
     * Chooses a colour set in the same order as getFontSet and records its origin in
     * themeOverridden. The order is the explicit source's set (true), the outside fallback
     * (false), the set of whichever source getActiveSource returns (true), and last a new
     * CalendarColorSet built from the context (false). That last step means this never returns
     * null, which getPalette relies on when it calls equals on the result.
     */
    @Override
    public CalendarColorSet getTheme() {
        CalendarColorSet calendarColorSet = null;
        if (this.activeSource != null && this.activeSource.isAvailable()) {
            calendarColorSet = this.activeSource.getColorSet(this.selection, this.selectionValue, this.selectionVariant, this.selectionScale);
        }
        if (calendarColorSet != null) {
            themeOverridden = true;
        }
        if (calendarColorSet == null && (calendarColorSet = this.fallbackTheme) != null) {
            themeOverridden = false;
        }
        if (calendarColorSet == null) {
            calendarColorSet = getDefaultTheme();
            if (calendarColorSet != null) {
                themeOverridden = true;
            }
        }
        if (calendarColorSet == null) {
            calendarColorSet = new CalendarColorSet(getContext());
            themeOverridden = false;
        }
        return calendarColorSet;
    }

    @Override
    public CalendarColorSet getThemeFor(ViewType key, Integer value, Integer subValue, Integer scale) {
        CalendarSource calendarSource = getActiveSource();
        return calendarSource == null ? null : calendarSource.getColorSet(key, value, subValue, scale);
    }

    // Reuses the cached palette while it still belongs to the current theme.
    @Override
    public CalendarColors getPalette() {
        CalendarColorSet calendarColorSet = getTheme();
        CalendarColors calendarColors = this.paletteCache;
        // Example: the cache holds colours for set A and getTheme now returns B. The check fails,
        // a new CalendarColors for B is built and, since the cache still holds A, it replaces the
        // cache. When the cache holds A and the theme is still A, the cached object is returned
        // unchanged.
        if (!(
                calendarColors == null
                        || calendarColorSet.equals(calendarColors.getColorSet())
        )) {
            calendarColors = null;
        }
        if (calendarColors == null) {
            calendarColors = new CalendarColors(this, calendarColorSet);
            CalendarColors cachedColors = this.paletteCache;
            // The cache is read again before storing, so the new palette is stored only while the
            // cache is still empty or still belongs to another colour set.
            if (cachedColors == null
                    || !calendarColorSet.equals(cachedColors.getColorSet())) {
                this.paletteCache = calendarColors;
            }
        }
        return calendarColors;
    }

    @Override
    public void setFallbackFont(FontInfo set) {
        this.fallbackFontSet = set;
    }

    @Override
    public void setFallbackTheme(CalendarColorSet theme) {
        this.fallbackTheme = theme;
    }

    @Override
    protected StringBuilder buildSignature() {
        // Appends the keys of the local, shared and explicit sources in that order, so the
        // signature covers all three sources alongside the inherited part.
        return super.buildSignature().
                append(getThemeKey(this.localTheme)).
                append(getThemeKey(this.sharedTheme)).
                append(getThemeKey(this.activeSource));
    }

    /**
     * Starts two tasks through AppUtils.runInParallel: one builds the local source from the
     * calendar, and the other clears the shared source so that it no longer outranks the new local
     * one. The explicit source is left as set and still takes priority.
     */
    @Override
    public void applyTheme(final QuatefenContract.Calendar calendar, final LightCalendarFactory factory, final FileProvider fileProvider) {

        final ThemeResolver self = this;
        final WeakReference<ThemeResolver> calStyleRef = new WeakReference<ThemeResolver>(self);
        // Weak references let the tasks skip their work when the resolver or the context has been
        // collected, instead of keeping them alive.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
        this.themeChanging = false;

        final Runnable localRunner = new Runnable() {

            @Override
            public void run() {
                ThemeResolver calStyle = calStyleRef.get();
                Context context = contextRef.get();
                if (calStyle == null || context == null) {
                    return;
                }
                calStyle.localTheme = factory.toLightCalendar(context, calendar, fileProvider);
            }
        };

        final Runnable sharedRunner = new Runnable() {

            @Override
            public void run() {
                ThemeResolver calStyle = calStyleRef.get();
                if (calStyle != null) {
                    calStyle.sharedTheme = null;
                }
            }
        };

        AppUtils.runInParallel(self.getClass().getSimpleName(), self.getClass().getSimpleName() + "#setTheme", new Runnable[] {localRunner, sharedRunner});
    }

    /**
     * Runs on the calling thread, unlike applyTheme. It drops the local source and builds the
     * shared one from the theme, and an explicit source, if set, still wins over it.
     */
    @Override
    public void loadTheme(ThemeInfo theme, LightCalendarFactory factory, FileProvider fileProvider) {
        this.themeChanging = false;
        this.localTheme = null;
        this.sharedTheme = factory.createRenderer(getContext(), theme, fileProvider);
    }

}
