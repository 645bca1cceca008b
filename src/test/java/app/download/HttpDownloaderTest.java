package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.CacheStorage;
import app.filedownload.FetchResult;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    private HttpServer server;
    private String url;
    private int requests;
    private String lastIfNoneMatch;

    /** Keeps cache entries in memory: the ETag in the mimeType slot, Last-Modified as metadata. */
    private static class MapCache implements CacheStorage {
        final Map<String, Long> times = new HashMap<>();
        final Map<String, String> etags = new HashMap<>();
        final Map<String, String> modified = new HashMap<>();
        final File dir;
        MapCache(File dir) { this.dir = dir; }
        public Long getTimestamp(String u) { return times.get(u); }
        public void setTimestamp(String u, long t) { times.put(u, t); }
        public String getMetadata(String u) { return modified.get(u); }
        public File getFile(String u) { return new File(dir, "content"); }
        public String getFileName(String u) { return etags.get(u); }
        public void saveEntry(String u, File f, String etag, String lastModified, long t) { etags.put(u, etag); modified.put(u, lastModified); times.put(u, t); }
        public File resolveFile(Context c, String u) { return getFile(u); }
        public void remove(String u) { times.remove(u); etags.remove(u); }
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/content/theme.zip", exchange -> {
            requests++;
            lastIfNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if ("\"v1\"".equals(lastIfNoneMatch)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = "theme-data".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/content/theme.zip";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsThenGetsNotModifiedWithStoredEtag() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        MapCache cache = new MapCache(context.getCacheDir());
        Downloader downloader = new HttpDownloader(context);
        try {
            FetchResult first = downloader.load(context, url, cache, false);
            assertTrue(first.updated);
            assertEquals("\"v1\"", first.etag);
            assertEquals("theme-data", new String(Files.readAllBytes(first.tempFile.toPath()), StandardCharsets.UTF_8));
            assertEquals("\"v1\"", cache.getFileName(url));

            Long checked = cache.getTimestamp(url);
            FetchResult second = downloader.loadWithRefresh(context, url, cache);
            assertFalse(second.updated);
            assertEquals("\"v1\"", lastIfNoneMatch);
            assertEquals(2, requests);
            assertNotNull(cache.getTimestamp(url));
            assertTrue(cache.getTimestamp(url) >= checked);
        } finally {
            downloader.shutdown();
        }
    }
}
