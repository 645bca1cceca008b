package purchase;

/**
 * Marks an activity that can host the purchase and cancel screens a BillingCallback shows.
 */
public interface PurchaseCallbackArg {
}
