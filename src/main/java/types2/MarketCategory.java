/*
 * Market categories, each tied to a string label that is used for lookup in both directions.
 */
package types2;

/**
 * マーケットカテゴリ
 */
public enum MarketCategory {
    /** マーケットトップ */
    MARKET_TOP("top"),
    /** カレンダー */
    CALENDAR("calendar"),
    /** デザイン */
    DESIGN("design");

    private final String label;

    MarketCategory(String label) {
        this.label = label;
    }

    /**
     * <pre>指定したラベルに合致する MarketCategory を返します。</pre>
     * @param label カテゴリのラベル
     * @return 合致するカテゴリが無ければ null
     */
    public static MarketCategory valueOfSelf(String label) {
        for (MarketCategory value : values()) {
            // The match ignores case, so "Design" and "DESIGN" both give DESIGN; a null label
            // matches nothing and yields null.
            if (value.label.equalsIgnoreCase(label)) {
                return value;
            }
        }
        return null;
    }

    public String value() {
        return label;
    }
}
