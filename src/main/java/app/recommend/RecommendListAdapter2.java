/*
 * Builds a recommendation list whose annual and today event ID sets are chosen by a RecommendType,
 * and rotates that type through a counter stored in general preferences. getCurrent maps the
 * counter to a type according to the two category switches, and increment advances the counter.
 * ALL and a null type leave both ID sets to the parent class.
 */
package app.recommend;

import android.content.Context;

import app.prefs.GeneralPreferences;
import app.paging2.Refreshable;
import app.agenda.event.EventBase;

public class RecommendListAdapter2 extends RecommendListAdapter implements Refreshable {
    private final RecommendType type;

    public RecommendListAdapter2(Context context, int calendar, boolean normalCategory, boolean disableVolatile, boolean filterOverflow, EventBase defaultStyle, RecommendType type, boolean excludeMuteList) {
        super(context, calendar, normalCategory, disableVolatile, filterOverflow, defaultStyle);
        this.type = type;
    }

    @Override
    protected String[] getAnnualEventIds() {
        // Only ANNUAL_EVENTS supplies annual IDs. The three today types return null for this set,
        // and ALL or a null type falls back to the parent.
        if(type != null) {
            switch (type) {
                case CELEBRITY_BIRTHDAYS: return  null;
                case ANNIVERSARY: return  null;
                case TODAYS_EVENTS: return  null;
                case ANNUAL_EVENTS:
                    return  new String[]{
                            "56e00e35e4b058970039bf62"
                    };
            }
        }
        return super.getAnnualEventIds();
    }

    @Override
    protected String[] getTodayEventIds() {
        // This mirrors getAnnualEventIds: each today type supplies its single ID, and
        // ANNUAL_EVENTS returns null.
        if(type != null) {
            switch (type) {
                case CELEBRITY_BIRTHDAYS:     return  new String[]{ "56e15e4ee4b05897003a1dbc" };
                case ANNIVERSARY:             return  new String[]{ "56e15f7de4b0b48c357598c2" };
                case TODAYS_EVENTS:           return  new String[]{ "56e1602ae4b0b48c357598dd" };
                case ANNUAL_EVENTS:           return  null;
            }
        }
        return super.getTodayEventIds();
    }

    @Override
    public void refresh2() {
        onToggled(false);
    }

    @Override
    protected RecommendMode getRecommendMode() {
        return RecommendMode.ALl;
    }

    public enum RecommendType {
        CELEBRITY_BIRTHDAYS,    //今日誕生日の有名人
        ANNIVERSARY,            //今日の記念日
        TODAYS_EVENTS,          //今日あったできごと
        ANNUAL_EVENTS,          //年間行事
        ALL;
        static int TODAY_CYCLE_SIZE = 3;
        static int ANNUAL_CYCLE_SIZE = 1;
        static int CYCLE_LIMIT = 12;

        public static RecommendType getCurrent() {
            boolean todaysSearchEvents = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_today", true);
            boolean annualEvents = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_annual_events", true);
            // With both categories on, the counter modulo 4 picks the type: 0 is celebrity
            // birthdays, 1 anniversary, 2 today's events and 3 annual events. Example: a count of
            // 6 gives 6 % 4 = 2, which is TODAYS_EVENTS.
            if(todaysSearchEvents && annualEvents) {
                int total = TODAY_CYCLE_SIZE + ANNUAL_CYCLE_SIZE;
                int remaining = GeneralPreferences.getInstance().getIntDefault("recommend_search_list_show_count", 0) % total;
                if(remaining == 0) {
                    return CELEBRITY_BIRTHDAYS;
                } else if(remaining == 1) {
                    return ANNIVERSARY;
                } else if(remaining == 2) {
                    return TODAYS_EVENTS;
                } else if(remaining == 3) {
                    return ANNUAL_EVENTS;
                }
            } else if(todaysSearchEvents) {
                // With only the today category on, modulo 3 cycles through the three today types.
                int total = TODAY_CYCLE_SIZE;
                int remaining = GeneralPreferences.getInstance().getIntDefault("recommend_search_list_show_count", 0) % total;
                if(remaining == 0) {
                    return CELEBRITY_BIRTHDAYS;
                } else if(remaining == 1) {
                    return ANNIVERSARY;
                } else if(remaining == 2) {
                    return TODAYS_EVENTS;
                }
            } else if(annualEvents) {
                // With only annual events on, modulo 1 is always 0, so ANNUAL_EVENTS is always
                // picked.
                int total = ANNUAL_CYCLE_SIZE;
                int remaining = GeneralPreferences.getInstance().getIntDefault("recommend_search_list_show_count", 0) % total;
                if(remaining == 0) {
                    return ANNUAL_EVENTS;
                }
            }
            // This is reached when both categories are off, or when a negative stored count makes
            // the remainder negative.
            return ALL;
        }

        public static void increment() {
            // A missing key is first written as 0 without advancing; after that the counter steps
            // by one and wraps at CYCLE_LIMIT. 12 is a multiple of 4, 3 and 1, so the wrap from 11
            // back to 0 never breaks a rotation.
            if(GeneralPreferences.getInstance().containsDefault("recommend_search_list_show_count")) {
                GeneralPreferences.getInstance().putIntDefault("recommend_search_list_show_count",
                        (GeneralPreferences.getInstance().getIntDefault("recommend_search_list_show_count", 0) + 1) % CYCLE_LIMIT);
            } else {
                GeneralPreferences.getInstance().putIntDefault("recommend_search_list_show_count", 0);
            }
        }
    }
}
