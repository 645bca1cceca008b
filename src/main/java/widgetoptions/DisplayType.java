/*
 * Keeps which kinds of data a list widget shows as a bit set of event 1, task 2 and important day
 * 4; the seven constants cover every non-zero combination, lookups fall back to EVENT, and the
 * is... tests each read one bit.
 */
package widgetoptions;

/**
 * リスト型ウィジェットの表示データ。value() は予定(1)、タスク(2)、重要日(4)の組み合わせ。
 */
public enum DisplayType {
    EVENT(1),
    TASK(2),
    IMPORTANT(4),
    EVENT_IMPORTANT(1 | 4),
    EVENT_TASK(1 | 2),
    IMPORTANT_TASK(4 | 2),
    EVENT_IMPORTANT_TASK(1 | 4 | 2);

    private final Integer code;

    DisplayType(Integer code) {
        this.code = code;
    }

    /**
     * Unknown or null codes give EVENT.
     */
    public static DisplayType valueOfSelf(Integer code) {
        for(DisplayType type : values()) {
            if(type.code.equals(code)) {
                return type;
            }
        }
        // Code 0 has no constant, so it gives EVENT too.
        return EVENT;
    }

    public static DisplayType valueOfSelf(String code) {
        try {
            return valueOfSelf(Integer.valueOf(code));
        } catch(NumberFormatException e) {
            return EVENT;
        }
    }

    public Integer value() {
        return this.code;
    }

    /** 予定を含むか */
    public boolean isEvent() {
        // Example: EVENT_TASK has code 3, so 3 & 1 makes isEvent true, 3 & 2 makes isTask true and
        // 3 & 4 makes isImportantList false.
        return (code & 1) != 0;
    }

    /** タスクを含むか */
    public boolean isTask() {
        return (code & 2) != 0;
    }

    /** 重要日を含むか */
    public boolean isImportantList() {
        return (code & 4) != 0;
    }
}
