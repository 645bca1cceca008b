package app.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.market.MarketActivity;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import agreement.ProductResourceFiles;
import app.prefs.ThemePreferences;

/** The store as the app opens it: home to detail, a free theme got and applied, a paid product left unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MarketFlowTest {
    private HttpServer server;
    /** billinginfo of product p1: 2 free, 1 in-app. */
    private volatile int billing = 2;

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("theme.json"));
        }
        // The market API server of BuildConfigReader (127.0.0.1:18080); it also serves the content.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".zip") ? zip.toByteArray() : (path.endsWith("/getuuid") ? "{\"response\":{\"deviceId\":\"d1\"}}"
                    : path.endsWith("/recommendations") ? "{\"recommendations\":[{\"recommendationTitle\":\"Blue\",\"action\":{\"type\":\"item\",\"value\":\"p1\"}}]}"
                    : path.endsWith("/products/p1") ? "{\"productDetail\":{\"productId\":\"p1\",\"productTitle\":\"Blue\",\"productContentType\":60,\"billinginfo\":"
                    + billing + ",\"price\":\"100 yen\",\"productSave\":\"http://127.0.0.1:18080/p1.zip\"}}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // The applied theme lives on in the app's singletons; later tests start without it.
        ThemePreferences.getInstance().setThemeProduct(null, null);
    }

    /** Lets the screen's background tasks finish and post their results. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static FragmentActivity open(Class<? extends FragmentActivity> type, Intent intent) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        return activity;
    }

    /** A view of the shown dialog; its own layout sits in the framework's custom panel. */
    private static TextView dialogView(FragmentActivity activity, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog.getDialog().findViewById(android.R.id.custom).findViewById(id);
    }

    private File installed() {
        return new File(new ProductResourceFiles(RuntimeEnvironment.getApplication(), "p1").getFile(), "theme.json");
    }

    @Test
    public void homeOpensRecommendedProduct() throws Exception {
        FragmentActivity activity = open(MarketActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.list);
        int last = list.getAdapter().getCount() - 1;
        assertEquals("Blue", ((app.event.model.EventItemInfo) list.getAdapter().getItem(last)).getProductName());
        list.performItemClick(null, last, 0);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MarketProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1", next.getStringExtra("product_id"));
    }

    @Test
    public void freeThemeIsDownloadedThenApplied() throws Exception {
        FragmentActivity activity = open(MarketProductDetailActivity.class, new Intent().putExtra("product_id", "p1"));
        TextView price = activity.findViewById(R.id.price);
        assertEquals("Free", price.getText().toString());
        price.performClick();
        idle();
        dialogView(activity, android.R.id.button1).performClick();
        idle();
        assertTrue(installed().exists());
        assertTrue(dialogView(activity, android.R.id.message).getText().toString().contains("Blue"));
        dialogView(activity, android.R.id.button1).performClick();
        idle();
        assertEquals("p1", ThemePreferences.getInstance().getThemeProductId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidProductAnswersUnpaid() throws Exception {
        billing = 1;
        FragmentActivity activity = open(MarketProductDetailActivity.class, new Intent().putExtra("product_id", "p1"));
        TextView price = activity.findViewById(R.id.price);
        assertEquals("100 yen", price.getText().toString());
        price.performClick();
        // Signed out: the login choice opens first and carries the product on to billing.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CommandSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1", next.getStringExtra("product_id"));
        ((MarketProductDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .onBillingServiceSelected("p1", "com.kddi.au", "s1", 0, 0, 0);
        idle();
        assertEquals(activity.getString(R.string.billings__error_message_do_not_purchase), dialogView(activity, android.R.id.message).getText().toString());
        assertTrue(!installed().exists());
    }
}
