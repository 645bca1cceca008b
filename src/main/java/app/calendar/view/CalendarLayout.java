package app.calendar.view;

/**
 * A cell of the month grid, by column (day of the week slot) and row (week). Renderers reuse one
 * instance and step its fields, so they stay writable.
 */
public class CalendarLayout {

    public int column;

    public int row;

    public CalendarLayout(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public void set(int column, int row) {
        this.column = column;
        this.row = row;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarLayout)) {
            return false;
        }
        CalendarLayout other = (CalendarLayout) o;
        return column == other.column && row == other.row;
    }

    @Override
    public int hashCode() {
        return row * 31 + column;
    }

    @Override
    public String toString() {
        return "CalendarLayout(" + column + ", " + row + ")";
    }
}
