/*
 * Stand-in: the storage server (18081 /storage), the product's own file store, as a small working
 * replacement kept in memory: each signed-in account uploads files (POST, PUT to replace), reads
 * their metadata (HEAD, in the FileMetadata header), downloads them and their thumbnails with
 * ETag and Last-Modified, and deletes them. A file is the uploader's; one attached to a calendar
 * (calendarId) may also be read by whoever may read that calendar in the calendar API's store.
 * An account's files stay within a small quota (507 past it), a file within a size limit (413).
 */
package replacement;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class StorageServer implements Exchanges.Route {

    /** The bytes that one account's files may take together. */
    static final long QUOTA = 4 * 1024 * 1024;
    /** The largest single file. */
    static final long MAX_FILE = 2 * 1024 * 1024;

    private static final class StoredFile {
        final String id = CalendarStore.newId();
        final String owner;
        final long created = System.currentTimeMillis();
        long modified;
        String name;
        String calendarId;
        String eventId;
        String contentType;
        Boolean reduceImage;
        byte[] data;
        /** The decoded picture, or null when the file is no image. */
        BufferedImage image;

        StoredFile(String owner) {
            this.owner = owner;
        }

        String etag() {
            return "\"" + id + "-" + modified + "\"";
        }
    }

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final CalendarStore calendars;

    StorageServer(CalendarStore calendars) {
        this.calendars = calendars;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        List<String> path = Exchanges.parts(exchange);
        String method = exchange.getRequestMethod();
        String account = Exchanges.account(exchange);
        StoredFile file = path.isEmpty() ? null : files.get(path.get(0));
        if (path.isEmpty() && method.equals("POST")) {
            if (account == null) {
                Exchanges.status(exchange, 401);
            } else {
                store(exchange, new StoredFile(account));
            }
        } else if (file == null || path.size() > 2 || !readable(file, account)) {
            Exchanges.status(exchange, account == null && file != null ? 401 : 404);
        } else if (path.size() == 2) {
            if (path.get(1).equals("thumbnails") && method.equals("GET") && file.image != null) {
                int size = Integer.parseInt(Exchanges.query(exchange).getOrDefault("size", "640"));
                download(exchange, file, "\"" + file.id + "-" + file.modified + "-" + size + "\"", thumbnail(file.image, size), "image/jpeg");
            } else {
                Exchanges.status(exchange, 404);
            }
        } else if (method.equals("GET")) {
            download(exchange, file, file.etag(), file.data, file.contentType);
        } else if (method.equals("HEAD")) {
            String json = Exchanges.JSON.writeValueAsString(metadata(file));
            exchange.getResponseHeaders().set("FileMetadata", URLEncoder.encode(json, StandardCharsets.UTF_8).replace("+", "%20"));
            Exchanges.status(exchange, 200);
        } else if (!file.owner.equals(account)) {
            Exchanges.status(exchange, 403);
        } else if (method.equals("PUT")) {
            store(exchange, file);
        } else if (method.equals("DELETE")) {
            files.remove(file.id);
            Exchanges.status(exchange, 204);
        } else {
            Exchanges.status(exchange, 405);
        }
    }

    /** The owner, and those who may read the calendar that the file belongs to. */
    private boolean readable(StoredFile file, String account) {
        if (file.owner.equals(account)) {
            return true;
        }
        synchronized (calendars) {
            CalendarStore.Calendar calendar = file.calendarId == null ? null : calendars.calendars.get(file.calendarId);
            return calendar != null && calendars.readable(calendar, account);
        }
    }

    /** Keeps the body and the query's name, calendar, event and thumbnail flag as the file. */
    private void store(HttpExchange exchange, StoredFile file) throws IOException {
        byte[] data = Exchanges.body(exchange);
        Map<String, String> query = Exchanges.query(exchange);
        if (data.length > MAX_FILE) {
            Exchanges.status(exchange, 413);
            return;
        }
        synchronized (files) {
            long used = data.length;
            for (StoredFile other : files.values()) {
                if (other.owner.equals(file.owner) && other != file) {
                    used += other.data.length;
                }
            }
            if (used > QUOTA) {
                Exchanges.status(exchange, 507);
                return;
            }
            file.data = data;
            file.name = query.get("name");
            file.calendarId = query.get("calendarId");
            file.eventId = query.get("eventId");
            file.reduceImage = query.containsKey("thumbnail") ? Boolean.valueOf(query.get("thumbnail")) : null;
            file.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            file.image = ImageIO.read(new ByteArrayInputStream(data));
            file.modified = System.currentTimeMillis();
            files.put(file.id, file);
        }
        Exchanges.json(exchange, 200, metadata(file));
    }

    /** FileMetadata: id, etag, created, lastModified, name, size, contentType, image, reduceImage. */
    private static ObjectNode metadata(StoredFile file) {
        ObjectNode metadata = Exchanges.JSON.createObjectNode();
        metadata.put("id", file.id);
        metadata.put("etag", file.etag());
        metadata.put("created", file.created);
        metadata.put("lastModified", file.modified);
        metadata.put("name", file.name);
        metadata.put("size", file.data.length);
        metadata.put("contentType", file.contentType);
        if (file.image != null) {
            metadata.putObject("image").put("width", file.image.getWidth()).put("height", file.image.getHeight());
        }
        if (file.reduceImage != null) {
            metadata.put("reduceImage", file.reduceImage);
        }
        return metadata;
    }

    /** The body with its ETag and Last-Modified; 304 when the request's validators still hold. */
    private static void download(HttpExchange exchange, StoredFile file, String etag, byte[] body, String type) throws IOException {
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.modified / 1000 * 1000).atOffset(ZoneOffset.UTC));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        String match = exchange.getRequestHeaders().getFirst("If-None-Match");
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (match != null ? match.equals(etag) : lastModified.equals(since)) {
            Exchanges.status(exchange, 304);
        } else {
            Exchanges.send(exchange, 200, type == null ? "application/octet-stream" : type, body);
        }
    }

    /** The picture scaled to fit a square of the size (never enlarged), as JPEG. */
    private static byte[] thumbnail(BufferedImage image, int size) throws IOException {
        double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }
}
