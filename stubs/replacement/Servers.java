/*
 * Stand-in: the replacement for the cloud servers that the app talks to and that can't be had
 * here (sign-in, calendar API, devices, store, storage, content, search). This class starts and
 * stops them on the ports that app.util.BuildConfigReader names; each server prefix has its own
 * handler in this package, keeping its data in memory, seeded from the data files beside it.
 */
package replacement;

import app.util.BuildConfigReader;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Servers {

    private static final String HOST = BuildConfigReader.apiAuthHost;
    private static final int MAIN = BuildConfigReader.apiAuthPort;
    private static final int STORAGE = URI.create("http://" + BuildConfigReader.quatefenStorageApiHost).getPort();
    private static final int CONTENT = URI.create("http://" + BuildConfigReader.quatefenContentApiHost).getPort();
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
        ports.put(MAIN, main);
        ports.put(STORAGE, new LinkedHashMap<>(Map.of("/storage", Exchanges.handler(new StorageServer(calendars)))));
        ports.put(CONTENT, new LinkedHashMap<>());
        // The store: market catalog, payment and billing stand-ins, store pages, downloads.
        Store store = new Store();
        HttpHandler billing = Exchanges.handler(new BillingHandler());
        HttpHandler pages = Exchanges.handler(new StorePages(store));
        HttpHandler content = Exchanges.handler(new ContentHandler(store));
        ports.get(MAIN).put("/market", Exchanges.handler(new MarketHandler(store)));
        ports.get(MAIN).put("/pay", billing);
        ports.get(MAIN).put("/billing", billing);
        ports.get(MAIN).put("/premium", pages);
        ports.get(MAIN).put("/store", pages);
        ports.get(CONTENT).put("/content", content);
        ports.get(CONTENT).put("/product", content);
        ports.get(MAIN).put("/config", Exchanges.handler(new ConfigHandler()));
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
