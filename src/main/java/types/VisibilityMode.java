/*
 * Visibility modes coded 0 to 2; lookup by number or by numeric string returns null for unknown or
 * unparsable input.
 */
package types;

public enum VisibilityMode {
    AUTO(0),
    SHOW(1),
    HIDE(2);
    
    private final Integer code;

    VisibilityMode(Integer code) {
        this.code = code;
    }
    
    public static VisibilityMode valueOfSelf(Integer code) {
        for(VisibilityMode visibility : values()) {
            if(visibility.code.equals(code)) {
                return visibility;
            }
        }
        return null;
    }

    public static VisibilityMode valueOfSelf(String code) {
        try {
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            // A null string also lands here, since Integer.valueOf rejects it with
            // NumberFormatException.
            return null;
        }
    }

    public Integer value() {
        return this.code;
    }
}
