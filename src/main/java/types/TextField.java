/*
 * Text field identifiers coded 1 and 2; unknown or null codes look up as null, and there is no
 * string lookup.
 */
package types;

public enum TextField {
    TITLE(1),
    LOCATION(2);
    
    private final Integer code;

    TextField(Integer code) {
        this.code = code;
    }
    
    public static TextField valueOfSelf(Integer code) {
        for(TextField field : values()) {
            if(field.code.equals(code)) {
                return field;
            }
        }
        return null;
    }

    public Integer value() {
        return this.code;
    }
}
