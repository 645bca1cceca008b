/*
 * Stand-in: the data of the calendar API's replacement (CalendarServer), kept in memory:
 * calendars with their access rules, subscribers and images; their events with comments, likes
 * and stamps; cancelled instances; invitations. Each item keeps what the app sent, plus the
 * server's own fields; every change takes the next revision number, so that a listing's sync
 * token (the revision it reached) gives a later listing only what changed since. Answers are
 * views of the items for the account that asks. Other handlers fill it with addCalendar and
 * addEvent (open calendars of the holidays data file, spots).
 */
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public final class CalendarStore {

    /** An item as the app sent it, with who made and changed it, when, and its revision. */
    public static class Item {
        public final String id;
        public ObjectNode data;
        long created;
        long modified;
        long revision;
        String creator;
        String modifier;

        Item(String id, ObjectNode data) {
            this.id = id;
            this.data = data;
        }
    }

    public static final class Calendar extends Item {
        public final String owner;
        boolean main;
        final Map<String, Rule> rules = new LinkedHashMap<>();
        final Set<String> subscribers = new HashSet<>();
        final Map<String, Event> events = new LinkedHashMap<>();
        final Map<String, Item> cancelled = new LinkedHashMap<>();
        /** The deleted events and cancelled instances, by id: sync listings name them deleted. */
        final Map<String, Item> deletedEvents = new LinkedHashMap<>();
        final Map<String, Item> deletedCancelled = new LinkedHashMap<>();
        final Map<String, byte[]> images = new HashMap<>();

        Calendar(String id, String owner, ObjectNode data) {
            super(id, data);
            this.owner = owner;
        }
    }

    public static final class Event extends Item {
        final Map<String, Item> comments = new LinkedHashMap<>();
        final Set<String> likes = new HashSet<>();
        final Set<String> stamps = new HashSet<>();

        Event(String id, ObjectNode data) {
            super(id, data);
        }
    }

    /** An access rule: the account's permission on the calendar, in force once it is accepted. */
    static final class Rule {
        final String id = newId();
        final String account;
        String permission;
        String label;
        String message;
        boolean accepted;

        Rule(String account) {
            this.account = account;
        }
    }

    /** An invitation to a calendar: for one account (invitee), or a code for anyone (no invitee). */
    static final class Invitation extends Item {
        final String token = newId();
        final String calendarId;
        final String host;
        String invitee;
        String permission;
        String message;
        String acceptance = "none";
        /** Dropped with its access rule before an answer: listings name it deleted. */
        boolean deleted;

        Invitation(String calendarId, String host) {
            super(newId(), null);
            this.calendarId = calendarId;
            this.host = host;
        }
    }

    final Map<String, Calendar> calendars = new LinkedHashMap<>();
    final Map<String, Invitation> invitations = new LinkedHashMap<>();
    private long revision;

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Marks the item changed by the account, now: it gets the next revision. */
    synchronized <T extends Item> T touch(T item, String account) {
        item.modified = System.currentTimeMillis();
        item.modifier = account;
        if (item.creator == null) {
            item.created = item.modified;
            item.creator = account;
        }
        item.revision = ++revision;
        return item;
    }

    /** Adds a calendar of the owner (id null: a new id) holding what data says. */
    public synchronized Calendar addCalendar(String id, String owner, ObjectNode data) {
        Calendar calendar = new Calendar(id == null ? newId() : id, owner, data);
        calendars.put(calendar.id, touch(calendar, owner));
        return calendar;
    }

    /** Adds an event, made by the account, to the calendar. */
    public synchronized Event addEvent(Calendar calendar, String account, ObjectNode data) {
        Event event = new Event(newId(), data);
        calendar.events.put(event.id, touch(event, account));
        return event;
    }

    /** The account's permission on the calendar: owner, its accepted rule's, or null. */
    String role(Calendar calendar, String account) {
        if (account == null) {
            return null;
        }
        if (account.equals(calendar.owner)) {
            return "owner";
        }
        Rule rule = rule(calendar, account);
        return rule != null && rule.accepted ? rule.permission : null;
    }

    Rule rule(Calendar calendar, String account) {
        for (Rule rule : calendar.rules.values()) {
            if (rule.account.equals(account)) {
                return rule;
            }
        }
        return null;
    }

    boolean readable(Calendar calendar, String account) {
        return role(calendar, account) != null || calendar.data.path("isOpen").asBoolean(false)
                || calendar.subscribers.contains(account);
    }

    boolean writable(Calendar calendar, String account) {
        String role = role(calendar, account);
        return "owner".equals(role) || "manager".equals(role) || "writer".equals(role);
    }

    /** The calendars that the account lists: its own, those shared with it, those it subscribes. */
    List<Calendar> calendarsOf(String account) {
        List<Calendar> list = new ArrayList<>();
        for (Calendar calendar : calendars.values()) {
            if (role(calendar, account) != null || calendar.subscribers.contains(account)) {
                list.add(calendar);
            }
        }
        return list;
    }

    /** A person {account, name, authnId}: the signed-in user's, else one named by the account. */
    static ObjectNode person(String account) {
        ObjectNode person = Exchanges.person(account);
        if (person == null) {
            person = Exchanges.JSON.createObjectNode();
            person.put("account", account);
            person.put("name", account);
        }
        return person;
    }

    private static ObjectNode stamped(Item item, ObjectNode view) {
        view.put("id", item.id);
        view.put("created", item.created);
        view.set("creator", person(item.creator));
        view.put("lastModified", item.modified);
        view.set("lastModifier", person(item.modifier));
        return view;
    }

    /** The calendar (Calendar2) as the account sees it. */
    ObjectNode view(Calendar calendar, String account) {
        ObjectNode view = stamped(calendar, calendar.data.deepCopy());
        String role = role(calendar, account);
        boolean mine = "owner".equals(role);
        boolean manage = mine || "manager".equals(role);
        boolean shared = false;
        for (Rule rule : calendar.rules.values()) {
            shared |= rule.accepted;
        }
        view.set("owner", person(calendar.owner));
        view.put("permission", role != null ? role : readable(calendar, account) ? "reader" : "none");
        if (!view.hasNonNull("events")) {
            view.putObject("events");
        }
        // A calendar made with no time zone or scale (by another client) has the server's: the app stores both.
        ObjectNode events = (ObjectNode) view.get("events");
        events.put("timezone", events.path("timezone").asText("UTC")).put("calendarScale", events.path("calendarScale").asText("gregorian"));
        if (!view.hasNonNull("type")) {
            view.put("type", "quatefen/calendars");
        }
        view.put("isMain", mine && calendar.main);
        view.put("isOpen", calendar.data.path("isOpen").asBoolean(false));
        view.put("isMine", mine);
        view.put("isShared", shared);
        view.put("invited", role != null && !mine);
        view.put("subscribing", calendar.subscribers.contains(account));
        view.put("canModify", manage);
        view.put("canDelete", mine);
        view.put("canManageAcl", manage);
        view.put("canCreateEvents", writable(calendar, account));
        view.put("referred", calendar.modified);
        return view;
    }

    /** The event (Event) as the account sees it, with its counts and the account's like and stamp. */
    ObjectNode view(Calendar calendar, Event event, String account) {
        ObjectNode view = stamped(event, event.data.deepCopy());
        view.set("owner", person(calendar.owner));
        // An event made with no time zone (by another client) has its calendar's, as a calendar has the server's.
        for (String time : new String[] {"begin", "end"}) {
            if (view.get(time) instanceof ObjectNode value) {
                value.put("timezone", value.path("timezone").asText(calendar.data.path("events").path("timezone").asText("UTC")));
            }
        }
        if (!view.hasNonNull("type")) {
            view.put("type", "quatefen/events");
        }
        view.put("commentCount", event.comments.size());
        view.put("likeCount", event.likes.size());
        view.put("stampCount", event.stamps.size());
        view.put("like", event.likes.contains(account));
        if (event.stamps.contains(account)) {
            view.put("stamp", "true");
        } else {
            view.remove("stamp");
        }
        view.put("canCreateComments", account != null);
        return view;
    }

    /** Deletes the item of this id from items, keeping it in deleted, changed now by the account. */
    synchronized void delete(Map<String, ? extends Item> items, Map<String, Item> deleted, String id, String account) {
        items.remove(id);
        deleted.put(id, touch(new Item(id, null), account));
    }

    /** The items and, after them, the deleted ones, for a listing. */
    static List<Item> withDeleted(Collection<? extends Item> items, Map<String, Item> deleted) {
        List<Item> list = new ArrayList<>(items);
        list.addAll(deleted.values());
        return list;
    }

    /** A deleted item as a listing names it: {id, deleted: true}. */
    static ObjectNode viewDeleted(Item item) {
        return Exchanges.JSON.createObjectNode().put("id", item.id).put("deleted", true);
    }

    /** A cancelled instance (EventInstance). */
    ObjectNode viewInstance(Item instance) {
        return stamped(instance, instance.data.deepCopy());
    }

    /** A comment (Review) as the account sees it: its writer may change it, the owner delete it too. */
    ObjectNode viewComment(Calendar calendar, Item comment, String account) {
        ObjectNode view = comment.data.deepCopy();
        view.put("id", comment.id);
        view.set("user", person(comment.creator));
        view.put("canModify", comment.creator.equals(account));
        view.put("canDelete", comment.creator.equals(account) || calendar.owner.equals(account));
        return view;
    }

    /** An access rule (AccessRule); the owner's comes first in a listing. */
    static ObjectNode viewRule(String id, String account, String permission, Rule rule) {
        ObjectNode view = Exchanges.JSON.createObjectNode();
        view.put("id", id);
        view.putObject("scope").put("type", "account").put("value", account);
        view.put("permission", permission);
        if (rule != null) {
            view.put("label", rule.label);
            view.put("message", rule.message);
        }
        view.set("person", person(account));
        return view;
    }

    /** An invitation (CalendarInvitation), its calendar as the account sees it. */
    ObjectNode view(Invitation invitation, String account) {
        ObjectNode view = Exchanges.JSON.createObjectNode();
        view.put("id", invitation.id);
        view.put("token", invitation.token);
        view.set("host", person(invitation.host));
        view.put("message", invitation.message);
        Calendar calendar = calendars.get(invitation.calendarId);
        if (calendar != null) {
            view.set("calendar", view(calendar, account));
        }
        view.put("permission", invitation.permission);
        view.put("acceptance", invitation.acceptance);
        return view;
    }

    /**
     * A page of a list answer {items, pageToken, syncToken}: the items that pass the filter and
     * changed after the revision that the request's nextPageToken or nextSyncToken names, oldest
     * change first, at most limit of them. pageToken names the revision of the page's last item
     * when more follow; syncToken is the revision reached.
     */
    synchronized <T extends Item> ObjectNode page(Collection<T> items, Map<String, String> query, Predicate<T> filter, Function<T, JsonNode> view) {
        long since = number(query.getOrDefault("nextPageToken", query.get("nextSyncToken")), 0);
        long limit = number(query.get("limit"), 100);
        List<T> changed = new ArrayList<>();
        for (T item : items) {
            if (item.revision > since && filter.test(item)) {
                changed.add(item);
            }
        }
        changed.sort(Comparator.comparingLong(item -> item.revision));
        ObjectNode page = Exchanges.JSON.createObjectNode();
        ArrayNode list = page.putArray("items");
        for (T item : changed.subList(0, (int) Math.min(limit, changed.size()))) {
            list.add(view.apply(item));
        }
        if (limit < changed.size()) {
            page.put("pageToken", String.valueOf(changed.get((int) limit - 1).revision));
        }
        page.put("syncToken", String.valueOf(revision));
        return page;
    }

    private static long number(String text, long otherwise) {
        try {
            return text == null ? otherwise : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
