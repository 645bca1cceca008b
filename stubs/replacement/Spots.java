/*
 * Stand-in: the spots' and the public events' data of the product's calendar API, seeded into the
 * calendar API's replacement (CalendarStore) from the data files beside it: spots.json names the
 * open spot calendars that the app asks for by id, the spots, the small calendars' own events and
 * the town's news; events.json holds the public events, the events of the spot calendar that holds
 * them, which the event search (EventSearch) also searches. Days are counted from the day the
 * servers start, in the data's time zone (UTC).
 */
package replacement;

import static replacement.Exchanges.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

final class Spots {

    /** The owner of the open calendars. */
    static final String OWNER = "calendar-app";

    /** A public event: the calendar and event that hold it, and its search category. */
    static final class PublicEvent {
        final CalendarStore.Calendar calendar;
        final CalendarStore.Event event;
        final int category;
        final double latitude;
        final double longitude;

        PublicEvent(CalendarStore.Calendar calendar, CalendarStore.Event event, JsonNode data) {
            this.calendar = calendar;
            this.event = event;
            this.category = data.path("category").asInt();
            this.latitude = data.path("latitude").asDouble();
            this.longitude = data.path("longitude").asDouble();
        }
    }

    final String timezone;
    final LocalDate today;
    final JsonNode news;
    final List<PublicEvent> publicEvents = new ArrayList<>();

    Spots(CalendarStore store) throws IOException {
        JsonNode spots = resource("spots.json");
        JsonNode events = resource("events.json");
        timezone = spots.path("timezone").asText();
        today = LocalDate.now(ZoneId.of(timezone));
        news = spots.path("news");
        synchronized (store) {
            for (JsonNode entry : spots.path("calendars")) {
                ObjectNode data = Exchanges.JSON.createObjectNode();
                data.put("name", entry.path("name").asText());
                data.put("isOpen", true);
                data.putObject("events").put("timezone", timezone).put("calendarScale", "gregorian");
                CalendarStore.Calendar calendar = store.addCalendar(entry.path("id").asText(), OWNER, data);
                String holds = entry.path("holds").asText();
                if (holds.equals("spots")) {
                    for (JsonNode spot : spots.path("spots")) {
                        ObjectNode event = event(spot, 0);
                        event.putObject("geolocation").put("latitude", spot.path("latitude").asText())
                                .put("longitude", spot.path("longitude").asText());
                        store.addEvent(calendar, OWNER, event);
                    }
                } else if (holds.equals("public events")) {
                    for (JsonNode item : events) {
                        ObjectNode event = event(item, item.path("day").asInt());
                        event.set("tags", item.path("tags"));
                        event.putObject("geolocation").put("latitude", item.path("latitude").asText())
                                .put("longitude", item.path("longitude").asText());
                        publicEvents.add(new PublicEvent(calendar, store.addEvent(calendar, OWNER, event), item));
                    }
                } else {
                    for (JsonNode own : entry.path("events")) {
                        ObjectNode event = event(own, own.path("day").asInt());
                        if (own.has("recurrence")) {
                            event.put("recurrence", own.path("recurrence").asText());
                        }
                        store.addEvent(calendar, OWNER, event);
                    }
                }
            }
        }
    }

    /** An event (api Event) with the entry's title, summary and location, on the day'th day from today. */
    private ObjectNode event(JsonNode entry, int day) {
        ObjectNode event = Exchanges.JSON.createObjectNode();
        event.put("kind", "schedule");
        event.put("title", entry.path("title").asText());
        for (String field : new String[] {"summary", "location"}) {
            if (entry.has(field)) {
                event.put(field, entry.path(field).asText());
            }
        }
        event.putObject("begin").put("date", today.plusDays(day).toString()).put("timezone", timezone);
        event.put("calendarScale", "gregorian");
        return event;
    }
}
