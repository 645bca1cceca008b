package app.settings;

/**
 * A month's slot in a theme package's calendar images (the keys of "calImages"), numbered 1 for
 * January to 12 for December.
 */
public enum MonthSlot {
    JANUARY(1), FEBRUARY(2), MARCH(3), APRIL(4), MAY(5), JUNE(6),
    JULY(7), AUGUST(8), SEPTEMBER(9), OCTOBER(10), NOVEMBER(11), DECEMBER(12);

    private final int no;

    MonthSlot(int no) {
        this.no = no;
    }

    /**
     * Returns the slot with that number, or null for a number outside 1-12.
     */
    public static MonthSlot valueOfNo(int no) {
        for (MonthSlot slot : values()) {
            if (slot.no == no) {
                return slot;
            }
        }
        return null;
    }

    /** The key of this month in the theme's calImages map: its number as text. */
    public String value() {
        return String.valueOf(no);
    }
}
