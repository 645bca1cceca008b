package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a date with a strftime-style pattern ("%Y-%m-%dT%H:%M:%S") in the default time zone.
 * Supported: %Y %y %m %d %e %H %I %M %S %p %j %A %a %B %b %Z %z and %%; any other "%x" is copied
 * as it is.
 */
public class PatternFormatter {
    private final String pattern;
    private final Locale locale;

    public PatternFormatter(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
    }

    public String format(Date date) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char spec = pattern.charAt(++i);
            String javaPattern = toJavaPattern(spec);
            if (javaPattern == null) {
                out.append(spec == '%' ? "%" : "%" + spec);
            } else if (spec == 'e') {
                String day = new SimpleDateFormat("d", locale).format(date);
                out.append(day.length() < 2 ? " " + day : day);
            } else {
                out.append(new SimpleDateFormat(javaPattern, locale).format(date));
            }
        }
        return out.toString();
    }

    private static String toJavaPattern(char spec) {
        switch (spec) {
            case 'Y': return "yyyy";
            case 'y': return "yy";
            case 'm': return "MM";
            case 'd': return "dd";
            case 'e': return "d";
            case 'H': return "HH";
            case 'I': return "hh";
            case 'M': return "mm";
            case 'S': return "ss";
            case 'p': return "a";
            case 'j': return "DDD";
            case 'A': return "EEEE";
            case 'a': return "EEE";
            case 'B': return "MMMM";
            case 'b': return "MMM";
            case 'Z': return "zzz";
            case 'z': return "Z";
            default: return null;
        }
    }
}
