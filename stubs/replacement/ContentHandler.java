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
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class ContentHandler implements HttpHandler {

    private static final String ZIP = "application/zip";

    private final Store store;

    ContentHandler(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                Store.send(exchange, 405, null, null);
            } else if (path.startsWith("/content/files/")) {
                file(exchange, path.substring("/content/files/".length()));
            } else if (path.startsWith("/content/preseticons/")) {
                file(exchange, "preseticons/" + path.substring("/content/preseticons/".length()) + ".png");
            } else if (path.startsWith("/content/products/") && path.endsWith(".zip")) {
                content(exchange, store.product(path.substring("/content/products/".length(), path.length() - 4)));
            } else if (path.equals("/product/metadata")) {
                metadata(exchange, store.product(Store.param(Store.query(exchange), "productid")));
            } else if (path.equals("/product/content/present")) {
                JsonNode p = store.product(Store.param(Store.query(exchange), "productid"));
                // The web store hands out themes and icon sets.
                content(exchange, p == null || Store.type(p) == Store.THEME || Store.type(p) == Store.ICONSET ? p : null);
            } else {
                Store.send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        byte[] body = Store.file(path);
        if (body == null) {
            Store.send(exchange, 404, null, null);
        } else {
            Store.sendTagged(exchange, path.endsWith(".png") ? "image/png" : "application/json; charset=UTF-8", body);
        }
    }

    /** The product's zip; a product that can't be had is forbidden, and a download is counted. */
    private void content(HttpExchange exchange, JsonNode p) throws IOException {
        if (p == null || Store.type(p) == Store.CALENDAR) {
            Store.send(exchange, 404, null, null);
        } else if (!Store.obtainable(p)) {
            Store.send(exchange, 403, null, null);
        } else if (Store.sendTagged(exchange, ZIP, store.zip(p))) {
            store.downloaded(p.get("id").asText());
        }
    }

    /** The provider's name and the content type, as the web store's download reads them. */
    private void metadata(HttpExchange exchange, JsonNode p) throws IOException {
        if (p == null) {
            Store.send(exchange, 404, null, null);
            return;
        }
        ObjectNode answer = Store.JSON.createObjectNode();
        answer.put("name", store.providerName(p));
        answer.put("contentType", String.valueOf(Store.type(p)));
        Store.json(exchange, 200, answer);
    }
}
