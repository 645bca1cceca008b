package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: does the host's part under Robolectric. The manifest's Application
 * is created by the runner; this starts the launcher activity (or -Dactivity=..., with -Daction=...
 * and -Dextras=key=value,...; -Dfirstrun=done starts as after the first run), drives it to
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
	}

	@Test
	public void start() throws Exception {
		if ("done".equals(System.getProperty("firstrun", ""))) {
			// A later start: what the first run stored (the terms agreed to, the walkthrough ended).
			app.util.PrefUtils.putIntPref(RuntimeEnvironment.getApplication(), "com.quatefen.open.agreement_version", 6);
			app.prefs.GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", true);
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

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
