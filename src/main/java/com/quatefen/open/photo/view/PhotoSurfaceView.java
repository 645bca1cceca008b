/*
 * A SurfaceView that shows a horizontally scrolling photo strip drawn on its own render thread.
 * Touch input goes through the platform gesture and pinch detectors on the UI thread, which turn
 * it into event objects posted to a shared EventLoop. The render thread drains that loop, advances
 * animation and draws through SurfaceRenderer, then publishes the current frame index and a ready
 * flag that is set when the strip rests on a whole frame. The UI thread reads these values through
 * synchronized accessors, drops pinch and double-tap input while the strip is not ready, and
 * frame-move notifications are posted back through a Handler.
 */
package com.quatefen.open.photo.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.BuildConfigReader;

import com.quatefen.open.define.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 写真表示ビュー
 */
public class PhotoSurfaceView extends SurfaceView {

    private static final String TAG = PhotoSurfaceView.class.getSimpleName();
    /**
     * A Handler built with no arguments binds to the looper of the thread that loads this class;
     * it runs frame-move callbacks away from the render thread.
     */
    private static final Handler MAIN_HANDLER = new Handler();

    /** 描画スレッド */
    private RenderThread renderer;

    /** イベントキュー */
    private EventLoop eventQueue;

    /** ジェスチャ検知器 */
    private GestureDetector gestureDetector;

    /** ピンチズーム検知器 */
    private ScaleGestureDetector scaleDetector;

    /** スクロール通知リスナ */
    private OnMoveListener moveListener;

    /** フレーム移動リスナ */
    private OnFrameMoveListener frameMoveListener;

    /** クリック通知リスナ */
    private OnClickListener clickListener;

    /** 長押し通知リスナ */
    private OnLongClickListener longClickListener;

    /** 長押し動作有無 */
    private boolean longPressEnabled = true;

    /** 表示無効 */
    private boolean showDisabled;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs XML属性
     */
    public PhotoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors share init, so the render thread starts as soon as the view is
        // constructed.
        init(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs XML属性
     * @param defStyle スタイル
     */
    public PhotoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初期化
     *
     * @param context コンテキスト
     */
    private void init(Context context) {
        // 描画スレッドを開始する
        eventQueue = new EventLoop();
        GestureHandler g = new GestureHandler();
        gestureDetector = new GestureDetector(context, g);
        scaleDetector = new ScaleGestureDetector(context, g);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The gap between photos is 20 dp rounded to pixels: density 2.0 gives 40 and density 1.5
        // gives 30.
        int gap = (int) (20 * metrics.density + .5f);
        renderer = new RenderThread(MAIN_HANDLER, eventQueue, gap);
        // The render thread receives the surface callbacks and is started at once; until a surface
        // size arrives, its renderer skips drawing.
        getHolder().addCallback(renderer);
        renderer.start();
    }

    /**
     * 現在のフレーム位置を取得する
     *
     * @return フレーム位置。未設定の場合はマイナス値
     */
    public int getCurrentFrame() {
        // This is the index last published by the render loop; it is 0 before photos are set, and
        // -1 only without a renderer.
        return renderer == null ? -1 : renderer.getCurrentIndex();
    }

    /**
     * 現在フレームの写真を取得する
     *
     * @return 写真情報。未取得の場合はnull
     */
    public PhotoItem getCurrentItem() {
        return renderer == null ? null : renderer.getCurrentItem();
    }

    /**
     * 写真を設定する
     *
     * @param photos 写真一覧
     * @param pos 開始フレーム位置
     */
    public void setPhotos(List<PhotoItem> photos, int pos) {
        // 指定された画像一覧を設定する
        if (renderer != null) {
            // This runs on the caller's thread, while the render loop reads the same scene from
            // its own thread.
            renderer.setPhotos(photos, pos);
        }
    }

    /**
     * 表示の有効・無効を設定する
     *
     * @param showEnabled 有効の場合はtrue
     */
    public void setShowEnabled(boolean showEnabled) {
        // Stored inverted, so the default of false means the view is shown.
        showDisabled = !showEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While display is disabled, touches get the default View handling and no events are
        // posted.
        if (showDisabled) {
            return super.onTouchEvent(event);
        }
        final int action = event.getAction();
        // A release is posted for every up or cancel before the detectors run, so the frame state
        // starts snapping even when no fling is recognised.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            eventQueue.post(new PhotoEvents.ReleaseEvent(event));
        }
        // The pinch state is read both before and after feeding the event, so the event that ends
        // a pinch is also kept from the gesture detector and does not become a scroll or tap.
        boolean scaling = scaleDetector.isInProgress();
        scaleDetector.onTouchEvent(event);
        if (scaling || scaleDetector.isInProgress()) {
            return true;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * スクロール時リスナ
     */
    public interface OnMoveListener {
        /**
         * スクロール開始時処理
         *
         * @param event イベント
         */
        void onMove(MotionEvent event);
    }

    /**
     * フレーム移動リスナ
     */
    public interface OnFrameMoveListener {
        /**
         * フレーム移動時処理
         */
        void onFrameMove();
    }

    /**
     * スクロール時リスナを設定する
     *
     * @param listener スクロール時リスナ
     */
    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    /**
     * フレーム移動リスナを設定する
     *
     * @param listener フレーム移動リスナ
     */
    public void setOnFrameMoveListener(OnFrameMoveListener listener) {
        this.frameMoveListener = listener;
        // The render thread invokes this listener, so it is handed on as well as stored.
        if (renderer != null) {
            renderer.setFrameMoveListener(listener);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
        // A copy is kept so gesture callbacks can call the listener directly, while the super call
        // keeps the View's own registration.
        super.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        this.longClickListener = l;
        super.setOnLongClickListener(l);
    }

    /**
     * ジェスチャイベント通知
     */
    private class GestureHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
            ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(final MotionEvent e) {
            // タッチ開始時処理
            eventQueue.post(new PhotoEvents.DownEvent(e));
            // Returning true here lets the detector go on to report scrolls and flings for this
            // touch.
            return true;
        }

        @Override
        public void onShowPress(final MotionEvent e) {
            // Stub
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            // Stub
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            // スクロール時処理
            if (moveListener != null) {
                moveListener.onMove(e2);
            }
            if (renderer != null) {
                // Scrolling marks the view not ready at once; the render loop sets it ready again
                // only when position is aligned on a frame.
                renderer.setReady(false);
            }
            eventQueue.post(new PhotoEvents.DragEvent(e1, e2, distanceX, distanceY));
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            // 長押し処理
            if (!longPressEnabled) {
                return;
            }
            if (longClickListener != null) {
                // Long press is skipped between pinch start and pinch end, when the flag is false.
                longClickListener.onLongClick(PhotoSurfaceView.this);
            }
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // フリック時処理
            if (moveListener != null) {
                moveListener.onMove(e2);
            }
            if (renderer != null) {
                // A fling, like a scroll, clears ready at once so double taps and pinches are
                // refused until the strip settles.
                renderer.setReady(false);
            }
            eventQueue.post(new PhotoEvents.ScrollEvent(e1, e2, velocityX, velocityY));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // タップ確定処理
            if (clickListener != null) {
                // A confirmed single tap fires only after the double-tap timeout, so it does not
                // fire as part of a double tap; without a listener the tap is not consumed.
                clickListener.onClick(PhotoSurfaceView.this);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // ダブルタップ処理
            if (renderer != null && !renderer.isReady()) {
                return false;
            }
            eventQueue.post(new PhotoEvents.TapEvent(e));
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            // Stub
            return false;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // ピンチアウト・イン処理
            if (moveListener != null) {
                // A pinch has no single motion event, so move listeners receive null.
                moveListener.onMove(null);
            }
            if (renderer != null && !renderer.isReady()) {
                return false;
            }
            // Each scale step posts its factor and keeps long press disabled.
            eventQueue.post(new PhotoEvents.ScaleEvent(detector.getScaleFactor()));
            longPressEnabled = false;
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            // スケール開始
            if (renderer != null && !renderer.isReady()) {
                return false;
            }
            // A snapshot event is posted before any scale step of an accepted pinch.
            eventQueue.post(new PhotoEvents.SnapshotEvent());
            longPressEnabled = false;
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            // スケール終了処理
            eventQueue.post(new PhotoEvents.DoubleTapEvent());
            longPressEnabled = true;
        }
    }

    /**
     * 描画スレッド
     */
    private static class RenderThread extends Thread implements SurfaceHolder.Callback {
        /** メインハンドラ */
        private final Handler handler;

        /** 描画キュー */
        private final EventLoop eventQueue;

        /** 画像リスト */
        private final List<PhotoItem> photos = new ArrayList<PhotoItem>();

        /** 描画処理 */
        private final SurfaceRenderer renderer;

        /** 前フレーム停止有無 */
        private boolean wasMoving = true;

        /** 現在フレーム位置（フレーム番号） */
        private int currentIndex;

        /** 準備完了有無 */
        private boolean ready = true;

        /** フレーム移動リスナ */
        private OnFrameMoveListener frameMoveListener = null;

        /** 背景色 */
        private int backgroundColor = Color.BLACK;

        /** Thread that runs the loop again after this thread has finished */
        private Thread worker;

        /** コンストラクタ */
        public RenderThread(final Handler handler, final EventLoop queue, final int gap) {
            this.handler = handler;
            eventQueue = queue;
            // Creating the renderer registers it and its scene as listeners on the shared queue.
            renderer = new SurfaceRenderer(queue, gap);
        }

        /**
         * 現在フレームアイテム情報を取得する
         *
         * @return 現在フレームアイテム
         */
        public synchronized PhotoItem getCurrentItem() {
            // Looks up the index published by the loop in this thread's own copy of the list; it
            // is null when out of range, as after an empty list.
            return currentIndex < 0 || currentIndex >= photos.size() ? null : photos.get(currentIndex);
        }

        /**
         * 準備完了有無を設定する
         *
         * @param ready 準備完了有無
         */
        public synchronized void setReady(final boolean ready) {
            this.ready = ready;
        }

        /**
         * 現在フレーム位置（フレーム番号）を設定する
         *
         * @param currentIndex 現在フレーム位置（フレーム番号）
         */
        public synchronized void setCurrentIndex(final int currentIndex) {
            this.currentIndex = currentIndex;
        }

        /**
         * 写真を設定する
         *
         * @param photos 写真一覧
         * @param pos 開始フレーム位置
         */
        public void setPhotos(final List<PhotoItem> photos, final int pos) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("setPhotos (%s, %d)", toString(), System.currentTimeMillis()));
            }
            // This copy serves getCurrentItem, while the renderer gets the caller's list, which
            // PhotoScene copies again.
            this.photos.clear();
            if (photos != null) {
                this.photos.addAll(photos);
            }
            renderer.setPhotos(photos, pos);
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            // Stub
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
            // イベント関連づけと開始を行う
            eventQueue.post(new PhotoEvents.SurfaceChangedEvent(holder, width, height));
            // The thread was already started in init. A Thread can run only once, so once its loop
            // has ended the same loop is run again on a new worker thread.
            if (!isAlive() && (worker == null || !worker.isAlive())) {
                // Checking both this thread and the last worker avoids starting a second loop on
                // the queue while one still runs; a failed start is ignored.
                try {
                    worker = new Thread(this);
                    worker.start();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }

        /**
         * Only a stop event is posted here; the loop releases images itself once processEvents
         * returns false.
         */
        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // イベント処理終了を送信する
            eventQueue.post(new PhotoEvents.StopEvent());
        }

        /**
         * 準備完了かチェックする
         *
         * @return 準備完了
         */
        public synchronized boolean isReady() {
            return ready;
        }

        /**
         * 現在フレーム位置を取得する
         *
         * @return 現在フレーム位置（フレーム番号）
         */
        public synchronized int getCurrentIndex() {
            return currentIndex;
        }

        /**
         * フレーム移動リスナを設定する
         *
         * @param listener フレーム移動リスナ
         */
        public void setFrameMoveListener(final OnFrameMoveListener listener) {
            frameMoveListener = listener;
        }

        @Override
        public void run() {
            final EventLoop queue = eventQueue;
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("Start (%s, %d)", toString(), System.currentTimeMillis()));
            }
            // Each pass handles queued events, publishes the frame index, draws and sleeps 16 ms,
            // which caps the loop near 60 passes per second; it ends once processEvents returns
            // false.
            while (queue.processEvents()) {
                boolean animating;
                setCurrentIndex(renderer.getCurrentIndex());
                animating = renderer.draw(backgroundColor);
                // With nothing moving, the loop waits on the queue instead of redrawing.
                if (!animating) {
                    queue.await();
                }
                // From here the variable holds whether the frame state is idle, not whether it
                // moves.
                animating = renderer.isIdle();
                // Ready follows alignment: it is set when position rests on a whole frame and
                // cleared otherwise, and writes happen only on change.
                if (renderer.isSettled()) {
                    if (!isReady()) {
                        setReady(true);
                    }
                } else if (isReady()) {
                    setReady(false);
                }
                // The listener is posted when the previous pass saw an idle frame state and this
                // pass does not; wasMoving starts true, so the first pass can post it too.
                if (wasMoving && !animating && handler != null && frameMoveListener != null) {
                    // Through the weak reference, a listener collected before the post runs is
                    // skipped.
                    final WeakReference<OnFrameMoveListener> frameRef = new WeakReference<>(frameMoveListener);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnFrameMoveListener listener = frameRef.get();
                            if (listener != null) {
                                listener.onFrameMove();
                            }
                        }
                    });
                }
                wasMoving = animating;
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            // Images are released on the loop thread after the loop stops.
            renderer.release();
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("End (%s, %d)", toString(), System.currentTimeMillis()));
            }
        }
    }

}
