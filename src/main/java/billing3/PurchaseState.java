/*
 * Pairs each purchase status with its integer code; valueOfSelf returns the status whose code
 * equals the given Integer, or null for an unknown code or null.
 */
package billing3;

/**
 * ステータスコード
 */
public enum PurchaseState {
    PENDING(0),
    PURCHASED(1),
    ERROR(2),
    CANCELING(3),
    CANCELED(4),
    REFUNDED(5)
    ;
    private final Integer code;
    private PurchaseState(Integer code) {
        this.code = code;
    }
    public Integer value() {
        return code;
    }
    public static PurchaseState valueOfSelf(Integer target) {
        for( PurchaseState r : values() ) {
            if( r.code.equals(target) )
                return r;
        }
        return null;
    }
}
