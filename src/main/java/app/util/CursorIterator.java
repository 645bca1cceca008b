package app.util;

import android.database.Cursor;

import java.util.Iterator;

public abstract class CursorIterator <E> implements Iterator<E> {
    protected final Cursor cursor;

    /**
     * Creates a new iterator.
     */
    public CursorIterator(final Cursor cursor) {
        super();
        this.cursor = cursor;
        // Rewinds before the first row so the first next lands on row 0.
        cursor.moveToPosition(-1);
    }

    @Override
    public boolean hasNext() {
        // hasNext only looks whether a row follows the current one, so it may be called any
        // number of times. next must move onto that row and read it.
        return this.cursor.getPosition() + 1 < this.cursor.getCount();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove()");
    }
}
