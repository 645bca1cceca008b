/*
 * Maps a stored code to a day count: both lookups return the constant whose code equals the number
 * and fall back to ONE for anything else.
 */
package widgetoptions;

/**
 * リスト型ウィジェットの表示日数。value() は日数。
 */
public enum DayCount {
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4),
    FIVE(5),
    SIX(6),
    SEVEN(7);

    private final Integer code;

    DayCount(Integer code) {
        this.code = code;
    }

    /**
     * Unknown or null codes give ONE.
     */
    public static DayCount valueOfSelf(Integer code) {
        for(DayCount count : values()) {
            if(count.code.equals(code)) {
                return count;
            }
        }
        return ONE;
    }

    public static DayCount valueOfSelf(String code) {
        try {
            // Null or non-numeric text throws NumberFormatException and gives ONE; "8" parses but
            // matches nothing, also ONE.
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            return ONE;
        }
    }

    public Integer value() {
        return this.code;
    }
}
