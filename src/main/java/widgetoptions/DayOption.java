/*
 * Maps a stored start-day code, 0 for today and 1 for tomorrow, to its constant; any lookup that
 * matches nothing, including null and unparsable text, gives TODAY.
 */
package widgetoptions;

/**
 * リスト型ウィジェットの表示開始日。
 */
public enum DayOption {
    TODAY(0),
    TOMORROW(1);

    private final Integer code;

    DayOption(Integer code) {
        this.code = code;
    }

    /**
     * Unknown or null codes give TODAY.
     */
    public static DayOption valueOfSelf(Integer code) {
        for(DayOption option : values()) {
            if(option.code.equals(code)) {
                return option;
            }
        }
        return TODAY;
    }

    public static DayOption valueOfSelf(String code) {
        try {
            // Null text also throws NumberFormatException here.
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            return TODAY;
        }
    }

    public Integer value() {
        return this.code;
    }
}
