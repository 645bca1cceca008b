package calendarfilter;

import android.util.Pair;

/**
 * One visible part of a calendar in a calendar set: first is the tag (empty for the whole
 * calendar), second the color set for it (the tag color, or the sub set color for the whole).
 */
public class CalendarInfo extends Pair<String, Integer> {
    public CalendarInfo(String tag, Integer color) {
        super(tag, color);
    }
}
