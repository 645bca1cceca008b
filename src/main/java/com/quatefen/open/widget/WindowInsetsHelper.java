/*
 * Static helpers that route system window insets to views implementing InsetsAwareView.
 * attachInsetsListener installs ApplyInsetsListener and requests a stable fullscreen layout, and
 * the listener then calls the view's onInsetsApplied with a flag for a non-zero top inset.
 * dispatchInsets and applyInsetsToMargins first drop the horizontal inset on the side away from
 * the screen edge given by gravity, then send the result down the view tree or copy it into
 * margins. Each parameter typed Object must be an android.view.WindowInsets, or the cast throws.
 */
package com.quatefen.open.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * android.view.WindowInsets 関連補助クラス.
 * 21以上でのみ稼働するため、必要な場合にのみ外部呼び出し可能にすること
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class WindowInsetsHelper {

    /**
     * 指定のViewにインセット変化イベントリスナーを設定します.
     * {@link InsetsAwareView}を実装したViewの場合のみ設定されます.
     * @param view インセット監視を実行するルートView
     */
    public static void attachInsetsListener(View view) {
        if(view instanceof InsetsAwareView) {
            view.setOnApplyWindowInsetsListener(new ApplyInsetsListener());
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lays the content out under the status bar, so
            // the view has to handle the top inset itself.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * 指定のViewに各種インセットを伝播させて再配置（再レイアウト）を行います。
     * @param view インセットを適用するView
     * @param gravity スクリーンが外側のどこに位置しているかを表す（3:左側, 5:右側）
     * @param insets インセット
     */
    public static void dispatchInsets(View view, Object insets, int gravity) {
        WindowInsets windowInsets = ((WindowInsets) insets);
        // LEFT keeps the left inset and zeroes the right one, RIGHT does the reverse, and any
        // other gravity passes the insets unchanged; for example (left 0, top 24, right 48, bottom
        // 0) with LEFT becomes (0, 24, 0, 0).
        if(gravity == Gravity.LEFT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(
                    windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                    0, windowInsets.getSystemWindowInsetBottom());
        } else if(gravity == Gravity.RIGHT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(
                    0, windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
        }
        view.dispatchApplyWindowInsets(windowInsets);
    }

    /**
     * MarginLayoutParamsに各種インセットを適用します。
     * @param layoutParams レイアウトパラメータ
     * @param gravity スクリーンが外側のどこに位置しているかを表す（3:左側, 5:右側）
     * @param insets インセット
     */
    public static void applyInsetsToMargins(ViewGroup.MarginLayoutParams layoutParams, Object insets, int gravity) {
        WindowInsets windowInsets = ((WindowInsets) insets);
        if(gravity == Gravity.LEFT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(
                    windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                    0, windowInsets.getSystemWindowInsetBottom());
        } else if(gravity == Gravity.RIGHT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(
                    0, windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
        }
        // Each margin is replaced by the inset on its side, so earlier margin values are lost.
        layoutParams.leftMargin = windowInsets.getSystemWindowInsetLeft();
        layoutParams.topMargin = windowInsets.getSystemWindowInsetTop();
        layoutParams.rightMargin = windowInsets.getSystemWindowInsetRight();
        layoutParams.bottomMargin = windowInsets.getSystemWindowInsetBottom();
    }

    /**
     * 上部のインセット値を取得します.
     * @param insets インセット
     * @return 上部インセット値
     */
    public static int getTopInset(Object insets) {
        return insets != null ? ((WindowInsets) insets).getSystemWindowInsetTop() : 0;
    }

    static class ApplyInsetsListener implements View.OnApplyWindowInsetsListener {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            ((InsetsAwareView) v).onInsetsApplied(insets, insets.getSystemWindowInsetTop() > 0);
            // Returning consumed insets means the children do not receive the system window insets
            // through the normal dispatch.
            return insets.consumeSystemWindowInsets();
        }
    }
}
