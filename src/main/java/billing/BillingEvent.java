package billing;

/**
 * What brought a grant, revoke or expiry to the listeners. BillingDispatcher passes none (null)
 * for the changes it works out itself, and no listener reads it.
 */
public class BillingEvent {
}
