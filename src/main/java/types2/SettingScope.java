package types2;

/**
 * 設定範囲
 */
public enum SettingScope {
    /** カレンダーアプリのみに適用 */
    CALENDAR("calendar"),
    /** デザインのみに適用 */
    DESIGN("design"),
    /** カレンダー、デザイン共通 */
    ALL("all");

    private final String label;

    SettingScope(String label) {
        this.label = label;
    }

    /**
     * <pre>指定した設定スコープに合致する SettingScope を返します。</pre>
     * @param label 設定スコープ
     * @return 合致するスコープが無ければ null
     */
    public static SettingScope valueOfSelf(String label) {
        // Matching is case-sensitive here, unlike the other label lookups: "Design" returns null,
        // and only "design" gives DESIGN.
        for (SettingScope value : values()) {
            if (value.label.equals(label)) {
                return value;
            }
        }
        return null;
    }

    public String value() {
        return label;
    }
}
