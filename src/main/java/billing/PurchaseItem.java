package billing;

/**
 * A row of a purchase list; the lists only show that there is one.
 */
public interface PurchaseItem {
}
