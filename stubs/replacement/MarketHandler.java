/*
 * Stand-in: the market API server (BuildConfigReader.marketApi*, under /market): the store's own
 * catalog over the Store's data, with recommendations, rankings, search, product details,
 * providers, groups, ratings per user, the device id, the notices of the store's calendars, and
 * the billing products and purchase histories. Billing is not rebuilt: a paid product lists the
 * carrier services that sell it, and no one has bought anything.
 */
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class MarketHandler implements Exchanges.Route {

    /** Items in a page when the app names no limit. */
    private static final int DEFAULT_LIMIT = 20;

    private final Store store;

    MarketHandler(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/market/v1", "");
        String method = exchange.getRequestMethod();
        Map<String, String> query = Exchanges.query(exchange);
        try {
            if (path.equals("/ratings")) {
                ratings(exchange, method, query);
            } else if (!"GET".equals(method)) {
                Exchanges.status(exchange, 405);
            } else if (path.equals("/getuuid")) {
                ObjectNode answer = Exchanges.JSON.createObjectNode();
                answer.putObject("response").put("deviceId", UUID.randomUUID().toString());
                Exchanges.json(exchange, 200, answer);
            } else if (path.equals("/recommendations")) {
                recommendations(exchange, query);
            } else if (path.equals("/rankings")) {
                rankings(exchange, query);
            } else if (path.equals("/products")) {
                search(exchange, query);
            } else if (path.startsWith("/products/-/providers/")) {
                provider(exchange, path.substring("/products/-/providers/".length()), query);
            } else if (path.startsWith("/products/")) {
                product(exchange, path.substring("/products/".length()));
            } else if (path.equals("/groups")) {
                groups(exchange, query);
            } else if (path.equals("/notifications")) {
                notifications(exchange, query);
            } else if (path.equals("/ratings/mine")) {
                myRating(exchange, query);
            } else if (path.startsWith("/billing/products/")) {
                sellingServices(exchange, path.substring("/billing/products/".length()), query);
            } else if (path.equals("/billing/histories")) {
                // Nothing is ever bought here, so a signed-in account's history is empty.
                Exchanges.status(exchange, Exchanges.account(exchange) == null ? 401 : 204);
            } else {
                Exchanges.status(exchange, 404);
            }
        } catch (NumberFormatException e) {
            Exchanges.status(exchange, 400);
        }
    }

    /**
     * Who is asking: the signed-in account of the bearer token, else the device id that getuuid
     * handed out (the market client sends it with every request).
     */
    private static String user(HttpExchange exchange, Map<String, String> query) {
        String account = Exchanges.account(exchange);
        return account != null ? account : query.get("deviceId");
    }

    /** The search words: searchWord once per word. */
    private static List<String> words(HttpExchange exchange) {
        List<String> words = new ArrayList<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("searchWord=")) {
                words.add(URLDecoder.decode(pair.substring("searchWord=".length()), StandardCharsets.UTF_8));
            }
        }
        return words;
    }

    // Lists

    private void recommendations(HttpExchange exchange, Map<String, String> query) throws IOException {
        String view = query.get("viewType");
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        ArrayNode items = answer.putArray("recommendations");
        for (JsonNode p : select(view, query.get("gender"), null, byRelease())) {
            items.add(actionItem(p, "recommendationTitle"));
        }
        answer.set("banners", banners(view));
        Exchanges.json(exchange, 200, answer);
    }

    /** Most downloaded first, then best rated, then newest. */
    private void rankings(HttpExchange exchange, Map<String, String> query) throws IOException {
        String view = query.get("viewType");
        Comparator<JsonNode> order = Comparator.<JsonNode>comparingInt(p -> -store.downloads(id(p)))
                .thenComparing(p -> -orZero(store.rating(id(p))))
                .thenComparing(byRelease());
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode p : select(view, query.get("gender"), query.get("productContentType"), order)) {
            items.add(listItem(p));
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        if (query.get("nextPageParm") == null) {
            answer.set("banners", banners(view));
        }
        Exchanges.json(exchange, 200, page(answer, "rank", items, query));
    }

    /** Products of the search type whose texts hold every word, newest first. */
    private void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        String scope = query.get("searchType");
        List<String> words = words(exchange);
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode p : select(scope, null, query.get("productContentType"), byRelease())) {
            if (matches(p, words)) {
                items.add(listItem(p));
            }
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        if ("1".equals(query.get("bannerView")) && query.get("nextPageParm") == null) {
            answer.set("banners", banners("all".equals(scope) ? "top" : scope));
        }
        Exchanges.json(exchange, 200, page(answer, "search", items, query));
    }

    /** The provider's products, leaving out the one the app shows. */
    private void provider(HttpExchange exchange, String providerId, Map<String, String> query) throws IOException {
        if (!store.data.get("providers").has(providerId)) {
            Exchanges.status(exchange, 404);
            return;
        }
        String shown = query.get("productId");
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode p : store.products()) {
            if (p.get("provider").asText().equals(providerId) && !id(p).equals(shown)) {
                ObjectNode item = Exchanges.JSON.createObjectNode();
                item.put("productId", id(p));
                item.put("productTitle", p.get("title").asText());
                item.put("productIcon", Store.icon(p));
                putRating(item, p);
                items.add(item);
            }
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        answer.putArray("providers").addAll(items.subList(0, Math.min(items.size(), limit(query))));
        Exchanges.json(exchange, 200, answer);
    }

    /** A group's products, or without a group id the groups themselves. */
    private void groups(HttpExchange exchange, Map<String, String> query) throws IOException {
        String groupId = query.get("groupId");
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        ArrayNode items = answer.putArray("groups");
        boolean found = groupId == null;
        for (JsonNode group : store.data.get("groups")) {
            List<JsonNode> members = new ArrayList<>();
            group.get("products").forEach(id -> members.add(store.product(id.asText())));
            if (groupId == null) {
                members.sort(byRelease());
                ObjectNode item = items.addObject();
                item.put("groupsTitle", group.get("title").asText());
                item.put("iconImage", Store.icon(members.get(0)));
                item.put("itemUpdate", members.get(0).get("released").asText());
                item.putObject("action").put("type", "group").put("value", group.get("id").asText());
            } else if (group.get("id").asText().equals(groupId)) {
                found = true;
                members.forEach(p -> items.add(actionItem(p, "groupsTitle")));
            }
        }
        if (!found) {
            Exchanges.status(exchange, 404);
            return;
        }
        if ("1".equals(query.get("bannerView"))) {
            answer.set("banners", banners("top"));
        }
        Exchanges.json(exchange, 200, answer);
    }

    /**
     * The notices of the product whose calendar the app names, showing from and until the days
     * (counted from today, UTC) that the catalog gives.
     */
    private void notifications(HttpExchange exchange, Map<String, String> query) throws IOException {
        String calendarId = query.get("calendarId");
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode p : store.products()) {
            if (calendarId == null || !calendarId.equals(p.path("calendarId").asText(null))) {
                continue;
            }
            for (JsonNode notice : p.path("notices")) {
                ObjectNode item = Exchanges.JSON.createObjectNode();
                item.put("notificationId", notice.get("id").asText());
                item.put("message", notice.get("message").asText());
                item.put("version", notice.path("version").asLong(1));
                item.set("releaseDate", noticeTime(notice.get("from").asInt()));
                item.set("endDate", noticeTime(notice.get("until").asInt()));
                item.put("calendarId", calendarId);
                item.put("caption", p.get("title").asText());
                item.put("iconUrl", Store.icon(p));
                item.put("providerId", p.get("provider").asText());
                item.put("providerName", store.providerName(p));
                item.putObject("action").put("type", "content").put("value", id(p));
                items.add(item);
            }
        }
        Exchanges.json(exchange, 200, page(Exchanges.JSON.createObjectNode(), "notification", items, query));
    }

    /** A notice's time (NotificationValue.Time): midnight UTC of the day this many days from today. */
    private static ObjectNode noticeTime(int days) {
        LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(days);
        ObjectNode time = Exchanges.JSON.createObjectNode();
        time.put("epochTime", day.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
        time.put("isoDate", day + "T00:00:00Z");
        time.put("timezone", "UTC");
        time.put("timezoneOffset", 0);
        return time;
    }

    // One product

    private void product(HttpExchange exchange, String productId) throws IOException {
        JsonNode p = store.product(productId);
        if (p == null) {
            Exchanges.status(exchange, 404);
            return;
        }
        ObjectNode detail = common(p);
        detail.put("billinginfo", p.get("billing").asInt());
        if (p.has("price")) {
            detail.put("price", p.get("price").asText());
        }
        detail.put("providerId", p.get("provider").asText());
        detail.put("productDescription", p.get("description").asText());
        detail.put("copyright", store.copyright(p));
        Store.images(p).forEach(detail.putArray("productImg")::add);
        if (Store.obtainable(p) && Store.type(p) != Store.CALENDAR) {
            detail.put("productSave", Store.contentUrl(p));
            if (Store.type(p) == Store.ICONSET) {
                Store.iconUrls(p).forEach(detail.putArray("productSaveIcon")::add);
            }
        }
        detail.put("allowRating", true);
        Float rating = store.rating(productId);
        if (rating != null) {
            detail.putObject("rating").put("rateValue", rating);
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        answer.set("productDetail", detail);
        Exchanges.json(exchange, 200, answer);
    }

    /** The carrier services that sell a paid product; a free one is sold by none. */
    private void sellingServices(HttpExchange exchange, String productId, Map<String, String> query) throws IOException {
        JsonNode p = store.product(productId);
        if (p == null) {
            Exchanges.status(exchange, 404);
            return;
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        ArrayNode items = answer.putArray("items");
        int billing = p.get("billing").asInt();
        if (billing != Store.FREE) {
            String sellingType = query.get("sellingType");
            // A subscription is paid monthly (1), anything else once (0).
            int paymentType = billing == 3 ? 1 : 0;
            for (JsonNode service : store.data.get("services")) {
                ObjectNode item = items.addObject();
                item.put("serviceId", service.get("id").asText());
                item.put("serviceProductId", productId);
                item.put("serviceName", service.get("name").asText());
                item.put("price", p.get("price").asText());
                item.put("sellingType", sellingType == null ? 0 : Integer.parseInt(sellingType));
                item.put("paymentType", paymentType);
                item.put("pricePaymentType", paymentType);
            }
        }
        Exchanges.json(exchange, 200, answer);
    }

    // Ratings

    private void ratings(HttpExchange exchange, String method, Map<String, String> query) throws IOException {
        String productId = query.get("productId");
        String user = user(exchange, query);
        if (store.product(productId) == null) {
            Exchanges.status(exchange, 404);
        } else if ("GET".equals(method)) {
            Exchanges.json(exchange, 200, page(Exchanges.JSON.createObjectNode(), "ratings", store.ratings(productId), query));
        } else if (user == null) {
            Exchanges.status(exchange, 401);
        } else if ("PUT".equals(method)) {
            ObjectNode body = Exchanges.json(exchange);
            int value = body.path("rating").asInt(0);
            if (value < 1 || value > 5) {
                Exchanges.status(exchange, 400);
                return;
            }
            ObjectNode rating = Exchanges.JSON.createObjectNode();
            rating.put("nickname", user.replaceFirst("@.*", ""));
            rating.put("rating", value);
            if (body.hasNonNull("comment")) {
                rating.put("comment", body.get("comment").asText());
            }
            rating.put("updateDate", LocalDate.now().toString());
            store.rate(productId, user, rating);
            Exchanges.status(exchange, 204);
        } else if ("DELETE".equals(method)) {
            Exchanges.status(exchange, store.rate(productId, user, null) == null ? 404 : 204);
        } else {
            Exchanges.status(exchange, 405);
        }
    }

    /** The user's own rating; 404 until the user rated the product. */
    private void myRating(HttpExchange exchange, Map<String, String> query) throws IOException {
        String productId = query.get("productId");
        String user = user(exchange, query);
        ObjectNode rating = user == null ? null : store.rating(productId, user);
        if (user == null) {
            Exchanges.status(exchange, 401);
        } else if (store.product(productId) == null || rating == null) {
            Exchanges.status(exchange, 404);
        } else {
            ObjectNode answer = Exchanges.JSON.createObjectNode();
            answer.put("rating", rating.get("rating").asInt());
            if (rating.has("comment")) {
                answer.put("comment", rating.get("comment").asText());
            }
            Exchanges.json(exchange, 200, answer);
        }
    }

    // Building blocks

    private static String id(JsonNode p) {
        return p.get("id").asText();
    }

    private static float orZero(Float value) {
        return value == null ? 0f : value;
    }

    private static Comparator<JsonNode> byRelease() {
        return Comparator.comparing((JsonNode p) -> p.get("released").asText()).reversed();
    }

    /** Products of the view or search type for the gender and content type, in the order. */
    private List<JsonNode> select(String scope, String gender, String contentType, Comparator<JsonNode> order) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode p : store.products()) {
            if (Store.inScope(p, scope) && Store.suits(p, gender)
                    && (contentType == null || Store.type(p) == Integer.parseInt(contentType))) {
                found.add(p);
            }
        }
        found.sort(order);
        return found;
    }

    /** Whether every word is in the product's title, description, provider or key words. */
    private boolean matches(JsonNode p, List<String> words) {
        StringBuilder text = new StringBuilder(p.get("title").asText()).append(' ')
                .append(p.get("description").asText()).append(' ').append(store.providerName(p));
        p.path("words").forEach(w -> text.append(' ').append(w.asText()));
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!word.isEmpty() && !haystack.contains(word.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    private ArrayNode banners(String view) {
        ArrayNode banners = Exchanges.JSON.createArrayNode();
        for (JsonNode banner : store.data.get("banners")) {
            for (JsonNode v : banner.get("views")) {
                if (v.asText().equals(view)) {
                    ObjectNode item = banners.addObject();
                    item.put("bannerImage", Store.CONTENT_URL + "files/" + banner.get("image").asText());
                    item.putObject("action").put("type", banner.get("type").asText()).put("value", banner.get("value").asText());
                }
            }
        }
        return banners;
    }

    /** The fields that a product's detail and its list rows share. */
    private ObjectNode common(JsonNode p) {
        ObjectNode item = Exchanges.JSON.createObjectNode();
        item.put("productId", id(p));
        item.put("productTitle", p.get("title").asText());
        item.put("productIcon", Store.icon(p));
        item.put("providerName", store.providerName(p));
        item.put("releaseDate", p.get("released").asText());
        item.put("premiumFlg", Store.premium(p));
        item.put("productContentType", Store.type(p));
        if (p.has("calendarId")) {
            item.put("calendarId", p.get("calendarId").asText());
        }
        return item;
    }

    /** A row of the ranking or the search. */
    private ObjectNode listItem(JsonNode p) {
        ObjectNode item = common(p);
        item.put("newFlg", Store.isNew(p));
        putRating(item, p);
        return item;
    }

    /** A row of the recommendations or of a group, which opens the product. */
    private ObjectNode actionItem(JsonNode p, String titleName) {
        ObjectNode item = Exchanges.JSON.createObjectNode();
        item.put("iconImage", Store.icon(p));
        item.put(titleName, p.get("title").asText());
        item.put("itemUpdate", p.get("released").asText());
        item.put("providerName", store.providerName(p));
        putRating(item, p);
        item.put("premiumFlg", Store.premium(p));
        item.put("newFlg", Store.isNew(p));
        item.putObject("action").put("type", "item").put("value", id(p));
        return item;
    }

    private void putRating(ObjectNode item, JsonNode p) {
        Float rating = store.rating(id(p));
        if (rating != null) {
            item.put("rating", rating);
        }
    }

    private static int limit(Map<String, String> query) {
        String limit = query.get("limit");
        return limit == null ? DEFAULT_LIMIT : Math.max(1, Integer.parseInt(limit));
    }

    /** One page of the items from the offset that nextPageParm names, with the next one's. */
    private static ObjectNode page(ObjectNode answer, String name, List<ObjectNode> items, Map<String, String> query) {
        String next = query.get("nextPageParm");
        int from = Math.min(items.size(), next == null ? 0 : Integer.parseInt(next));
        int to = Math.min(items.size(), from + limit(query));
        answer.putArray(name).addAll(items.subList(from, to));
        answer.put("nextPage", to < items.size());
        if (to < items.size()) {
            answer.put("nextPageParm", String.valueOf(to));
        }
        return answer;
    }
}
