package types2;

/**
 * プロダクト種別
 */
public enum ProductType {
    /** 背景 */
    BG(10),
    /** アイコンセット */
    ICONSET(20),
    /** 背景・アイコンセット */
    BG_ICONSET(30),
    /** スコア */
    SCORE(40),
    /** デイリー */
    DAILY(50),
    /** デイリー（天神） */
    DAILY_TENJIN(51),
    /** URL付きデイリー */
    DAILY_WITH_URL(52),
    /** テーマ */
    THEME(60),
    /** カレンダー */
    CALENDAR(70),
    /** プレミアム会員(無料) */
    PREMIUM_FREE(9000),
    /** プレミアム会員 */
    PREMIUM(9010);

    private final Integer code;

    ProductType(Integer code) {
        this.code = code;
    }

    /**
     * <pre>指定したコード値に合致する ProductType を返します。</pre>
     * @param code プロダクト種別コード
     * @return 合致する種別が無ければ null
     */
    public static ProductType valueOfSelf(Integer code) {
        // Codes are grouped, not sequential: 51 and 52 are DAILY variants, and 9000 and 9010 are
        // premium. Any code not listed returns null.
        for (ProductType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * <pre>指定したコード値に合致する ProductType を返します。</pre>
     * @param code プロダクト種別コード（文字列）
     * @return 合致する種別が無いか数値でなければ null
     */
    public static ProductType valueOfSelf(String code) {
        // A null or non-numeric string makes parseInt throw NumberFormatException, which is mapped
        // to null. For example, "70" gives CALENDAR and "abc" gives null.
        try {
            return valueOfSelf(Integer.parseInt(code));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer value() {
        return code;
    }
}
