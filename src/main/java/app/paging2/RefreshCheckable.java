package app.paging2;

/**
 * Exposes a pending-refresh flag to callers.
 */
public interface RefreshCheckable {
	boolean isRefreshPending2();
}
