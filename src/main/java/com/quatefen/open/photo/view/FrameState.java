/*
 * Tracks the horizontal position of the photo strip in frame units, where 1.0 equals one surface
 * width, and animates it onto a whole frame. Touch events arrive through onEvent and set position,
 * velocity and a state code: 0 while idle or under the finger, 2 after a release or fling, and 1
 * while snapping. Each render pass calls advance, which decays velocity, stops at frame boundaries
 * and at both ends, and eases position onto the chosen frame. getMatrix turns position into a
 * pixel translation, and getFrameIndex rounds position with half-frame hysteresis and clamps it to
 * the valid range.
 */
package com.quatefen.open.photo.view;

import android.graphics.Matrix;

/**
 * フレーム状態
 */
public class FrameState extends BaseScene implements EventLoop.Listener {

    /** 最大フレーム数（∴最後のフレーム位置） */
    private float maxFrame;

    /** マトリックス（表示位置調整用） */
    private Matrix matrix;

    /** フレーム位置 */
    private int frameIndex;

    /** クリック、スクロールフラグ */
    private int state;

    /** X軸方向の位置 */
    private float position;

    /** 速度 */
    private float velocity;

    /** アニメーション進行度 */
    private float progress;

    /** アニメーション開始位置 */
    private float target;

    /** アニメーション移動先 */
    private float snapTarget;

    /**
     * コンストラクタ
     *
     * @param size サイズ
     * @param position 初期フレーム位置
     * @param max 最後のフレーム位置
     */
    public FrameState(Size2 size, float position, float max) {
        this.size = size;
        this.maxFrame = max;
        // The starting position is truncated, so a start of 2.7 begins with frame index 2.
        this.frameIndex = (int) position;
        this.matrix = new Matrix();
        this.position = position;
        this.state = 0;
    }

    /**
     * フリック処理する
     *
     * @param event イベント
     */
    private void onFling(PhotoEvents.ScrollEvent event) {
        // The event's horizontal distance, negated and taken as a fraction of the width, becomes
        // the coasting velocity; state 2 lets advance snap once it slows.
        velocity = size.toRelative(-event.distanceX);
        state = 2;
    }

    /**
     * ドラッグ処理する
     *
     * @param event イベント
     */
    private void onScroll(PhotoEvents.DragEvent event) {
        // Dragging cancels coasting and snapping and moves the strip directly: 540 pixels on a
        // 1080-pixel width adds 0.5 to position.
        velocity = 0;
        state = 0;
        position += size.toRelative(event.distanceX);
    }

    @Override
    public boolean onEvent(Object event) {
        // イベント処理
        if (event instanceof PhotoEvents.ScrollEvent) {
            // フリックイベント
            onFling((PhotoEvents.ScrollEvent) event);
            return true;
        } else if (event instanceof PhotoEvents.DragEvent) {
            // スクロールイベント
            onScroll((PhotoEvents.DragEvent) event);
            return true;
        } else if (event instanceof PhotoEvents.DownEvent) {
            // 画面押下時
            velocity = 0;
            // A press stops both coasting and any snap in progress.
            state = 0;
            return true;
        } else if (event instanceof PhotoEvents.ReleaseEvent) {
            // 画面から手を離した場合
            state  = 2;
            // A release keeps the current velocity, so advance starts the snap once speed falls
            // below 0.3.
            return true;
        }
        // Other event types are not consumed here.
        return false;
    }

    /**
     * フレーム位置を取得する
     *
     * @return フレーム位置
     */
    public int getFrameIndex() {
        // 座標位置からフレーム位置をスナップする
        float diff = position - (float) frameIndex;
        // The index only moves once position is at least half a frame away: index 2 with position
        // 2.5 becomes 3, while position 1.6 keeps 2.
        if (diff <= -.5f || .5f <= diff) {
            frameIndex  = Math.round(position);
        }

        // A drag can push position past either end before advance clamps it, so the index is held
        // within 0 and the last frame.
        if (frameIndex >= (int) maxFrame) {
            // 最後のフレームを越えないようにする
            frameIndex = (int) maxFrame;
        }
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        return frameIndex;
    }

    /**
     * マトリクスを取得する
     *
     * @return マトリクス
     */
    public Matrix getMatrix() {

        // マトリックスの作成
        matrix.setTranslate(-size.toAbsolute(position), 0);
        // The strip is shifted left by position times width: position 1.5 on a 1080-pixel width
        // translates by -1620 pixels.
        return matrix;
    }

    /**
     * 次のフレーム状態に更新する
     *
     * @param current 現在の写真
     * @return アニメーション中の場合はtrue
     */
    public boolean advance(PhotoImage current) {
        // 画像位置・速度設定
        final int horizontalIndex = (int) position;
        // Velocity loses 15 percent per pass and position moves by a fifteenth of it: from 0.6,
        // velocity becomes 0.51 and position grows by 0.034.
        float v = velocity;
        velocity = v - (0.15f * v);
        position += (velocity / 15);
        // Crossing a whole-frame boundary stops on that boundary, so moving from 2.98 to 3.01 or
        // from 3.02 to 2.99 both land on 3.
        if (horizontalIndex != (int) position) {
            // １枚範囲を越える場合
            velocity = 0;
            position = position > horizontalIndex ? horizontalIndex + 1 : horizontalIndex;
            state = 0;
            return false;
        }
        if (position > maxFrame) {
            // 最後の画像を越えるスクロールを判定する
            position = maxFrame;
            state    = 0;
            velocity = 0;
            return false;
        }
        // The int cast truncates toward zero, so moving below 0 is not seen by the boundary check
        // above and is caught here.
        if (position < 0) {
            // 先頭の画像を越えるスクロールを判定する
            position = 0;
            state    = 0;
            velocity = 0;
            return false;
        }

        // アニメーション進行（画像を整列する）
        boolean animating = false;
        // Once a released or flung strip is slower than 0.3, the snap target starts at the rounded
        // index and moves one frame toward the motion if position is more than 0.2 off. With
        // position 2.3 and index 2 the diff is 0.3, so zero or positive velocity targets 3, while
        // negative velocity keeps 2.
        if (Math.abs(velocity) < 0.3f && state == 2) {
            progress     = 0;
            snapTarget = getFrameIndex();
            float diff   = position - snapTarget;
            if (velocity == 0) {
                if (diff < -0.2f) {
                    snapTarget -= 1;
                } else if (diff > 0.2f) {
                    snapTarget  += 1;
                }
            } else if (velocity < 0) {
                if (diff < -0.2f) {
                    snapTarget -= 1;
                }
            } else if (velocity > 0) {
                if (diff > 0.2f) {
                    snapTarget  += 1;
                }
            }

            if (snapTarget < 0) {
                snapTarget = 0;
            }
            if (snapTarget > maxFrame) {
                snapTarget = maxFrame;
            }
            // The current position is kept as the start of the interpolation before entering state
            // 1.
            target   = position;
            velocity = 0;
            state    = 1;
            animating |= true;
        }
        // Progress grows by 0.1 per pass; ease keeps the first half linear and slows the second
        // half, so progress 0.75 places position about 85 percent of the way.
        if (state == 1) {
            progress += 0.1f;
            float p = ease(progress);
            position = target * (1 - p) + snapTarget * p;
            // Past the end, position lands exactly on the target and the current photo's pan is
            // reset, so current must not be null here.
            if (progress > 1) {
                position = snapTarget;
                state = 0;

                // アニメーション終了
                current.getZoomController().resetPanState();
                return false;
            }
            animating |= true;
        }
        // Leftover velocity keeps the render loop drawing.
        if (velocity != 0) {
            animating |= true;
        }
        return animating;
    }

    /**
     * フレーム位置取得する
     *
     * @return フレーム位置
     */
    public float getPosition() {
        return position;
    }

    /**
     * スクロール処理中または完了する
     *
     * @return スクロール処理中または完了している場合はtrue
     */
    public boolean isIdle() {
        return state == 0;
    }

    /**
     * フレーム状態が整列されているかチェックする
     *
     * @return 整列されている場合はtrue
     */
    public boolean isAligned() {
        // Aligned means the first three decimals are zero after truncation: 3.0004 counts as
        // aligned, 2.9996 does not.
        final int positionInt = (int) (position * 1000);
        return (positionInt % 1000) == 0;
    }
}
