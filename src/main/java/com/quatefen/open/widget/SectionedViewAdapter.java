/*
 * Adapter over a list of Views that also supplies sticky section headers. Every position reports
 * the same header id, the adapter's hash code, and the kind CAPTION, so the whole list sits under
 * one header. getHeaderView inflates the section layout only when no view is recycled and styles
 * it through SectionViews. The Context is held weakly, and the LayoutInflater is created from it
 * on first use.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import java.lang.ref.WeakReference;
import java.util.List;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.listing.SectionAdapter;

import viewlist.ViewListAdapter;

/**
 * 任意の{@link android.view.View}のリストを扱うAdapter.
 */
public class SectionedViewAdapter extends ViewListAdapter implements SectionIndexer, SectionAdapter {

    /**
     * The WeakReference keeps the adapter from holding the Context alive; getContext returns null
     * once the Context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private LayoutInflater inflater = null;

    /**
     * @param context コンテキスト
     * @param items    リスト項目 {@link android.view.View}
     */
    public SectionedViewAdapter(Context context, final List<View> items) {
        super(items);
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled header view is reused and only restyled below; inflating with a null
            // parent leaves the layout params to the list.
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), null);
        }

        final ItemKind kind = getItemKind(position);
        SectionViews.applySectionType(convertView, kind);
        // isEnabledAt returns false here, so headers get false unless a subclass overrides it.
        SectionViews.setWrapContentHeight(convertView, isEnabledAt(position));
        ContentViewBinder.scaleView(convertView);

        return convertView;
    }

    /**
     * @return 項目ID（このAdapterのハッシュコード）
     */
    @Override
    public long getHeaderId(int position) {
        return hashCode();
    }

    /**
     * @return is this row is enabled
     */
    @Override
    public boolean isEnabledAt(int position) {
        return false;
    }

    /**
     * Dummy
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    /**
     * Dummy
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Dummy
     */
    @Override
    public Object[] getSections() {
        return new Object[]{this};
    }

    /**
     * @return the type of the view for this position
     */
    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

    /**
     * インフレータを取得します。
     *
     * @return LayoutInflater
     */
    protected LayoutInflater getInflater() {
        if (inflater == null) {
            // Double-checked locking creates at most one inflater; if the Context is gone the
            // field stays null and the next call tries again.
            synchronized (this) {
                if (inflater == null) {
                    Context context = getContext();
                    inflater = (context == null ? null : LayoutInflater.from(context));
                }
            }
        }
        return inflater;
    }

    /**
     * コンテキストを取得します。
     *
     * @return コンテキスト
     */
    protected Context getContext() {
        return contextRef.get();
    }
}
