package app.recurrence;

import android.database.Cursor;

import h6.m_2;

import j6.d_2;

import app.util.CursorIterator;

/**
 * {@link d_2}の{@link Cursor}アダプタ
 */
public abstract class OccurrenceCursorIterator extends CursorIterator<d_2> implements m_2 {
    public OccurrenceCursorIterator(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads rows until one is not earlier than the given date or the cursor is exhausted.
     */
    @Override
    public void g(d_2 truncateDate) {
        while (hasNext() && (readOccurrence(cursor).compareTo(truncateDate) < 0));
    }

    /**
     * next() and g() both work on exactly what this returns for the row.
     */
    protected abstract d_2 readOccurrence(Cursor cursor);

    @Override
    public d_2 next() {
        return readOccurrence(cursor);
    }
}
