/*
 * A FrameLayout that runs a GestureDetector over the touches it sees and passes each detected
 * gesture to one optional listener. The layout is the detector's own callback, so each callback
 * delegates to the listener and returns false when none is set. Touches reach the detector both
 * while the layout decides whether to intercept from children and in its own onTouchEvent. A
 * listener that also implements TouchListener can claim MOVE events before the detector sees them,
 * and is told on UP or CANCEL that the touch has ended.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GestureDetectFrameLayout extends FrameLayout implements GestureDetector.OnGestureListener {

    private static final String TAG = GestureDetectFrameLayout.class.getSimpleName();

    private final GestureDetector gestureDetector;

    private GestureDetector.OnGestureListener listener;

    public GestureDetectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureDetectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The detector calls back into this layout, which relays to listener, so the listener can
        // be swapped later without rebuilding the detector.
        gestureDetector = new GestureDetector(context, this);
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // For a DOWN, the detector reports what onDown returns, so a listener answering true here
        // makes onInterceptTouchEvent take the whole gesture from the children.
        return (listener != null && listener.onDown(e));
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return (listener != null && listener.onFling(e1, e2, velocityX, velocityY));
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (listener != null) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return (listener != null && listener.onScroll(e1, e2, distanceX, distanceY));
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (listener != null) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return (listener != null && listener.onSingleTapUp(e));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true result steals the gesture from children; otherwise the normal FrameLayout
        // decision applies.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A TouchListener gets first say on each MOVE; if it claims the move, the detector
            // never sees it.
            if (event.getAction() == MotionEvent.ACTION_MOVE && listener instanceof TouchListener) {
                if (((TouchListener)listener).interceptTouch(event)) {
                    return true;
                }
            }
            if (gestureDetector != null && gestureDetector.onTouchEvent(event)) return true;
            return super.onTouchEvent(event);
        } finally {
            // In finally so onTouchEnd still runs on UP or CANCEL after an early return or an
            // exception above.
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                if (listener instanceof TouchListener) {
                    ((TouchListener)listener).onTouchEnd(event);
                }
            }
        }
    }

    /**
     * イベントの横取り
     */
    public interface TouchListener extends GestureDetector.OnGestureListener {
        /**
         * 横取るか否か
         * @return true:横取る
         */
        boolean interceptTouch(MotionEvent event);

        /**
         * タッチ終了(UP/CANCEL)時に呼ばれる
         */
        void onTouchEnd(MotionEvent event);
    }
}
