/*
 * Holds the photo list and draws the current photo with its neighbours, using the FrameState built
 * in setPhotos for position and one PhotoImage per index for zoom. PhotoImage objects are created
 * lazily on first use and released together when the list is replaced. Events reach the zoom
 * controller of the photo at the current frame index first and fall through to the frame state
 * only when unconsumed. animate and drawFrame are called once per render pass: animate advances
 * either the photo's own animation or the strip scroll, and drawFrame paints up to three photos
 * through the frame matrix.
 */
package com.quatefen.open.photo.view;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.quatefen.open.define.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 写真シーン
 */
public class PhotoScene extends BaseScene implements EventLoop.Listener {

    /** 写真一覧 */
    private final List<PhotoItem> photos = new ArrayList<PhotoItem>();

    /** マトリックス（表示位置調整用） */
    private final Matrix matrix = new Matrix();

    /** 現在フレーム位置 */
    private int currentIndex = 0;

    /** 写真間の間隔 */
    private int spacing;

    /** フレーム状態 */
    private FrameState frameState = null;

    /** 写真イメージ一覧 */
    private PhotoImage[] items = null;


    /**
     * コンストラクタ
     *
     * @param queue イベントキュー
     * @param size サイズ
     * @param spacing フレーム間隔サイズ
     */
    public PhotoScene(EventLoop queue, Size2 size, int spacing) {
        this.queue = queue;
        this.size = size;
        this.spacing = spacing;
    }

    /**
     * Returns null outside the array or before photos are set; otherwise builds the item on first
     * request, checking again inside the lock because another thread may have filled the slot
     * meanwhile.
     */
    private PhotoImage getItem(int index) {
        if (items == null || index < 0 || index >= items.length) {
            return null;
        }
        if (items[index] == null) {
            // 指定インデックス位置に写真アイテムを配置する
            synchronized (this) {
                if (items[index] == null) {
                    items[index] = new PhotoImage(queue, size, index >= 0 && index < photos.size() ? photos.get(index) : null, index, index);
                }
            }
        }
        return items[index];
    }

    @Override
    public boolean onEvent(Object event) {
        // ズームコントローラを実行する
        final FrameState frameState = getFrameState();
        // The current photo's zoom controller sees the event first; the frame state gets it only
        // when that returns false.
        final PhotoImage item = frameState == null ? null : getItem(frameState.getFrameIndex());
        boolean consumed = item != null && item.getZoomController().onEvent(event);

        // フレーム状態を更新する
        if (!consumed && frameState != null) {
            consumed = frameState.onEvent(event);
        }
        return consumed;
    }

    /**
     * リソースを開放する
     */
    public void release() {
        // There is nothing to release before photos are set or after an empty list.
        if (items == null) {
            return;
        }
        // 写真を開放する
        for (PhotoImage item : items) {
            // Only slots already filled by getItem hold images.
            if (item != null) {
                item.release();
            }
        }
    }

    /**
     * 写真フレームを描画する
     *
     * @param canvas キャンバス
     */
    public void drawFrame(Canvas canvas) {

        final FrameState frameState = getFrameState();
        if (frameState == null) {
            return;
        }

        // マトリクスを設定する
        matrix.set(frameState.getMatrix());
        final int currentIndex = frameState.getFrameIndex();

        // When the strip rests on a whole frame whose index differs from the one recorded, zoom is
        // reset for the recorded index and the one before it, and the new index is then recorded.
        if (frameState.getPosition() % 1 == 0 && this.currentIndex != currentIndex) {
            // スクロール画像位置が整数の位置で、表示項番が同一でない場合
            for (int i = this.currentIndex - 1; i < this.currentIndex + 1; i++) {
                PhotoImage item = getItem(i);
                if (item != null) {
                    item.getZoomController().resetZoom();
                }
            }
            this.currentIndex = currentIndex;
        }

        // At the first frame, photos 0 and 1 are drawn; photo 1 is null when there is only one
        // photo, and the following neighbour gets base scale plus spacing as its third argument.
        if (currentIndex < 1) {
            // 最初のフレーム位置の場合は1番目と2番目の写真を描画する
            final PhotoImage curItem = getItem(0);
            if (curItem != null) {
                curItem.draw(canvas, matrix, curItem.getBaseScale());
            }
            final PhotoImage nextItem = getItem(1);
            if (nextItem != null) {
                nextItem.draw(canvas, matrix, nextItem.getBaseScale() + spacing);
            }
        } else if (currentIndex >= photos.size() - 1) {
            // 最後のフレーム位置の場合は先に最後の写真を描画する
            int position = photos.size();
            // From the next-to-last index on, the last photo is drawn first and then the one
            // before it; with five photos these are indexes 4 and 3.
            final PhotoImage lastItem = getItem(position - 1);
            if (lastItem != null) {
                lastItem.draw(canvas, matrix, lastItem.getBaseScale());
            }
            final PhotoImage prevItem = getItem(position - 2);
            if (prevItem != null) {
                prevItem.draw(canvas, matrix, prevItem.getBaseScale() - spacing);
            }
        } else {
            // Between the ends, the previous, current and next photos are drawn in that order,
            // with the base scale minus or plus spacing for the neighbours.
            final PhotoImage curItem = getItem(currentIndex);
            final PhotoImage prevItem = getItem(currentIndex - 1);
            final PhotoImage nextItem = getItem(currentIndex + 1);
            if (prevItem != null) {
                prevItem.draw(canvas, matrix, prevItem.getBaseScale() - spacing);
            }
            if (curItem != null) {
                curItem.draw(canvas, matrix, curItem.getBaseScale());
            }
            if (nextItem != null) {
                nextItem.draw(canvas, matrix, nextItem.getBaseScale() + spacing);
            }
        }
    }

    /**
     * 画像アニメーションする
     *
     * @return 画像アニメーション中の場合はtrue
     */
    public boolean animate() {
        // A running animation on the current photo takes priority; the frame state advances only
        // when the photo has none.
        boolean animating = false;
        final FrameState frameState = getFrameState();
        final PhotoImage item = frameState == null ? null : getItem(frameState.getFrameIndex());
        animating |= item != null && item.isAnimating();
        if (!animating && frameState != null) {
            animating |= frameState.advance(item);
        }
        return animating;
    }

    /**
     * 写真一覧を設定する
     *
     * @param photos 写真一覧
     * @param currentIndex 初期フレーム位置
     */
    public void setPhotos(List<PhotoItem> photos, int currentIndex) {
        // 写真一覧を更新する
        release();
        // Old images are released before the list is replaced, and the caller's list is copied, so
        // later changes to it are not seen.
        this.photos.clear();
        if (photos != null) {
            this.photos.addAll(photos);
        }
        this.currentIndex = currentIndex;
        // A null or empty list leaves no frame state, which makes onEvent return false and
        // drawFrame and animate do nothing.
        if (this.photos.size() <= 0) {
            // 対象写真がない場合はアニメーション停止
            this.frameState = null;
            this.items = null;
        } else {
            // The last frame position is the size minus one, and the item array matches the list
            // length so each index maps to one photo.
            this.frameState = new FrameState(size, currentIndex, this.photos.size() - 1);
            this.items = new PhotoImage[this.photos.size()];
        }
    }

    /**
     * フレーム状態を取得する
     *
     * @return フレーム状態
     */
    public FrameState getFrameState() {
        return frameState;
    }
}
