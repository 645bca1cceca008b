/*
 * Stand-in: the device id servers. /ids gives a device its id (uuid) and unlinks it from a user,
 * /www links a device id to the signed-in user, /quatefen forgets a quick-share device that the
 * calendar API registered (POST /calendar/v1/devices, through newShareId).
 */
package replacement;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Devices implements Exchanges.Route {

    /** Device id → the record the device sent, with its uuid and the user it is linked to. */
    private final Map<String, ObjectNode> uuids = new ConcurrentHashMap<>();
    /** Quick-share device ids. */
    private final Set<String> shareIds = ConcurrentHashMap.newKeySet();

    String newShareId() {
        String id = CalendarStore.newId();
        shareIds.add(id);
        return id;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String prefix = exchange.getHttpContext().getPath();
        List<String> path = Exchanges.parts(exchange);
        String method = exchange.getRequestMethod();
        if (prefix.equals("/ids") && path.equals(List.of("uuid")) && method.equals("POST")) {
            ObjectNode device = Exchanges.json(exchange);
            String uuid = CalendarStore.newId();
            device.put("uuid", uuid);
            uuids.put(uuid, device);
            Exchanges.json(exchange, 200, device);
        } else if (prefix.equals("/ids") && path.size() == 5 && path.get(2).equals("externalGeoDo") && method.equals("PUT")) {
            ObjectNode device = uuids.get(path.get(1));
            if (device != null) {
                device.remove("userId");
            }
            Exchanges.status(exchange, device == null ? 404 : 200);
        } else if (prefix.equals("/www") && path.size() == 3 && path.get(1).equals("uuid") && method.equals("PUT")) {
            String account = Exchanges.account(exchange);
            ObjectNode device = uuids.get(path.get(2));
            if (account != null && device != null) {
                device.put("userId", account);
            }
            Exchanges.status(exchange, account == null ? 401 : device == null ? 404 : 200);
        } else if (prefix.equals("/quatefen") && path.size() == 3 && path.get(1).equals("devices") && method.equals("DELETE")) {
            String account = Exchanges.account(exchange);
            Exchanges.status(exchange, account == null ? 401 : shareIds.remove(path.get(2)) ? 204 : 404);
        } else {
            Exchanges.status(exchange, 404);
        }
    }
}
