package lanmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quatefen.agenda.R;
import com.quatefen.open.MainActivity;
import com.quatefen.open.support.legacy.LanmeNiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportFinishReceiverTest {

    /** With the legacy app missing, an export asks for its update first. */
    @Test
    public void exportWithoutTheLegacyAppShowsTheUpdate() throws Exception {
        LanmeNiaActivity activity = Robolectric.buildActivity(LanmeNiaActivity.class).setup().get();
        for (int i = 0; i < 200 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LanmeNiaUpdateFragment); i++) {
            // the status loads in the background; the kinds it leaves checked enable the export
            if (i == 50) activity.findViewById(R.id.exec).performClick();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LanmeNiaUpdateFragment);
    }

    /** The legacy app's finish broadcast reopens the main screen with the imported id. */
    @Test
    public void finishBroadcastOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        new ExportFinishReceiver().onReceive(app, new Intent("jp.co.johospace.quatefen.action.response.finish").putExtra("extra_quatefen_id", "q1"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("q1", started.getStringExtra("extra_quatefen_id"));
    }
}
