package types2;

/**
 * アイテム種類
 */
public enum ItemKind {
    /** アイテム */
    ITEM("item"),
    /** アイテムグループ */
    GROUP("group"),
    /** CP */
    CP("cp");

    private final String label;

    ItemKind(String label) {
        this.label = label;
    }

    /**
     * <pre>指定したラベルに合致する ItemKind を返します。</pre>
     * @param label アイテム種類のラベル
     * @return 合致する種類が無ければ null
     */
    public static ItemKind valueOfSelf(String label) {
        // Matching ignores case, so "ITEM" and "Item" both give ITEM. A null or unknown label
        // yields null.
        for (ItemKind value : values()) {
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
