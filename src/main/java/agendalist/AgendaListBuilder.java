/*
 * Builds the flat list of header and event rows shown in the agenda, reading events from two
 * EventManager query engines. A caller sets the optional important range, to-do range and selected
 * day, then calls buildList. buildList appends sections in a fixed order: important and to-do
 * (both only when no day is selected), then the day header with that day's events, then the
 * grouped dated sections. Each section helper takes the running section counter, bumps it once per
 * header it adds, stores it as that header's position and returns it for the next helper.
 */
package agendalist;

import android.content.Context;
import android.util.Pair;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;

import app.astro.DateTimeUtil;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.event.recur.EventData;

import app.util.TzDateTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class AgendaListBuilder {
    protected final String tag = getClass().getSimpleName();
    /**
     * Held weakly so the builder does not keep the Context alive; buildList gives up once it is
     * cleared.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Start and end of the important section, both passed as milliseconds to TzDateTime; null
     * skips that section.
     */
    private Pair<Long, Long> importantRange;
    /**
     * Same form as importantRange, for the to-do section; null skips it.
     */
    private Pair<Long, Long> todoRange;
    /**
     * Julian day to show instead of today; while set, the important and to-do sections are left
     * out.
     */
    private Integer selectedDay = null;

    public AgendaListBuilder(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Adds an important header followed by one row per event the cache returns for the Julian days
     * of importantRange. When no event is returned it adds nothing and returns the counter
     * unchanged. Each event's EventData is also gathered in the header's entries.
     */
    private long addImportantSection(Context context, EventListCache events, List<ListItem> agendaList, long sectionIndex) {
        TzDateTime now = new TzDateTime();
        now.setNow();
        // utcOffset is read after moving to the range start, and that one offset converts both
        // range ends.
        now.setMillis(importantRange.first.longValue());
        Collection<EventItem> importantList = events.getEventsBetween(TzDateTime.getJulianDayWithOffset(importantRange.first.longValue(), now.utcOffset), TzDateTime.getJulianDayWithOffset(importantRange.second.longValue(), now.utcOffset));
        if (importantList.size() > 0) {
            sectionIndex++;
            HeaderListItem item = new HeaderListItem();
            item.entries = new ArrayList<EventData>();
            item.position = sectionIndex;
            item.title = context.getString(R.string.important_list);
            agendaList.add(item);

            for (EventItem eventItem : importantList) {
                // The priority is set on the item the cache returned, not on a copy made here.
                eventItem.priority = EventItem.Priority.Important;
                item.entries.add(eventItem.event);
                agendaList.add(new EventListItem(eventItem));
            }
        }
        return sectionIndex;
    }

    private long addTodoSection(Context context, EventListCache events, List<ListItem> agendaList, long sectionIndex) {
        Collection<EventItem> todoList = events.getAllEvents();
        TzDateTime now = new TzDateTime();
        now.setNow();
        // Here the UTC offset is that of the current moment, not that of the range start as in the
        // important section.
        Collection<EventItem> keyedTodoList = events.getKeyedEvents(TzDateTime.getJulianDayWithOffset(todoRange.first.longValue(), now.utcOffset), TzDateTime.getJulianDayWithOffset(todoRange.second.longValue(), now.utcOffset));
        if (todoList.size() > 0 || keyedTodoList.size() > 0) {
            sectionIndex++;
            HeaderListItem item = new HeaderListItem();
            item.entries = new ArrayList<EventData>();
            item.position = sectionIndex;
            item.title = context.getString(R.string.todo_list);
            agendaList.add(item);

            for (EventItem eventItem : todoList) {
                eventItem.priority = EventItem.Priority.ToDo;
                item.entries.add(eventItem.event);
                agendaList.add(new EventListItem(eventItem));
            }
            for (EventItem eventItem : keyedTodoList) {
                eventItem.priority = EventItem.Priority.ToDo;
                item.entries.add(eventItem.event);
                agendaList.add(new EventListItem(eventItem));
            }
        }

        return sectionIndex;
    }

    /**
     * Appends one header per run of consecutive events from getEventsAroundToday that share
     * calendarSyncLastModified, calendarSyncId and externalId. Events with equal keys must
     * therefore arrive next to each other, or their group is split under two headers.
     */
    private long addDatedSection(Context context, EventListCache events, List<ListItem> agendaList, long sectionIndex) {
        DateHeaderListItem dateItem = null;
        for (EventItem item : events.getEventsAroundToday()) {
            EventData data = item.event;
            Long dateKey = data.calendarSyncLastModified;
            String source = data.calendarSyncId;
            String sourceType = data.externalId;
            // matchesGroup returns true when any key differs, so a new header starts on the first
            // item and whenever the keys change; for example, keys (A,s,t), (A,s,t), (B,s,t) yield
            // two headers, with two rows and one row.
            if (dateItem == null || dateItem.matchesGroup(dateKey, source, sourceType)) {
                dateItem = new DateHeaderListItem(dateKey, source, sourceType);
                // The header's title is the group's externalId and its colour is the colorId of
                // the run's first event.
                dateItem.title = sourceType;
                dateItem.colorIndex = item.event.colorId;
                sectionIndex++;
                dateItem.position = sectionIndex;
                agendaList.add(dateItem);
            }

            agendaList.add(new EventListItem(item));
        }

        return sectionIndex;
    }

    /**
     * Returns null when the Context has been collected, otherwise a new list. Example: with both
     * ranges set and events in each, the important and to-do headers get positions 1 and 2, the
     * day header 3, and dated headers 4 onward.
     */
    public List<ListItem> buildList() {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        long sectionIndex = 0;
        HeaderListItem header;
        List<ListItem> agendaList = new ArrayList<>();
        // The to-do section reads the DEFAULT manager's engine; every other section reads the
        // DATALIST one.
        EventManager defaultManager = EventManager.getInstance(EventManager.ManagerType.DEFAULT);
        EventManager manager = EventManager.getInstance(EventManager.ManagerType.DATALIST);

        if (selectedDay == null) {
            if (importantRange != null) {
                sectionIndex = addImportantSection(context, manager.getQueryEngine(), agendaList, sectionIndex);
            }

            if (todoRange != null) {
                sectionIndex = addTodoSection(context, defaultManager.getQueryEngine(), agendaList, sectionIndex);
            }
        }

        Date now = new Date();
        // The day header is added on every call, even when the day has no events.
        sectionIndex++;
        header = new HeaderListItem();
        header.entries = new ArrayList<EventData>();
        header.position = sectionIndex;
        Integer today = DateTimeUtil.getJulianDay(now);
        // The "today" title is used only when the selected day is today. For any other selection
        // the title shows the selected day, and with none it shows the current date.
        if (selectedDay != null && selectedDay.equals(today)) {
            header.title = context.getString(R.string.todays_topics_and_date, DateTimeUtil.formatDateLongOf(context, new TzDateTime(selectedDay.intValue())));
        } else {
            header.title = context.getString(R.string.topics_and_date, selectedDay != null ? DateTimeUtil.formatDateLongOf(context, new TzDateTime(selectedDay.intValue())) : DateTimeUtil.formatDateLong(context, now));
        }
        agendaList.add(header);

        // Julian day whose events go under the header: today unless a day is selected. It is also
        // stored on the header.
        int day = DateTimeUtil.getJulianDay(now);
        if (selectedDay != null) {
            day = selectedDay;
        }
        header.day = day;
        // A null result and an empty day both lead to the placeholder row below.
        DayEvents todayEvents = manager.getQueryEngine().getDayIfLoaded(day, false);
        if (todayEvents != null && todayEvents.getEventCount() > 0) {
            for (EventItem item : todayEvents.getEvents()) {
                // System entries get no row.
                if (item.isSystemEntry()) {
                    continue;
                }
                agendaList.add(new EventListItem(item));
            }
        } else {
            // Placeholder entry for a day without events: the empty kind draws it as a blank row
            // (the "+" of EventItem.createBlank's rows), not as an untitled event.
            EventData summary = new EventData(header.day.intValue(), header.day.intValue(), 0L);
            summary.kind = "";
            // rowId -1 makes EventListItem.getKey return -1 for this row rather than null.
            summary.rowId = -1L;
            agendaList.add(new EventListItem(summary));
        }

        // Dated groups always follow the day section.
        sectionIndex = addDatedSection(context, manager.getQueryEngine(), agendaList, sectionIndex);

        if (agendaList.isEmpty()) {
            sectionIndex++;
            header = new HeaderListItem();
            header.entries = new ArrayList<EventData>();
            header.position = sectionIndex;
            header.title = "";
            agendaList.add(header);
        }

        return agendaList;
    }

    /**
     * Takes effect on the next buildList call.
     */
    public void setImportantRange(Pair<Long, Long> importantRange) {
        this.importantRange = importantRange;
    }

    public void setTodoRange(Pair<Long, Long> todoRange) {
        this.todoRange = todoRange;
    }

    /**
     * Null restores today and re-enables the important and to-do sections.
     */
    public void setSelectedDay(Integer day) {
        selectedDay = day;
    }
}
