/*
 * Resource source kinds with string keys, matched case-insensitively; for example, "Calendar"
 * gives CALENDAR, and null or unknown keys give null.
 */
package types;

public enum SourceType {
    PRESET("preset"),
    PRODUCT("product"),
    CALENDAR("calendar"),
    ;

    private final String key;

    SourceType(String key) {
        this.key = key;
    }

    public static SourceType valueOfSelf(String key) {
        for (SourceType type : SourceType.values()) {
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }

    public String value() {
        return this.key;
    }
}
