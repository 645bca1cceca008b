package app.theme;

import android.graphics.Typeface;

import app.tiles.LinkList;
import app.tiles.ScaledTileSet;
import app.tiles.StateImages;
import app.tiles.TileSet;
import app.tiles.XYTileSet;
import app.tiles.YTileSet;
import db.ViewType;

import java.util.Locale;

/**
 * A source of theme material (colour set, font, images, styles and strings) that ThemeResolver
 * reads for the view, variant and size it has selected. Getters return null for what the source
 * does not hold.
 */
public interface CalendarSource {

    /** Whether the source can be used at all; ThemeResolver skips a source that is not. */
    boolean isAvailable();

    /** Whether the source has finished loading its material. */
    boolean isFlagged();

    boolean hasFont();

    boolean hasColorSet();

    /** Whether the user may not change the font while this source is active. */
    boolean hasFixedFont();

    /** Whether the user may not change the colour set while this source is active. */
    boolean hasFixedColorSet();

    FontInfo findFont();

    Typeface getTypeface();

    CalendarColorSet getColorSet(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    XYTileSet createBackground(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    XYTileSet createTextStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    XYTileSet createCoverImage(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    ScaledTileSet createToolbarStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    StateImages createButtonStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    StateImages createCheckStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    StateImages createRadioStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density);

    LinkList createStyleList();

    YTileSet createMonthStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density, Integer countOfDays);

    TileSet createWeekStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density, Integer countOfDays);

    TileSet createAgendaStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density, Integer countOfDays);

    /** The source's wording for key in locale, or null. */
    String translate(Locale locale, String key);

    /** The source's file for a style's relative path, or null. */
    FileEntry findResource(String sourceFile);

    String getName();
}
