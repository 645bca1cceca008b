/*
 * Declares the theme state that ThemeManager delegates to. That state covers the calendar sources
 * supplying colours, fonts and tile sets, fallback fonts and colour sets, and a current selection
 * of view type, type, variant and scale. applyTheme or loadTheme installs sources, and
 * setSelection fixes the parameters the parameterless style getters use. The getters then answer
 * from whichever source is active, and ThemeManager uses ThemeResolver as its implementation.
 */
package app.theme;

import android.content.Context;
import android.graphics.Typeface;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import app.tiles.ScaledTileSet;
import app.tiles.StateImages;
import app.tiles.TileSet;
import app.tiles.XYTileSet;
import app.tiles.YTileSet;
import com.quatefen.sdk_db.QuatefenContract;
import db.ViewType;

public interface ThemeController {

    void init(Context context);

    void clearSources();

    boolean isThemeOverridden();

    boolean isThemeChanging();

    boolean isFontOverridden();

    boolean hasActiveSource();

    boolean isNightMode();

    boolean isLightMode();

    /**
     * The stored arguments are reused by every getter that takes no view arguments, such as
     * getTheme and getIcons, until the next call.
     */
    void setSelection(ViewType view, Integer type, Integer type2, Integer zoomLevel);

    void setFallbackFont(FontInfo fontInfo);

    void setFallbackTheme(CalendarColorSet calendarColors);

    void clearFallbackFont();

    void clearFallbackTheme();

    boolean isSourceReady();

    int getVariant();

    int getFontSize();

    DimensionConverter getLayout();

    Typeface getTypeface();

    Typeface getAltTypeface();

    Typeface getDefaultTypeface();

    FontInfo getFontSet();

    CalendarColors getPalette();

    CalendarSource getActiveSource();

    /**
     * The source that styles are taken from: the active source.
     */
    default CalendarSource getStyleSource() {
        return getActiveSource();
    }

    StateImages getIcons();

    StateImages getAltIcons();

    ScaledTileSet getColorScheme();

    CalendarColorSet getTheme();

    StateImages getIconSet();

    XYTileSet getDefaultColors();

    /**
     * 通常のテキストの色/サイズ
     */
    XYTileSet getBaseColors();
    /**
     * アクセントにつかう色/サイズ
     */
    XYTileSet getAccentColors();

    TileSet getPanelColors(Integer type);

    TileSet getStyleSizes(Integer type);

    YTileSet getStyleColors(Integer type);

    /**
     * These four take the view, type, variant and scale explicitly instead of using the stored
     * selection.
     */
    XYTileSet getColorsFor(ViewType vType, Integer cType, Integer colorType, Integer globalScale);

    XYTileSet getTextColors(ViewType vType, Integer cType, Integer fontType, Integer globalScale);

    XYTileSet getBackgroundColors(ViewType vType, Integer cType, Integer colorType, Integer globalScale);

    Integer getIdFor(ViewType vType, Integer cType, Integer poster, Integer globalScale);

    byte[] getRawData();

    Integer getDefaultId();

    CalendarColorSet getDefaultTheme();

    /**
     * In ThemeResolver this builds the shared source on the calling thread, while applyTheme
     * builds the local one on worker tasks.
     */
    void loadTheme(ThemeInfo theme, LightCalendarFactory factory, FileProvider fileProvider);

    void applyTheme(QuatefenContract.Calendar calendar, LightCalendarFactory factory, FileProvider fileProvider);

    CalendarColorSet getThemeFor(ViewType view, Integer type, Integer type2, Integer globalScale);

}
