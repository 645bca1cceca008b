package com.quatefen.open.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract;

@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /** Saves a new schedule through the quick editor, as the agenda's "+" does, and finds it in the store. */
    private static QuatefenContract.Event createThroughEditor(String title) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(NewEditActivity.class, new Intent(context, NewEditActivity.class))
                .setup().get();
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        activity.findViewById(R.id.create).performClick();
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("service_type", "quatefen").putExtra("id", event.rowId.longValue())
                .putExtra("selected_date", event.begin.longValue());
        Activity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.edit).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static QuatefenContract.Event find(Context context, String title) {
        TypedCursor<QuatefenContract.Event> cursor = DaoManager.getDao(QuatefenContract.Event.class)
                .queryTypedDefault(context, "title=?", new String[]{title}, null);
        try {
            return cursor.moveToNext() ? cursor.readEntity() : null;
        } finally {
            cursor.close();
        }
    }

    /** Creating, viewing and deleting: the quick editor saves, the detail screen opens it, its delete removes it. */
    @Test
    public void newEventIsSavedShownAndDeleted() throws Exception {
        QuatefenContract.Event event = createThroughEditor("Eye doctor");
        assertNotNull(event);
        Activity detail = openDetail(event);
        assertFalse(detail.isFinishing());
        detail.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> find(detail, "Eye doctor") == null);
        assertNull(find(detail, "Eye doctor"));
    }

    /** The detail's edit button opens the full editor; saving there renames that event (id other than its calendar's). */
    @Test
    public void detailEditRenamesTheEvent() throws Exception {
        createThroughEditor("Breakfast");
        QuatefenContract.Event event = createThroughEditor("Lunch");
        Activity detail = openDetail(event);
        detail.findViewById(R.id.edit).performClick();
        Activity editor = Robolectric.buildActivity(EventEditActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        EditText title = editor.findViewById(R.id.title);
        waitFor(() -> "Lunch".contentEquals(title.getText()));
        title.setText("Team lunch");
        editor.findViewById(R.id.edit).performClick();
        waitFor(() -> find(editor, "Team lunch") != null);
        assertEquals(event.rowId, find(editor, "Team lunch").rowId);
    }
}
