package calendarfilter;

import android.util.Pair;

/**
 * One visible part of a calendar in a calendar set: first is the tag (empty for the whole
 * calendar), second the name of the sub set.
 */
public class CalendarInfo extends Pair<String, String> {
    public CalendarInfo(String tag, String subSetName) {
        super(tag, subSetName);
    }
}
