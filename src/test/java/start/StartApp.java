package start;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.MainFragment;
import com.quatefen.open.TermsOfUseActivity;
import com.quatefen.open.sync.QuatefenSyncManagerService;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command: does the host's part under Robolectric. The manifest's Application
 * is created by the runner; this starts the launcher activity (or -Dactivity=..., with -Daction=...
 * and -Dextras=key=value,...; -Dfirstrun=done goes through the first run first), drives it to
 * resumed, prints the screen's visible texts and writes
 * a PNG of the screen (-Dpng=..., target/screen.png by default). The replacement servers
 * (stubs/replacement) are started first, on the ports that are free.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The replacement servers, on the ports that are free, before the Application starts. */
	@BeforeClass
	public static void startServers() throws Exception {
		replacement.Servers.start();
		com.quatefen.open.sync.ScreenSteps.loadNioBuffers();
	}

	@Test
	public void start() throws Exception {
		if ("done".equals(System.getProperty("firstrun", ""))) {
			// A later start: the first run goes before it.
			firstRun();
		}
		Intent intent;
		String name = System.getProperty("activity", "");
		if (name.isEmpty()) {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
			if (intent == null) {
				throw new IllegalStateException("the manifest names no launcher activity yet");
			}
		} else {
			intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
		}
		String action = System.getProperty("action", "");
		if (!action.isEmpty()) {
			intent.setAction(action);
		}
		for (String pair : System.getProperty("extras", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		// An activity that finishes in onCreate is not resumed, as on a device.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		Activity activity = controller.get();
		// Views that draw off the main thread (the month view) post their result back to it.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(250);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		System.out.println("== " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png);
	}

	/**
	 * The first run as a user goes through it: the walkthrough's Next opens the terms, Agree there,
	 * Next on the pages, a gender, Finish. The host runs the sync service's jobs that the app
	 * schedules on the way (the holidays chosen on the spot page are downloaded by one).
	 */
	private static void firstRun() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(FragmentActivity.class), launcher).setup();
		FragmentActivity activity = controller.get();
		runJobs(activity, 1000);
		activity.findViewById(R.id.next).performClick();
		ShadowActivity.IntentForResult terms = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		Activity agreeing = Robolectric.buildActivity(TermsOfUseActivity.class, terms.intent).setup().get();
		agreeing.findViewById(R.id.agreement).performClick();
		Shadows.shadowOf(activity).receiveResult(terms.intent, Shadows.shadowOf(agreeing).getResultCode(), null);
		// Design, account and spot pages (the spot page loads and saves the holidays).
		for (int i = 0; i < 3; i++) {
			runJobs(activity, 2000);
			activity.findViewById(R.id.next).performClick();
		}
		runJobs(activity, 500);
		activity.findViewById(R.id.gender_none).performClick();
		runJobs(activity, 500);
		activity.findViewById(R.id.finish).performClick();
		for (int i = 0; i < 100 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment); i++) {
			runJobs(activity, 100);
		}
		runJobs(activity, 1000);
		controller.pause().stop().destroy();
	}

	private static QuatefenSyncManagerService syncService;

	/** Runs the main thread and, as the system does, the sync service's jobs, for about the given time. */
	private static void runJobs(Activity activity, long millis) throws InterruptedException {
		JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
		for (long waited = 0; waited < millis; waited += 50) {
			for (JobInfo job : scheduler.getAllPendingJobs()) {
				if (job.getService().getClassName().equals(QuatefenSyncManagerService.class.getName())) {
					scheduler.cancel(job.getId());
					if (syncService == null) {
						syncService = Robolectric.setupService(QuatefenSyncManagerService.class);
					}
					syncService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
							false, false, false, null, null, null));
				}
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// In the order they show, top to bottom: a day list's row holds its day's header after
			// the row's own views, and draws it above them.
			ViewGroup group = (ViewGroup) view;
			List<View> children = new ArrayList<>();
			for (int i = 0; i < group.getChildCount(); i++) {
				children.add(group.getChildAt(i));
			}
			children.sort(Comparator.comparingInt(View::getTop));
			for (View child : children) {
				printTexts(child);
			}
		}
	}
}
