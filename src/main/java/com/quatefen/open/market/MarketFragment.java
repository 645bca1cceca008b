/*
 * Base for the market screens, giving each one a market kind and defining the MarketCallback
 * contract that its host activity implements. On every resume it schedules a pass 100 ms later.
 * That pass walks the fragment's view tree and asks theme, header, footer and sidebar layouts to
 * lay out again. It then hands the root view to ContentViewBinder.scaleView.
 */
package com.quatefen.open.market;

import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_ui.widget.JFooterLayout;
import com.quatefen.sdk_ui.widget.JHeaderLayout;
import com.quatefen.sdk_ui.widget.JSidebarLayout;
import com.quatefen.sdk_ui.widget.JThemeLayout;

import java.lang.ref.WeakReference;

import agreement.ContentViewBinder;
import app.base.BaseFragment2;
import types2.MarketListType;
import types2.SettingScope;

/**
 * Quatefen マーケット
 */
public abstract class MarketFragment extends BaseFragment2 {

    /**
     * インタフェース
     */
    public interface MarketCallback {
        /**
         * カレンダー選択
         */
        void onCalendarSelected();
        /**
         * デザイン選択
         */
        void onDesignSelected();

        /**
         * リストアイテム選択
         * @param keyword 選択前の検索ワード
         * @param listType 選択前のリスト種別
         * @param itemId  選択前の選択アイテム
         * @param id  シェル選択ID
         * @param kind 選択中のカテゴリ
         */
        void onListItemSelected(String keyword, MarketListType listType, String itemId, String id, SettingScope kind);
    }

    /**
     * 再帰走査で見つけたviewに処理を適用する
     */
    interface ViewConsumer<A> {
        /**
         * Receives one item found during the recursive walk; here it is always used with
         * ViewGroup.
         */
        void accept(A a);
    }

    /**
     * 該当フラグメントの既定マーケット種類を取得する
     * @return マーケット種別
     */
    abstract public SettingScope getMarketKind();

    @Override
    public void onResume() {
        super.onResume();

        // 100ms後にテーマ関連のレイアウトを再レイアウトする
        final View view = getView();
        // Nothing is scheduled when the fragment has no view.
        if (view != null) {
            // The posted task holds the view only weakly, so a view dropped during the 100 ms
            // delay can be collected, and the task then returns without doing anything.
            final WeakReference<View> weakView = new WeakReference<View>(view);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = weakView.get();
                    if (view == null) {
                        return;
                    }
                    ViewConsumer<ViewGroup> consumer = new ViewConsumer<ViewGroup>() {
                        @Override
                        public void accept(ViewGroup group) {
                            if (group == null) {
                                return;
                            }
                            // Children are visited before the group itself, so nested themed
                            // layouts request layout before their ancestors do. The walk descends
                            // only into ViewGroup children and skips plain views.
                            for (int i = 0; i < group.getChildCount(); i++) {
                                View child = group.getChildAt(i);
                                if(child != null && child instanceof ViewGroup) {
                                    accept((ViewGroup) child);
                                }
                            }
                            if (group instanceof JThemeLayout || group instanceof JHeaderLayout
                                    || group instanceof JFooterLayout || group instanceof JSidebarLayout) {
                                group.requestLayout();
                            }
                        }
                    };
                    if (view instanceof ViewGroup) {
                        consumer.accept((ViewGroup) view);
                    } else {
                        // A root that is not a ViewGroup has no children to walk, so it is simply
                        // laid out again.
                        view.requestLayout();
                    }
                    ContentViewBinder.scaleView(view);
                }
            }, 100L);
        }
    }
}
