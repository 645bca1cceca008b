/*
 * Builds a theme for one calendar from the JSON "style" block in the calendar's extension text.
 * The constructor reads image names, alpha, color-set and font settings once, then starts
 * downloads for a custom color set, cover, background and custom font. Colors and fonts resolve
 * either to a preset registry entry or to the downloaded custom file, with parsed custom results
 * cached by file path. Background and cover tiles are built lazily and kept. The widget, tile-set,
 * text-style, toolbar, translation, style-list and resource lookups all return null, so only
 * background, cover, colors and font come from this theme.
 */
package app.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_db.QuatefenContract;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.filedownload.FileDownloader;
import app.filedownload.FileUtil;
import app.tiles.LinkListImpl;
import app.tiles.ScaledTileSet;
import app.tiles.SingleTile;
import app.tiles.StateImagesImpl;
import app.tiles.TileSetImpl;
import app.tiles.XYTileSet;
import app.tiles.YTileSetImpl;
import app.util.StringUtils;
import db.CalendarStoreType;
import db.ColorSetType;
import db.HorizontalSide;
import db.IconSetType;
import db.ViewType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarTheme extends AbstractFileBasedStyle {

    /**
     * Source of the style JSON and of getName.
     */
    private final QuatefenContract.Calendar calendar;
    private final String icon;
    private final String coverImage;
    private final HorizontalSide monthHeaderPosition;
    private final String backgroundImage;
    /**
     * Becomes the Float alpha of the background tile; null passes null.
     */
    private final Integer backgroundAlpha;
    private final ViewType refill;
    /**
     * PRESET looks up colorSetId in ColorSetRegistry, and CUSTOM treats colorSetId as a URI whose
     * download is saved to a cache file.
     */
    private final ColorSetType colorSetType;
    private final String colorSetId;
    /**
     * Fonts follow the same scheme: a PRESET id goes to FontManager, while a CUSTOM id is a URI
     * downloaded to a temp file.
     */
    private final IconSetType fontType;
    private final String fontId;
    /**
     * Built once on first request under the instance lock, then reused.
     */
    private SingleTile coverImageSource = null;
    private SingleTile backgroundSource = null;
    /**
     * Set only through markFlagged and never cleared.
     */
    private boolean flagged = false;
    /**
     * Custom color sets keyed by file path; at most ten entries, and the earliest added is dropped
     * first.
     */
    private final LinkedHashMap<String, CalendarColorSet> colorSetCache = new LinkedHashMap<String, CalendarColorSet>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CalendarColorSet> eldest) {
            //最新10件のみ残す
            return size() > 10;
        }
    };
    /**
     * Custom fonts keyed by file path; only fonts whose file existed are stored.
     */
    private final LinkedHashMap<String, FontInfo> fontCache = new LinkedHashMap<String, FontInfo>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FontInfo> eldest) {
            //最新10件のみ残す
            return size() > 10;
        }
    };

    public CalendarTheme(Context context, FileProvider rootDir, QuatefenContract.Calendar calendar) {
        super(context, rootDir);
        this.calendar = calendar;
        // Calendars that don't qualify give a null style, and each field is then read from that
        // null node.
        JsonNode style = getStyleNode(calendar);
        this.icon = StringUtils.getString(style, "icon");
        this.coverImage = StringUtils.getString(style, "coverImage");
        this.monthHeaderPosition = HorizontalSide.valueOfSelf(StringUtils.getString(style, "monthHeaderPosition"));
        this.backgroundImage = StringUtils.getString(style, "backgroundImage");
        this.backgroundAlpha = StringUtils.getInteger(style, "backgroundAlpha");
        this.refill = ViewType.valueOfSelf(StringUtils.getString(style, "refill"));
        // colorSet and font are nested objects, and each has its own type and id.
        JsonNode colorSet = (style == null ? null : style.get("colorSet"));
        JsonNode font = style == null ? null : style.get("font");
        this.colorSetType = ColorSetType.valueOfSelf(StringUtils.getString(colorSet, "type"));
        this.colorSetId = StringUtils.getString(colorSet, "id");
        this.fontType = IconSetType.valueOfSelf(StringUtils.getString(font, "type"));
        this.fontId = StringUtils.getString(font, "id");

        // Runs last because it reads the fields assigned above.
        preloadImages();
    }

    /**
     * Returns the "style" child only for calendars stored as QUATEFEN_CALENDARS with a non-empty url.
     * It also returns null when J() is true for that child.
     */
    private static JsonNode getStyleNode(QuatefenContract.Calendar c) {
        // The extension text is parsed only when the calendar's type maps to QUATEFEN_CALENDARS
        // and the extension is non-empty; any other calendar yields null.
        JsonNode obj = (c == null || !CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(c.type)) || TextUtils.isEmpty(c.extension) ? null : StringUtils.parseTree(c.extension));
        JsonNode style = (obj == null ? null : obj.get("style"));
        // A JSON null under "style" is treated like a missing one, so callers have a single null
        // case to handle.
        return (style == null || style.isNull() ? null : style);
    }

    @Override
    public SingleTile createBackground(ViewType type, Integer width, Integer height, Integer density) {
        if(!isAvailable()) return null;
        // With no configured background image, a background file offered by an ImageFileSource
        // source is used instead. That tile has no alpha and is rebuilt on every call.
        if(TextUtils.isEmpty(this.backgroundImage)) {
            if(getSource() instanceof ImageFileSource) {
                File file = ((ImageFileSource)getSource()).getBackgroundFile();
                if(file != null && file.exists()) {
                    return new SingleTile(file.getParentFile(), (Float)null, file.getName());
                }
            }
            return null;
        }
        // Double-checked creation: the tile is made once under the instance lock and returned on
        // later calls.
        if(this.backgroundSource == null) {
            synchronized (this) {
                if (this.backgroundSource == null) {
                    // The alpha is widened to a Float, so 128 becomes 128.0f; the name is resolved
                    // with getFileName.
                    this.backgroundSource = new SingleTile(imageDir(), (this.backgroundAlpha == null ? (Float) null : Float.valueOf(this.backgroundAlpha.floatValue())), getFileName(this.backgroundImage));
                }
            }
        }
        return this.backgroundSource;
    }

    @Override
    public SingleTile createCoverImage(ViewType type, Integer width, Integer height, Integer density) {
        if(!isAvailable()) return null;
        // The same fallback as the background, using the source's cover file.
        if(TextUtils.isEmpty(this.coverImage)) {
            if(getSource() instanceof ImageFileSource) {
                File file = ((ImageFileSource)getSource()).getCoverFile();
                if(file != null && file.exists()) {
                    return new SingleTile(file.getParentFile(), (Float)null, file.getName());
                }
            }
            return null;
        }
        if(this.coverImageSource == null) {
            synchronized (this) {
                if (this.coverImageSource == null) {
                    // The cover has no alpha, and its name is resolved with the base-dir helper,
                    // as preloadImages does for the cover download.
                    this.coverImageSource = new SingleTile(imageDir(), (Float) null, getFileNameInBaseDir(this.coverImage));
                }
            }
        }
        return this.coverImageSource;
    }

    public boolean preloadImages() {
        // The callbacks hold only a weak reference to the app context, so a pending download does
        // not keep it alive; once the reference is cleared, the cache eviction is skipped.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getAppContext());
        // The custom color set's id is its download URI; the file is saved to the cache file that
        // getColorSet reads.
        if(!ColorSetType.PRESET.equals(this.colorSetType) && !TextUtils.isEmpty(colorSetId)) {
            //テーマをダウンロードする
            final File file = getCacheFile(colorSetId);
            FileDownloader.getInstance().download(Uri.parse(colorSetId), file, null);
        }
        if(!TextUtils.isEmpty(this.coverImage)) {
            //カバー画像をダウンロードする
            final File file = getFileInBaseDir(this.coverImage);
            FileDownloader.getInstance().download(Uri.parse(this.coverImage), file, new FileDownloader.DownloadListenerAdapter() {
                @Override
                public void onDownloaded(Uri url, File downloadedFile) {
                    Context appContext = contextRef.get();
                    if(appContext == null) return;
                    // Once the cover lands, its bitmap cache entry is dropped, so the new image is
                    // decoded instead of an older one.
                    FileBitmapCache.getInstance().removeCache(appContext, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(Uri.fromFile(file)));
                }
            });
        }
        if(!TextUtils.isEmpty(this.backgroundImage)) {
            final File file = getFile(this.backgroundImage);
            FileDownloader.getInstance().download(Uri.parse(this.backgroundImage), file, new FileDownloader.DownloadListenerAdapter() {
                @Override
                public void onDownloaded(Uri url, File downloadedFile) {
                    Context appContext = contextRef.get();
                    if(appContext == null) return;
                    // The same cache eviction, for the background file.
                    FileBitmapCache.getInstance().removeCache(appContext, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(Uri.fromFile(file)));
                }
            });
        }
        if(!IconSetType.PRESET.equals(this.fontType) && !TextUtils.isEmpty(fontId)) {
            //テーマをダウンロードする
            final File file = getTempFile(fontId);
            // The custom font goes to the temp file that findFont checks. No callback is needed,
            // because findFont checks again whether the file exists on each call that misses the
            // cache.
            FileDownloader.getInstance().download(Uri.parse(fontId), file, null);
        }
        // Always true; results arrive only through the callbacks.
        return true;
    }

    @Override
    public FontInfo findFont() {
        if(!isAvailable()) return null;
        // Preset fonts are resolved by FontManager on every call, and only custom fonts use
        // fontCache.
        if(IconSetType.PRESET.equals(this.fontType)) {
            return FontManager.getInstance().findFont(IconSetType.PRESET, this.fontId);
        } else if(IconSetType.CUSTOM.equals(this.fontType)) {
            File file = getTempFile(this.fontId);
            if(file != null) {
                FontInfo fontInfo = fontCache.get(file.getAbsolutePath());
                if(fontInfo == null) {
                    // When the file is absent, nothing is cached for this path, so a font
                    // downloaded later is picked up on a later call.
                    fontInfo = (file.exists() ? FontInfo.createCustom(file.getAbsolutePath(), getName(), new FontInfo.FontSource(file), new FontInfo.FontSource(file), true, false) : null);
                    if(fontInfo != null) {
                        fontCache.put(file.getAbsolutePath(), fontInfo);
                    }
                }
                return fontInfo;
            }
        }
        return null;
    }

    @Override
    public Typeface getTypeface() {
        if(!isAvailable()) return null;
        FontInfo fontInfo = findFont();
        if(fontInfo != null) {
            return fontInfo.getTextTypeface(getAppContext());
        }
        return null;
    }

    @Override
    public CalendarColorSet getColorSet(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        if(!isAvailable()) return null;
        // Preset color sets are loaded from their registry entry on every call and are not cached
        // here.
        if(ColorSetType.PRESET.equals(this.colorSetType)) {
            ColorSetEntry entry = ColorSetRegistry.getInstance().findEntry(ColorSetType.PRESET, this.colorSetId);
            return entry == null ? null : entry.loadTheme(getAppContext());
        } else if(ColorSetType.CUSTOM.equals(colorSetType)) {
            // Reads the file fetched by preloadImages. If the read returns null, the plain
            // CalendarColorSet is still cached under this path, and later calls return that
            // object.
            File file = getCacheFile(this.colorSetId);
            if(file != null) {
                CalendarColorSet colorSet;
                if(colorSetCache.containsKey(file.getAbsolutePath())) {
                    colorSet = colorSetCache.get(file.getAbsolutePath());
                } else {
                    colorSet = new CalendarColorSet(getAppContext());
                    ColorSet fileColorSet = FileUtil.readObject(file, ColorSet.class);
                    if (fileColorSet != null) {
                        colorSet.mergeColors(getAppContext(), fileColorSet);
                    }
                    colorSetCache.put(file.getAbsolutePath(), colorSet);
                }
                return colorSet;
            }
        }
        // Any other type, including a missing one, has no color set.
        return null;
    }

    @Override
    public boolean hasFont() {
        return findFont() != null;
    }

    @Override
    public boolean hasColorSet() {
        // This getColorSet ignores its arguments, so passing nulls is harmless.
        return getColorSet(null, null, null, null) != null;
    }

    @Override
    public StateImagesImpl createButtonStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        // Calendar themes supply no widget state images: button, check and radio all return null.
        return null;
    }

    @Override
    public StateImagesImpl createCheckStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        return null;
    }

    @Override
    public LinkListImpl createStyleList() {
        return null;
    }

    @Override
    public StateImagesImpl createRadioStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        return null;
    }

    @Override
    public YTileSetImpl createMonthStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density, Integer countOfDays) {
        // There are no month, week or agenda tile sets either.
        return null;
    }

    @Override
    public TileSetImpl createWeekStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density, Integer countOfDays) {
        return null;
    }

    @Override
    public TileSetImpl createAgendaStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density, Integer countOfDays) {
        return null;
    }

    @Override
    public String translate(Locale locale, String key) {
        // Calendar themes carry no string files, so every key yields null.
        return null;
    }

    /**
     * Returns this so that the call can be chained.
     */
    public CalendarTheme markFlagged() {
        this.flagged = true;
        return this;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public boolean hasFixedFont() {
        // A calendar style never locks the user's font or color-set choice.
        return false;
    }

    @Override
    public boolean hasFixedColorSet() {
        return false;
    }

    @Override
    public XYTileSet createTextStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        return null;
    }

    @Override
    public ScaledTileSet createToolbarStyle(ViewType type, Integer widthDp, Integer heightDp, Integer density) {
        return null;
    }

    @Override
    public FileEntry findResource(String sourceFile) {
        return null;
    }

    @Override
    public boolean isAvailable() {
        // Always true, so none of the isAvailable guards in this class ever stop a lookup.
        return true;
    }

    @Override
    public String getName() {
        // The calendar's own name, which findFont also passes as the name of a custom font.
        return this.calendar == null ? null : this.calendar.name;
    }
}
