/*
 * Connects the event loop to a drawing surface: it records the surface holder and size from
 * surface-change events, owns the PhotoScene, and on each draw advances the scene's animation and
 * paints it over a background colour. The size object it creates is shared with the scene and with
 * each frame state and image built from it, so a new surface size changes all relative and
 * absolute conversions together. The render thread calls draw once per pass and reads the frame
 * index, idle and aligned states through it.
 */
package com.quatefen.open.photo.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.quatefen.open.define.PhotoItem;

import java.util.List;

public class SurfaceRenderer extends BaseScene implements EventLoop.Listener {

    /** 横サイズ */
    private int width;

    /** 縦サイズ */
    private int height;

    /** 描画サーフェイス */
    private SurfaceHolder surface;

    /** 表示シーン */
    private PhotoScene scene;

    /**
     * コンストラクタ
     *
     * @param queue イベントキュー
     * @param gap 画像間隔
     */
    public SurfaceRenderer(EventLoop queue, int gap) {
        this.queue = queue;
        this.size = new Size2();
        this.scene = new PhotoScene(queue, size, gap);
        // The renderer and its scene listen on the same queue, the renderer registered first.
        queue.addListener(this);
        queue.addListener(scene);
    }

    /**
     * 開始イベントを適用する
     *
     * @param event 開始イベント
     */
    private void applySurfaceEvent(PhotoEvents.SurfaceChangedEvent event) {
        width = event.width;
        height = event.height;
        surface = event.holder;
        // Updating the shared size changes the width that toRelative and toAbsolute divide and
        // multiply by.
        size.setSize(width, height);
    }

    @Override
    public boolean onEvent(Object event) {
        // イベント処理
        if (event instanceof PhotoEvents.SurfaceChangedEvent) {
            applySurfaceEvent((PhotoEvents.SurfaceChangedEvent) event);
            // The surface change is not reported as consumed, even after it is handled.
            return false;
        }
        return false;
    }

    /**
     * 写真を設定する
     *
     * @param photos 写真一覧
     * @param currentIndex 現在フレーム位置
     */
    public void setPhotos(List<PhotoItem> photos, int currentIndex) {
        if (scene != null) {
            scene.setPhotos(photos, currentIndex);
        }
    }

    /**
     * 開放する
     */
    public void release() {
        // 画像の開放
        scene.release();
    }

    /**
     * 画面を表示する
     *
     * @param backgroundColor 背景色
     * @return アニメーション中の場合はtrue
     */
    public boolean draw(int backgroundColor) {
        // Before the first surface change there is nothing to draw, and returning true keeps the
        // render loop from waiting on the queue.
        if (surface == null) {
            // サーフェイス生成準備完了イベントを受信していない
            return true;
        }

        // アニメーションを進める
        boolean animating = isAnimating();

        // Animation advances before painting so the frame shows the new position; when lockCanvas
        // returns null the frame is skipped, though animation has still advanced.
        final Canvas canvas = surface.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(backgroundColor);
            scene.drawFrame(canvas);
            surface.unlockCanvasAndPost(canvas);
        }
        return animating;
    }

    /**
     * 現在フレーム位置を取得する
     *
     * @return 現在フレーム位置（フレーム番号）
     */
    public int getCurrentIndex() {
        final FrameState state = scene == null ? null : scene.getFrameState();
        // Without photos the index is 0.
        return state == null ? 0 : state.getFrameIndex();
    }

    /**
     * スクロール処理中または完了する
     *
     * @return スクロール処理中または完了している場合はtrue
     */
    public boolean isIdle() {
        final FrameState state = scene == null ? null : scene.getFrameState();
        return state != null && state.isIdle();
    }

    /**
     * アニメーションが停止しているかチェックする
     *
     * @return アニメーションが停止している場合はtrue
     */
    public boolean isSettled() {
        final FrameState state = scene == null ? null : scene.getFrameState();
        // With no photos this is false, so the render thread keeps ready false and double taps and
        // pinches are dropped.
        return state != null && state.isAligned();
    }

    /**
     * 画像アニメーション中か
     *
     * @return 画像アニメーション中の場合はtrue
     */
    private boolean isAnimating() {
        boolean animating = false;
        if (scene != null) {
            animating |= scene.animate();
        }
        return animating;
    }
}
