/*
 * Stand-in: the replacement for the cloud servers that the app talks to and that can't be had
 * here (sign-in, calendar API, devices, store, storage, content, search). This class starts and
 * stops them on the ports that app.util.BuildConfigReader names; each server prefix has its own
 * handler in this package, keeping its data in memory, seeded from the data files beside it.
 */
package replacement;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Servers {

    private static final String HOST = "127.0.0.1";
    private static final List<HttpServer> running = new ArrayList<>();

    private Servers() {
    }

    /** The handlers of each port, by path prefix. */
    private static Map<Integer, Map<String, HttpHandler>> handlers() throws IOException {
        Map<Integer, Map<String, HttpHandler>> ports = new LinkedHashMap<>();
        Map<String, HttpHandler> main = new LinkedHashMap<>();
        CalendarStore calendars = new CalendarStore();
        Devices devices = new Devices();
        HttpHandler deviceIds = Exchanges.handler(devices);
        main.put("/auth", Exchanges.handler(new AuthServer()));
        main.put("/calendar", Exchanges.handler(new CalendarServer(calendars, devices)));
        main.put("/ids", deviceIds);
        main.put("/www", deviceIds);
        main.put("/quatefen", deviceIds);
        // Spots and public events in the calendar store; their search and the fixed web hosts.
        Spots spots = new Spots(calendars);
        main.put("/event-search", Exchanges.handler(new EventSearch(spots)));
        main.put("/web", Exchanges.handler(new WebPages(spots)));
        ports.put(18080, main);
        ports.put(18081, new LinkedHashMap<>(Map.of("/storage", Exchanges.handler(new StorageServer(calendars)))));
        ports.put(18082, new LinkedHashMap<>());
        // The store: market catalog, payment and billing stand-ins, store pages, downloads.
        Store store = new Store();
        HttpHandler billing = Exchanges.handler(new BillingHandler());
        HttpHandler pages = Exchanges.handler(new StorePages(store));
        HttpHandler content = Exchanges.handler(new ContentHandler(store));
        ports.get(18080).put("/market", Exchanges.handler(new MarketHandler(store)));
        ports.get(18080).put("/pay", billing);
        ports.get(18080).put("/billing", billing);
        ports.get(18080).put("/premium", pages);
        ports.get(18080).put("/store", pages);
        ports.get(18082).put("/content", content);
        ports.get(18082).put("/product", content);
        ports.get(18080).put("/config", Exchanges.handler(new ConfigHandler()));
        return ports;
    }

    /**
     * Starts every server whose port is free, with fresh data; returns false when a port was
     * taken (another run's servers answer there).
     */
    public static synchronized boolean start() throws IOException {
        stop();
        Exchanges.reset();
        boolean all = true;
        for (Map.Entry<Integer, Map<String, HttpHandler>> port : handlers().entrySet()) {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(HOST, port.getKey()), 0);
            } catch (BindException e) {
                all = false;
                continue;
            }
            for (Map.Entry<String, HttpHandler> prefix : port.getValue().entrySet()) {
                server.createContext(prefix.getKey(), prefix.getValue());
            }
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            running.add(server);
        }
        return all;
    }

    /** Stops the servers that start() started. */
    public static synchronized void stop() {
        for (HttpServer server : running) {
            server.stop(0);
        }
        running.clear();
    }
}
