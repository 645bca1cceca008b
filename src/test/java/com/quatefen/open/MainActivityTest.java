package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.action.ActionRequest;
import app.calendar.view.CalendarItem;
import app.prefs.GeneralPreferences;
import app.util.PrefUtils;
import app.walkthrough.WalkthroughFragment;
import app.settings.ToolbarAction;
import com.quatefen.agenda.R;
import com.quatefen.open.view.sidemenu.SidemenuView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.view.SelectionHost;
import db.ViewType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		// The kind shown last lives on in the app's singletons; later tests start on the time view.
		GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", ViewType.TIMEVIEW.value());
	}

	/** Starts the launcher activity as the host does. */
	public static FragmentActivity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (FragmentActivity) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** What the first run leaves: the terms agreed to and the walkthrough done. */
	public static void firstRunDone() {
		PrefUtils.putIntPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.agreement_version", 6);
		GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", true);
	}

	@Test
	public void firstRunRunsToItsEndAndASecondStartGoesStraightToTheMainScreen() throws Exception {
		GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", false);
		FragmentActivity activity = launch();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WalkthroughFragment);
		// The first page asks for the terms; agreeing moves on to the design page.
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(terms.getBooleanExtra("extra_startup", false));
		shadowOf(activity).receiveResult(terms, 2, null);
		ShadowLooper.idleMainLooper();
		// Design, account and spot pages go on with Next; the gender page with a choice.
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.next).performClick();
			ShadowLooper.idleMainLooper();
		}
		activity.findViewById(R.id.gender_none).performClick();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.finish).performClick();
		for (int i = 0; i < 100 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
		assertEquals(6, PrefUtils.getIntPref(activity, "com.quatefen.open.agreement_version", 0));

		// A second start shows the main screen and asks for nothing.
		FragmentActivity second = launch();
		assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void aLaterStartAsksForNewerTermsWhereNeededAndCloses() throws Exception {
		// Agreed to version 5 before the current terms (6), which Japan must agree to again.
		firstRunDone();
		PrefUtils.putIntPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.agreement_version", 5);
		FragmentActivity activity = launch();
		Intent terms = shadowOf(activity).getNextStartedActivity();
		assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
		shadowOf(activity).receiveResult(terms, 3, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherShowsThisMonthAndOpensSideMenu() throws Exception {
		firstRunDone();
		FragmentActivity activity = launch();
		MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

		// The month refill, as the time view's and the side menu's SWITCH_REFILL items ask for it.
		main.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		View calendar = root.findViewById(R.id.refill_view);
		calendar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
		CalendarItem shown = ((SelectionHost) calendar).getRefill().getSelectedItem();
		Calendar now = Calendar.getInstance();
		assertEquals(ViewType.MONTHLY, main.getViewType());
		assertEquals(now.get(Calendar.YEAR), shown.getYear());
		assertEquals(now.get(Calendar.MONTH), shown.getMonth());

		// The main toolbar's calendar button opens the side menu.
		ViewGroup toolbar = root.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			JToolbarButton button = (JToolbarButton) toolbar.getChildAt(i);
			if (ToolbarAction.CALENDAR == ToolbarAction.valueOfSelf(button.getToolbarInfo().itemKey)) {
				button.performClick();
			}
		}
		for (int i = 0; i < 20; i++) {
			// The drawer slides in frame by frame as the screen is drawn.
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
		}
		assertTrue(((SidemenuView) root.findViewById(R.id.sidemenu)).hasVisibleMenu());
	}
}
