/*
 * Stand-in: the payment server (BuildConfigReader.payApi*, under /pay) and the carrier billing web
 * pages (BuildConfigReader.billingWeb*, under /billing). Billing is not rebuilt: it always answers
 * unpaid. The premium status is never VERIFIED, and the billing and cancellation pages send the
 * app back to its result URI with the "ng" result.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class BillingHandler implements Exchanges.Route {

    /** Result URI of each carrier's billing page, as billing3.BillingService names it. */
    private static final Map<String, String> BILLING_RESULT = Map.of(
            "auone", "jopen-au://cb-billing",
            "docomo", "jopen-dcm://cb-billing",
            "softbank", "jopen-sb://cb-billing");

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = Exchanges.query(exchange);
        boolean carrierPage = path.length == 5 && path[1].equals("billing") && BILLING_RESULT.containsKey(path[3]);
        if (!"GET".equals(exchange.getRequestMethod())) {
            Exchanges.status(exchange, 405);
        } else if (exchange.getRequestURI().getPath().equals("/pay/v1/premium/available")) {
            Exchanges.text(exchange, 200, "text/plain", "NOT_VERIFIED");
        } else if (carrierPage && path[4].equals("billing")) {
            // No purchase is taken.
            returnTo(exchange, BILLING_RESULT.get(path[3]), "billing_unavailable");
        } else if (carrierPage && path[4].equals("cancellation") && query.get("resultUri") != null) {
            // No order was ever taken, so there is none to cancel.
            returnTo(exchange, query.get("resultUri"), "order_not_found");
        } else {
            Exchanges.status(exchange, 404);
        }
    }

    /** Sends the web view on to the app's result URI with the "ng" result and the error code. */
    private static void returnTo(HttpExchange exchange, String resultUri, String errorCode) throws IOException {
        String location = resultUri + "?result=ng&errorCode=" + URLEncoder.encode(errorCode, StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", location);
        Exchanges.text(exchange, 302, "text/html", "<html><body><a href=\"" + location + "\">Back to the app</a></body></html>");
    }
}
