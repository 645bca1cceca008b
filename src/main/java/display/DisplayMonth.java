/*
 * Turns the calendar widget's stored month setting, given as an Integer code or its text, into how
 * many months after the current one it shows; anything unmatched gives PRESENT_MONTH.
 */
package display;

/**
 * カレンダー型ウィジェットの表示月。
 */
public enum DisplayMonth {
    PRESENT_MONTH(0),
    ONE_MONTHS_LATER(1),
    TWO_MONTHS_LATER(2);

    private final Integer code;

    DisplayMonth(Integer code) {
        this.code = code;
    }

    /**
     * Unknown or null codes give PRESENT_MONTH.
     */
    public static DisplayMonth valueOfSelf(Integer code) {
        for(DisplayMonth month : values()) {
            // equals is called on the constant's own code, so a null argument matches nothing
            // instead of throwing.
            if(month.code.equals(code)) {
                return month;
            }
        }
        return PRESENT_MONTH;
    }

    public static DisplayMonth valueOfSelf(String code) {
        try {
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            // Integer.valueOf throws this for null as well as for non-numeric text.
            return PRESENT_MONTH;
        }
    }

    public Integer value() {
        return this.code;
    }
}
