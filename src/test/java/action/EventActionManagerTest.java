package action;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.astro.DateTimeUtil;
import app.base.RefillBaseFragmentTest;
import app.calendar.view2.EventItem;
import com.quatefen.open.events.NewEditActivity;
import replacement.Servers;

/** A data list's day card, clicked: the event action opens the new-event editor for that day. */
@RunWith(RobolectricTestRunner.class)
public class EventActionManagerTest {

    @Before
    public void setUp() throws Exception {
        Servers.start();
        // The main screens that earlier test classes started and never destroyed stay registered
        // with the singleton and would answer the click as well: only this test's host may.
        Field listeners = EventActionManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(EventActionManager.getInstance())).clear();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    @Test
    public void dayCardOpensTheEditorOfItsKindAtItsDay() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        RefillBaseFragmentTest.Host host = new RefillBaseFragmentTest.Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        EventItem card = EventItem.createSpecialTwo(DateTimeUtil.getTodayJulianDay());
        card.event.kind = "task";

        host.onDataListItemClick(card);
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(NewEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(card.event.beginMillis.longValue(), started.getLongExtra("begin", -1));
        // The kind is one the served definitions name.
        assertEquals("task", started.getStringExtra("arg_event_kind"));
        // The host leaves the manager's listeners as it goes.
        controller.destroy();
    }
}
