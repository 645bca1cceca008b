package com.quatefen.open.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agreement.ProductResourceFiles;

/** A purchased product's content is downloaded, unpacked into its folder, then kept while unchanged. */
@RunWith(RobolectricTestRunner.class)
public class PurchasedProductHandlerTest {
    private HttpServer server;
    private String url;
    private int downloads;
    private String lastIfNoneMatch;

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("theme.json"));
            out.write("{\"name\":\"blue\"}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/content/p1.zip", exchange -> {
            lastIfNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if ("\"e1\"".equals(lastIfNoneMatch)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                downloads++;
                exchange.getResponseHeaders().add("ETag", "\"e1\"");
                exchange.sendResponseHeaders(200, zip.size());
                try (OutputStream out = exchange.getResponseBody()) { zip.writeTo(out); }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/content/p1.zip";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsAndUnpacksThenKeepsUnchangedContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProductDto product = new ProductDto();
        product.productId = "p1";
        product.productSave = url;

        new PurchasedProductHandler(product).execute(context, true);
        File installed = new File(new ProductResourceFiles(context, "p1").getFile(), "theme.json");
        assertTrue(installed.exists());
        assertEquals("{\"name\":\"blue\"}", new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8));
        assertEquals("\"e1\"", product.contentUrl);

        // The stored ETag goes with the next check; a 304 leaves the content in place.
        new PurchasedProductHandler(product).execute(context, true);
        assertEquals("\"e1\"", lastIfNoneMatch);
        assertEquals(1, downloads);
        assertTrue(installed.exists());
    }
}
