/*
 * Pairs each toolbar action with a lowercase string parameter and converts between the two: value
 * gives the parameter, and valueOfSelf searches values() in order, comparing ignoring case, and
 * returns null when nothing matches.
 */
package app.settings;

public enum ToolbarAction {
    CALENDAR("calendar"),
    HAMBURGER("hamburger"),
    SYNC("sync"),
    LIST("list"),
    MONTHLY("monthly"),
    NEW_EVENT("new_event"),
    MARKET("market"),
    PREFERENCES("preferences"),
    MY_CALENDAR("mycalendar"),
    SEARCH("search"),
    DOWNLOAD("download"),
    BACK("back"),
    CHECK("check"),
    SHARE("share"),
    INFO("info"),
    NEW_CALENDAR("new_calendar"),
    PREF_LIST("pref_list"),
    PREF_CLOUD("pref_cloud"),
    PREF_NOTIFICATION("pref_notification"),
    PREF_STARTWEEK("pref_startweek"),
    PREF_DEFAULT_CALENDAR("pref_default_calendar"),
    PREF_HOLIDAY("pref_holiday"),
    PREF_ABOUT("pref_about"),
    PREF_GENDER("pref_gender"),
    PREF_WEATHER("pref_weather"),
    PREF_DISPLAY("pref_display"),
    PREF_ETC("pref_etc"),
    PREF_ETC_COLOR("pref_etc_color"),
    TODAY("today"),
    EVENT("event"),
    DIARY("diary"),
    TODO("todo"),
    NOTIFICATION("notification"),
    SWITCH_REFILL("switch_refill"),
    TOMORROW("tomorrow"),
    PREF_RECOMMEND("pref_recommend"),
    PROVISIONAL_MARKET("provisional_market"),
    PREF_LOCATION("pref_location"),
    SELTATO("seltato"),
    ADD_FILTER("add_filter"),
    ADD_CALENDAR("add_calendar"),
    /**
     * NONE is an ordinary constant; valueOfSelf returns it only for the string "none", while
     * unknown strings give null rather than NONE.
     */
    NONE("none");

    private final String param;

    ToolbarAction(String str) {
        this.param = str;
    }

    public static ToolbarAction valueOfSelf(String str) {
        ToolbarAction[] values = values();
        for (int i = 0; i < values.length; i++) {
            ToolbarAction toolbarAction = values[i];
            // The parameters are all distinct, so at most one constant matches; for example
            // "PREF_ETC" gives PREF_ETC, and "pref-etc" gives null.
            if (toolbarAction.param.equalsIgnoreCase(str)) {
                return toolbarAction;
            }
        }
        return null;
    }

    public String value() {
        return this.param;
    }
}
