/*
 * Stand-in: the replacement for the cloud servers that the app talks to and that can't be had
 * here (sign-in, calendar API, devices, store, storage, content, search). This class starts and
 * stops them on the ports that app.util.BuildConfigReader names; each server prefix has its own
 * handler in this package, keeping its data in memory, seeded from the data files beside it.
 * Every server speaks TLS with the certificate for 127.0.0.1 in content.p12, which start() adds
 * to the JVM's trusted certificates, as a device's user adds a CA.
 */
package replacement;

import app.util.BuildConfigReader;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Servers {

    private static final String HOST = BuildConfigReader.apiAuthHost;
    private static final int MAIN = BuildConfigReader.apiAuthPort;
    private static final int STORAGE = URI.create("http://" + BuildConfigReader.quatefenStorageApiHost).getPort();
    private static final int CONTENT = URI.create("http://" + BuildConfigReader.quatefenContentApiHost).getPort();
    private static final List<HttpServer> running = new ArrayList<>();
    private static SSLContext tls;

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
     * The servers' key, and the JVM's trusted certificates with its certificate added;
     * the JVM's HTTPS connections use them from then on.
     */
    private static SSLContext tls() throws IOException {
        char[] password = "replacement".toCharArray();
        try (InputStream in = Servers.class.getResourceAsStream("content.p12")) {
            KeyStore key = KeyStore.getInstance("PKCS12");
            key.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(key, password);
            KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
            trusted.setCertificateEntry("replacement-content", key.getCertificate("content"));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            // An engine readies the TLS classes with the providers of now: Robolectric puts
            // Conscrypt first for each test, under which the JDK's TLS classes fail to initialize.
            context.createSSLEngine();
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Starts every server whose port is free, with fresh data; returns false when a port was
     * taken (another run's servers answer there).
     */
    public static synchronized boolean start() throws IOException {
        stop();
        Exchanges.reset();
        tls = tls == null ? tls() : tls;
        boolean all = true;
        for (Map.Entry<Integer, Map<String, HttpHandler>> port : handlers().entrySet()) {
            HttpServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress(HOST, port.getKey()), 0);
            } catch (BindException e) {
                all = false;
                continue;
            }
            if (server instanceof HttpsServer) {
                ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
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
