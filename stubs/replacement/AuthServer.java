/*
 * Stand-in: the sign-in server (/auth), not a rebuilt sign-in service. The password grant gives
 * tokens to a user of its data (users.json: user → password) with its password (400 invalid_grant
 * otherwise), the refresh grant renews them, /auth/account names the signed-in account, the
 * carriers' authorize page checks the user alike and hands a code to the app's redirect address
 * and the code grant exchanges it; the sign-up and forgot-password pages are plain pages.
 */
package replacement;

import static replacement.Exchanges.escape;
import static replacement.Exchanges.page;
import static replacement.Exchanges.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AuthServer implements Exchanges.Route {

    /** Authorization codes given by the authorize page → their account. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The users who may sign in → their passwords. */
    private final JsonNode users;

    AuthServer() throws IOException {
        users = resource("users.json");
    }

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
            page(exchange, "Sign up", "The users of this replacement server and their passwords are in its data (users.json).");
        } else if (path.equals("password/forgot")) {
            page(exchange, "Forgot password", "The users of this replacement server and their passwords are in its data (users.json).");
        } else {
            Exchanges.status(exchange, 404);
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String grant = form.getOrDefault("grant_type", "");
        String account = null;
        if (grant.equals("password")) {
            if (matches(form.get("username"), form.get("password"))) {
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
     * with a user and its password, it sends the browser to redirect_uri with a code; another
     * password sends it there with an error.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
        String redirect = query.getOrDefault("redirect_uri", "");
        String account = Exchanges.account(exchange);
        if (account == null && query.containsKey("username")) {
            if (!matches(query.get("username"), query.get("password"))) {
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

    /** Whether the user is one of users.json and the password is its own. */
    private boolean matches(String user, String password) {
        return user != null && password != null && !password.isEmpty() && password.equals(users.path(user).asText());
    }

    private static Object error(String error) {
        return Map.of("error", error);
    }
}
