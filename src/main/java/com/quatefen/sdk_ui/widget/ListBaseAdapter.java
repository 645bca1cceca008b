/*
 * Base list adapter that keeps items in a List and wraps add, insert and remove operations around
 * it, leaving view creation to subclasses. The list given to the two-argument constructor is
 * stored as is, so changes made through the adapter and through the caller's list affect each
 * other. None of the wrappers calls notifyDataSetChanged, so callers must do so after changing
 * items.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * リストアダプター基底
 */
public abstract class ListBaseAdapter<E> extends BaseAdapter {
    /**
     * Held weakly so the adapter does not keep the context alive; getContext returns null once
     * the context is collected.
     */
    private final WeakReference<Context> contextRef;
    private final List<E> items;
    private LayoutInflater inflater;

    public ListBaseAdapter(Context context) {
        this(context, new ArrayList<E>());
    }
    /**
     * Returns the inflater built in the constructor. The fallback makes a new, uncached inflater
     * from the context, or returns null once the context is gone.
     */
    public LayoutInflater getInflater() {
        if (inflater != null) {
            return inflater;
        }
        Context context = contextRef.get();
        if(context == null) {
            return null;
        }
        return LayoutInflater.from(context);
    }

    public ListBaseAdapter(Context context, List<E> items) {
        this.contextRef = new WeakReference<Context>(context);
        this.items = items;
        inflater = LayoutInflater.from(context);
    }
    public boolean removeItem(Object o) {
        return items.remove(o);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    public int indexOf(Object o) {
        return items.indexOf(o);
    }

    /**
     * Separate names keep removal by index apart from removeItem's removal by equality, a
     * distinction the List.remove overloads would blur for Integer items.
     */
    public E removeAt(int location) {
        return items.remove(location);
    }

    public void insertItem(int index, E object) {
        items.add(index, object);
    }

    public boolean addItem(E object) {
        return items.add(object);
    }

    public boolean addAllAt(int location, Collection<? extends E> collection) {
        return items.addAll(location, collection);
    }

    public boolean addAll2(Collection<? extends E> collection) {
        return items.addAll(collection);
    }

    public void clear() {
        items.clear();
    }

    protected Context getContext() {
        return contextRef.get();
    }

    protected List<E> getItems() {
        return items;
    }
}
