/*
 * A RelativeLayout that detects gestures on its touches and passes them to one optional listener
 * set through setOnGestureListener. A GestureDetector calls back into the layout, and each
 * callback forwards to the listener or reports unhandled when there is none. A listener that
 * implements TouchListener may claim MOVE events in both onInterceptTouchEvent and onTouchEvent.
 * This lets it take a drag away from a child partway through, instead of only when no child
 * handles the touch. Both paths also call onTouchEnd on UP or CANCEL, so the end of a touch is
 * reported whether a child or this layout held it.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GestureDetectRelativeLayout extends RelativeLayout implements GestureDetector.OnGestureListener {

    private static final String TAG = GestureDetectRelativeLayout.class.getSimpleName();

    private final GestureDetector gestureDetector;

    private GestureDetector.OnGestureListener listener;

    public GestureDetectRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureDetectRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout itself is the detector's callback, so the detector exists before any listener
        // is set and needs no rebuilding when it changes.
        gestureDetector = new GestureDetector(context, this);
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for a DOWN makes the detector report it handled, which makes
        // onInterceptTouchEvent keep the gesture from the children.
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
        try {
            // Claiming a MOVE here returns true from interception, so Android sends the child a
            // CANCEL and routes the later events of the gesture to onTouchEvent.
            if (ev.getAction() == MotionEvent.ACTION_MOVE && listener instanceof TouchListener) {
                if (((TouchListener)listener).interceptTouch(ev)) return true;
            }
            if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) return true;
            return super.onInterceptTouchEvent(ev);
        } finally {
            // In finally so onTouchEnd runs on UP or CANCEL even after the early returns above,
            // while a child still holds the touch.
            if (ev.getAction() == MotionEvent.ACTION_CANCEL
                    || ev.getAction() == MotionEvent.ACTION_UP) {
                if (listener instanceof TouchListener) {
                    ((TouchListener)listener).onTouchEnd(ev);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Same MOVE check as in interception, for touches this layout already owns; a claimed
            // move bypasses the detector.
            if (event.getAction() == MotionEvent.ACTION_MOVE && listener instanceof TouchListener) {
                if (((TouchListener)listener).interceptTouch(event)) {
                    return true;
                }
            }
            if (gestureDetector != null && gestureDetector.onTouchEvent(event)) return true;
            return super.onTouchEvent(event);
        } finally {
            // Reports the end of a touch this layout handles itself, on every exit path.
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
