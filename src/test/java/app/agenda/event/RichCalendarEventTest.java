/*
 * Robolectric tests that build calendar events from inline JSON and check which fields each JSON
 * part lands in. The json helper swaps single quotes for double so test data can be written
 * inline; RichCalendarEvent reads the platformCalendar model and CalendarEvent the eventCalendar
 * one. The cases cover date-only begin and end with a zone, empty URL lists, and a begin that has
 * no time zone.
 */
package app.agenda.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichCalendarEventTest {

    /**
     * Quote swapping also changes any single quote inside a value, so test strings must not need
     * one.
     */
    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    @Test
    public void loadTakesDatesAndLinkFromTheCalendarEvent() throws Exception {
        // Begin and end are date-only with a time zone, and the only content entry is a weblink
        // with display text and a style.
        RichCalendarEvent event = new RichCalendarEvent(RuntimeEnvironment.getApplication(), json(
                "{'dataModel':'platformCalendar','calendar':{'id':'c1','name':'Cal','event':{'id':'e1',"
                + "'begin':{'date':'2026-03-01','timezone':'Asia/Tokyo'},"
                + "'end':{'date':'2026-03-03','timezone':'Asia/Tokyo'},"
                + "'contents':[{'type':'weblink','value':{'url':'http://example.com/a',"
                + "'appearance':{'text':'Open','textStyle':'button'}}}]}}}"));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Expected times are parsed in the event's own zone, so they are Tokyo midnights rather
        // than device-local ones.
        day.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertNotNull(event.startMillis);
        // A date-only begin becomes midnight at the start of that day in the given zone.
        assertEquals(day.parse("2026-03-01").getTime(), event.startMillis.longValue());
        // An all-day end runs to the last second of its day.
        assertEquals(day.parse("2026-03-04").getTime() - 1000, event.endMillis.longValue());
        // Date-only begin and end: both ends are all-day.
        assertTrue(event.repeating);
        // The span from the first to the third day covers more than one day, so multiDay is set.
        assertTrue(event.multiDay);
        assertEquals("Asia/Tokyo", event.timeZone);
        // The weblink's URL is stored in category, its appearance text in code and its text style
        // in linkText.
        assertEquals("http://example.com/a", event.category);
        assertEquals("Open", event.code);
        assertEquals("button", event.linkText);
    }

    @Test
    public void aCalendarEventWithEmptyUrlListsLoadsWithoutALink() throws Exception {
        // The eventCalendar model takes a numeric begin and a zone id at event level, and here
        // both URL lists are empty.
        CalendarEvent event = new CalendarEvent(RuntimeEnvironment.getApplication(), json(
                "{'dataModel':'eventCalendar','calendar':{'id':'c1','title':'Cal','event':{'id':'1a',"
                + "'timezoneId':'Asia/Tokyo','begin':20260301090000,'url':[],'urlString':[]}}}"));

        // The event id is stored as dataSource.
        assertEquals("1a", event.dataSource);
        // Empty URL lists leave both link fields null instead of failing the load.
        assertEquals(null, event.category);
        assertEquals(null, event.code);
    }

    @Test
    public void loadKeepsAnEventWhoseBeginCarriesNoTimeZone() throws Exception {
        // Another client saved the event with a date only, without a time zone.
        RichCalendarEvent event = new RichCalendarEvent(RuntimeEnvironment.getApplication(), json(
                "{'dataModel':'platformCalendar','calendar':{'id':'c1','name':'Cal','event':{'id':'e1',"
                + "'title':'Party','begin':{'date':'2026-03-01'}}}}"));

        // The title still reaches sourceName, so the load did not stop at the begin that has no
        // zone.
        assertEquals("Party", event.sourceName);
    }
}
