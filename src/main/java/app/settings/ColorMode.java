/*
 * Pairs each color mode with a string parameter; valueOfSelf matches a string against those
 * parameters ignoring case and returns null for no match or null input, and value returns the
 * parameter.
 */
package app.settings;

public enum ColorMode {
    TRUTH("truth"),
    FOLLOW_COLORSET("followColorSet");

    private final String param;

    ColorMode(String str) {
        this.param = str;
    }

    public static ColorMode valueOfSelf(String str) {
        ColorMode[] values = values();
        for (int i = 0; i < values.length; i++) {
            ColorMode colorMode = values[i];
            if (colorMode.param.equalsIgnoreCase(str)) {
                return colorMode;
            }
        }
        return null;
    }

    public String value() {
        return this.param;
    }
}
