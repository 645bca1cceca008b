/*
 * Text sizes coded 0 to 2; unknown, null or unparsable codes fall back to SMALL rather than null.
 */
package types;

public enum TextSize {
    SMALL(0),
    MEDIUM(1),
    LARGE(2);
    
    private final Integer code;

    TextSize(Integer code) {
        this.code = code;
    }
    
    public static TextSize valueOfSelf(Integer code) {
        for(TextSize textSize : values()) {
            if(textSize.code.equals(code)) {
                return textSize;
            }
        }
        return SMALL;
    }

    public static TextSize valueOfSelf(String code) {
        try {
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            // For example, "large" is not numeric, so it reads as SMALL, not LARGE.
            return SMALL;
        }
    }

    public Integer value() {
        return this.code;
    }
}
