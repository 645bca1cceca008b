package com.quatefen.open.seltato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.quatefen.agenda.R;
import com.quatefen.open.MainActivity;
import com.quatefen.open.MainActivityTest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.prefs.GeneralPreferences;
import db.ViewType;

@RunWith(RobolectricTestRunner.class)
public class SeltatoMainFragmentTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The calendar API of BuildConfigReader (127.0.0.1:18080): the spot calendar's events.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/calendars/58b66696e4b050c3f7426332/events")
                    ? "{\"items\":[{\"id\":\"s1\",\"title\":\"Castle gate\"}]}" : "{\"items\":[]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        StampUtils.setLoaded(false);
        StampUtils.setCache(null);
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
    }

    /** The spot page (the page last used, after the time view) loads the spots; back on the time view, its spot button shows. */
    @Test
    public void spotButtonShowsOnceTheSpotsAreLoaded() throws Exception {
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind_without_seltato", ViewType.TIMEVIEW.value());
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.SELTATO_MAIN.value());
        MainActivityTest.firstRunDone();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 200 && StampUtils.getCache() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.menu_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_seltato).getVisibility());
    }

    /** A new process opens on the time view: it loads the spots, and its spot button then shows and opens the spot page. */
    @Test
    public void theTimeViewLoadsTheSpotsForItsSpotButton() throws Exception {
        StampUtils.setLoaded(false);
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
        MainActivityTest.firstRunDone();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View spotButton = activity.findViewById(R.id.menu_seltato);
        for (int i = 0; i < 200 && spotButton.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, spotButton.getVisibility());
        spotButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.menu_back));
    }
}
