/*
 * Target gender values, each paired with an Integer code; valueOfSelf maps a code back to its
 * constant.
 */
package types2;

/**
 * 対象性別
 */
public enum TargetGender {
    /** ♂ */
    MALE(0),
    /** ♀ */
    FEMALE(1),
    /** ♂♀ */
    BOTH(2),
    /** All */
    ALL(9);

    private final Integer code;

    TargetGender(Integer code) {
        this.code = code;
    }

    /**
     * <pre>指定したコード値に合致する TargetGender を返します。</pre>
     * @param code 対象性別コード
     * @return 合致する性別が無ければ null
     */
    public static TargetGender valueOfSelf(Integer code) {
        for (TargetGender value : values()) {
            // Integer.equals compares values, so 9 returns ALL; a null or unknown code such as 3
            // returns null.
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
