/*
 * Shows the final walkthrough page, whose single button records completion and prepares the
 * calendar sets before the walkthrough ends. onClick guards against repeated taps with the
 * finishing flag, sends the tutorial_complete events and starts initCalendarSets. That task works
 * off the main thread: it switches the stored refill setting to FILTER page mode, sets the
 * visibility of each calendar under the main calendar id, adds calendars from CalendarQueries when
 * calendar access is granted, then applies the calendar state. When the task finishes, it asks the
 * target fragment or the activity to refresh, or finishes the activity if neither can.
 */
package app.walkthrough;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JButton;

import agenda.refill.BaseTimeviewFragment;
import agreement.DialogAsyncTask;
import app.analytics.AnalyticsHelper;
import app.analytics.FlurryTracker;
import app.base.BaseFragment2;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.gcal.CalendarQueries;
import app.prefs.GeneralPreferences;
import calendarsync.CalendarEventUtils;
import app.util.BuildConfigReader;
import db.ContentProviderType;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Navigation answers are fixed: this is the last page, Next and skipping are off, and canGoBack
 * follows isLastPage, so it returns true.
 */
public class FinishPageFragment extends BaseFragment2 implements NavigationControl, StepValidator, View.OnClickListener {

	private static final String TAG = FinishPageFragment.class.getSimpleName();

	public static FinishPageFragment newInstance() {
		Bundle args = new Bundle();
		FinishPageFragment fragment = new FinishPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private JButton finishButton;

	/**
	 * Set on the first finish tap and never cleared, so the finish work runs at most once per
	 * instance.
	 */
	private boolean finishing;

	@Override
	public boolean canSkip() {
		return isAnswered();
	}

	@Override
	public boolean isLastPage() {
		return true;
	}

	@Override
	public boolean canGoBack() {
		return isLastPage();
	}

	@Override
	public boolean isBackAllowed() {
		return false;
	}

	@Override
	public boolean isAnswered() {
		return false;
	}

	@Override
	public boolean isNextEnabled() {
		return isBackAllowed();
	}

	@Override
	public void onClick(View view) {
		// A null view maps to -1, which matches no id, so the click is ignored.
		int id = view==null? -1 : view.getId();
		// The check outside the lock lets later taps return cheaply, and the second check inside
		// the lock lets only one caller set finishing and go on.
		if(id== R.id.finish && !finishing) {
			synchronized (this) {
				if(finishing) {
					return;
				}
				finishing = true;
			}

			// アナリティクス送信
			FlurryTracker.getInstance().sendEvent("tutorial_complete");
			AnalyticsHelper.getInstance().sendCategoryEvent("tutorial_complete");

			// 初期化する
			initCalendarSets();
		}
	}

	/**
	 * カレンダーセットを初期化する
	 */
	private void initCalendarSets() {
		// The target fragment is held weakly so the task does not keep it alive; by the time
		// onPostExecute runs, ref.get() may return null.
		final WeakReference<Fragment> ref = new WeakReference<Fragment>(getTargetFragment());
		new DialogAsyncTask<Void, Void, Void>(getActivity(), this) {
			@Override
			protected Void doInBackground(Void... params) {
				final QuatefenApplication app = QuatefenApplication.getInstance();

				// カレンダー表示設定
				TimeviewRefillSetting setting = new TimeviewRefillSetting();
				// The setting is loaded, one field is changed and it is saved again, so the other
				// stored refill values keep what they had.
				GeneralPreferences.getInstance().loadRefillSetting(setting);
				setting.pageSelectMode = BaseTimeviewFragment.PageSelectMode.FILTER.value();
				GeneralPreferences.getInstance().saveRefillSetting(setting);

				try {
					final CalendarId main = GeneralPreferences.getInstance().getMainCalendarId();
					CalendarId strayCalendarId;
					// Holds the sync calendar ids returned by queryStrayCalendars for the WEATHER
					// provider, and calendars whose syncId is in this set are hidden below.
					final Set<String> strays = new HashSet<>();
					TypedCursor<QuatefenContract.StrayCalendar> strayCursor = CalendarQuery.queryStrayCalendars(app, ContentProviderType.WEATHER);
					if(strayCursor!=null) {
						try {
							QuatefenContract.StrayCalendar strayCalendar = new QuatefenContract.StrayCalendar();
							while(strayCursor.moveToNext()) {
								strayCursor.bindEntity(strayCalendar);
								strays.add(strayCalendar.syncCalendarId);
							}
						} finally {
							// The cursor is closed in finally, so it is released even if binding a
							// row throws.
							strayCursor.close();
						}
					}

					// カレンダーセットの表示状態の更新
					CalendarDao calendarDao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
					QuatefenContract.Calendar calendar;

					TypedCursor<QuatefenContract.Calendar> cursor = null;
					try {
						calendar = new QuatefenContract.Calendar();
						// Each calendar from the default query is shown unless its syncId is among
						// the strays; for example, with strays {a}, a calendar with syncId a gets
						// visible false and one with syncId b gets true.
						cursor = calendarDao.queryTypedDefault(app, null, null, null);
						while(cursor!=null && cursor.moveToNext()) {
							cursor.bindEntity(calendar);
							strayCalendarId = new CalendarId(calendar);

							boolean visible = false;
							if(!strays.contains(calendar.syncId)) {
								visible = true;
							}

							CalendarSetHelper.updateSubSetVisibility(app, main, strayCalendarId, null, visible);
						}
					} finally {
						if(cursor!=null && !cursor.isClosed()) {
							cursor.close();
						}
					}

					// READ_CALENDAR and WRITE_CALENDAR must both be granted and isLoggedIn must be
					// true; otherwise no visibility update is made for these calendars.
					if((ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) || !CalendarEventUtils.isLoggedIn()) {
						// 権限がないかログインしていない場合はGoogleカレンダーをスキップ
					} else {
						// Googleカレンダー
						TypedCursor<GcalContract.Calendar> gcalCursor = null;
						try {
							GcalContract.Calendar gcalCalendar = new GcalContract.Calendar();
							gcalCursor = CalendarQueries.queryCalendarsByName(app);
							while(gcalCursor!=null && gcalCursor.moveToNext()) {
								gcalCursor.bindEntity(gcalCalendar);
								strayCalendarId = new CalendarId(gcalCalendar);
								// Every calendar from this query is made visible, without checking
								// it against the strays.
								CalendarSetHelper.updateSubSetVisibility(app, main, strayCalendarId, null, true);
							}
						} finally {
							if(gcalCursor!=null && !gcalCursor.isClosed()) {
								gcalCursor.close();
							}
						}
					}

					// カレンダーセットの状態を有効にする
					QuatefenApplication.getInstance().applyCalendarState(main);

				} catch (Throwable th) {
					// Any failure in the calendar work is logged only in debug builds; the task
					// still returns normally, so onPostExecute runs either way.
					if (BuildConfigReader.debug) {
						Log.d(TAG, "Failed to initialized calendar sets.", th);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				// The target fragment takes precedence over the activity, the activity is finished
				// only when neither is Reloadable, and nothing happens if getActivity() returns
				// null.
				Fragment fragment = ref.get();
				Activity activity = getActivity();

				// 親フラグメントがいてリロード可能な場合
				if(fragment instanceof WalkthroughFragment.Reloadable) {
					((WalkthroughFragment.Reloadable)fragment).refresh();

				// 親アクテビティがいてリロード可能な場合
				} else	if(activity instanceof WalkthroughFragment.Reloadable) {
					((WalkthroughFragment.Reloadable)activity).refresh();

				// アクテビティがいる場合は閉じる
				} else if(activity!=null) {
					// アクティビティ削除
					activity.finish();
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_walkthrough_finish, container, false);
		getArguments();

		finishButton = (JButton)view.findViewById(R.id.finish);
		// This fragment handles the click itself, and onClick filters on R.id.finish.
		finishButton.setOnClickListener(this);

		// Any cached bitmap for the finish image is removed before the resource is set, so the
		// image is loaded again from the drawable.
		FileBitmapCache.getInstance().removeCache(getActivity(), ImageSource.QUATEFEN_RES, new ImageSource.ResourceImageKey(R.drawable.walkthrough_finish));
		((FitImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.walkthrough_finish);

		return view;
	}

}
