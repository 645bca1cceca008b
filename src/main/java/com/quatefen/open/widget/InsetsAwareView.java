package com.quatefen.open.widget;

/**
 * インセット値を感知するViewのインターフェース.
 */
interface InsetsAwareView {
    /**
     * インセット更新時に通知されます。
     * ビュー実装側でViewのmarginや表示、再レイアウトが必要な場合はこのインターフェースを実装し、本メソッドで監視すること.
     * @param insets WindowInsetsオブジェクト
     * @param hasTopInset 上方のインセットが存在する場合true
     */
    void onInsetsApplied(Object insets, boolean hasTopInset);
}
