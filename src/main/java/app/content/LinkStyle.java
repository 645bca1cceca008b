/*
 * Enum of the two link styles, linktext and button, each tied to the lower-case string used in
 * data.
 */
package app.content;

public enum LinkStyle {

    LINKTEXT("linktext"),
    BUTTON("button"),
    ;
    private final String value;
    private LinkStyle(String value) {
        this.value = value;
    }
    /**
     * Compares ignoring case, so "Button" gives BUTTON; null or any other string returns null
     * instead of throwing.
     */
    public static LinkStyle valueOfSelf(String name) {
        for (LinkStyle e : values()) {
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
