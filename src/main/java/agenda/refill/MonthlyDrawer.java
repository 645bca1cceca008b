/*
 * Renders the monthly calendar pager from per-month bitmaps that are painted off the UI thread.
 * drawPage runs on each frame: it cancels queued draws for positions other than the current and
 * next page, then blits the cached bitmaps through drawCachedCell. drawCachedCell resubmits a
 * DrawTask through submitDraw whenever a page is flagged ready. DrawTask calls back into drawCell,
 * which paints the page in stages and reports a result code, while pendingDraws keeps one Future
 * per item position. initPage fills page layouts from preferences, the active theme and the main
 * calendar's style, and painters and styles live in small LRU caches that clear, recycle,
 * onRelease and invalidateDraws empty.
 */
package agenda.refill;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_db.QuatefenContract;

import app.astro.DateTimeUtil;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarResourceManager;
import app.calendar.view.CachedCalendarView;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.CalendarRenderer;
import app.calendar.view.CalendarRenderer.DrawPhase;
import app.calendar.view.CalendarRenderer.PageBitmap;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;
import app.effect.CellRenderer;
import app.effect.DetailCellPainter;
import app.effect.MonthViewRenderer;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import app.theme.CalendarSource;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import app.util.BuildConfigReader;
import app.util.LocaleUtils;
import app.util.StringUtils;
import app.util.TimeLogger;
import app.util.TzDateTime;

import db.CalendarStoreType;
import db.ImageDisplayMode;
import db.MonthHeaderPosition;
import db.ThemeSettings;
import db.TitleDisplayMode;
import db.ViewType;
import db.WeekDay;

import spec.CalendarOptions;

import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;
import range.DateRange;
import range.DateRanges;

import types.ImageType;
import types.ItemSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class MonthlyDrawer extends CachedCalendarView {
    /** 描画タスクの実行者 */
    private final ExecutorService executor;
    /** 描画の待ち行列 */
    private final Map<Integer, Future> pendingDraws = Collections.synchronizedMap(new LinkedHashMap<Integer, Future>());
    /** 待ち行列を消化する際のテンポラリ */
    private final List<Map.Entry<Integer, Future>> cancelList = new ArrayList<Map.Entry<Integer, Future>>();

    /** BidmapPaint */
    private final Paint bitmapPaint = new Paint();
    /** 描画するセルを移動させるマトリックス */
    private final Matrix drawMatrix = new Matrix();

    /** 現在の設定 */
    private final EventManager settings;

    private CellRenderer drawer = null;
    private boolean isCompact;

    /**
     * Last size passed to layoutFor, used to skip recomputation when it repeats; resetCellHeight
     * zeroes the height so the next call recomputes.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Page size derived in layoutFor and handed to setRange; only a change, or a pending range
     * change, calls setRange again.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * Guards writes to pendingDraws, an insertion-ordered map from item position to its DrawTask
     * Future, and the reuse of cancelList, which drawPage fills and drains only while holding this
     * lock.
     */
    private final Object queueLock = new Object();
    /**
     * Guards creation of painterCache entries and the evictAll calls. painterCache holds at most 4
     * painters, one per CalendarItem.
     */
    private final Object cacheLock = new Object();

    /**
     * 月ごとの描画処理のキャッシュ
     */
    private final LruCache<CalendarItem, DetailCellPainter> painterCache = new LruCache<CalendarItem, DetailCellPainter>(4) {
        @Override
        protected void entryRemoved(boolean evicted, CalendarItem key, DetailCellPainter oldValue, DetailCellPainter newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };

    /**
     * Holds styles for at most two calendars; loadCalendarStyle synchronizes on this cache object
     * for creation, while the evictAll calls use cacheLock.
     */
    private final LruCache<CalendarId, CalendarRenderer.CalendarStyle> styleCache = new LruCache<CalendarId, CalendarRenderer.CalendarStyle>(2) {
        @Override
        protected void entryRemoved(boolean evicted, CalendarId key, CalendarRenderer.CalendarStyle oldValue, CalendarRenderer.CalendarStyle newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };

    public MonthlyDrawer(ExecutorService executor, EventManager settings) {
        super(settings.getQueryEngine());
        this.executor = executor;
        this.settings = settings;
    }

    /**
     * 描画待ちのタスクを登録する
     *
     * @param id    ページのポジション
     * @param item  描画タスク
     */
    private void putPending(int id, Future item) {
        // A later Future for the same position replaces the earlier one in the map without
        // cancelling it.
        synchronized (queueLock) {
            pendingDraws.put(id, item);
        }
    }

    /**
     * Queues a DrawTask for one item unless either count is zero or a Future that is not yet done
     * exists for the item's position. getStartIndex and getCount are passed on as the bitmap width
     * and height, dir becomes the task index, and the current time becomes its requestTime, which
     * only appears in debug logs.
     */
    final void submitDraw(Context context, int dir, float position, CalendarItem pos, CalendarRenderer.AnimationListener listener) {
        int cols = getStartIndex();
        int rows = getCount();
        if (cols == 0 || rows == 0) {
            return;
        }

        long start = System.currentTimeMillis();
        {
            Future future = pendingDraws.get(pos.getPosition());

            if (future != null && !future.isDone()) {
                //キューにあるアイテムと同じ日時を描写対象にした場合は何もしない
                return;
            }
        }
        WeakReference<Context> contextRef = new WeakReference<Context>(context);
        WeakReference<MonthlyDrawer> drawerRef = new WeakReference<MonthlyDrawer>(this);
        if (BuildConfigReader.debug) Log.d("MonthlyRefill", "submit draw. pos : " + position + " pi : " + pos.getYear() + " reqTm : " + start);
        queueDraw(pos, executor.submit(new DrawTask(this, contextRef, drawerRef, position, pos, start, cols, rows, dir, listener)));
    }

    /** ページ画像を描画し、DrawTaskの結果コードを返す */
    final int drawCell(Context context, CalendarRenderer.PageBitmap pageBitmap, int index, float position, CalendarItem pos) throws InterruptedException {

        // Runs on the executor thread. The code tells DrawTask what to do next: LACK_OF_EVENT when
        // the painter reports no visible cell, DRAW_INCOMPLETE_STATUS when it is not clean after
        // drawing, and DRAW_SUCCEED otherwise.
        TimeLogger.logMessage("draw1");
        int targetPage = pos.getYear();
        int subPage = pos.getMonth();

        // Reuses the layout cached for this item; a new one is initialised here and stored by
        // putPage in the outer finally, which runs on every exit, including CANCELLED and
        // interrupts.
        MonthLayout pageLayout = getPage(pos);
        if (pageLayout == null) {
            pageLayout = new MonthLayout();
            initPage(context, pageLayout, pos.getYear(), pos.getMonth(), pos.getTag());
            pageLayout.setMonth(targetPage, subPage);
        }
        DetailCellPainter pageDrawer;

        try {
            // Check and start happen under one lock so two tasks for the same page cannot both
            // proceed; the CANCELLED return lies outside the inner try, so markDone is not called
            // for it.
            synchronized (pageBitmap.lock) {
                if (pageBitmap.isAnimating()) {
                    if (BuildConfigReader.debug) Log.d("caldraw", String.format("MonthlyDraw draw duplicated: %d", index));
                    return DrawTask.CANCELLED;
                }
                pageBitmap.startAnimation();

            }

            // Double-checked creation under cacheLock keeps one painter per CalendarItem; the LRU
            // may evict it when a fifth item is drawn, after which a new MonthViewRenderer is
            // built.
            pageDrawer = painterCache.get(pos);

            if (pageDrawer == null) {
                synchronized (cacheLock) {
                    pageDrawer = painterCache.get(pos);

                    if (pageDrawer == null) {
                        pageDrawer = new MonthViewRenderer(context, pos, getHost());
                        painterCache.put(pos, pageDrawer);
                    }
                }
            }

            try {
                Canvas dstCanvas = null;
                pageDrawer.reset();

                dstCanvas = new Canvas(pageBitmap.bitmap);
                // Whether a stage runs is decided by comparing its DrawPhase with the phase stored
                // on the bitmap. Each finished stage advances that phase under the lock, so the
                // stored phase records how far painting got.
                if (DrawPhase.CLEAR.compare(pageBitmap.getPhase()) >= 0) {
                    dstCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    synchronized (pageBitmap.lock) {
                        pageBitmap.advancePhase();
                    }
                }
                if (DrawPhase.DRAW_BG.compare(pageBitmap.getPhase()) >= 0) {
                    pageDrawer.drawBadge(dstCanvas, pageLayout);
                    synchronized (pageBitmap.lock) {
                        pageBitmap.advancePhase();
                    }
                }
                if (DrawPhase.DRAW_HEADER.compare(pageBitmap.getPhase()) >= 0) {
                    pageDrawer.drawIcon(dstCanvas, pageLayout);
                    synchronized (pageBitmap.lock) {
                        pageBitmap.advancePhase();
                    }
                }
                // Marked finished after the clear, badge and icon stages, before labels and body;
                // drawCachedCell shows a finished bitmap in preference to the current cache.
                synchronized (pageBitmap.lock) {
                    pageBitmap.markFinished();
                }
                boolean paintable = pageDrawer.isCellVisible(pageLayout);
                if (DrawPhase.DRAW_WEEK_HEADER.compare(pageBitmap.getPhase()) >= 0) {
                    pageDrawer.drawLabel(dstCanvas, pageLayout);
                    synchronized (pageBitmap.lock) {
                        pageBitmap.advancePhase();
                    }
                }
                if (DrawPhase.DRAW_BODY.compare(pageBitmap.getPhase()) >= 0) {
                    // Outline is drawn only when the painter reports the cell visible, highlight
                    // only for multi-row layouts, and the phase advances only if the painter is
                    // clean afterwards.
                    if (paintable) {
                        pageDrawer.drawOutline(dstCanvas, pageLayout);
                        if (!pageLayout.singleRow) pageDrawer.drawHighlight(dstCanvas, pageLayout);
                        if (pageDrawer.isClean()) {
                            synchronized (pageBitmap.lock) {
                                pageBitmap.advancePhase();
                            }
                        }
                    }
                }
                // Setting ready makes the next drawCachedCell on this page clear the flag and
                // submit another draw; this is how a page with no visible cell, or an incomplete
                // one, gets repainted.
                if (!pageDrawer.isClean() || !paintable) {
                    synchronized (pageBitmap.lock) {
                        pageBitmap.markReady();
                    }
                }

                if (BuildConfigReader.debug) Log.d("caldraw", String.format("MonthlyDraw draw: %d", index));
                if (!paintable) {
                    return DrawTask.LACK_OF_EVENT;
                }
                if (!pageDrawer.isClean()) {
                    return DrawTask.DRAW_INCOMPLETE_STATUS;
                }
                return DrawTask.DRAW_SUCCEED;
            } catch (InterruptedException interrupted) {
                synchronized (pageBitmap.lock) {
                    pageBitmap.markReady();
                    pageBitmap.resetPhase();
                }
                throw interrupted;
            } finally {
                // Runs on every exit from the inner try, so drawCachedCell stops showing the
                // fallback bitmap once painting has ended, whether or not it succeeded.
                synchronized (pageBitmap.lock) {
                    pageBitmap.markDone();
                }
            }
        } finally {
            putPage(pos, pageLayout);
            TimeLogger.logMessage("draw2");
        }
    }

    /**
     * 描画済みの画像を貼り付け、必要であれば再描画を要求する
     *
     * @param canvas         貼り付け先のキャンバス
     * @param index          ページのポジション
     */
    private PageBitmap drawCachedCell(Context context, Canvas canvas, Paint paint, Matrix matrix, int index, final float position, CalendarItem item, final CalendarRenderer.AnimationListener listener) {
        // The ready flag is tested again under the lock so only one caller clears it and submits
        // the redraw; the timestamp is updated before submitting.
        PageBitmap pageBitmap = obtainCache(index);
        boolean acquired = false;
        if (pageBitmap.isReady()) {
            synchronized (pageBitmap.lock) {
                acquired = pageBitmap.isReady();
                pageBitmap.clearReady();
            }
        }
        if (acquired) {
            pageBitmap.updateTimestamp();
            submitDraw(context, index, position, item, listener);
        }
        // While a draw is still running, the current cache stands in only if it belongs to this
        // index, with alpha raised to at least 100 of 255; otherwise nothing is drawn for this
        // page.
        if (!pageBitmap.isDone()) {
            paint.setAlpha(java.lang.Math.max(100, pageBitmap.getAlpha()));

            PageBitmap currPageBitmap = getCurrentCache();

            if (currPageBitmap != null && currPageBitmap.getIndex() == index) {
                if (currPageBitmap.bitmap != null && !currPageBitmap.bitmap.isRecycled()) {
                    synchronized (currPageBitmap.lock) {
                        if (currPageBitmap.getIndex() == index && currPageBitmap.bitmap != null && !currPageBitmap.bitmap.isRecycled()) {
                            canvas.drawBitmap(currPageBitmap.bitmap, matrix, paint);
                        }
                    }
                }

            }
        } else {
            paint.setAlpha(pageBitmap.getAlpha());

            if (pageBitmap.bitmap != null && !pageBitmap.bitmap.isRecycled()) {
                PageBitmap currPageBitmap = getCurrentCache();

                // Once drawing is done, this page's bitmap is shown if it is finished or the
                // current cache cannot stand in (null, another index, or no live bitmap);
                // otherwise the current cache is drawn.
                synchronized (pageBitmap.lock) {
                    if (pageBitmap.isFinished() || currPageBitmap == null || currPageBitmap.getIndex() != index || currPageBitmap.bitmap == null || currPageBitmap.bitmap.isRecycled()) {
                        if (pageBitmap.bitmap != null && !pageBitmap.bitmap.isRecycled()) {
                            canvas.drawBitmap(pageBitmap.bitmap, matrix, paint);
                        }
                    } else if (currPageBitmap.bitmap != null && !currPageBitmap.bitmap.isRecycled()) {
                        canvas.drawBitmap(currPageBitmap.bitmap, matrix, paint);
                    }
                }
            }
        }
        return pageBitmap;
    }

    /**
     * カレンダーのスタイルを取得する（キャッシュ済みであればそれを返す）
     */
    private CalendarRenderer.CalendarStyle loadCalendarStyle(Context context, CalendarId targetCalendar) {
        // Only non-null local calendars get a style; any other id yields null, and initPage then
        // leaves the layout's style fields untouched.
        if (targetCalendar != null && targetCalendar.isLocalCalendar()) {
            CalendarRenderer.CalendarStyle themeStyle = styleCache.get(targetCalendar);
            if (themeStyle != null) {
                return themeStyle;
            }

            // A second lookup under the cache's own lock keeps one style per calendar. The style
            // is cached before the query, so a calendar that cannot be found stays cached as an
            // empty style until eviction.
            synchronized (styleCache) {
                themeStyle = styleCache.get(targetCalendar);
                if (themeStyle != null) {
                    return themeStyle;
                }

                themeStyle = new CalendarRenderer.CalendarStyle();
                styleCache.put(targetCalendar, themeStyle);

                QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(context, targetCalendar.number);
                if (calendar == null) {
                    return themeStyle;
                }

                // Theme settings are parsed from calendar.url only for QUATEFEN_CALENDARS with a
                // non-empty url. Otherwise every theme-derived field below is null.
                ThemeSettings themeSetting = (CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(calendar.type)) && !TextUtils.isEmpty(calendar.extension) ? StringUtils.fromJson(calendar.extension, ThemeSettings.class) : null);
                ThemeSettings.Style themeSettingStyle = themeSetting == null ? null : themeSetting.style;
                ThemeSettings.Appearance themeSettingAppearance = themeSetting == null ? null : themeSetting.appearance;

                themeStyle.timeZone = calendar.name;
                themeStyle.iconImage = themeSettingStyle == null ? null : themeSettingStyle.icon;
                themeStyle.coverImage = themeSettingStyle == null ? null : themeSettingStyle.coverImage;
                themeStyle.backgroundImage = themeSettingStyle == null ? null : themeSettingStyle.backgroundImage;

                // Resources are queried only when one of the three images is empty, and each is
                // filled from them only while still null, so an empty string from the theme
                // settings is kept.
                if (TextUtils.isEmpty(themeStyle.iconImage) || TextUtils.isEmpty(themeStyle.coverImage) || TextUtils.isEmpty(themeStyle.backgroundImage)) {
                    Map<ImageType, InternalContract.CalendarResource> resources = CalendarResourceManager.getResourcesByType(context, targetCalendar.number);
                    if (themeStyle.iconImage == null && resources.containsKey(ImageType.ICON)) {
                        themeStyle.iconImage = resources.get(ImageType.ICON).resourceEmail;
                    }
                    if (themeStyle.coverImage == null && resources.containsKey(ImageType.COVER_IMAGE)) {
                        themeStyle.coverImage = resources.get(ImageType.COVER_IMAGE).resourceEmail;
                    }
                    if (themeStyle.backgroundImage == null && resources.containsKey(ImageType.BACKGROUND)) {
                        themeStyle.backgroundImage = resources.get(ImageType.BACKGROUND).resourceEmail;
                    }
                }

                themeStyle.monthHeaderPosition = themeSettingStyle == null ? null : themeSettingStyle.monthHeaderPosition;
                themeStyle.backgroundAlpha = themeSettingStyle == null ? null : themeSettingStyle.backgroundAlpha;
                themeStyle.colorSetType = themeSettingStyle == null || themeSettingStyle.colorSet == null ? null : themeSettingStyle.colorSet.type;
                themeStyle.colorSetId = themeSettingStyle == null || themeSettingStyle.colorSet == null ? null : themeSettingStyle.colorSet.id;
                themeStyle.fontType = themeSettingStyle == null || themeSettingStyle.font == null ? null : themeSettingStyle.font.type;
                themeStyle.fontId = themeSettingStyle == null || themeSettingStyle.font == null ? null : themeSettingStyle.font.id;
                themeStyle.refill = themeSettingStyle == null ? null : themeSettingStyle.refill;
                themeStyle.diaryMode = TitleDisplayMode.valueOfSelf(themeSettingAppearance == null ? null : themeSettingAppearance.diary);
                themeStyle.photoMode = ImageDisplayMode.valueOfSelf(themeSettingAppearance == null ? null : themeSettingAppearance.photo);
                themeStyle.iconPosition = MonthHeaderPosition.valueOfSelf(themeSettingAppearance == null ? null : themeSettingAppearance.icon);

                return themeStyle;
            }
        }
        return null;
    }

    private void removePending(int position) {
        synchronized (queueLock) {
            pendingDraws.remove(position);
        }
    }

    @Override
    public void clear() {
        // clear, invalidateDraws, recycle and onRelease all evict both caches under cacheLock, so
        // an eviction cannot interleave with drawCell creating and putting a painter.
        synchronized (cacheLock) {
            styleCache.evictAll();
            painterCache.evictAll();
        }
        super.clear();
    }

    /** Forgets the measured sizes, so the next layoutFor computes the cell size again. */
    public void resetCellHeight() {
        viewHeight = 0;
        cellHeight = 0;
    }

    /** Drops the cached cell painters and styles, so every cell is drawn again. */
    public void invalidateDraws() {
        synchronized (cacheLock) {
            styleCache.evictAll();
            painterCache.evictAll();
        }
    }

    @Override
    public void recycle() {
        synchronized (cacheLock) {
            styleCache.evictAll();
            painterCache.evictAll();
        }
        super.recycle();
    }

    @Override
    public void onRelease() {
        synchronized (cacheLock) {
            styleCache.evictAll();
            painterCache.evictAll();
        }
        super.onRelease();
    }

    @Override
    public void initPage(Context context, MonthLayout pageLayout, Integer page, Integer subPage, Integer subMonth) {
        pageLayout.scaleFactor = ItemSize.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_text_size")).getScale();
        pageLayout.useMinimalLayout = isCompact;

        super.initPage(context, pageLayout, page, subPage, subMonth);

        // Each display flag is true only when the events map has a non-empty set under that
        // calendar's key pair; a missing key reads as off.
        Map<CalendarFilter, Set<CalendarInfo>> calendarSet = settings.getEvents(context);
        Set<CalendarInfo> rokuyoKeys = calendarSet.get(CalendarId.rokuyoCalendarId.toKeyPair());
        pageLayout.displayRokuyo = (rokuyoKeys != null && rokuyoKeys.size() > 0);
        Set<CalendarInfo> oldKeys = calendarSet.get(CalendarId.oldCalendarId.toKeyPair());
        pageLayout.displayOldCal = (oldKeys != null && oldKeys.size() > 0);
        Set<CalendarInfo> islamicKeys = calendarSet.get(CalendarId.islamicCalendarId.toKeyPair());
        pageLayout.displayIslamicCal = (islamicKeys != null && islamicKeys.size() > 0);
        Set<CalendarInfo> weekNumKeys = calendarSet.get(CalendarId.weekNumCalendarId.toKeyPair());
        pageLayout.displayWeekNumber = (weekNumKeys != null && weekNumKeys.size() > 0);
        Set<CalendarInfo> moonAgeKeys = calendarSet.get(CalendarId.moonAgeCalendarId.toKeyPair());
        pageLayout.displayMoonAge = (moonAgeKeys != null && moonAgeKeys.size() > 0);

        pageLayout.selectMode = GeneralPreferences.getInstance().getIntDefault("display_setting_event_count_view_mode", 0);
        pageLayout.rangeState = GeneralPreferences.getInstance().getIntDefault("display_setting_event_count_view_type", 1);

        // dayAlpha and overrideAlpha may be set here and then overwritten below, by the theme's
        // transparency properties and, for dayAlpha, by the main calendar's backgroundAlpha; the
        // last write wins.
        ThemeController themeController = ThemeManager.getInstance().getController();
        Integer alpha = themeController.getIdFor(getStateProvider(), page, subPage, subMonth);
        if (alpha != null) {
            pageLayout.dayAlpha = alpha;
            pageLayout.overrideAlpha = alpha;
        }

        CalendarSource calendarSource = null;
        // The active source is read only after the theme manager reports it loaded. A null source,
        // or one that is not a ThemeStyleSource, skips every property override.
        if (ThemeManager.getInstance().isLoaded()) {
            calendarSource = themeController.getActiveSource();
        }
        if (calendarSource instanceof ThemeStyleSource) {
            CalendarOptions prop = ((ThemeStyleSource) calendarSource).getProperties();
            if (prop != null) {
                if (prop.calendarBorderLine != null) pageLayout.showLabels = prop.calendarBorderLine;

                if (prop.cellSplit != null) pageLayout.hasSpacing = prop.cellSplit;
                if (prop.cellSplitBorderLine != null) pageLayout.hasRegularFont = prop.cellSplitBorderLine;
                if (prop.cellRound != null) pageLayout.isRightAligned = prop.cellRound;
                if (prop.cellNoEventTrans != null) pageLayout.highlightWeekend = prop.cellNoEventTrans;

                if (prop.startWeek != null) pageLayout.firstDayOfWeek = prop.startWeek;

                if (prop.barItem != null) pageLayout.weekOffset = prop.barItem;
                if (prop.barReverse != null) pageLayout.locked = prop.barReverse;

                // Percent values become 0–255 alpha. For example, 50 gives round(127.5) = 128 and
                // 100 gives 255, while the modulo keeps results below 256, so 101 gives 258 % 256
                // = 2.
                if (prop.lineTransparency != null) pageLayout.maxAlpha = java.lang.Math.round((255f * prop.lineTransparency) / 100f) % 256;
                if (prop.weekTitleTransparency != null) pageLayout.overrideAlpha = java.lang.Math.round((255f * prop.weekTitleTransparency) / 100f) % 256;
                if (prop.calendarTransparency != null) pageLayout.dayAlpha = java.lang.Math.round((255f * prop.calendarTransparency) / 100f) % 256;

                if (prop.dispEngInKanjiYM != null) pageLayout.hasWeekBar = prop.dispEngInKanjiYM;
                if (prop.dispEngInKanjiW != null) pageLayout.hasFooter = prop.dispEngInKanjiW;

                if (prop.calendarMargin != null) pageLayout.cacheable = prop.calendarMargin;

                if (prop.titleTextSizeRatio != null) pageLayout.fontScale = prop.titleTextSizeRatio;
                if (prop.iconSizeLevel != null) pageLayout.alphaOverride = prop.iconSizeLevel;
                if (prop.displayPresentMonthOnly != null) pageLayout.clickable = prop.displayPresentMonthOnly;
                if (prop.sectionTransparency != null) pageLayout.textSizeOverride = prop.sectionTransparency;
                if (prop.buttonTransparency != null) pageLayout.strokeOverride = prop.buttonTransparency;
            }
        }

        // The week-start preference is applied after the theme, so it always replaces
        // prop.startWeek; the stored value plus one is used, with SUNDAY when valueOfSelf yields
        // null.
        WeekDay weekStart = WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(context).value()));
        pageLayout.firstDayOfWeek = (weekStart == null ? WeekDay.SUNDAY : weekStart).value() + 1;

        // Set only when the preference key exists, as the inverse of its stored boolean; otherwise
        // the field keeps its earlier value.
        if (GeneralPreferences.getInstance().containsDefault("display_setting_calendar_out_of_month")) {
            pageLayout.showWeekNumbers = !GeneralPreferences.getInstance().getBooleanDefault("display_setting_calendar_out_of_month", true);
        }

        CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
        CalendarRenderer.CalendarStyle calendarStyle = loadCalendarStyle(context, mainCalendarId);
        if (calendarStyle != null) {
            pageLayout.timeZone = calendarStyle.timeZone;
            pageLayout.iconImage = calendarStyle.iconImage;
            pageLayout.coverImage = calendarStyle.coverImage;
            pageLayout.backgroundImage = calendarStyle.backgroundImage;
            pageLayout.monthHeaderPosition = calendarStyle.monthHeaderPosition;
            // Background alpha applies only when the style has a background or cover image, and
            // without the modulo used for theme values; for example, 40 gives round(102.0) = 102.
            if (!TextUtils.isEmpty(pageLayout.backgroundImage) || !TextUtils.isEmpty(pageLayout.coverImage)) {
                if (calendarStyle.backgroundAlpha != null) pageLayout.dayAlpha = java.lang.Math.round((255f * calendarStyle.backgroundAlpha) / 100f);
            }

            pageLayout.refill = calendarStyle.refill;
            pageLayout.displayStyle = calendarStyle.diaryMode;
            pageLayout.decorStyle = calendarStyle.photoMode;
            pageLayout.markerStyle = calendarStyle.iconPosition;
        }

        pageLayout.diaryMarkResource = R.drawable.ic_diary_mark;
        pageLayout.enableRange = GeneralPreferences.getInstance().getBooleanDefault("display_setting_calendar_display_event_image", true);
    }

    /**
     * Draws one month synchronously onto destination. The layout comes from the page cache or is
     * created, is re-initialised on every call, and is painted by a fresh MonthViewRenderer built
     * from the application context, background first.
     */
    public void renderTo(Context context, Canvas destination, int index, CalendarItem item, CalendarLayout layout) {
        MonthLayout pageLayout = getPage(item);
        if (pageLayout == null) {
            pageLayout = new MonthLayout();
        }
        initPage(context, pageLayout, item.getYear(), item.getMonth(), item.getTag());
        pageLayout.setMonth(item.getYear(), item.getMonth());

        CellRenderer pageDrawer = new MonthViewRenderer(context.getApplicationContext(), item, getHost());
        pageDrawer.drawCellBackground(destination, pageLayout, layout, true, null);
        pageDrawer.drawCell(destination, pageLayout, layout, true, null);
    }

    @Override
    public void layoutFor(Context context, int width, int height) {
        if (viewWidth == width && viewHeight == height && !isRangeChanged()) {
            return;
        }

        viewWidth = width;
        viewHeight = height;

        int orientation = context.getResources().getConfiguration().orientation;
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        boolean single = isCompactMode();

        int w, h;
        // The unit is a seventh of the width in portrait and of the height in landscape. Portrait
        // width 1080 with no fixed height gives unit ≈ 154.29, calendarHeight ≈ 128.06 and h =
        // round(6 · 154.29 + 128.06) = 1054. Landscape height 1080 gives w = round((1080 − 128.06)
        // / 6 · 7) = 1111. Compact mode keeps the full view size on that axis.
        float unit = (isPortrait ? width : height) / 7f;

        // A positive getPosition() value replaces 0.83 × unit as calendarHeight.
        int fixedHeight = getPosition();
        float calendarHeight = fixedHeight > 0 ? fixedHeight : unit * 0.83f;

        if (isPortrait) {
            w = width;
            h = single ? height : Math.round(unit * 6 + calendarHeight);
        } else {
            h = height;
            w = single ? width : Math.round((height - calendarHeight) / 6 * 7);
        }
        if (cellWidth != w || cellHeight != h || isRangeChanged()) {
            cellWidth = w;
            cellHeight = h;
            setRange(cellWidth, cellHeight);
        }
    }

    @Override
    public DateRange createRenderer(Context context) {
        // The range covers six weeks from firstJulianDay, ending one millisecond before the value
        // setTimeOfDay returns for day firstJulianDay + 42.
        TzDateTime firstDay = new TzDateTime();
        firstDay.setNow();
        Integer startJulianDay = getStartJulianDay(context);
        // With no selected item the range starts from today.
        int firstJulianDay = startJulianDay != null ? startJulianDay : DateTimeUtil.getTodayJulianDay();
        long firstMillis = firstDay.setTimeOfDay(firstJulianDay);
        long lastMillis = firstDay.setTimeOfDay(firstJulianDay + 6 * 7) - 1;
        return DateRanges.create(firstMillis, lastMillis);
    }

    /** 設定された週の開始曜日を基準に、表示中の日を含む週の最初の日のJulian Dayを返す */
    public Integer getStartJulianDay(Context context) {
        CalendarItem current = getSelectedItem();
        if (current == null) return null;
        // A stored value above zero is shifted by one into java.util.Calendar numbering, so 1
        // becomes 2 (MONDAY); zero or below means SUNDAY. For a Wednesday (4) with a Monday start,
        // the difference −2 moves back two days. With a Saturday start (7), the difference 3 moves
        // back 3 − 7 = −4 days, and a difference of zero keeps the date.
        int firstDayOfWeek = ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(context).value());
        firstDayOfWeek = firstDayOfWeek > 0 ? firstDayOfWeek + 1 : Calendar.SUNDAY;
        Calendar firstOfMonth = Calendar.getInstance();
        firstOfMonth.clear();
        firstOfMonth.set(current.getYear(), current.getMonth(), current.getDay(), 0, 0, 0);
        int dayOfWeek = firstDayOfWeek - firstOfMonth.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek < 0) {
            firstOfMonth.add(Calendar.DAY_OF_MONTH, dayOfWeek);
        }
        if (dayOfWeek > 0) {
            firstOfMonth.add(Calendar.DAY_OF_MONTH, dayOfWeek - 7);
        }
        return DateTimeUtil.getJulianDayOfCalendar(firstOfMonth);
    }

    public void setCompact(boolean isCompact) {
        // addFlag(1) is called only when that flag is not already set and the mode really changes;
        // the new value is stored either way.
        if (!hasFlag(1) && this.isCompact != isCompact) {
            addFlag(1);
        }
        this.isCompact = isCompact;
    }


    @Override
    public void drawPage(Context context, Canvas canvas, float position, CalendarItem item, CalendarRenderer.AnimationListener listener) {

        int cols = getStartIndex();
        int rows = getCount();
        if (cols == 0 || rows == 0) {
            return;
        }

        // The fractional part scaled by cols is the horizontal offset. Position 5.25 with cols
        // 1080 gives remain 0.25, diff 270, curr 5 and next 6, so page 5 shifts left by 270 and
        // page 6 is drawn at 1080 − 270 = 810.
        float remain = position % 1;
        float diff = (remain / (1f / cols));

        boolean isTransient = (remain != 0f);

        int next = (int) Math.ceil(position);
        int curr = (int) position;
        setScale(position);

        synchronized (queueLock) {
            cancelList.clear();
            for (Map.Entry<Integer, Future> e : pendingDraws.entrySet()) {
                int pos = e.getKey();

                // Only positions curr and curr + 1 keep their queued draws. Every other entry is
                // cancelled with interruption if still running, then removed; at curr 5, pending
                // draws for 4 or 7 are dropped.
                if (curr - 1 < pos && pos < curr + 2) {
                } else {
                    cancelList.add(e);
                }
            }

            for (Map.Entry<Integer, Future> e : cancelList) {
                int pos = e.getKey();
                Future f = e.getValue();
                if (!f.isDone() && !f.isCancelled()) {
                    if (BuildConfigReader.debug) Log.d("MonthlyRefill", "Cancel draw of queuing. pos : " + pos + "(" + (pos / 12) + "/" + (pos % 12 + 1) + ")");
                    f.cancel(true);
                }
                removePending(e.getKey());
            }
        }
        // The shared Paint and Matrix are reset at the start of each frame, so no state from an
        // earlier frame carries over.
        Paint paint = bitmapPaint;
        paint.reset();
        paint.setFlags(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        Matrix matrix = drawMatrix;
        matrix.reset();
        matrix.postTranslate(-diff, 0);

        TimeLogger.markInterval();
        PageBitmap prev = obtainCache(curr);
        // Read before drawCachedCell runs, so it reflects the cache state at the start of the
        // frame.
        boolean prevWasDirty = prev != null && !prev.isOpaque();
        PageBitmap currPageBitmap = drawCachedCell(context, canvas, paint, matrix, curr, position, item, listener);
        boolean currWasProcessing = !currPageBitmap.isFinished();
        // At rest, renderTo draws the layout over the bitmap, but only when a layout is set and
        // the page is not marked animating by drawCell's startAnimation.
        if (!isTransient) {
            if (layout != null && !currPageBitmap.isAnimating()) {
                renderTo(context, canvas, curr, item, layout);
            }
        }

        boolean specialWasProcessing = false;
        // During a swipe the next page is drawn for a MonthItem built from its month index, offset
        // by cols − diff.
        if (isTransient && curr != next) {
            matrix.reset();
            matrix.postTranslate(cols - diff, 0);
            PageBitmap specialPageBitmap = drawCachedCell(context, canvas, paint, matrix, next, position, MonthItem.fromMonthIndex(next), listener);
            specialWasProcessing = !specialPageBitmap.isFinished();
        }
        // Operators bind as (!isTransient && prevWasDirty) || currWasProcessing || (isTransient &&
        // specialWasProcessing); onAnimationStart gets 300 while either page is still being drawn,
        // else 150.
        if (!isTransient && prevWasDirty || currWasProcessing || isTransient && specialWasProcessing) {
            listener.onAnimationStart(this, position, currWasProcessing || specialWasProcessing ? 300L : 150L);
        }
    }

    private void queueDraw(CalendarItem item, Future future) {
        putPending(item.getPosition(), future);
    }

    /**
     * Only forgets the Future; unlike drawPage, it does not cancel it.
     */
    final void cancelPending(CalendarItem item) {
        removePending(item.getPosition());
    }

    @Override
    public boolean hasPendingUpdate() {
        return true;
    }

    @Override
    protected void onRangeChanged(int oldWidth, int oldHeight, int width, int height) {
        reset();
    }

    @Override
    public ViewType getStateProvider() {
        return ViewType.MONTHLY;
    }

    public boolean isCompactMode() {
        return isCompact;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setLayout(CalendarLayout layout) {
        this.layout = layout;
    }
}
