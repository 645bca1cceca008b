/*
 * Reads the max-age directive from a Cache-Control header value and converts its seconds to
 * milliseconds. It returns null when the header is empty, has no max-age, or has a blank or
 * non-numeric value.
 */
package agreement;

import android.text.TextUtils;

public class CacheControlParser {

    /**
     * Cache-Controlの max-age をミリ秒で返す
     */
    public static Long parseMaxAge(String cacheControl) {
        // Directives are split on commas and each one on "=". For example, "no-cache, max-age=60"
        // yields " max-age" and "60", which trims to max-age and returns 60000.
        String[] directives = TextUtils.isEmpty(cacheControl) ? null : TextUtils.split(cacheControl, ",");
        if(directives == null || directives.length <= 0) return null;
        for(String directive : directives) {
            String[] keyValue = TextUtils.isEmpty(directive) ? null : TextUtils.split(directive, "=");
            // Only directives that split into exactly two parts are considered, so a bare flag
            // such as no-cache is skipped.
            if(keyValue != null && keyValue.length == 2) {
                String key = TextUtils.isEmpty(keyValue[0]) ? null : keyValue[0].trim();
                // The first max-age found decides the result, and any later one is never reached.
                if("max-age".equalsIgnoreCase(key)) {
                    try {
                        String value = TextUtils.isEmpty(keyValue[1]) ? null : keyValue[1].trim();
                        return TextUtils.isEmpty(value) ? null : Long.valueOf(value) * 1000;
                    } catch (NumberFormatException numberFormatException) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

}
