/*
 * Renderer contract for calendar pages, with the types its page caches use. A PageBitmap records
 * which page it holds and walks through DrawPhase steps from CLEAR to FINISH, and a listener
 * reports animation progress.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import db.ImageDisplayMode;
import db.MonthHeaderPosition;
import db.TitleDisplayMode;

public interface CalendarRenderer extends CalendarDelegate {
    void setLayout(CalendarLayout layout);
    void releaseCache(int key);
    MonthLayout getPage(CalendarItem key);
    boolean isScaled();
    void drawPage(Context context, Canvas canvas, float x, CalendarItem key, AnimationListener listener);
    void clear();
    void recycle();

    interface AnimationListener {
        void onAnimationStart(CalendarDelegate position, float v, long duration);
        void onAnimationEnd(CalendarDelegate position, float v);
        void onAnimationUpdate(CalendarDelegate position, float v);
        void postOnUiThread(Runnable runnable, long delay);
    }

    /**
     * The ordered steps for drawing one page; ordinal order is drawing order.
     */
    enum DrawPhase {
        CLEAR,
        DRAW_BG,
        DRAW_HEADER,
        DRAW_WEEK_HEADER,
        DRAW_BODY,
        FINISH;

        /**
         * Compares by ordinal: CLEAR against DRAW_BODY gives -1.
         */
        public int compare(DrawPhase other){
            int a = ordinal();
            int b = other.ordinal();
            if (a < b) return -1;
            else if (a == b) return 0;
            return 1;
        }

        /**
         * Stops at FINISH: FINISH.next() stays FINISH, so extra calls to advancePhase() are
         * harmless.
         */
        public DrawPhase next(){
            int index = ordinal() + 1;
            if (index < values().length){
                return values()[index];
            }
            return values()[values().length - 1];
        }
    }

    /**
     * A page bitmap with its draw state. The index is -1 while unassigned, and the bitmap may be
     * null or recycled, so callers check it before use. Changes are made under lock.
     */
    class PageBitmap {
        public final Object lock = new Object();
        private int index = -1;
        public Bitmap bitmap;
        private boolean animating = false;
        private boolean done = false;
        /**
         * Starts true and is set back to true by reset() and markReady(); only clearReady() makes
         * it false.
         */
        private boolean ready = true;
        private DrawPhase phase = DrawPhase.values()[0];
        private long timestamp;
        public PageBitmap(){
            reset();
        }
        public void markDone(){
            animating = false;
            done = true;
        }
        public void recycleBitmap(){
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        /**
         * Erases the pixels but keeps the bitmap, then returns every flag and the phase to the
         * state of a fresh entry.
         */
        public void reset(){
            if (bitmap != null && !bitmap.isRecycled()) {
                new Canvas(bitmap).drawColor(0, PorterDuff.Mode.CLEAR);
            }
            updateTimestamp();
            index = -1;
            animating = false;
            done = false;
            ready = true;
            phase = DrawPhase.values()[0];
        }
        public void startAnimation(){
            animating = true;
            done = false;
        }
        public boolean isDone(){
            return done;
        }
        public void clearReady(){
            this.ready = false;
        }
        public void resetPhase(){
            phase = DrawPhase.values()[0];
        }
        public DrawPhase getPhase(){
            return phase;
        }
        public int getAlpha(){
            // Always fully opaque, so isOpaque() is always true.
            return 255;
        }
        public int getIndex(){
            return index;
        }
        public boolean isReady(){
            return ready;
        }
        public boolean isFinished(){
            // True only once the phase has reached FINISH.
            return DrawPhase.FINISH.compare(phase) <= 0;
        }
        public boolean isAnimating(){
            return animating;
        }
        public boolean isOpaque(){
            return getAlpha() >= 255;
        }
        public void advancePhase(){
            phase = phase.next();
        }
        public void markFinished(){
            this.done = true;
        }
        public void markReady(){
            this.ready = true;
        }
        public void updateTimestamp(){
            this.timestamp = System.currentTimeMillis();
        }
        public void setIndex(int position) {
            this.index = position;
        }
    }

    /**
     * Display settings of one calendar as plain public fields; apart from the three mode fields,
     * they start as null.
     */
    class CalendarStyle {
        /** How the diary (refill) titles are shown. */
        public TitleDisplayMode diaryMode = TitleDisplayMode.DEFAULT;
        /** How event photos are shown. */
        public ImageDisplayMode photoMode = ImageDisplayMode.DEFAULT;
        /** Where the calendar icon sits in the month header. */
        public MonthHeaderPosition iconPosition = MonthHeaderPosition.DEFAULT;
        public String colorSetType;
        /** Image URLs (or paths) of the calendar's icon, cover and background. */
        public String iconImage;
        public String timeZone;
        public String coverImage;
        public String monthHeaderPosition;
        public String colorSetId;
        public String backgroundImage;
        public String fontType;
        public String fontId;
        /** Transparency of the background image in percent. */
        public Integer backgroundAlpha;
        /** Refill (diary sheet) name of the calendar. */
        public String refill;
    }
}
