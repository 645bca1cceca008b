/*
 * A GridView that reacts to a theme change in three steps: it turns off its scrolling cache,
 * installs a new SelectorIconDrawable as the selector, and asks a BaseAdapter to rebind its items.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.theme.ThemeController;

import app.astro.ChangeListener;

import app.icon.SelectorIconDrawable;

/**
 * 色替えが可能なGridView
 */
public class JGridView extends GridView implements ChangeListener {
    public JGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public JGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    /**
     * An empty hook called from both constructors; subclasses override it to read layout
     * attributes.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {}

    @Override
    public void onChanged2(ThemeController design) {
        setScrollingCacheEnabled(false);
        // 選択時のDrawable
        setSelector(new SelectorIconDrawable(getContext()));
        ListAdapter adapter = getAdapter();
        // Only a BaseAdapter is notified; items of other adapters keep their views until they are
        // next rebound.
        if(adapter instanceof BaseAdapter) {
            BaseAdapter a = ((BaseAdapter) adapter);
            a.notifyDataSetChanged();
        }
    }
}
