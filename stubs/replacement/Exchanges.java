/*
 * Stand-in: helpers shared by the replacement servers' handlers (not a server of its own).
 * Reading a request (path parts, query, form and JSON bodies), writing an answer (JSON, text,
 * status only), and the signed-in accounts: the tokens that the sign-in stand-in (AuthServer)
 * gives out, so that every handler finds the account of a request's bearer token.
 */
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Exchanges {

    public static final ObjectMapper JSON = new ObjectMapper();

    /** access token → account, refresh token → account, account → user id (authnId). */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> users = new ConcurrentHashMap<>();

    private Exchanges() {
    }

    /** What a handler does with one request; what it throws becomes a 500. */
    public interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** A handler running the route and closing the exchange. */
    public static HttpHandler handler(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (Exception | Error e) {
                e.printStackTrace();
                try {
                    status(exchange, 500);
                } catch (IOException answered) {
                    // The answer had already begun.
                }
            } finally {
                exchange.close();
            }
        };
    }

    /** The decoded path segments after the handler's prefix: "/calendar/v1/calendars" → v1, calendars. */
    public static List<String> parts(HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(decode(part));
            }
        }
        return parts;
    }

    public static Map<String, String> query(HttpExchange exchange) {
        return pairs(exchange.getRequestURI().getRawQuery());
    }

    /** An application/x-www-form-urlencoded body; a bare name ("password") has the value "". */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        return pairs(text(exchange));
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    public static String text(HttpExchange exchange) throws IOException {
        return new String(body(exchange), StandardCharsets.UTF_8);
    }

    /** The JSON body as an object (an empty one when the body is empty). */
    public static ObjectNode json(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
        return body.length == 0 ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(body);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(value));
    }

    public static void text(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain HTML page: the title as its heading, then the body (HTML). */
    public static void page(HttpExchange exchange, String title, String body) throws IOException {
        text(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
    }

    /** The text made safe inside HTML or XML, also in a quoted attribute. */
    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JSON data file beside the replacement's classes, by its path under this package. */
    static JsonNode resource(String name) throws IOException {
        try (InputStream in = Exchanges.class.getResourceAsStream(name)) {
            return JSON.readTree(in);
        }
    }

    /** An answer of a status only, no body. */
    public static void status(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    /** The account whose access token the request carries as "Authorization: Bearer ...", or null. */
    public static String account(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return accessTokens.get(header.substring(7).trim());
    }

    /** Signs the account in: new tokens, {access_token, token_type, expires_in, refresh_token, scope}. */
    public static ObjectNode signIn(String account, String scope) {
        users.computeIfAbsent(account, a -> "u" + (users.size() + 1));
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        ObjectNode token = JSON.createObjectNode();
        token.put("access_token", access);
        token.put("token_type", "Bearer");
        token.put("expires_in", 3600);
        token.put("refresh_token", refresh);
        token.put("scope", scope == null ? "" : scope);
        return token;
    }

    /** The account of a refresh token, which is used up; null when it is unknown. */
    public static String refresh(String refreshToken) {
        return refreshToken == null ? null : refreshTokens.remove(refreshToken);
    }

    /** The person {account, name, authnId} of a signed-in account, or null when it never signed in. */
    public static ObjectNode person(String account) {
        String id = account == null ? null : users.get(account);
        if (id == null) {
            return null;
        }
        ObjectNode person = JSON.createObjectNode();
        person.put("account", account);
        person.put("name", account);
        person.put("authnId", id);
        return person;
    }

    /** The account of a user id (authnId), or null. */
    public static String accountOfUser(String authnId) {
        for (Map.Entry<String, String> user : users.entrySet()) {
            if (user.getValue().equals(authnId)) {
                return user.getKey();
            }
        }
        return null;
    }

    /** Forgets every account and token (a fresh start of the servers). */
    static void reset() {
        accessTokens.clear();
        refreshTokens.clear();
        users.clear();
    }

    private static Map<String, String> pairs(String encoded) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    pairs.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return pairs;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
