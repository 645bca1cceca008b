/*
 * Stand-in: the event search server (/event-search, v0 and v1 search.json), as a small working
 * replacement over the public events of the data file events.json (held by Spots in the calendar
 * API's store). It finds the events within the request's days (datetimeFrom, datetimeTo), with
 * every word of keyWord in their title, summary or location, with one of the tags or the genre,
 * in one of the categories, and within radius metres of lat/lng; at most limit of them, soonest
 * first. v0 answers {response: {items: [{events}], userInfo}}, v1 {response: {items}}; each event
 * in the eventCalendar data model. Other data models (weather) have no data here: 404.
 */
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EventSearch implements Exchanges.Route {

    /** How long the user info that the app keeps holds (milliseconds). */
    private static final long USER_INFO_LIFE = 24 * 60 * 60 * 1000L;

    private final Spots spots;

    EventSearch(Spots spots) {
        this.spots = spots;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        List<String> path = Exchanges.parts(exchange);
        Map<String, String> query = Exchanges.query(exchange);
        if (path.size() != 2 || !path.get(1).equals("search.json") || !path.get(0).matches("v[01]")
                || query.containsKey("dataModel") && !query.get("dataModel").equals("eventCalendar")) {
            Exchanges.status(exchange, 404);
            return;
        }
        List<Spots.PublicEvent> found = new ArrayList<>();
        for (Spots.PublicEvent event : spots.publicEvents) {
            if (matches(event, query)) {
                found.add(event);
            }
        }
        found.sort(Comparator.comparing(event -> day(event)));
        ArrayNode events = Exchanges.JSON.createArrayNode();
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        for (Spots.PublicEvent event : found.subList(0, Math.min(limit, found.size()))) {
            events.add(node(event));
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        ObjectNode response = answer.putObject("response");
        if (path.get(0).equals("v0")) {
            response.putArray("items").addObject().set("events", events);
            ObjectNode userInfo = response.putObject("userInfo");
            userInfo.put("userGroupId", query.getOrDefault("userGroupId", "na"));
            userInfo.put("expires", System.currentTimeMillis() + USER_INFO_LIFE);
        } else {
            response.set("items", events);
        }
        Exchanges.json(exchange, 200, answer);
    }

    private boolean matches(Spots.PublicEvent event, Map<String, String> query) {
        JsonNode data = event.event.data;
        String day = day(event);
        if (query.containsKey("datetimeFrom") && day.compareTo(query.get("datetimeFrom")) < 0
                || query.containsKey("datetimeTo") && day.compareTo(query.get("datetimeTo")) > 0) {
            return false;
        }
        String text = (data.path("title").asText() + " " + data.path("summary").asText() + " "
                + data.path("location").asText()).toLowerCase(Locale.ROOT);
        for (String word : query.getOrDefault("keyWord", "").toLowerCase(Locale.ROOT).split("[\\s\u3000]+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        List<String> tags = new ArrayList<>();
        data.path("tags").forEach(tag -> tags.add(tag.asText()));
        if (query.containsKey("tags") && Arrays.stream(query.get("tags").split(",")).noneMatch(tags::contains)
                || query.containsKey("genre") && !tags.contains(query.get("genre"))
                || query.containsKey("category") && !Arrays.asList(query.get("category").split(",")).contains(String.valueOf(event.category))) {
            return false;
        }
        if (query.containsKey("radius") && query.containsKey("lat") && query.containsKey("lng")) {
            return distance(event.latitude, event.longitude, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")))
                    <= Double.parseDouble(query.get("radius"));
        }
        return true;
    }

    /** The yyyy-MM-dd day of the event. */
    private static String day(Spots.PublicEvent event) {
        return event.event.data.path("begin").path("date").asText();
    }

    /** The event in the eventCalendar data model: calendar {title, event {id, title, content, location, begin, ...}}. */
    private ObjectNode node(Spots.PublicEvent event) {
        JsonNode data = event.event.data;
        ObjectNode node = Exchanges.JSON.createObjectNode();
        node.put("dataModel", "eventCalendar");
        ObjectNode calendar = node.putObject("calendar");
        calendar.put("title", event.calendar.data.path("name").asText());
        ObjectNode item = calendar.putObject("event");
        item.put("id", event.event.id);
        item.put("calendarId", event.calendar.id);
        item.put("title", data.path("title").asText());
        item.put("content", data.path("summary").asText());
        item.put("location", data.path("location").asText());
        item.put("timezoneId", data.path("begin").path("timezone").asText(spots.timezone));
        item.put("isAllDay", true);
        // yyyyMMddHHmmss as a number, the day's start
        item.put("begin", Long.parseLong(day(event).replace("-", "")) * 1000000L);
        return node;
    }

    /** Metres between two points (a sphere of the earth's mean radius). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
