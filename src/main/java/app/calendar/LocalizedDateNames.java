/*
 * Builds localized month and weekday label arrays for one instance, taking month names from fixed
 * Russian tables for Cyrillic languages and from the platform otherwise, and weekday names from
 * the platform. For Chinese, Japanese and Korean default locales, the "Full" month arrays and the
 * short weekdays hold UK English names. For all other locales those fields point at the same
 * arrays as the main labels. The constructor calls updateLocale, which records the language and
 * locale it used, so a repeat call with unchanged settings does nothing.
 */
package app.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import app.util.LocaleUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class LocalizedDateNames {
    /**
     * Seven abbreviated weekday names, with index 0 being Sunday, because index i is built from
     * DAY_OF_WEEK i + 1 and Calendar.SUNDAY is 1.
     */
    public String[] weekdayLabels;
    public String[] shortWeekdayLabels;
    public String[] monthLabels;
    /**
     * Outside CJK locales this is the same array object as monthLabels, so writing into one
     * changes the other.
     */
    public String[] monthLabelsFull;
    public String[] shortMonthLabels;
    public String[] shortMonthLabelsFull;
    /**
     * Both language and locale start null, so the constructor's call to updateLocale always passes
     * the change check and fills every array.
     */
    public Locale locale = null;
    public String language = null;
    private static final String[] russianMonths = new String[] { // Nominative case (именительный падеж).
            "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };
    private static final String[] russianShortMonths = new String[] {
            "Янв", "Фев", "Мрт", "Апр", "Май", "Июн",
            "Июл", "Авг", "Сен", "Окт", "Нбр", "Дек" };

    /**
     * Builds the month and weekday names for the current locale
     * @param context Context
     */
    public LocalizedDateNames(Context context) {
        updateLocale(context);
    }

    /**
     * Rebuilds the month and weekday names when the language or the default locale has changed
     * @param context Context
     */
    private void updateLocale(Context context) {
        Locale l = Locale.getDefault();
        // The language comes from the context configuration, while the CJK check below uses the
        // JVM default locale; a change in either one triggers a rebuild.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        if (!lang.equals(language) || !l.equals(locale)) {
            Calendar cal = Calendar.getInstance();

            if (LocaleUtils.isCyrillicLanguage(context)) {
                monthLabels = russianMonths;
                shortMonthLabels = russianShortMonths;
            } else {
                monthLabels = new String[12];
                shortMonthLabels = new String[12];
                // Day 1 stops a month change from rolling over: with day 31 set, setting MONTH to
                // 1 (February) would normalise to early March, and get(MONTH) would return 2.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                for (int i = 0; i < 12; ++i) {
                    cal.set(Calendar.MONTH, i);
                    monthLabels[i] = DateUtils.getMonthString(cal.get(Calendar.MONTH), DateUtils.LENGTH_LONG);
                    shortMonthLabels[i] = DateUtils.getMonthString(cal.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM);
                }
            }

            weekdayLabels = new String[7];
            // Cleared here and assigned again in whichever locale branch below runs.
            shortWeekdayLabels = null;
            for (int i = 0; i < 7; ++i) {
                cal.set(Calendar.DAY_OF_WEEK, i + 1);
                weekdayLabels[i] = DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
            }

            if (Locale.JAPAN.equals(l) || Locale.JAPANESE.equals(l)
                    || Locale.KOREA.equals(l) || Locale.KOREAN.equals(l)
                    || Locale.CHINA.equals(l) || Locale.CHINESE.equals(l)
                    || Locale.TAIWAN.equals(l) || Locale.TRADITIONAL_CHINESE.equals(l))
            { // English names for Chinese, Japanese and Korean locales.
                DateFormatSymbols symbols = new DateFormatSymbols(Locale.UK);
                monthLabelsFull = symbols.getMonths();
                shortMonthLabelsFull = symbols.getShortMonths();
                String[] tmpShortWeekdayLabels = symbols.getShortWeekdays();
                shortWeekdayLabels = new String[tmpShortWeekdayLabels.length - 1]; // Array is one element longer than week is.
                for (int i = 0; i < tmpShortWeekdayLabels.length - 1; ++i) shortWeekdayLabels[i] = tmpShortWeekdayLabels[i + 1]; // Skip the empty element at index 0.
            } else {
                monthLabelsFull = monthLabels;
                shortMonthLabelsFull = shortMonthLabels;
                shortWeekdayLabels = weekdayLabels;
            }

            language = lang;
            locale = l;
        }
    }
}
