package types2;

/**
 * リンク種別
 */
public enum LinkType {
    /** URL */
    URL("url"),
    /** カレンダー */
    CALENDAR("calendar"),
    /** マーケットの配布グループ */
    GROUP("group"),
    /** マーケットのコンテンツ */
    CONTENT("content");

    private final String label;

    LinkType(String label) {
        this.label = label;
    }

    /**
     * <pre>指定したラベルに合致する LinkType を返します。</pre>
     * @param label リンク種別のラベル
     * @return 合致する種別が無ければ null
     */
    public static LinkType valueOfSelf(String label) {
        // Case-insensitive lookup, so "URL" and "url" both yield URL. A null or unknown label
        // returns null.
        for (LinkType value : values()) {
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
