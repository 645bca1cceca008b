/*
 * Count limits keyed by integer code, where -1 means unlimited and 0 means no setting.
 */
package types;

public enum CountLimit {
    NONE(0),//設定無し
    ALL(-1),//無制限
    LITTLE(3),//少なめ
    MEDIUM(5),//普通
    MANY(10);//多め

    private final Integer code;

    CountLimit(Integer code) {
        this.code = code;
    }

    public static CountLimit valueOfSelf(Integer code) {
        for (CountLimit countLimit : values()) {
            if (countLimit.code.equals(code)) {
                return countLimit;
            }
        }
        // Unknown or null codes read as ALL, so an unrecognized setting means unlimited rather
        // than none.
        return ALL;
    }

    public static CountLimit valueOfSelf(String code) {
        try {
            return valueOfSelf(Integer.valueOf(code));
        } catch (NumberFormatException e) {
            return ALL;
        }
    }

    public Integer value() {
        return this.code;
    }
}
