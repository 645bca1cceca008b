package agreement;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;

import app.util.LocaleUtils;
import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;

import java.util.Map;
import java.util.Set;

/**
 * Each flag is null until refresh() fills it and again after clear(). Any accessor that finds null
 * refreshes all five flags at once.
 */
public class CalendarPresence {
    private Context context;
    private Boolean hasCalendarA = null;
    private Boolean hasCalendarB = null;
    private Boolean hasCalendarC = null;
    private Boolean hasCalendarD = null;
    private Boolean hasCalendarE = null;

    public CalendarPresence(Context context) {
        this.context = context;
        refresh();
    }

    /**
     * The locale is checked on every call and is not cached with the flag, so a locale change
     * applies at once.
     */
    public boolean isCalendarCReady() {
        Boolean hasCalendarC = this.hasCalendarC;
        if(hasCalendarC == null) {
            synchronized (this) {
                hasCalendarC = this.hasCalendarC;
                if(hasCalendarC == null) {
                    refresh();
                    hasCalendarC = this.hasCalendarC;
                }
            }
        }
        // A null flag after refresh cannot normally happen, but it is treated as absent.
        return hasCalendarC != null && hasCalendarC && LocaleUtils.isWideLocale(context);
    }

    public boolean isCalendarEReady() {
        Boolean hasCalendarE = this.hasCalendarE;
        if(hasCalendarE == null) {
            synchronized (this) {
                hasCalendarE = this.hasCalendarE;
                if(hasCalendarE == null) {
                    refresh();
                    hasCalendarE = this.hasCalendarE;
                }
            }
        }
        return hasCalendarE != null && hasCalendarE;
    }

    public boolean isCalendarBReady() {
        Boolean hasCalendarB = this.hasCalendarB;
        if(hasCalendarB == null) {
            synchronized (this) {
                hasCalendarB = this.hasCalendarB;
                if(hasCalendarB == null) {
                    refresh();
                    hasCalendarB = this.hasCalendarB;
                }
            }
        }
        // Needs a CJK or English locale in addition to the calendar being present.
        return hasCalendarB != null && hasCalendarB && LocaleUtils.isCjkOrEnglishLocale();
    }

    public boolean isCalendarAReady() {
        Boolean hasCalendarA = this.hasCalendarA;
        if(hasCalendarA == null) {
            synchronized (this) {
                hasCalendarA = this.hasCalendarA;
                if(hasCalendarA == null) {
                    refresh();
                    hasCalendarA = this.hasCalendarA;
                }
            }
        }
        // Needs a Japanese or Korean locale in addition to the calendar being present.
        return hasCalendarA != null && hasCalendarA && LocaleUtils.isJapaneseOrKoreanLocale();
    }

    /**
     * A calendar counts as present only if its key exists in the map and its set is non-empty; a
     * missing key or empty set gives false.
     */
    public synchronized void refresh() {
        EventManager calendarSource = getCalendarSource();
        Map<CalendarFilter, Set<CalendarInfo>> eventsMap = calendarSource.getEvents(context);

        Set<CalendarInfo> eventsA = eventsMap.get(CalendarId.rokuyoCalendarId.toKeyPair());
        this.hasCalendarA = (eventsA != null && eventsA.size() > 0);

        Set<CalendarInfo> eventsB = eventsMap.get(CalendarId.oldCalendarId.toKeyPair());
        this.hasCalendarB = (eventsB != null && eventsB.size() > 0);

        Set<CalendarInfo> eventsC = eventsMap.get(CalendarId.islamicCalendarId.toKeyPair());
        this.hasCalendarC = (eventsC != null && eventsC.size() > 0);

        Set<CalendarInfo> eventsD = eventsMap.get(CalendarId.weekNumCalendarId.toKeyPair());
        this.hasCalendarD = (eventsD != null && eventsD.size() > 0);

        Set<CalendarInfo> eventsE = eventsMap.get(CalendarId.moonAgeCalendarId.toKeyPair());
        this.hasCalendarE = (eventsE != null && eventsE.size() > 0);
    }

    /**
     * Forces the next accessor call to query the event source again.
     */
    public synchronized void clear() {
        this.hasCalendarA = null;
        this.hasCalendarB = null;
        this.hasCalendarC = null;
        this.hasCalendarD = null;
        this.hasCalendarE = null;
    }

    protected EventManager getCalendarSource() {
        return EventManager.getInstance(EventManager.ManagerType.DATALIST);
    }
}
