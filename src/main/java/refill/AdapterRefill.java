package refill;

/**
 * A refill whose content comes from an adapter; refreshAdapter reloads it.
 */
public interface AdapterRefill {

    /** Reloads the adapter's items. */
    void refreshAdapter();
}
