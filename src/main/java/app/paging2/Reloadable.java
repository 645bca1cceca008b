package app.paging2;

/**
 * A reloadable object.
 */
public interface Reloadable {
    /**
     * Implementations reload themselves; no result returns to the caller.
     */
    void reload();
}
