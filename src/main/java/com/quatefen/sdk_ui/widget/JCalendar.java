/*
 * A month-grid calendar view that builds a layout for one month, draws it, and turns touches into
 * day-cell or header callbacks. Drawing runs either directly on the UI thread or through a bitmap
 * that a background executor renders. Display options set through the setters are copied into a
 * MonthLayout, which is built per page and kept in a three-entry LRU cache. Changing an option
 * evicts that cache, so the next draw rebuilds the layout. When an executor is set, onDraw copies
 * the last finished bitmap from RenderCache or draws a quick placeholder, then queues a background
 * pass that reports back through the main-thread Handler as an invalidate or redraw message. The
 * overridden invalidate drops cached layouts and marks the bitmap stale, while invalidateView only
 * repaints.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import app.astro.ChangeListener;

import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;
import app.calendar.view2.DayColorResolver;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventListCache;
import app.effect.MonthViewRenderer;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ParcelUtils;
import app.util.TzDateTime;
import db.WeekDay;

/**
 * Acts as its own theme ChangeListener so theme changes rebuild every page, as the
 * Handler.Callback for messages posted by background renders, as the OnClickListener for
 * whole-view clicks, and as the gesture listener that maps single taps to header or day callbacks.
 */
public class JCalendar extends View implements ChangeListener, Handler.Callback, View.OnClickListener, GestureDetector.OnGestureListener {
    private static final String TAG = JCalendar.class.getSimpleName();

    /**
     * Bound to the main looper with this view as its callback, so a worker thread can ask for a
     * repaint without touching the view directly.
     */
    private final Handler mainHandler;

    /**
     * currentPage is the month on screen; lastDrawPage is set by the background pass after it
     * renders a page. The worker reads them only through the synchronized accessors.
     */
    private CalendarItem currentPage, lastDrawPage;
    private boolean displayRokuyo = false;
    private boolean displayOldCal = false;
    private boolean displayIslamicCal = false;
    private boolean displayWeekNumber = false;
    private boolean displayMoonAge = false;
    private boolean displayEventDetail = false;
    /**
     * null means "not set": displayIconAndMark null leaves enableHighlight as initWithDefaults
     * left it, and displayEventImage null makes enableRange follow displayEventDetail.
     */
    private Boolean displayIconAndMark = null;
    private Boolean displayEventImage = null;
    /**
     * null makes configurePage fall back to WeekDay.SUNDAY.
     */
    private WeekDay startDayOfWeek = null;
    /**
     * -1 is the unset value for both; SavedState also reads -1 when none was stored. They are
     * passed unchanged to initWithDefaults.
     */
    private int paddingWidth = -1, paddingHeight = -1;
    private Float textScale = null;
    private boolean displayOutOfMonth = true;
    private int eventCountViewMode = 0;
    private int eventCountViewType = 0;
    private int eventColorType = 0;
    private int calendarCellSizeType = 0;

    // 幅または高さが固定されたレイアウトで、最後に処理したサイズ
    private Integer cachedWidth = null;
    private Integer cachedHeight = null;

    /**
     * Keyed by CalendarItem.getPosition() and sized to three layouts; every display setter empties
     * it so stale layouts are never drawn.
     */
    private final LruCache<Integer, MonthLayout> pageCache;

    /**
     * 現在ページのレンダラに対する描画結果キャッシュ
     */
    private RenderCache renderCache = null;

    /**
     * Created lazily in onDraw from currentPage and eventListLoader; set to null whenever either
     * changes so the next draw builds a matching one.
     */
    private MonthViewRenderer pageRenderer = null;
    private final GestureDetector gestureDetector;
    /**
     * null selects the synchronous drawing path in onDraw; non-null selects the cached bitmap path
     * with background rendering.
     */
    private ExecutorService executorService = null;
    private EventListCache eventListLoader = null;

    /**
     * 選択日
     */
    private CalendarLayout selectedDay = null;

    /**
     * リスナ
     */
    private CalendarSelectionListener calendarSelectionListener = null;

    /**
     * When set, onDraw overlays all days using its current emphasis value after the page is drawn.
     */
    private EmphasisListener emphasisListener = null;

    /**
     * Only stored; setting it triggers a full invalidate.
     */
    private DrawCacheListener drawCacheListener = null;

    public JCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mainHandler = new Handler(Looper.getMainLooper(), this);
        // LruCache calls entryRemoved on eviction, on replacement by put and for each entry during
        // evictAll. Clearing the old layout's dayMarkers frees the per-day event data held by
        // layouts that are no longer cached.
        this.pageCache = new LruCache<Integer, MonthLayout>(3) {
            @Override
            protected void entryRemoved(boolean evicted, Integer key, MonthLayout oldValue, MonthLayout newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (BuildConfigReader.DEBUG) {
                    Log.d(TAG, String.format("entryRemoved : %s : 0x%08x",
                            new TzDateTime(MonthItem.fromMonthIndex(key).toJulianDay()).formatIso(true),
                            JCalendar.this.hashCode()));
                }
                if (oldValue != null && oldValue.dayMarkers != null) {
                    oldValue.dayMarkers.clear();
                }
            }
        };
        this.gestureDetector = new GestureDetector(context, this);
        setOnClickListener(this);
    }

    // ------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------

    private synchronized CalendarItem getCurrentPageInfo() {
        return currentPage;
    }

    private synchronized CalendarItem getLastDrawPageInfo() {
        return lastDrawPage;
    }

    /**
     * Size hook used when the background pass allocates the cache bitmap; subclasses may return a
     * size other than the view's.
     */
    protected int getCalendarHeight() {
        return getHeight();
    }

    protected int getCalendarWidth() {
        return getWidth();
    }

    /**
     * Draws one frame on the cached path: copies the finished bitmap if there is one, otherwise
     * paints a direct placeholder, and in either case offers the page to renderInBackground, which
     * does nothing unless the cache is marked stale.
     */
    private void drawWithCache(Canvas canvas, CalendarItem page, MonthViewRenderer pageRenderer, MonthLayout layout, ExecutorService executorService) {
        // 描画用キャッシュを取得
        RenderCache rc = this.renderCache;
        // Double-checked creation under the view's monitor, since onSizeChanged,
        // onDetachedFromWindow and recycleCache replace the field with null under the same lock.
        if(rc == null) {
            // キャッシュがnull（onSizeChangedなどでnullとなる）場合は作成する
            synchronized (this) {
                rc = this.renderCache;
                if (rc == null) {
                    rc = new RenderCache();
                    this.renderCache = rc;
                }
            }
        }

        // キャッシュがあるか？
        boolean isDrawDone = false;
        // The unlocked check avoids taking the lock when there is nothing to copy; the check is
        // repeated under bitmapLock because the worker assigns the bitmap under that lock.
        if(rc.drawDone && rc.bitmap != null && !rc.bitmap.isRecycled()) {
            synchronized (rc.bitmapLock) {
                if (rc.bitmap != null && !rc.bitmap.isRecycled()) {
                    // キャッシュからの転写
                    Paint paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    // Identity matrix: the bitmap is the view's own size, so it is drawn at the
                    // origin without scaling.
                    Matrix m = new Matrix();
                    canvas.drawBitmap(rc.bitmap, m, paint);
                    isDrawDone = true;
                }
            }
        }

        if (!isDrawDone) {
            // 描画完了されていない場合の処理
            MonthViewRenderer renderer = new MonthViewRenderer(getContext(), page, null);
            try {
                // アイコンと日付のみをとりあえず描画
                // The days are drawn only once their map is expanded, so the first frame expands it here.
                pageRenderer.expandEventCache(layout, false);
                // Placeholder pass with a renderer built with no event loader, so the first frame
                // is not blank while the full render runs on the executor.
                renderer.drawIcon(canvas, layout);
                renderer.drawBody(canvas, layout);
            } catch (InterruptedException e) {
            }
        }

        // レンダリングを実行
        renderInBackground(page, pageRenderer, layout, rc, executorService);
    }

    /**
     * 裏で実データのレンダリングを行う
     *
     * @param layout 描画対象のページレイアウト
     * @param rc レンダリングキャッシュ
     */
    private void renderInBackground(CalendarItem page, MonthViewRenderer pageRenderer, MonthLayout layout, RenderCache rc, ExecutorService executorService) {
        var needsRedraw = rc.needsRedraw();
        if (!needsRedraw) {
            return; // 何もすることはない
        } else {
            // 再描画が必要な場合 --- バックグランド処理を行う
            executorService.execute(new Runnable() {
                final WeakReference<JCalendar> calendarRef = new WeakReference<JCalendar>(JCalendar.this);
                final WeakReference<MonthViewRenderer> rendererRef = new WeakReference<MonthViewRenderer>(pageRenderer);
                final WeakReference<MonthLayout> layoutRef = new WeakReference<MonthLayout>(layout);
                final WeakReference<RenderCache> cacheRef = new WeakReference<RenderCache>(rc);
                final WeakReference<Handler> handlerRef = new WeakReference<Handler>(mainHandler);

                @Override
                public void run() {
                    JCalendar parent = calendarRef.get();
                    if (parent == null) return; // 親が解放されている場合はやらない
                    // Skips the work if the user switched months before the job ran; the newer
                    // page's own onDraw queues its own pass.
                    if (!CompareUtils.objectsEqual(page, parent.getCurrentPageInfo())) return; // 対象ページが現在ページと異なる場合、処理を実行しない

                    var renderer = rendererRef.get();
                    var pageLayout = layoutRef.get();
                    var cache = cacheRef.get();
                    if (cache == null || pageLayout == null || renderer == null) return;
                    // The bitmap is created lazily at the view's current size. onSizeChanged
                    // discards the whole RenderCache, so a resized view always gets a fresh
                    // bitmap.
                    if (cache.bitmap == null || cache.bitmap.isRecycled()) {
                        synchronized (cache.bitmapLock) {
                            if (cache.bitmap == null || cache.bitmap.isRecycled()) {
                                cache.bitmap = Bitmap.createBitmap(parent.getCalendarWidth(), parent.getCalendarHeight(), Bitmap.Config.ARGB_8888);
                            }
                        }
                    }
                    boolean scheduleRetry = false;
                    // The cache is marked up to date before drawing, so an invalidate that calls
                    // markNeedsRedraw during this pass leaves the flag set and the next onDraw
                    // queues another pass. startDrawing clears drawDone so onDraw will not copy a
                    // half-drawn bitmap.
                    synchronized (cache.bitmapLock) {
                        // 重ね掛けのために先にマークしておく
                        cache.markUpToDate();
                        cache.startDrawing();
                    }

                    try {
                        // drawLock serializes passes so two workers never share the renderer and
                        // the bitmap at once.
                        synchronized (cache.drawLock) {
                            // 再描画ロック
                            renderer.reset();

                            // 描画処理
                            var cacheReady = false;
                            try {
                                // 描画対象セルに対するイベント情報取得を行う
                                cacheReady = renderer.expandEventCache(pageLayout, false);
                            } catch (InterruptedException e) {
                            }
                            // The bitmap may have been recycled by onDetachedFromWindow or
                            // onSizeChanged while events loaded; the finally block still runs
                            // finishDrawing on this early return.
                            if (cache.bitmap == null || cache.bitmap.isRecycled()) return;
                            Canvas renderCanvas = new Canvas(cache.bitmap);
                            // Clears to transparent first so pixels from the previous pass do not
                            // show through cells drawn this time.
                            renderCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            parent.drawPageContent(renderCanvas, renderer, pageLayout);

                            // An incomplete pass, where the renderer still reports cells
                            // outstanding or the event cache is not ready, re-marks the cache
                            // stale so a later onDraw queues another pass.
                            if (!renderer.isClean() || !cacheReady) {
                                synchronized (cache.bitmapLock) {
                                    // 描画未完了セルがあった場合は再描画スケジュールを立てる
                                    cache.markNeedsRedraw();
                                    scheduleRetry = true;
                                }
                            }
                            // 最後に描画したページのマーク
                            parent.setLastDrawPageInfo(page);
                        }
                    } finally {
                        // Runs even on the early return or an exception, so drawing never stays
                        // stuck and drawDone becomes true.
                        synchronized (cache.bitmapLock) {
                            // 重ね掛けのためにマークを外しておく
                            cache.finishDrawing();
                        }
                    }

                    var handler = handlerRef.get();
                    if (handler == null) return;
                    // Any pending invalidate or redraw message is removed first so only the newest
                    // request is left. On retry, MSGID_INVALIDATE after 300 ms repaints with the
                    // partial bitmap, and that onDraw queues another pass because needsRedraw is
                    // set.
                    if (scheduleRetry) {
                        Message msg = handler.obtainMessage(MSGID_INVALIDATE, currentPage);
                        handler.removeMessages(MSGID_INVALIDATE);
                        handler.removeMessages(MSGID_REDRAW);
                        handler.sendMessageDelayed(msg, 300L); // 300ミリ秒後にリトライ
                    } else {
                        // 再描画する
                        Message msg = handler.obtainMessage(MSGID_REDRAW, currentPage);
                        handler.removeMessages(MSGID_INVALIDATE);
                        handler.removeMessages(MSGID_REDRAW);
                        handler.sendMessage(msg);
                    }
                }
            });

            return;
        }
    }

    /**
     * Everything at or above the sum of top and bottom padding counts as header. Example: top 40
     * and bottom 20 make any y up to 60 a header tap.
     */
    private boolean isInHeader(float x, float y) {
        if (currentPage == null) {
            return false;
        }
        MonthLayout layout = getCachedPage(currentPage);
        if (layout == null) {
            return false;
        }
        return y <= layout.getTopPadding() + layout.getBottomPadding();
    }

    /**
     * Maps a point to a grid cell; returns null in the header band or when the current page has no
     * cached layout yet.
     */
    private CalendarLayout getDayAt(float x, float y) {
        if (currentPage == null) {
            return null;
        }
        MonthLayout layout = getCachedPage(currentPage);
        if (layout == null) {
            return null;
        }
        float paddingHeight = layout.getTopPadding() + layout.getBottomPadding();
        if (y <= paddingHeight) {
            // ヘッダーフッター領域
            return null;
        }

        // カレンダー領域
        int column = ((layout.isRtl) ? layout.columnCount - (int) Math.floor(x / layout.columnWidth) - 1 : ((int) Math.floor(x / layout.columnWidth)));
        // Example: padding band 40, cellHeight 80 and y 200 give (200 - 40) / 80 = 2, the third
        // row.
        int row = (int) Math.floor((y - paddingHeight) / layout.cellHeight);

        return new CalendarLayout(column, row);
    }

    /**
     * Returns the julian day of the cell under the point via layout.julianOfCell, or null when no
     * cell is hit.
     */
    private Integer getPositionAt(float x, float y) {
        if (currentPage == null) {
            return null;
        }
        MonthLayout layout = getCachedPage(currentPage);
        if (layout == null) {
            return null;
        }
        CalendarLayout position = getDayAt(x, y);
        if (position != null) {
            return layout.julianOfCell(position);
        } else {
            return null;
        }
    }

    private synchronized void setLastDrawPageInfo(CalendarItem page) {
        this.lastDrawPage = page;
    }

    /**
     * Message codes posted to mainHandler: INVALIDATE only repaints; REDRAW repaints and may fade
     * in.
     */
    private static final int MSGID_INVALIDATE = 1;
    private static final int MSGID_REDRAW     = 2;
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSGID_INVALIDATE:
                if (msg.obj instanceof CalendarItem) {
                    invalidateView();
                }
                return true;
            case MSGID_REDRAW:
                if (msg.obj instanceof CalendarItem) {
                    invalidateView();
                    // The fade from 30% to full opacity over 100 ms runs only if the message's
                    // page is still on screen.
                    if (CompareUtils.objectsEqual((CalendarItem) msg.obj, getCurrentPageInfo())) {
                        AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
                        aa.setDuration(100);
                        startAnimation(aa);
                    }
                    return false;
                }
                return false;
            default:
                return false;
        }
    }

    @Deprecated
    public void recycleCache() {
        if(renderCache != null) {
            synchronized(this) {
                var rc = renderCache;
                if (rc != null) rc.recycleBitmap();
                renderCache = null;
            }
        }
        this.invalidate();
    }

    @Override
    public void invalidate() {
        synchronized (this) {
            evictAllPages();
            var rc = renderCache;
            if (rc != null) {
                synchronized (rc.bitmapLock) {
                    rc.markNeedsRedraw();
                }
            }
        }
        super.invalidate();
    }

    /**
     * Shared by the synchronous path and the background pass; subclasses can override it to change
     * what a page contains.
     */
    protected void drawPageContent(Canvas canvas, MonthViewRenderer renderer, MonthLayout layout) {
        try {
            renderer.drawIcon(canvas, layout);
            renderer.drawBody(canvas, layout);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onClick(View v) {
        if(currentPage == null) return;
        if(calendarSelectionListener != null) {
            calendarSelectionListener.onMonthHeaderClick(currentPage.getYear(), currentPage.getMonth());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(renderCache != null) {
            synchronized(this) {
                var rc = renderCache;
                if (rc != null) rc.recycleBitmap();
                renderCache = null;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CalendarItem page = currentPage;
        if(page == null) {
            return;
        }

        MonthViewRenderer pageRenderer = this.pageRenderer;
        // Double-checked under the view's monitor because setEventListLoader and setYearMonth
        // clear this field from other code paths under the same lock.
        if(pageRenderer == null) {
            synchronized(this) {
                pageRenderer = this.pageRenderer;
                if(pageRenderer == null) {
                    pageRenderer = new MonthViewRenderer(getContext(), page, eventListLoader);
                    this.pageRenderer = pageRenderer;
                }
            }
        }

        MonthLayout layout = getCachedPage(page);
        // A missing layout is built at the canvas size and cached. The lookup is repeated under
        // the lock so two callers do not both build one.
        if(layout == null) {
            synchronized(this) {
                // Refetch after locking
                layout = getCachedPage(page);
                if(layout == null) {
                    layout = new MonthLayout();
                    initPage(getContext(), layout, canvas.getWidth(), canvas.getHeight());
                    cachePage(page, layout);
                }
            }
        }
        // setMonth runs on every draw, including for a layout taken from the cache.
        layout.setMonth(page.getYear(), page.getMonth());

        if (executorService == null) {
            // 同期描画処理
            pageRenderer.reset();
            drawPageContent(canvas, pageRenderer, layout);
            if (!pageRenderer.isClean()) {
                scheduleRedraw(300L);
            }
        } else {
            // 非同期描画処理(キャッシュも行う)
            drawWithCache(canvas, page, pageRenderer, layout, executorService);
        }

        // 選択日の描画
        if (this.selectedDay != null) {
            // The pressed cell is redrawn on top of the page using its events from dayMarkers,
            // keyed by the cell's julian day.
            DayEvents events = layout.dayMarkers == null ? null : layout.dayMarkers.get(layout.julianOfCell(this.selectedDay));
            if (events != null) {
                pageRenderer.drawCellBackground(canvas, layout, this.selectedDay, true, events);
                pageRenderer.drawCell(canvas, layout, this.selectedDay, true, events);
            } else {
                // The cell's events are not loaded yet, so another repaint is tried in 300 ms
                // instead of drawing an empty highlight.
                scheduleRedraw(300L);
            }

        }

        // Emphasis
        if (emphasisListener != null) {
            // The emphasis overlay is drawn last, above the page and the pressed cell.
            pageRenderer.drawAllDays(canvas, layout, emphasisListener.getEmphasisValue());
        }
    }

    /**
     * Repaint only: calls the framework's invalidate directly, skipping this class's override, so
     * cached layouts and the bitmap are kept.
     */
    protected void invalidateView() {
        super.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if(lp != null) {
                if (lp.width == ViewGroup.LayoutParams.FILL_PARENT &&
                        lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // 幅に合わせた高さにする
                    int width = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                    // With full width and wrap height, the height spec is built from the measured
                    // width, giving a square view; the branch below does the same from the height.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMeasureSpec);
                } else if(lp.width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                        lp.height == ViewGroup.LayoutParams.FILL_PARENT) {
                    // 高さに合わせた幅にする
                    int height = View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(height, heightMeasureSpec);
                }
            }
        } finally {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        if(s.year != null && s.month != null) {
            currentPage = new MonthItem(s.year, s.month);
        } else {
            currentPage = null;
        }
        // Dropped so onDraw builds a renderer for the restored page.
        pageRenderer = null;

        this.displayRokuyo = s.displayRokuyo;
        this.displayOldCal = s.displayOldCal;
        this.displayIslamicCal = s.displayIslamicCal;
        this.displayWeekNumber = s.displayWeekNumber;
        this.displayMoonAge = s.displayMoonAge;
        this.displayEventDetail = s.displayEventDetail;
        this.displayIconAndMark = s.displayIconAndMark;
        this.displayEventImage = s.displayEventImage;
        this.startDayOfWeek = s.startDayOfWeek;
        this.paddingWidth = s.paddingWidth;
        this.paddingHeight = s.paddingHeight;
        this.textScale = s.textScale;
        this.eventCountViewMode = s.eventCountViewMode;
        this.eventCountViewType = s.eventCountViewType;
        this.eventColorType = s.eventColorType;
        this.calendarCellSizeType = s.calendarCellSizeType;
        this.displayOutOfMonth = s.displayOutOfMonth;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only month-based pages keep their year and month; any other page is saved as null and
        // restores with no page shown.
        ss.year = currentPage != null && currentPage.isMonthBased() ? currentPage.getYear() : null;
        ss.month = currentPage != null && currentPage.isMonthBased() ? currentPage.getMonth() : null;

        ss.displayRokuyo = this.displayRokuyo;
        ss.displayOldCal = this.displayOldCal;
        ss.displayIslamicCal = this.displayIslamicCal;
        ss.displayWeekNumber = this.displayWeekNumber;
        ss.displayMoonAge = this.displayMoonAge;
        ss.displayEventDetail = this.displayEventDetail;
        ss.displayIconAndMark = this.displayIconAndMark;
        ss.displayEventImage = this.displayEventImage;
        ss.startDayOfWeek = this.startDayOfWeek;
        ss.paddingWidth = this.paddingWidth;
        ss.paddingHeight = this.paddingHeight;
        ss.textScale = this.textScale;
        ss.displayOutOfMonth = this.displayOutOfMonth;
        ss.eventCountViewMode = this.eventCountViewMode;
        ss.eventCountViewType = this.eventCountViewType;
        ss.eventColorType = this.eventColorType;
        ss.calendarCellSizeType = this.calendarCellSizeType;

        return ss;
    }

    /**
     * Parcelable form of the view's state. Its fields mirror the view's display options.
     */
    protected static class SavedState extends ViewSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public Integer year;
        public Integer month;
        public boolean displayRokuyo;
        public boolean displayOldCal;
        public boolean displayIslamicCal;
        public boolean displayWeekNumber;
        public boolean displayMoonAge;
        public boolean displayEventDetail;
        public Boolean displayIconAndMark;
        public Boolean displayEventImage;
        public WeekDay startDayOfWeek;
        public int paddingWidth;
        public int paddingHeight;
        public Float textScale;
        public int eventCountViewMode;
        public int eventCountViewType;
        public int eventColorType;
        public int calendarCellSizeType;
        public boolean displayOutOfMonth;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        protected void readExtra(Parcel in) {
            year = ParcelUtils.readIntegerObject(in);
            month = ParcelUtils.readIntegerObject(in);
            displayRokuyo = ParcelUtils.readBoolean(in, false);
            displayOldCal = ParcelUtils.readBoolean(in, false);
            displayIslamicCal = ParcelUtils.readBoolean(in, false);
            displayWeekNumber = ParcelUtils.readBoolean(in, false);
            displayMoonAge = ParcelUtils.readBoolean(in, false);
            displayEventDetail = ParcelUtils.readBoolean(in, false);
            displayIconAndMark = ParcelUtils.readBooleanObject(in);
            displayEventImage = ParcelUtils.readBooleanObject(in);
            // The start day is stored as its WeekDay.value(), or as null when unset, and mapped
            // back with valueOfSelf.
            startDayOfWeek = WeekDay.valueOfSelf(ParcelUtils.readIntegerObject(in));
            paddingWidth = ParcelUtils.readIntOrDefault(in, -1);
            paddingHeight = ParcelUtils.readIntOrDefault(in, -1);
            textScale = ParcelUtils.readFloatObject(in);
            eventCountViewMode = ParcelUtils.readIntOrDefault(in, 0);
            eventCountViewType = ParcelUtils.readIntOrDefault(in, 0);
            eventColorType = ParcelUtils.readIntOrDefault(in, 0);
            calendarCellSizeType = ParcelUtils.readIntOrDefault(in, 0);
            displayOutOfMonth = ParcelUtils.readBoolean(in, true);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeIntegerObject(out, year);
            ParcelUtils.writeIntegerObject(out, month);
            ParcelUtils.writeBooleanObject(out, displayRokuyo);
            ParcelUtils.writeBooleanObject(out, displayOldCal);
            ParcelUtils.writeBooleanObject(out, displayIslamicCal);
            ParcelUtils.writeBooleanObject(out, displayWeekNumber);
            ParcelUtils.writeBooleanObject(out, displayMoonAge);
            ParcelUtils.writeBooleanObject(out, displayEventDetail);
            ParcelUtils.writeBooleanObject(out, displayIconAndMark);
            ParcelUtils.writeBooleanObject(out, displayEventImage);
            ParcelUtils.writeIntegerObject(out, startDayOfWeek == null ? null : startDayOfWeek.value());
            ParcelUtils.writeIntegerObject(out, paddingWidth);
            ParcelUtils.writeIntegerObject(out, paddingHeight);
            ParcelUtils.writeFloatObject(out, textScale);
            ParcelUtils.writeIntegerObject(out, eventCountViewMode);
            ParcelUtils.writeIntegerObject(out, eventCountViewType);
            ParcelUtils.writeIntegerObject(out, eventColorType);
            ParcelUtils.writeIntegerObject(out, calendarCellSizeType);
            ParcelUtils.writeBooleanObject(out, displayOutOfMonth);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
    }

    public static interface CalendarSelectionListener {

        /**
         * カレンダーセルをクリックしたときに呼び出される
         */
        public boolean onDayCellClick(int year, int month, int day);

        /**
         * カレンダーをクリックしたときに呼び出される
         */
        public void onMonthHeaderClick(int year, int month);

        /**
         * カレンダーヘッダーをクリック（単押し）したときに呼び出される
         */
        public boolean onMonthHeaderTap(int year, int month);
    }

    /**
     * 描画キャッシュ用リスナ
     */
    public static interface DrawCacheListener {
    }

    /**
     * 日付エンファシス変化検知用リスナ
     */
    public static interface EmphasisListener {

        /**
         * 現在のエンファシス値を返す
         */
        Integer getEmphasisValue();
    }

    /**
     * Per-view render state for the background path: the bitmap the worker draws into and three
     * flags that tell onDraw whether to copy it and whether to queue another pass.
     */
    protected class RenderCache {

        /**
         * Guards bitmap and the three flags between the UI thread and the worker.
         */
        public final Object bitmapLock = new Object();

        public Bitmap bitmap;

        /**
         * 描画ロック
         */
        public final Object drawLock = new Object();

        /**
         * True while a background pass is drawing into the bitmap.
         */
        private boolean drawing = false;

        /**
         * True once a pass has finished; onDraw copies the bitmap only when this is set.
         */
        private boolean drawDone = false;

        /**
         * 再描画の必要がある場合にtrue
         */
        private boolean needsRedraw = true;

        public RenderCache() {
            reset();
        }

        public void finishDrawing() {
            drawing = false;
            drawDone = true;
        }

        /**
         * Idempotent: recycles only a live bitmap and always leaves the field null, so the next
         * pass allocates a new one.
         */
        public void recycleBitmap() {
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        public void reset() {
            drawing = false;
            drawDone = false;
            needsRedraw = true;
        }

        public void startDrawing() {
            drawing = true;
            drawDone = false;
        }

        public void markUpToDate() {
            needsRedraw = false;
        }

        public boolean needsRedraw() {
            return needsRedraw;
        }

        public void markNeedsRedraw() {
            needsRedraw = true;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(calendarSelectionListener == null) {
            return false;
        }

        float x = e.getX();
        float y = e.getY();
        if(isInHeader(x, y)) {
            CalendarItem page = currentPage;
            if (page != null) {
                if(BuildConfigReader.DEBUG) {
                    Log.d(TAG, String.format("onCalendarHeaderClick : y=%d, m=%d", page.getYear(), page.getMonth() + 1));
                }
                return calendarSelectionListener.onMonthHeaderTap(page.getYear(), page.getMonth());
            }
        } else {
            Integer dayVal = getPositionAt(x, y);
            if (dayVal != null) {
                // TzDateTime built from the julian day supplies the year, month and day passed to
                // the listener.
                TzDateTime day = new TzDateTime(dayVal);
                if(BuildConfigReader.DEBUG) {
                    Log.d(TAG, String.format("onCalendarCellClick : %s", day));
                }
                return calendarSelectionListener.onDayCellClick(day.year, day.month, day.day);
            }
        }

        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        boolean recycle = true;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if(lp != null) {
            if(lp.width == ViewGroup.LayoutParams.FILL_PARENT && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Example: with full width and wrap height, a change from 1080x900 to 1080x1080
                // keeps the cache because the width matched cachedWidth; a new width is remembered
                // and forces the rebuild.
                if(cachedWidth != null && cachedWidth.equals(w)) {
                    recycle = false;
                } else {
                    cachedWidth = w;
                }
            } else if(lp.width == ViewGroup.LayoutParams.WRAP_CONTENT && lp.height == ViewGroup.LayoutParams.FILL_PARENT) {
                if(cachedHeight != null && cachedHeight.equals(h)) {
                    recycle = false;
                } else {
                    cachedHeight = h;
                }
            }
        }

        if(recycle) {
            synchronized(this) {
                if(renderCache != null) renderCache.recycleBitmap();
                renderCache = null;
            }
            // The full invalidate also evicts cached layouts, so pages are laid out again at the
            // new size.
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        try {
            if(action == MotionEvent.ACTION_DOWN) {
                CalendarLayout to = getDayAt(event.getX(), event.getY());
                if (!CompareUtils.objectsEqual(this.selectedDay, to)) {
                    this.selectedDay = to;
                    invalidateView();
                }
            } else if(action == MotionEvent.ACTION_MOVE) {
                // Moving off the pressed cell clears the highlight, so dragging does not leave a
                // cell marked.
                if (this.selectedDay != null && !CompareUtils.objectsEqual(this.selectedDay, getDayAt(event.getX(), event.getY()))) {
                    this.selectedDay = null;
                    invalidateView();
                }
            }
            if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
                return true;
            } else {
                return super.onTouchEvent(event);
            }
        } finally {
            // The finally block clears the highlight on up or cancel even if a listener called
            // during the gesture throws.
            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                this.selectedDay = null;
                invalidateView();
            }
        }
    }

    /**
     * ページ描画のセットを行う
     */
    protected void configurePage(Context context, MonthLayout layout, int width, int height, int paddingWidthSp, int paddingHeightSp) {
        ThemeController tc = ThemeManager.getInstance().getController();
        layout.initWithDefaults(context, width, height, 0, paddingWidthSp, paddingHeightSp, textScale, this.calendarCellSizeType);
        layout.labelFormat = tc.getFontSet();

        // Colors
        layout.colorScheme = ThemeManager.getInstance().getTheme();
        // One DayColorResolver instance serves as both dateRange and dayStyler.
        layout.dateRange = layout.dayStyler = new DayColorResolver(tc, layout.colorScheme);

        // Features
        layout.enableMarks = this.displayEventDetail;
        if(this.displayIconAndMark != null) layout.enableHighlight = this.displayIconAndMark;
        if(this.displayEventImage != null) {
            layout.enableRange = this.displayEventImage;
        } else {
            layout.enableRange = this.displayEventDetail;
        }
        layout.displayRokuyo = this.displayRokuyo;
        layout.displayOldCal = this.displayOldCal;
        layout.displayIslamicCal = this.displayIslamicCal;
        layout.displayWeekNumber = this.displayWeekNumber;
        layout.displayMoonAge = this.displayMoonAge;
        layout.selectMode = this.eventCountViewMode;
        layout.rangeState = this.eventCountViewType;
        layout.hoverIndex = this.eventColorType;
        layout.scaleMode = this.calendarCellSizeType;
        // enlargeSelected is the inverse of displayEventDetail.
        layout.enlargeSelected = !this.displayEventDetail;
        // The layout's first weekday is WeekDay.value() plus one, with SUNDAY used when no start
        // day was set.
        if(this.startDayOfWeek == null) {
            layout.firstDayOfWeek = WeekDay.SUNDAY.value() + 1;
        } else {
            layout.firstDayOfWeek = this.startDayOfWeek.value() + 1;
        }

        Integer alt = tc.getDefaultId();
        if(alt != null) {
            layout.dayAlpha = alt;
            int s = alt;
            if(s <= 0) s = 0;
            else s = Math.min(255 - (255 - s) / 2 + 32, 255);
            layout.maxAlpha = s;
            layout.overrideAlpha = alt;
        }

        // showWeekNumbers is set to the inverse of displayOutOfMonth.
        layout.showWeekNumbers = !this.displayOutOfMonth;
    }

    /**
     * 描画セットアップを行う
     * @param page ページレイアウト
     * @param width ページ全体幅
     * @param height ページ全体高さ
     */
    protected void initPage(Context context, MonthLayout page, int width, int height) {
        // Uses the stored padding values; subclasses can override this to pass other padding to
        // configurePage.
        configurePage(context, page, width, height, this.paddingWidth, this.paddingHeight);
    }

    /**
     * Like the other display setters, it updates the field and evicts layouts under the view's
     * monitor but does not request a repaint; the new value appears on the next draw.
     */
    public void setCalendarCellSizeType(int calendarFitWindowSize) {
        synchronized(this) {
            this.calendarCellSizeType = calendarFitWindowSize;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayEventDetail(boolean displayEventDetail) {
        synchronized(this) {
            this.displayEventDetail = displayEventDetail;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayEventImage(Boolean displayEventImage) {
        synchronized(this) {
            this.displayEventImage = displayEventImage;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayIconAndMark(Boolean displayIconAndMark) {
        synchronized(this) {
            this.displayIconAndMark = displayIconAndMark;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayIslamicCal(boolean displayIslamicCal) {
        synchronized(this) {
            this.displayIslamicCal = displayIslamicCal;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayMoonAge(boolean displayMoonAge) {
        synchronized(this) {
            this.displayMoonAge = displayMoonAge;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayOldCal(boolean displayOldCal) {
        synchronized(this) {
            this.displayOldCal = displayOldCal;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayOutOfMonth(Boolean displayOutOfMonth) {
        synchronized(this) {
            this.displayOutOfMonth = displayOutOfMonth;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayRokuyo(boolean displayRokuyo) {
        synchronized(this) {
            this.displayRokuyo = displayRokuyo;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayWeekNumber(boolean displayWeekNumber) {
        synchronized(this) {
            this.displayWeekNumber = displayWeekNumber;
            this.pageCache.evictAll();
        }
    }

    public void setDrawCacheListener(DrawCacheListener drawCacheListener) {
        this.drawCacheListener = drawCacheListener;
        this.invalidate();
    }

    public void setEmphasisListener(EmphasisListener emphasisListener) {
        this.emphasisListener = emphasisListener;
    }

    public void setEventColorType(int eventColorType) {
        synchronized(this) {
            this.eventColorType = eventColorType;
            this.pageCache.evictAll();
        }
    }

    public void setEventCountViewMode(int eventCountViewMode) {
        synchronized(this) {
            this.eventCountViewMode = eventCountViewMode;
            this.pageCache.evictAll();
        }
    }

    public void setEventCountViewType(int eventCountViewType) {
        synchronized(this) {
            this.eventCountViewType = eventCountViewType;
            this.pageCache.evictAll();
        }
    }

    public void setEventListLoader(EventListCache eventListLoader) {
        // Clearing pageRenderer makes onDraw create a renderer that uses the new loader.
        synchronized(this) {
            this.eventListLoader = eventListLoader;
            this.pageRenderer = null;
        }
    }

    public void setExecutorService(ExecutorService executorService) {
        // Takes effect on the next onDraw, which picks the synchronous or cached path from this
        // field.
        this.executorService = executorService;
    }

    public void setOnCalendarSelectedListener(CalendarSelectionListener l) {
        this.calendarSelectionListener = l;
    }

    public void setPaddingHeight(int paddingHeight) {
        // An unchanged value returns early so the cached layouts are kept.
        if(this.paddingHeight == paddingHeight) return;

        synchronized(this) {
            this.paddingHeight = paddingHeight;
            this.pageCache.evictAll();
        }
    }

    public void setPaddingWidth(int paddingWidth) {
        if(this.paddingWidth == paddingWidth) return;

        synchronized(this) {
            this.paddingWidth = paddingWidth;
            this.pageCache.evictAll();
        }
    }

    public void setStartDayOfWeek(WeekDay startDayOfWeek) {
        synchronized(this) {
            this.startDayOfWeek = startDayOfWeek;
            this.pageCache.evictAll();
        }
    }

    public void setTextScale(Float textScale) {
        // objectsEqual lets null be compared, so setting null twice does not evict the cache.
        if(CompareUtils.objectsEqual(this.textScale, textScale)) return;

        synchronized(this) {
            this.textScale = textScale;
            this.pageCache.evictAll();
        }
    }

    protected void scheduleRedraw(long fromNowMs) {
        // Any pending INVALIDATE message is dropped first, so repeated calls leave one repaint
        // queued; a delay of 0 or less posts it at once.
        Handler h = mainHandler;
        if (h != null) {
            Message msg = h.obtainMessage(MSGID_INVALIDATE, currentPage);
            h.removeMessages(MSGID_INVALIDATE);
            if(fromNowMs > 0L) {
                h.sendMessageDelayed(msg, fromNowMs);
            } else {
                h.sendMessage(msg);
            }
        }
    }

    @Override
    public void onChanged2(ThemeController tc) {
        invalidate();
    }

    public JCalendar(Context context, AttributeSet attrs, int defStyle) {
        // Same setup as the two-argument constructor: main-thread handler, three-entry layout
        // cache whose removal hook clears dayMarkers, gesture detector and click listener.
        super(context, attrs, defStyle);
        this.mainHandler = new Handler(Looper.getMainLooper(), this);
        this.pageCache = new LruCache<Integer, MonthLayout>(3) {
            @Override
            protected void entryRemoved(boolean evicted, Integer key, MonthLayout oldValue, MonthLayout newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (BuildConfigReader.DEBUG) {
                    Log.d(TAG, String.format("entryRemoved : %s : 0x%08x",
                            new TzDateTime(MonthItem.fromMonthIndex(key).toJulianDay()).formatIso(true),
                            JCalendar.this.hashCode()));
                }
                if (oldValue != null && oldValue.dayMarkers != null) {
                    oldValue.dayMarkers.clear();
                }
            }
        };
        this.gestureDetector = new GestureDetector(context, this);
        setOnClickListener(this);
    }

    /**
     * ページキャッシュをevictする
     */
    public void evictAllPages() {
        pageCache.evictAll();
    }

    /**
     * キャッシュされたページを取得する（描画データを含む）
     */
    public MonthLayout getCachedPage(CalendarItem page) {
        return pageCache.get(page.getPosition());
    }

    /**
     * ページをキャッシュする
     */
    public void cachePage(CalendarItem page, MonthLayout layout) {
        int position = page.getPosition();
        // Re-putting the same layout would fire entryRemoved on it and clear its own dayMarkers,
        // so put runs only for a layout that does not equal the cached one.
        if(!layout.equals(pageCache.get(position))) {
            pageCache.put(position, layout);
        }
    }

    public void setYearMonth(int year, int month) {
        // Replacing the page also drops the renderer, which is tied to a page. The full invalidate
        // then rebuilds layouts and queues a fresh render.
        synchronized(this) {
            this.currentPage = new MonthItem(year, month);
            this.pageRenderer = null;
        }
        invalidate();
    }
}
