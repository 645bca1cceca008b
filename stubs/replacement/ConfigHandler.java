/*
 * Stand-in: the remote configuration server (under /config): the settings the app fetches at
 * start (BuildConfigReader.remoteSettingsUrl, as {"entries": {key: text}}: the event calendar
 * list and banner, the modes) and the event action definitions (BuildConfigReader.eventActionUrl:
 * the special calendars and the kinds of event a list item's action may create). Both come from
 * config.json beside this class.
 */
package replacement;

import static replacement.Exchanges.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

final class ConfigHandler implements Exchanges.Route {

    private final JsonNode config;

    ConfigHandler() throws IOException {
        config = resource("config.json");
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            Exchanges.status(exchange, 405);
        } else if (path.equals("/config/settings")) {
            // Each setting's value is text, as the app stores it; a JSON value goes as its text.
            ObjectNode entries = Exchanges.JSON.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> settings = config.path("settings").fields();
            while (settings.hasNext()) {
                Map.Entry<String, JsonNode> setting = settings.next();
                JsonNode value = setting.getValue();
                entries.put(setting.getKey(), value.isTextual() ? value.asText() : value.toString());
            }
            ObjectNode answer = Exchanges.JSON.createObjectNode();
            answer.set("entries", entries);
            Exchanges.json(exchange, 200, answer);
        } else if (path.equals("/config/event-actions")) {
            Exchanges.json(exchange, 200, config.path("eventActions"));
        } else {
            Exchanges.status(exchange, 404);
        }
    }
}
