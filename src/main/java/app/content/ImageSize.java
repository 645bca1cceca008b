/*
 * Enum of the image size names large, medium and small, each tied to the lower-case string used in
 * data.
 */
package app.content;

public enum ImageSize {
    
    LARGE("large"),
    MEDIUM("medium"),
    SMALL("small"),
    ;
    
    private final String value;
    private ImageSize(String value) {
        this.value = value;
    }
    /**
     * Scans every constant and compares ignoring case, so "LARGE" gives LARGE; null or an unknown
     * name falls through to null.
     */
    public static ImageSize valueOfSelf(String name) {
        for (ImageSize e : values()) {
            if (e.value.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
    public String value() {
        return this.value;
    }
}
