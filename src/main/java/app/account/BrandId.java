package app.account;

/**
 * The services an account can be signed in with. value() is the service type stored in the
 * cooperation_services table.
 */
public enum BrandId {
    QUATEFEN("quatefen", true, 0, 0),
    AU("com.kddi.au", false, 1, 1),
    DOCOMO("jp.co.nttdocomo", false, 1, 1),
    SOFTBANK("jp.softbank", false, 1, 1);

    private final String value;
    private final boolean syncable;
    private final int accountPriority;
    private final int credentialPriority;

    BrandId(String value, boolean syncable, int accountPriority, int credentialPriority) {
        this.value = value;
        this.syncable = syncable;
        this.accountPriority = accountPriority;
        this.credentialPriority = credentialPriority;
    }

    public String value() {
        return value;
    }

    /** Whether calendars of an account signed in with this service are synced. */
    public boolean syncable() {
        return syncable;
    }

    /** Lower values win when an account has several services. */
    public int accountPriority() {
        return accountPriority;
    }

    /** Lower values win among the credentials of one account. */
    public int credentialPriority() {
        return credentialPriority;
    }

    /** The brand whose value() is the given string, or null. */
    public static BrandId valueOfSelf(String value) {
        for (BrandId brand : values()) {
            if (brand.value.equals(value)) {
                return brand;
            }
        }
        return null;
    }
}
