/*
 * Stand-in: the store's catalog for the replacement servers (market, downloads and content, store
 * pages), read from store/market.json and the files under store/files/ beside this class, with
 * what the app sent since the start: each user's ratings and each product's downloads.
 */
package replacement;

import static replacement.Exchanges.resource;

import app.util.BuildConfigReader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Store {

    /** Where the app fetches the content server's files and zips. */
    static final String CONTENT_URL = "https://" + BuildConfigReader.quatefenContentApiHost + "/content/";
    /** Content types (ProductType codes) of calendars, themes and icon sets. */
    static final int CALENDAR = 70, THEME = 60, ICONSET = 20;
    /** Billing kinds: 1 in-app, 2 free, 3 subscription. */
    static final int FREE = 2;
    /** A product released this many days ago or later is new. */
    private static final int NEW_DAYS = 30;

    final JsonNode data;
    private final Map<String, JsonNode> products = new LinkedHashMap<>();
    /** Product id to its ratings by user, oldest first. */
    private final Map<String, LinkedHashMap<String, ObjectNode>> ratings = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    Store() throws IOException {
        data = resource("store/market.json");
        for (JsonNode p : data.get("products")) {
            products.put(p.get("id").asText(), p);
        }
    }

    JsonNode product(String id) {
        return id == null ? null : products.get(id);
    }

    List<JsonNode> products() {
        return new ArrayList<>(products.values());
    }

    // Catalog facts

    String providerName(JsonNode p) {
        return data.get("providers").path(p.get("provider").asText()).path("name").asText(null);
    }

    String copyright(JsonNode p) {
        return data.get("providers").path(p.get("provider").asText()).path("copyright").asText(null);
    }

    static int type(JsonNode p) {
        return p.get("type").asInt();
    }

    static boolean premium(JsonNode p) {
        return p.path("premium").asBoolean(false);
    }

    /** Which products a view (top, calendar, design) or search (all, calendar, design) covers. */
    static boolean inScope(JsonNode p, String scope) {
        if ("calendar".equals(scope)) {
            return type(p) == CALENDAR;
        }
        if ("design".equals(scope)) {
            return type(p) != CALENDAR;
        }
        return true;
    }

    /** Gender 0 male, 1 female, 2 both: a product for both suits every request. */
    static boolean suits(JsonNode p, String gender) {
        int asked = gender == null ? 2 : Integer.parseInt(gender);
        int made = p.path("gender").asInt(2);
        return asked == 2 || made == 2 || asked == made;
    }

    static boolean isNew(JsonNode p) {
        return !LocalDate.parse(p.get("released").asText()).isBefore(LocalDate.now().minusDays(NEW_DAYS));
    }

    /**
     * Only free products that are not for premium members can be had: no one pays or is premium
     * here, so paid and premium content is never handed out.
     */
    static boolean obtainable(JsonNode p) {
        return p.get("billing").asInt() == FREE && !premium(p);
    }

    static String icon(JsonNode p) {
        return CONTENT_URL + "files/" + p.get("id").asText() + "/icon.png";
    }

    static String contentUrl(JsonNode p) {
        return CONTENT_URL + "products/" + p.get("id").asText() + ".zip";
    }

    /** The icon URLs of an icon set, in the order of its data. */
    static List<String> iconUrls(JsonNode p) {
        List<String> urls = new ArrayList<>();
        for (JsonNode name : p.path("icons")) {
            urls.add(CONTENT_URL + "files/" + p.get("id").asText() + "/" + name.asText());
        }
        return urls;
    }

    /** Pictures of a product: an icon set's icons, a theme's images. */
    static List<String> images(JsonNode p) {
        List<String> urls = iconUrls(p);
        for (JsonNode name : p.path("content")) {
            if (name.asText().endsWith(".png")) {
                urls.add(CONTENT_URL + "files/" + p.get("id").asText() + "/" + name.asText());
            }
        }
        return urls;
    }

    // What the app sent

    /** Average of the product's ratings, or null while no one rated it. */
    Float rating(String productId) {
        List<ObjectNode> all = ratings(productId);
        if (all.isEmpty()) {
            return null;
        }
        float sum = 0;
        for (ObjectNode r : all) {
            sum += r.get("rating").asInt();
        }
        return sum / all.size();
    }

    /** The product's ratings, newest first. */
    List<ObjectNode> ratings(String productId) {
        LinkedHashMap<String, ObjectNode> byUser = ratings.get(productId);
        if (byUser == null) {
            return new ArrayList<>();
        }
        synchronized (byUser) {
            List<ObjectNode> all = new ArrayList<>(byUser.values());
            Collections.reverse(all);
            return all;
        }
    }

    ObjectNode rating(String productId, String user) {
        LinkedHashMap<String, ObjectNode> byUser = ratings.get(productId);
        if (byUser == null) {
            return null;
        }
        synchronized (byUser) {
            return byUser.get(user);
        }
    }

    /** Stores the user's rating of the product, replacing an earlier one; null removes it. */
    ObjectNode rate(String productId, String user, ObjectNode rating) {
        LinkedHashMap<String, ObjectNode> byUser = ratings.computeIfAbsent(productId, k -> new LinkedHashMap<>());
        synchronized (byUser) {
            ObjectNode before = byUser.remove(user);
            if (rating != null) {
                byUser.put(user, rating);
            }
            return before;
        }
    }

    int downloads(String productId) {
        AtomicInteger count = downloads.get(productId);
        return count == null ? 0 : count.get();
    }

    void downloaded(String productId) {
        downloads.computeIfAbsent(productId, k -> new AtomicInteger()).incrementAndGet();
    }

    // Files

    /** A file under store/files/, or null when there is none. */
    static byte[] file(String path) throws IOException {
        if (path.contains("..")) {
            return null;
        }
        try (InputStream in = Store.class.getResourceAsStream("store/files/" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /**
     * The product's content as a zip: a theme's files, or an icon set's icons with items.json
     * naming their URLs.
     */
    byte[] zip(JsonNode p) throws IOException {
        String id = p.get("id").asText();
        byte[] zip = zips.get(id);
        if (zip != null) {
            return zip;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            List<String> names = new ArrayList<>();
            p.path("content").forEach(n -> names.add(n.asText()));
            p.path("icons").forEach(n -> names.add(n.asText()));
            for (String name : names) {
                putEntry(out, name, file(id + "/" + name));
            }
            if (type(p) == ICONSET) {
                ObjectNode items = Exchanges.JSON.createObjectNode();
                iconUrls(p).forEach(items.putArray("iconUrls")::add);
                putEntry(out, "items.json", Exchanges.JSON.writeValueAsBytes(items));
            }
        }
        zips.put(id, bytes.toByteArray());
        return bytes.toByteArray();
    }

    private static void putEntry(ZipOutputStream out, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A fixed time keeps the zip, and so its ETag, the same on every build.
        entry.setTime(0L);
        out.putNextEntry(entry);
        out.write(content);
        out.closeEntry();
    }
}
