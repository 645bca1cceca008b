package com.quatefen.open.init;

import android.view.View;

import agreement.ContentViewBinder;
import app.base.BaseFragment2;
import app.theme.ThemeController;
import com.quatefen.open.info.RefreshInfo;

/**
 * 設定画面用の基底フラグメント
 */
public abstract class SettingFragment extends BaseFragment2 {
    /**
     * 設定画面リスナ
     */
    public static interface SettingListener {
        /**
         * 設定中止が選択された場合の動作
         */
        void onCancel();
        /**
         * 設定完了が選択された場合の動作
         */
        void onComplete();
    }

    /**
     * Redraws this screen under the given theme (a preview of a setting not saved yet): when the
     * info asks for the design, the theme is applied to the screen's views; then onRefresh runs.
     */
    protected void refreshDesign(RefreshInfo info, ThemeController theme) {
        View view = getView();
        if (view != null && info.isApplyDesign()) {
            ContentViewBinder.scaleViewWithSpec(view, theme);
        }
        onRefresh(info, theme);
    }
}
