/*
 * Stand-in: the payment server (BuildConfigReader.payApi*, under /pay) and the carrier billing web
 * pages (BuildConfigReader.billingWeb*, under /billing). Billing is not rebuilt: it always answers
 * unpaid. The premium status is never VERIFIED, and the billing and cancellation pages send the
 * app back to its result URI with the "ng" result.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class BillingHandler implements HttpHandler {

    /** Result URI of each carrier's billing page, as billing3.BillingService names it. */
    private static final Map<String, String> BILLING_RESULT = Map.of(
            "auone", "jopen-au://cb-billing",
            "docomo", "jopen-dcm://cb-billing",
            "softbank", "jopen-sb://cb-billing");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, List<String>> query = Store.query(exchange);
            if (!"GET".equals(exchange.getRequestMethod())) {
                Store.send(exchange, 405, null, null);
            } else if (exchange.getRequestURI().getPath().equals("/pay/v1/premium/available")) {
                Store.send(exchange, 200, "text/plain; charset=UTF-8", "NOT_VERIFIED".getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 5 && path[1].equals("billing") && BILLING_RESULT.containsKey(path[3])
                    && path[4].equals("billing")) {
                // No purchase is taken.
                returnTo(exchange, BILLING_RESULT.get(path[3]), "billing_unavailable");
            } else if (path.length == 5 && path[1].equals("billing") && BILLING_RESULT.containsKey(path[3])
                    && path[4].equals("cancellation") && Store.param(query, "resultUri") != null) {
                // No order was ever taken, so there is none to cancel.
                returnTo(exchange, Store.param(query, "resultUri"), "order_not_found");
            } else {
                Store.send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the web view on to the app's result URI with the "ng" result and the error code. */
    private static void returnTo(HttpExchange exchange, String resultUri, String errorCode) throws IOException {
        String location = resultUri + "?result=ng&errorCode=" + URLEncoder.encode(errorCode, StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", location);
        Store.send(exchange, 302, "text/html; charset=UTF-8",
                ("<html><body><a href=\"" + location + "\">Back to the app</a></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
