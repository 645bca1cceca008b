/*
 * An abstract CursorAdapter that keeps its Context only through a WeakReference and caches a
 * LayoutInflater. The superclass is created with no cursor and with auto-requery off, so a cursor
 * has to be supplied later. getInflater returns the cached inflater or lazily builds one, from the
 * weak context or from a given context, using double-checked locking.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;

import java.lang.ref.WeakReference;

/**
 * Contextを弱参照で保持するカーソルアダプタ
 */
public abstract class WeakContextCursorAdapter extends CursorAdapter {

    private final WeakReference<Context> contextRef;
    private LayoutInflater inflater = null;

    public WeakContextCursorAdapter(Context context) {
        super(context, null, false);
        this.contextRef = new WeakReference<Context>(context);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public android.database.Cursor getItem(final int position) {
        // The cast is typed only; CursorAdapter returns its cursor moved to the given position.
        return (Cursor)super.getItem(position);
    }

    /**
     * LayoutInflaterを取得する
     */
    protected LayoutInflater getInflater() {
        // When no inflater is cached and the context has already been collected, this returns
        // null.
        if (this.inflater == null) {
            synchronized (this) {
                if (this.inflater == null) {
                    Context context = getContext();
                    this.inflater = (context == null ? null : LayoutInflater.from(context));
                }
            }
        }

        return inflater;
    }

    protected LayoutInflater getInflater(Context context) {
        // The context argument is used only when no inflater is cached yet; otherwise it is
        // ignored.
        if (this.inflater == null) {
            synchronized (this) {
                if (this.inflater == null) {
                    this.inflater = LayoutInflater.from(context);
                }
            }
        }

        return inflater;
    }

    /**
     * Contextを取得する
     */
    protected Context getContext() {
        // Returns null once the Context has been garbage-collected.
        return contextRef.get();
    }

    /**
     * ContextへのWeakReferenceを取得する
     */
    protected WeakReference<Context> getContextRef() {
        return contextRef;
    }
}
