/*
 * Serves a downloaded, zip-packaged calendar theme to the drawing code: colors, fonts, tile
 * images, widget state images and translated strings. When the source gives both a URL and an id,
 * the constructor starts a download of the theme archive. A callback then unzips it into the root
 * directory on a new thread and, for themes named by a calendar sync id, broadcasts a rebuild
 * intent. Lookups read the unpacked package through inherited helpers such as getPackageFile,
 * pickFile, pickCalImage, pickWinImage, pickStateImages, loadLinks and loadStringFiles. Two small
 * caches keep parsed color sets and translation maps, and fixed-preference checks and size scaling
 * come from the package's properties, with defaults when these are absent.
 */
package app.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_common.market.content.ContentAssets;
import com.quatefen.sdk_db.QuatefenContract;

import app.filedownload.FileDownloader;
import app.filedownload.FileUtil;
import spec.CalendarOptions;
import app.options.FontSetting;
import app.settings.ResetTarget;
import app.settings.ToolbarAction;
import app.settings.WidgetType;
import app.tiles.LinkList;
import app.tiles.LinkListImpl;
import app.tiles.SectionSetImpl;
import app.tiles.ScaledTileSet;
import app.tiles.SectionSet;
import app.tiles.StateImagesImpl;
import app.tiles.TileSetImpl;
import app.tiles.XYTileSet;
import app.tiles.XYTileSetImpl;
import app.tiles.YTileSetImpl;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.SharedApplication;
import db.ViewType;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.fasterxml.jackson.core.type.TypeReference;

public class CalendarColorSetTheme extends ThemeResourceCache {
    /**
     * Log tag for the debug-only messages written by downloadTheme and the extraction thread.
     */
    static final String TAG = "w";
    /**
     * Where the theme comes from; it may be null, and then getName returns null and no download
     * starts.
     */
    private final ThemeInfo calendarSource;
    private boolean loaded = false;
    /**
     * Parsed color sets keyed by the absolute path of their source file. The map keeps insertion
     * order, so get does not refresh an entry: adding an eleventh distinct path drops the one
     * added first, even if it was read a moment ago.
     */
    private final LinkedHashMap<String, CalendarColorSet> colorSetCache = new LinkedHashMap<String, CalendarColorSet>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CalendarColorSet> eldest) {
            //最新10件のみ残す
            return size() > 10;
        }
    };
    /**
     * Parsed translation maps keyed by string-file name. Eviction works the same way as in
     * colorSetCache: ten names at most, and the earliest added goes first.
     */
    private final LinkedHashMap<String, Map<String, String>> translationCache = new LinkedHashMap<String, Map<String, String>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Map<String, String>> eldest) {
            //最新10件のみ残す
            return size() > 10;
        }
    };

    public CalendarColorSetTheme(Context context, ThemeInfo source, FileProvider rootDir) {
        super(context, rootDir);
        this.calendarSource = source;
        // Runs after calendarSource is assigned, because downloadTheme reads it and getName; its
        // boolean result is not used here.
        downloadTheme();
    }

    @Override
    public FontInfo findFont() {
        // Only a font whose name is set in the package's textFont can match, and the match must be
        // a preset from FontManager with exactly that name; any other name gives null.
        String fontName = getFontName();
        if(TextUtils.isEmpty(fontName))
            return null;
        if(!TextUtils.isEmpty(fontName)) {
            FontManager fontManager = FontManager.getInstance();
            // A linear scan in FontManager's order, so if two presets share a name, the first one
            // wins.
            for(FontInfo info : fontManager.getFonts()) {
                if (info.isPreset() && fontName.equals(info.name)) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public Typeface getTypeface() {
        FontInfo fontInfo = findFont();
        return fontInfo == null ? null : fontInfo.getTextTypeface(getAppContext());
    }

    @Override
    public boolean hasFixedFont() {
        // The font is locked when fixedPreferences holds the ALL or the FONT reset value. A
        // missing package, properties object or list each count as not locked.
        ContentAssets data = getPackageFile();
        CalendarOptions properties = (data == null ? null : data.properties);
        List<String> fixedPreferences = (properties == null ? null : properties.fixedPreferences);
        return fixedPreferences != null && (fixedPreferences.contains(ResetTarget.ALL.value()) || fixedPreferences.contains(ResetTarget.FONT.value()));
    }

    @Override
    public boolean hasFixedColorSet() {
        // The same rule as hasFixedFont, with COLOR_SET taking the place of FONT.
        ContentAssets data = getPackageFile();
        CalendarOptions properties = (data == null ? null : data.properties);
        List<String> fixedPreferences = (properties == null ? null : properties.fixedPreferences);
        return fixedPreferences != null && (fixedPreferences.contains(ResetTarget.ALL.value()) || fixedPreferences.contains(ResetTarget.COLOR_SET.value()));
    }

    @Override
    public XYTileSetImpl createBackground(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        // The three XY lookups all go through pickCalImage and differ only in the section they
        // return: the background takes the body, the text style takes the cover and the cover
        // image takes the header.
        SectionSet sectionSet = pickCalImage(type, widthDp, heightDp, density);
        return (sectionSet == null ? null : sectionSet.getBody());
    }

    @Override
    public XYTileSet createTextStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        SectionSet sectionSet = pickCalImage(type, widthDp, heightDp, density);
        return (sectionSet == null ? null : sectionSet.getCover());
    }

    @Override
    public XYTileSetImpl createCoverImage(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        SectionSet sectionSet = pickCalImage(type, widthDp, heightDp, density);
        return (sectionSet == null ? null : sectionSet.getHeader());
    }

    public String lookupTranslation(Locale locale, String key) {
        // File names mapped to string files; with no files at all, the lookup ends at once with an
        // empty string.
        Map<String, File> translations = loadStringFiles();
        if(translations != null && translations.size() > 0) {
            // Names are tried from most to least specific: full locale, then language only, then
            // default. For example, a key found only in the default file misses in the first two
            // and is read from the third.
            String[] keys = new String[] {
                    localeFileName(locale),
                    languageFileName(locale),
                    defaultFileName(locale),
            };
            for(String name : keys) {
                File file = translations.get(name);
                // A name with no file, or whose file is gone from disk, is skipped and nothing is
                // cached for it.
                if(file != null && file.exists()) {
                    Map<String, String> values = translationCache.get(name);
                    if(values == null) {
                        // Each file is parsed once per name, and later calls reuse the cached map
                        // until it is evicted.
                        values = FileUtil.readObjectOfType(file, new TypeReference<HashMap<String, String>>(){});
                        if(values == null) {
                            // An unreadable file becomes an empty map, so the search moves on to
                            // the next name and the file is not parsed again.
                            values = new HashMap<>();
                        }
                        translationCache.put(name, values);
                    }
                    // This tests containsKey, not for a null value, so a key whose JSON value is
                    // null ends the search and returns null.
                    if(values.containsKey(key)) {
                        return values.get(key);
                    }
                }
            }
        }
        // An empty string, not null, when no file has the key; translate passes this value through
        // unchanged.
        return "";
    }

    @Override
    public CalendarColorSet getColorSet(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        // The size and view arguments only steer pickFile's choice of file; the cache key is that
        // file's absolute path.
        File file = pickFile(type, widthDp, heightDp, density);
        CalendarColorSet colorSet;
        if(file == null) {
            colorSet = null;
        } else if (colorSetCache.containsKey(file.getAbsolutePath())) {
            colorSet = colorSetCache.get(file.getAbsolutePath());
        } else {
            // A fresh CalendarColorSet is overlaid with the colors read from the file. If the file
            // fails to parse, the plain set is still cached and returned.
            colorSet = new CalendarColorSet(getAppContext());
            ColorSet fileColorSet = FileUtil.readObject(file, ColorSet.class);
            if (fileColorSet != null) {
                colorSet.mergeColors(getAppContext(), fileColorSet);
            }
            colorSetCache.put(file.getAbsolutePath(), colorSet);
        }

        // When the file path contains this theme name, the toolbar text takes the title color and
        // the shared properties get a section transparency of 90. This runs again on every call.
        // Any exception in this block is swallowed, and whatever colorSet holds is returned.
        try {
            if ( file.getPath().contains( "agenda.flower.theme") ) {
                colorSet.toolbar_text_color = colorSet.title_color;
                getProperties().sectionTransparency = 90.0f;
            }
        } catch ( Exception ex ) {
        }

        return colorSet;
    }

    protected String getFontName() {
        ContentAssets data = getPackageFile();
        // Reads properties.textFont from the package; a missing package, properties object or font
        // setting gives null.
        FontSetting fontSetting = (data == null ? null : data.properties == null ? null : data.properties.textFont);
        return (fontSetting != null ? fontSetting.name : null);
    }

    @Override
    public String translate(Locale locale, String key) {
        // Empty keys, and keys that name a toolbar action, get null, so the theme never supplies
        // text for toolbar actions.
        if(TextUtils.isEmpty(key)) {
            return null;
        }
        if(ToolbarAction.valueOfSelf(key) != null) {
            return null;
        }
        // The style list maps keys to bundle ids. The first link whose key equals the argument
        // gives the id that lookupTranslation resolves for the locale.
        LinkList linkList = createStyleList();
        int count = (linkList == null ? 0 : linkList.getCount());
        if(count <= 0) {
            return null;
        }
        for (int i = 0; i < count; i++) {
            TranslationEntry entry = linkList.getLink(i);
            // Once a link matches, its result is final, even when lookupTranslation returns an
            // empty string; null means the key is not in the style list.
            if(entry != null && key.equals(entry.getKey())) {
                //Found
                return lookupTranslation(locale, entry.getBundleId());
            }
        }
        return null;
    }

    @Override
    public YTileSetImpl createMonthStyle(ViewType type, Integer widthDp, Integer heightSp, Integer density, Integer orientation) {
        // The pair returned by pickWinImage is dereferenced without a null check, so it must
        // always be present; either of its halves may be null.
        Pair<SectionSetImpl, SectionSetImpl> section = pickWinImage(type, widthDp, heightSp, density, orientation);
        // The first SectionSetImpl is preferred, and the second is used only when the first has no
        // body. Week and agenda do the same with footer and header.
        YTileSetImpl yTileSet = (section.first == null ? null : section.first.getBody());
        if(yTileSet == null && section.second != null) {
            yTileSet = section.second.getBody();
        }
        return yTileSet;
    }

    @Override
    public TileSetImpl createWeekStyle(ViewType type, Integer widthDp, Integer heightSp, Integer density, Integer orientation) {
        Pair<SectionSetImpl, SectionSetImpl> section = pickWinImage(type, widthDp, heightSp, density, orientation);
        // The same first-then-second fallback, here for the footer.
        TileSetImpl tileSet = (section.first == null ? null : section.first.getFooter());
        if(tileSet == null && section.second != null) {
            tileSet = section.second.getFooter();
        }
        return tileSet;
    }

    @Override
    public TileSetImpl createAgendaStyle(ViewType type, Integer widthDp, Integer heightSp, Integer density, Integer orientation) {
        Pair<SectionSetImpl, SectionSetImpl> section = pickWinImage(type, widthDp, heightSp, density, orientation);
        // The same fallback again, here for the header.
        TileSetImpl header = (section.first == null ? null : section.first.getHeader());
        if(header == null && section.second != null) {
            header = section.second.getHeader();
        }
        return header;
    }

    public boolean downloadTheme() {
        // Both values come from calendarSource, so with no source there is nothing to download.
        String url = (calendarSource == null ? null : calendarSource.getUrl());
        String themeId = (calendarSource == null ? null : calendarSource.getProductId());
        // rebuild is true exactly when there is no product id. In that case the calendar's sync id
        // names the archive, and only such themes send the rebuild broadcast after extraction.
        boolean rebuild = TextUtils.isEmpty(themeId);
        if(TextUtils.isEmpty(themeId)) {
            QuatefenContract.Calendar calendar = (calendarSource == null ? null : calendarSource.getCalendar());
            String calendarId = (calendar == null ? null : calendar.syncId);
            // Debug builds log when no id is available at all; without an id, no download starts.
            if(BuildConfigReader.debug && TextUtils.isEmpty(calendarId)){
                Log.e(TAG, String.format("[%s] is unknown calendar id.", getName()));
            }
            themeId = calendarId;
        }
        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(themeId)) {
            //テーマをダウンロードする
            File rootDir = getRootDir();
            // The archive is named after the theme id, so an id abc gives abc.zip in the root
            // directory.
            File file = new File(rootDir, (themeId + ".zip"));
            FileDownloader.getInstance().download(Uri.parse(url), file, new ThemeDownloadCallback(file, rootDir, rebuild));
        }
        // Always true, whether a download started or not.
        return true;
    }

    @Override
    public int getTargetPixels() {
        ContentAssets data = getPackageFile();
        CalendarOptions properties = (data == null ? null : data.properties);
        Integer targetPixels = (properties == null ? null : properties.targetPixels);
        // 1920 is used when the package or its targetPixels value is missing.
        return targetPixels == null ? 1920 : targetPixels.intValue();
    }

    @Override
    public CalendarOptions getProperties() {
        ContentAssets data = getPackageFile();
        // Null whenever getPackageFile returns null.
        return data == null ? null : data.properties;
    }

    @Override
    public StateImagesImpl createButtonStyle(ViewType type, Integer widthDp, Integer heightSp, Integer density) {
        // The button, check and radio styles differ only in the WidgetType passed to
        // pickStateImages.
        return pickStateImages(WidgetType.BUTTON, type, widthDp, heightSp, density);
    }

    @Override
    public String getName() {
        return calendarSource == null ? null : calendarSource.getName();
    }

    @Override
    public float toRelativeSize(int pixels) {
        // Float division against the target size: with the default 1920, 960 pixels gives 0.5. A
        // target of 0 gives infinity or NaN, not an exception.
        return (float) pixels / getTargetPixels();
    }

    @Override
    public StateImagesImpl createCheckStyle(ViewType type, Integer widthDp, Integer heightSp, Integer density) {
        return pickStateImages(WidgetType.CHECK, type, widthDp, heightSp, density);
    }

    @Override
    public LinkListImpl createStyleList() {
        // The links loaded here are scanned by both translate and findResource.
        return loadLinks();
    }

    @Override
    public StateImagesImpl createRadioStyle(ViewType type, Integer widthDp, Integer heightSp, Integer density) {
        return pickStateImages(WidgetType.RADIO, type, widthDp, heightSp, density);
    }

    @Override
    public ThemeInfo getCalendarSource() {
        return calendarSource;
    }

    @Override
    public boolean isFlagged() {
        return loaded;
    }

    @Override
    public boolean isAvailable() {
        // Reported as available unconditionally, even before any package has been downloaded.
        return true;
    }

    @Override
    public ScaledTileSet createToolbarStyle(ViewType type, Integer widthDp, Integer heightSp, Integer density) {
        return pickToolbar(WidgetType.TOOLBAR, type, widthDp, heightSp, density);
    }

    @Override
    public boolean hasFont() {
        return findFont() != null;
    }

    @Override
    public boolean hasColorSet() {
        // Probes with an all-null view and size. A hit is cached, and the special-case adjustment
        // in getColorSet runs as well.
        return getColorSet(null, null, null, null) != null;
    }

    @Override
    public FileEntry findResource(String s) {
        if(TextUtils.isEmpty(s)) {
            return null;
        }
        // The icon of the style list's first link with this key.
        LinkList linkList = createStyleList();
        // The null check sits in the loop condition, so a missing list ends the method with null.
        for (int i = 0; linkList != null && i < linkList.getCount(); i++) {
            TranslationEntry entry = linkList.getLink(i);
            if(entry != null && s.equals(entry.getKey())) {
                return entry.getSource();
            }
        }
        return null;
    }


    /**
     * The download callback for theme sources.
     */
    class ThemeDownloadCallback extends FileDownloader.DownloadListenerAdapter {
        /**
         * The archive target; extraction is skipped when this file does not exist.
         */
        final File zipFile;
        final File rootDir;
        /**
         * Copied from downloadTheme; true when the theme is named by the calendar's sync id.
         */
        final boolean rebuild;
        ThemeDownloadCallback(File zipFile, File rootDir, boolean rebuild) {
            this.zipFile = zipFile;
            this.rootDir = rootDir;
            this.rebuild = rebuild;
        }

        @Override
        public void onCached(Uri url) {
            // An unchanged cached archive is re-extracted only for rebuild themes; product themes
            // skip this step.
            if(rebuild) {
                if (BuildConfigReader.debug) {
                    Log.d(TAG, "onDownloadingNotModified : calendar theme extracted.");
                }
                new ThemeExtractTask(true).run();
            }
        }

        @Override
        public void onDownloaded(Uri url, File file) {
            // A fresh download is always extracted, whatever the rebuild flag.
            new ThemeExtractTask(false).run();
        }

        class ThemeExtractTask implements Runnable {
            /**
             * True when extraction follows a cache hit; it stops the rebuild broadcast.
             */
            final boolean notModified;
            public ThemeExtractTask(boolean notModified) {
                this.notModified = notModified;
            }
            @Override
            public void run() {
                if(!zipFile.exists()) {
                    return;
                }
                //Process download file
                Thread thread = new Thread(new ThemeExtractRunnable(this));
                // Unzipping runs on its own thread, and installHandler is applied to that thread
                // before start.
                AppUtils.installHandler(thread);
                thread.start();
            }

            class ThemeExtractRunnable implements Runnable {
                final ThemeExtractTask task;
                ThemeExtractRunnable(ThemeExtractTask task) {
                    this.task = task;
                }

                @Override
                public void run() {
                    try {
                        FileUtil.unzipTo(zipFile, rootDir, 3000L, 100L);
                        // The broadcast goes out only after a successful unzip of a newly
                        // downloaded rebuild theme. A cache hit or a product theme sends nothing.
                        if(rebuild && !task.notModified) {
                            AppUtils.sendPackageBroadcast(SharedApplication.getInstance()
                                    , new Intent("com.quatefen.open.action.THEME_REBUILD"));
                        }
                    } catch(Exception e) {
                        // Failures are logged in debug builds only; no broadcast is sent and the
                        // thread ends.
                        if(BuildConfigReader.debug) {
                            Log.e(TAG, "Failed to extract theme zip.", e);
                        }
                    }
                }
            }
        }
    }

}
