/*
 * Declares reload, taking over from an older instance, release and pending checks.
 */
package app.paging2;

public interface ListRefreshable {
	void reload();
	void attachTo(ListRefreshable old);
	void release();
	boolean hasPending();
}
