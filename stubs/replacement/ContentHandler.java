/*
 * Stand-in: the content server (BuildConfigReader.quatefenContentApiHost), under /content the
 * files of the Store's data folder (product icons, banners, a product's images, preset icons) and
 * each product's content zip, and under /product the download API of the web store's products
 * (BuildConfigReader.downloadApi*: metadata and present content). Everything carries an ETag, and
 * a request holding it in If-None-Match gets 304. Only the free products that are not for premium
 * members are handed out: no one pays or is premium here.
 */
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

final class ContentHandler implements Exchanges.Route {

    private static final String ZIP = "application/zip";

    private final Store store;

    ContentHandler(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Exchanges.query(exchange);
        if (!"GET".equals(exchange.getRequestMethod())) {
            Exchanges.status(exchange, 405);
        } else if (path.startsWith("/content/files/")) {
            file(exchange, path.substring("/content/files/".length()));
        } else if (path.startsWith("/content/preseticons/")) {
            file(exchange, "preseticons/" + path.substring("/content/preseticons/".length()) + ".png");
        } else if (path.startsWith("/content/products/") && path.endsWith(".zip")) {
            content(exchange, store.product(path.substring("/content/products/".length(), path.length() - 4)));
        } else if (path.equals("/product/metadata")) {
            metadata(exchange, store.product(query.get("productid")));
        } else if (path.equals("/product/content/present")) {
            JsonNode p = store.product(query.get("productid"));
            // The web store hands out themes and icon sets.
            content(exchange, p == null || Store.type(p) == Store.THEME || Store.type(p) == Store.ICONSET ? p : null);
        } else {
            Exchanges.status(exchange, 404);
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        byte[] body = Store.file(path);
        if (body == null) {
            Exchanges.status(exchange, 404);
        } else {
            sendTagged(exchange, path.endsWith(".png") ? "image/png" : "application/json; charset=UTF-8", body);
        }
    }

    /** The product's zip; a product that can't be had is forbidden, and a download is counted. */
    private void content(HttpExchange exchange, JsonNode p) throws IOException {
        if (p == null || Store.type(p) == Store.CALENDAR) {
            Exchanges.status(exchange, 404);
        } else if (!Store.obtainable(p)) {
            Exchanges.status(exchange, 403);
        } else if (sendTagged(exchange, ZIP, store.zip(p))) {
            store.downloaded(p.get("id").asText());
        }
    }

    /** The product's own name and the content type, as the web store's download reads them. */
    private void metadata(HttpExchange exchange, JsonNode p) throws IOException {
        if (p == null) {
            Exchanges.status(exchange, 404);
            return;
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode();
        answer.put("name", p.get("title").asText());
        answer.put("contentType", String.valueOf(Store.type(p)));
        Exchanges.json(exchange, 200, answer);
    }

    /**
     * Answers with the body and its ETag, or 304 when the request already holds that ETag;
     * returns whether the body was sent.
     */
    private static boolean sendTagged(HttpExchange exchange, String type, byte[] body) throws IOException {
        String etag = etag(body);
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            Exchanges.status(exchange, 304);
            return false;
        }
        Exchanges.send(exchange, 200, type, body);
        return true;
    }

    private static String etag(byte[] body) throws IOException {
        try {
            StringBuilder tag = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
                tag.append(String.format("%02x", b));
            }
            return tag.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
