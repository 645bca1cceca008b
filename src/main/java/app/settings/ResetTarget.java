/*
 * Pairs each reset target, from everything down to the font, with a string parameter. valueOfSelf
 * returns the constant whose parameter equals the string ignoring case, or null for no match or
 * null input; value returns the parameter.
 */
package app.settings;

public enum ResetTarget {
    ALL("all"),
    WALLPAPER("wallpaper"),
    COLOR_SET("colorSet"),
    ORIENTATION("orientation"),
    REFILL("refill"),
    FONT("font");
    
    private final String param;

    ResetTarget(String str) {
        this.param = str;
    }

    public static ResetTarget valueOfSelf(String str) {
        ResetTarget[] values = values();
        for (int i = 0; i < values.length; i++) {
            ResetTarget resetTarget = values[i];
            if (resetTarget.param.equalsIgnoreCase(str)) {
                return resetTarget;
            }
        }
        return null;
    }

    public String value() {
        return this.param;
    }
}
