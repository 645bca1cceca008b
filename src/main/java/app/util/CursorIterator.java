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
        // Rewinds before the first row so the first hasNext lands on row 0.
        cursor.moveToPosition(-1);
    }

    @Override
    public boolean hasNext() {
        // hasNext moves the cursor, so each call consumes a row. next must read the current row
        // without moving.
        return this.cursor.moveToNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove()");
    }
}
