package app.mode;

import static com.quatefen.open.sync.ScreenSteps.freshInstall;
import static com.quatefen.open.sync.ScreenSteps.runSyncJobs;
import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.client.android.Intents;
import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.MainFragment;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.qrcode.QRCodeReaderActivity;
import com.quatefen.open.sync.ScreenSteps;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import agenda.refill.BaseTimeviewFragment;
import app.calendar.view2.EventItem;
import app.prefs.GeneralPreferences;
import db.ViewType;
import replacement.Servers;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import settings.SettingsStore;
import settings.SettingsSync;

/** The modes that the remote settings serve, as a user has them (the time view lists modes in Japanese). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class ModesTest {

    @Before
    public void setUp() throws Exception {
        Servers.start();
        freshInstall();
        // The app fetched at its start, before this test's servers ran: a later start fetches again.
        SettingsSync.getInstance().init(RuntimeEnvironment.getApplication());
        waitFor(() -> SettingsStore.getInstance().getString("jortessimo_mode") != null);
        MainActivityTest.firstRunDone();
    }

    @After
    public void tearDown() throws Exception {
        Servers.stop();
        freshInstall();
    }

    /** The list's rows of the type, in order. */
    private static <T> List<T> rows(StickyListHeadersListView list, Class<T> type) {
        List<T> rows = new ArrayList<>();
        ListAdapter adapter = list.getWrappedList().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                rows.add(type.cast(adapter.getItem(i)));
            }
        }
        return rows;
    }

    @Test
    public void aServedModeChosenInTheTimeViewsSelectorListsItsCalendarsEvents() throws Exception {
        // The time view, its selector set to the filters.
        GeneralPreferences settings = GeneralPreferences.getInstance();
        TimeviewRefillSetting before = (TimeviewRefillSetting) settings.loadRefillSetting(new TimeviewRefillSetting());
        TimeviewRefillSetting filters = new TimeviewRefillSetting();
        filters.pageSelectMode = BaseTimeviewFragment.PageSelectMode.FILTER.value();
        settings.saveRefillSetting(filters);
        settings.putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
        FragmentActivity main = MainActivityTest.launch();
        settings.saveRefillSetting(before);

        // The mode enabled by default follows the four fixed filters; the host runs the download of its calendar.
        StickyListHeadersListView selector = main.findViewById(R.id.page_selector);
        waitFor(() -> rows(selector, ModeInfo.ModeFilter.class).size() == 5);
        assertEquals("Community", rows(selector, ModeInfo.ModeFilter.class).get(4).title);
        selector.getWrappedList().performItemClick(null, 4, 4);
        runSyncJobs(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment));
        StickyListHeadersListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list_secondary);
        runSyncJobs(() -> rows(list, EventItem.class).size() == 2);
        assertEquals("Flea market", rows(list, EventItem.class).get(0).title);
    }

    @Test
    public void aScannedModeLinkAsksTheSignInFirstThenEnablesAndShowsTheMode() throws Exception {
        QRCodeReaderActivity reader = Robolectric.buildActivity(QRCodeReaderActivity.class).create().get();
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "quatefen://addmode?query={\"modeId\":\"5a0c1e2f3b4d5e6f7a8b9c02\"}"));
        // The system starts the activity that takes the scheme.
        Intent link = shadowOf(reader).getNextStartedActivity();
        String taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        FragmentActivity main = Robolectric.buildActivity(Class.forName(taker).asSubclass(FragmentActivity.class),
                link.setClassName(RuntimeEnvironment.getApplication(), taker)).setup().get();

        // The mode needs an account: the sign-in first, then the link again.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CloudSettingActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(ScreenSteps.signIn("me", "secret").isFinishing());
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sports club", ModeManager.getInstance(main).getAllModes().get(1).name);
        ModeInfo shown = main.getSupportFragmentManager().findFragmentById(R.id.container).getArguments().getParcelable("mode_info");
        assertEquals("Sports club", shown.name);
        // The mode's calendar is downloaded, and its page lists the calendar's events.
        StickyListHeadersListView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list_secondary);
        runSyncJobs(() -> !rows(list, EventItem.class).isEmpty());
        assertEquals("Club training", rows(list, EventItem.class).get(0).title);
    }
}
