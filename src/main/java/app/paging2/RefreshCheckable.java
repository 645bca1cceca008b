package app.paging2;

/**
 * Moves the list to today.
 */
public interface RefreshCheckable {
	boolean moveToToday();
}
