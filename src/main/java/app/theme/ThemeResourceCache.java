/*
 * Lazily reads the theme's package.json into a ContentAssets description and builds cached
 * collections from it: calendar images per month slot and free, window images and UI widget sets
 * per named set and free, a link list, and the JSON files in the colour set and string folders.
 * Each loader builds its result once, under a lock on this instance, and keeps it for the
 * instance's lifetime. pickCalImage rotates an index over a list, and the chosen image's colour
 * set name then keys named UI sets, window images and colour set files.
 */
package app.theme;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.filedownload.FileUtil;
import app.settings.ColorMode;
import app.settings.MonthSlot;
import app.settings.ToolbarAction;
import app.settings.WidgetType;
import app.tiles.LinkListImpl;
import app.tiles.ScaledTileSetImpl;
import app.tiles.SectionSet;
import app.tiles.SectionSetImpl;
import app.tiles.StateImagesImpl;
import app.util.BuildConfigReader;
import app.util.StringUtils;

import com.quatefen.sdk_common.market.content.ContentAssets;
import com.quatefen.sdk_common.market.content.ObjectList;

import db.ViewType;

import spec.CalendarOptions;
import spec.ColoredSections;
import spec.PageSpec;
import spec.UiSetSpec;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 着せ替え素材の表示リソースを遅延ロードする
 * 主要素材情報・UIツールキット・メイン画像・連携設定をキャッシュとして提供する。
 */
public abstract class ThemeResourceCache extends ThemeBase implements ThemeStyleSource {

    /**
     * Cached location of package.json, set once by packageFileLocation.
     */
    private File packageFile = null;

    private File cacheDir = null;

    /**
     * Null until package.json is first read. It becomes true when that read returned null, and
     * from then on getPackageFile returns null without retrying.
     */
    private Boolean broken = null;

    /**
     * Parsed package description shared by every package-based loader.
     */
    private ContentAssets themeInfo = null;

    private ObjectList extraInfo = null;

    /**
     * Keyed by file name with the .json extension included.
     */
    private Map<String, File> colorSetFiles = null;

    private Map<String, File> stringFiles = null;

    private List<SectionSet> freeCalImages = null;

    /**
     * Holds one list per MonthSlot, possibly empty, whenever the package defines calendar images.
     * Otherwise it stays empty.
     */
    private Map<MonthSlot, List<SectionSet>> calImagesByMonth = null;

    private List<SectionSetImpl> freeWinImages = null;

    /**
     * Keyed by set name. The free set is kept apart in freeWinImages.
     */
    private Map<String, List<SectionSetImpl>> winImagesBySet = null;

    private Map<WidgetType, Tile> freeUiSets = null;

    /**
     * Keyed by set name. The free set is kept apart in freeUiSets.
     */
    private Map<String, Map<WidgetType, Tile>> uiSetsByName = null;

    private Map<ToolbarAction, Object> sharedCache = null;

    /**
     * Never left null after loadLinks runs, even without link data.
     */
    private LinkListImpl links = null;

    /**
     * カレンダー素材を構成するルートディレクトリを指定しカレンダー素材を作成する。
     *
     * @param context 処理に使用するContext。
     * @param source カレンダー素材の格納ディレクトリ。
     */
    public ThemeResourceCache(Context context, FileProvider source) {
        super(context, source);
    }

    /**
     * フリー素材を構成するカレンダーメイン(月毎)を返す。
     *
     * @return フリー素材として含まれるカレンダーメイン(月毎)リスト。
     */
    protected List<SectionSet> loadFreeCalImages() {
        // The field is tested before and after taking the lock, so the list is built only once
        // when threads race. Every loader in this class follows the same pattern.
        if(freeCalImages == null) {
            synchronized (this){
                if(freeCalImages == null) {
                    List<SectionSet> buff = new ArrayList<SectionSet>();

                    File imageDir = imageDir();
                    ContentAssets iTheme = getPackageFile();
                    List<ColoredSections> imgSets = null;
                    // A missing package or missing calImages leaves imgSets null. An empty list is
                    // then cached, so the read is not repeated.
                    if(iTheme != null && iTheme.calImages != null) {
                        imgSets = iTheme.calImages.get("free");
                    }
                    if (imgSets != null) {
                        for(ColoredSections imgSet : imgSets) {
                            SectionSet sect = new SectionSet(imageDir, imgSet);
                            // Entries without a body are dropped, so the indexes chosen in
                            // pickCalImage land only on sets that have one.
                            if (sect.hasBody()) {
                                buff.add(sect);
                            }
                        }
                    }
                    freeCalImages = buff;
                }
            }
        }
        return freeCalImages;
    }

    /**
     * カレンダー素材ステージ上に表示する対象画像名称を返す。
     *
     * @param view 対象とするビュータイプ。
     * @param firstDate ステージ上の表示画像対象とする年の値。
     * @param month 対象月(0〜11)。
     * @param index カレンダー素材ステージ上のインデックス値。
     * @return pickCalImageの結果となる表示画像オブジェクトから取得したカラーセット名。
     */
    protected String pickImageName(final ViewType view, final Integer firstDate, final Integer month, final Integer index) {
        SectionSet sections = pickCalImage(view, firstDate, month, index);
        // Returns null when no calendar image applies, for example for SELTATO_MAIN or when both
        // the month and free lists are empty.
        return (sections == null) ? null : sections.getColorSet();
    }

    /**
     * 指定したカラーセットファイルを返す。
     *
     * @param view 対象とするビュータイプ。
     * @param firstDate ステージ上の表示画像対象とする年の値。
     * @param month 対象月(0〜11)。
     * @param index カレンダー素材ステージ上のインデックス値。
     * @return カラーセットファイル。該当するファイルがない場合はnull。
     */
    protected File pickFile(final ViewType view, final Integer firstDate, final Integer month, final Integer index) {
        String imageName = pickImageName(view, firstDate, month, index);
        Map<String, File> colorSetFiles = loadColorSetFiles();
        // The colour set name must equal a file name in colorsets, extension included, because
        // loadColorSetFiles keys entries by getName(). A null name matches nothing and the result
        // is null.
        return (colorSetFiles != null && colorSetFiles.containsKey(imageName)) ? colorSetFiles.get(imageName) : null;
    }

    /**
     * カレンダー素材を構成するカラーセットファイル一覧をロードする。
     *
     * @return カレンダー素材を構成するカラーセットファイル一覧。ファイル名をキーとする。
     */
    protected Map<String, File> loadColorSetFiles() {
        if(colorSetFiles == null) {
            synchronized (this){
                if(colorSetFiles == null) {
                    Map<String, File> buff = new HashMap<String, File>();
                    File imageDir = colorSetDir();

                    // A missing folder yields an empty map rather than null. listFiles also
                    // returns null on an I/O error, and the next check covers that case.
                    if (imageDir.exists()) {
                        File[] files = imageDir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return (filename.endsWith(".json"));
                            }
                        });
                        if (files != null) {
                            for (File jsonFile : files) {
                                buff.put(jsonFile.getName(), jsonFile);
                            }
                        }
                    }
                    colorSetFiles = buff;
                }
            }
        }
        return colorSetFiles;
    }

    /**
     * カレンダー素材を構成するUIツールキットリストを返す。
     *
     * @return カレンダー素材を構成するUIツールキットリスト。この戻り値は破壊的変更が可能。
     */
    protected Map<String, Map<WidgetType, Tile>> loadUiSets() {
        if(this.uiSetsByName == null) {
            synchronized (this) {
                if(this.uiSetsByName == null) {
                    Map<String, Map<WidgetType, Tile>> buff = new HashMap<String, Map<WidgetType, Tile>>();
                    final File imageDir = imageDir();
            
                    ContentAssets iTheme = getPackageFile();
                    if(iTheme != null && iTheme.uiSets != null) {
                        for(String key : iTheme.uiSets.keySet()) {
                            // The free entry is built separately by loadFreeUiSets.
                            if("free".equals(key)) {
                                continue;
                            }
                            // Every non-free key gets a map, even when none of its widgets passes
                            // validation.
                            Map<WidgetType, Tile> setMap = new HashMap<WidgetType, Tile>();
                            List<UiSetSpec> setList = iTheme.uiSets.get(key);
                            if(setList != null) {
                                // When several specs define the same widget type, the later spec
                                // overwrites the earlier one in setMap.
                                for (UiSetSpec set : setList) {
                                    if (set.button != null) {
                                        StateImagesImpl widget = new StateImagesImpl(imageDir, set.button);
                                        if(widget.hasImages()) {
                                            setMap.put(WidgetType.BUTTON, widget);
                                        }
                                    }
                                    if (set.check != null) {
                                        StateImagesImpl widget = new StateImagesImpl(imageDir, set.check);
                                        if(widget.hasImages()) {
                                            setMap.put(WidgetType.CHECK, widget);
                                        }
                                    }
                                    if (set.radio != null) {
                                        StateImagesImpl widget = new StateImagesImpl(imageDir, set.radio);
                                        if(widget.hasImages()) {
                                            setMap.put(WidgetType.RADIO, widget);
                                        }
                                    }
                                    if (set.toolbar != null) {
                                        ScaledTileSetImpl widget = new ScaledTileSetImpl(imageDir, set.toolbar);
                                        // Toolbars need isFullySet, sections need only isXSet, and
                                        // button, check and radio widgets need hasImages.
                                        if(widget.isFullySet()) {
                                            setMap.put(WidgetType.TOOLBAR, widget);
                                        }
                                    }
                                    if (set.section != null) {
                                        ScaledTileSetImpl widget = new ScaledTileSetImpl(imageDir, set.section);
                                        if(widget.isXSet()) {
                                            setMap.put(WidgetType.SECTION, widget);
                                        }
                                    }
                                }
                            }
                            // Empty maps are stored too; pickUiSets later treats an empty map as
                            // no set.
                            buff.put(key, setMap);
                        }
                    }
                    uiSetsByName = buff;
                }
            }
        }
        return uiSetsByName;
    }

    /**
     * カレンダー素材を構成するウィンドウ画像リストを返す。
     *
     * @return カレンダー素材を構成するウィンドウ画像リスト。この戻り値は破壊的変更が可能。
     */
    protected Map<String, List<SectionSetImpl>> loadWinImages() {
        if(winImagesBySet == null) {
            synchronized (this) {
                if(winImagesBySet == null) {
                    Map<String, List<SectionSetImpl>> buff = new HashMap<String, List<SectionSetImpl>>();
                    File imageDir = imageDir();

                    ContentAssets iTheme = getPackageFile();
                    if(iTheme != null && iTheme.winImages != null) {
                        for(String key : iTheme.winImages.keySet()) {
                            if("free".equals(key)) {
                                continue;
                            }
                            List<SectionSetImpl> listBuff = new ArrayList<SectionSetImpl>();
                            List<PageSpec> winList = iTheme.winImages.get(key);
                            if(winList != null) {
                                for(PageSpec spec : winList) {
                                    SectionSetImpl win = new SectionSetImpl(imageDir, spec);
                                    // Invalid windows are skipped, so a key may keep an empty
                                    // list.
                                    if(win.isValid()) {
                                        listBuff.add(win);
                                    }
                                }
                            }
                            buff.put(key, listBuff);
                        }
                    }
                    winImagesBySet = buff;
                }
            }
        }
        return winImagesBySet;
    }

    /**
     * UIツールキットを構成するアクションボタン(広域)オブジェクトを構成する。
     *
     * @param widget 取得対象とするUIツールキットの種類。
     * @param view 対象とするビュータイプ。
     * @param firstDate ステージ上の表示画像対象とする年の値。
     * @param month 対象月(0〜11)。
     * @param index カレンダー素材ステージ上のインデックス値。
     * @return UIツールキットを構成するアクションボタン(広域)オブジェクト。
     */
    protected ScaledTileSetImpl pickToolbar(final WidgetType widget, final ViewType view, final Integer firstDate, final Integer month, final Integer index) {
        // Only TOOLBAR is served here. Other kinds are logged in debug builds and get null.
        if(WidgetType.TOOLBAR.equals(widget)) {
            Pair<Map<WidgetType, Tile>, Map<WidgetType, Tile>> setPair = pickUiSets(view, firstDate, month, index);
            // pickUiSets puts the named set first and the free set second, so the variable free
            // here holds the named set's tile and is preferred. The free set's toolbar is used
            // only when the named set has no ScaledTileSetImpl toolbar.
            Tile free = (setPair.first == null) ? null : setPair.first.get(widget);
            Tile paid = (setPair.second == null) ? null : setPair.second.get(widget);

            ScaledTileSetImpl buff = null;

            // instanceof is false for null, so a missing tile needs no separate check.
            if(free instanceof ScaledTileSetImpl) {
                buff = new ScaledTileSetImpl((ScaledTileSetImpl)free);
            } else if(paid instanceof ScaledTileSetImpl) {
                buff = new ScaledTileSetImpl((ScaledTileSetImpl)paid);
            }
            return buff;
        } else {
            if(BuildConfigReader.debug) Log.e(getClass().getSimpleName(), "Unsupported uiset kinds. [" + widget + "]");
            return null;
        }
    }

    /**
     * カレンダー素材ステージ上に表示するカレンダー画像を構成するデータクラスを返す。
     *
     * @param view 対象とするビュータイプ。
     * @param firstDate ステージ上の表示画像対象とする年の値。
     * @param month 対象月(0〜11)。
     * @param index カレンダー素材ステージ上のインデックス値。
     * @return カレンダー画像を構成するデータクラス。
     */
    protected SectionSet pickCalImage(ViewType view, final Integer firstDate, final Integer month, final Integer index) {
        // The range check runs only in debug builds. Release builds reduce the month modulo the
        // MonthSlot count instead.
        if(BuildConfigReader.debug && month != null && (month < 0 || month >= 12)) throw new IllegalArgumentException("month range is 0 to 11.");

        if(view != null) {
            // SELTATO_MAIN never gets a calendar image, so every pick method that depends on the
            // image name also finds nothing for it.
            if(view.equals(ViewType.SELTATO_MAIN)) {
                return null;
            }
        }
        SectionSet buff = null;
        // Slots are looked up by number starting at 1, so month 0 maps to slot number 1. A null
        // month gives a null slot, which finds no list.
        MonthSlot slot = (month == null) ? null : MonthSlot.valueOfNo(month % MonthSlot.values().length + 1);
        Map<MonthSlot, List<SectionSet>> calImageSets = loadCalImagesByMonth();
        List<SectionSet> freeSets = loadFreeCalImages();

        List<SectionSet> paidSets = (calImageSets == null ? null : calImageSets.get(slot));
        // When the slot has no list, for instance when month is null, the first non-null list in
        // the map's iteration order is used. HashMap does not define that order, and the list
        // found may be empty.
        if(paidSets == null && calImageSets != null && calImageSets.size() > 0) {
            for(MonthSlot key : calImageSets.keySet()) {
                if((paidSets = calImageSets.get(key)) != null) {
                    break;
                }
            }
        }
        // Null arguments fall back to MONTHLY, year 0, month 0 and index 0.
        view = (view == null ? ViewType.MONTHLY : view);
        Integer date = firstDate == null ? 0 : firstDate;
        Integer pickMonth = month == null ? 0 : month % MonthSlot.values().length;
        Integer rotateIndex = index == null ? 0 : index;
        switch(view) {
            case MONTHLY:
                // 年の指定がなければインデックス値をそのまま使う
                Integer monthIndex = (date == 0 ? rotateIndex : date * 12 + pickMonth);
                // Example: firstDate 2024 and a reduced month of 3 give 2024*12+3 = 24291. With
                // five sets, that picks index 24291 % 5 = 1, so the same month of the same year
                // always gets the same image.
                if (paidSets != null && paidSets.size() > 0) {
                    buff = paidSets.get(monthIndex % paidSets.size());
                }
                // Free sets are used only when the month's own list is missing or empty, with the
                // same monthIndex reduced by the free list's size.
                if (buff == null && freeSets != null && freeSets.size() > 0) {
                    buff = freeSets.get(monthIndex % freeSets.size());
                }
                break;
            case YEARLY:
            case YEARLY_LIST:
            case TIMEVIEW:
                // Year-based views ignore the month lists. For example, date 2024, index 1 and
                // four free sets pick 2025 % 4 = 1.
                monthIndex = date + rotateIndex;
                if (freeSets != null && freeSets.size() > 0) {
                    buff = freeSets.get(monthIndex % freeSets.size());
                }
                break;
            default:
                // Any other view type is rejected.
                throw new IllegalArgumentException(String.format("Unknown refill. [%s]", view.name()));
        }
        return buff;
    }

    /**
     * カレンダー素材を構成する連携サービスリストを返す。
     *
     * @return カレンダー素材を構成する連携サービスリスト。
     */
    protected LinkListImpl loadLinks() {
        if(links == null) {
            synchronized (this) {
                if(links == null) {
                    File dir = imageDir();

                    ContentAssets iTheme = getPackageFile();
                    if (iTheme != null && iTheme.links != null) {
                        CalendarOptions props = iTheme.properties;
                        // The colour mode comes from the properties' sysiconType. It is TRUTH when
                        // the package has no properties.
                        ColorMode mode = (props == null ? ColorMode.TRUTH : ColorMode.valueOfSelf(props.sysiconType));
                        links = new LinkListImpl(dir, iTheme.links, mode);
                    } else {
                        // Without link data, an empty list is still cached, so callers get a
                        // non-null object.
                        links = new LinkListImpl(dir, new ArrayList<>(), ColorMode.TRUTH);
                    }
                }
            }
        }
        return links;
    }

    /**
     * UIツールキットを構成するアクションボタン(狭域)オブジェクトを構成する。
     *
     * @param widget 取得対象とするUIツールキットの種類。
     * @param view 対象とするビュータイプ。
     * @param firstDate ステージ上の表示画像対象とする年の値。
     * @param month 対象月(0〜11)。
     * @param index カレンダー素材ステージ上のインデックス値。
     * @return UIツールキットを構成するアクションボタン(狭域)オブジェクト。
     */
    protected StateImagesImpl pickStateImages(final WidgetType widget, final ViewType view, final Integer firstDate, final Integer month, final Integer index) {
        // Only button, check and radio widgets are served here. Other kinds are logged in debug
        // builds and get null.
        if(WidgetType.BUTTON.equals(widget) || WidgetType.CHECK.equals(widget) || WidgetType.RADIO.equals(widget)) {
            Pair<Map<WidgetType, Tile>, Map<WidgetType, Tile>> setPair = pickUiSets(view, firstDate, month, index);
            Tile free = (setPair.first == null) ? null : setPair.first.get(widget);
            Tile paid = (setPair.second == null) ? null : setPair.second.get(widget);

            StateImagesImpl buff = null;
            // paid holds pickUiSets' second element, the free set. The result therefore starts
            // from the free set's images and then adds the named set's images through addAll. When
            // only one side exists, it is used alone.
            if(paid instanceof StateImagesImpl) {
                buff = new StateImagesImpl((StateImagesImpl)paid);
            }

            if(free instanceof StateImagesImpl) {
                if(buff == null) {
                    buff = new StateImagesImpl((StateImagesImpl)free);
                } else {
                    buff.addAll((StateImagesImpl)free);
                }
            }
            return buff;
        } else {
            if(BuildConfigReader.debug) Log.e(getClass().getSimpleName(), "Unsupported uiset kinds. [" + widget + "]");
            return null;
        }
    }

    /**
     * UIツールキットを構成するオブジェクトを構成する。
     *
     * @param view 対象とするビュータイプ。
     * @param firstDate ステージ上の表示画像対象とする年の値。
     * @param month 対象月(0〜11)。
     * @param index カレンダー素材ステージ上のインデックス値。
     * @return UIツールキットを構成するオブジェクト。
     */
    protected Pair<Map<WidgetType, Tile>, Map<WidgetType, Tile>> pickUiSets(final ViewType view, final Integer firstDate, final Integer month, final Integer index) {
        // The colour set name of the chosen calendar image selects the named UI set. A null name
        // finds no set.
        String imageName = pickImageName(view, firstDate, month, index);
        Map<String, Map<WidgetType, Tile>> allSets = loadUiSets();
        Map<WidgetType, Tile> paidSet = (allSets == null ? null : allSets.get(imageName));
        Map<WidgetType, Tile> freeSet = loadFreeUiSets();
        // Empty maps become null so callers test only for null. The pair holds the named set first
        // and the free set second.
        if(paidSet == null || paidSet.size() <= 0) {
            paidSet = null;
        }
        if(freeSet == null || freeSet.size() <= 0) {
            freeSet = null;
        }
        return new Pair<Map<WidgetType, Tile>, Map<WidgetType, Tile>>(paidSet, freeSet);
    }

    /**
     * 表示対象とするウィンドウ画像を返す。
     *
     * @param view 対象とするビュータイプ。
     * @param firstDate ステージ上の表示画像対象とする年の値。
     * @param month 対象月(0〜11)。
     * @param slotIndex カレンダー素材ステージ上のインデックス値。
     * @param histIndex ウィンドウ画像リスト上のインデックス値。
     * @return 素材別のウィンドウ画像とフリー素材のウィンドウ画像の組。
     */
    protected Pair<SectionSetImpl, SectionSetImpl> pickWinImage(final ViewType view, final Integer firstDate, final Integer month, final Integer slotIndex, final Integer histIndex) {
        String imageName = pickImageName(view, firstDate, month, slotIndex);
        Map<String, List<SectionSetImpl>> winImages = loadWinImages();
        List<SectionSetImpl> paidList = (winImages == null ? null : winImages.get(imageName));
        List<SectionSetImpl> freeList = loadFreeWinImages();
        SectionSetImpl free = null, paid = null;

        // The same history index rotates both lists independently. For example, histIndex 5 picks
        // index 2 of a three-entry named list and index 1 of a two-entry free list.
        int index = (histIndex == null ? 0 : histIndex);
        if(paidList != null && paidList.size() > 0) {
            paid = paidList.get(index % paidList.size());
        }
        if(freeList != null && freeList.size() > 0) {
            free = freeList.get(index % freeList.size());
        }

        // The named window comes first and the free window second. Either may be null.
        return new Pair<SectionSetImpl, SectionSetImpl>(paid, free);
    }

    /**
     * カレンダー素材を構成する文字列ファイル一覧を返す。
     *
     * @return カレンダー素材を構成する文字列ファイル一覧。ファイル名をキーとする。
     */
    protected Map<String, File> loadStringFiles() {
        if(stringFiles == null) {
            synchronized (this){
                if(stringFiles == null) {
                    Map<String, File> buff = new HashMap<String, File>();
                    File stringDir = stringDir();

                    // A missing strings folder yields an empty map. Keys are file names such as
                    // those built by localeFileName, languageFileName and defaultFileName.
                    if (stringDir.exists()) {
                        File[] files = stringDir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return (filename.endsWith(".json"));
                            }
                        });
                        if (files != null) {
                            for (File txtFile : files) {
                                buff.put(txtFile.getName(), txtFile);
                            }
                        }
                    }
                    stringFiles = buff;
                }
            }
        }
        return stringFiles;
    }

    /**
     * カレンダー素材を構成するカレンダーメイン(月毎)のハッシュマップを返す。
     *
     * @return 素材を構成するカレンダーメイン(月毎)ハッシュマップ。月区分をキーとする。
     */
    protected Map<MonthSlot, List<SectionSet>> loadCalImagesByMonth() {
        if(calImagesByMonth == null) {
            synchronized (this){
                if(calImagesByMonth == null) {
                    Map<MonthSlot, List<SectionSet>> buff = new HashMap<MonthSlot, List<SectionSet>>();
                    File imageDir = imageDir();

                    ContentAssets iTheme = getPackageFile();
                    if (iTheme != null && iTheme.calImages != null) {
                        // Every slot gets a list, so once calImages exists, get never returns null
                        // for a non-null slot. A missing package leaves the map empty.
                        for (MonthSlot slot : MonthSlot.values()) {
                            List<SectionSet> section = new ArrayList<SectionSet>();
                            // Each slot's entry is found under slot.value() in calImages.
                            List<ColoredSections> imgSets = iTheme.calImages.get(slot.value());
                            if (imgSets != null) {
                                for (ColoredSections imgSet : imgSets) {
                                    SectionSet sect = new SectionSet(imageDir, imgSet);
                                    if (sect.hasBody()) {
                                        section.add(sect);
                                    }
                                }
                            }
                            buff.put(slot, section);
                        }
                    }
                    calImagesByMonth = buff;
                }
            }
        }
        return calImagesByMonth;
    }

    /**
     * カレンダー素材を構成する基本情報を返す。
     *
     * @return カレンダー素材を構成する基本情報。
     */
    protected ContentAssets getPackageFile() {
        // Once the theme is marked broken, the read is never retried.
        if(broken != null && broken) {
            return null;
        }

        if(themeInfo == null) {
            synchronized (this){
                if(themeInfo == null) {
                    // A null result from FileUtil.readObject marks the theme broken and leaves
                    // themeInfo null. A later call then returns null at the broken check.
                    broken = ((themeInfo = FileUtil.readObject(packageFileLocation(), ContentAssets.class)) == null);

                    // Debug builds log either the failure or the whole parsed description as JSON,
                    // with getName() as the label.
                    if(BuildConfigReader.debug) {
                        if(broken) {
                            Log.e(getClass().getSimpleName(), String.format("[%s] is broken.", getName()));
                        } else {
                            Log.d(getClass().getSimpleName(), String.format("[%s] defines { %s }.", getName(), StringUtils.toJsonString(themeInfo)));
                        }
                    }
                }
            }
        }
        return themeInfo;
    }

    /**
     * カレンダー素材を構成する基本情報を含むファイルを返す。
     *
     * @return カレンダー素材を構成する基本情報。
     */
    protected File packageFileLocation() {
        if(packageFile == null) {
            synchronized (this) {
                if (packageFile == null) {
                    // Resolved once from the root. Later changes to the provider's file are not
                    // picked up here.
                    packageFile = new File(getRootDir(), "package.json");
                }
            }
        }
        return packageFile;
    }

    /**
     * フリー素材を構成するUIツールキットを返す。
     *
     * @return フリー素材として含まれるUIツールキットリスト。
     */
    protected Map<WidgetType, Tile> loadFreeUiSets() {
        if(freeUiSets == null) {
            synchronized (this) {
                if(freeUiSets == null) {
                    Map<WidgetType, Tile> buff = new HashMap<WidgetType, Tile>();
                    final File imageDir = imageDir();

                    ContentAssets iTheme = getPackageFile();
                    List<UiSetSpec> setList = null;
                    if(iTheme != null && iTheme.uiSets != null) {
                        // Only the free entry of uiSets feeds this map. It uses the same
                        // validation as loadUiSets, and later specs overwrite earlier ones for the
                        // same widget type.
                        setList = iTheme.uiSets.get("free");
                    }
                    if(setList != null) {
                        for (UiSetSpec set : setList) {
                            if (set.button != null) {
                                StateImagesImpl widget = new StateImagesImpl(imageDir, set.button);
                                if(widget.hasImages()) {
                                    buff.put(WidgetType.BUTTON, widget);
                                }
                            }
                            if (set.check != null) {
                                StateImagesImpl widget = new StateImagesImpl(imageDir, set.check);
                                if(widget.hasImages()) {
                                    buff.put(WidgetType.CHECK, widget);
                                }
                            }
                            if (set.radio != null) {
                                StateImagesImpl widget = new StateImagesImpl(imageDir, set.radio);
                                if(widget.hasImages()) {
                                    buff.put(WidgetType.RADIO, widget);
                                }
                            }
                            if (set.toolbar != null) {
                                ScaledTileSetImpl widget = new ScaledTileSetImpl(imageDir, set.toolbar);
                                if(widget.isFullySet()) {
                                    buff.put(WidgetType.TOOLBAR, widget);
                                }
                            }
                            if (set.section != null) {
                                ScaledTileSetImpl widget = new ScaledTileSetImpl(imageDir, set.section);
                                if(widget.isXSet()) {
                                    buff.put(WidgetType.SECTION, widget);
                                }
                            }
                        }
                    }
                    freeUiSets = buff;
                }
            }
        }
        return freeUiSets;
    }

    /**
     * フリー素材を構成するウィンドウ画像リストを返す。
     *
     * @return フリー素材として含まれるウィンドウ画像リスト。
     */
    protected List<SectionSetImpl> loadFreeWinImages() {
        if(freeWinImages == null) {
            synchronized (this) {
                if(freeWinImages == null) {
                    List<SectionSetImpl> buff = new ArrayList<SectionSetImpl>();
                    File imageDir = imageDir();

                    ContentAssets iTheme = getPackageFile();
                    List<PageSpec> winList = null;
                    if(iTheme != null && iTheme.winImages != null) {
                        // Only the free entry of winImages is read here. Invalid windows are
                        // skipped, and an empty list is cached when there is none.
                        winList = iTheme.winImages.get("free");
                    }

                    if (winList != null) {
                        for (PageSpec spec : winList) {
                            SectionSetImpl win = new SectionSetImpl(imageDir, spec);
                            if (win.isValid()) {
                                buff.add(win);
                            }
                        }
                    }
                    freeWinImages = buff;
                }
            }
        }
        return freeWinImages;
    }

    protected String localeFileName(final Locale locale) {
        // Builds names such as ja-jp.json for Locale.JAPAN. A locale without a country gives
        // ja-.json.
        return locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase() + ".json";
    }

    protected String languageFileName(final Locale locale) {
        // Uses the language only, such as ja.json.
        return locale.getLanguage().toLowerCase() + ".json";
    }

    protected String defaultFileName(final Locale locale) {
        // The locale is not used, and the name is always default.json.
        return "default.json";
    }
}
