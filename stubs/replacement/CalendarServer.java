/*
 * Stand-in: the calendar API (/calendar), the product's own backend, as a small working
 * replacement over CalendarStore: calendars and events created, changed, listed (paged, with sync
 * tokens) and deleted; cancelled instances; sharing (access rules, users by account, invitations
 * and their acceptance); subscriptions; comments, likes and stamps; calendar images; the national
 * holidays and preset fonts of the data files beside it (holidays.json, fonts.json); devices;
 * the weather areas and weather calendars of weather.json (open calendars with a week of forecasts
 * computed from each one's position), by area code or nearest to the position sent.
 */
package replacement;

import static replacement.Exchanges.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CalendarServer implements Exchanges.Route {

    /** The owner of the data files' open calendars. */
    private static final String SYSTEM = Spots.OWNER;

    private final CalendarStore store;
    private final Devices devices;
    private final JsonNode holidays;
    private final JsonNode fonts;
    private final JsonNode weather;

    CalendarServer(CalendarStore store, Devices devices) throws IOException {
        this.store = store;
        this.devices = devices;
        this.holidays = resource("holidays.json");
        this.fonts = resource("fonts.json");
        this.weather = resource("weather.json");
        // Each national holiday calendar is an open calendar with the holidays as its events.
        for (JsonNode holiday : holidays) {
            ObjectNode data = Exchanges.JSON.createObjectNode();
            data.put("name", holiday.path("names").path("en").asText());
            data.put("type", "quatefen/nationalholiday");
            data.put("isOpen", true);
            // A calendar that the store sells names its product (its market notices go by it).
            if (holiday.has("productId")) {
                data.put("productId", holiday.get("productId").asText());
            }
            // The app stores a calendar's event zone and scale (NOT NULL columns).
            data.putObject("events").put("timezone", holiday.path("events").path(0).path("begin").path("timezone").asText())
                    .put("calendarScale", "gregorian");
            CalendarStore.Calendar calendar = store.addCalendar(holiday.path("calendarId").asText(), SYSTEM, data);
            for (JsonNode day : holiday.path("events")) {
                ObjectNode event = ((ObjectNode) day).deepCopy();
                event.put("kind", "schedule");
                event.put("holiday", true);
                store.addEvent(calendar, SYSTEM, event);
            }
        }
        // Each weather calendar is an open calendar of the app's own type, downloaded once chosen,
        // with a week of forecasts from today.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
        for (JsonNode entry : weather.path("calendars")) {
            ObjectNode data = Exchanges.JSON.createObjectNode();
            data.put("name", entry.path("names").path("en").asText());
            data.put("isOpen", true);
            data.putObject("events").put("timezone", "Asia/Tokyo").put("calendarScale", "gregorian");
            CalendarStore.Calendar calendar = store.addCalendar(entry.path("id").asText(), SYSTEM, data);
            for (int day = 0; day < 7; day++) {
                store.addEvent(calendar, SYSTEM, forecast(entry, today.plusDays(day), day));
            }
        }
    }

    /**
     * The forecast of the day'th day at the weather calendar's spot, as the app reads weather: an
     * all-day schedule of type quatefen/weather whose title names the weather and whose extension
     * holds the low and high (degrees, warmer to the south) and the chance of rain (percent, in a
     * turn of four days that the spot's longitude shifts).
     */
    private static ObjectNode forecast(JsonNode entry, LocalDate date, int day) {
        long high = Math.round(50 - entry.path("latitude").asDouble()) + day % 3;
        int precip = (day + (int) entry.path("longitude").asDouble()) % 4 * 30;
        ObjectNode event = Exchanges.JSON.createObjectNode();
        event.put("kind", "schedule");
        event.put("type", "quatefen/weather");
        event.put("title", precip >= 60 ? "Rain" : precip > 0 ? "Cloudy" : "Sunny");
        event.putObject("begin").put("date", date.toString()).put("timezone", "Asia/Tokyo");
        event.put("calendarScale", "gregorian");
        event.putObject("extension").put("low", String.valueOf(high - 8)).put("high", String.valueOf(high)).put("precip", precip);
        return event;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        List<String> path = Exchanges.parts(exchange);
        String method = exchange.getRequestMethod();
        String account = Exchanges.account(exchange);
        Map<String, String> query = Exchanges.query(exchange);
        if (path.size() < 2 || !path.get(0).equals("v1")) {
            Exchanges.status(exchange, 404);
            return;
        }
        path = path.subList(1, path.size());
        String first = path.get(0);
        if (first.equals("national-holidays")) {
            nationalHolidays(exchange, query.getOrDefault("lang", "en"));
        } else if (first.equals("fonts")) {
            fonts(exchange, path);
        } else if (first.equals("search")) {
            weather(exchange, String.join("/", path.subList(1, path.size())), query);
        } else if (first.equals("user") && path.size() == 3) {
            // A user by account, or by the id that it signs in with (else its user id).
            String user = path.get(1).equals("by-account") || Exchanges.person(path.get(2)) != null ? path.get(2) : Exchanges.accountOfUser(path.get(2));
            ObjectNode person = Exchanges.person(user);
            answer(exchange, person == null ? 404 : 200, person);
        } else if (first.equals("devices") && path.size() == 1 && method.equals("POST")) {
            Exchanges.text(exchange, 200, "text/plain", devices.newShareId());
        } else if (account == null && first.equals("subscriptions") && path.size() == 3 && (method.equals("PUT") || method.equals("DELETE"))) {
            // Without an account an open calendar is subscribed and released on the device alone: no one to record.
            synchronized (store) {
                CalendarStore.Calendar calendar = store.calendars.get(path.get(2));
                Exchanges.status(exchange, calendar == null ? 404 : store.readable(calendar, null) ? 204 : 401);
            }
        } else if (account == null) {
            if (!(path.size() >= 2 && first.equals("calendars") && method.equals("GET") && readOpen(exchange, path, query))) {
                Exchanges.status(exchange, 401);
            }
        } else {
            synchronized (store) {
                signedIn(exchange, method, path, query, account);
            }
        }
    }

    /** Reads of an open calendar, or of any calendar's image (the app loads it by its address alone), without an account; false when it has no answer. */
    private boolean readOpen(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException {
        synchronized (store) {
            CalendarStore.Calendar calendar = store.calendars.get(path.get(1));
            return calendar != null && (store.readable(calendar, null) || path.size() == 3 && path.get(2).endsWith("-image"))
                    && calendarPart(exchange, "GET", path.subList(2, path.size()), query, null, calendar);
        }
    }

    private void signedIn(HttpExchange exchange, String method, List<String> path, Map<String, String> query, String account) throws IOException {
        String first = path.get(0);
        int size = path.size();
        if (first.equals("calendars") && size == 1) {
            if (method.equals("GET")) {
                Exchanges.json(exchange, 200, store.page(store.calendarsOf(account), query, c -> true, c -> store.view(c, account)));
            } else if (method.equals("POST")) {
                createCalendar(exchange, account, Exchanges.json(exchange), "true".equals(query.get("main")));
            } else {
                Exchanges.status(exchange, 405);
            }
        } else if (first.equals("calendars")) {
            CalendarStore.Calendar calendar = store.calendars.get(path.get(1));
            if (calendar == null || !store.readable(calendar, account)) {
                Exchanges.status(exchange, 404);
            } else if (!calendarPart(exchange, method, path.subList(2, size), query, account, calendar)) {
                Exchanges.status(exchange, 404);
            }
        } else if (first.equals("invitations") && size == 1 && method.equals("GET")) {
            Exchanges.json(exchange, 200, store.page(store.invitations.values(), query,
                    i -> account.equals(i.invitee), i -> i.deleted ? CalendarStore.viewDeleted(i) : store.view(i, account)));
        } else if (first.equals("invitations") && size == 2 && method.equals("GET")) {
            CalendarStore.Invitation invitation = invitation(path.get(1));
            answer(exchange, invitation == null ? 404 : 200, invitation == null ? null : store.view(invitation, account));
        } else if (first.equals("invitations") && size == 4 && path.get(3).equals("acceptances") && method.equals("PUT")) {
            Exchanges.status(exchange, respond(invitation(path.get(2)), account, Exchanges.text(exchange).trim()));
        } else if (first.equals("subscriptions") && size == 3) {
            CalendarStore.Calendar calendar = store.calendars.get(path.get(2));
            if (calendar == null || !store.readable(calendar, account)) {
                Exchanges.status(exchange, 404);
            } else {
                boolean put = method.equals("PUT");
                if (put ? calendar.subscribers.add(account) : calendar.subscribers.remove(account)) {
                    store.touch(calendar, calendar.modifier);
                } else if (!put) {
                    Exchanges.status(exchange, 404); // not subscribed
                    return;
                }
                Exchanges.status(exchange, 204);
            }
        } else {
            Exchanges.status(exchange, 404);
        }
    }

    /** Requests under /v1/calendars/<calendarId>; false when there is no such request. */
    private boolean calendarPart(HttpExchange exchange, String method, List<String> path, Map<String, String> query, String account, CalendarStore.Calendar calendar) throws IOException {
        int size = path.size();
        String role = store.role(calendar, account);
        boolean manage = "owner".equals(role) || "manager".equals(role);
        if (size == 0 && method.equals("GET")) {
            Exchanges.json(exchange, 200, store.view(calendar, account));
        } else if (size == 0 && method.equals("PUT")) {
            if (!manage) {
                Exchanges.status(exchange, 403);
                return true;
            }
            ObjectNode body = Exchanges.json(exchange);
            if ("owner".equals(role)) {
                calendar.main = body.path("isMain").asBoolean(calendar.main);
            } else {
                // Only its owner makes a calendar open or not.
                body.set("isOpen", calendar.data.get("isOpen"));
            }
            calendar.data = body;
            Exchanges.json(exchange, 200, store.view(store.touch(calendar, account), account));
        } else if (size == 0 && method.equals("DELETE")) {
            if ("owner".equals(role)) {
                store.calendars.remove(calendar.id);
            } else if (role != null) {
                // A member leaves the shared calendar.
                calendar.rules.remove(store.rule(calendar, account).id);
                store.touch(calendar, calendar.modifier);
            } else {
                return false;
            }
            Exchanges.status(exchange, 204);
        } else if (size == 1 && path.get(0).endsWith("-image")) {
            image(exchange, method, path.get(0), account, calendar, manage);
        } else if (path.get(0).equals("acl") || path.get(0).equals("invitations")) {
            return sharing(exchange, method, path, account, calendar, manage);
        } else if (size == 1 && path.get(0).equals("cancelled-events") && method.equals("GET")) {
            Exchanges.json(exchange, 200, store.page(CalendarStore.withDeleted(calendar.cancelled.values(), calendar.deletedCancelled), query, i -> true,
                    i -> i.data == null ? CalendarStore.viewDeleted(i) : store.viewInstance(i)));
        } else if (path.get(0).equals("events")) {
            return events(exchange, method, path, query, account, calendar);
        } else {
            return false;
        }
        return true;
    }

    private void createCalendar(HttpExchange exchange, String account, ObjectNode body, boolean main) throws IOException {
        main |= body.path("isMain").asBoolean(false);
        if (main) {
            // An account has one main calendar: a second install's main calendar becomes it.
            for (CalendarStore.Calendar calendar : store.calendars.values()) {
                if (calendar.main && calendar.owner.equals(account)) {
                    Exchanges.json(exchange, 200, store.view(calendar, account));
                    return;
                }
            }
        }
        body.remove("id");
        CalendarStore.Calendar calendar = store.addCalendar(null, account, body);
        calendar.main = main;
        Exchanges.json(exchange, 200, store.view(calendar, account));
    }

    /** PUT stores a calendar image (the body), which GET then serves; the calendar's style names it. */
    private void image(HttpExchange exchange, String method, String kind, String account, CalendarStore.Calendar calendar, boolean manage) throws IOException {
        if (method.equals("GET")) {
            byte[] image = calendar.images.get(kind);
            if (image == null) {
                Exchanges.status(exchange, 404);
            } else {
                Exchanges.send(exchange, 200, "application/octet-stream", image);
            }
            return;
        }
        if (!manage) {
            Exchanges.status(exchange, 403);
            return;
        }
        calendar.images.put(kind, Exchanges.body(exchange));
        String field = kind.equals("icon-image") ? "icon" : kind.equals("cover-image") ? "coverImage" : "backgroundImage";
        JsonNode extension = calendar.data.get("extension");
        ObjectNode style = (extension instanceof ObjectNode ? (ObjectNode) extension : calendar.data.putObject("extension")).with("style");
        style.put(field, "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath());
        Exchanges.json(exchange, 200, store.view(store.touch(calendar, account), account));
    }

    /** Access rules and invitations of the calendar; false when there is no such request. */
    private boolean sharing(HttpExchange exchange, String method, List<String> path, String account, CalendarStore.Calendar calendar, boolean manage) throws IOException {
        if (path.size() == 1 && path.get(0).equals("acl") && method.equals("GET")) {
            ArrayNode rules = Exchanges.JSON.createArrayNode();
            rules.add(CalendarStore.viewRule("owner", calendar.owner, "owner", null));
            for (CalendarStore.Rule rule : calendar.rules.values()) {
                rules.add(CalendarStore.viewRule(rule.id, rule.account, rule.permission, rule));
            }
            Exchanges.json(exchange, 200, rules);
            return true;
        }
        if (!manage) {
            Exchanges.status(exchange, store.readable(calendar, account) ? 403 : 404);
            return true;
        }
        if (path.size() == 1 && path.get(0).equals("acl") && method.equals("PUT")) {
            ObjectNode body = Exchanges.json(exchange);
            String invitee = body.path("scope").path("value").asText();
            if (Exchanges.person(invitee) == null || invitee.equals(calendar.owner)) {
                Exchanges.status(exchange, 404);
                return true;
            }
            CalendarStore.Rule rule = store.rule(calendar, invitee);
            if (rule == null) {
                rule = new CalendarStore.Rule(invitee);
                calendar.rules.put(rule.id, rule);
                CalendarStore.Invitation invitation = invite(calendar, account, body);
                invitation.invitee = invitee;
            }
            rule.permission = body.path("permission").asText("reader");
            rule.label = body.path("label").asText(null);
            rule.message = body.path("message").asText(null);
            store.touch(calendar, calendar.modifier);
            Exchanges.json(exchange, 200, CalendarStore.viewRule(rule.id, invitee, rule.permission, rule));
        } else if (path.size() == 2 && path.get(0).equals("acl") && method.equals("DELETE")) {
            CalendarStore.Rule rule = calendar.rules.remove(path.get(1));
            if (rule == null) {
                Exchanges.status(exchange, 404);
            } else {
                // The invitation that the rule's PUT made goes with it while unanswered.
                for (CalendarStore.Invitation invitation : store.invitations.values()) {
                    if (invitation.calendarId.equals(calendar.id) && rule.account.equals(invitation.invitee) && invitation.acceptance.equals("none")) {
                        invitation.deleted = true;
                        store.touch(invitation, account);
                    }
                }
                store.touch(calendar, calendar.modifier);
                Exchanges.status(exchange, 204);
            }
        } else if (path.size() == 1 && path.get(0).equals("invitations") && method.equals("POST")) {
            // A code that anyone may accept; the answer is the code itself.
            Exchanges.text(exchange, 200, "text/plain", invite(calendar, account, Exchanges.json(exchange)).token);
        } else {
            return false;
        }
        return true;
    }

    private CalendarStore.Invitation invite(CalendarStore.Calendar calendar, String host, ObjectNode body) {
        CalendarStore.Invitation invitation = new CalendarStore.Invitation(calendar.id, host);
        invitation.permission = body.path("permission").asText("reader");
        invitation.message = body.path("message").asText(null);
        store.invitations.put(invitation.id, store.touch(invitation, host));
        return invitation;
    }

    /** The invitation of this id or code. */
    private CalendarStore.Invitation invitation(String idOrToken) {
        for (CalendarStore.Invitation invitation : store.invitations.values()) {
            if (!invitation.deleted && (invitation.id.equals(idOrToken) || invitation.token.equals(idOrToken))) {
                return invitation;
            }
        }
        return null;
    }

    /**
     * The account accepts or refuses an invitation: accepted, the calendar is its too, with the
     * invitation's permission. A code becomes an invitation of the account's own.
     */
    private int respond(CalendarStore.Invitation invitation, String account, String answer) {
        CalendarStore.Calendar calendar = invitation == null ? null : store.calendars.get(invitation.calendarId);
        if (calendar == null || invitation.invitee != null && !invitation.invitee.equals(account)
                || !answer.equals("accept") && !answer.equals("refuse")) {
            return 404;
        }
        if (invitation.invitee == null) {
            CalendarStore.Invitation own = invite(calendar, invitation.host, Exchanges.JSON.createObjectNode()
                    .put("permission", invitation.permission).put("message", invitation.message));
            own.invitee = account;
            invitation = own;
        }
        CalendarStore.Rule rule = store.rule(calendar, account);
        if (answer.equals("accept")) {
            if (rule == null) {
                rule = new CalendarStore.Rule(account);
                rule.permission = invitation.permission;
                calendar.rules.put(rule.id, rule);
            }
            rule.accepted = true;
            invitation.acceptance = "sharing";
        } else {
            if (rule != null) {
                calendar.rules.remove(rule.id);
            }
            invitation.acceptance = "refused";
        }
        store.touch(invitation, account);
        store.touch(calendar, calendar.modifier);
        return 204;
    }

    /** Requests under /v1/calendars/<calendarId>/events; false when there is no such request. */
    private boolean events(HttpExchange exchange, String method, List<String> path, Map<String, String> query, String account, CalendarStore.Calendar calendar) throws IOException {
        int size = path.size();
        boolean write = store.writable(calendar, account);
        if (size == 1 && method.equals("GET")) {
            Exchanges.json(exchange, 200, store.page(CalendarStore.withDeleted(calendar.events.values(), calendar.deletedEvents), query, e -> true,
                    e -> e.data == null ? CalendarStore.viewDeleted(e) : store.view(calendar, (CalendarStore.Event) e, account)));
            return true;
        }
        if (size == 1 && method.equals("POST")) {
            if (!write) {
                Exchanges.status(exchange, 403);
                return true;
            }
            ObjectNode body = Exchanges.json(exchange);
            body.remove("id");
            Exchanges.json(exchange, 200, store.view(calendar, store.addEvent(calendar, account, body), account));
            return true;
        }
        if (size == 3 && path.get(1).equals("-") && path.get(2).equals("by-datetime")) {
            String from = query.getOrDefault("timeMin", "").replaceAll("T.*", "");
            String to = query.getOrDefault("timeMax", "\uffff").replaceAll("T.*", "");
            Exchanges.json(exchange, 200, store.page(calendar.events.values(), query,
                    e -> day(e.data.path("begin")).compareTo(to) <= 0 && (e.data.hasNonNull("recurrence")
                            ? !e.data.has("recurrenceEnd") || day(e.data.path("recurrenceEnd")).compareTo(from) >= 0
                            : day(e.data.has("end") ? e.data.path("end") : e.data.path("begin")).compareTo(from) >= 0),
                    e -> store.view(calendar, e, account)));
            return true;
        }
        CalendarStore.Event event = calendar.events.get(path.get(1));
        if (event == null) {
            return false;
        }
        if (size == 2) {
            if (method.equals("GET")) {
                Exchanges.json(exchange, 200, store.view(calendar, event, account));
            } else if (!write) {
                Exchanges.status(exchange, 403);
            } else if (method.equals("PUT")) {
                event.data = Exchanges.json(exchange);
                Exchanges.json(exchange, 200, store.view(calendar, store.touch(event, account), account));
            } else if (method.equals("DELETE")) {
                store.delete(calendar.events, calendar.deletedEvents, event.id, account);
                Exchanges.status(exchange, 204);
            } else {
                return false;
            }
            return true;
        }
        String part = path.get(2);
        if (part.equals("cancelled-events") && write) {
            if (size == 3 && method.equals("POST")) {
                ObjectNode body = Exchanges.json(exchange);
                body.put("recurringEventId", event.id);
                CalendarStore.Item instance = new CalendarStore.Item(CalendarStore.newId(), body);
                calendar.cancelled.put(instance.id, store.touch(instance, account));
                Exchanges.json(exchange, 200, store.viewInstance(instance));
            } else if (size == 4 && method.equals("DELETE") && calendar.cancelled.containsKey(path.get(3))) {
                store.delete(calendar.cancelled, calendar.deletedCancelled, path.get(3), account);
                Exchanges.status(exchange, 204);
            } else {
                return false;
            }
        } else if (part.equals("comments")) {
            return comments(exchange, method, path, query, account, calendar, event);
        } else if ((part.equals("likes") || part.equals("stamps")) && size == 3 && method.equals("POST")) {
            if ((part.equals("likes") ? event.likes : event.stamps).add(account)) {
                store.touch(event, event.modifier);
                Exchanges.status(exchange, 201);
            } else {
                Exchanges.status(exchange, 409);
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean comments(HttpExchange exchange, String method, List<String> path, Map<String, String> query, String account, CalendarStore.Calendar calendar, CalendarStore.Event event) throws IOException {
        if (path.size() == 3 && method.equals("GET")) {
            Exchanges.json(exchange, 200, store.page(event.comments.values(), query, c -> true, c -> store.viewComment(calendar, c, account)));
        } else if (path.size() == 3 && method.equals("POST")) {
            CalendarStore.Item comment = new CalendarStore.Item(CalendarStore.newId(), review(Exchanges.json(exchange)));
            event.comments.put(comment.id, store.touch(comment, account));
            store.touch(event, event.modifier);
            Exchanges.json(exchange, 200, store.viewComment(calendar, comment, account));
        } else if (path.size() == 4) {
            CalendarStore.Item comment = event.comments.get(path.get(3));
            if (comment == null) {
                return false;
            }
            if (method.equals("PUT") && comment.creator.equals(account)) {
                comment.data = review(Exchanges.json(exchange));
                Exchanges.json(exchange, 200, store.viewComment(calendar, store.touch(comment, account), account));
            } else if (method.equals("DELETE") && (comment.creator.equals(account) || calendar.owner.equals(account))) {
                event.comments.remove(comment.id);
                store.touch(event, event.modifier);
                Exchanges.status(exchange, 204);
            } else {
                Exchanges.status(exchange, 403);
            }
        } else {
            return false;
        }
        return true;
    }

    /** What a comment keeps of the app's Review: its rating and contents, dated now (UTC). */
    private static ObjectNode review(ObjectNode body) {
        ObjectNode review = Exchanges.JSON.createObjectNode();
        review.set("rating", body.get("rating"));
        review.set("contents", body.get("contents"));
        review.putObject("date").put("datetime", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)
                .withNano(0).toString()).put("timezone", "UTC");
        return review;
    }

    /** The yyyy-MM-dd day of a DateTimeValue ({date} or {datetime}). */
    private static String day(JsonNode value) {
        String text = value.hasNonNull("date") ? value.get("date").asText() : value.path("datetime").asText();
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

    /** The national holiday calendars, named in the language asked for (else in English). */
    private void nationalHolidays(HttpExchange exchange, String lang) throws IOException {
        ArrayNode list = Exchanges.JSON.createArrayNode();
        for (JsonNode holiday : holidays) {
            JsonNode names = holiday.path("names");
            list.addObject().put("calendarId", holiday.path("calendarId").asText())
                    .put("calendarName", names.has(lang) ? names.get(lang).asText() : names.path("en").asText())
                    .put("country", holiday.path("country").asText());
        }
        Exchanges.json(exchange, 200, list);
    }

    /** The preset fonts (list), and their files (/v1/fonts/files/<name>) from the class path. */
    private void fonts(HttpExchange exchange, List<String> path) throws IOException {
        if (path.size() == 2 && path.get(1).equals("presets")) {
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath() + "/v1/fonts/files/";
            ArrayNode items = Exchanges.JSON.createArrayNode();
            for (JsonNode font : fonts) {
                ObjectNode item = items.addObject().put("id", font.path("id").asText()).put("name", font.path("name").asText())
                        .put("order", font.path("order").asInt()).put("copyright", font.path("copyright").asText());
                item.putObject("uris").put("ttf", base + font.path("file").asText());
                item.putObject("number").putObject("uris").put("ttf", base + font.path("file").asText());
            }
            ObjectNode page = Exchanges.JSON.createObjectNode();
            page.set("items", items);
            Exchanges.json(exchange, 200, page);
            return;
        }
        try (InputStream in = path.size() == 3 && path.get(1).equals("files") && path.get(2).matches("[\\w.-]+")
                ? CalendarServer.class.getResourceAsStream(path.get(2)) : null) {
            if (in == null) {
                Exchanges.status(exchange, 404);
            } else {
                Exchanges.send(exchange, 200, "font/ttf", in.readAllBytes());
            }
        }
    }

    /**
     * The weather areas (search/weather/areas), an area's calendars (search/weather/calendars by
     * pcid) and the calendars nearest to a position (search/geo/weather-calendars), at most limit
     * of them, nearest first when a position is sent, named in the Accept-Language's language.
     */
    private void weather(HttpExchange exchange, String search, Map<String, String> query) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Accept-Language");
        String lang = header == null ? "en" : header.split("[-,;]")[0];
        List<JsonNode> found = new ArrayList<>();
        if (search.equals("weather/areas")) {
            weather.path("areas").forEach(found::add);
        } else if (search.equals("weather/calendars") || search.equals("geo/weather-calendars")) {
            for (JsonNode calendar : weather.path("calendars")) {
                if (search.startsWith("geo") || calendar.path("pcid").asText().equals(query.get("pcid"))) {
                    found.add(calendar);
                }
            }
            if (query.containsKey("latitude") && query.containsKey("longitude")) {
                double latitude = Double.parseDouble(query.get("latitude"));
                double longitude = Double.parseDouble(query.get("longitude"));
                found.sort(Comparator.comparingDouble(c -> Math.hypot(c.path("latitude").asDouble() - latitude,
                        (c.path("longitude").asDouble() - longitude) * Math.cos(Math.toRadians(latitude)))));
            }
        } else {
            Exchanges.status(exchange, 404);
            return;
        }
        ArrayNode items = Exchanges.JSON.createArrayNode();
        for (JsonNode entry : found.subList(0, Math.min(found.size(), Integer.parseInt(query.getOrDefault("limit", "20"))))) {
            JsonNode names = entry.path("names");
            String name = names.has(lang) ? names.get(lang).asText() : names.path("en").asText();
            if (entry.has("id")) {
                synchronized (store) {
                    items.add(store.view(store.calendars.get(entry.path("id").asText()), null).put("name", name));
                }
            } else {
                items.addObject().put("pcid", entry.path("pcid").asText()).put("name", name);
            }
        }
        Exchanges.json(exchange, 200, Map.of("items", items));
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            Exchanges.status(exchange, status);
        } else {
            Exchanges.json(exchange, status, body);
        }
    }
}
