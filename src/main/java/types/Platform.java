/*
 * Client platforms with lowercase string keys, matched case-insensitively so "iOS" finds IOS; a
 * null or unknown key yields null.
 */
package types;

public enum Platform {
    ANDROID("android"),
    IOS("ios"),
    WINDOWS("windows"),
    WEB("web"),
    ;

    private final String key;

    Platform(String key) {
        this.key = key;
    }

    public static Platform valueOfSelf(String key) {
        for (Platform type : Platform.values()) {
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
