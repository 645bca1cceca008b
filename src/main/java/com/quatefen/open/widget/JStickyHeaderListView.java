/*
 * Sticky-header list view that can rebuild its rows in place and reacts to theme changes. refresh
 * sets the current adapter again while saving and restoring the first visible row and its pixel
 * offset, so the visible spot is kept. checkAdapterFlag remembers the last flag given to
 * SectionViews.refreshAdapter for each child adapter's hash code and skips repeated calls with the
 * same flag. onChanged2 rebuilds the selector and divider from the theme, then notifies a
 * BaseAdapter so the rows redraw.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import agreement.SectionViews;

import app.astro.CalendarColors;
import app.astro.ChangeListener;

import app.icon.SelectorIconDrawable;

import app.theme.CalendarColorSet;
import app.theme.ThemeController;

import app.listing.CompositeAdapter;

import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class JStickyHeaderListView extends StickyListHeadersListView implements ChangeListener {

    /**
     * Maps a child adapter's hashCode to the last flag applied to it; two adapters with equal hash
     * codes share one entry.
     */
    private final Map<Integer, Boolean> adapterFlags = new HashMap<Integer, Boolean>();

    /**
     * {@inheritDoc}
     */
    public JStickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    public JStickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * 初期化を実行します。
     * @param context コンテキスト
     * @param attrs 属性指定
     * @param defStyle デフォルトスタイルリソースID
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        initAttributes(context, attrs);
    }

    /**
     * 属性指定読み込みを実行します。
     * @param context コンテキスト
     * @param attrs 属性指定
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
    }

    public void refresh() {
        // 現在のスクロール位置を退避
        int position = getFirstVisiblePosition();
        int offsetTop = 0;
        ListView list = getWrappedList();
        // The offset is the top of the first child of the wrapped ListView, negative when that row
        // is partly scrolled above the top; it stays 0 when no child is laid out.
        if(list != null && list.getChildCount() > 0) {
            offsetTop = list.getChildAt(0).getTop();
        }

        // adapterを再設定
        setAdapter(getAdapter());

        // 必要ならスクロール位置を回復
        if(position >= 0 && position < getCount()) {
            // The saved position is restored only if it still lies within getCount; with 10 rows
            // left and a saved position of 12, no selection is made.
            setSelectionFromTop(position, offsetTop);
        }
    }

    /**
     * 指定の子要素Adapterが切替可能かどうか判断します。
     * @param parent ParentAdapter
     * @param adapter 指定の子要素Adapter
     * @param flag 切替可能にするかどうか
     * @return 設定に成功した場合はtrue
     */
    protected boolean checkAdapterFlag(CompositeAdapter parent, final ListAdapter adapter, final boolean flag) {
        if(adapter == null) {
            return false;
        }
        final Boolean old = adapterFlags.get(adapter.hashCode());
        // A cached flag equal to the requested one returns true without calling refreshAdapter
        // again.
        if(old != null && old.equals(flag)) {
            return true;
        }
        boolean result = false;
        try {
            result = SectionViews.refreshAdapter(parent, adapter, flag);
        } finally {
            // The finally block records the flag even when refreshAdapter throws, so a later call
            // with the same flag returns true without trying again.
            adapterFlags.put(adapter.hashCode(), flag);
        }
        return result;
    }

    /**
     * 親Adapterを取得します。
     * @return 親Adapter
     */
    protected CompositeAdapter getParentAdapter() {
        ListAdapter adapter = getAdapter();
        // Header or footer views wrap the adapter in a HeaderViewListAdapter, so it is unwrapped
        // before the CompositeAdapter check; any other adapter type yields null.
        if(adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof CompositeAdapter ? (CompositeAdapter) adapter : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChanged2(ThemeController theme) {
        CalendarColors palette = theme.getPalette();
        CalendarColorSet colorSet = theme.getTheme();

        setSelector(new SelectorIconDrawable(getContext(), colorSet));
        setDivider(palette.getListLineDrawable());
        setDividerHeight(palette.getDisabledAlpha());

        StickyListHeadersAdapter adapter = getAdapter();
        if(adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
