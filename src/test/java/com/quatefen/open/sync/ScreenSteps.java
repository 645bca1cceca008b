package com.quatefen.open.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.calendars.CalendarEditActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.providers.InternalProvider;
import com.quatefen.open.providers.SyncProvider;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_provider.FreshProvider;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.dao.BaseModel;
import app.dao.provider.DaoManager;
import app.util.BuildConfigReader;
import db.CalendarType;

/** What the tests do on the app's screens as a user does, and their waits for the work it starts. */
public final class ScreenSteps {

    private ScreenSteps() {
    }

    /** Runs the main looper until done, for ten seconds at the most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view under view that shows exactly this text, null when there is none. */
    public static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The app's data as a new install has it: a new database under its providers. */
    public static void freshInstall() throws Exception {
        RuntimeEnvironment.getApplication().deleteDatabase("quatefen2.db");
        FreshProvider.start();
        ProviderInfo info = new ProviderInfo();
        info.authority = BuildConfigReader.providerAuthority;
        Robolectric.buildContentProvider(SyncProvider.class).create(info);
        // The cache provider too: one that a thread of an earlier test created between two tests
        // is left without a context.
        info = new ProviderInfo();
        info.authority = InternalContract.AUTHORITY;
        Robolectric.buildContentProvider(InternalProvider.class).create(info);
    }

    /** Signs in from the cloud setting screen with the user and password; the screen once it closes or alerts. */
    public static FragmentActivity signIn(String user, String password) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.id)).setText(user);
        ((EditText) activity.findViewById(R.id.pass)).setText(password);
        activity.findViewById(R.id.ok).performClick();
        waitFor(() -> activity.isFinishing() || alert(activity) != null);
        return activity;
    }

    /** The texts of the alert that the screen shows, null when it shows none. */
    public static String alert(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof JAlertDialogFragment && ((JAlertDialogFragment) fragment).getDialog() != null) {
                return texts(((JAlertDialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
        return null;
    }

    /** The texts under the view, a line each. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Runs the sync service's jobs as the system does, from the first that is scheduled, until done. */
    public static void runSyncJobs(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        boolean[] ran = {false};
        waitFor(() -> {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getService().getClassName().equals(QuatefenSyncManagerService.class.getName())) {
                    scheduler.cancel(job.getId());
                    Robolectric.setupService(QuatefenSyncManagerService.class).handleJob(new JobParameters(null, null, job.getId(),
                            job.getExtras(), null, null, 0, false, false, false, null, null, null), null);
                    ran[0] = true;
                }
            }
            return ran[0] && done.getAsBoolean();
        });
    }

    /** Creates a calendar in the calendar editor; its row id. */
    public static Long calendar(String name) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(CalendarEditActivity.class, new Intent(app, CalendarEditActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.calendar_name)).setText(name);
        activity.findViewById(R.id.create).performClick();
        waitFor(() -> row(QuatefenContract.Calendar.class, "name=?", name) != null);
        return row(QuatefenContract.Calendar.class, "name=?", name);
    }

    /** Saves an event in the calendar with the quick editor. */
    public static void event(Long calendar, String title) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, NewEditActivity.class).putExtra("calendar_id", new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendar));
        Activity activity = Robolectric.buildActivity(NewEditActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        activity.findViewById(R.id.create).performClick();
        waitFor(() -> row(QuatefenContract.Event.class, "title=?", title) != null);
    }

    /** The row id of the first row of the type where the selection (one ? for value) holds, null when none. */
    public static Long row(Class<? extends BaseModel<?>> type, String where, String value) {
        String id = column(type, "_id", where, value);
        return id == null ? null : Long.valueOf(id);
    }

    /** A column of the first row of the type where the selection holds, null when none. */
    public static String column(Class<? extends BaseModel<?>> type, String column, String where, String value) {
        try (Cursor c = DaoManager.getDao(type).queryCursorDefault(RuntimeEnvironment.getApplication(), where, new String[] {value}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /**
     * Loads the NIO buffer classes before the native graphics' first decodes: those look them up at
     * once on the image loader's threads, which aborts the JVM ("Class not found: java/nio/...").
     */
    public static void loadNioBuffers() throws ClassNotFoundException {
        for (String buffer : new String[] {"Char", "Short", "Int", "Long", "Float", "Double"}) {
            Class.forName("java.nio." + buffer + "Buffer");
        }
    }
}
