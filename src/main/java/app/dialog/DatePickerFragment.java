/*
 * Shows a calendar date picker and reports the chosen date, with a caller-supplied request code,
 * to the target fragment. The starting date comes from the arguments with a 1-based month, or
 * defaults to the current time. A two-thread executor created in onCreate is passed to the picker
 * dialog and shut down in onDestroy, so onCreate must run before onCreateDialog. The request code
 * and the date currently on screen are written to instance state.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.LocaleUtils;
import app.util.TzDateTime;
import app.prefs.ThemePreferences;
import calendar.picker.CalendarDatePickerDialog;
import com.quatefen.open.EventManager;
import db.WeekDay;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DatePickerFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener {
	public interface DatePickerListener {
		void onDateSelected(int requestCode, int year, int month, int date);
	}

	/**
	 * Names the executor's threads and tags their log output.
	 */
	private final String tag = getClass().getSimpleName();
	private ExecutorService executor;
	/**
	 * Stays -1 when no request code was supplied.
	 */
	private int requestCode = -1;

	/** ターゲットフラグメントのリクエストコード */
	private static final int REQUEST_TARGET_FRAGMENT_ID = 0;

	/**
	 * The date is stored only when all three parts are non-null, otherwise the picker opens on
	 * today; the month is 1-based, for example 12 for December.
	 */
	public static DatePickerFragment newDatePickerFragment(Fragment f, int requestCode, String title, Integer year, Integer month, Integer date) {
		Bundle args = new Bundle();
		args.putInt("request_code", requestCode);
		args.putString("title", title);
		if(year != null && month != null && date != null) {
			args.putInt("arg_year", year);
			args.putInt("arg_month", month);
			args.putInt("arg_day", date);
		}
		DatePickerFragment fragment = new DatePickerFragment();
		fragment.setTargetFragment(f, REQUEST_TARGET_FRAGMENT_ID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("request_code", this.requestCode);

		Dialog dlg = this.getDialog();
		if(dlg instanceof DatePickerDialog) {
			DatePicker picker = ((DatePickerDialog)dlg).getDatePicker();
			if(picker != null) {
				outState.putInt("arg_year", picker.getYear());
				// DatePicker months are 0-based, so March is 2 here and is saved as 3, matching
				// the 1-based argument convention.
				outState.putInt("arg_month", picker.getMonth() + 1);
				outState.putInt("arg_day", picker.getDayOfMonth());
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = this.getArguments();

		TzDateTime time = new TzDateTime();
		time.setNow();
		// All three keys are required; if any is missing, the setNow value stays in place.
		if(args != null && args.containsKey("arg_year") && args.containsKey("arg_month") && args.containsKey("arg_day")) {
			// The stored month is decremented to 0-based, so an argument of 3 becomes 2.
			time.setDateTime(0, 0, 0, args.getInt("arg_day"), args.getInt("arg_month") - 1, args.getInt("arg_year"));
			time.computeMillis(false);
		}

		// The week start comes from the "start_day_of_week" theme preference, falling back to the
		// locale's week start.
		final Dialog dialog = new CalendarDatePickerDialog(
				this.getActivity(),
				this,
				EventManager.getDefault().getQueryEngine(),
				executor,
				time.year,
				time.month,
				time.day,
				WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(this.getActivity()).value()))
		);

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		if(savedInstanceState != null) {
			// Saved state takes precedence over arguments; either source falls back to -1 when the
			// key is absent.
			requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
		} else if(args != null) {
			requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The threads are named "<tag>:drawDatePicker", and their uncaught exceptions are logged
		// only in debug builds.
		executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, tag + ":drawDatePicker");
				thread.setPriority(Thread.NORM_PRIORITY);
				thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						if(BuildConfigReader.debug) {
							Log.e(tag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), e);
						}
					}
				});
				AppUtils.installHandler(thread);
				return thread;
			}
		});
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int date) {
		// Only the target fragment is notified; unlike the other dialogs, there is no fallback to
		// the activity. The month is converted back to 1-based before delivery.
		Fragment ft = this.getTargetFragment();
		if(ft instanceof DatePickerListener) {
			// トリガーフラグメントに通知
			((DatePickerListener)ft).onDateSelected(requestCode, year, (month + 1), date);
		} else {
			throw new IllegalStateException("OnDatePickerDialogListener is not implemented in fragment.");
		}
		// ダイアログを終了
		this.onDismiss(this.getDialog());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// awaitTermination with a zero timeout returns at once, so any task still running is
		// interrupted by shutdownNow rather than waited for.
		executor.shutdown();
		try {
			if (!executor.awaitTermination(0, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			// An interrupted wait also forces an immediate shutdown.
			executor.shutdownNow();
		}
	}
}
