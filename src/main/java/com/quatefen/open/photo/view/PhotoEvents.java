/*
 * Holds a thread-safe FIFO of posted objects, along with the event types passed through it. post,
 * waitForEvent and poll all lock this instance, so notifyAll in post wakes a thread blocked in
 * waitForEvent. The nested classes only carry payloads: Event.execute is the fallback EventLoop
 * runs for unconsumed events, StopEvent ends processEvents, and GestureEvent subclasses are what
 * PhotoZoomController reacts to.
 */
package com.quatefen.open.photo.view;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quatefen.open.define.PhotoItem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PhotoEvents {
    private final Queue<Object> queue = new ConcurrentLinkedQueue<Object>();

    public synchronized void post(Object o) {
        queue.add(o);
        notifyAll();
    }

    /**
     * Returns at once when something is queued. The check and the wait hold the lock post takes,
     * so an event posted in between cannot be missed; an interrupt just ends the wait silently.
     */
    public synchronized void waitForEvent() {
        if(queue.size() != 0) {
            return;
        }
        try {
            wait();
        } catch (InterruptedException e) {

        }
    }

    /**
     * Returns null when the queue is empty, which ends EventLoop's drain loop.
     */
    public synchronized Object poll() {
        return queue.poll();
    }

    public static class Event {
        /**
         * Does nothing here. EventLoop calls it only for events that no listener consumed, and no
         * subclass in this file overrides it.
         */
        public void execute() {

        }
    }

    /**
     * processEvents checks for this type before asking listeners, so it is never offered to them
     * nor executed.
     */
    public static class StopEvent extends Event {
    }

    public static class PhotoLoadedEvent extends Event {
        public PhotoItem photo;
        public PhotoLoadedEvent(PhotoItem photoItem) {
            this.photo = photoItem;
        }
    }

    public static class PhotoFailedEvent extends Event {
        public PhotoItem photo;
        public PhotoFailedEvent(PhotoItem photoItem) {
            this.photo = photoItem;
        }
    }

    public static class PhotoStartedEvent extends Event {
        public PhotoItem photo;
        public PhotoStartedEvent(PhotoItem photoItem) {
            this.photo = photoItem;
        }
    }

    public static class PhotoCanceledEvent extends Event {
        public PhotoItem photo;
        public PhotoCanceledEvent(PhotoItem photoItem) {
            this.photo = photoItem;
        }
    }


    public static class SurfaceChangedEvent extends Event {
        public SurfaceHolder holder;
        public int width;
        public int height;

        public SurfaceChangedEvent(SurfaceHolder holder, int width, int height) {
            this.holder = holder;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * PhotoZoomController swallows every instance of this type without acting while its double-tap
     * gesture block is active.
     */
    public static class GestureEvent extends Event {

    }

    /**
     * ドラッグイベント。
     *
     * @see PhotoEvents.ScrollEvent
     */
    public static class DragEvent extends GestureEvent {
        public MotionEvent downEvent;
        public MotionEvent moveEvent;
        /**
         * PanTracker's edge handling may rewrite distanceX in place, so listeners asked later can
         * see a smaller value than was posted.
         */
        public float distanceX;
        public float distanceY;

        public DragEvent(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            this.downEvent = downEvent;
            this.moveEvent = moveEvent;
            this.distanceX = distanceX;
            this.distanceY = distanceY;
        }
    }

    /**
     * スクロールイベント。
     *
     * @see PhotoEvents.DragEvent
     */
    public static class ScrollEvent extends GestureEvent {
        public MotionEvent downEvent;
        public MotionEvent moveEvent;
        public float distanceX;
        public float distanceY;

        public ScrollEvent(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            this.downEvent = downEvent;
            this.moveEvent = moveEvent;
            this.distanceX = distanceX;
            this.distanceY = distanceY;
        }
    }



    /**
     * 指をダウンしたときのイベント。
     */
    public static class DownEvent extends GestureEvent {
        public MotionEvent event;

        public DownEvent(MotionEvent event) {
            this.event = event;
        }
    }

    /**
     * 指をリリースしたときのイベント。
     */
    public static class ReleaseEvent extends GestureEvent {
        public MotionEvent event;

        public ReleaseEvent(MotionEvent event) {
            this.event = event;
        }
    }

    /**
     * タップリリース時のイベント。
     */
    public static class TapEvent extends GestureEvent {
        public MotionEvent event;

        public TapEvent(MotionEvent event) {
            this.event = event;
        }
    }

    /**
     * ピンチインアウト時のイベント。
     */
    public static class ScaleEvent extends GestureEvent {
        /**
         * PhotoZoomController maps this to a zoom of (scaleFactor - 1) * 2.5 + 1, so 1.0 keeps the
         * zoom and 1.2 gives 1.5.
         */
        public float scaleFactor;

        public ScaleEvent(float scaleFactor) {
            this.scaleFactor = scaleFactor;
        }
    }

    /**
     * ダブルタップ時のイベント。
     */
    public static class DoubleTapEvent extends GestureEvent {
    }

    /**
     * ズーム状態を保存するイベント。
     */
    public static class SnapshotEvent extends GestureEvent {
    }
}
