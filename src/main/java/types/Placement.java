/*
 * Placement codes 0 to 2; any unknown, null or unparsable code falls back to BOTTOM, never null.
 */
package types;

public enum Placement {
    TOP(0),

    BOTTOM(1),

    HIDE(2);

    private final Integer code;

    Placement(Integer code) {
        this.code = code;
    }

    public static Placement valueOfSelf(Integer code) {
        for (Placement presentation : values()) {
            if(presentation.code.equals(code)) {
                return presentation;
            }
        }
        // For example, code 5 or a null code both read as BOTTOM.
        return BOTTOM;
    }

    public static Placement valueOfSelf(String code) {
        try {
            return valueOfSelf(Integer.valueOf(code));
        } catch (NumberFormatException e) {
            return BOTTOM;
        }
    }

    public Integer value() {
        return this.code;
    }
}
