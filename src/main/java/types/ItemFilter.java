/*
 * Item filters with power-of-two codes, where SCHEDULE_AND_DIARY (6) is SCHEDULE (4) plus DIARY
 * (2).
 */
package types;

public enum ItemFilter {
    TASK(1),
    DIARY(2),
    SCHEDULE(4),
    SCHEDULE_AND_DIARY(6),
    IMPORTANT(8),
    DAY_LIST(16),
    ;

    private final Integer code;

    ItemFilter(Integer code) {
        this.code = code;
    }

    public static ItemFilter valueOfSelf(Integer code) {
        for(ItemFilter value : values()) {
            // Only exact codes match, so a combination such as 3 returns null.
            if(value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public Integer value() {
        return this.code;
    }
}
