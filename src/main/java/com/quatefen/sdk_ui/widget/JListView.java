/*
 * Applies theme colors to a ListView. onChanged2 sets the selector, the divider drawable and the
 * divider height from the theme and its palette, then asks a BaseAdapter to redraw its rows. Both
 * constructors end in applyAttributes, an empty hook that subclasses fill to read their XML
 * attributes.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.icon.SelectorIconDrawable;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;

/**
 * テーマ色に対応したListView。
 */
public class JListView extends ListView implements ChangeListener {
    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    @Override
    public void onChanged2(ThemeController theme) {
        CalendarColors palette = theme.getPalette();
        CalendarColorSet colorSet = theme.getTheme();

        this.setScrollingCacheEnabled(false);
        this.setSelector(new SelectorIconDrawable(getContext(), colorSet));
        this.setDivider(palette.getListLineDrawable());
        this.setDividerHeight(palette.getDisabledAlpha());
        // Only BaseAdapter offers notifyDataSetChanged, so rows from other ListAdapter types are
        // not refreshed here with the new theme.
        ListAdapter adapter = getAdapter();
        if(adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    public JListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * View初期化時の属性処理。
     * @param context コンテキスト
     * @param attrs 属性情報
     * @param defStyle デフォルトスタイル
     */
    protected void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Both constructors call this after the ListView constructor returns; defStyle is accepted
        // but not passed on to applyAttributes.
        applyAttributes(context, attrs);
    }

    /**
     * View初期化時の属性を処理します。
     * <p>サブクラスには属性に対する操作を行うための動作を追加する。</p>
     * @param context コンテキスト
     * @param attrs 属性情報
     */
    protected void applyAttributes(Context context, AttributeSet attrs) {
    }
}
