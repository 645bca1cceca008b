/*
 * Lists calendar kinds, each paired with its wire string, and looks one up from a string while
 * ignoring case. An unknown or null string yields null.
 */
package app.calendartype;

/**
 * カレンダータイプ
 */
public enum CalendarType {
    /** デフォルトカレンダー */
    DEFAULT("default"),

    /** イベントカレンダー */
    EVENT_CALENDAR("eventCalendar"),

    /** プラットフォーム */
    PLATFORM("platform")
    ;

    private final String value;

    CalendarType(final String value) {
        this.value = value;
    }

    /**
     * For example "EventCalendar" returns EVENT_CALENDAR, while "event" returns null.
     */
    public static CalendarType valueOfSelf(String value) {
        for(CalendarType ct : CalendarType.values()){
            if(ct.value.equalsIgnoreCase(value)){
                return ct;
            }
        }
        return null;
    }

    public String value() {
        return this.value;
    }
}
