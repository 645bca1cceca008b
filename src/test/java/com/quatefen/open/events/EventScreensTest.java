/*
 * Drives the app's event screens under Robolectric: the quick and full editors with their dialogs,
 * the detail, the task list, the comment editor and photo cropping. Results are checked in the
 * event store through DAO queries, or in views laid out at 480 by 800. The helpers poll with
 * waitFor or bounded loops, because saves and loads finish on other threads. Several tests save
 * events directly with EventPersistence.saveEvent, then set begin from the instance's expand_begin
 * before opening the detail. Tests that need servers run local HttpServer or HttpsServer instances
 * or the replacement servers and stop them in finally; tests that sign in end with freshInstall.
 */
package com.quatefen.open.events;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;

import agreement.ContentStorage;
import agreement.DefaultCalendarHelper;
import app.calendar.query.EventPersistence;
import app.calendar.view.CalendarLayout;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;
import app.content.AttachmentItem;
import app.util.TzDateTime;
import calendar.model.EventKind;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.util.BuildConfigReader;
import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_provider.FreshProvider;
import com.quatefen.open.photo.PhotoCropActivity;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.ImageService;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.StorageService;
import com.quatefen.open.sync.Gallery;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.sdk_ui.view.QuatefenPhotoView;
import com.quatefen.sdk_ui.widget.JCalendar;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;

@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /** Saves a new schedule through the quick editor, as the agenda's "+" does, and finds it in the store. */
    private static QuatefenContract.Event createThroughEditor(String title) throws Exception {
        // Quick editor started with a bare intent, so it chooses the calendar itself.
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(NewEditActivity.class, new Intent(context, NewEditActivity.class))
                .setup().get();
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        activity.findViewById(R.id.create).performClick();
        // Up to 100 rounds, each running pending main-looper work, looking the title up and
        // sleeping 50 ms, about 5 s in all. Returns null if the event never appears.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            QuatefenContract.Event event = find(context, title);
            if (event != null) {
                return event;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Opens the event as the lists do, and waits until it is loaded (its buttons show). */
    private static Activity openDetail(QuatefenContract.Event event) throws InterruptedException {
        // Extras as the lists send them: the "quatefen" service type, the row id, and begin as
        // selected_date. Callers therefore set event.begin to the instance they want shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("service_type", "quatefen").putExtra("id", event.rowId.longValue())
                .putExtra("selected_date", event.begin.longValue());
        Activity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        // The edit button becoming visible is taken as the sign that the event has loaded.
        waitFor(() -> detail.findViewById(R.id.edit).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Clicks the editor's button and returns the dialog it opens (DialogHelper's tag). */
    private static View openDialog(FragmentActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the dialog fragment by the tag "dialog". If the click opened none, the cast value
        // is null and getDialog throws.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
    }

    /** The visible texts under view, one a line. */
    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        // Only shown TextViews count, so hidden rows and rows under hidden parents are left out.
        // Each text ends with a newline, which lets callers match whole lines such as
        // "\nWork\nRemove\n".
        if (view instanceof TextView && view.isShown()) {
            b.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited depth-first in child order. A view that is not a ViewGroup ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    /** Lays the screen out at 480 x 800, as StartApp does. */
    private static Activity layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measures the decor view at exactly 480 by 800 and places it at the origin, giving views
        // the sizes and window positions the tests read. Callers lay out again before each read,
        // because content arrives after loading.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity;
    }

    /**
     * Creates the sync provider now (Robolectric creates a provider on its first use) and waits for
     * the providers' start-up time zone update (on threads of their own), which rewrites the
     * events' begins and instances.
     */
    private static void settleProviders() throws InterruptedException {
        // Acquiring and closing a client is enough to make Robolectric create the provider for
        // this authority now.
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(BuildConfigReader.providerAuthority).close();
        // Blocks until the providers' start-up time zone update has run, so it cannot rewrite
        // begins and instances after a test has read them.
        FreshProvider.awaitTimezoneUpdate();
    }

    private static QuatefenContract.Event find(Context context, String title) {
        // No sort order is passed, so when several events share a title, which row comes first is
        // up to the provider.
        TypedCursor<QuatefenContract.Event> cursor = DaoManager.getDao(QuatefenContract.Event.class)
                .queryTypedDefault(context, "title=?", new String[]{title}, null);
        try {
            // Only the first row is read; an empty cursor gives null.
            return cursor.moveToNext() ? cursor.readEntity() : null;
        } finally {
            // Closed in finally, so a failing readEntity does not leak the cursor.
            cursor.close();
        }
    }

    /** Creating, viewing and deleting: the quick editor saves, the detail screen opens it, its delete removes it. */
    @Test
    public void newEventIsSavedShownAndDeleted() throws Exception {
        // Null here fails the assertion below, before the detail is opened.
        QuatefenContract.Event event = createThroughEditor("Eye doctor");
        assertNotNull(event);
        Activity detail = openDetail(event);
        assertFalse(detail.isFinishing());
        detail.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the alert's positive button, which confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.button1).performClick();
        // The row is removed off the click, so the test waits for it to be gone before asserting.
        waitFor(() -> find(detail, "Eye doctor") == null);
        assertNull(find(detail, "Eye doctor"));
    }

    /** The detail's edit button opens the full editor; saving there renames that event (id other than its calendar's). */
    @Test
    public void detailEditRenamesTheEvent() throws Exception {
        // Saved first, so Lunch gets a later row id than it would alone.
        createThroughEditor("Breakfast");
        QuatefenContract.Event event = createThroughEditor("Lunch");
        Activity detail = openDetail(event);
        detail.findViewById(R.id.edit).performClick();
        // The detail's click only records the intent; the test starts EventEditActivity from it
        // itself.
        Activity editor = Robolectric.buildActivity(EventEditActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        EditText title = editor.findViewById(R.id.title);
        // Waits for the editor to load the stored title, so the load cannot overwrite the new text
        // typed next.
        waitFor(() -> "Lunch".contentEquals(title.getText()));
        title.setText("Team lunch");
        editor.findViewById(R.id.edit).performClick();
        waitFor(() -> find(editor, "Team lunch") != null);
        // Same row id: the edit updated Lunch rather than saving a second event.
        assertEquals(event.rowId, find(editor, "Team lunch").rowId);
    }

    /**
     * A new event's time, weekly rule with an end date and reminder are chosen in the editor's
     * dialogs and saved; its detail shows them, with worded buttons below the list.
     */
    @Test
    public void editorDialogsChooseTimeRepeatAndReminderShownOnDetail() throws Exception {
        // Settled first, so the providers' zone update cannot rewrite the new event's begin after
        // it is saved.
        settleProviders();
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Standup");
        View time = openDialog(editor, R.id.begin_time);
        // Keys 1, 0, 3 and 0 enter 10:30, which the store keeps as beginMinute 630 = 10 × 60 + 30.
        for (int key : new int[]{R.id.key_one, R.id.key_zero, R.id.key_three, R.id.key_zero}) {
            time.findViewById(key).performClick();
        }
        time.findViewById(R.id.ok).performClick();
        View repeat = openDialog(editor, R.id.repeat_detail);
        repeat.findViewById(R.id.weekly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only unchecked boxes are clicked, because a click on a checked box would clear it; the
        // weekly choice may already have checked some days.
        for (int day : new int[]{R.id.week1, R.id.week4}) {
            if (!((CheckBox) repeat.findViewById(day)).isChecked()) repeat.findViewById(day).performClick();
        }
        // has_end and then end_until choose an end by date, the UNTIL part checked below; no date
        // is picked, so the dialog's own value is kept.
        repeat.findViewById(R.id.has_end).performClick();
        repeat.findViewById(R.id.end_until).performClick();
        repeat.findViewById(R.id.ok).performClick();
        View reminder = openDialog(editor, R.id.notify_detail);
        // One reminder is added as the dialog gives it; the detail shows it as "10 minutes".
        reminder.findViewById(R.id.add).performClick();
        reminder.findViewById(R.id.ok).performClick();
        editor.findViewById(R.id.create).performClick();
        waitFor(() -> find(editor, "Standup") != null);
        QuatefenContract.Event event = find(editor, "Standup");
        assertEquals(Integer.valueOf(630), event.beginMinute);
        // UNTIL must be followed by eight digits and a T, and BYDAY must contain MO before TH; for
        // example BYDAY=MO,TH matches.
        assertTrue(event.recurrence, event.recurrence.matches("FREQ=WEEKLY;UNTIL=\\d{8}T.*;BYDAY=.*MO.*TH.*"));

        Activity detail = openDetail(event);
        // Lays the screen out on each try until the list's text includes the reminder line.
        waitFor(() -> texts(layOut(detail).findViewById(R.id.list)).contains("10 minutes"));
        String shown = texts(detail.findViewById(R.id.list));
        // (?s) lets .* cross the newlines that texts puts between lines; the title must be the
        // first shown line.
        assertTrue(shown, shown.matches("(?s)Standup\n.*10:30.*Repeat weekly .*Monday.*Thursday.*until .*10 minutes.*"));
        // A positive height shows the list actually got room in the 480 by 800 layout.
        assertTrue(detail.findViewById(R.id.list).getHeight() > 0);
        for (int button : new int[]{R.id.delete, R.id.copy, R.id.edit, R.id.comment}) {
            // Each action button below the list must show non-empty text.
            assertTrue(((TextView) detail.findViewById(button)).getText().length() > 0);
        }
    }

    /**
     * The begin date's picker shows its month with every day's number in its first frame, and a
     * day tapped there becomes the saved event's begin.
     */
    @Test
    public void theBeginDatePickerShowsItsMonthsDaysAndKeepsATappedDay() throws Exception {
        // Settled before the editor opens, as in the other tests that save through the editor and
        // read begins.
        settleProviders();
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Haircut");
        View picker = openDialog(editor, R.id.begin_date);
        List<String> drawn = new ArrayList<>();
        // The bitmap is never read. The Canvas subclass records every string drawn through this
        // drawText overload, in drawing order, during one draw of the picker.
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // Every number from 1 to 31 must have been drawn in this single frame.
        for (int day = 1; day <= 31; day++) {
            assertTrue(drawn.toString(), drawn.contains(String.valueOf(day)));
        }
        ViewGroup pager = picker.findViewById(R.id.pager);
        View month = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager page whose left edge equals the scroll offset is the one on screen, and
            // its calendar view is the month shown.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) month = pager.getChildAt(i).findViewById(R.id.calendar);
        }
        // The cached page for the current month, from Calendar.getInstance(), supplies the cell
        // geometry and the day of each cell.
        MonthLayout days = ((JCalendar) month).getCachedPage(new MonthItem(Calendar.getInstance()));
        // Cell (3, 3) is tapped at its centre; the saved begin must be the Julian day that the
        // same page gives for this cell.
        CalendarLayout cell = new CalendarLayout(3, 3);
        RectF at = days.getCellRect(new RectF(), cell);
        int[] origin = new int[2];
        month.getLocationInWindow(origin);
        // getCellRect is relative to the month view, so the view's window position is added to
        // reach window coordinates for the tap.
        com.quatefen.open.MainScreenJoinsTest.tap(picker, origin[0] + at.centerX(), origin[1] + at.centerY());
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.create).performClick();
        waitFor(() -> find(editor, "Haircut") != null);
        assertEquals(days.julianOfCell(cell), find(editor, "Haircut").beginDay);
    }

    /** Christmas Day (yearly, all day, New York's) on a device in Los Angeles: the detail's repeat line names its day. */
    @Test
    public void aYearlyAllDayEventsRepeatLineNamesItsDayWestOfItsZone() throws Exception {
        // Kept to restore in finally, so later tests run in the original default zone.
        TimeZone zone = TimeZone.getDefault();
        // Los Angeles lies west of the event's New York zone: New York's midnight starting 25
        // December is still 21:00 on the 24th there.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            settleProviders();
            Context context = RuntimeEnvironment.getApplication();
            ViewEvent christmas = new ViewEvent();
            christmas.calendarId = DefaultCalendarHelper.findWritableCalendar(context, EventKind.SCHEDULE).number;
            christmas.kind = EventKind.SCHEDULE.value();
            christmas.title = "Christmas Day";
            christmas.beginTz = christmas.endTz = "America/New_York";
            // The epoch day times 86,400,000 ms is midnight UTC starting 25 December of this year,
            // passed to getJulianDayWithOffset with offset 0; begin and end share that day.
            christmas.beginDay = christmas.endDay = TzDateTime.getJulianDayWithOffset(LocalDate.of(LocalDate.now().getYear(), 12, 25).toEpochDay() * 86400000L, 0);
            christmas.rrule = "FREQ=YEARLY";
            // A null id makes saveEvent create a new event, without going through the editor.
            EventPersistence.saveEvent(context, null, christmas.toEvent(), christmas.toTags(), christmas.toContents(), christmas.toReminders());
            QuatefenContract.Event saved = find(context, "Christmas Day");
            // The lists open the day's instance, at its begin.
            saved.begin = Long.valueOf(ScreenSteps.column(QuatefenContract.EventInstance.class, "expand_begin", "event_id=?", String.valueOf(saved.rowId)));
            // begin now holds the instance's expand_begin, so openDetail's selected_date names
            // that instance.
            Activity detail = openDetail(saved);
            waitFor(() -> texts(layOut(detail).findViewById(R.id.list)).contains("Repeat"));
            String shown = texts(detail.findViewById(R.id.list));
            // The line must name Dec 25, the event's own day, not the 24th that the device's clock
            // reaches at New York's midnight.
            assertTrue(shown, shown.contains("Repeat yearly Dec 25"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** An event's two tags and two reminders each show on its detail, one under the other. */
    @Test
    public void theDetailShowsEachTagAndReminderOneUnderTheOther() throws Exception {
        // Settled before the direct save, so the zone update cannot change the stored begin
        // afterwards.
        settleProviders();
        Context context = RuntimeEnvironment.getApplication();
        ViewEvent review = new ViewEvent();
        review.calendarId = DefaultCalendarHelper.findWritableCalendar(context, EventKind.SCHEDULE).number;
        review.kind = EventKind.SCHEDULE.value();
        review.title = "Review";
        review.beginTz = review.endTz = "America/New_York";
        // Today's Julian day, so the event has an instance to open.
        review.beginDay = review.endDay = app.astro.DateTimeUtil.getTodayJulianDay();
        review.tags = new java.util.ArrayList<>();
        review.reminders = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ViewTag tag = new ViewTag();
            // First pass gives tag Work and a 10-minute reminder, second pass tag Team and 30
            // minutes.
            tag.tag = i == 0 ? "Work" : "Team";
            review.tags.add(tag);
            // A copy of the default reminder, whose minutes are then set to 10 or 30.
            ViewReminder reminder = ViewReminder.DEFAULT.clone();
            reminder.minutes = i == 0 ? 10 : 30;
            review.reminders.add(reminder);
        }
        EventPersistence.saveEvent(context, null, review.toEvent(), review.toTags(), review.toContents(), review.toReminders());
        QuatefenContract.Event saved = find(context, "Review");
        saved.begin = Long.valueOf(ScreenSteps.column(QuatefenContract.EventInstance.class, "expand_begin", "event_id=?", String.valueOf(saved.rowId)));
        Activity detail = openDetail(saved);
        // Waits for "30 minutes", the second reminder, before checking both containers.
        waitFor(() -> texts(layOut(detail).findViewById(R.id.list)).contains("30 minutes"));
        for (int id : new int[]{R.id.tags_container, R.id.notify_container}) {
            ViewGroup shown = detail.findViewById(R.id.list).findViewById(id);
            assertEquals(2, shown.getChildCount());
            // The second child has a width and starts at or below the first child's bottom, so the
            // two are stacked rather than side by side.
            assertTrue(shown.getChildAt(1).getWidth() > 0 && shown.getChildAt(1).getTop() >= shown.getChildAt(0).getBottom());
        }
    }

    /** The system's task manager, to which an activity's startActivityIfNeeded hands its intent (the host records none): keeps each started intent. */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class RecordingTaskManager {
        /**
         * Static, so intents recorded in one test stay for the process. A CopyOnWriteArrayList
         * lets the test thread read while another thread adds.
         */
        static final List<Intent> started = new CopyOnWriteArrayList<>();

        @Implementation
        protected static IActivityTaskManager getService() {
            // createDeepProxy gives an IActivityTaskManager whose methods return defaults or
            // further proxies; every call is forwarded to it after recording.
            IActivityTaskManager host = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(), new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                // The name test comes first in the condition, so args, which is null for methods
                // without parameters, is read only for startActivity.
                for (int i = 0; method.getName().equals("startActivity") && i < args.length; i++) {
                    if (args[i] instanceof Intent) started.add((Intent) args[i]);
                }
                // The forwarded call's return value goes back to the caller unchanged.
                return method.invoke(host, args);
            });
        }
    }

    /**
     * A tapped attachment is downloaded and handed to a viewer app as a content address of the
     * app's file provider, readable through it and granted to the viewer to read.
     */
    @Test
    @Config(shadows = RecordingTaskManager.class)
    public void aTappedAttachmentOpensInAViewerThroughTheFileProvider() throws Exception {
        // Settled before the direct save below, as in the other stored-event tests.
        settleProviders();
        // Each test has new folders: ContentStorage keeps for the process the resource folder of the test that first asked.
        ReflectionHelpers.setStaticField(ContentStorage.class, "externalResourceDir", null);
        Context context = RuntimeEnvironment.getApplication();
        byte[] minutes = "Minutes of the meeting".getBytes();
        // Port 0 lets the system pick a free port, read back into the attachment's uri; a backlog
        // of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is declared in advance, so the body is exactly the 22 bytes of "Minutes
            // of the meeting".
            exchange.sendResponseHeaders(200, minutes.length);
            exchange.getResponseBody().write(minutes);
            exchange.close();
        });
        server.start();
        try {
            ViewEvent meeting = new ViewEvent();
            meeting.calendarId = DefaultCalendarHelper.findWritableCalendar(context, EventKind.SCHEDULE).number;
            meeting.kind = EventKind.SCHEDULE.value();
            meeting.title = "Meeting";
            meeting.beginTz = meeting.endTz = "America/New_York";
            meeting.beginDay = meeting.endDay = app.astro.DateTimeUtil.getTodayJulianDay();
            ViewContent attachment = new ViewContent();
            attachment.type = AttachmentItem.TYPE;
            attachment.contentId = "minutes.txt";
            // The attachment's uri points at this local server, which the tap must download from
            // before the viewer is asked.
            attachment.value = "{\"uri\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/minutes.txt\",\"mimeType\":\"text/plain\",\"name\":\"minutes.txt\"}";
            meeting.contents = new ArrayList<>(List.of(attachment));
            EventPersistence.saveEvent(context, null, meeting.toEvent(), meeting.toTags(), meeting.toContents(), meeting.toReminders());
            QuatefenContract.Event saved = find(context, "Meeting");
            saved.begin = Long.valueOf(ScreenSteps.column(QuatefenContract.EventInstance.class, "expand_begin", "event_id=?", String.valueOf(saved.rowId)));
            Activity detail = openDetail(saved);
            // ScreenSteps.find locates the view showing "minutes.txt"; its parent row takes the
            // click on the next line.
            waitFor(() -> ScreenSteps.find(layOut(detail).findViewById(R.id.list), "minutes.txt") != null);
            ((View) ScreenSteps.find(detail.findViewById(R.id.list), "minutes.txt").getParent()).performClick();
            // Waits until the task manager has recorded an intent, then reads the first one.
            waitFor(() -> !RecordingTaskManager.started.isEmpty());
            Intent viewer = RecordingTaskManager.started.get(0);
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("content", viewer.getData().getScheme());
            // The read grant flag must be set, so the viewer app may open the content address.
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading through the content resolver shows that the file provider serves the
            // downloaded bytes under that address.
            try (java.io.InputStream in = context.getContentResolver().openInputStream(viewer.getData())) {
                assertEquals("Minutes of the meeting", new String(in.readAllBytes()));
            }
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Saving an event again writes its reminders when they differ from the stored ones only in
     * their method, or when one of two equal reminders changed.
     */
    @Test
    public void savingAgainWritesAReminderWhoseMethodChangedOrOneOfTwoEqualOnes() throws Exception {
        settleProviders();
        Context context = RuntimeEnvironment.getApplication();
        ViewEvent call = new ViewEvent();
        call.calendarId = DefaultCalendarHelper.findWritableCalendar(context, EventKind.SCHEDULE).number;
        call.kind = EventKind.SCHEDULE.value();
        call.title = "Call";
        call.beginTz = call.endTz = "America/New_York";
        call.beginDay = call.endDay = app.astro.DateTimeUtil.getTodayJulianDay();
        call.reminders = new ArrayList<>();
        ViewReminder reminder = ViewReminder.DEFAULT.clone();
        // A reminder of another method, as one synced from another device may hold.
        reminder.method = "email";
        call.reminders.add(reminder);
        // saveEvent returns the new event's id, and passing it to later saves makes them update
        // this event.
        call.eventId = EventPersistence.saveEvent(context, null, call.toEvent(), call.toTags(), call.toContents(), call.toReminders());
        // The reminder dialog gives each reminder the notification method.
        reminder.method = ViewReminder.DEFAULT.method;
        EventPersistence.saveEvent(context, call.eventId, call.toEvent(), call.toTags(), call.toContents(), call.toReminders());
        // The stored method must now be the default, though the method was the only thing that
        // changed.
        assertEquals(ViewReminder.DEFAULT.method, ScreenSteps.column(QuatefenContract.EventReminder.class, "method", "event_id=?", String.valueOf(call.eventId)));

        // Two reminders of ten minutes (the dialog's add gives each ten), then one of them set to 30.
        call.reminders.add(ViewReminder.DEFAULT.clone());
        // Saved with two equal default reminders; the second one's minutes then change to 30 and
        // the event is saved again.
        EventPersistence.saveEvent(context, call.eventId, call.toEvent(), call.toTags(), call.toContents(), call.toReminders());
        call.reminders.get(1).minutes = 30;
        EventPersistence.saveEvent(context, call.eventId, call.toEvent(), call.toTags(), call.toContents(), call.toReminders());
        // Filtering out minutes of 10 leaves the changed reminder, whose column comes back as the
        // string "30".
        assertEquals("30", ScreenSteps.column(QuatefenContract.EventReminder.class, "minutes", "event_id=? and minutes<>10", String.valueOf(call.eventId)));
    }

    /** The schedule editor's Tag button opens the tag list again after a tag was added there; the list shows it with its remove button, and a tap on its row picks it. */
    @Test
    public void theTagListOpensAgainAndShowsTheAddedTag() throws Exception {
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        // The first opening, in which Work is typed and added.
        View tags = openTags(editor);
        ((EditText) tags.findViewById(R.id.tag_name)).setText("Work");
        tags.findViewById(R.id.add).performClick();
        // The add closes the tag dialog; the test waits until no "dialog" fragment is left before
        // opening the list again.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        View again = openTags(editor);
        // The new tag stands on its own line followed by the Remove label; texts puts one text per
        // line.
        assertTrue(texts(again), texts(again).contains("\nWork\nRemove\n"));
        com.quatefen.open.MainScreenJoinsTest.tap(again, ScreenSteps.find(again, "Work"));
        // Advances the looper 500 ms of its clock, so the pick can close the dialog, as checked
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** A saved title and place go to the editor's input history: the drop-down button at the end of each field opens it, and the picked entry fills the field. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTitleAndLocationDropDownsFillTheFieldsFromTheHistory() throws Exception {
        // The same intent opens both editors, one to save and one to read the history.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class);
        FragmentActivity first = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        ((EditText) first.findViewById(R.id.title)).setText("Swim");
        ((EditText) first.findViewById(R.id.location)).setText("Pool");
        first.findViewById(R.id.create).performClick();
        // The first editor must finish saving, so that Swim and Pool are in the history before the
        // second editor opens.
        waitFor(first::isFinishing);
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        View root = editor.getWindow().getDecorView();
        for (int id : new int[]{R.id.title, R.id.location}) {
            com.quatefen.open.MainActivityTest.drawFrames(root, 1);
            EditText field = editor.findViewById(id);
            int[] at = new int[2];
            field.getLocationInWindow(at);
            // Taps inside the content area, half a line height before its right end; for a field
            // 400 wide with right padding 60 and line height 40, that is 320 from its left.
            com.quatefen.open.MainScreenJoinsTest.tap(root, at[0] + field.getWidth() - field.getPaddingRight() - field.getLineHeight() / 2f, at[1] + field.getHeight() / 2f);
            String picked = id == R.id.title ? "Swim" : "Pool";
            // Waits until the history dialog shows and contains the entry for this field.
            waitFor(() -> shownDialog(editor) != null && ScreenSteps.find(shownDialog(editor), picked) != null);
            View history = shownDialog(editor);
            com.quatefen.open.MainScreenJoinsTest.tap(history, ScreenSteps.find(history, picked));
            shadowOf(Looper.getMainLooper()).idle();
            // The tap on the row picks the entry, and the select button writes it into the field.
            history.findViewById(R.id.select).performClick();
            assertEquals(picked, field.getText().toString());
        }
    }

    /** Taps the editor's Tag button and returns the tag list it opens, laid out. */
    private static View openTags(FragmentActivity editor) throws InterruptedException {
        editor.findViewById(R.id.tag).performClick();
        // The dialog is added asynchronously, so the test waits for the fragment before reading
        // it.
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return shownDialog(editor);
    }

    /** The dialog that the editor shows, laid out; null when it shows none. */
    private static View shownDialog(FragmentActivity editor) {
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog");
        // No fragment under "dialog" means the editor shows no dialog.
        if (dialog == null) return null;
        View tags = dialog.getDialog().getWindow().getDecorView();
        // Laid out at 480 by 800 like the screens, so views found in it have sizes and positions
        // for taps.
        tags.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tags.layout(0, 0, 480, 800);
        return tags;
    }

    /** The task list shows a saved task beside its date column. */
    @Test
    public void eventListShowsTheTask() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // arg_event_kind "task" makes the editor save a task instead of a schedule.
        Activity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(context, EventEditActivity.class).putExtra("arg_event_kind", "task")).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Buy milk");
        editor.findViewById(R.id.create).performClick();
        waitFor(() -> find(context, "Buy milk") != null);
        // List type 1 is the list this test expects to show the task.
        Activity list = Robolectric.buildActivity(EventListActivity.class,
                new Intent(context, EventListActivity.class).putExtra("arg_event_list_type", 1)).setup().get();
        waitFor(() -> texts(layOut(list).findViewById(R.id.list)).contains("Buy milk"));
        assertTrue(texts(list.findViewById(R.id.list)), texts(list.findViewById(R.id.list)).contains("Buy milk"));
        // Non-zero width and height show the list was laid out with room, not collapsed.
        assertTrue(list.findViewById(R.id.list).getWidth() > 0 && list.findViewById(R.id.list).getHeight() > 0);
    }

    /** An event made in the editor, given the server ids cal-7 (its calendar's, of me@example.com) and ev-9 as the sync adapter writes them (the app's own updates leave them alone). */
    private static QuatefenContract.Event syncedEvent(String title) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A plain local event; the updates below add the server ids.
        QuatefenContract.Event event = createThroughEditor(title);
        ContentValues calendar = new ContentValues();
        calendar.put("_sync_id", "cal-7");
        calendar.put("_sync_creator_account", "me@example.com");
        ContentValues synced = new ContentValues();
        synced.put("_sync_id", "ev-9");
        String asSyncAdapter = "?caller_is_syncadapter=true&_sync_account=me@example.com";
        context.getContentResolver().update(Uri.parse(DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri() + asSyncAdapter),
                calendar, "_id=?", new String[]{String.valueOf(event.calendarId)});
        // Gives the event itself the server id ev-9.
        context.getContentResolver().update(Uri.parse(DaoManager.getDao(QuatefenContract.Event.class).defaultUri() + asSyncAdapter),
                synced, "_id=?", new String[]{String.valueOf(event.rowId)});
        return event;
    }

    /** A comment is posted under the calendar's server id (syncId), where the comment list reads it, also when another comment editor opened by sync ids since. */
    @Test
    public void commentIsPostedUnderTheCalendarsServerId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuatefenContract.Event event = syncedEvent("Dinner");
        // A small server on the calendar API's port records what the app sends, over the replacement's TLS.
        replacement.Servers.start();
        // Started on the line above and stopped right here, before SSLContext.getDefault() is read
        // below and before the local server binds the API's host and port.
        replacement.Servers.stop();
        List<String> requests = new CopyOnWriteArrayList<>();
        URI api = URI.create(BuildConfigReader.calendarApiScheme + "://" + BuildConfigReader.calendarApiHost);
        // Bound to the calendar API's host and port taken from the build config, so the app's
        // requests arrive here.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        // Serves TLS with the JVM's default SSL context.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            // Records each request as its method and path, for example "POST /calendar/v1/...".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // 2 is the byte length of the body "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Activity comment = Robolectric.buildActivity(CommentEditActivity.class, new Intent(context, CommentEditActivity.class)
                    .putExtra("calendar_id", event.calendarId.longValue()).putExtra("event_id", event.rowId.longValue())).setup().get();
            // A second editor opened with other sync ids, cal-8 and ev-10, after the first; it
            // must not change where the first editor posts.
            Robolectric.buildActivity(CommentEditActivity.class, new Intent(context, CommentEditActivity.class)
                    .putExtra("calendar_sync_id", "cal-8").putExtra("event_sync_id", "ev-10")).setup();
            // Waits until the first editor's text field exists in its contents container.
            waitFor(() -> comment.findViewById(R.id.contents_container).findViewWithTag(calendar2.TagKeys.editText) != null);
            ((EditText) comment.findViewById(R.id.contents_container).findViewWithTag(calendar2.TagKeys.editText)).setText("Tasty");
            comment.findViewById(R.id.create).performClick();
            waitFor(() -> !requests.isEmpty());
            // The comment is posted under the synced ids cal-7 and ev-9, not under the local row
            // ids.
            assertEquals("POST /calendar/v1/calendars/cal-7/events/ev-9/comments", requests.get(0));
        } finally {
            server.stop(0);
        }
    }

    /** A photo taken out of a comment (a text typed in its place) stays in the storage, where the comment still shows it, when the server then fails to save the comment. */
    @Test
    public void aPhotoTakenOutOfACommentIsKeptWhenTheCommentFailsToSave() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        QuatefenContract.Event event = syncedEvent("Supper");
        // Binding to StorageService is answered by a service set up in this process.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, StorageService.class),
                Robolectric.setupService(StorageService.class).onBind(new Intent(IStorageService.class.getName())));
        // The calendar API answers 503 to every request; the storage server records what reaches it.
        replacement.Servers.start();
        // Started on the line above and stopped here, before the two local servers bind their
        // hosts and ports.
        replacement.Servers.stop();
        List<String> requests = new CopyOnWriteArrayList<>();
        List<HttpsServer> servers = new ArrayList<>();
        // One server on the calendar API's host and port, and one on the storage API's; both
        // record each request's method and path.
        for (String url : new String[]{BuildConfigReader.calendarApiScheme + "://" + BuildConfigReader.calendarApiHost, BuildConfigReader.storageApiUrl}) {
            URI at = URI.create(url);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(at.getHost(), at.getPort()), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                // -1 sends no body. The storage server answers 204 and the calendar API 503, so
                // saving the comment fails.
                exchange.sendResponseHeaders(url.equals(BuildConfigReader.storageApiUrl) ? 204 : 503, -1);
                exchange.close();
            });
            server.start();
            servers.add(server);
        }
        try {
            // The comment as the event's comment list reads it from the server: one stored photo.
            api.model.Review review = new json.JsonConverter().fromJson("{\"id\":\"cm-1\",\"user\":{\"account\":\"me@example.com\"},"
                    + "\"contents\":[{\"id\":\"p-1\",\"type\":\"" + app.content.QuatefenPhotoItem.TYPE + "\",\"value\":{\"uri\":\""
                    + BuildConfigReader.storageApiUrl + "/f-1\",\"mimeType\":\"image/jpeg\"}}],\"canModify\":true,\"canDelete\":true}", api.model.Review.class);
            ViewComment comment = new ViewComment();
            comment.loadFrom(review);
            FragmentActivity editor = Robolectric.buildActivity(CommentEditActivity.class, new Intent(context, CommentEditActivity.class)
                    .putExtra("calendar_id", event.calendarId.longValue()).putExtra("event_id", event.rowId.longValue()).putExtra("comment", comment)).setup().get();
            // The editor exposes its bound storage service; the test waits until binding has given
            // one.
            waitFor(() -> ((app.service.StorageServiceProvider) editor).getStorageService() != null);
            // Tapping the photo opens its dialog, whose delete removes the photo from the comment.
            photoContent(editor.getWindow().getDecorView()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.delete).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) editor.findViewById(R.id.contents_container).findViewWithTag(calendar2.TagKeys.editText)).setText("Tasty");
            // Saves the changed comment, which the calendar API's 503 makes fail.
            editor.findViewById(R.id.edit).performClick();
            // The update goes to the comment's own path, ending in cm-1.
            waitFor(() -> requests.contains("PUT /calendar/v1/calendars/cal-7/events/ev-9/comments/cm-1"));
            // After the failed save the editor shows a dialog again.
            waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("dialog") != null);
            assertTrue(requests.toString(), requests.contains("PUT /calendar/v1/calendars/cal-7/events/ev-9/comments/cm-1"));
            // The stored photo f-1 must not have been deleted, because the comment that still
            // holds it was never saved.
            assertFalse(requests.toString(), requests.contains("DELETE /storage/f-1"));
        } finally {
            for (HttpsServer server : servers) {
                server.stop(0);
            }
        }
    }

    /** The photos under view that show a picture (a loaded photo laid out on the screen, not the placeholder drawn while one loads). */
    private static int photosShown(View view) {
        if (view instanceof QuatefenPhotoView) {
            Drawable shown = ((QuatefenPhotoView) view).getDrawable();
            // A drawable whose class is named RectBackgroundDrawable is the loading placeholder
            // and does not count, nor does a view without width or height.
            return shown != null && !shown.getClass().getSimpleName().equals("RectBackgroundDrawable") && view.getHeight() > 0 && view.getWidth() > 0 ? 1 : 0;
        }
        int shown = 0;
        // Adds up the counts of all descendants, depth-first; a view that is not a ViewGroup adds
        // nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown += photosShown(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }

    /** Two photos picked in the editor's photo picker show there, are saved with the new event (the gallery keeping them) and shown on its detail. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosPickedInTheEditorShowThereAndOnTheDetail() throws Exception {
        settleProviders();
        // Settled first, then the gallery is filled for the two picks.
        Gallery.holding(40, 30, 30, 40);
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Beach");
        // Entries 0 and 1 of the gallery, as picked through the editor's photo button.
        Gallery.pick(editor, R.id.photo, 0);
        Gallery.pick(editor, R.id.photo, 1);
        // Laid out on each try, since a photo counts only with a size.
        waitFor(() -> photosShown(layOut(editor).getWindow().getDecorView()) == 2);
        assertEquals(2, photosShown(editor.getWindow().getDecorView()));
        editor.findViewById(R.id.create).performClick();
        waitFor(editor::isFinishing);
        // The event keeps copies: the gallery's pictures stay where they are.
        assertTrue(new java.io.File(editor.getCacheDir(), "gallery0.jpg").exists());
        // The saved event is found by title and opened as the lists open it.
        Activity detail = openDetail(find(editor, "Beach"));
        // Both photos must show on the detail, not the placeholder.
        waitFor(() -> photosShown(layOut(detail).findViewById(R.id.list)) == 2);
        assertEquals(2, photosShown(detail.findViewById(R.id.list)));
    }

    /** Two photos picked in the comment editor both show (with a width). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosPickedInTheCommentEditorEachShow() throws Exception {
        settleProviders();
        Gallery.holding(40, 30, 30, 40);
        // The comment editor needs an existing event's calendar and row ids.
        QuatefenContract.Event event = createThroughEditor("Picnic");
        FragmentActivity comment = Robolectric.buildActivity(CommentEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentEditActivity.class)
                .putExtra("calendar_id", event.calendarId.longValue()).putExtra("event_id", event.rowId.longValue())).setup().get();
        // Same two gallery entries, picked through the comment editor's photo button.
        Gallery.pick(comment, R.id.photo, 0);
        Gallery.pick(comment, R.id.photo, 1);
        waitFor(() -> photosShown(layOut(comment).getWindow().getDecorView()) == 2);
        assertEquals(2, photosShown(comment.getWindow().getDecorView()));
    }

    /**
     * The comment editor's Add → Rating opens its dialog (title, OK, Cancel); a tap on the fourth star and OK show four
     * stars in the editor; the saved comment shows four of five stars on the event's detail, which a tap leaves as they are.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRatingTappedInItsDialogShowsInTheCommentEditorAndOnTheDetail() throws Exception {
        // Comments live on the calendar server: a signed-in user's event, synced.
        ScreenSteps.freshInstall();
        // Stopped in finally, together with freshInstall, so the sign-in does not carry into other
        // tests.
        replacement.Servers.start();
        try {
            ScreenSteps.signIn("me", "secret");
            // A condition that is true at once.
            ScreenSteps.runSyncJobs(() -> true);
            QuatefenContract.Event event = createThroughEditor("Brunch");
            // A manual sync sends the new event; the wait below lasts until it has a _sync_id.
            com.quatefen.open.sync.QuatefenSyncLauncher.startManualSync(RuntimeEnvironment.getApplication());
            ScreenSteps.runSyncJobs(() -> ScreenSteps.column(QuatefenContract.Event.class, "_sync_id", "title=?", "Brunch") != null);
            FragmentActivity comment = Robolectric.buildActivity(CommentEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentEditActivity.class)
                    .putExtra("calendar_id", event.calendarId.longValue()).putExtra("event_id", event.rowId.longValue())).setup().get();
            // Picks rating in the Add dialog; shownDialog then returns the dialog now under the
            // "dialog" tag.
            openDialog(comment, R.id.add).findViewById(R.id.rating).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View dialog = shownDialog(comment);
            // Exactly these shown texts: the title and the two buttons, nothing else.
            assertEquals("Rating\nOK\nCancel\n", texts(dialog));
            View stars = dialog.findViewById(R.id.rating);
            int[] at = new int[2];
            stars.getLocationInWindow(at);
            // Width of the stars alone, without the bar's padding.
            int starsWidth = stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight();
            // The bar takes its five stars' width, not the buttons' (stretched, it draws more stars than five).
            assertTrue(stars.getWidth() < dialog.findViewById(R.id.ok).getWidth());
            // 3.75 fifths of the stars' width lies inside the fourth star. For a width of 200, x =
            // 150, within that star's span from 120 to 160.
            com.quatefen.open.MainScreenJoinsTest.tap(dialog, at[0] + stars.getPaddingLeft() + starsWidth * 3.75f / 5, at[1] + stars.getHeight() / 2f);
            dialog.findViewById(R.id.ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.widget.RatingBar shown = comment.findViewById(R.id.rating);
            assertEquals(View.VISIBLE, shown.getVisibility());
            // Exactly 4: the tap picks a whole star.
            assertEquals(4f, shown.getRating(), 0f);
            // The bar in the editor is narrower than the Add button's width.
            assertTrue(shown.getWidth() < comment.findViewById(R.id.add).getWidth());
            ((EditText) comment.findViewById(R.id.contents_container).findViewWithTag(calendar2.TagKeys.editText)).setText("Tasty");
            comment.findViewById(R.id.create).performClick();
            waitFor(comment::isFinishing);
            Activity detail = openDetail(event);
            // The list inside the sticky-header view, whose rows the test scrolls.
            android.widget.ListView list = ((com.quatefen.open.widget.JStickyHeaderListView) detail.findViewById(R.id.list)).getWrappedList();
            waitFor(() -> {
                // Scrolls to the last row and lays out again on each try, until the comment's
                // rating bar has been created.
                list.setSelection(list.getCount() - 1);
                layOut(detail);
                return list.findViewById(R.id.rating) != null;
            });
            android.widget.RatingBar listed = list.findViewById(R.id.rating);
            assertEquals(4f, listed.getRating(), 0f);
            // Five stars in all, of which four are set.
            assertEquals(5, listed.getNumStars());
            // Five stars' width, not the row's (stretched, it drew ten).
            assertTrue(listed.getWidth() < ((View) listed.getParent()).getWidth());
            listed.getLocationInWindow(at);
            // A tap a tenth of the way in, on the first star, must leave the rating at 4.
            com.quatefen.open.MainScreenJoinsTest.tap(detail.getWindow().getDecorView(), at[0] + listed.getWidth() / 10f, at[1] + listed.getHeight() / 2f);
            assertEquals(4f, listed.getRating(), 0f);
        } finally {
            replacement.Servers.stop();
            ScreenSteps.freshInstall();
        }
    }

    /** The first photo of the editor's contents under view. */
    private static View photoContent(View view) {
        // Stops as soon as the view itself is a photo content view; otherwise it returns the first
        // match found depth-first, or null.
        for (int i = 0; !(view instanceof QuatefenPhotoContentView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = photoContent(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof QuatefenPhotoContentView ? view : null;
    }

    /** A photo picked in the editor and tapped opens its edit dialog; its crop is kept and the saved event's detail shows it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTappedPhotoIsCroppedAndShownOnTheDetail() throws Exception {
        settleProviders();
        Gallery.holding(60, 40);
        Application app = RuntimeEnvironment.getApplication();
        // Binding to ImageService is answered by a service set up in this process, for the crop
        // screen.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ImageService.class),
                Robolectric.setupService(ImageService.class).onBind(new Intent(IImageService.class.getName())));
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, new Intent(app, EventEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Hike");
        Gallery.pick(editor, R.id.photo, 0);
        waitFor(() -> photosShown(layOut(editor).getWindow().getDecorView()) == 1);
        photoContent(editor.getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo's edit dialog, found under the "dialog" tag.
        View edit = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        edit.findViewById(R.id.trimming).performClick();
        // Robolectric records the crop request instead of launching it; the test builds
        // PhotoCropActivity from that intent.
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(PhotoCropActivity.class, crop).setup().get();
        waitFor(() -> ((ImageView) cropper.findViewById(com.edmodo.cropper.R.id.ImageView_image)).getDrawable() != null);
        cropper.findViewById(R.id.setting).performClick();
        waitFor(cropper::isFinishing);
        // The crop's result code and intent go back to the editor as the answer to its request.
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The edit dialog's setting button confirms the crop and closes the dialog.
        edit.findViewById(R.id.setting).performClick();
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        // The editor's photo is now the crop, saved in the event's cache file.
        QuatefenPhotoContentView photo = (QuatefenPhotoContentView) photoContent(editor.getWindow().getDecorView());
        // The photo's local uri must be the file: uri of the cache file that ContentStorage gives
        // for ids 0 and 0 and the photo's content id.
        assertEquals(Uri.fromFile(ContentStorage.getEventCacheFile(editor, 0L, 0L, photo.getContentId())).toString(), photo.getLocalUri());
        editor.findViewById(R.id.create).performClick();
        waitFor(editor::isFinishing);
        Activity detail = openDetail(find(editor, "Hike"));
        waitFor(() -> photosShown(layOut(detail).findViewById(R.id.list)) == 1);
        // Exactly one photo shows on the detail.
        assertEquals(1, photosShown(detail.findViewById(R.id.list)));
    }

    /** A photo that the sync stored on the storage server shows on the event's detail on another device (a new install). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStoredPhotoShowsOnTheDetailOnAnotherDevice() throws Exception {
        // Stopped in finally, followed by freshInstall, so the sign-in and the synced data do not
        // carry over.
        replacement.Servers.start();
        try {
            ScreenSteps.signIn("me", "secret");
            Gallery.holding(40, 30);
            FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
            ((EditText) editor.findViewById(R.id.title)).setText("Pier");
            Gallery.pick(editor, R.id.photo, 0);
            editor.findViewById(R.id.create).performClick();
            waitFor(editor::isFinishing);
            // Runs sync jobs until no EventContent row has local_dirty=1.
            ScreenSteps.runSyncJobs(() -> ScreenSteps.row(QuatefenContract.EventContent.class, "local_dirty=?", "1") == null);
            // The next sync sends the event with its stored photo's address; then another device signs in.
            ScreenSteps.runSyncJobs(() -> true);
            // Clears local data before signing in again, acting as another device.
            ScreenSteps.freshInstall();
            ScreenSteps.signIn("me", "secret");
            // Waits for the event and for any content row (_id>0) to arrive from the server.
            ScreenSteps.runSyncJobs(() -> find(editor, "Pier") != null && ScreenSteps.row(QuatefenContract.EventContent.class, "_id>?", "0") != null);
            Activity detail = openDetail(find(editor, "Pier"));
            waitFor(() -> photosShown(layOut(detail).findViewById(R.id.list)) == 1);
            assertEquals(1, photosShown(detail.findViewById(R.id.list)));
        } finally {
            replacement.Servers.stop();
            ScreenSteps.freshInstall();
        }
    }

    /** An end date early in the month after a begin on the previous month's last day keeps that begin. */
    @Test
    public void anEndInTheNextMonthKeepsABeginOnTheMonthsLastDay() throws Exception {
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Conference");
        EventEditFragment fragment = (EventEditFragment) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        // Months count from 1 here: 31 January, then 1 February, are one Julian day apart, as the
        // assertion checks.
        fragment.onDateSelected(R.id.begin_date, 2027, 1, 31);
        fragment.onDateSelected(R.id.end_date, 2027, 2, 1);
        editor.findViewById(R.id.create).performClick();
        waitFor(() -> find(editor, "Conference") != null);
        QuatefenContract.Event event = find(editor, "Conference");
        // The end is exactly the day after the begin, so the begin was not moved.
        assertEquals(Integer.valueOf(event.beginDay + 1), event.endDay);
    }

    /** A yearly rule every 2 years, opened again in the repeat dialog and confirmed, is saved still every 2 years. */
    @Test
    public void aReopenedYearlyRuleKeepsItsInterval() throws Exception {
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Reunion");
        View repeat = openDialog(editor, R.id.repeat_detail);
        JOptionButton interval = repeat.findViewById(R.id.interval);
        interval.showPromptDialog();
        // Picks item 1 of the interval prompt's list; the assertion below expects it to give
        // INTERVAL=2.
        interval.onClick(ShadowDialog.getLatestDialog(), 1);
        repeat.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopened and confirmed without changes; the rule must keep its interval.
        openDialog(editor, R.id.repeat_detail).findViewById(R.id.ok).performClick();
        editor.findViewById(R.id.create).performClick();
        waitFor(() -> find(editor, "Reunion") != null);
        String rule = find(editor, "Reunion").recurrence;
        // A yearly rule that still contains INTERVAL=2.
        assertTrue(rule, rule.startsWith("FREQ=YEARLY") && rule.contains("INTERVAL=2"));
    }
}
