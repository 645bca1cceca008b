/*
 * Shows a form for quickly creating a calendar entry with a title, a date, start and end times,
 * to-do and important flags, and a local calendar. onCreateView binds the widgets, sets the start
 * to today, and then restores saved state or fills the form from its arguments (an existing event,
 * or a kind plus a start instant). Picker and calendar-select callbacks change the shared
 * beginTime, endTime and calendarId fields, and they keep the start from falling after the end.
 * Create validates the event built by buildEvent and saves it on a background task. The event,
 * task and diary buttons instead pass the built event to EventEditActivity and close the current
 * activity.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JTextView;

import app.dialog.DatePickerFragment;
import app.dialog.TimePickerDialogFragment;
import app.theme.ThemeManager;
import app.astro.DialogHelper;
import app.calendar.query.CalendarQuery;
import app.calendar.query.EventPersistence;
import app.calendar.query.HistoryRepository;
import agreement.AppUtils;
import agreement.DefaultCalendarHelper;
import calendar.model.EventKind;
import calendar.model.EventSource;
import types.TextField;
import db.CalendarSystem;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * イベント新規登録ダイアログ
 */
public class EventNewEditFragment extends EventTimeEditor implements View.OnClickListener, View.OnKeyListener,
		TimePickerDialogFragment.TimeEditListener, DatePickerFragment.DatePickerListener,
		CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener,
		CalendarSelectDialogFragment.OnGoogleCalendarSelectListener,
		JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener {
	/**
	 * Used only to log a failed save in debug builds.
	 */
	private static final String TAG = EventNewEditFragment.class.getSimpleName();

	/** カレンダーID */
	private CalendarId calendarId;
	/** カレンダー */
	private ViewCalendar viewCalendar;
	/** イベント種類 */
	private EventKind eventKind;
	/** 編集対象イベント */
	private ViewEvent baseEvent;
	/** 開始日時 */
	private ViewTime beginTime;
	/** 終了日時 */
	private ViewTime endTime;
	/** GUI: 見出しラベル */
	private JTextView headerTitleView;
	/** GUI: カレンダーラベル */
	private JTextView calendarNameView;
	/** GUI: カレンダーボタン */
	private JButton calendarSelectButton;
	/** GUI: 日付ボタン */
	private JButton dateButton;
	/** GUI: 開始時刻ボタン */
	private JButton timeButton;
	/** GUI: 終了時刻ボタン */
	private JButton timeEndButton;
	/** GUI: タイトル入力 */
	private EditText titleEdit;
	/** GUI: 「To Do」チェックボックス */
	private JCheckBox todoCheckBox;
	/** GUI: 「重要」チェックボックス */
	private JCheckBox importantCheckBox;
	/** GUI: 作成ボタン */
	private JButton createButton;
	/** GUI: 「予定」ボタン */
	private JButton eventButton;
	/** GUI: 「タスク」ボタン */
	private JButton taskButton;
	/** GUI: 「日記」ボタン */
	private JButton diaryButton;

	/**
	 * 日付と時刻をコピーする
	 */
	private void copyTime(ViewTime from, ViewTime to) {
		// Copies year, month, day and minutes only, so the target keeps its own timezone value.
		to.year = from.year;
		to.month = from.month;
		to.day = from.day;
		to.minutes = from.minutes;
	}

	/**
	 * 開始日時が終了日時より後かどうかを返す
	 */
	private boolean isStartAfterEnd(ViewTime begin, ViewTime end) {
		// TODO: タイムゾーンや、オールデイまたをぎり処理しないと
		int beginMinutes = begin.minutes == null ? 0 : begin.minutes;
		// A missing start time counts as minute 0 and a missing end time as minute 1439
		// (23*60+59), so a side with no time never counts as later on the same day.
		int endMinutes = end.minutes == null ? 1439 : end.minutes;
		// Compares year, then month, then day; the minutes decide only when all three are equal.
		// For example, with both on the same day, a start at 600 and an end at 540 give cmp 0 and
		// 600 > 540, so the result is true.
		int cmp = Integer.compare(begin.year, end.year);
		if (cmp == 0) {
			cmp = Integer.compare(begin.month, end.month);
		}
		if (cmp == 0) {
			cmp = Integer.compare(begin.day, end.day);
		}
		return cmp > 0 || (cmp == 0 && beginMinutes > endMinutes);
	}

	/***********************************************
	 * Public Methods
	 ***********************************************/
	public static EventNewEditFragment newInstanceWithEvent(CalendarId calendarId, ViewEvent event) {
		// The keys must match the ones the argument branch of onCreateView reads back.
		Bundle args = new Bundle();
		args.putParcelable("calendar_id", calendarId);
		args.putParcelable("arg_event_base", event);
		EventNewEditFragment f = new EventNewEditFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * kind must be non-null because value() is called on it. begin is epoch milliseconds, and it
	 * is stored only when non-null so that onCreateView can tell it is absent with containsKey.
	 */
	public static EventNewEditFragment newInstanceWithKind(CalendarId calendarId, EventKind kind, Long begin) {
		Bundle args = new Bundle();
		args.putParcelable("calendar_id", calendarId);
		args.putString("arg_event_kind", kind.value());
		if (begin != null) {
			args.putLong("begin", begin);
		}
		EventNewEditFragment f = new EventNewEditFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * The title text and the checkbox label always switch together between the theme's important
	 * colour and its title colour.
	 */
	private void updateImportantColor(boolean isChecked) {
		ColorSet theme = ThemeManager.getInstance().getTheme();
		if (isChecked) {
			titleEdit.setTextColor(theme.important_text_color);
			importantCheckBox.setTextColor(theme.important_text_color);
		} else {
			titleEdit.setTextColor(theme.title_color);
			importantCheckBox.setTextColor(theme.title_color);
		}
	}

	private void updateTypeButtons(boolean isTask) {
		if (isTask) {
			taskButton.setVisibility(View.VISIBLE);
			eventButton.setVisibility(View.GONE);
			diaryButton.setVisibility(View.GONE);
		} else {
			eventButton.setVisibility(View.VISIBLE);
			diaryButton.setVisibility(View.VISIBLE);
			taskButton.setVisibility(View.GONE);
		}
	}

	/***********************************************
	 * Overrides/Implements
	 ***********************************************/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only non-null fields are written. onCreateView checks each key with containsKey, so a
		// missing key keeps its default (start today, no end). The key "begin" holds a ViewTime
		// here but a long in the arguments, and each is read from its own bundle.
		super.onSaveInstanceState(outState);
		if (calendarId != null) {
			outState.putParcelable("calendar_id", calendarId);
		}
		if (viewCalendar != null) {
			outState.putParcelable("calendar", viewCalendar);
		}
		if (eventKind != null) {
			outState.putString("arg_event_kind", eventKind.value());
		}
		if (baseEvent != null) {
			outState.putParcelable("arg_event_base", baseEvent);
		}
		if (beginTime != null) {
			outState.putParcelable("begin", beginTime);
		}
		if (endTime != null) {
			outState.putParcelable("end", endTime);
		}
	}

	@Override
	public EventKind getEventController() {
		if (todoCheckBox != null && todoCheckBox.isChecked()) {
			return EventKind.TASK;
		}
		return EventKind.SCHEDULE;
	}

	/**
	 * Needs the widgets bound in onCreateView, because titleEdit and the checkboxes are used
	 * directly. A null event changes nothing, so the default start of today stays.
	 */
	@Override
	protected void updateEvent(ViewEvent event) {
		if (event == null) {
			return;
		}

		this.beginTime = event.getBeginTime();
		this.endTime = event.getEndTime();

		// イベント属性を反映
		if (TextUtils.isEmpty(event.title)) {
			titleEdit.setText("");
		} else {
			titleEdit.setText(event.title);
		}

		// A null important flag counts as unchecked. The kind is matched against TASK ignoring
		// case.
		importantCheckBox.setChecked(event.important == null ? false : event.important);
		todoCheckBox.setChecked(EventKind.TASK.value().equalsIgnoreCase(event.kind));

		updateTypeButtons(todoCheckBox.isChecked());
	}

	/**
	 * Clearing the start keeps its date and sets its minutes to null. Clearing the end drops
	 * endTime entirely, and buildEvent then writes null end fields.
	 */
	@Override
	public void onTimeCleared(int tag) {
		switch (tag) {
			case com.quatefen.agenda.R.id.time:
				if (this.beginTime == null) {
					this.beginTime = new ViewTime();
				}
				this.beginTime.minutes = null;
				setTimeButtonText(timeButton, null);
				break;
			case com.quatefen.agenda.R.id.time_end:
				this.endTime = null;
				setTimeButtonText(timeEndButton, null);
				break;
		}
	}

	/**
	 * カレンダーを取得する
	 */
	protected ViewCalendar resolveCalendar() {
		// Only local calendars resolve. The cached viewCalendar is reloaded through CalendarQuery
		// when it is absent or its id differs from calendarId.number. Other ids give null, so the
		// header shows the generic calendar label.
		CalendarId calendarId = getCalendarId();
		if (calendarId != null && calendarId.isLocalCalendar()) {
			if (this.viewCalendar == null || !CompareUtils.objectsEqual(calendarId.number, this.viewCalendar.calendarId)) {
				QuatefenContract.Calendar cal = CalendarQuery.getCalendarById(getActivity(), calendarId.number);
				if (cal != null) {
					this.viewCalendar = ViewCalendar.fromQuatefenCalendar(cal);
				}
			}
			return this.viewCalendar;
		}
		return null;
	}

	@Override
	protected ViewEvent buildEvent() {
		ViewEvent event = new ViewEvent();
		// The reference time is placed in the start's timezone, or in the system zone when that
		// timezone is empty. timezone stays null only when beginTime is null.
		TzDateTime now = new TzDateTime();
		String timezone = null;
		if (beginTime != null) {
			timezone = beginTime.timezone;
			if (TextUtils.isEmpty(timezone)) {
				timezone = TzDateTime.getSystemZoneId();
			}
			now.zoneId = timezone;
		}
		now.computeMillis(false);
		// ViewTime months are 1-based (onCreateView stores now.month + 1), so one is subtracted
		// before resolving the julian day.
		Integer julianDay = DateTimeUtils.resolveDate(
				beginTime.year, beginTime.month - 1, beginTime.day,
				beginTime.minutes, timezone, now);

		// イベント属性を設定
		CalendarId calendarId = getCalendarId();
		// A non-local calendar leaves calendarId null here; onGoogleCalendarSelected sets it
		// afterwards.
		event.calendarId = calendarId != null && calendarId.isLocalCalendar() ? calendarId.number : null;
		event.kind = getEventController().value();
		event.beginDay = julianDay;
		event.beginMin = beginTime == null ? null : beginTime.minutes;
		event.beginTz = (beginTime == null ? null : timezone);
		// The end reuses the start's julian day, so the built event always ends on the day it
		// begins. All three end fields are null unless an end time with minutes is set.
		event.endDay = (endTime == null || endTime.minutes == null ? null : julianDay);
		event.endMin = (endTime == null || endTime.minutes == null ? null : endTime.minutes);
		event.endTz = (endTime == null || endTime.minutes == null ? null : timezone);
		// Before the view is bound, the title is null and important is false.
		event.title = (titleEdit != null ? titleEdit.getText().toString() : null);
		event.important = (importantCheckBox != null ? importantCheckBox.isChecked() : false);
		event.calendarScale = CalendarSystem.GREGORIAN.value();
		event.type = EventSource.QUATEFEN_EVENTS.value();
		// The photo, alternate title and normalisation steps run after every field is set, since
		// they work on the finished event.
		event.resolvePhoto();
		event.resolveAltTitle();
		event.normalize();

		return event;
	}

	/**
	 * Builds the event on the calling thread because it reads widgets, and captures the calendar
	 * id and kind before the background work. The activity and fragment are held through
	 * WeakReferences, so the task does not keep them alive.
	 */
	public void saveEvent() {
		ViewEvent viewEvent = buildEvent();
		final CalendarId calendarId = getCalendarId();
		final WeakReference<Activity> activityRef = new WeakReference<>((Activity) getActivity());
		final WeakReference<EventNewEditFragment> fragRef = new WeakReference<>(this);
		final EventKind kind = EventKind.valueOfSelf(viewEvent.kind);

		new AsyncTask<Void, Void, QuatefenContract.Event>() {
			@Override
			protected com.quatefen.sdk_db.QuatefenContract.Event doInBackground(Void... params) {
				Activity activity = activityRef.get();
				if (activity == null) {
					return null;
				}

				// Converts the event into the row, tag, content and reminder objects that
				// EventPersistence.saveEvent takes.
				final QuatefenContract.Event event = viewEvent.toEvent();
				final List<QuatefenContract.EventTag> tags = viewEvent.toTags();
				final List<QuatefenContract.EventContent> contents = viewEvent.toContents();
				final List<QuatefenContract.EventReminder> reminders = viewEvent.toReminders();
				// An exception from the save or from either history write makes the task return
				// null, which onPostExecute shows as a failed create.
				try {
					// イベント保存
					EventPersistence.saveEvent(activity.getApplicationContext(), event.rowId, event, tags, contents, reminders);
					// 入力履歴の保存
					if (!TextUtils.isEmpty(event.title)) {
						// Each non-empty field is recorded in the input history under its own
						// TextField.
						HistoryRepository.saveInputHistory(activity.getApplicationContext(), TextField.TITLE, event.title);
					}
					if (!TextUtils.isEmpty(event.location)) {
						HistoryRepository.saveInputHistory(activity.getApplicationContext(), TextField.LOCATION, event.location);
					}
				} catch (Exception e) {
					// Failures are logged only when the debug flag is set; they are reported to
					// the user in any build.
					if (BuildConfigReader.debug) {
						Log.e(TAG, "Failed to save.", e);
					}
					return null;
				}
				return event;
			}

			@Override
			protected void onPostExecute(QuatefenContract.Event event) {
				super.onPostExecute(event);
				// If either reference has been cleared, no dialog is shown and no result is set.
				FragmentActivity activity = (FragmentActivity) activityRef.get();
				Fragment fragment = fragRef.get();
				if (activity == null || fragment == null) {
					return;
				}
				if (event == null) {
					// The message names the localized task or schedule word, chosen from the kind
					// captured before the task ran.
					String errMsg = activity.getString(com.quatefen.agenda.R.string.events__error_create_event, EventKind.TASK.equals(kind) ? activity.getString(com.quatefen.agenda.R.string.task) : activity.getString(com.quatefen.agenda.R.string.schedule));
					// Tag -1 means onDialogClick ignores this dialog, because only tag 257 acts
					// there.
					DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1,
							new JAlertDialogFragment.Builder().
									setTitle(com.quatefen.agenda.R.string.error).setMessage(errMsg).
									setPositiveButton(com.quatefen.agenda.R.string.ok)));
				} else {
					// 編集後のデフォルトカレンダーを変更するか尋ねる
					DefaultCalendarHelper.askDefaultCalendarChange(activity, calendarId);
					// Result code 4 tells the caller that an event was saved.
					activity.setResult(4);
					DialogHelper.postEvent(activity, event);
				}
			}
		}.execute();
	}

	/**
	 * The field is set before resolveCalendar runs, because resolveCalendar reads it through
	 * getCalendarId. The name label and the select button always get the same text: empty without
	 * an activity, the generic label without a local calendar, otherwise the calendar's display
	 * name.
	 */
	protected void updateHeader(CalendarId calendar) {
		this.calendarId = calendar;
		String name;
		Context context = getActivity();
		ViewCalendar cal = resolveCalendar();
		if (context == null) {
			name = "";
		} else if (cal == null) {
			name = context.getString(com.quatefen.agenda.R.string.calendar);
		} else {
			name = cal.getDisplayName(context, true);
		}
		if (calendarNameView != null) {
			calendarNameView.setText(name);
		}
		if (calendarSelectButton != null) {
			calendarSelectButton.setText(name);
		}
		if (headerTitleView != null) {
			headerTitleView.setText(getString(com.quatefen.agenda.R.string.events__new_edit_title) + " :");
		}
	}

	/**
	 * Builds a throwaway event only to validate its title; an empty message becomes null.
	 */
	protected String getValidationError() {
		FragmentActivity activity = getActivity();
		String message = buildEvent().validateTitle(activity);
		if (StringUtils.isNotEmpty(message)) {
			return message;
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// A null view maps to NO_ID, which matches no case, so nothing happens.
		int id = v == null ? View.NO_ID : v.getId();
		switch (id) {
			case com.quatefen.agenda.R.id.date:
			{
				// 日付選択ダイアログを開く
				String title = getString(com.quatefen.agenda.R.string.date_setting);
				// Passes the current start date, or nulls when there is none.
				DatePickerFragment dialogFragment = DatePickerFragment.newDatePickerFragment(
						this, id, title,
						beginTime == null ? (Integer) null : beginTime.year,
						beginTime == null ? (Integer) null : beginTime.month,
						beginTime == null ? (Integer) null : beginTime.day);
				DialogHelper.showDialog(getActivity(), dialogFragment);
				break;
			}
			case com.quatefen.agenda.R.id.time:
			{
				// 開始時刻設定ダイアログを開く
				Integer minutes = beginTime != null ? beginTime.minutes : null;
				// Whether a time can be picked comes from isTimeSelectable, which returns true
				// here and is protected.
				TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance(getActivity(), this,
						id, getString(com.quatefen.agenda.R.string.time_setting), isTimeSelectable(), minutes);
				DialogHelper.showDialog(getActivity(), dialogFragment);
				break;
			}
			case com.quatefen.agenda.R.id.time_end:
			{
				// 終了時刻設定ダイアログを開く
				Integer minutes = endTime != null ? endTime.minutes : null;
				TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance(getActivity(), this,
						id, getString(com.quatefen.agenda.R.string.time_setting), isTimeSelectable(), minutes);
				DialogHelper.showDialog(getActivity(), dialogFragment);
				break;
			}
			case com.quatefen.agenda.R.id.calendar_select:
			{
				// The choice comes back through onQuatefenCalendarSelected or
				// onGoogleCalendarSelected.
				CalendarSelectDialogFragment f = CalendarSelectDialogFragment.
						newInstanceForCalendar(this, id, getCalendarId());
				DialogHelper.showDialog(getActivity(), f);
				break;
			}
			case com.quatefen.agenda.R.id.todo:
				// A tap only swaps the type buttons; the kind itself is read later through
				// getEventController.
				updateTypeButtons(todoCheckBox.isChecked());
				break;

			case com.quatefen.agenda.R.id.important:
				updateImportantColor(importantCheckBox.isChecked());
				break;

			case com.quatefen.agenda.R.id.create:
				// When the calendar cannot be edited, create does nothing and shows no message.
				// Otherwise a validation message shows an error dialog, and an empty one saves.
				if (AppUtils.createViewCalendarTask(getActivity(), resolveCalendar()).canEdit()) {
					String message = getValidationError();
					if (!TextUtils.isEmpty(message)) {
						final JAlertDialogFragment f = JAlertDialogFragment.
								newInstance(this, -1, new JAlertDialogFragment.Builder().
										setTitle(com.quatefen.agenda.R.string.error).setMessage(message).
										setPositiveButton(com.quatefen.agenda.R.string.ok));
						DialogHelper.showDialog(getActivity(), f);
					} else {
						saveEvent();
					}
				}
				break;

			// Hands the built event to the full editor as a schedule. FORWARD_RESULT passes that
			// editor's result to whoever started this activity, which is finished here.
			case com.quatefen.agenda.R.id.event: {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, EventEditActivity.class);
				intent.putExtra("calendar_id", getCalendarId());
				intent.putExtra("arg_event_kind", EventKind.SCHEDULE.value());
				intent.putExtra("arg_event_base", buildEvent());
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				activity.startActivity(intent);
				activity.finish();
				break;
			}

			// Same handoff as the event button, with the task kind.
			case com.quatefen.agenda.R.id.task: {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, EventEditActivity.class);
				intent.putExtra("calendar_id", getCalendarId());
				intent.putExtra("arg_event_kind", EventKind.TASK.value());
				intent.putExtra("arg_event_base", buildEvent());
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				activity.startActivity(intent);
				activity.finish();
				break;
			}

			// Same handoff as the event button, with the diary kind.
			case com.quatefen.agenda.R.id.diary: {
				Activity activity = getActivity();
				Intent intent = new Intent(activity, EventEditActivity.class);
				intent.putExtra("calendar_id", getCalendarId());
				intent.putExtra("arg_event_kind", EventKind.DIARY.value());
				intent.putExtra("arg_event_base", buildEvent());
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				activity.startActivity(intent);
				activity.finish();
				break;
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts only on the key-down of Back. Returning true consumes it while the discard
		// confirmation shows; otherwise false lets the default Back handling run.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasUnsavedChanges()) {
                /*
                 * 編集画面の情報が変更されていれば、ダイアログを表示して確認する
                 */
				final JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, 257,
						new JAlertDialogFragment.Builder().
								setTitle(com.quatefen.agenda.R.string.confirm_destruction).setMessage(com.quatefen.agenda.R.string.confirm_destruction_explanation).
								setPositiveButton(com.quatefen.agenda.R.string.yes).setNegativeButton(com.quatefen.agenda.R.string.no));
				// Tag 257 is the value onDialogClick checks before finishing the activity.
				DialogHelper.showDialog(getActivity(), f);
				return true;
			}
		}
		return false;
	}

	/**
	 * A Google calendar is not saved here. The activity's EventActionListener gets the built event
	 * with that calendar's number instead, and nothing happens if the activity does not implement
	 * it.
	 */
	@Override
	public void onGoogleCalendarSelected(int tag, CalendarId calendarId) {
		FragmentActivity activity = getActivity();
		if (activity instanceof EventActionListener) {
			ViewEvent event = buildEvent();
			event.calendarId = calendarId.number;
			((EventActionListener) activity).onEventEdit(calendarId, event);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters: widgets are bound and listeners set, defaults are set, state is
		// restored, and only then are the header and button texts drawn from the result.
		View root = inflater.inflate(com.quatefen.agenda.R.layout.fragment_event_new_edit, container, false);
		Bundle args = getArguments();
		TzDateTime now = new TzDateTime();
		// The current time gives the default start date of today, with no start time and no end.
		now.setNow();

		calendarNameView = (JTextView) root.findViewById(com.quatefen.agenda.R.id.calendar_name);
		calendarSelectButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.calendar_select);
		dateButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.date);
		timeButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.time);
		timeEndButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.time_end);
		titleEdit = (EditText) root.findViewById(com.quatefen.agenda.R.id.title);
		todoCheckBox = (JCheckBox) root.findViewById(com.quatefen.agenda.R.id.todo);
		importantCheckBox = (JCheckBox) root.findViewById(com.quatefen.agenda.R.id.important);
		createButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.create);
		eventButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.event);
		taskButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.task);
		diaryButton = (JButton) root.findViewById(com.quatefen.agenda.R.id.diary);
		headerTitleView = (JTextView) root.findViewById(com.quatefen.agenda.R.id.header_title);

		calendarSelectButton.setOnClickListener(this);
		dateButton.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		timeEndButton.setOnClickListener(this);
		todoCheckBox.setOnClickListener(this);
		importantCheckBox.setOnClickListener(this);
		createButton.setOnClickListener(this);
		eventButton.setOnClickListener(this);
		taskButton.setOnClickListener(this);
		diaryButton.setOnClickListener(this);

		/** 開始日時デフォルトは本日とする */
		beginTime = new ViewTime(now.year, now.month + 1, now.day, null);
		/** 終了日時デフォルトはなしとする */
		endTime = null;

		// Saved state takes priority and the arguments are ignored, because the saved fields
		// already hold the user's edits.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("calendar_id")) {
				calendarId = savedInstanceState.getParcelable("calendar_id");
			}
			if (savedInstanceState.containsKey("calendar")) {
				viewCalendar = savedInstanceState.getParcelable("calendar");
			}
			if (savedInstanceState.containsKey("arg_event_kind")) {
				eventKind = EventKind.valueOfSelf(savedInstanceState.getString("arg_event_kind"));
			}
			if (savedInstanceState.containsKey("arg_event_base")) {
				baseEvent = savedInstanceState.getParcelable("arg_event_base");
			}
			if (savedInstanceState.containsKey("begin")) {
				beginTime = savedInstanceState.getParcelable("begin");
			}
			if (savedInstanceState.containsKey("end")) {
				endTime = savedInstanceState.getParcelable("end");
			}

		} else if (args != null) {
			if (args.containsKey("calendar_id")) {
				calendarId = args.getParcelable("calendar_id");
			}
			// An existing event in the arguments wins over a bare start instant.
			baseEvent = !args.containsKey("arg_event_base") ? null : (ViewEvent) args.getParcelable("arg_event_base");
			eventKind = !args.containsKey("arg_event_kind") ? null : EventKind.valueOfSelf(args.getString("arg_event_kind"));
			ViewEvent event = baseEvent;
			if (event == null) {
				// With no base event, the start instant builds a partial event whose beginDay is
				// the julian day of that instant at its UTC offset.
				final Long base = !args.containsKey("begin") ? null : args.getLong("begin");
				if (base != null) {
					event = new ViewEvent();
					TzDateTime baseTime = new TzDateTime();
					baseTime.setMillis(base);
					event.beginDay = TzDateTime.getJulianDayWithOffset(base, baseTime.utcOffset);
				}
			}

			// A null event leaves the default of today in place.
			updateEvent(event);
			if (EventKind.TASK.equals(eventKind)) {
				todoCheckBox.setChecked(true);
			}
		}
		// Runs in every branch so the header reflects the restored or passed-in calendar.
		updateHeader(calendarId);
		updateTypeButtons(todoCheckBox.isChecked());

		setDateButtonText(dateButton, beginTime.year, beginTime.month, beginTime.day);
		setTimeButtonText(timeButton, beginTime.minutes);
		// A null end shows the end button as unset.
		setTimeButtonText(timeEndButton, endTime == null ? null : endTime.minutes);

		// フォーカスの遷移
		titleEdit.requestFocus();

		return root;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		updateTypeButtons(todoCheckBox.isChecked());
	}

	@Override
	public void onDateSelected(int tag, int year, int month, int day) {
		switch (tag) {
			case com.quatefen.agenda.R.id.date:
				if (this.beginTime == null) {
					this.beginTime = new ViewTime();
				}
				this.beginTime.year = year;
				this.beginTime.month = month;
				this.beginTime.day = day;
				setDateButtonText(dateButton, this.beginTime.year, this.beginTime.month, this.beginTime.day);
				if (this.endTime != null) {
					this.endTime.year = year;
					this.endTime.month = month;
					this.endTime.day = day;
				}
				break;
		}
	}

	@Override
	public void onTimeSet(int tag, int minutes) {
		switch (tag) {
			case com.quatefen.agenda.R.id.time:
				if (this.beginTime == null) {
					this.beginTime = new ViewTime();
				}
				this.beginTime.minutes = Integer.valueOf(minutes);
				setTimeButtonText(timeButton, this.beginTime.minutes);

				if (this.endTime != null && this.endTime.minutes != null && isStartAfterEnd(this.beginTime, this.endTime)) {
					copyTime(this.beginTime, this.endTime);
					setTimeButtonText(timeEndButton, this.beginTime.minutes);
				}
				break;
			case com.quatefen.agenda.R.id.time_end:
				// A new end takes the start's date. If the end then falls before the start, the
				// start moves to it: a start at 600 and an end set to 540 make the start 540. A
				// start with no time counts as 0, so it never moves for an end on the same day.
				if (this.endTime == null) {
					this.endTime = new ViewTime(this.beginTime.year, this.beginTime.month, this.beginTime.day);
				}
				this.endTime.minutes = Integer.valueOf(minutes);
				setTimeButtonText(timeEndButton, this.endTime.minutes);

				if (isStartAfterEnd(this.beginTime, this.endTime)) {
					copyTime(this.endTime, this.beginTime);
					setTimeButtonText(timeButton, this.beginTime.minutes);
				}
				break;
		}
	}

	/**
	 * No action is needed when any dialog closes.
	 */
	@Override
	public void onDialogDismissed(int tag, Bundle arg, DialogInterface dialog) {

	}

	/**
	 * A cancelled dialog, including the discard confirmation, leaves the form as it is.
	 */
	@Override
	public void onDialogCancelled(int tag, Bundle arg, DialogInterface dialog) {
	}

	// カレンダー選択ダイアログ
	@Override
	public void onQuatefenCalendarSelected(int tag, CalendarId calendarId) {
		// ダイアログ上のGUIを更新
		updateHeader(calendarId);
	}

	/**
	 * resolveCalendar, buildEvent, saveEvent and the handoff intents all read the id through this
	 * method rather than through the field.
	 */
	protected CalendarId getCalendarId() {
		return calendarId;
	}

	/**
	 * Returns true here, so both time buttons open pickers that allow choosing a time.
	 */
	protected boolean isTimeSelectable() {
		return true;
	}

	@Override
	public void onDialogClick(int tag, Bundle arg, DialogInterface dialog, int which) {
		// Only a Yes on the discard confirmation (tag 257) acts. It finishes the whole activity,
		// so the edits are discarded.
		if (tag == 257 && which == DialogInterface.BUTTON_POSITIVE) {
			getActivity().finish();
		}
	}
}
