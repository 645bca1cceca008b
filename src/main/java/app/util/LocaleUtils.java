/*
 * Answers locale questions: which country the SIM or locale points to, which day starts the week,
 * and whether the language belongs to fixed groups such as CJK or Cyrillic. Most checks compare
 * the language code from a Context's configuration and use the JVM default locale when the Context
 * is null. The CJK/English checks that take no Context read the JVM default directly. Week-start
 * answers are stored per language in a concurrent map.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocaleUtils {

    /**
     * Uses the SIM's country ISO, falling back to the country of getLocale(). It upper-cases with
     * the English locale so the result does not depend on the device locale; de becomes DE. When
     * both sources are empty, that empty value is returned as is.
     */
    public static String getSimCountry(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telManager.getSimCountryIso();
        if (TextUtils.isEmpty(code)) {
            code = getLocale().getCountry();
        }
        if (!TextUtils.isEmpty(code)) {
            code = code.toUpperCase(Locale.ENGLISH);
        }
        return code;
    }

    public static Locale overrideLocale = Locale.getDefault();
    private static boolean overrideEnabled = false;

    /**
     * Returns overrideLocale only while overrideEnabled is true, otherwise the current JVM
     * default.
     */
    public static synchronized Locale getLocale() {
        return overrideEnabled ? overrideLocale : Locale.getDefault();
    }

    /**
     * Reads the language from the Context's resource configuration, so it follows the app's
     * resources rather than the JVM default.
     */
    public static String getLanguage(Context c) {
        return c != null ? c.getResources().getConfiguration().locale.getLanguage() : Locale.getDefault().getLanguage();
    }

    private final static Set<String> mondayStartLanguages = Collections.synchronizedSet(new HashSet<String>());

    static {
        mondayStartLanguages.addAll(Arrays.asList(new String[]{
                "cs", "da", "de", "es", "fr", "nb", "nl", "pl", "pt",
                "pl", "pt",
                "ru", "sv",
                "ca", "el", "gl", "it", "sk", "tr",
                "az", "kk", "ky", "uk", "uz",
        }));
    }

    private final static Set<String> saturdayStartLanguages = Collections.synchronizedSet(new HashSet<String>());

    static {
        saturdayStartLanguages.addAll(Arrays.asList(new String[]{
                "ar"
        }));
    }

    private static final Set<String> cyrillicLanguages = Collections.synchronizedSet(new HashSet<String>());

    static {
        cyrillicLanguages.addAll(Arrays.asList(
                "ru", // Russian
                "kk", // Kazakh
                "be", // Belarusian
                "ky"  // Kyrgyz
        ));
    }

    /**
     * Maps a language code to its first weekday; filled lazily by getWeekStart.
     */
    private static final Map<String, db.WeekDay> weekStartCache = new ConcurrentHashMap<>();

    /**
     * Checks the cache, then checks again under the cache's lock before computing, so each
     * language is computed and stored once. For example, de gives MONDAY, ar gives SATURDAY, and
     * en, in neither set, gives SUNDAY. An empty language returns SUNDAY without touching the
     * cache.
     */
    public static db.WeekDay getWeekStart(Context c) {
        final String lang = getLanguage(c);
        if (TextUtils.isEmpty(lang))
            return db.WeekDay.SUNDAY;
        Map<String, db.WeekDay> cache = weekStartCache;
        db.WeekDay startDay = cache.get(lang);
        if (startDay != null)
            return startDay;
        synchronized (cache) {
            startDay = cache.get(lang);
            if (startDay != null)
                return startDay;
            if (mondayStartLanguages.contains(lang)) {
                startDay = db.WeekDay.MONDAY;
            } else if (saturdayStartLanguages.contains(lang)) {
                startDay = db.WeekDay.SATURDAY;
            } else {
                startDay = db.WeekDay.SUNDAY;
            }
            cache.put(lang, startDay);
        }
        return startDay;
    }

    public static boolean isArabic(Context c) {
        return getLanguage(c).equals("ar");
    }

    /**
     * True only for the listed language codes; any other code, including an empty one, gives
     * false.
     */
    public static boolean isWideLocale(Context c) {
        final String lang = getLanguage(c);
        return (lang.equals("ar") || lang.equals("en") || lang.equals("us") || lang.equals("tr") || lang.equals("fr") || lang.equals("in") || lang.equals("ms") || lang.equals("fa") || lang.equals("ur"));
    }

    /**
     * Compares whole Locale objects, so ja and ja_JP match but en_CA and zh_HK do not.
     */
    public static boolean isCjkOrEnglishLocale() {
        Locale locale = Locale.getDefault();
        return locale.equals(Locale.JAPAN)
                || locale.equals(Locale.JAPANESE)
                || locale.equals(Locale.CHINA)
                || locale.equals(Locale.CHINESE)
                || locale.equals(Locale.TAIWAN)
                || locale.equals(Locale.TRADITIONAL_CHINESE)
                || locale.equals(Locale.KOREA)
                || locale.equals(Locale.KOREAN)
                || locale.equals(Locale.ENGLISH)
                || locale.equals(Locale.US)
                || locale.equals(Locale.UK)
                ;
    }

    public static boolean isJapaneseOrKoreanLocale() {
        Locale locale = Locale.getDefault();
        return locale.equals(Locale.JAPAN)
                || locale.equals(Locale.JAPANESE)
                || locale.equals(Locale.KOREA)
                || locale.equals(Locale.KOREAN);
    }

    public static boolean isChinese(Context c) {
        return getLanguage(c).equals(Locale.CHINESE.getLanguage());
    }

    /**
     * JAPAN and JAPANESE share the language code ja, so this is true exactly when the language is
     * ja.
     */
    public static boolean isJapan(Context c) {
        final String lang = getLanguage(c);

        if (lang.equals(Locale.JAPAN.getLanguage()))
            return true;
        if (lang.equals(Locale.JAPANESE.getLanguage()))
            return true;
        return false;
    }

    public static boolean isJapaneseLanguage(Context c) {
        return getLanguage(c).equals(Locale.JAPANESE.getLanguage());
    }

    /**
     * KOREA and KOREAN share one language code, so this is true exactly when the language is ko.
     */
    public static boolean isKorean(Context c) {
        final String lang = getLanguage(c);

        if (lang.equals(Locale.KOREA.getLanguage()))
            return true;
        if (lang.equals(Locale.KOREAN.getLanguage()))
            return true;
        return false;
    }

    /**
     * Uses the upper-cased SIM country, or the locale's country without a SIM, against the
     * two-letter codes below.
     */
    public static boolean isEuropeanCountry(Context c) {
        String code = getSimCountry(c);
        return europeanCountries.contains(code);
    }

    private static final List<String> europeanCountries = Collections.unmodifiableList(Arrays.asList(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK"
    ));

    /**
     * Scans the Cyrillic set for an exact code match.
     */
    public static boolean isCyrillicLanguage(Context c) {
        final String lang = getLanguage(c);
        for (String locale : cyrillicLanguages) {
            if (lang.equals(locale)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for ja, zh or ko.
     */
    public static boolean isCjk(Context c) {
        return isJapaneseLanguage(c) || isChinese(c) || isKorean(c);
    }

    public static boolean isChineseOrJapanese(Context c) {
        return isJapaneseLanguage(c) || isChinese(c);
    }
}
