package types2;

/**
 * マーケットリスト種別
 */
public enum MarketListType {
    /**
     * デフォルト
     */
    DEFAULT("default"),
    /** おすすめ */
    RECOMMEND("recommend"),
    /** ランキング */
    RANKING("ranking"),
    /** CP */
    CP("cp"),
    /** グループ */
    GROUP("group");

    private final String label;

    MarketListType(String label) {
        this.label = label;
    }

    /**
     * <pre>指定したラベルに合致する MarketListType を返します。</pre>
     * @param label リスト種別のラベル
     * @return 合致する種別が無ければ DEFAULT
     */
    public static MarketListType valueOfSelf(String label) {
        // Unlike the other lookups, an unknown or null label falls back to DEFAULT instead of
        // null, so callers always get a value.
        for (MarketListType value : values()) {
            if (value.label.equalsIgnoreCase(label)) {
                return value;
            }
        }
        return DEFAULT;
    }

    public String value() {
        return label;
    }
}
