/*
 * Two subscription states keyed by string, matched case-insensitively; value returns the lowercase
 * key, and null or unknown keys look up as null.
 */
package types;

public enum SubscriptionState {
    SUBSCRIBING("subscribing"),
    UNSUBSCRIBING("unsubscribing"),
    ;

    private final String key;

    SubscriptionState(String key) {
        this.key = key;
    }

    public static SubscriptionState valueOfSelf(String key) {
        for (SubscriptionState type : SubscriptionState.values()) {
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }

    public String value() {
        return this.key;
    }
}
