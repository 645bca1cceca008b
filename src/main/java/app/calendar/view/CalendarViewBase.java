/*
 * Shared state for calendar views: the selected item, a start/count range, the marked position and
 * a flag bit. Bit 0x1 is set when the marked position changes and cleared when the range changes.
 */
package app.calendar.view;

import android.annotation.SuppressLint;
import android.content.Context;

import app.calendar.view2.EventListCache;
import app.util.CompareUtils;

public abstract class CalendarViewBase implements CalendarDelegate {
    private final EventListCache host;

    private CalendarItem date = null;

    private int start = 0;

    private int end = 0;

    private int position = 0;

    protected int flags = 0;

    public CalendarViewBase(EventListCache host) {
        this.host = host;
    }

    /**
     * Returns false when the item equals the current selection; otherwise it stores the item as
     * the selection and returns true.
     */
    @Override
    public boolean containsItem(CalendarItem item) {
        if (CompareUtils.objectsEqual(date, item)) return false;

        date = item;
        return true;
    }

    /**
     * Returns false when the index is unchanged. Otherwise it records the index, sets bit 0x1 and
     * returns true.
     */
    @Override
    public boolean isDayMarked(int index) {
        if (position == index) return false;
        if (position != index) flags |= 0x1;
        position = index;
        return true;
    }

    @Override
    public int getStartIndex() {
        return start;
    }

    @Override
    public int getCount() {
        // Holds the count given to setRange().
        return end;
    }

    @Override
    @SuppressLint("WrongCall")
    public void layoutFor(Context context, int parentWidth, int parentHeight) {
        /* do nothing */
    }

    @Override
    public void onRelease() {
        /* do nothing */
    }

    @Override
    public void update() {
        /* do nothing */
    }

    @Override
    public void refresh() {
        /* do nothing */
    }

    @Override
    public void clearSelection() {
        /* do nothing */
    }

    /**
     * Acts only when start or count differs, tells subclasses the old and new values, and then
     * clears bit 0x1.
     */
    protected void setRange(int start, int count) {
        if (this.start != start || this.end != count) {
            final int old = end;
            final int aStart = this.start;
            this.start = start;
            this.end = count;
            onRangeChanged(aStart, old, start, count);
            flags &= ~(0x1);
        }
    }

    protected boolean isRangeChanged() {
        return (flags & 0x1) != 0;
    }

    protected boolean hasFlag(int value) {
        return (value & flags) != 0;
    }

    protected void addFlag(int value) {
        flags |= value;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public CalendarItem getSelectedItem() {
        return date;
    }

    protected EventListCache getHost() {
        return host;
    }

    protected void onRangeChanged(int oldStart, int oldEnd, int newStart, int newEnd) {
    }
}
