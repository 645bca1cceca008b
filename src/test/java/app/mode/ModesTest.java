package app.mode;

import static com.quatefen.open.sync.ScreenSteps.freshInstall;
import static com.quatefen.open.sync.ScreenSteps.runSyncJobs;
import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.quatefen.sdk_db.QuatefenContract;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import app.util.BuildConfigReader;
import db.ViewType;
import replacement.Exchanges;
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

    /** Scans the link with the QR code reader; the activity that the system starts for its scheme. */
    private static FragmentActivity scan(String link) throws Exception {
        QRCodeReaderActivity reader = Robolectric.buildActivity(QRCodeReaderActivity.class).create().get();
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, link));
        // The system starts the activity that takes the scheme.
        Intent started = shadowOf(reader).getNextStartedActivity();
        String taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(taker).asSubclass(FragmentActivity.class),
                started.setClassName(RuntimeEnvironment.getApplication(), taker)).setup().get();
    }

    /** Ann's request to the calendar server from another client; the answer's body. */
    private static String annPosts(String path, String body) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(BuildConfigReader.calendarApiScheme + "://" + BuildConfigReader.calendarApiHost
                + BuildConfigReader.calendarApiPathPrefix + "/v1" + path).openConnection();
        request.setRequestProperty("Authorization", "Bearer " + Exchanges.signIn("ann", "quatefen").get("access_token").asText());
        request.setRequestProperty("Content-Type", "application/json");
        request.setDoOutput(true);
        request.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
        FragmentActivity main = scan("quatefen://addmode?query={\"modeId\":\"5a0c1e2f3b4d5e6f7a8b9c02\"}");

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

    @Test
    public void aScannedLinkWithAnInvitationCodeBringsTheSharedCalendarAndItsEvents() throws Exception {
        // Ann's calendar, made by another client with a name only, an event in it without a time zone and an invitation code.
        String calendar = Exchanges.JSON.readTree(annPosts("/calendars", "{\"name\":\"Ann's days\"}")).get("id").asText();
        annPosts("/calendars/" + calendar + "/events", "{\"kind\":\"schedule\",\"begin\":{\"date\":\"" + LocalDate.now() + "\"},\"title\":\"Ann's party\"}");
        String code = annPosts("/calendars/" + calendar + "/invitations", "{\"permission\":\"reader\"}");
        assertTrue(ScreenSteps.signIn("me", "secret").isFinishing());
        FragmentActivity main = scan("quatefen://addmode?query={\"modeId\":\"5a0c1e2f3b4d5e6f7a8b9c02\",\"invitationTokens\":[\"" + code + "\"]}");
        // The invitation is accepted, its calendar downloaded with its events and added to the mode.
        BooleanSupplier added = () -> ModeManager.getInstance(main).getEventIds("5a0c1e2f3b4d5e6f7a8b9c02").contains(ScreenSteps.row(QuatefenContract.Calendar.class, "name=?", "Ann's days"));
        runSyncJobs(added);
        assertTrue(added.getAsBoolean());
        assertNotNull(ScreenSteps.row(QuatefenContract.Event.class, "title=?", "Ann's party"));
    }

    @Test
    public void aCalendarAddedAgainToItsSecondModeIsListedThereOnce() throws Exception {
        ModeManager modes = ModeManager.getInstance(RuntimeEnvironment.getApplication());
        ModeInfo first = modes.getModes(true).get(0);
        ModeInfo second = modes.getModes(true).get(1);
        Long calendar = ScreenSteps.row(QuatefenContract.Calendar.class, "_id>?", "0");
        assertTrue(modes.addEventsToMode(first, Collections.singletonList(calendar)));
        assertTrue(modes.addEventsToMode(second, Collections.singletonList(calendar)));
        // Adding it again replaces the calendar's entry in that mode.
        assertTrue(modes.addEventsToMode(second, Collections.singletonList(calendar)));
        assertEquals(1, Collections.frequency(modes.getEventIds(second.id), calendar));
    }
}
