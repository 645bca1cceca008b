package app.paging2;

/**
 * An adapter that holds cursors or child adapters and lets them go when its list is torn down.
 */
public interface Clearable {
    void clear();
}
