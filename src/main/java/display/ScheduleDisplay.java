/*
 * Decodes the calendar widget's stored schedule-display setting from an Integer code or its text.
 * Any code it cannot match, null included, yields DEFAULT.
 */
package display;

/**
 * カレンダー型ウィジェットの予定表示。DEFAULT はテーマのレイアウトのまま。
 */
public enum ScheduleDisplay {
    DEFAULT(0),
    INCLUDE_SCHEDULE(1),
    EXCLUDE_SCHEDULE(2);

    private final Integer code;

    ScheduleDisplay(Integer code) {
        this.code = code;
    }

    /**
     * Unknown or null codes give DEFAULT.
     */
    public static ScheduleDisplay valueOfSelf(Integer code) {
        for(ScheduleDisplay mode : values()) {
            if(mode.code.equals(code)) {
                return mode;
            }
        }
        return DEFAULT;
    }

    public static ScheduleDisplay valueOfSelf(String code) {
        try {
            // Integer.valueOf throws NumberFormatException for null or non-numeric text, e.g. "x",
            // and the catch below turns that into DEFAULT.
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            return DEFAULT;
        }
    }

    public Integer value() {
        return this.code;
    }
}
