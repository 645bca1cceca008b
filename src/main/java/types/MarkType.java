/*
 * Mark display types coded 0 and 1; unknown, null or unparsable codes yield null.
 */
package types;

public enum MarkType {
    
    MARK(0),
    TEXT(1),
    ;
    
    private final Integer code;

    MarkType(Integer code) {
        this.code = code;
    }
    
    public static MarkType valueOfSelf(Integer code) {
        for(MarkType mark : values()) {
            if(mark.code.equals(code)) {
                return mark;
            }
        }
        return null;
    }

    public static MarkType valueOfSelf(String code) {
        try {
            // Integer.valueOf also throws NumberFormatException for a null string, so null input
            // returns null too.
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            return null;
        }
    }

    public Integer value() {
        return this.code;
    }
}
