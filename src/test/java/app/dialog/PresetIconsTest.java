/*
 * Drives the event editor end to end to check that a preset icon picked in its dialog shows in
 * three places: the editor's icon square, the time view row beside the title, and the opened
 * detail screen. Native graphics mode makes drawing produce real pixels, which draws checks by
 * cropping the drawn root to a view's bounds and passing the crop to MarketFlowTest.shows. Each
 * stage waits with ScreenSteps.waitFor before asserting, and frame inside the condition draws a
 * fresh frame on every poll.
 */
package app.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.MainScreenJoinsTest;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.sdk_ui.model.PresetIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.market.ui.MarketFlowTest;
import app.prefs.GeneralPreferences;
import db.ViewType;

/** The icon picker's own presets (res/raw/preset_icons.xml), as the event editor's icon square offers them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetIconsTest {

    /** Whether the screen, drawn, shows a pixel of the colour where the view is. */
    private static boolean draws(View view, int colour) {
        // The whole root is drawn and then cropped, so the check sees whatever is on screen over
        // the view, not only the view's own drawing.
        View root = view.getRootView();
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        int[] at = new int[2];
        // The view's left and top in the window are the crop origin within the drawn root bitmap.
        view.getLocationInWindow(at);
        return MarketFlowTest.shows(Bitmap.createBitmap(drawn, at[0], at[1], view.getWidth(), view.getHeight()), colour);
    }

    /** Draws a frame of the screen; true. */
    private static boolean frame(View root) {
        try {
            // Returning true after drawing lets this call lead an && in a waitFor condition, so
            // each poll redraws before the rest is tested.
            MainActivityTest.drawFrames(root, 1);
        } catch (InterruptedException e) {
            // The checked interrupt is wrapped because the method is called inside lambda
            // conditions that cannot throw it.
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** A preset tapped in the picker is saved with the event, drawn beside its title in the time view and on its detail. */
    @Test
    public void aPresetPickedInTheEditorIsDrawnBesideTheTitleInTheTimeViewAndOnTheDetail() throws Exception {
        ScreenSteps.loadNioBuffers();
        ScreenSteps.freshInstall();
        Bitmap preset = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.preset_icon_red);
        // The colour searched for is the preset drawable's centre pixel, so no colour value is
        // written into the test.
        int red = preset.getPixel(preset.getWidth() / 2, preset.getHeight() / 2);
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Picnic");
        View root = editor.getWindow().getDecorView();
        // Two frames are drawn before the tap so that the icon square has been laid out when it is
        // tapped.
        MainActivityTest.drawFrames(root, 2);
        MainScreenJoinsTest.tap(root, editor.findViewById(R.id.icon));
        // The editor shows its picker under the "dialog" tag, which is looked up again on the next
        // line.
        ScreenSteps.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View picker = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
        // The default tab lists the presets: a tap on the red one.
        AdapterView<?> grid = picker.findViewById(R.id.grid);
        // Waits until the grid has created at least one child view.
        ScreenSteps.waitFor(() -> frame(picker) && grid.getChildCount() > 0);
        int at = -1;
        // Every item is scanned and the last index whose name ends in "/red" is kept; if none
        // matches, at stays -1 and the assertion below fails.
        for (int i = 0; i < grid.getCount(); i++) {
            at = ((PresetIcon) grid.getItemAtPosition(i)).name.endsWith("/red") ? i : at;
        }
        assertTrue(at >= 0);
        // Grid children exist only for visible items, so the adapter index is shifted by the first
        // visible position to find the child to tap.
        MainScreenJoinsTest.tap(picker, grid.getChildAt(at - grid.getFirstVisiblePosition()));
        // The editor's icon square draws it.
        ScreenSteps.waitFor(() -> frame(root) && draws(editor.findViewById(R.id.icon), red));
        assertTrue(draws(editor.findViewById(R.id.icon), red));
        // Create saves the event, and the main screen is launched only after the editor is
        // finishing.
        editor.findViewById(R.id.create).performClick();
        ScreenSteps.waitFor(editor::isFinishing);

        // The time view's row draws it left of the title.
        MainActivityTest.firstRunDone();
        // Stores the time view as the last used view kind, so the launched main screen opens on
        // it.
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
        FragmentActivity main = MainActivityTest.launch();
        View screen = main.getWindow().getDecorView();
        // find can return null on early polls; the null test comes first so that getParent is
        // called only on a found title.
        ScreenSteps.waitFor(() -> frame(screen) && ScreenSteps.find(screen, "Picnic") != null && draws(((View) ScreenSteps.find(screen, "Picnic").getParent()).findViewById(R.id.icon), red));
        View title = ScreenSteps.find(screen, "Picnic");
        View icon = ((View) title.getParent()).findViewById(R.id.icon);
        int[] iconAt = new int[2], titleAt = new int[2];
        icon.getLocationInWindow(iconAt);
        title.getLocationInWindow(titleAt);
        // The icon's right edge (left plus width) must be at or before the title's left edge,
        // which puts it left of the title.
        assertTrue(icon.isShown() && iconAt[0] + icon.getWidth() <= titleAt[0] && draws(icon, red));

        // A tap on the row opens the detail, which draws it too.
        MainScreenJoinsTest.tap(screen, title);
        MainActivityTest.drawFrames(screen, 1);
        // Robolectric records the started intent without opening the activity, so the test builds
        // the named class from that intent itself.
        Intent opened = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity detail = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup().get();
        // The detail's whole list is checked for the colour, without looking up which of its views
        // draws the icon.
        ScreenSteps.waitFor(() -> frame(detail.getWindow().getDecorView()) && draws(detail.findViewById(R.id.list), red));
        assertTrue(draws(detail.findViewById(R.id.list), red));
    }
}
