package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the list of time zone IDs the app offers and answers what the current (default) zone is.
 * Despite the name it has nothing to do with sign-in; the whole app reaches it through
 * getInstance().
 */
public class AuthManager {

    private static final AuthManager INSTANCE = new AuthManager();

    /** Sorted region IDs ("Area/City") plus UTC; loaded once, on first use. */
    private List<String> timeZoneIds;

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the ID list. Safe to call many times; every other method loads it on demand too.
     */
    public synchronized void init(Context context) {
        if (timeZoneIds != null) {
            return;
        }
        List<String> ids = new ArrayList<String>();
        for (String id : TimeZone.getAvailableIDs()) {
            // Region IDs only: the "Etc/GMT+1" and three-letter aliases would list one zone twice.
            if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                ids.add(id);
            }
        }
        ids.add("UTC");
        Collections.sort(ids);
        timeZoneIds = Collections.unmodifiableList(ids);
    }

    /** The IDs a user may pick or an event may carry, sorted. */
    public List<String> getAvailableTimeZoneIds() {
        init(null);
        return timeZoneIds;
    }

    /**
     * The device's current zone ID when the list holds it, else the first listed ID with the same
     * raw offset, else UTC.
     */
    public String getDefaultTimeZoneId() {
        TimeZone zone = TimeZone.getDefault();
        List<String> ids = getAvailableTimeZoneIds();
        if (ids.contains(zone.getID())) {
            return zone.getID();
        }
        for (String id : ids) {
            TimeZone candidate = TimeZone.getTimeZone(id);
            if (candidate.getRawOffset() == zone.getRawOffset() && candidate.useDaylightTime() == zone.useDaylightTime()) {
                return id;
            }
        }
        return "UTC";
    }

    /**
     * The zone for an ID. When the ID is empty or not listed, a listed zone whose raw offset is
     * offsetMillis: the default zone when it matches, else the first such ID.
     */
    public TimeZone getTimeZone(String zoneId, Integer offsetMillis) {
        if (!TextUtils.isEmpty(zoneId) && getAvailableTimeZoneIds().contains(zoneId)) {
            return TimeZone.getTimeZone(zoneId);
        }
        String defaultId = getDefaultTimeZoneId();
        TimeZone defaultZone = TimeZone.getTimeZone(defaultId);
        int offset = offsetMillis == null ? defaultZone.getRawOffset() : offsetMillis.intValue();
        if (defaultZone.getRawOffset() == offset) {
            return defaultZone;
        }
        if (offset == 0) {
            return TimeZone.getTimeZone("UTC");
        }
        List<String> matching = Arrays.asList(TimeZone.getAvailableIDs(offset));
        for (String id : getAvailableTimeZoneIds()) {
            if (matching.contains(id)) {
                return TimeZone.getTimeZone(id);
            }
        }
        return defaultZone;
    }

    /** The zone's long name in the current locale, e.g. "Japan Standard Time". */
    public String getDisplayName(String zoneId) {
        TimeZone zone = TimeZone.getTimeZone(zoneId);
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG, Locale.getDefault());
    }

    /** The zone's offset from UTC right now, e.g. "GMT+09:00". */
    public String getOffsetText(String zoneId) {
        int minutes = TimeZone.getTimeZone(zoneId).getOffset(System.currentTimeMillis()) / 60000;
        int abs = Math.abs(minutes);
        return String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }
}
