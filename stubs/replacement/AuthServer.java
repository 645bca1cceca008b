/*
 * Stand-in: the sign-in server (/auth), not a rebuilt sign-in service. The password grant gives
 * tokens to any user with a non-empty password (400 otherwise), the refresh grant renews them,
 * /auth/account names the signed-in account, the carriers' authorize page hands a code to the
 * app's redirect address and the code grant exchanges it; the sign-up and forgot-password pages
 * are plain pages.
 */
package replacement;

import static replacement.Exchanges.escape;
import static replacement.Exchanges.page;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AuthServer implements Exchanges.Route {

    /** Authorization codes given by the authorize page → their account. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = String.join("/", Exchanges.parts(exchange));
        if (path.equals("v2/oauth2/token") && exchange.getRequestMethod().equals("POST")) {
            token(exchange, Exchanges.form(exchange));
        } else if (path.equals("account")) {
            String account = Exchanges.account(exchange);
            if (account == null) {
                Exchanges.status(exchange, 401);
            } else {
                Exchanges.json(exchange, 200, Exchanges.person(account));
            }
        } else if (path.matches("v2/oauth2/[a-z]+/authorize")) {
            authorize(exchange, Exchanges.query(exchange));
        } else if (path.equals("signup")) {
            page(exchange, "Sign up", "Any user name with a password signs in to this replacement server.");
        } else if (path.equals("password/forgot")) {
            page(exchange, "Forgot password", "Any password but an empty one signs in to this replacement server.");
        } else {
            Exchanges.status(exchange, 404);
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String grant = form.getOrDefault("grant_type", "");
        String account = null;
        if (grant.equals("password")) {
            if (!form.getOrDefault("username", "").isEmpty() && !form.getOrDefault("password", "").isEmpty()) {
                account = form.get("username");
            }
        } else if (grant.equals("refresh_token")) {
            account = Exchanges.refresh(form.get("refresh_token"));
            if (account == null) {
                Exchanges.json(exchange, 401, error("invalid_grant"));
                return;
            }
        } else if (grant.equals("authorization_code")) {
            account = form.containsKey("code") ? codes.remove(form.get("code")) : null;
        }
        if (account == null) {
            Exchanges.json(exchange, 400, error("invalid_grant"));
        } else {
            Exchanges.json(exchange, 200, Exchanges.signIn(account, form.get("scope")));
        }
    }

    /**
     * A carrier's login page: with the bearer of a signed-in account, or once its form is sent
     * with a user and a password, it sends the browser to redirect_uri with a code; an empty
     * password sends it there with an error.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
        String redirect = query.getOrDefault("redirect_uri", "");
        String account = Exchanges.account(exchange);
        if (account == null && query.containsKey("username")) {
            if (query.get("username").isEmpty() || query.getOrDefault("password", "").isEmpty()) {
                exchange.getResponseHeaders().set("Location", redirect + "?error=access_denied");
                Exchanges.status(exchange, 302);
                return;
            }
            account = query.get("username");
        }
        if (account == null) {
            StringBuilder hidden = new StringBuilder();
            for (Map.Entry<String, String> param : query.entrySet()) {
                hidden.append("<input type=\"hidden\" name=\"").append(escape(param.getKey()))
                        .append("\" value=\"").append(escape(param.getValue())).append("\">");
            }
            page(exchange, "Sign in", "<form method=\"get\">" + hidden
                    + "<p>User <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                    + "<p><input type=\"submit\" value=\"Sign in\"></p></form>");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, account);
        exchange.getResponseHeaders().set("Location", redirect + "?code=" + code);
        Exchanges.status(exchange, 302);
    }

    private static Object error(String error) {
        return Map.of("error", error);
    }
}
