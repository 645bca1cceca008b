/*
 * Keeps rendered calendar pages in two caches so a page is not rebuilt each frame. A small LRU of
 * MonthLayout objects is keyed by item position, and a map of at most four PageBitmap entries is
 * keyed by an int, with a separate snapshot in currentCache. One view-wide lock guards both
 * caches; where a PageBitmap's own lock is also held, the view lock is taken first. recycle()
 * keeps bitmaps but restarts their draw phase, while releaseAll() and reset() recycle the bitmaps
 * and empty the maps.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.calendar.view2.DayColorResolver;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventListCache;
import app.theme.ThemeController;
import app.theme.ThemeManager;

public abstract class CachedCalendarView extends CalendarViewBase implements CalendarRenderer {

    private final String className = getClass().getSimpleName();

    private final Object lock = new Object();

    private float scale;

    protected CalendarLayout layout;

    /**
     * At most four entries, because obtainCache() only adds freely below four and otherwise reuses
     * or replaces one.
     */
    private final Map<Integer, PageBitmap> bitmapCache = new HashMap<Integer, PageBitmap>();

    /**
     * Holds up to five page layouts. When one is evicted or replaced by a different value, its day
     * markers are detached and cleared so the dropped layout no longer holds them.
     */
    private final LruCache<Integer, MonthLayout> lruCache = new LruCache<Integer, MonthLayout>(5){
        @Override
        protected void entryRemoved(boolean evicted, Integer key,
                                    MonthLayout oldValue, MonthLayout newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // put() of an equal value also triggers this callback, so the check keeps the markers
            // of a page that stays in the cache.
            if (oldValue != null && !oldValue.equals(newValue)){
                Map<Integer, DayEvents> markers = oldValue.dayMarkers;
                oldValue.dayMarkers = null;
                if (markers != null) markers.clear();
            }
        }
    };

    /**
     * Snapshot copied from a page bitmap by copyCurrentBitmap(); any bitmap it replaces is
     * recycled in setCurrentCache().
     */
    private PageBitmap currentCache = null;

    public CachedCalendarView(EventListCache host) {
        super(host);
    }

    @Override
    public void clear() {
        synchronized (lock) {
            lruCache.evictAll();
        }
    }

    /**
     * Runs the base check first. Only when the marked index really changed does it force the
     * selected page's bitmap to redraw from the first phase.
     */
    @Override
    public boolean isDayMarked(int index) {
        boolean marked = super.isDayMarked(index);
        if (marked) {
            CalendarItem item = getSelectedItem();
            if (item != null) {
                MonthLayout page = getPage(item);
                // No redraw is needed when the new index equals the page's top padding value.
                if (page != null && page.getTopPadding() != index) {
                    PageBitmap cache = obtainCache(item.getPosition());
                    if (cache != null) {
                        synchronized (cache.lock) {
                            cache.markReady();
                            cache.resetPhase();
                        }
                    }
                }
            }
        }
        return marked;
    }

    /**
     * Unlike releaseAll(), the bitmaps stay allocated: each one is only marked ready and sent back
     * to the CLEAR phase, so the next draw repaints it in place.
     */
    @Override
    public void recycle() {
        synchronized (lock) {
            lruCache.evictAll();
            for (PageBitmap cache: bitmapCache.values()) {
                synchronized (cache.lock) {
                    cache.markReady();
                    cache.resetPhase();
                }
            }
            if (currentCache != null) {
                synchronized (currentCache.lock) {
                    currentCache.markReady();
                    currentCache.resetPhase();
                }
            }
        }
    }

    public MonthLayout getCurrentPageData() {
        CalendarItem item = getSelectedItem();
        if (item == null) return null;

        return getPage(item);
    }

    /**
     * Returns the entry for key if it still has a live bitmap. Otherwise it creates a new entry
     * while fewer than four exist, or reuses one. A returned entry may have no bitmap yet, so
     * callers check bitmap before drawing.
     */
    public PageBitmap obtainCache(int key) {
        synchronized (lock) {
            PageBitmap item = bitmapCache.get(key);
            if (item != null && item.getIndex() == key
                    && item.bitmap != null && !item.bitmap.isRecycled()) return item;

            if (bitmapCache.size() < 4) {
                item = new PageBitmap();
                item.setIndex(key);
                bitmapCache.put(key, item);
            }
            else {
                // Reuse the entry farthest from the requested key; entries without a usable bitmap are dropped.
                TreeMap<Integer, Integer> order = new TreeMap<Integer, Integer>();
                for (Integer index : bitmapCache.keySet()) {
                    // Keys the candidates by distance, so with key 10 and entries 2, 8, 9 and 12,
                    // the descending walk tries 2 first, at distance 8.
                    order.put(Math.abs(key - index), index);
                }
                item = null;
                for (Map.Entry<Integer, Integer> entry : order.descendingMap().entrySet()) {
                    // The entry is removed before it is checked, so one with a dead bitmap is
                    // recycled and dropped rather than kept.
                    item = bitmapCache.remove(entry.getValue());
                    if (item.bitmap != null && !item.bitmap.isRecycled()) {
                        synchronized (item.lock) {
                            // Keeps the bitmap for reuse but wipes its pixels and sets the index
                            // to -1 until setIndex() below.
                            item.reset();
                        }
                    }
                    else {
                        synchronized (item.lock) {
                            item.recycleBitmap();
                        }
                        item = null;
                        continue;
                    }
                    break;
                }
                if (item == null) {
                    item = new PageBitmap();
                }
                item.setIndex(key);
                bitmapCache.put(key, item);
            }
            return item;
        }
    }

    /**
     * Only refreshes the timestamp of a live entry. Nothing is freed here.
     */
    @Override
    public void releaseCache(int key) {
        synchronized (lock) {
            PageBitmap cache = bitmapCache.get(key);
            if (cache != null && cache.bitmap != null && !cache.bitmap.isRecycled()) {
                cache.updateTimestamp();
            }
        }
    }

    protected PageBitmap getCurrentCache() {
        return currentCache;
    }

    /**
     * Prepares a page with the current range and position, then picks colors. A per-date theme is
     * used only when the theme is overridden; otherwise, or if that returns null, the global theme
     * is used.
     */
    public void initPage(Context context, MonthLayout page, Integer focusYear, Integer focusMonth, Integer focusDay) {
        final ThemeController themeController = ThemeManager.getInstance().getController();

        page.initWithScale(context, getStartIndex(), getCount(), getPosition(), page.scaleFactor);
        page.labelFormat = themeController.getFontSet();
        page.colorScheme = null;
        if (themeController.isThemeOverridden()){
            page.colorScheme = themeController.getThemeFor(getStateProvider(), focusYear, focusMonth, focusDay);
        }
        if (page.colorScheme == null) {
            page.colorScheme = ThemeManager.getInstance().getTheme();
        }
        // One resolver instance serves as both the date range and the day styler.
        page.dateRange = page.dayStyler = new DayColorResolver(themeController, page.colorScheme);
    }

    @Override
    public MonthLayout getPage(CalendarItem key) {
        synchronized (lock) {
            return lruCache.get(key.getPosition());
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            releaseAll();
            clearCurrent();
        }
    }

    /**
     * A null key is ignored. If an equal page is already stored, the early return keeps that
     * instance and its markers.
     */
    protected void putPage(CalendarItem key, MonthLayout item) {
        if (key == null) return;

        synchronized (lock) {
            int position = key.getPosition();
            MonthLayout current = lruCache.get(position);
            if (item.equals(current)) return;

            lruCache.put(position, item);
        }
    }

    protected void clearCurrent() {
        setCurrentCache(null);
    }

    /**
     * Recycles the bitmap of the previous snapshot unless the same object is passed again. Passing
     * null recycles it and leaves no snapshot.
     */
    protected void setCurrentCache(PageBitmap current) {
        synchronized (lock) {
            if (current == null || !current.equals(currentCache)) {
                if (currentCache != null) {
                    synchronized (currentCache.lock) {
                        currentCache.recycleBitmap();
                    }
                }
                this.currentCache = current;
            }
        }
    }

    /**
     * Copies the bitmap cached under the integer part of the scale into the snapshot, so a scale
     * of 2.7 reads key 2. It returns false when no page is selected or that entry has no live
     * bitmap.
     */
    public boolean copyCurrentBitmap(){
        synchronized (lock) {
            MonthLayout layoutData = getCurrentPageData();
            if (layoutData == null) return false;

            PageBitmap src = obtainCache((int) getScale());
            if (src != null && src.bitmap != null && !src.bitmap.isRecycled()) {
                PageBitmap dst = getCurrentCache();
                if (dst == null) {
                    dst = new PageBitmap();
                    setCurrentCache(dst);
                }
                if (dst.bitmap == null || dst.bitmap.isRecycled()) {
                    // A new snapshot bitmap takes the size and config of the source.
                    dst.bitmap = Bitmap.createBitmap(
                            src.bitmap.getWidth(),
                            src.bitmap.getHeight(),
                            src.bitmap.getConfig());
                } else if (dst.getIndex() == src.getIndex() && src.isAnimating()) {
                    // Skips the copy while the source is animating and the snapshot already holds
                    // the same index.
                    return true;
                }
                dst.setIndex(src.getIndex());
                Canvas canvas = new Canvas(dst.bitmap);
                // Clears the snapshot first so transparent source pixels do not show the old
                // image.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(src.bitmap, 0, 0, new Paint());
                return true;
            }
            return false;
        }
    }

    public float getScale(){
        return scale;
    }

    public void setScale(float scale){
        this.scale = scale;
    }

    @Override
    public void onDetach() {
        releaseAll();
    }

    @Override
    public boolean isScaled() {
        // True only for a fractional scale: 2.0 gives false and 2.5 gives true.
        return (scale % 1) != 0;
    }

    /**
     * Also called from onDetach(). It drops all layouts, recycles every page bitmap and empties
     * the map; the snapshot is left to clearCurrent().
     */
    public void releaseAll() {
        synchronized (lock) {
            lruCache.evictAll();
            for (PageBitmap cache: bitmapCache.values()) {
                synchronized (cache.lock) {
                    cache.recycleBitmap();
                }
            }
            bitmapCache.clear();
        }
    }
}
