/*
 * Runs one background redraw of a month page and turns the drawer's result code into listener
 * callbacks. run resolves the weakly held context and MonthlyDrawer, then gets the page cache for
 * the item's position. It creates the cache's bitmap if needed and asks MonthlyDrawer.drawCell to
 * paint it. The finally block then acts on the returned code. Success and hard failures remove the
 * pending entry, while missing events or an incomplete draw post a RetryTask that resubmits the
 * same request 150 ms later.
 */
package agenda.refill;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.WeakReference;

import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarRenderer;
import app.util.BuildConfigReader;

class DrawTask implements Runnable {
    /**
     * Result codes returned by MonthlyDrawer.drawCell. The finally switch in run maps each one to
     * listener calls, and a code outside these five falls through with no action.
     */
    static final int DRAW_SUCCEED = 0;
    static final int LACK_OF_RESOURCE = -1;
    static final int CANCELLED = -2;
    static final int DRAW_INCOMPLETE_STATUS = -3;
    static final int LACK_OF_EVENT = -4;
    /**
     * Context and drawer are held through WeakReferences, so a queued task does not keep them
     * reachable; run exits early once either has been cleared.
     */
    final WeakReference<Context> contextRef;
    final WeakReference<MonthlyDrawer> drawerRef;
    final float position;
    final CalendarItem item;
    final long requestTime;
    final int width;
    final int height;
    final int index;
    final CalendarRenderer.AnimationListener listener;

    DrawTask(MonthlyDrawer parent, WeakReference<Context> context, WeakReference<MonthlyDrawer> drawer, float position, CalendarItem item, long requestTime, int width, int height, int index, CalendarRenderer.AnimationListener listener) {
        this.contextRef = context;
        this.drawerRef = drawer;
        this.position = position;
        this.item = item;
        this.requestTime = requestTime;
        this.width = width;
        this.height = height;
        this.index = index;
        this.listener = listener;
    }

    @Override
    public void run() {
        // These early returns happen before the try, so no listener call is made and the pending
        // entry for the item is left in place.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        MonthlyDrawer parent = drawerRef.get();
        if (parent == null) {
            return;
        }

        // Starts as LACK_OF_RESOURCE, so an early return on a missing cache, or an interrupt
        // thrown before drawCell returns, still reaches the finally switch as a hard failure that
        // only drops the pending entry.
        int result = LACK_OF_RESOURCE;
        try {
            if (BuildConfigReader.debug) Log.d("MonthlyRefill", "start draw. pos : " + position + " pi : " + item + " reqTm : " + requestTime);
            CalendarRenderer.PageBitmap page = parent.obtainCache(item.getPosition());

            if (page == null) {
                if (BuildConfigReader.debug) Log.d("MonthlyRefill", "invalid draw image. pos : " + position + " pi : " + item + " reqTm : " + requestTime);
                return;
            }
            // Double-checked under the page lock so two tasks for the same page cannot both
            // allocate; a recycled bitmap is replaced as well, sized width by height as passed in
            // by submitDraw.
            if (page.bitmap == null || page.bitmap.isRecycled()) {
                synchronized (page.lock) {
                    if (page.bitmap == null || page.bitmap.isRecycled()) {
                        page.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                }
            }
            result = parent.drawCell(context, page, index, position, item);

            if (BuildConfigReader.debug) Log.d("MonthlyRefill", (result == LACK_OF_EVENT ? "finish draw (LACK_OF_EVENT)." : result == DRAW_INCOMPLETE_STATUS ? "finish draw (INCOMPLETE)." : result == CANCELLED ? "cancel draw." : (result == DRAW_SUCCEED ? "finish draw." : "failure draw."))
                    + " pos : " + position + " pi : " + item + " reqTm : " + requestTime);
        } catch (InterruptedException interrupted) {
            if (BuildConfigReader.debug) Log.v("MonthlyRefill", "interrupted refill draw.", interrupted);
        } finally {
            switch (result) {
                case DRAW_SUCCEED:
                    listener.onAnimationEnd(parent, position);
                    parent.cancelPending(item);
                    listener.onAnimationStart(parent, position, 150);
                    break;
                case CANCELLED:
                case LACK_OF_RESOURCE:
                    parent.cancelPending(item);
                    break;
                case LACK_OF_EVENT:
                case DRAW_INCOMPLETE_STATUS:
                    listener.postOnUiThread(new RetryTask(this), 150);
                    listener.onAnimationUpdate(parent, position);
                    break;
            }
        }
    }
}
