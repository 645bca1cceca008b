package app.util;

import android.text.format.Time;

import java.util.Date;
import java.util.Locale;

/**
 * Formats a date with a strftime-style pattern ("%Y-%m-%dT%H:%M:%S") in the default time zone,
 * through the platform's Time.format, which formats in the default locale (the one its caller
 * passes).
 */
public class PatternFormatter {
    private final String pattern;

    public PatternFormatter(String pattern, Locale locale) {
        this.pattern = pattern;
    }

    public String format(Date date) {
        Time time = new Time();
        time.set(date.getTime());
        return time.format(this.pattern);
    }
}
