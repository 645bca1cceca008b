/*
 * Maps integer codes 0 to 2 to the parts a color applies to; an unknown or null code looks up as
 * null.
 */
package types;

public enum ColorTarget {

    TEXT_COLOR(0),
    COLOR_BAR(1),
    COLOR_BOX(2),
    ;

    private final Integer code;

    ColorTarget(Integer code) {
        this.code = code;
    }

    public static ColorTarget valueOfSelf(Integer code) {
        for (ColorTarget color : values()) {
            if (color.code.equals(code)) {
                return color;
            }
        }
        return null;
    }

    public static ColorTarget valueOfSelf(String code) {
        try {
            // A null string also gives null, since Integer.valueOf throws NumberFormatException
            // for it.
            return valueOfSelf(Integer.valueOf(code));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer value() {
        return this.code;
    }
}
