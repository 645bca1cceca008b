package com.quatefen.open.init;

import app.base.BaseFragment2;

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
}
