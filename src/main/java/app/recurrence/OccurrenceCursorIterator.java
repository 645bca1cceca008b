package app.recurrence;

import android.database.Cursor;

import com.google.ical.iter.RecurrenceIterator;

import com.google.ical.values.DateValue;

import app.util.CursorIterator;

/**
 * {@link DateValue}の{@link Cursor}アダプタ
 */
public abstract class OccurrenceCursorIterator extends CursorIterator<DateValue> implements RecurrenceIterator {
    public OccurrenceCursorIterator(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads rows until one is not earlier than the given date or the cursor is exhausted, then
     * steps back one row so that next returns that row.
     */
    @Override
    public void advanceTo(DateValue truncateDate) {
        while (cursor.moveToNext() && (readOccurrence(cursor).compareTo(truncateDate) < 0));
        cursor.moveToPrevious();
    }

    /**
     * next() and g() both work on exactly what this returns for the row.
     */
    protected abstract DateValue readOccurrence(Cursor cursor);

    @Override
    public DateValue next() {
        cursor.moveToNext();
        return readOccurrence(cursor);
    }
}
