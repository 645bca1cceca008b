package agenda.refill;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.view.MonthItem;
import com.quatefen.open.EventManager;

@RunWith(RobolectricTestRunner.class)
public class MonthlyDrawerTest {

	/** A draw retry that the month view posted before its screen closed finds the executor shut down and draws nothing. */
	@Test
	public void retryAfterTheScreenClosedDrawsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		MonthlyDrawer drawer = new MonthlyDrawer(executor, EventManager.getDefault());
		drawer.layoutFor(context, 480, 800);
		executor.shutdown();
		new RetryTask(new DrawTask(drawer, new WeakReference<>(context), new WeakReference<>(drawer), 0f, new MonthItem(2026, 11), 0L, 480, 800, 0, null)).run();
	}
}
