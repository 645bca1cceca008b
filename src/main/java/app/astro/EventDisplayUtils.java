/*
 * Derives what a calendar view shows for an event, such as colour, icon, mark, image, theme and
 * weather JSON, tags, contents and reminders, and memoizes each result per EventData object in a
 * weak, synchronized map. Each getter fetches or creates an EventCache through getCache, then
 * fills one of its fields at most once under that cache's lock, using a double-checked read.
 * Preset icons come from a static resolver installed with setPresetIconResolver; display info
 * built before the resolver is set keeps its custom icons, because the result is cached. The style
 * predicates read the parsed theme, and the day helpers compare Julian day numbers held in
 * beginDay and endDay. The deprecated parsers build an EventData from a JSON tree shaped as
 * calendar, then event.
 */
package app.astro;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.PresetIcon;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.event.recur.EventData;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

import calendar.model.EventKind;
import calendar.model.EventSource;
import calendar.model.GraphType;
import calendar.model.LegacySettings;
import calendar.model.MarkerShape;
import calendar.model.ThemeConfig;
import calendar.model.TitleStyle;
import calendar.model.WeatherForecast;

import json.JsonConverter;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class EventDisplayUtils {
    /**
     * Shared by all threads and read once into a local in toDisplayInfo; while it is null, every
     * icon id becomes a custom icon.
     */
    private static PresetIconResolver presetIconResolver;
    /**
     * Twenty-one keys in a fixed order: the unsuffixed key comes first, then suffixes 01 through
     * 20. The list is wrapped unmodifiable, so callers cannot reorder it.
     */
    public static final List<String> titleColorKeys = Collections.unmodifiableList(Arrays.asList(
            "title_color", "title_color_01", "title_color_02", "title_color_03", "title_color_04"
            , "title_color_05", "title_color_06", "title_color_07", "title_color_08", "title_color_09"
            , "title_color_10", "title_color_11", "title_color_12", "title_color_13", "title_color_14"
            , "title_color_15", "title_color_16", "title_color_17", "title_color_18", "title_color_19"
            , "title_color_20"
    ));
    /**
     * One shared placeholder is stored in every cache whose theme could not be parsed or does not
     * apply; its inner appearance is non-null, so the style checks get past their null test.
     * Mutating it would change the result for every such event.
     */
    private static final ThemeConfig emptyAppearance;

    static {
        emptyAppearance = new ThemeConfig();
        emptyAppearance.appearance = new ThemeConfig.Appearance();
    }
    private static final LegacySettings fallbackStyle = new LegacySettings();
    /**
     * Shared placeholder returned by getWeather when no forecast applies or parsing fails; the
     * same instance goes to every such event.
     */
    private static final WeatherForecast fallbackWeather = new WeatherForecast();
    /**
     * Gives each thread its own converter, so parsing that runs under different per-event locks at
     * the same moment never shares one instance.
     */
    private static final ThreadLocal<JsonConverter> threadJsonParser = new ThreadLocal<JsonConverter>() {
        @Override
        protected JsonConverter initialValue() {
            return new JsonConverter();
        }
    };
    /**
     * Weak keys let an entry disappear once its EventData is no longer strongly reachable, and
     * lookups follow EventData's equals and hashCode. The synchronized wrapper makes single calls
     * atomic; getCache also locks the map for its check-then-put.
     */
    private static final Map<EventData, EventCache> entryCache = Collections.synchronizedMap(new WeakHashMap<EventData, EventCache>());

    /**
     * A null field means the value is not loaded yet. Getters fill each field once under the
     * instance's own monitor and never reset it, so later edits to the EventData or to the
     * database are not seen.
     */
    private static class EventCache {
        public volatile DisplayInfo display;
        public List<QuatefenContract.EventTag> tags;
        public List<QuatefenContract.EventContent> contents;
        public List<QuatefenContract.EventReminder> reminders;
        /**
         * getSortPosition reads this first; when it is null, the position comes from beginDay.
         */
        public Integer cachedPosition;
        private ThemeConfig appearance;
        private WeatherForecast weather;
    }

    /**
     * Built once per event by toDisplayInfo. A field stays null when the event has no data for it.
     */
    public static class DisplayInfo {
        public String title;
        public Integer color;
        public String imageUrl;
        public EventIcon icon;
        public EventMark mark;
    }

    public interface PresetIconResolver {
        public PresetIcon resolvePresetIcon(String slug);
    }

    /**
     * Queries the resolvers in array order and returns the first non-null icon; a null array or
     * null entries are skipped. The array reference is kept as given, so later writes to the array
     * change the lookups.
     */
    public static class PresetIconChain implements PresetIconResolver {
        private PresetIconResolver[] resolvers;

        public PresetIconChain(PresetIconResolver[] resolvers) {
            this.resolvers = resolvers;
        }

        @Override
        public PresetIcon resolvePresetIcon(String slug) {
            if (this.resolvers != null) {
                for (PresetIconResolver resolver : this.resolvers) {
                    PresetIcon presetIcon = resolver == null ? null : resolver.resolvePresetIcon(slug);
                    if (presetIcon != null) {
                        return presetIcon;
                    }
                }
            }
            return null;
        }
    }

    private static String buildCacheKey(EventData event) {
        // Builds "//source/id/referenceId#beginMillis"; null fields appear as the text "null". The
        // cache map keys on the EventData object itself, not on this string.
        return "//" + event.source + "/" + event.id + "/" + event.referenceId + "#" + event.beginMillis;
    }

    /**
     * Double-checked creation: the unlocked get serves the common hit, and the second get under
     * the map's lock stops two threads from each installing a different EventCache for the same
     * event. With create false, a missing entry returns null and nothing is stored.
     */
    private static EventCache getCache(EventData event, boolean create) {
        EventCache eventCache = entryCache.get(event);
        if (eventCache == null) {
            synchronized (entryCache) {
                eventCache = entryCache.get(event);
                if (eventCache == null && create) {
                    eventCache = new EventCache();
                    entryCache.put(event, eventCache);
                }
            }
        }
        return eventCache;
    }

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    @Deprecated
    static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Turns each two-character backslash-n sequence into a real newline, so the text a\nb becomes
     * two lines. A null value stays null.
     */
    @Deprecated
    private static String parseJsonText(JsonNode jsonNode, String key) {
        String jsonString = getJsonString(jsonNode, key);
        return jsonString != null ? jsonString.replace("\\n", "\n") : jsonString;
    }

    @Deprecated
    private static String getJsonString(JsonNode jsonNode, String key) {
        return StringUtils.getString(jsonNode, key);
    }

    /**
     * Maps "1" to true, "0" to false and an empty or missing value to null. Any other text goes to
     * Boolean.parseBoolean, which is true only for "true" in any case and does not throw, so "yes"
     * yields false, not null.
     */
    @Deprecated
    private static Boolean parseJsonBoolean(JsonNode jsonNode, String key) {
        String jsonString = getJsonString(jsonNode, key);
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        if (jsonString.equals("1")) {
            return Boolean.TRUE;
        }
        if (jsonString.equals("0")) {
            return Boolean.FALSE;
        }
        try {
            return Boolean.parseBoolean(jsonString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Substitutes defaultValue only for the null case, meaning a missing or empty value; text that
     * is present but unrecognised already parsed to false.
     */
    @Deprecated
    private static Boolean parseJsonBooleanOr(JsonNode jsonNode, String key, boolean defaultValue) {
        Boolean value = parseJsonBoolean(jsonNode, key);
        return value == null ? Boolean.valueOf(defaultValue) : value;
    }

    /**
     * Reads the node's timezone, then prefers the date-only "date" field and uses "datetime" only
     * when "date" is empty. If both are empty, the thrown IllegalArgumentException is caught like
     * any parse failure, and the method returns null, printing the trace only in debug builds.
     */
    @Deprecated
    private static TzDateTime parseJsonDate(JsonNode jsonNode) {
        if (jsonNode != null) {
            if (!jsonNode.isMissingNode()) {
                try {
                    TimeZone timeZone = TimeZone.getTimeZone(getJsonString(jsonNode, "timezone"));
                    TzDateTime tzDateTime = new TzDateTime(timeZone.getID());
                    long millis;
                    if (!TextUtils.isEmpty(getJsonString(jsonNode, "date"))) {
                        millis = DateTimeUtils.parseDate(getJsonString(jsonNode, "date"), false, false, timeZone);
                    } else {
                        if (TextUtils.isEmpty(getJsonString(jsonNode, "datetime"))) {
                            throw new IllegalArgumentException("Invalid datetime");
                        }
                        millis = DateTimeUtils.parseDate(getJsonString(jsonNode, "datetime"), true, false, timeZone);
                    }
                    tzDateTime.setMillis(millis);
                    return tzDateTime;
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Splits the decimal digits by powers of ten: value % 100 gives seconds, then minutes, hours
     * and day in turn; the month digits minus one form a zero-based month, and value / 10^10 is
     * the year. Any exception, including a failure from TzDateTime, yields null.
     */
    @Deprecated
    private static Long parseJsonDateMillis(JsonNode jsonNode, String key, String timeZoneId) {
        try {
            Long value = StringUtils.getLong(jsonNode, key);
            if (value != null) {
                TzDateTime tzDateTime = new TzDateTime(timeZoneId);
                // the value packs the date as yyyyMMddHHmmss
                tzDateTime.setDateTime((int) (value % 100), (int) ((value / 100) % 100), (int) ((value / 10000) % 100), (int) ((value / 1000000) % 100), (int) ((value / 100000000) % 100) - 1, (int) (value / 10000000000L));
                return tzDateTime.getMillis(false);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Prefixing "0x" makes Long.decode read the text as hexadecimal, so "1f" gives 31. Text that
     * is not hex, or a value beyond the long range, makes decode throw, and the method returns
     * null.
     */
    @Deprecated
    private static Long parseHexId(JsonNode jsonNode, String key) {
        String hexValue = "0x" + getJsonString(jsonNode, key);
        try {
            return Long.decode(hexValue);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Affects only display info built after this call; entries already cached keep the icons they
     * were given.
     */
    public static void setPresetIconResolver(PresetIconResolver presetIconResolver) {
        EventDisplayUtils.presetIconResolver = presetIconResolver;
    }

    /**
     * Fills the display, tag, content and reminder entries in one pass, so later getters return
     * cached values. The three list loads query the database; display info is skipped, and no
     * cache entry is made for it, when hasDisplayContent is false.
     */
    public static void preload(Context context, EventData event) {
        getDisplayInfo(event);
        getEventTags(context, event);
        getEventContents(context, event);
        getEventReminders(context, event);
    }

    public static boolean hasIcon(EventData event) {
        return !TextUtils.isEmpty(event.iconId);
    }

    /**
     * True when any one of the six mark text fields is non-empty; markColorEnabled on its own does
     * not count.
     */
    public static boolean hasMark(EventData event) {
        return !TextUtils.isEmpty(event.markName) || !TextUtils.isEmpty(event.markKind) || !TextUtils.isEmpty(event.markColorCode) || !TextUtils.isEmpty(event.markColorRed) || !TextUtils.isEmpty(event.markColorGreen) || !TextUtils.isEmpty(event.markColorBlue);
    }

    public static boolean hasImageUrl(EventData event) {
        return !TextUtils.isEmpty(event.photoUri);
    }

    /**
     * Gates getDisplayInfo. colorId counts as content because toDisplayInfo copies it into the
     * title.
     */
    public static boolean hasDisplayContent(EventData event) {
        return !TextUtils.isEmpty(event.colorId) || !TextUtils.isEmpty(event.colorArgb) || hasImageUrl(event) || hasIcon(event) || hasMark(event);
    }

    /**
     * colorArgb is read as hex after a "#" prefix, so "ff0000" parses as opaque red.
     * Color.parseColor throws IllegalArgumentException on text it cannot read; the exception
     * reaches getDisplayInfo, and nothing is cached.
     */
    private static DisplayInfo toDisplayInfo(EventData event) {
        DisplayInfo displayInfo = new DisplayInfo();
        displayInfo.title = event.colorId;
        displayInfo.color = event.colorArgb == null ? null : Integer.valueOf(Color.parseColor("#" + event.colorArgb));
        displayInfo.imageUrl = event.photoUri;
        if (hasIcon(event)) {
            displayInfo.icon = new EventIcon();
            if (!TextUtils.isEmpty(event.iconId)) {
                // Reads the static field once, so a concurrent setPresetIconResolver cannot switch
                // resolvers between the null check and the call.
                PresetIconResolver resolver = presetIconResolver;
                PresetIcon presetIcon = resolver == null ? null : resolver.resolvePresetIcon(event.iconId);
                if (presetIcon != null) {
                    displayInfo.icon.presetIcon = presetIcon;
                } else {
                    displayInfo.icon.customIcon = new CustomIcon(event.iconId);
                }
            }
        }
        if (hasMark(event)) {
            displayInfo.mark = new EventMark();
            displayInfo.mark.name = event.markName;
            displayInfo.mark.kind = MarkerShape.valueOfSelf(event.markKind);
            if (!TextUtils.isEmpty(event.markColorCode)) {
                displayInfo.mark.colorCode = new EventMark.ColorCode();
                displayInfo.mark.colorCode.code = event.markColorCode;
                displayInfo.mark.colorCode.enabled = event.markColorEnabled;
            }
            // Each channel string goes through Color.parseColor on its own after a "#" prefix, so
            // each must be a colour string that parseColor accepts, or the call throws.
            if (!TextUtils.isEmpty(event.markColorRed) || !TextUtils.isEmpty(event.markColorGreen) || !TextUtils.isEmpty(event.markColorBlue)) {
                displayInfo.mark.colorArgb = new EventMark.ColorArgb();
                displayInfo.mark.colorArgb.red = event.markColorRed == null ? null : Integer.valueOf(Color.parseColor("#" + event.markColorRed));
                displayInfo.mark.colorArgb.green = event.markColorGreen == null ? null : Integer.valueOf(Color.parseColor("#" + event.markColorGreen));
                displayInfo.mark.colorArgb.blue = event.markColorBlue == null ? null : Integer.valueOf(Color.parseColor("#" + event.markColorBlue));
            }
        }
        return displayInfo;
    }

    /**
     * Returns null, and creates no cache entry, when there is nothing to show. Otherwise the first
     * caller builds the info under the cache's lock; display is volatile, so the unlocked read on
     * later calls sees a fully built object.
     */
    public static DisplayInfo getDisplayInfo(EventData event) {
        if (!hasDisplayContent(event)) {
            return null;
        }
        EventCache cache = getCache(event, true);
        DisplayInfo displayInfo = cache.display;
        if (displayInfo == null) {
            synchronized (cache) {
                displayInfo = cache.display;
                if (displayInfo == null) {
                    DisplayInfo created = toDisplayInfo(event);
                    cache.display = created;
                    displayInfo = created;
                }
            }
        }
        return displayInfo;
    }

    /**
     * False both when the event has no display content at all and when it has some but no photo
     * URI.
     */
    public static boolean hasDisplayImage(EventData event) {
        DisplayInfo displayInfo = getDisplayInfo(event);
        return displayInfo != null && !TextUtils.isEmpty(displayInfo.imageUrl);
    }

    /**
     * Whether the event has an icon, mark or image to show.
     */
    public static boolean isDisplayTarget(EventData event) {
        return hasDisplayContent(event);
    }

    /**
     * Whether the event's image is shown on the day: the day the event begins.
     */
    public static boolean isImageDay(EventData event, int jdn) {
        // Returns false rather than throwing when beginDay is null, because startsOnDay unboxes
        // it.
        return event.beginDay != null && startsOnDay(event, jdn);
    }

    /**
     * Queries rows whose event_id matches event.id, ordered by sequence. A null cursor gives an
     * empty list, and the finally block closes the cursor even if toList throws.
     */
    private static List<QuatefenContract.EventTag> loadEventTags(Context context, EventData event) {
        TypedCursor<QuatefenContract.EventTag> typedCursor = null;
        try {
            typedCursor = ((EventTagDao) DaoManager.getDao(QuatefenContract.EventTag.class)).queryTypedDefault(context, "event_id=?", SqlUtils.toStringArgs(event.id), "sequence");
            if (typedCursor == null) {
                return new ArrayList<>();
            }
            return typedCursor.toList();
        } finally {
            if (typedCursor != null) {
                typedCursor.close();
            }
        }
    }

    /**
     * Returns null for a null event. The loaded list, even an empty one, is cached for this
     * EventData, so tags added later in the database are not seen through the same object.
     */
    public static List<QuatefenContract.EventTag> getEventTags(Context context, EventData event) {
        if (event == null) {
            return null;
        }
        EventCache cache = getCache(event, true);
        List<QuatefenContract.EventTag> list = cache.tags;
        if (list == null) {
            synchronized (cache) {
                list = cache.tags;
                if (list == null) {
                    List<QuatefenContract.EventTag> loaded = loadEventTags(context, event);
                    cache.tags = loaded;
                    list = loaded;
                }
            }
        }
        return list;
    }

    /**
     * Same pattern as loadEventTags for content rows, also ordered by sequence.
     */
    private static List<QuatefenContract.EventContent> loadEventContents(Context context, EventData event) {
        TypedCursor<QuatefenContract.EventContent> typedCursor = null;
        try {
            typedCursor = ((EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class)).queryTypedDefault(context, "event_id=?", SqlUtils.toStringArgs(event.id), "sequence");
            if (typedCursor == null) {
                return new ArrayList<>();
            }
            return typedCursor.toList();
        } finally {
            if (typedCursor != null) {
                typedCursor.close();
            }
        }
    }

    /**
     * Null for a null event. Otherwise loads once and caches the list, including an empty one.
     */
    public static List<QuatefenContract.EventContent> getEventContents(Context context, EventData event) {
        if (event == null) {
            return null;
        }
        EventCache cache = getCache(event, true);
        List<QuatefenContract.EventContent> list = cache.contents;
        if (list == null) {
            synchronized (cache) {
                list = cache.contents;
                if (list == null) {
                    List<QuatefenContract.EventContent> loaded = loadEventContents(context, event);
                    cache.contents = loaded;
                    list = loaded;
                }
            }
        }
        return list;
    }

    /**
     * Reminder rows for event.id, sorted by method and then by minutes.
     */
    private static List<QuatefenContract.EventReminder> loadEventReminders(Context context, EventData event) {
        TypedCursor<QuatefenContract.EventReminder> typedCursor = null;
        try {
            typedCursor = ((EventReminderDao) DaoManager.getDao(QuatefenContract.EventReminder.class)).queryTypedDefault(context, "event_id=?", SqlUtils.toStringArgs(event.id), "method,minutes");
            if (typedCursor == null) {
                return new ArrayList<>();
            }
            return typedCursor.toList();
        } finally {
            if (typedCursor != null) {
                typedCursor.close();
            }
        }
    }

    /**
     * Null for a null event. Otherwise loads once under the cache lock and returns the cached list
     * from then on.
     */
    public static List<QuatefenContract.EventReminder> getEventReminders(Context context, EventData event) {
        if (event == null) {
            return null;
        }
        EventCache cache = getCache(event, true);
        List<QuatefenContract.EventReminder> list = cache.reminders;
        if (list == null) {
            synchronized (cache) {
                list = cache.reminders;
                if (list == null) {
                    List<QuatefenContract.EventReminder> loaded = loadEventReminders(context, event);
                    cache.reminders = loaded;
                    list = loaded;
                }
            }
        }
        return list;
    }

    /**
     * True only when the parsed theme's bar equals the LINE value; any other source, type or bar
     * setting gives false. Calling getAppearance here also caches the theme.
     */
    public static boolean isLineStyle(EventData event) {
        boolean result = true;
        if (!"com.quatefen".equals(event.source)) {
            return false;
        }
        // All style checks require the com.quatefen package plus a QUATEFEN_EVENTS row with a non-empty
        // description. Otherwise they return false without parsing.
        if (!(EventSource.QUATEFEN_EVENTS == EventSource.valueOfSelf(event.type) && !TextUtils.isEmpty(event.extension))) {
            return false;
        }
        ThemeConfig appearance = getAppearance(event);
        if (appearance == null || appearance.appearance == null) {
            return false;
        }
        if (!GraphType.LINE.value().equals(appearance.appearance.bar)) {
            result = false;
        }
        return result;
    }

    /**
     * Same gate as isLineStyle, matching the BAR value instead.
     */
    public static boolean isBarStyle(EventData event) {
        boolean result = true;
        if (!"com.quatefen".equals(event.source)) {
            return false;
        }
        if (!(EventSource.QUATEFEN_EVENTS == EventSource.valueOfSelf(event.type) && !TextUtils.isEmpty(event.extension))) {
            return false;
        }
        ThemeConfig appearance = getAppearance(event);
        if (appearance == null || appearance.appearance == null) {
            return false;
        }
        if (!GraphType.BAR.value().equals(appearance.appearance.bar)) {
            result = false;
        }
        return result;
    }

    /**
     * Same gate, matching the FILLED_BAR value.
     */
    public static boolean isFilledBar(EventData event) {
        boolean result = true;
        if (!"com.quatefen".equals(event.source)) {
            return false;
        }
        if (!(EventSource.QUATEFEN_EVENTS == EventSource.valueOfSelf(event.type) && !TextUtils.isEmpty(event.extension))) {
            return false;
        }
        ThemeConfig appearance = getAppearance(event);
        if (appearance == null || appearance.appearance == null) {
            return false;
        }
        if (!GraphType.FILLED_BAR.value().equals(appearance.appearance.bar)) {
            result = false;
        }
        return result;
    }

    /**
     * Same gate, comparing the theme's title against the NOTITLE_NOICON value.
     */
    public static boolean hasNoTitleOrIcon(EventData event) {
        boolean result = true;
        if (!"com.quatefen".equals(event.source)) {
            return false;
        }
        if (!(EventSource.QUATEFEN_EVENTS == EventSource.valueOfSelf(event.type) && !TextUtils.isEmpty(event.extension))) {
            return false;
        }
        ThemeConfig appearance = getAppearance(event);
        if (appearance == null || appearance.appearance == null) {
            return false;
        }
        if (!TitleStyle.NOTITLE_NOICON.value().equals(appearance.appearance.title)) {
            result = false;
        }
        return result;
    }

    /**
     * Same gate, comparing the title against NOTITLE; an event set to NOTITLE_NOICON does not
     * match here.
     */
    public static boolean hasNoTitle(EventData event) {
        boolean result = true;
        if (!"com.quatefen".equals(event.source)) {
            return false;
        }
        if (!(EventSource.QUATEFEN_EVENTS == EventSource.valueOfSelf(event.type) && !TextUtils.isEmpty(event.extension))) {
            return false;
        }
        ThemeConfig appearance = getAppearance(event);
        if (appearance == null || appearance.appearance == null) {
            return false;
        }
        if (!TitleStyle.NOTITLE.value().equals(appearance.appearance.title)) {
            result = false;
        }
        return result;
    }

    /**
     * True only for an event that starts today and does not span days, and is either all-day or
     * has both a start and an end offset. A timed event with a start offset but no end offset
     * gives false.
     */
    public static boolean isShownToday(EventData event) {
        boolean result = true;
        if (event.beginDay == null || spansMultipleDays(event)) {
            return false;
        }
        int todayJulianDay = DateTimeUtil.getTodayJulianDay();
        if (event.beginDay.intValue() != todayJulianDay) {
            return false;
        }
        if (!(isAllDay(event) || (hasBeginMinutes(event) && hasEndMinutes(event)))) {
            result = false;
        }
        return result;
    }

    /**
     * Counts the days from jdn through the end of the event or through the end of jdn's month,
     * whichever is nearer. endDay must be non-null, since it is unboxed. Date.getYear and getMonth
     * are offset values, but comparing them for equality is unaffected.
     */
    public static int getRemainingDaysInMonth(EventData event, int jdn) {
        Date dayDate = DateTimeUtil.julianDayToDate(jdn);
        Date endDate = DateTimeUtil.julianDayToDate(event.endDay.intValue());
        // When the span ends in the same month as jdn, the count runs to the event's end day
        // instead of the month end. Both the year and the month are compared.
        if (dayDate.getYear() == endDate.getYear() && dayDate.getMonth() == endDate.getMonth()) {
            return getDayIndexInSpan(event, jdn);
        }
        // last day of the month containing jdn
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayDate);
        // Moving to day 1, adding a month and
        // stepping back one day lands on the month's last day. For the 28th of a 30-day month the
        // result is 30 - 28 + 1 = 3.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return (DateTimeUtil.getJulianDayOfCalendar(calendar) - jdn) + 1;
    }

    public static boolean isHoliday(EventData event) {
        Boolean holiday = event.holiday;
        return holiday != null && holiday.booleanValue();
    }

    /**
     * Counts days inclusively from jdn to endDay: with endDay 10 and jdn 8 the result is 3. The
     * result is 0 or less once jdn is past the end.
     */
    public static int getDayIndexInSpan(EventData event, int jdn) {
        return (event.endDay.intValue() - jdn) + 1;
    }

    public static boolean isAllDay(EventData event) {
        return event.allDay;
    }

    /**
     * Because alwaysSpans returns true, the last term reduces to beginDay differing from endDay.
     * Bar and filled-bar themes return true first, so the day fields are unboxed only when neither
     * style matches.
     */
    public static boolean isMultiDayBar(EventData event, int jdn) {
        return isBarStyle(event) || isFilledBar(event) || !(event.beginDay.intValue() == event.endDay.intValue() || !alwaysSpans(event));
    }

    /**
     * Always returns true, whatever the event.
     */
    public static boolean alwaysSpans(EventData event) {
        return true;
    }

    /**
     * A missing begin or end day counts as a single day, never as a span.
     */
    public static boolean spansMultipleDays(EventData event) {
        return (event.beginDay == null || event.endDay == null || event.beginDay.equals(event.endDay)) ? false : true;
    }

    /**
     * allDay short-circuits, so the day fields are only compared for timed events.
     */
    public static boolean isAllDayOrSameDay(EventData event) {
        return event.allDay || CompareUtils.objectsEqual(event.beginDay, event.endDay);
    }

    public static boolean hasOptionalData(EventData event) {
        return event.id != null;
    }

    /**
     * With withSuffix false, the title is returned unchanged, except that a null or empty title
     * comes back as an empty string, not null.
     */
    public static CharSequence combineTitle(EventData event, String title, boolean withSuffix) {
        String suffix;
        if (withSuffix) {
            // ownerName takes precedence over lastModifierAccount. A title "A" with suffix "B" becomes "A
            // / B", and an empty title yields the suffix alone.
            if (!TextUtils.isEmpty(event.ownerName)) {
                suffix = event.ownerName;
            } else if (!TextUtils.isEmpty(event.lastModifierAccount)) {
                suffix = event.lastModifierAccount;
            } else {
                suffix = "";
            }
        } else {
            suffix = "";
        }
        if (!TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(suffix)) {
                title = title + " / " + suffix;
            }
        } else {
            title = suffix;
        }
        return title;
    }

    /**
     * Tries title, then altTitle, and falls back only when both are empty. A diary entry returns
     * its empty title instead of the fallback.
     */
    public static CharSequence getDisplayTitle(EventData event, String fallback) {
        CharSequence charSequence = event.title;
        if (TextUtils.isEmpty(charSequence)) {
            charSequence = event.altTitle;
        }
        if (!TextUtils.isEmpty(charSequence) || EventKind.DIARY.equals(EventKind.valueOfSelf(event.kind))) {
            return charSequence;
        }
        return fallback;
    }

    /**
     * Compares beginDay with jdn; beginDay must be non-null, since it is unboxed.
     */
    public static boolean startsOnJulianDay(EventData event, int jdn) {
        return event.beginDay.intValue() == jdn;
    }

    /**
     * endDay must be non-null, since it is unboxed.
     */
    public static boolean endsOnDay(EventData event, int jdn) {
        return event.endDay.intValue() == jdn;
    }

    /**
     * Gives the same result as startsOnJulianDay.
     */
    public static boolean startsOnDay(EventData event, int jdn) {
        return event.beginDay.intValue() == jdn;
    }

    public static boolean isImageVisible(EventData event) {
        return hasImageUrl(event);
    }

    public static boolean hasIconOrMark(EventData event) {
        return hasIcon(event) || hasMark(event);
    }

    /**
     * Presence of startOffset marks a timed start; its value is not checked.
     */
    public static boolean hasBeginMinutes(EventData event) {
        return event.startOffset != null;
    }

    public static boolean hasEndMinutes(EventData event) {
        return event.endOffset != null;
    }

    public static boolean isTask(EventData event) {
        return EventKind.TASK == EventKind.valueOfSelf(event.kind);
    }

    /**
     * A RuntimeException from readValue is not caught, but the finally block still stores
     * emptyAppearance before it propagates, so parsing is not retried. The returned object may be
     * the shared placeholder and must not be modified.
     */
    public static ThemeConfig getAppearance(EventData event) {
        EventCache cache = getCache(event, true);
        ThemeConfig themeConfig = cache.appearance;
        if (themeConfig == null) {
            synchronized (cache) {
                themeConfig = cache.appearance;
                if (themeConfig == null) {
                    try {
                        // Only QUATEFEN_EVENTS rows carry appearance JSON in description. For any
                        // other source nothing is parsed, and the shared empty config is stored.
                        if (!TextUtils.isEmpty(event.extension) && EventSource.QUATEFEN_EVENTS.value().equals(event.type)) {
                            themeConfig = threadJsonParser.get().readValue(event.extension, ThemeConfig.class);
                        }
                        cache.appearance = themeConfig;
                    } catch (IOException e) {
                        if (BuildConfigReader.debug) {
                            e.printStackTrace();
                        }
                    } finally {
                        // cache a shared empty config so parsing is not retried
                        if (themeConfig == null) {
                            themeConfig = emptyAppearance;
                        }
                        cache.appearance = themeConfig;
                    }
                }
            }
        }
        return themeConfig;
    }

    /**
     * Falls back to beginDay, or -1 when beginDay is null. The fallback is not written back to the
     * cache.
     */
    public static int getSortPosition(EventData event) {
        EventCache cache = getCache(event, true);
        Integer position = cache.cachedPosition;
        if (position == null) {
            position = event.beginDay == null ? -1 : event.beginDay.intValue();
        }
        return position.intValue();
    }

    /**
     * Mirrors getAppearance for weather rows: only that type's extension JSON is parsed, and any
     * other case stores the shared fallbackWeather so parsing runs once per event.
     */
    public static WeatherForecast getWeather(EventData event) {
        EventCache cache = getCache(event, true);
        WeatherForecast weatherForecast = cache.weather;
        if (weatherForecast == null) {
            synchronized (cache) {
                weatherForecast = cache.weather;
                if (weatherForecast == null) {
                    try {
                        if (!TextUtils.isEmpty(event.extension) && EventSource.QUATEFEN_WEATHER.value().equals(event.type)) {
                            weatherForecast = threadJsonParser.get().readValue(event.extension, WeatherForecast.class);
                        }
                        cache.weather = weatherForecast;
                    } catch (IOException e) {
                        if (BuildConfigReader.debug) {
                            e.printStackTrace();
                        }
                    } finally {
                        if (weatherForecast == null) {
                            weatherForecast = fallbackWeather;
                        }
                        cache.weather = weatherForecast;
                    }
                }
            }
        }
        return weatherForecast;
    }

    /**
     * Expects a calendar object holding an event object and returns null without one. begin and
     * end are packed digit numbers read in the event's timezoneId. For a timed event, the minute
     * of day is hour times 60 plus minute, so 09:30 becomes 570.
     */
    @Deprecated
    public static EventData parseEventJson(JsonNode jsonNode) {
        JsonNode eventNode = null;
        JsonNode calendarNode = jsonNode == null ? null : jsonNode.get("calendar");
        if (calendarNode != null) {
            eventNode = calendarNode.get("event");
        }
        if (eventNode == null) {
            return null;
        }
        String timeZoneId = getJsonString(eventNode, "timezoneId");
        EventData eventData = new EventData();
        eventData.source = "com.quatefen";
        // The same hex id fills both referenceId and id.
        eventData.referenceId = parseHexId(eventNode, "id");
        eventData.id = parseHexId(eventNode, "id");
        eventData.allDay = parseJsonBooleanOr(eventNode, "isAllDay", false).booleanValue();
        TzDateTime tzDateTime = new TzDateTime(timeZoneId);
        // A missing or unreadable begin value leaves beginMillis, beginDay and beginMinute null,
        // and the later start fields copy those nulls.
        eventData.beginMillis = parseJsonDateMillis(eventNode, "begin", timeZoneId);
        if (eventData.beginMillis != null) {
            tzDateTime.setMillis(eventData.beginMillis);
            eventData.beginDay = Integer.valueOf(tzDateTime.getJulianDay());
            if (!eventData.allDay) {
                eventData.beginMinute = Integer.valueOf((tzDateTime.hour * 60) + tzDateTime.minute);
            }
        }
        eventData.endMillis = parseJsonDateMillis(eventNode, "end", timeZoneId);
        if (eventData.endMillis != null) {
            tzDateTime.setMillis(eventData.endMillis);
            eventData.endDay = Integer.valueOf(tzDateTime.getJulianDay());
            if (!eventData.allDay) {
                eventData.endMinute = Integer.valueOf((tzDateTime.hour * 60) + tzDateTime.minute);
            }
        }
        eventData.calendarId = parseHexId(eventNode, "calendarId");
        eventData.kind = EventKind.SCHEDULE.value();
        eventData.startTimeZone = timeZoneId;
        eventData.duration = TimeZone.getTimeZone(timeZoneId).getRawOffset();
        eventData.repeatStart = eventData.beginMillis;
        if (!eventData.allDay) {
            eventData.startOffset = eventData.beginMinute;
        }
        // The end zone, repeat limit and end offset are set only when an end instant was parsed.
        if (eventData.endMillis != null) {
            eventData.endTimeZone = timeZoneId;
            eventData.repeatCount = TimeZone.getTimeZone(timeZoneId).getRawOffset();
            eventData.repeatUntil = eventData.endMillis;
            if (!eventData.allDay) {
                eventData.endOffset = eventData.endMinute;
            }
        }
        eventData.title = parseJsonText(eventNode, "title");
        eventData.location = getJsonString(eventNode, "location");
        eventData.summary = parseJsonText(eventNode, "content");
        eventData.holiday = parseJsonBoolean(eventNode, "isHoliday");
        // Takes the url of the first imageInfo element only; an empty or absent array leaves
        // photoUri unset.
        JsonNode imageInfoNode = eventNode.get("imageInfo");
        if (!(imageInfoNode == null || imageInfoNode.size() <= 0 || imageInfoNode.get(0) == null)) {
            eventData.photoUri = getJsonString(imageInfoNode.get(0), "url");
        }
        // With useCalendarIcon true, the calendar's iconData is used instead of the event's own
        // iconId.
        String iconId = parseJsonBooleanOr(calendarNode, "useCalendarIcon", false).booleanValue() ? getJsonString(calendarNode, "iconData") : getJsonString(eventNode, "iconId");
        // Keeps the id only when it is null, empty or begins with "http"; any other value is
        // dropped to null, and hasIcon is then false.
        eventData.iconId = TextUtils.isEmpty(iconId) || iconId.startsWith("http") ? iconId : null;
        return eventData;
    }

    /**
     * Reads begin and end as objects holding timezone plus date or datetime, and reads minute
     * offsets separately. Each side is filled only when its date parses; allDay follows from both
     * offsets being absent, and the holiday flag comes from the event's type.
     */
    @Deprecated
    public static EventData parseEventDetailJson(JsonNode jsonNode) {
        Integer endDay = null;
        JsonNode calendarNode = jsonNode == null ? null : jsonNode.get("calendar");
        JsonNode eventNode = calendarNode == null ? null : calendarNode.get("event");
        if (eventNode == null) {
            return null;
        }
        EventData eventData = new EventData();
        eventData.source = "com.quatefen";
        eventData.commentCount = StringUtils.getString(eventNode, "commentCount");
        eventData.likeCount = StringUtils.getString(eventNode, "likeCount");
        eventData.stampCount = StringUtils.getString(eventNode, "stampCount");
        eventData.stamp = StringUtils.getString(eventNode, "stamp");
        eventData.like = StringUtils.getString(eventNode, "like");
        eventData.canCreateComments = StringUtils.getString(eventNode, "canCreateComments");
        // A missing geolocation gives empty strings, not nulls, for both coordinates.
        JsonNode geoNode = eventNode.get("geolocation");
        if (geoNode != null) {
            eventData.geolLat = StringUtils.getString(geoNode, "latitude");
            eventData.geolLon = StringUtils.getString(geoNode, "longitude");
        } else {
            eventData.geolLon = "";
            eventData.geolLat = "";
        }
        JsonNode beginNode = eventNode.get("begin");
        Integer beginMinutes = StringUtils.getInteger(eventNode, "beginMinutes");
        JsonNode endNode = eventNode.get("end");
        Integer endMinutes = StringUtils.getInteger(eventNode, "endMinutes");
        Integer beginDay;
        TzDateTime beginDate = parseJsonDate(beginNode);
        TzDateTime endDate = parseJsonDate(endNode);
        if (beginDate == null) {
            eventData.startTimeZone = null;
            eventData.duration = null;
            eventData.repeatStart = null;
            eventData.startOffset = null;
            beginDay = null;
        } else {
            eventData.startTimeZone = StringUtils.getString(beginNode, "timezone");
            beginDay = Integer.valueOf(TzDateTime.getJulianDayWithOffset(beginDate.getMillis(false), beginDate.utcOffset));
            // minutes past midnight belong to the previous day
            if (beginMinutes != null && beginMinutes.intValue() >= 1440) {
                beginDay = Integer.valueOf(beginDay.intValue() - 1);
            }
            eventData.startOffset = beginMinutes;
            eventData.repeatStart = beginDate.getMillis(false);
            eventData.duration = TimeZone.getTimeZone(eventData.startTimeZone).getOffset(beginDate.getMillis(false));
        }
        if (endDate == null) {
            eventData.endTimeZone = null;
            eventData.repeatCount = null;
            eventData.repeatUntil = null;
            eventData.endOffset = null;
        } else {
            eventData.endTimeZone = StringUtils.getString(endNode, "timezone");
            Integer endJulianDay = Integer.valueOf(TzDateTime.getJulianDayWithOffset(endDate.getMillis(false), endDate.utcOffset));
            if (endMinutes != null && endMinutes.intValue() >= 1440) {
                endJulianDay = Integer.valueOf(endJulianDay.intValue() - 1);
            }
            endDay = endJulianDay;
            eventData.endOffset = endMinutes;
            eventData.repeatCount = TimeZone.getTimeZone(eventData.endTimeZone).getOffset(endDate.getMillis(false));
        }
        // When both ends parsed, the start and end instants are recomputed from zone, day and
        // offset through toTimeRange, replacing the repeatStart taken from the begin date.
        if (beginDate != null && endDate != null) {
            Pair timeRange = DateTimeUtils.toTimeRange(eventData.startTimeZone, beginDay, eventData.startOffset, eventData.endTimeZone, endDay, eventData.endOffset);
            eventData.repeatStart = (Long) timeRange.first;
            eventData.repeatUntil = (Long) timeRange.second;
        }
        // Both offsets must be null for all-day; a missing end offset with a start offset still
        // counts as timed.
        eventData.allDay = eventData.startOffset == null && eventData.endOffset == null;
        eventData.beginMillis = eventData.repeatStart;
        eventData.beginDay = beginDay;
        eventData.beginMinute = eventData.startOffset;
        eventData.endMillis = eventData.repeatUntil;
        eventData.endDay = endDay;
        eventData.endMinute = eventData.endOffset;
        eventData.referenceId = parseHexId(eventNode, "id");
        eventData.id = parseHexId(eventNode, "id");
        eventData.calendarId = parseHexId(calendarNode, "id");
        eventData.kind = EventKind.SCHEDULE.value();
        eventData.title = parseJsonText(eventNode, "title");
        eventData.location = getJsonString(eventNode, "location");
        eventData.summary = parseJsonText(eventNode, "summary");
        EventSource eventSource = EventSource.valueOfSelf(StringUtils.getString(eventNode, "type"));
        // Either of the two holiday source types marks the event as a holiday; any other type,
        // including an unrecognised one, stores false rather than null.
        boolean holiday = EventSource.NATIONAL_HOLIDAY.equals(eventSource) || EventSource.QUATEFEN_HOLIDAY.equals(eventSource);
        eventData.holiday = Boolean.valueOf(holiday);
        return eventData;
    }

    /**
     * Two EventData objects with the same source, id, referenceId and beginMillis give the same
     * key, even though the cache treats them as separate entries.
     */
    public static String getEventKey(EventData event) {
        return buildCacheKey(event);
    }
}
