package types2;

/**
 * 購入種別
 */
public enum PurchaseType {
    /** In-app Billingを利用して購入 */
    INAPP(1),
    /** 0円で購入 */
    FREE(2),
    /** 定期購入 */
    SUBS(3);

    private final Integer code;

    PurchaseType(Integer node) {
        this.code = node;
    }

    /**
     * <pre>指定したコード値に合致する PurchaseType を返します。</pre>
     * @param code 購入種別コード
     * @return 合致する種別が無ければ null
     */
    public static PurchaseType valueOfSelf(Integer code) {
        // Uses equals, so a null code matches nothing and returns null. For example, 3 gives SUBS.
        for (PurchaseType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public Integer value() {
        return code;
    }
}
