package app.dialog;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.sdk_ui.model.EventMark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.calendar.query.HistoryRepository;
import calendar.model.MarkerShape;

/** The event editor's mark dialog (the icon square's Mark). */
@RunWith(RobolectricTestRunner.class)
public class MarkEditFragmentTest {

    /** The dialog the editor shows (DialogHelper's tag). */
    private static View dialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
    }

    /** With a mark in the history, the dialog closed before its history is read closes cleanly when the read ends. */
    @Test
    public void theDialogClosedBeforeItsHistoryIsReadClosesCleanly() {
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        HistoryRepository.saveMarkHistory(editor, "A", MarkerShape.CIRCLE, new EventMark.ColorCode(), new EventMark.ColorArgb());
        // The background work waits until the dialog is closed.
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        editor.findViewById(R.id.icon).performClick();
        dialog(editor).findViewById(R.id.mark).performClick();
        dialog(editor).findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Runnable work : waiting) {
            work.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
