/*
 * Gives each settings entry a text label returned by value(); most labels are the constant name in
 * CamelCase, but NOTIFICATION reports "Reminder" and PREMIUM reports a label with a prefix.
 */
package app.analytics;

public enum SettingsItem {
    DISPLAY("Display"),
    RECOMMEND("Recommend"),
    CLOUD("Cloud"),
    WEEKDAY_START("WeekdayStart"),
    DEFAULT_CALENDAR("DefaultCalendar"),
    HOLIDAY("Holiday"),
    WEATHER("Weather"),
    NOTIFICATION("Reminder"),
    ABOUT("About"),
    REQUEST("Request"),
    SEARCH("Search"),
    AD("Ad"),
    PASSWORD_LOCK("PasswordLock"),
    MARKET("Market"),
    PREMIUM("KalendoPremium"),
    OTHER("Other");

    private final String label;

    SettingsItem(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
