/*
 * Stand-in: the store's web pages that the app loads in a WebView, as plain pages built from the
 * Store's data: the premium page and its purchase check (BuildConfigReader.premiumPageUrl and
 * premiumChoiceCheckUrl, under /premium) and the web store (BuildConfigReader.webStoreUrl, under
 * /store). Their buttons call the app's page interface (android.purchase, android.present);
 * premium is never sold here.
 */
package replacement;

import static replacement.Exchanges.escape;
import static replacement.Exchanges.page;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;


final class StorePages implements Exchanges.Route {

    private final Store store;

    StorePages(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        JsonNode premium = store.data.get("premium");
        StringBuilder body = new StringBuilder();
        String title;
        if (path.equals("/premium/premium.php")) {
            title = premium.get("title").asText();
            body.append("<p>Included for members:</p><ul>");
            for (JsonNode p : store.products()) {
                if (Store.premium(p)) {
                    body.append("<li>").append(escape(p.get("title").asText())).append("</li>");
                }
            }
            body.append("</ul><p>Buy with:</p>");
            for (JsonNode service : store.data.get("services")) {
                body.append("<button onclick=\"android.purchase('").append(service.get("id").asText()).append("', '', '', '")
                        .append(premium.get("productId").asText()).append("', '").append(premium.get("price").asText())
                        .append("')\">").append(escape(service.get("name").asText())).append("</button> ");
            }
        } else if (path.equals("/premium/choice_chk.php")) {
            title = premium.get("title").asText();
            body.append("<p>No premium purchase was found.</p><p><a href=\"premium.php\">Back</a></p>");
        } else if (path.equals("/store/")) {
            title = "Store";
            body.append("<ul>");
            for (JsonNode p : store.products()) {
                if (Store.obtainable(p) && (Store.type(p) == Store.THEME || Store.type(p) == Store.ICONSET)) {
                    body.append("<li><a href=\"#\" onclick=\"android.present('").append(p.get("id").asText())
                            .append("'); return false;\">").append(escape(p.get("title").asText())).append("</a> ")
                            .append(escape(store.providerName(p))).append("</li>");
                }
            }
            body.append("</ul>");
        } else {
            Exchanges.status(exchange, 404);
            return;
        }
        page(exchange, title, body.toString());
    }
}
