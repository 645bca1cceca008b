/*
 * Caches whether each of five special calendars has at least one entry in the DATALIST event
 * source, and answers readiness checks that combine those flags with locale tests. The constructor
 * fills every flag through refresh. clear() sets them all back to null, and the next readiness
 * check then refreshes all five together. Reads use double-checked locking on this object, and
 * refresh and clear are synchronized on the same monitor.
 */
package agreement;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;

import app.util.LocaleUtils;
import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;

import java.util.Map;
import java.util.Set;

public class CalendarPresence {
    private Context context;
    /**
     * Null means unknown and makes the next check refresh; otherwise the field holds the value
     * from the last refresh.
     */
    private Boolean hasRokuyoCalendar = null;
    private Boolean hasOldCalendar = null;
    private Boolean hasIslamicCalendar = null;
    private Boolean hasWeekNumCalendar = null;
    private Boolean hasMoonAgeCalendar = null;

    public CalendarPresence(Context context) {
        this.context = context;
        refresh();
    }

    public boolean isIslamicCalendarReady() {
        // The field is read once into a local so that the value tested is the value returned even
        // if clear() runs at the same moment. The second read under the lock stops two threads
        // that arrive together from both refreshing.
        Boolean hasIslamicCalendar = this.hasIslamicCalendar;
        if(hasIslamicCalendar == null) {
            synchronized (this) {
                hasIslamicCalendar = this.hasIslamicCalendar;
                if(hasIslamicCalendar == null) {
                    refresh();
                    hasIslamicCalendar = this.hasIslamicCalendar;
                }
            }
        }
        // Requires entries and a wide locale for this context, so an Islamic calendar that has
        // entries still reports false in other locales.
        return hasIslamicCalendar != null && hasIslamicCalendar && LocaleUtils.isWideLocale(context);
    }

    public boolean isMoonAgeCalendarReady() {
        Boolean hasMoonAgeCalendar = this.hasMoonAgeCalendar;
        if(hasMoonAgeCalendar == null) {
            synchronized (this) {
                hasMoonAgeCalendar = this.hasMoonAgeCalendar;
                if(hasMoonAgeCalendar == null) {
                    refresh();
                    hasMoonAgeCalendar = this.hasMoonAgeCalendar;
                }
            }
        }
        // Unlike the other three checks, moon age has no locale condition.
        return hasMoonAgeCalendar != null && hasMoonAgeCalendar;
    }

    public boolean isOldCalendarReady() {
        Boolean hasOldCalendar = this.hasOldCalendar;
        if(hasOldCalendar == null) {
            synchronized (this) {
                hasOldCalendar = this.hasOldCalendar;
                if(hasOldCalendar == null) {
                    refresh();
                    hasOldCalendar = this.hasOldCalendar;
                }
            }
        }
        // Requires a CJK or English locale, tested without the context.
        return hasOldCalendar != null && hasOldCalendar && LocaleUtils.isCjkOrEnglishLocale();
    }

    public boolean isRokuyoCalendarReady() {
        Boolean hasRokuyoCalendar = this.hasRokuyoCalendar;
        if(hasRokuyoCalendar == null) {
            synchronized (this) {
                hasRokuyoCalendar = this.hasRokuyoCalendar;
                if(hasRokuyoCalendar == null) {
                    refresh();
                    hasRokuyoCalendar = this.hasRokuyoCalendar;
                }
            }
        }
        // Requires a Japanese or Korean locale.
        return hasRokuyoCalendar != null && hasRokuyoCalendar && LocaleUtils.isJapaneseOrKoreanLocale();
    }

    public synchronized void refresh() {
        EventManager calendarSource = getCalendarSource();
        // One fetch feeds all five flags, so every refresh sets them from the same map.
        Map<CalendarFilter, Set<CalendarInfo>> eventsMap = calendarSource.getEvents(context);

        Set<CalendarInfo> rokuyoEvents = eventsMap.get(CalendarId.rokuyoCalendarId.toKeyPair());
        // A flag is true only when the set for that calendar's key exists and is non-empty; a
        // missing key and an empty set both give false.
        this.hasRokuyoCalendar = (rokuyoEvents != null && rokuyoEvents.size() > 0);

        Set<CalendarInfo> oldEvents = eventsMap.get(CalendarId.oldCalendarId.toKeyPair());
        this.hasOldCalendar = (oldEvents != null && oldEvents.size() > 0);

        Set<CalendarInfo> islamicEvents = eventsMap.get(CalendarId.islamicCalendarId.toKeyPair());
        this.hasIslamicCalendar = (islamicEvents != null && islamicEvents.size() > 0);

        Set<CalendarInfo> weekNumEvents = eventsMap.get(CalendarId.weekNumCalendarId.toKeyPair());
        this.hasWeekNumCalendar = (weekNumEvents != null && weekNumEvents.size() > 0);

        Set<CalendarInfo> moonAgeEvents = eventsMap.get(CalendarId.moonAgeCalendarId.toKeyPair());
        this.hasMoonAgeCalendar = (moonAgeEvents != null && moonAgeEvents.size() > 0);
    }

    public synchronized void clear() {
        // Nothing is fetched here; the fetch is deferred to the next readiness check.
        this.hasRokuyoCalendar = null;
        this.hasOldCalendar = null;
        this.hasIslamicCalendar = null;
        this.hasWeekNumCalendar = null;
        this.hasMoonAgeCalendar = null;
    }

    /**
     * Protected so that a subclass can supply another source. Note that the constructor already
     * reaches this method through refresh.
     */
    protected EventManager getCalendarSource() {
        return EventManager.getInstance(EventManager.ManagerType.DATALIST);
    }
}
