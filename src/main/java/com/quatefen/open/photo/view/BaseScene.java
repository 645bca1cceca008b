package com.quatefen.open.photo.view;

/**
 * 基底描画エンティティ
 */
public abstract class BaseScene {

    /** イベントキュー */
    protected EventLoop queue;

    /** サイズ */
    protected Size2 size;

    /** サイズ */
    public static class Size2 {
        /** 横幅 */
        float width;
        /** 高さ */
        float height;

        /**
         * サイズを設定する
         *
         * @param width 横幅
         * @param height 高さ
         */
        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        /**
         * 高さを取得する
         *
         * @return 高さ
         */
        public float getHeight() {
            return height;
        }

        /**
         * 横幅を取得する
         *
         * @return 横幅
         */
        public float getWidth() {
            return width;
        }

        /**
         * 相対値へ変換する
         *
         * @param value 大きさ
         * @return 相対値
         */
        public float toRelative(float value) {
            // Relative units are fractions of the width. For example, 540 on a width of 1080 gives
            // 0.5. Before the first surface change the width is 0, and the result is infinite or
            // NaN.
            return value / width;
        }

        /**
         * 絶対値へ変換する
         *
         * @param value 相対値
         * @return 絶対値
         */
        public float toAbsolute(float value) {
            return value * width;
        }
    }

    /**
     * イーズアウト
     *
     * @param x 変化率
     * @return イーズアウト値
     */
    protected static float ease(float x) {
        if (x > .5f) {
            // Linear up to 0.5, then a sine curve: 0.75 gives about 0.854 and 1.0 gives exactly 1.
            // Above 1 the value falls again (1.1 gives about 0.976), so callers stop at progress
            // 1.
            return .5f + (.5f * (float) Math.sin((x - .5) * 2 * Math.PI / 2));
        } else {
            return x;
        }
    }
}
