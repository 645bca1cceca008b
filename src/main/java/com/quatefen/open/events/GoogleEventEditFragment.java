/*
 * Runs a form that creates or edits one event in a Google calendar held in the device calendar
 * store. onCreate reads the event id and calendar id from the arguments or from saved state.
 * onCreateView binds the widgets and fills the form from a base event or from saved state.
 * onViewCreated then starts a background load: the event instance in edit mode, or the calendar in
 * create mode. Picker dialogs report back through the listener callbacks into shared fields such
 * as beginTime, endTime, recurrence, reminders, icon and mark, and onSaveInstanceState writes
 * those fields out. buildEvent turns the fields into a ViewEvent, and saveEvent writes it on a
 * background task in one of four ways chosen by repeatModification, which the repeat-scope dialog
 * sets when a recurring event is edited.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalCalendarDao;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.google.calendar.dao.GcalReminderDao;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JIconMarkButton;
import com.quatefen.sdk_ui.widget.JTextView;

import app.dialog.AddEventItemFragment;
import app.dialog.DatePickerFragment;
import app.dialog.EventStyleDialogFragment;
import app.dialog.IconSelectFragment;
import app.dialog.InputHistoryDialog;
import app.dialog.MarkEditFragment;
import app.dialog.ReminderEditFragment;
import app.dialog.TimePickerDialogFragment;
import app.dialog.TimezoneSelectFragment;
import app.calendar.query.HistoryRepository;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.astro.DialogHelper;
import app.eventlist.EventListManager;
import app.gcal.CalendarQueries;
import app.gcal.EventQueries;
import app.gcal.ExtendedPropertyQueries;
import app.prefs.GeneralPreferences;
import app.recurrence.RecurrenceSet;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.ExifConfig;
import app.util.TzDateTime;
import agreement.DefaultCalendarHelper;
import agreement.RecurringEventOps;
import agreement.RepeatDescriber;
import calendar.model.EventKind;
import calendarsync.CalendarEventUtils;
import db.CalendarSystem;
import types.TextField;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import androidx.core.content.ContextCompat;

/**
 * Googleカレンダーイベント編集Fragment。
 */
public class GoogleEventEditFragment extends EventTimeEditor implements View.OnClickListener, View.OnKeyListener,
        TimePickerDialogFragment.TimeEditListener, DatePickerFragment.DatePickerListener,
        TimezoneSelectFragment.OnTimezoneSelectListener,
        CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener,
        CalendarSelectDialogFragment.OnGoogleCalendarSelectListener,
        MarkEditFragment.OnMarkEditListener, IconSelectFragment.OnIconSelectListener,
        IconSelectFragment.IconSourceOptions, EventStyleDialogFragment.BackPressListener,
        InputHistoryDialog.OnInputHistoryTitleListener, InputHistoryDialog.OnInputHistoryLocationListener,
        ReminderEditFragment.ReminderListener, RecurrenceEditDialog.RecurrenceCallback,
        AddEventItemFragment.TimezoneListener, JAlertDialogFragment.CancelListener,
        JAlertDialogFragment.ClickListener, JEditText.DropDownClickListener {
    /** ログ用タグ文字列 */
    private static final String TAG = GoogleEventEditFragment.class.getSimpleName();

    /** カレンダー名表示ラベル */
    private JTextView calendarNameView;
    /** カレンダー選択ボタン */
    private JButton calendarSelectButton;
    /** 開始日時設定行 */
    private TableRow beginRow;
    /** 終了日時設定行 */
    private TableRow endRow;
    /** 繰り返し設定行 */
    private TableRow repeatRow;
    /** スケジュールステータス設定行 */
    private TableRow statusRow;
    /** リマインダーなど設定行 */
    private TableRow otherRow;
    /** 場所設定行 */
    private TableRow locationRow;
    /** アイコンマーク設定ボタン */
    private JIconMarkButton iconMarkButton;
    /** タイトル入力欄 */
    private JEditText titleEdit;
    /** 開始日設定ボタン */
    private JButton beginDateButton;
    /** 開始時間設定ボタン */
    private JButton beginTimeButton;
    /** 終了日設定ボタン */
    private JButton endDateButton;
    /** 終了時間設定ボタン */
    private JButton endTimeButton;
    /** 毎年繰り返しチェック */
    private JCheckBox repeatYearlyBox;
    /** 毎月繰り返しチェック */
    private JCheckBox repeatMonthlyBox;
    /** 繰り返しルールビュー */
    private JTextView repeatRuleView;
    /** 繰り返し詳細設定ボタン */
    private JButton repeatDetailButton;
    /** 重要フラグチェック */
    private JCheckBox importantBox;
    /** 完了フラグチェック */
    private JCheckBox completedBox;
    /** 10分前リマインダーチェック */
    private JCheckBox notifyTenAgoBox;
    /** リマインダーチェック */
    private JCheckBox notifyBox;
    /** リマインダー詳細設定ボタン */
    private JButton notifyDetailButton;
    /** 場所入力欄 */
    private JEditText locationEdit;
    /** 内容入力欄 */
    private JEditText contentEdit;
    /** 新規作成ボタン */
    private JButton createButton;
    /** 変更ボタン */
    private JButton editButton;
    /** 追加作成ボタン */
    private JButton addButton;
    /** タイトルビュー */
    private JTextView headerTitleView;
    /** タイムゾーン選択ボタン */
    private JButton timezoneSelectButton;
    /** タイムゾーン表示領域 */
    private LinearLayout timezoneContainer;

    /** イベントID */
    private Long eventId;
    /** カレンダーID */
    private CalendarId calendarId;
    /** カレンダー */
    private ViewCalendar calendar;
    /** 元イベント */
    private ViewEvent originalEvent;

    /**
     * Event passed in as arg_event_base. On a fresh start onCreateView fills the form from it,
     * onSaveInstanceState carries it across restarts, and after a successful create it goes to
     * EventListManager.notifyCreated together with the saved event.
     */
    private ViewEvent baseEvent;

    /**
     * Start as edited: year, month, day, minute of day in minutes, and timezone. minutes is null
     * when no time of day is set. Whenever it is turned into a TzDateTime the code passes month -
     * 1.
     */
    private ViewTime beginTime;
    /**
     * End counterpart of beginTime. When the start timezone is chosen or cleared, the end timezone
     * follows it, but only if the end has a date.
     */
    private ViewTime endTime;
    /**
     * Icon and mark exclude each other. onIconSelected nulls mark and onMarkSelected nulls icon,
     * so after either picker at most one of the two is set.
     */
    private EventIcon icon;
    private EventMark mark;
    /**
     * The form's own clone of the loaded decoration. buildEvent copies it into the event only when
     * the event has none, then overwrites mark and icon from the two fields above.
     */
    private ViewEvent.Decoration decoration;
    /**
     * Recurrence rule text for the form, parsed through RecurrenceSet wherever it is read. When it
     * is null or empty, buildEvent sets event.rrule to null and the checkboxes show no repetition.
     */
    private String recurrence;
    /** 選択日(インスタンス日) */
    private Long selectedDate;

    /** リマインダーリスト */
    private final ArrayList<ViewReminder> reminders = new ArrayList<>();
    /** 繰り返し編集モード */
    private int repeatModification = 0;

    /**
     * Templates built on first use and then cached. The monthly one holds the MONTHLY frequency
     * plus BYMONTHDAY, which is rewritten from the start day on each call with a base.
     * updateRepeatLabel compares the described text of a template with the current rule to decide
     * whether a checkbox can represent it.
     */
    private RRule monthlyRule;
    /**
     * Yearly template: it holds only the YEARLY frequency, with no month or day parts.
     */
    private RRule yearlyRule;

    /**
     * イベントの繰り返しルールの終了日時を、開始時刻を付けてUTCで設定し直す
     * @param event イベント
     */
    private void normalizeRecurrence(ViewEvent event) {
        // Parses the rule with the Gregorian system. isSupported gates the cast below, so an empty
        // or unsupported rule leaves event.rrule as it was.
        RecurrenceSet rrule = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), event.rrule);
        if(rrule.isSupported()) {
            try {
                RRule rule = (RRule) rrule.getRule();
                DateValue until = rule.getUntil();
                // Only a rule with an UNTIL end is rewritten. Count-based and endless rules pass
                // through unchanged.
                if(until != null) {
                    // The end is built in the event's own start timezone on the UNTIL date, so
                    // that it lands at the same wall-clock time as the start.
                    TzDateTime ruleFrom = new TzDateTime(event.beginTz);
                    // All-day event: only the date is set here and no time of day is taken from
                    // the event.
                    if(event.beginMin == null) {
                        ruleFrom.setDate(
                                until.day(),
                                until.month() - 1,
                                until.year()
                        );
                    } else {
                        // Timed event: beginMin is a minute of day, so 570 gives minute 570 % 60 =
                        // 30 and hour 570 / 60 = 9. DateValue months are 1-based and TzDateTime
                        // months are 0-based, hence month() - 1.
                        ruleFrom.setDateTime(
                                0,
                                event.beginMin % 60,
                                event.beginMin / 60,
                                until.day(),
                                until.month() - 1,
                                until.year()
                        );
                    }
                    // Converts to UTC and recomputes. With a start zone nine hours ahead of UTC,
                    // 09:30 local on the UNTIL day becomes 00:30 UTC on that same day. The month +
                    // 1 below returns to the 1-based month the rule expects, and seconds are
                    // forced to 0.
                    ruleFrom.changeZone("UTC");
                    ruleFrom.computeMillis(false);
                    rule.setUntil(new DateTimeValueImpl(
                            ruleFrom.year, ruleFrom.month + 1, ruleFrom.day, ruleFrom.hour, ruleFrom.minute, 0
                    ));
                    // normalizeRule regenerates the rule text from the rewritten rule and the UTC
                    // minute of day. In the example above that minute is 0 * 60 + 30 = 30.
                    event.rrule = RepeatDescriber.normalizeRule(rule, ruleFrom.minute + ruleFrom.hour * 60);
                }
            } catch (ParseException e) {
                // A parse error is only logged, and only in debug builds. The event then keeps the
                // rule text it had, and saving goes on.
                if(BuildConfigReader.debug) {
                    Log.e(TAG, "Parse error on event recurrence.", e);
                }
            }
        }
    }

    /**
     * 繰り返し変更モードを選択するダイアログ表示する
     */
    private void showRepeatModifyDialog() {
        // A non-empty syncId marks the event as synchronized. The flag chooses the option labels
        // and also travels in the dialog data, so onDialogClick maps the tapped index with the
        // same flag.
        boolean synchronizedEvent = !TextUtils.isEmpty(this.getOriginalEvent().syncId);

        String[] items = RecurringEventOps.modifyRepeatLabels(getActivity(), synchronizedEvent);
        Bundle data = new Bundle();
        data.putBoolean("synchronized", synchronizedEvent);

        // The soft keyboard is hidden first so it does not cover the list of choices.
        View focus = getActivity().getCurrentFocus();
        if(focus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Request id 260 ties this dialog to the case 260 branches. onDialogClick stores the
        // chosen scope in repeatModification, and onDialogCancelled finishes the activity, so
        // dismissing without a choice closes the editor.
        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 260,
                new JAlertDialogFragment.Builder()
                        .setTitle(R.string.events__modify_repeat_schedule_title)
                        .setItems(items)
                        .setData(data)
        );
        DialogHelper.showDialog(getActivity(), dialog);
    }

    /**
     * 毎月繰り返しルールを生成する
     * @param base ルール書き換えベース
     * @return ルール
     */
    private RRule getMonthlyRule(ViewTime base) {
        // The RRule object is created once and reused. Each call with a non-null base rewrites
        // BYMONTHDAY to base.day, so a start on the 15th gives a monthly rule on day 15. A null
        // base keeps whatever day was set before.
        if(monthlyRule == null) {
            RRule rule = new RRule();
            rule.setFreq(Frequency.MONTHLY);
            monthlyRule = rule;
        }
        if(base != null) {
            monthlyRule.setByMonthDay(new int[] {
                    base.day
            });
        }
        return monthlyRule;
    }

    /**
     * 毎年繰り返しルールを生成する
     * @return ルール
     */
    private RRule getYearlyRule() {
        // Created once and cached. Unlike the monthly rule, nothing about the start is written
        // into it.
        if(yearlyRule == null) {
            RRule rule = new RRule();
            rule.setFreq(Frequency.YEARLY);
            yearlyRule = rule;
        }
        return yearlyRule;
    }

    /**
     * Factory for creating an event in a given calendar. No id argument is written, so onCreate
     * leaves eventId null and isCreateMode is true. The optional base event prefills the form in
     * onCreateView.
     */
    public static GoogleEventEditFragment newInstance(CalendarId calendarId, ViewEvent base) {
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        if(base != null) {
            args.putParcelable("arg_event_base", base);
        }
        GoogleEventEditFragment fragment = new GoogleEventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for editing. editingId is stored under id, which makes isEditMode true, together
     * with the title resource from getTitleResource. selectedDate chooses which instance loadEvent
     * reads; without it loadEvent yields no event or calendar.
     */
    public static GoogleEventEditFragment newInstanceForDate(Long editingId, Long selectedDate, ViewEvent base) {
        Bundle args = new Bundle();
        args.putInt("title", getTitleResource(editingId));
        args.putLong("id", editingId);
        if(selectedDate != null) {
            args.putLong("selected_date", selectedDate);
        }
        if(base != null) {
            args.putParcelable("arg_event_base", base);
        }
        GoogleEventEditFragment fragment = new GoogleEventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * フォーム値から、繰り返しルールの終了日時の時刻を書き換える
     */
    private void refreshRecurrenceFromEnd() {
        // Keeps the time part of the form rule's UNTIL aligned with the start time. Date and time
        // picks call it after they change the start.
        RecurrenceSet rruleSet = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), recurrence);
        if(rruleSet.isSupported()) {
            //繰り返し設定あり→終了日時の時刻を開始時刻に合わせる
            try {
                RRule rule = (RRule)rruleSet.getRule();
                DateValue until = rule.getUntil();
                if(until != null) {
                    // Only hour and minute change, on the existing UNTIL date. For example,
                    // beginTime.minutes 615 gives hour 10 and minute 15. The form keeps UNTIL in
                    // local time; normalizeRecurrence converts it to UTC only at save.
                    rule.setUntil(new DateTimeValueImpl(
                            until.year(),
                            until.month(),
                            until.day(),
                            beginTime.minutes / 60,
                            beginTime.minutes % 60,
                            0
                    ));
                    //式表現を再生成
                    recurrence = RepeatDescriber.normalizeRule(rule, beginTime.minutes);
                    // The label is refreshed so the shown text or checkbox matches the rewritten
                    // rule.
                    this.updateRepeatLabel(recurrence);
                }
            } catch (ParseException e) {
                if(BuildConfigReader.debug) {
                    Log.e(TAG, "Parse error on event recurrence.", e);
                }
            }

        }
    }

    /**
     * While important is checked, the title text and the important checkbox use the theme's
     * important colour; otherwise both use the title colour. Called after the box changes and
     * after the form is filled or restored.
     */
    private void updateImportantColor(boolean important) {
        ColorSet theme = ThemeManager.getInstance().getTheme();
        if(important) {
            this.titleEdit.setTextColor(theme.important_text_color);
            this.importantBox.setTextColor(theme.important_text_color);
        } else {
            this.titleEdit.setTextColor(theme.title_color);
            this.importantBox.setTextColor(theme.title_color);
        }
    }

    /**
     * リマインダー用チェックボックスの状態を設定リストから決定する
     * @param reminders リマインダーリスト
     */
    private void updateReminderBoxes(List<ViewReminder> reminders) {
        // Exactly one of the two boxes ends up visible. With no reminders, the ten-minute box
        // shows unchecked. With only the default reminder, it shows checked. With any other list,
        // the general notify box shows checked instead. Null views are skipped.
        if(reminders == null || reminders.isEmpty()) {
            if(this.notifyTenAgoBox != null) {
                this.notifyTenAgoBox.setVisibility(View.VISIBLE);
                this.notifyTenAgoBox.setChecked(false);
            }
            if(this.notifyBox != null) {
                this.notifyBox.setVisibility(View.GONE);
                this.notifyBox.setChecked(false);
            }
        } else if(ViewReminder.isDefaultList(reminders)){
            //デフォルトのリマインダーのみと判断する
            if(this.notifyTenAgoBox != null) {
                this.notifyTenAgoBox.setVisibility(View.VISIBLE);
                this.notifyTenAgoBox.setChecked(true);
            }
            if(this.notifyBox != null) {
                this.notifyBox.setVisibility(View.GONE);
                this.notifyBox.setChecked(false);
            }

        } else {
            // Any other list, such as custom offsets or the default plus others: the ten-minute
            // box hides and the notify box stands for the whole list. Unchecking that box clears
            // the list in onClick.
            if(this.notifyTenAgoBox != null) {
                this.notifyTenAgoBox.setVisibility(View.GONE);
                this.notifyTenAgoBox.setChecked(false);
            }
            if(this.notifyBox != null) {
                this.notifyBox.setVisibility(View.VISIBLE);
                this.notifyBox.setChecked(true);
            }
        }
    }

    /**
     * 繰り返し選択UIを設定する
     * @param rrule 繰り返しルール
     */
    private void updateRepeatLabel(String rrule) {
        // Resets to the checkbox view first: rule text hidden and empty, both checkboxes visible
        // and unchecked. An empty or unsupported rule therefore ends in this state.
        this.repeatRuleView.setVisibility(View.GONE);
        this.repeatRuleView.setText("");
        this.repeatYearlyBox.setVisibility(View.VISIBLE);
        this.repeatMonthlyBox.setVisibility(View.VISIBLE);
        this.repeatYearlyBox.setChecked(false);
        this.repeatMonthlyBox.setChecked(false);
        RecurrenceSet rruleSet = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), rrule);
        if(rruleSet.isSupported()) {
            try {
                RRule rule = (RRule)rruleSet.getRule();

                // A rule counts as yearly or monthly when its described text equals the template's
                // text. The monthly template first takes BYMONTHDAY from the start day, so a
                // monthly rule on any other day falls through to the text view.
                String yearly = RepeatDescriber.describeRule(this.getYearlyRule());
                if(yearly.equals(RepeatDescriber.describeRule(rule))) {
                    this.repeatYearlyBox.setChecked(true);
                    return;

                } else {
                    yearly = RepeatDescriber.describeRule(this.getMonthlyRule(this.beginTime));
                    if(yearly.equals(RepeatDescriber.describeRule(rule))) {
                        this.repeatMonthlyBox.setChecked(true);
                        return;
                    }
                }

                // Builds the start instant in the start timezone, using midnight when no time is
                // set. describeRepeat receives it together with the rule and the zone.
                TzDateTime now = new TzDateTime(this.beginTime.timezone);
                if(this.beginTime.minutes != null) {
                    now.setDateTime(
                            0,
                            this.beginTime.minutes % 60,
                            this.beginTime.minutes / 60,
                            this.beginTime.day,
                            this.beginTime.month - 1,
                            this.beginTime.year
                    );
                } else {
                    now.setDateTime(0, 0, 0, this.beginTime.day, this.beginTime.month - 1, this.beginTime.year);
                }
                // A rule that neither checkbox can show is displayed as text, and both checkboxes
                // are hidden.
                this.repeatRuleView.setVisibility(View.VISIBLE);
                this.repeatRuleView.setText(RepeatDescriber.describeRepeat(getActivity(), rule, now.getMillis(false), this.beginTime.timezone));
                this.repeatYearlyBox.setVisibility(View.GONE);
                this.repeatMonthlyBox.setVisibility(View.GONE);

            } catch (ParseException e) {
                if(BuildConfigReader.debug) {
                    Log.e(TAG, "Parse error on event recurrence.", e);
                }
            }
        }

    }

    /**
     * 繰り返し変更モードに合わせて、日付編集可否を設定する
     *
     * @param recurrenceMode 繰り返し変更モード
     * <ul>
     *     <li>0: 未選択
     *     <li>1: この予定のみ
     *     <li>2: すべての予定
     *     <li>3: これ以降の予定
     * </ul>
     */
    private void updateRepeatButtons(int recurrenceMode) {
        // Mode 2 (whole series) disables both date buttons, modes 1 and 3 enable them, and mode 0
        // leaves them as they are. Time buttons are not touched here.
        switch (recurrenceMode) {
            case 0:
                //変更なし
                break;

            case 2:
                //すべての予定→日付は変更させない
                this.beginDateButton.setEnabled(false);
                this.endDateButton.setEnabled(false);
                break;

            case 1:
                this.beginDateButton.setEnabled(true);
                this.endDateButton.setEnabled(true);
                break;
            case 3:
                this.beginDateButton.setEnabled(true);
                this.endDateButton.setEnabled(true);
                break;

        }
    }

    @Override
    public void onMarkDeleted(int index) {
        // Only the mark is cleared here; the icon field is left as it is.
        this.mark = null;
        this.iconMarkButton.setMark(null);
    }

    /**
     * Sets originalEvent, which buildEvent clones and showRepeatModifyDialog reads. The
     * decoration is cloned so form edits do not reach the loaded event's decoration. A null event
     * clears all of these fields.
     */
    protected void applyEventDecoration(ViewEvent event) {
        this.originalEvent = event;
        this.beginTime = event == null ? null : event.getBeginTime();
        this.endTime = event == null ? null : event.getEndTime();
        this.icon = event == null || event.decoration == null ? null : event.decoration.icon;
        this.mark = event == null || event.decoration == null ? null : event.decoration.mark;
        this.decoration = event == null || event.decoration == null ? null : event.decoration.clone();
        // Reminders are copied into the form's own list, so later edits change that list and not
        // event.reminders.
        this.reminders.clear();
        if(event != null && event.reminders != null) {
            this.reminders.addAll(event.reminders);
        }
    }

    @Override
    public void onIconSelected(int index, EventIcon icon) {
        // Choosing an icon drops any mark, and onMarkSelected does the reverse, so the button
        // shows one of the two.
        this.icon = icon;
        this.mark = null;
        this.iconMarkButton.setIcon(this.icon);
        this.iconMarkButton.setMark(null);
    }

    @Override
    public void onMarkSelected(int index, EventMark mark) {
        this.icon = null;
        this.mark = mark;
        this.iconMarkButton.setIcon(null);
        this.iconMarkButton.setMark(this.mark);
    }

    @Override
    public void onRemindersChanged(ArrayList<ViewReminder> reminders) {
        // The field is final, so the list is refilled in place. A null result from the dialog
        // leaves no reminders, and the checkboxes are redrawn from the new list.
        this.reminders.clear();
        if(reminders != null) {
            this.reminders.addAll(reminders);
        }
        this.updateReminderBoxes(this.reminders);
    }

    @Override
    public void onDialogCancelled(int id, Bundle args, DialogInterface dialog) {
        switch (id) {
            // Only the repeat-scope dialog (id 260) reacts to cancelling: the activity is
            // finished. Other dialog ids are ignored.
            case 260:
            {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.finish();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity acivity = getActivity();
        // If both calendar permissions are granted, nothing happens. Otherwise the activity
        // finishes when getFragmentManager().getBackStackEntryCount() is zero or less, and getFragmentManager().popBackStack() is called when it is not.
        if (ContextCompat.checkSelfPermission(acivity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(acivity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        //権限がない場合、戻り先がなければ画面を閉じる
        this.getFragmentManager();
        if(this.getFragmentManager().getBackStackEntryCount() <= 0) {
            acivity.finish();
        } else {
            this.getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onTimezoneCleared() {
        // Clearing the zone falls back to pickAvailableName for the calendar. The end follows only
        // when it has a date. The timezone row is then redrawn.
        ViewCalendar calendar = this.getCalendar();
        this.beginTime.timezone = pickAvailableName(calendar);
        if(this.endTime != null && this.endTime.isDateSet()) {
            this.endTime.timezone = this.beginTime.timezone;
        }
        bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, calendar, this.beginTime, this.endTime);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match those read back in onCreate and onCreateView. recurrence is stored
        // only when non-empty; reminders and the repeat mode are always stored.
        super.onSaveInstanceState(outState);
        if (eventId != null) {
            outState.putLong("id", eventId);
        }
        if (calendarId != null) {
            outState.putParcelable("calendar_id", calendarId);
        }
        if(this.calendar != null) {
            outState.putParcelable("calendar", this.calendar);
        }
        if(this.originalEvent != null) {
            outState.putParcelable("arg_original_event", this.originalEvent);
        }
        if(this.baseEvent != null) {
            outState.putParcelable("arg_event_base", this.baseEvent);
        }
        if(this.beginTime != null) {
            outState.putParcelable("arg_begin", this.beginTime);
        }
        if(this.endTime != null) {
            outState.putParcelable("arg_end", this.endTime);
        }
        if(this.mark != null) {
            outState.putParcelable("arg_mark", this.mark);
        }
        if(this.icon != null) {
            outState.putParcelable("arg_icon", this.icon);
        }
        // Checkbox states live only in the views, so they are read from there. onCreateView sets
        // them back before the colours are refreshed.
        if(this.importantBox != null) {
            outState.putBoolean("arg_important", this.importantBox.isChecked());
        }
        if(this.completedBox != null) {
            outState.putBoolean("arg_completed", this.completedBox.isChecked());
        }
        if(this.decoration != null) {
            outState.putParcelable("arg_decoration", this.decoration);
        }
        if(!TextUtils.isEmpty(this.recurrence)) {
            outState.putString("arg_recurrence", this.recurrence);
        }
        if(this.selectedDate != null) {
            outState.putLong("selected_date", this.selectedDate);
        }
        // The shown calendar name is saved so onCreateView can set the name and header text before
        // onViewCreated refreshes them from the restored calendar.
        if(this.calendarNameView != null) {
            outState.putCharSequence("arg_calendar_name", this.calendarNameView.getText());
        }
        outState.putInt("arg_repeat_modification", this.repeatModification);
        outState.putParcelableArrayList("arg_reminders", this.reminders);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Restored state needs no reload: onCreate and onCreateView already brought the fields
            // back, so only the calendar name row is refreshed.
            if (savedInstanceState != null) {
                updateCalendarName(calendar);

            } else if (isEditMode()) {
                // Edit mode loads the instance on a background task. Its onPostExecute then sets
                // the calendar and refills the form.
                loadEvent(eventId);

            } else {
                // Create mode: only a Google calendar id starts a calendar load. Any other id
                // leaves calendar null until the user picks one.
                CalendarId calendarId = this.getCalendarId();
                Long newCalendarId = null;
                if (calendarId != null && calendarId.isGoogleCalendar()) {
                    newCalendarId = calendarId.number;
                }
                if (newCalendarId != null) {
                    loadCalendar(newCalendarId);
                }
            }

            this.updateImportantColor(this.importantBox.isChecked());
            this.updateCompletedState(this.completedBox.isChecked());
        }
    }

    @Override
    protected void updateEvent(ViewEvent event) {
        // Fills the form from an event. A null event, as sent after loadCalendar, only resets an
        // existing start and end to the calendar's zone in create mode and redraws the timezone
        // row.
        this.titleEdit.requestFocus();
        if(event == null) {
            if(this.isCreateMode()) {
                if(this.beginTime != null) {
                    this.beginTime.timezone = pickAvailableName(this.getCalendar());
                }
                if(this.endTime != null) {
                    this.endTime.timezone = pickAvailableName(this.getCalendar());
                }
                bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, this.getCalendar(), this.beginTime, this.endTime);
            }
            return;
        }

        // Times come from the event. When the event has no end zone, the end takes the start's
        // zone.
        this.beginTime = event.getBeginTime();
        this.endTime = event.getEndTime();

        //終了のタイムゾーンがない場合、開始に合わせる
        if(this.endTime != null && event.endTz == null && this.beginTime != null) {
            this.endTime.timezone = this.beginTime.timezone;
        }

        // Null or empty texts show as empty fields, and null flags show as unchecked boxes.
        this.titleEdit.setText(TextUtils.isEmpty(event.title) ? "" : event.title);
        this.importantBox.setChecked(event.important == null ? false : event.important);
        this.completedBox.setChecked(event.complete == null ? false : event.complete);
        this.locationEdit.setText(TextUtils.isEmpty(event.location) ? "" : event.location);
        this.contentEdit.setText(TextUtils.isEmpty(event.summary) ? "" : event.summary);

        // Without a decoration, the current icon, mark and decoration fields keep their values.
        if(event.decoration != null) {
            this.mark = event.decoration.mark;
            this.icon = event.decoration.icon;
            this.iconMarkButton.setMark(this.mark);
            this.iconMarkButton.setIcon(event.decoration.icon);
            this.decoration = event.decoration.clone();
        }

        this.repeatYearlyBox.setChecked(false);
        this.repeatMonthlyBox.setChecked(false);

        // The stored UNTIL is in UTC. This block moves it to the device's default zone so the form
        // shows and edits local time, and normalizeRecurrence moves it back at save. A rule
        // without UNTIL is kept verbatim, and the label is not refreshed in this method.
        if(!TextUtils.isEmpty(event.rrule)) {
            this.recurrence = event.rrule;
            RecurrenceSet rruleSet = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), this.recurrence);
            if(rruleSet.isSupported()) {
                try {
                    RRule rule = (RRule)rruleSet.getRule();
                    DateValue until = rule.getUntil();
                    if(until != null) {
                        int day = until.day();
                        int month = until.month();
                        int year = until.year();
                        int minute = 0;
                        int hour = 0;
                        // When until is not a DateTimeValue, hour and minute stay 0.
                        if(until instanceof DateTimeValue){
                            minute = ((DateTimeValue)until).minute();
                            hour = ((DateTimeValue)until).hour();
                        }
                        //UTCで保持されている終了日時を端末のタイムゾーンに変換する
                        TzDateTime ruleFrom = new TzDateTime("UTC");
                        ruleFrom.setDateTime(
                                0,
                                minute,
                                hour,
                                day,
                                month - 1,
                                year
                        );
                        // For example, an UNTIL of 00:30 UTC becomes 09:30 in a default zone nine
                        // hours ahead. The month + 1 below turns the 0-based TzDateTime month back
                        // into the rule's 1-based one, and seconds carry over.
                        ruleFrom.changeZone(DateTimeUtils.getDefaultZoneId());
                        ruleFrom.computeMillis(false);
                        rule.setUntil(new DateTimeValueImpl(
                                ruleFrom.year, ruleFrom.month + 1, ruleFrom.day, ruleFrom.hour, ruleFrom.minute, ruleFrom.second
                        ));
                        // describeAtTime renders the converted rule anchored to the form's start
                        // time, and that text replaces recurrence.
                        this.recurrence = RepeatDescriber.describeAtTime(rule, this.beginTime);
                        this.updateRepeatLabel(this.recurrence);
                    }
                } catch (ParseException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Parse error on event recurrence.", e);
                    }
                }

            }
        }

        // The list is refilled rather than replaced, and the reminder checkboxes are redrawn from
        // it.
        this.reminders.clear();
        if(event.reminders != null) {
            this.reminders.addAll(event.reminders);
        }
        this.updateReminderBoxes(this.reminders);

        // The start, end and location rows are shown for any non-null event.
        this.beginRow.setVisibility(View.VISIBLE);
        this.endRow.setVisibility(View.VISIBLE);
        this.locationRow.setVisibility(View.VISIBLE);


        this.updateImportantColor(this.importantBox.isChecked());
        this.updateCompletedState(this.completedBox.isChecked());

        bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);
        bindTimeButtons(this.endDateButton, this.endTimeButton, this.endTime);
        bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, this.getCalendar(), this.beginTime, this.endTime);

        if(this.isEditMode() && !TextUtils.isEmpty(this.recurrence)) {
            //繰り返しイベントの編集時は、変更範囲を選択させる
            this.showRepeatModifyDialog();
        }

    }

    @Override
    public void onRuleSelected(String rrule) {
        // Result of RecurrenceEditDialog. It is stored as given and shown through the label, which
        // may switch to the text view.
        this.recurrence = rrule;
        this.updateRepeatLabel(rrule);
    }

    @Override
    public void onQuatefenCalendarSelected(int id, CalendarId selected) {
        // Builds the current form as an event, sets the chosen calendar's number on it and hands
        // both to the activity's onEventDelete. Nothing happens when the activity does not
        // implement EventActionListener.
        FragmentActivity activity = getActivity();
        if (activity instanceof EventActionListener) {
            ViewEvent event = buildEvent();
            event.calendarId = selected.number;
            ((EventActionListener) activity).onEventDelete(selected, event);
        }
    }

    @Override
    public void onTimeCleared(int id) {
        // Clearing either time clears both, so start and end stay both timed or both untimed.
        // Missing ViewTime objects are created first so the buttons can be redrawn.
        if(R.id.begin_time == id || R.id.end_time == id) {
            if(this.beginTime == null) {
                this.beginTime = new ViewTime();
            }
            this.beginTime.minutes = null;
            bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);
            if(this.endTime == null) {
                this.endTime = new ViewTime();
            }
            this.endTime.minutes = null;
            bindTimeButtons(this.endDateButton, this.endTimeButton, this.endTime);
            bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, this.getCalendar(), this.beginTime, this.endTime);
        }

        //繰り返し変更モードにより、時間項目は無効になる可能性があるため再調整
        this.updateRepeatButtons(this.repeatModification);
    }

    @Override
    public void onIconDeleted(int index) {
        // Clears both icon and mark, unlike onMarkDeleted, which clears only the mark.
        this.icon = null;
        this.mark = null;
        this.iconMarkButton.setIcon(null);
        this.iconMarkButton.setMark(null);
    }

    @Override
    protected ViewEvent buildEvent() {

        // Starts from a clone of the loaded event, so fields the form does not edit, such as
        // syncId, carry over. Create mode starts from a new ViewEvent.
        ViewCalendar calendar = this.getCalendar();
        ViewEvent memo = this.getOriginalEvent();
        ViewEvent event = memo == null ? new ViewEvent() : memo.clone();

        TzDateTime beginTz = null;

        String beginTzStr = null;
        String endTzStr = null;

        // A zone is resolved only for a start that has a date. Without one, beginTz stays null,
        // which later empties the day, minute and zone fields and sets reminders to null.
        if(this.beginTime != null && this.beginTime.isDateSet()) {
            beginTzStr = pickAvailableName(calendar, beginTime.timezone);
            beginTz = new TzDateTime(beginTzStr);
        }

        TzDateTime endTz = null;
        if(this.endTime != null && this.endTime.isDateSet()) {
            //終了のタイムゾーンは開始のタイムゾーンを基準に決定する
            endTzStr = pickAvailableName(calendar, endTime.timezone, beginTzStr);
            endTz = new TzDateTime(endTzStr);
        }

        // bd and ed are the day values from resolveDate. When both ends exist, both are resolved
        // against the start zone name, so the end day is counted in the start's zone. An end alone
        // uses its own zone.
        Integer bd=null, ed=null;
        if(beginTz != null && endTz != null) {
            bd = DateTimeUtils.resolveDate(this.beginTime.year, this.beginTime.month - 1, this.beginTime.day, this.beginTime.minutes, beginTzStr, beginTz);
            ed = DateTimeUtils.resolveDate(this.endTime.year, this.endTime.month - 1, this.endTime.day, this.endTime.minutes, beginTzStr, endTz);

        } else if(beginTz != null) {
            bd = DateTimeUtils.resolveDate(this.beginTime.year, this.beginTime.month - 1, this.beginTime.day, this.beginTime.minutes, beginTzStr, beginTz);

        } else if(endTz != null) {
            ed = DateTimeUtils.resolveDate(this.endTime.year, this.endTime.month - 1, this.endTime.day, this.endTime.minutes, endTzStr, endTz);
        }

        // The calendar id is set only for Google calendar ids; any other kind gives null.
        CalendarId calendarId = this.getCalendarId();
        event.eventId = this.getEventId();
        event.calendarId = calendarId != null && calendarId.isGoogleCalendar() ? calendarId.number : null;

        // Minute and zone fields are written only for an end that resolved a zone, so an end
        // without a date yields null endDay, endMin and endTz.
        event.beginDay = bd;
        event.beginMin = beginTz != null && this.beginTime != null ? this.beginTime.minutes : null;
        event.beginTz = beginTz != null && this.beginTime != null ? beginTzStr : null;
        event.endDay = ed;
        event.endMin = endTz != null && this.endTime != null ? this.endTime.minutes : null;
        event.endTz = endTz != null && this.endTime != null ? endTzStr : null;

        // A null view gives null text or a false flag instead of a read from the widget.
        event.title = this.titleEdit == null ? null : this.titleEdit.getText().toString();
        event.important = this.importantBox == null ? false : this.importantBox.isChecked();
        event.complete = this.completedBox == null ? false : this.completedBox.isChecked();
        event.location = this.locationEdit == null ? null : this.locationEdit.getText().toString();
        event.summary = this.contentEdit == null ? null : this.contentEdit.getText().toString();

        // Decoration: keep the event's own; else use a clone of the form's; else create a new one
        // only when an icon or mark is set. Whichever is chosen then takes the form's mark and
        // icon, so clearing both in the form clears them on the event.
        if(event.decoration == null && this.decoration != null) {
            event.decoration = this.decoration.clone();
        }
        if(event.decoration == null && (this.mark != null || this.icon != null)) {
            event.decoration = new ViewEvent.Decoration();
        }
        if(event.decoration != null) {
            event.decoration.mark = this.mark;
            event.decoration.icon = this.icon;
        }

        // The stored rule is re-rendered against the current start time. A parse error leaves the
        // rule that came with the cloned event.
        if(!TextUtils.isEmpty(this.recurrence)) {
            RecurrenceSet rruleSet = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), this.recurrence);
            try {
                event.rrule = RepeatDescriber.describeAtTime((RRule) rruleSet.getRule(), this.beginTime);
            } catch (ParseException e) {
                if(BuildConfigReader.debug) {
                    Log.e(TAG, "Parse error on event recurrence.", e);
                }
            }
        } else {
            event.rrule = null;
        }

        // Reminders need a start with a zone; without one they are set to null. Otherwise
        // duplicates are dropped by ViewReminder equality, and a clone of the ten-minute default
        // is added when its box is checked and no equal reminder is already present.
        if(beginTz == null) {
            event.reminders = null;

        } else {
            event.reminders = new ArrayList<>();
            if(this.reminders != null && !this.reminders.isEmpty()) {
                for(ViewReminder reminder : this.reminders) {
                    if(!event.reminders.contains(reminder)) {
                        event.reminders.add(reminder);
                    }
                }
            }
            if(this.notifyTenAgoBox != null && this.notifyTenAgoBox.isChecked()) {
                ViewReminder tenAgo = ViewReminder.DEFAULT.clone();
                if(!event.reminders.contains(tenAgo)) {
                    event.reminders.add(tenAgo);
                }
            }
        }

        // normalize runs last on the finished event, and a new object is returned on each call.
        event.normalize();
        return event;
    }

    /**
     * カレンダーを読み込む
     * @param calendarId カレンダーID
     */
    protected void loadCalendar(final long calendarId) {
        // The activity is held weakly. doInBackground returns null once it is gone.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        AsyncTask<Void, Void, ViewCalendar> task = new AsyncTask<Void, Void, ViewCalendar>() {
            @Override
            protected ViewCalendar doInBackground(Void... params) {
                ViewCalendar tasks = null;
                Context context = activityRef.get();
                if(context == null) {
                    return null;
                }
                // Without READ_CALENDAR, or when no row matches the id, the task yields null and
                // the form gets no calendar.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    GcalCalendarDao dao = (GcalCalendarDao) DaoManager.getDao(GcalContract.Calendar.class);
                    GcalContract.Calendar c = dao.findById(context, calendarId);
                    if(c != null) {
                        tasks = ViewCalendar.fromGoogleCalendar(c);
                    }
                }
                return tasks;
            }

            @Override
            protected void onPostExecute(ViewCalendar calendar) {
                super.onPostExecute(calendar);
                // An editor that left its screen (closed or rotated) while loading shows nothing.
                if (getActivity() == null) { return; }
                // Order matters: the calendar is set before updateEvent(null), which reads it to
                // choose timezones, and onEventReady comes last.
                GoogleEventEditFragment.this.setCalendar(calendar);
                GoogleEventEditFragment.this.updateEvent(null);
                GoogleEventEditFragment.this.onEventReady();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        task.execute(new Void[0]);
    }

    /**
     * 指定IDのイベントを読み込む
     * @param eventId イベントID
     */
    @SuppressLint("MissingPermission")
    protected void loadEvent(final long eventId) {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        // selectedDate is read through a weak reference. When it reads null, no instance can be
        // looked up and the task returns null, which the post step turns into a null calendar and
        // a null event.
        final WeakReference<Long> selectedDateRef = new WeakReference<>(this.selectedDate);
        AsyncTask<Void, Void, Pair<ViewCalendar, ViewEvent>> task = new AsyncTask<Void, Void, Pair<ViewCalendar, ViewEvent>>() {
            @Override
            protected Pair<ViewCalendar, ViewEvent> doInBackground(Void... params) {
                Context context = activityRef.get();
                TypedCursor<GcalContract.Reminder> reminders = null;
                GcalContract.Calendar calendar = null;
                if (context == null) {
                    return null;
                }

                Long selDate = selectedDateRef.get();
                if (selDate == null) {
                    return null;
                }

                // Loads the instance of eventId on the selected date, so a recurring event is read
                // as that single occurrence.
                GcalContract.InstanceEvent source = EventQueries.getInstanceEvent(context, eventId, selDate);
                ViewEvent event;
                if (source != null) {
                    try {
                        // Reminders are queried only when hasAlarm reads as true;
                        // otherwise the event is built with a null cursor. The finally block
                        // closes the cursor on every path.
                        if (SqlUtils.nullableIntToBoolean(source.hasAlarm)) {
                            GcalReminderDao reminderDao = (GcalReminderDao) DaoManager.getDao(GcalContract.Reminder.class);

                            reminders = reminderDao.queryTypedContext(context, reminderDao.defaultUri(),
                                    "event_id=?", new String[]{String.valueOf(eventId)}, "method,minutes");
                        } else {
                            reminders = null;
                        }
                        event = new ViewEvent();
                        event.copyFromInstanceWithReminders(source, reminders);

                        GcalContract.ExtendedProperties dbMark;
                        // The icon mark is read only when selfStatus reads as true. The
                        // _quatefen_iconmark property wins over com.quatefen.open/iconmark when
                        // both exist.
                        if (SqlUtils.nullableIntToBoolean(source.selfStatus)) {
                            //旧形式のアイコンマークを優先して読み込む
                            dbMark = ExtendedPropertyQueries.getExtendedProperty(context, eventId, "_quatefen_iconmark");
                            //無ければ新形式を読み込み
                            if (dbMark == null) {
                                dbMark = ExtendedPropertyQueries.getExtendedProperty(context, eventId, "com.quatefen.open/iconmark");
                            }
                        } else {
                            dbMark = null;
                        }

                        // parseExtendedIconMark returns an icon-and-mark pair. A null pair leaves
                        // the decoration from copyFromInstanceWithReminders unchanged; otherwise a
                        // decoration is created if needed and takes both values.
                        Pair mark = CalendarEventUtils.parseExtendedIconMark(dbMark);
                        if (mark != null) {
                            EventIcon markIcon = (EventIcon) mark.first;
                            EventMark markMark = (EventMark) mark.second;
                            if (event.decoration == null) {
                                event.decoration = new ViewEvent.Decoration();
                            }
                            event.decoration.mark = markMark;
                            event.decoration.icon = markIcon;
                        }
                    } finally {
                        if (reminders != null) {
                            reminders.close();
                        }
                    }
                } else {
                    event = null;
                }

                //カレンダーを取得し、ViewCalendarに変換する
                ViewCalendar viewCalendar = ViewCalendar.fromGoogleCalendar(source != null
                        ? CalendarQueries.getCalendar(context, source.calendarId.longValue())
                        : calendar);
                // The calendar is looked up from the instance's calendarId and converted for the
                // form.
                return new Pair<>(viewCalendar, event);
            }

            @Override
            protected void onPostExecute(Pair<ViewCalendar, ViewEvent> calendarEvent) {
                super.onPostExecute(calendarEvent);
                // An editor that left its screen (closed or rotated) while loading shows nothing.
                if (getActivity() == null) { return; }
                // A null pair, from a lost activity or a missing date, leaves both null.
                // setCalendar(null) then also clears calendarId.
                ViewCalendar calendar = calendarEvent == null ? null : calendarEvent.first;
                ViewEvent event = calendarEvent == null ? null : calendarEvent.second;

                // applyEventDecoration runs before updateEvent, so originalEvent is already set
                // when updateEvent shows the repeat-scope dialog that reads its syncId.
                GoogleEventEditFragment.this.setCalendar(calendar);
                GoogleEventEditFragment.this.applyEventDecoration(event);
                GoogleEventEditFragment.this.updateEvent(event);
                GoogleEventEditFragment.this.onEventReady();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        task.execute(new Void[0]);
    }

    @Override
    public void onDropDownClick(View view) {
        // The kind of history dialog follows the view id, and other ids do nothing. The choice
        // comes back through onInputHistoryTitleSelected or onInputHistoryLocationSelected.
        int id = view == null ? -1 : view.getId();
        if(id == R.id.location) {
            InputHistoryDialog historyDialog = InputHistoryDialog.newInstance(this, TextField.LOCATION);
            DialogHelper.showDialog(getActivity(), historyDialog);
        } else if(id == R.id.title) {
            InputHistoryDialog historyDialog = InputHistoryDialog.newInstance(this, TextField.TITLE);
            DialogHelper.showDialog(getActivity(), historyDialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        // Fields are reset first. Saved state takes precedence over arguments, and only saved
        // state restores calendar and originalEvent. The remaining form fields are restored in
        // onCreateView.
        this.eventId = null;
        this.calendarId = null;
        this.calendar = null;
        this.originalEvent = null;

        if(savedInstanceState != null) {
            // containsKey guards each read. A missing id keeps eventId null, which means create
            // mode.
            this.eventId = !savedInstanceState.containsKey("id") ? null : savedInstanceState.getLong("id");
            this.calendarId = !savedInstanceState.containsKey("calendar_id") ? null : (CalendarId) savedInstanceState.getParcelable("calendar_id");
            if(savedInstanceState.containsKey("calendar")) {
                this.calendar = savedInstanceState.getParcelable("calendar");
            }
            if(savedInstanceState.containsKey("arg_original_event")) {
                this.originalEvent = savedInstanceState.getParcelable("arg_original_event");
            }

        } else if (args != null) {
            this.eventId = !args.containsKey("id") ? null : args.getLong("id");
            this.calendarId = !args.containsKey("calendar_id") ? null : (CalendarId) args.getParcelable("calendar_id");

        }

    }

    @Override
    public void onClick(View v) {
        int id = v == null ? -1 : v.getId();
        switch(id) {
            // Opens the add dialog seeded with the start timezone, or null when there is no start
            // yet.
            case R.id.add:{
                //カレンダーへの追加ダイアログを表示する
                AddEventItemFragment dialog = AddEventItemFragment.newInstanceWithTimezone(this, beginTime == null ? null : beginTime.timezone);
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            // The picker opens on the current start date, or empty values when there is none. The
            // pick comes back in onDateSelected under this button's id.
            case R.id.begin_date:{
                //日付選択ダイアログを表示する
                DatePickerFragment dialog = DatePickerFragment.newDatePickerFragment(this, id, getString(R.string.date_setting),
                        this.beginTime == null ? null : this.beginTime.year,
                        this.beginTime == null ? null : this.beginTime.month,
                        this.beginTime == null ? null : this.beginTime.day
                );
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            // A start without a time opens the picker at minute 0 of the day. The result arrives
            // in onTimeSet with this id.
            case R.id.begin_time:{
                //時刻選択ダイアログを表示する
                TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(
                        getActivity(), this, id, getString(R.string.time_setting),
                        isCopyMode(),
                        this.beginTime == null || this.beginTime.minutes == null ? 0 : this.beginTime.minutes
                );
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            // The selector is limited to calendars and receives the current id. A Google choice
            // comes back through onGoogleCalendarSelected.
            case R.id.calendar_select:{
                //カレンダー選択ダイアログを表示する
                CalendarSelectDialogFragment dialog = CalendarSelectDialogFragment.newInstanceWithFilter(
                        this, id,
                        CalendarSelectDialogFragment.Filter.CALENDARS_ONLY,
                        this.getCalendarId()
                );
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.completed:{
                this.updateCompletedState(this.completedBox.isChecked());
                break;
            }
            // Create and edit share one path: a writable calendar, then validateForm, then both
            // calendar permissions, then saveEvent. A validation message goes into an error dialog
            // whose id is 258 in create mode and 259 in edit mode.
            case R.id.create:
            case R.id.edit:{
                //新規登録・変更処理
                if(!CalendarEventUtils.canWriteCalendar(this.getCalendar())) {
                    //カレンダーに書き込めない場合は、処理しない
                    break;
                }
                String message = this.validateForm();
                if (!TextUtils.isEmpty(message)) {
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok);
                    JAlertDialogFragment f = JAlertDialogFragment.newInstance(this, (isCreateMode() ? 258 : 259), builder);
                    DialogHelper.showDialog(getActivity(), f);
                    break;
                }

                FragmentActivity activity = getActivity();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    this.saveEvent();
                    break;
                }
                return;
            }
            case R.id.end_date:{
                //日付選択ダイアログを表示する
                DatePickerFragment dialog = DatePickerFragment.newDatePickerFragment(this, id, getString(R.string.date_setting),
                        this.endTime == null ? null : this.endTime.year,
                        this.endTime == null ? null : this.endTime.month,
                        this.endTime == null ? null : this.endTime.day
                );
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.end_time:{
                //時刻選択ダイアログを表示する
                TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(
                        getActivity(), this, id, getString(R.string.time_setting),
                        isCopyMode(),
                        this.endTime == null || this.endTime.minutes == null ? 0 : this.endTime.minutes
                );
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            // With a mark set, the mark editor opens; otherwise the icon picker opens. Both
            // receive the current icon and mark.
            case R.id.icon:{
                //アイコンマーク選択ダイアログを表示する
                EventStyleDialogFragment dialog = this.mark != null
                        ? MarkEditFragment.newInstance(this, id, this.icon, this.mark)
                        : IconSelectFragment.newInstance(this, id, this.icon, this.mark);
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.important:{
                //重要チェックの場合、色変更のみ行う
                this.updateImportantColor(this.importantBox.isChecked());
                break;
            }
            // Unchecking the notify box drops every reminder and redraws the boxes; checking it
            // changes nothing by itself.
            case R.id.notify:{
                //リマインダーチェックが外された場合、全てのリマインダー情報をクリアする
                if(!this.notifyBox.isChecked()) {
                    this.reminders.clear();
                    this.updateReminderBoxes(this.reminders);
                }
                break;
            }
            case R.id.notify_detail:{
                //リマインダー詳細設定ダイアログを表示する
                ReminderEditFragment dialog = ReminderEditFragment.newInstance(this, this.reminders);
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            // The ten-minute box may change the list only while it holds fewer than
            // ExifConfig.five reminders or already contains DEFAULT. Otherwise the click is undone
            // by flipping the box back.
            case R.id.notify_ten_ago:{
                //10分前リマインダーの設定変更（上限に達している場合はチェックを戻す）
                if(this.reminders.size() < ExifConfig.five || this.reminders.contains(ViewReminder.DEFAULT)) {
                    if(this.notifyTenAgoBox.isChecked()) {
                        if(!this.reminders.contains(ViewReminder.DEFAULT)) {
                            ViewReminder r = ViewReminder.DEFAULT.clone();
                            this.reminders.add(r);
                        }
                    } else {
                        // remove deletes one equal element per call, so looping until it returns
                        // false removes every copy of DEFAULT.
                        while(this.reminders.remove(ViewReminder.DEFAULT)) {
                        }
                    }
                    this.updateReminderBoxes(this.reminders);
                } else {
                    this.notifyTenAgoBox.setChecked(!this.notifyTenAgoBox.isChecked());
                }
                break;
            }
            // The dialog receives the start and the current rule. Its result arrives in
            // onRuleSelected.
            case R.id.repeat_detail:{
                //繰り返し詳細設定ダイアログを表示する
                RecurrenceEditDialog dialog = RecurrenceEditDialog.newInstance(this, this.beginTime, this.recurrence, null);
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            // The two boxes act like radio buttons: checking one unchecks the other and replaces
            // recurrence, and unchecking clears recurrence. The monthly rule uses the start's day,
            // so a start on the 31st gives BYMONTHDAY 31.
            case R.id.repeat_monthly:{
                //繰り返し選択を毎月モードに変更する
                if(this.repeatMonthlyBox.isChecked()) {
                    this.repeatYearlyBox.setChecked(false);
                    this.recurrence = RepeatDescriber.describeAtTime(this.getMonthlyRule(this.beginTime), this.beginTime);
                } else {
                    this.recurrence = null;
                }
                break;
            }
            case R.id.repeat_yearly:{
                //繰り返し選択を毎年モードに変更する
                if(this.repeatYearlyBox.isChecked()) {
                    this.repeatMonthlyBox.setChecked(false);
                    this.recurrence = RepeatDescriber.describeRule(this.getYearlyRule());
                } else {
                    this.recurrence = null;
                }
                break;
            }
            case R.id.timezone_select:{
                //タイムゾーン選択ダイアログを表示する
                TimezoneSelectFragment dialog = TimezoneSelectFragment.newInstance(
                        this,
                        beginTime == null ? null : beginTime.timezone
                );
                DialogHelper.showDialog(getActivity(), dialog);
                break;
            }
            default:
        }
    }

    @Override
    public boolean onKey(View v, final int keyCode, final KeyEvent event) {
        // Only a key-down BACK with unsaved changes is consumed. It asks for confirmation with id
        // 257, whose positive answer finishes the activity in onDialogClick. Everything else
        // returns false, so default handling runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (this.hasUnsavedChanges()) {
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 257,
                                new JAlertDialogFragment.Builder()
                                        .setTitle(R.string.confirm_destruction)
                                        .setMessage(R.string.confirm_destruction_explanation)
                                        .setPositiveButton(R.string.yes)
                                        .setNegativeButton(R.string.no)
                        );
                        DialogHelper.showDialog(getActivity(), dialog);
                        return true;
                    }
                    break;
                default:
            }
        }
        return false;
    }

    /**
     * カレンダーを読み込む（ID指定利用）
     * @param calendarId カレンダーID
     */
    protected void loadCalendarById(CalendarId calendarId) {
        // Non-Google ids are ignored, so the form keeps its current calendar.
        if(calendarId.isGoogleCalendar()) {
            this.loadCalendar(calendarId.number);
        }
    }

    @Override
    public void onTimezoneSelected(String timezone) {
        ViewCalendar calendar = this.getCalendar();
        // With no start yet, one is created for today: the Julian day of now with its UTC offset,
        // no time of day, and the calendar's zone, which the chosen zone then replaces.
        if(this.beginTime == null) {
            TzDateTime today = new TzDateTime();
            today.setNow();
            this.beginTime = new ViewTime(
                    TzDateTime.getJulianDayWithOffset(today.getMillis(false), today.utcOffset),
                    null,
                    pickAvailableName(calendar)
            );
        }
        this.beginTime.timezone = timezone;
        // An end with a date follows the start zone; an end without one keeps its own.
        if(this.endTime != null && this.endTime.isDateSet()) {
            this.endTime.timezone = this.beginTime.timezone;
        }
        bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, calendar, this.beginTime, this.endTime);
    }

    @Override
    public void onDateSelected(int id, int year, int month, int day) {
        TzDateTime bd, ed;
        switch(id) {
            // Dates are compared at midnight, so times play no part. An end that falls before the
            // new start date is moved to the start date.
            case R.id.begin_date: {
                if(this.beginTime == null) {
                    this.beginTime = new ViewTime();
                }
                this.beginTime.year = year;
                this.beginTime.month = month;
                this.beginTime.day = day;
                bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);

                bd = new TzDateTime();
                bd.setDateTime(0, 0, 0, day, month - 1, year);
                if(this.endTime != null) {
                    ed = new TzDateTime();
                    ed.setDateTime(0, 0, 0, this.endTime.day, this.endTime.month - 1, this.endTime.year);
                    if(ed.getMillis(false) < bd.getMillis(false)) {
                        //開始が終了より後の場合、終了を開始に合わせる
                        this.endTime.year = year;
                        this.endTime.month = month;
                        this.endTime.day = day;
                        // When both are timed and the end time is earlier, for example start 840
                        // (14:00) and end 540 (09:00), the end becomes 840, so the moved end is
                        // not before the start.
                        if(this.beginTime.hasMinutes() && this.endTime.hasMinutes() && this.endTime.minutes < this.beginTime.minutes) {
                            //終了時刻が開始時刻より前にならないように合わせる
                            this.endTime.minutes = this.beginTime.minutes;
                        }
                        bindTimeButtons(this.endDateButton, this.endTimeButton, this.endTime);
                    }
                }

                // A checked and enabled monthly box rebuilds the rule for the new start day.
                if(this.repeatMonthlyBox.isChecked() && this.repeatMonthlyBox.isEnabled()) {
                    //毎月繰り返し→内容更新
                    this.recurrence = RepeatDescriber.describeRule(this.getMonthlyRule(this.beginTime));
                }
                // Realigns the time part of UNTIL with the start for any rule that has one.
                this.refreshRecurrenceFromEnd();
                break;
            }
            case R.id.end_date:{
                if(this.endTime == null) {
                    this.endTime = new ViewTime();
                }
                this.endTime.year = year;
                this.endTime.month = month;
                this.endTime.day = day;
                bindTimeButtons(this.endDateButton, this.endTimeButton, this.endTime);

                // Mirror of the start case: an end date before the start date pulls the start back
                // to it, and a start time later than the end time is lowered to the end time.
                bd = new TzDateTime();
                bd.setDateTime(0, 0, 0, this.beginTime.day, this.beginTime.month - 1, this.beginTime.year);
                ed = new TzDateTime();
                ed.setDateTime(0, 0, 0, day, month - 1, year);

                if(ed.getMillis(false) < bd.getMillis(false)) {
                    //終了が開始より前の場合、開始を終了に合わせる
                    this.beginTime.year = year;
                    this.beginTime.month = month;
                    this.beginTime.day = day;
                    bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);
                    if(this.beginTime.hasMinutes() && this.endTime.hasMinutes() && this.endTime.minutes < this.beginTime.minutes) {
                        //開始時刻が終了時刻より後にならないように合わせる
                        this.beginTime.minutes = this.endTime.minutes;
                    }
                    bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);

                    // The start may have moved to a new day, so a checked monthly rule is rebuilt
                    // at the start time.
                    if(this.repeatMonthlyBox.isChecked() && this.repeatMonthlyBox.isEnabled()) {
                        //毎月繰り返し→内容更新
                        this.recurrence = RepeatDescriber.describeAtTime(this.getMonthlyRule(this.beginTime), this.beginTime);
                    }
                }
                this.refreshRecurrenceFromEnd();
                break;
            }
            default:
        }
    }

    @Override
    public void onDialogClick(int id, Bundle args, DialogInterface dialog, int which) {
        switch (id) {
            case 260: {
                // The same synchronized flag that chose the labels maps the tapped index to a
                // RepeatMode. An index with no mode leaves repeatModification at 0.
                boolean synchronizedEvent = args != null && args.containsKey("synchronized") && args.getBoolean("synchronized", false);
                RecurringEventOps.RepeatMode modifyMode = RecurringEventOps.modifyModeForIndex(which, synchronizedEvent);

                // The scope is reset, then mapped as SELECTED to 1, ALL to 2 and FOLLOWING to 3.
                // saveEvent and updateRepeatButtons switch on these numbers.
                this.repeatModification = 0;
                if (modifyMode != null) {
                    switch (modifyMode) {
                        case SELECTED:
                            this.repeatModification = 1;
                            break;

                        case ALL:
                            this.repeatModification = 2;
                            break;

                        case FOLLOWING:
                            this.repeatModification = 3;
                            break;

                        default:
                            break;
                    }
                }
                dialog.dismiss();
                //繰り返し変更モードに合わせて、日付編集可否を設定する
                this.updateRepeatButtons(this.repeatModification);
                break;
            }

            // Confirmation from onKey: the positive button discards the changes by finishing the
            // activity.
            case 257: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FragmentActivity activity = getActivity();
                    activity.finish();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onTimeSet(int id, int minuteOfDay) {
        // Setting the first time on an untimed start moves both ends to the device's default zone,
        // and a missing end gets a copy of the start. An untimed end then takes the same minute.
        if(id == R.id.begin_time) {
            if(this.beginTime == null) {
                this.beginTime = new ViewTime();
            }

            if(this.beginTime.minutes == null) {
                if(this.endTime == null) {
                    this.endTime = new ViewTime(this.beginTime);
                }
                this.beginTime.timezone = DateTimeUtils.getDefaultZoneId();
                this.endTime.timezone = DateTimeUtils.getDefaultZoneId();
            }
            this.beginTime.minutes = minuteOfDay;
            bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);
            if(this.endTime == null) {
                this.endTime = new ViewTime();
            }

            // For example, picking 540 (09:00) with no end time sets the end to 540 as well and
            // updates only its time button text.
            if(this.endTime.minutes == null) {
                this.endTime.minutes = minuteOfDay;
                setTimeButtonText(this.endTimeButton, this.endTime.minutes);
            }

            // With both ends timed, an end earlier than the start is raised to the start's
            // minutes: start 18:00 and end 17:00 on the same day make the end 18:00. Dates take
            // part, so an end on a later day may keep an earlier clock time.
            if(this.beginTime.hasMinutes() && this.endTime.hasMinutes()) {
                TzDateTime bd = new TzDateTime();
                bd.setDateTime(
                        0,                                      //sec
                        this.beginTime.minutes == null ? 0 : this.beginTime.minutes % 60, //min
                        this.beginTime.minutes == null ? 0 : this.beginTime.minutes / 60, //hour
                        this.beginTime.day,
                        this.beginTime.month - 1,
                        this.beginTime.year
                );
                TzDateTime ed = new TzDateTime();
                ed.setDateTime(
                        0,                                      //sec
                        this.endTime.minutes == null ? 0 : this.endTime.minutes % 60, //min
                        this.endTime.minutes == null ? 0 : this.endTime.minutes / 60, //hour
                        this.endTime.day,
                        this.endTime.month - 1,
                        this.endTime.year
                );
                if(ed.getMillis(false) < bd.getMillis(false)) {
                    //終了が開始より前の場合、終了時刻を開始時刻に合わせる
                    this.endTime.minutes = this.beginTime.minutes;
                    bindTimeButtons(this.endDateButton, this.endTimeButton, this.endTime);
                }
            }

            // The timezone row and the time part of UNTIL are refreshed after the change.
            bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, this.getCalendar(), this.beginTime, this.endTime);
            this.refreshRecurrenceFromEnd();

        } else if(id == R.id.end_time) {
            // Picking the end time mirrors the start case, except that a start later than the end
            // is lowered to the end time.
            if(this.endTime == null) {
                this.endTime = new ViewTime();
            }
            if(this.endTime.minutes == null) {
                this.beginTime.timezone = DateTimeUtils.getDefaultZoneId();
                this.endTime.timezone = DateTimeUtils.getDefaultZoneId();
            }
            this.endTime.minutes = minuteOfDay;
            bindTimeButtons(this.endDateButton, this.endTimeButton, this.endTime);
            if(this.beginTime == null) {
                this.beginTime = new ViewTime();
            }
            if(this.beginTime.minutes == null) {
                this.beginTime.minutes = minuteOfDay;
                setTimeButtonText(this.beginTimeButton, this.beginTime.minutes);
            }

            if(this.beginTime.hasMinutes() && this.endTime.hasMinutes()) {
                TzDateTime bd = new TzDateTime();
                bd.setDateTime(
                        0,                                      //sec
                        this.beginTime.minutes == null ? 0 : this.beginTime.minutes % 60, //min
                        this.beginTime.minutes == null ? 0 : this.beginTime.minutes / 60, //hour
                        this.beginTime.day,
                        this.beginTime.month - 1,
                        this.beginTime.year
                );
                TzDateTime ed = new TzDateTime();
                ed.setDateTime(
                        0,                                      //sec
                        this.endTime.minutes == null ? 0 : this.endTime.minutes % 60, //min
                        this.endTime.minutes == null ? 0 : this.endTime.minutes / 60, //hour
                        this.endTime.day,
                        this.endTime.month - 1,
                        this.endTime.year
                );
                if(ed.getMillis(false) < bd.getMillis(false)) {
                    //終了が開始より前の場合、開始時刻を終了時刻に合わせる
                    this.beginTime.minutes = this.endTime.minutes;
                    bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);
                }
            }

            bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, this.getCalendar(), this.beginTime, this.endTime);
            this.refreshRecurrenceFromEnd();
        }

        //繰り返し変更モードに合わせて、日付編集可否を設定する
        this.updateRepeatButtons(this.repeatModification);
    }

    protected void setCalendar(ViewCalendar calendar) {
        this.calendar = calendar;
        // calendarId is derived from the calendar, so a null calendar clears it, and
        // buildEvent then sets no calendar id.
        this.calendarId = (calendar == null || calendar.calendarId == null) ? null : new CalendarId(calendar.type, calendar.calendarId);
        this.updateCalendarName(this.calendar);
    }

    protected void updateCalendarName(ViewCalendar calendar) {
        // Falls back to the generic calendar string when there is no calendar or no name. The
        // header adds the name only when editing, and the calendar select button is shown only
        // when creating.
        String name = calendar != null && !TextUtils.isEmpty(calendar.name) ? calendar.name : getActivity().getString(R.string.calendar);

        if(this.calendarNameView != null) {
            this.calendarNameView.setText(name);
        }
        if(this.headerTitleView != null) {
            this.headerTitleView.setText(getString(getTitleResource(this.getEventId())) + (this.isCreateMode() ? "" : " : " + name));
        }
        if(this.calendarSelectButton != null) {
            this.calendarSelectButton.setText(name);
            this.calendarSelectButton.setVisibility(this.isCreateMode() ? View.VISIBLE : View.GONE);
        }
        bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, calendar, this.beginTime, this.endTime);
    }

    public static int getTitleResource(Long eventId) {
        // A null id means a new event, which gets the new-event title.
        return eventId == null ? R.string.events__schedule_new_edit_title : R.string.events__schedule_edit_title;
    }

    /**
     * 完了状態の表示を更新する（現在は完了表示設定の参照のみ）
     * @param completed 完了フラグ
     */
    private void updateCompletedState(boolean completed) {
        GeneralPreferences.getInstance().getBooleanDefault("display_setting_completable_schedule", true);
    }

    public void saveEvent() {
        // The create flag, the built event, the calendar id, the repeat scope and the selected
        // date are captured on the main thread before the task starts, so later form changes do
        // not reach the write.
        final boolean creating = this.isCreateMode();
        final ViewEvent event = buildEvent();
        final CalendarId newCalendarId = this.getCalendarId();

        // Before writing, UNTIL is moved to UTC at the start time; see normalizeRecurrence.
        this.normalizeRecurrence(event);

        final int recurrenceModification = this.repeatModification;
        final Long selectedDate = this.selectedDate;
        // Weak references let the activity and the fragment go away during the write. The post
        // step then does nothing.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        final WeakReference<GoogleEventEditFragment> fragmentRef = new WeakReference<>(this);

        AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>(){
            Long newEventId = null;
            Long newOrSelectedDate = null;

            /**
             * アイコンマークに変更がある場合、拡張プロパティを保存する
             * @param context コンテキスト
             * @param calendar Googleカレンダー
             * @param eventId イベントID
             * @param event 画面レコード
             */
            private void saveExtendedIconMark(Context context, GcalContract.Calendar calendar, Long eventId, ViewEvent event) {
                // Writes the com.quatefen.open/iconmark property when the new key differs from its
                // stored value, or from a non-empty _quatefen_iconmark value; the latter property
                // is not written here. A missing decoration gives a null key, which
                // equalsOrBothEmpty treats as equal to an empty stored value.
                GcalContract.ExtendedProperties iconMark = ExtendedPropertyQueries.getExtendedProperty(context, eventId, "com.quatefen.open/iconmark");
                GcalContract.ExtendedProperties oldIconMark = ExtendedPropertyQueries.getExtendedProperty(context, eventId, "_quatefen_iconmark");
                String iconMarkKey = event.decoration == null ? null :
                        CalendarEventUtils.getIconKey(event.decoration.icon, event.decoration.mark);

                Pair oldIconMarkPair = CalendarEventUtils.parseExtendedIconMark(oldIconMark);
                String oldIconMarkKey = oldIconMarkPair == null ? null :
                        CalendarEventUtils.getIconKey((EventIcon) oldIconMarkPair.first, (EventMark) oldIconMarkPair.second);

                boolean dirty = !CompareUtils.equalsOrBothEmpty(iconMarkKey, iconMark == null ? null : iconMark.propertyValue);
                if(!dirty && !TextUtils.isEmpty(oldIconMarkKey)) {
                    dirty = !CompareUtils.equalsOrBothEmpty(iconMarkKey, oldIconMarkKey);
                }

                if(dirty) {
                    // A missing property is created for this event under the new name; an existing
                    // one only gets the new value. Account name and type come from the calendar
                    // when it is known.
                    if(iconMark == null) {
                        //新規登録
                        iconMark = new GcalContract.ExtendedProperties();
                        iconMark.eventId = eventId;
                        iconMark.propertyName = "com.quatefen.open/iconmark";
                        iconMark.propertyValue = iconMarkKey;
                    } else {
                        //更新
                        iconMark.propertyValue = iconMarkKey;
                    }
                    ExtendedPropertyQueries.saveExtendedProperties(context, iconMark,
                            calendar == null ? null : calendar.accountName, calendar == null ? null : calendar.accountType);
                }
            }

            private void saveReminders(Context context, GcalContract.Calendar calendar, Long eventId, ViewEvent event) {

                // Replaces all of the event's reminders: it deletes them by event_id, then inserts
                // the list sorted by method and then by ascending minutes. Two reminders with the
                // same method at 30 and 10 minutes are inserted as 10 and then 30.
                GcalReminderDao reminderDao = (GcalReminderDao) DaoManager.getDao(GcalContract.Reminder.class);
                if(calendar != null) {
                    reminderDao.setAccount(calendar.accountName, calendar.accountType);
                }

                //既存のリマインダーを削除してから登録し直す
                reminderDao.deleteDefault(context, "event_id=?", SqlUtils.toStringArgs(eventId));
                // A null or empty list leaves the event with no reminders after the delete.
                if(event.reminders != null && !event.reminders.isEmpty()) {
                    List<ViewReminder> reminderList = new ArrayList<>(event.reminders);
                    Collections.sort(reminderList, new Comparator<ViewReminder>() {
                        @Override
                        public int compare(ViewReminder lhs, ViewReminder rhs) {
                            if(lhs.method.equals(rhs.method)) {
                                return lhs.minutes.intValue() - rhs.minutes.intValue();
                            }
                            return lhs.method.compareTo(rhs.method);
                        }
                    });
                    for(ViewReminder reminder : reminderList) {
                        reminderDao.insertValuesContext(context, CalendarEventUtils.buildReminderValues(eventId, reminder));
                    }
                }

            }

            @Override
            protected Long doInBackground(Void... params) {
                // A null result means failure, and onPostExecute then shows the error dialog.
                FragmentActivity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                try {
                    GcalEventDao eventDao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
                    // The event DAO is bound to the calendar's account only when that calendar is
                    // found.
                    GcalContract.Calendar calendar = CalendarQueries.getCalendar(activity, event.calendarId);
                    if(calendar != null) {
                        eventDao.setAccount(calendar.accountName, calendar.accountType);
                    }
                    switch (recurrenceModification) {
                        // Mode 0, not a recurring edit: without an id the event is inserted and
                        // the new id is parsed from the last path segment of the returned URI;
                        // with an id the row is updated by _id.
                        case 0: {
                            //繰り返し変更なし
                            ContentValues values = CalendarEventUtils.buildEventValues(activity, event);
                            if(event.eventId == null) {
                                //新規作成
                                this.newEventId = Long.parseLong(eventDao.insertValuesContext(activity, values).getLastPathSegment());
                            } else {
                                //変更
                                eventDao.updateValues(activity, values, "_id=?", SqlUtils.toStringArgs(event.eventId));
                                this.newEventId = event.eventId;
                            }
                            // dtstart from the written values is returned with the id so the
                            // caller can reopen the right date.
                            this.newOrSelectedDate = values.getAsLong("dtstart");

                            saveExtendedIconMark(activity, calendar, newEventId, event);
                            saveReminders(activity, calendar, newEventId, event);
                            break;
                        }

                        case 1: {
                            //この予定のみ変更→元イベントの例外として新規登録する
                            ViewEvent anchor = GoogleEventEditFragment.this.getOriginalEvent();
                            // The edited occurrence becomes a new exception row linked to the
                            // series. It has no id or rule of its own and carries the parent's id,
                            // sync id, start zone, start day and start minute.
                            event.eventId = null;
                            event.rrule = null;
                            event.rruleEnd = null;
                            event.rrulePid = anchor.eventId;
                            event.rrulePBId = anchor.syncId;
                            event.rrulePBTz = anchor.beginTz;
                            event.rrulePBDay = anchor.beginDay;
                            event.rrulePBMin = anchor.beginMin;

                            ContentValues values = CalendarEventUtils.buildEventValues(activity, event);

                            values.remove("_id");
                            values.remove("rrule");
                            values.put("original_sync_id", anchor.syncId);
                            // originalInstanceTime is the begin of the occurrence on selectedDate,
                            // read back from the store. It identifies which occurrence of the
                            // series the new row replaces.
                            GcalContract.InstanceEvent originalInstance = EventQueries.getInstanceEvent(activity, anchor.eventId, selectedDate);
                            values.put("originalInstanceTime", originalInstance.instanceBegin);
                            this.newEventId = Long.parseLong(eventDao.insertValuesContext(activity, values).getLastPathSegment());
                            this.newOrSelectedDate = values.getAsLong("dtstart");

                            saveExtendedIconMark(activity, calendar, newEventId, event);
                            saveReminders(activity, calendar, newEventId, event);
                            break;
                        }

                        case 2: {
                            //すべての予定を変更
                            ContentValues values = CalendarEventUtils.buildEventValues(activity, event);
                            this.newEventId = event.eventId;
                            if(TextUtils.isEmpty(event.rrule)) {
                                //繰り返しが解除された場合、元イベントを削除して新規登録する
                                values.putNull("_id");
                                values.putNull("duration");
                                // The series row is deleted and the event is inserted fresh, with
                                // _id and duration nulled in its values so the new row is a plain
                                // single event.
                                eventDao.deleteDefault(activity, "_id=?", SqlUtils.toStringArgs(event.eventId));
                                this.newEventId = Long.parseLong(eventDao.insertValuesContext(activity, values).getLastPathSegment());
                                this.newOrSelectedDate = values.getAsLong("dtstart");

                                saveExtendedIconMark(activity, calendar, newEventId, event);
                                saveReminders(activity, calendar, newEventId, event);
                            } else {
                                // Otherwise the series is rewritten from its first occurrence. The
                                // instance at the series' dtStart gives the old begin and end;
                                // their dates are kept and the times come from the form.
                                GcalContract.Event anchor = EventQueries.getEvent(activity, event.eventId);
                                GcalContract.InstanceEvent target = anchor == null ? null : EventQueries.getInstanceEvent(activity, event.eventId, anchor.dtStart);

                                Boolean allDay = SqlUtils.nullableIntToBoolean(values.getAsInteger("allDay"));
                                Long oldBegin = target == null ? null : target.instanceBegin;
                                Long oldEnd = target == null ? null : target.instanceEnd;

                                //終日イベントの終了は1日前に戻す
                                if(target != null && Boolean.TRUE.equals(allDay)) {
                                    oldEnd = oldEnd - 86400000L;
                                }

                                // Timed example: the first occurrence is day D at 10:00, and the
                                // form says beginMin 780 and endMin 840. dtstart becomes D at
                                // 13:00 in beginTz, and the end is 14:00 on the old end's day.
                                // All-day: begin is 00:00 UTC, and the end moves back one day,
                                // then forward one day, to the following 00:00. Without a first
                                // instance nothing is written.
                                if(oldBegin != null && oldEnd != null) {
                                    //元の開始日・終了日と新しい時刻で開始・終了日時を算出する
                                    TzDateTime moment = new TzDateTime(!allDay ? event.beginTz : "UTC");
                                    moment.setMillis(oldBegin);
                                    if(allDay) {
                                        moment.hour = 0;
                                        moment.minute = 0;
                                    } else {
                                        moment.hour = event.beginMin / 60;
                                        moment.minute = event.beginMin % 60;
                                    }
                                    Long newBegin = moment.getMillis(true);
                                    moment.setMillis(oldEnd);
                                    if(allDay) {
                                        moment.day++;
                                        moment.hour = 0;
                                        moment.minute = 0;
                                    } else {
                                        moment.hour = event.endMin / 60;
                                        moment.minute = event.endMin % 60;
                                    }
                                    Long newEnd = moment.getMillis(true);

                                    // The series row carries a duration instead of dtend, so dtend
                                    // is nulled and the span is written as a duration.
                                    values.put("dtstart", newBegin);
                                    values.putNull("dtend");
                                    values.put("duration", CalendarEventUtils.buildDuration(newBegin.longValue(), newEnd.longValue(), allDay.booleanValue()));

                                    eventDao.updateValues(activity, values, "_id=?", SqlUtils.toStringArgs(event.eventId));
                                    this.newEventId = event.eventId;
                                    this.newOrSelectedDate = newBegin;

                                    saveExtendedIconMark(activity, calendar, newEventId, event);
                                    saveReminders(activity, calendar, newEventId, event);
                                }
                            }
                            break;
                        }

                        case 3: {
                            //これ以降の予定を変更→元の繰り返しを選択日の直前で終了させ、新しいイベントとして登録する
                            GcalContract.Event anchor = EventQueries.getEvent(activity, event.eventId);
                            GcalContract.InstanceEvent target = EventQueries.getInstanceEvent(activity, event.eventId, selectedDate);

                            if(anchor != null && target != null) {
                                // Runs only when both the series row and the selected occurrence
                                // exist; otherwise nothing is written.
                                RRule rrule = (RRule) new RecurrenceSet(CalendarSystem.GREGORIAN.value(), anchor.rrule).getRule();

                                // UNTIL becomes one second before the selected occurrence,
                                // computed in that occurrence's zone and then expressed in UTC. An
                                // occurrence at 09:00 local ends the old series at 08:59:59 local.
                                TzDateTime deadline = new TzDateTime(target.eventTimezone);
                                deadline.setMillis(target.instanceBegin);

                                deadline.second--;
                                deadline.computeMillis(true);

                                deadline.changeZone("UTC");

                                rrule.setUntil(new DateTimeValueImpl(
                                        deadline.year, deadline.month + 1, deadline.day, deadline.hour, deadline.minute, deadline.second
                                ));
                                // Count is set to 0 alongside the new UNTIL before the rule is
                                // rendered.
                                rrule.setCount(0);
                                anchor.rrule = rrule.toIcal();
                                // toIcal output starts with RRULE:, which the stored column omits,
                                // so those 6 characters are cut off.
                                if(!TextUtils.isEmpty(anchor.rrule) && anchor.rrule.startsWith("RRULE:")) {
                                    anchor.rrule = anchor.rrule.substring(6);
                                }

                                // The old series is filled into values, stripped of sync columns,
                                // and written back by its row id.
                                ContentValues updateValues = eventDao.fillValues(anchor, new ContentValues(), true);
                                updateValues = CalendarEventUtils.removeSyncColumns(updateValues);
                                //元イベントの更新を行う
                                eventDao.updateValues(activity, updateValues, "_id=?", SqlUtils.toStringArgs(anchor.rowId));

                                // The edited event, with its own rule, is inserted as a new row
                                // without _id.
                                ContentValues values = CalendarEventUtils.buildEventValues(activity, event);
                                values.remove("_id");
                                this.newEventId = Long.parseLong(eventDao.insertValuesContext(activity, values).getLastPathSegment());
                                this.newOrSelectedDate = values.getAsLong("dtstart");

                                saveExtendedIconMark(activity, calendar, newEventId, event);
                                saveReminders(activity, calendar, newEventId, event);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    // Non-empty title and location are added to input history after any mode.
                    if(!TextUtils.isEmpty(event.title)) {
                        //入力履歴を保存する
                        HistoryRepository.saveInputHistory(activity.getApplicationContext(), TextField.TITLE, event.title);
                    }
                    if(!TextUtils.isEmpty(event.location)) {
                        //入力履歴を保存する
                        HistoryRepository.saveInputHistory(activity.getApplicationContext(), TextField.LOCATION, event.location);
                    }

                } catch(Exception e) {
                    // Any exception ends the task with null, which the post step reports as a
                    // failure.
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to save." ,e);
                    }
                    return null;
                }
                return this.newEventId;
            }

            @Override
            protected void onPostExecute(Long eventId) {
                super.onPostExecute(eventId);
                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if(activity != null && fragment != null) {
                    // Failure shows an error dialog with id 258 for a create or 259 for an update,
                    // owned by the fragment.
                    if(eventId == null) {
                        String schedule = activity.getString(R.string.schedule);
                        String message = creating
                                ? activity.getString(R.string.events__error_create_event, schedule)
                                : activity.getString(R.string.events__error_update_event, schedule);

                        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                                .setTitle(R.string.error)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok);
                        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment,
                                creating ? 258 : 259, builder));

                    } else {
                        // On success the default-calendar prompt and the list notification go out,
                        // then the result intent: code 4 for a create and 5 for an update,
                        // carrying the new id and the start used to reopen.
                        DefaultCalendarHelper.askDefaultCalendarChange(activity, newCalendarId);
                        //イベントリストを更新する
                        if(creating) {
                            EventListManager.getInstance().notifyCreated(baseEvent, event.toEvent());
                        } else {
                            EventListManager.getInstance().notifyUpdated(event.toEvent());
                        }
                        Intent intent = new Intent();
                        intent.putExtra("id", this.newEventId);
                        intent.putExtra("selected_date", this.newOrSelectedDate);
                        activity.setResult(creating ? 4 : 5, intent);
                        activity.finish();
                    }
                }
            }
        };
        task.execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and click listener, fills state from saved state or from the arguments,
        // then renders from the fields. Saved state wins over arguments.
        View v = inflater.inflate(R.layout.fragment_google_event_edit, container, false);

        Bundle args = this.getArguments();
        TzDateTime today = new TzDateTime();
        today.setNow();

        this.calendarNameView = (JTextView) v.findViewById(R.id.calendar_name);
        this.calendarSelectButton = (JButton) v.findViewById(R.id.calendar_select);
        this.beginRow = (TableRow) v.findViewById(R.id.tr_begin);
        this.endRow = (TableRow) v.findViewById(R.id.tr_end);
        this.repeatRow = (TableRow) v.findViewById(R.id.tr_repeat);
        this.statusRow = (TableRow) v.findViewById(R.id.tr_status);
        this.otherRow = (TableRow) v.findViewById(R.id.tr_other);
        this.locationRow = (TableRow) v.findViewById(R.id.tr_location);
        this.iconMarkButton = (JIconMarkButton) v.findViewById(R.id.icon);
        this.titleEdit = (JEditText) v.findViewById(R.id.title);
        this.beginDateButton = (JButton) v.findViewById(R.id.begin_date);
        this.beginTimeButton = (JButton) v.findViewById(R.id.begin_time);
        this.endDateButton = (JButton) v.findViewById(R.id.end_date);
        this.endTimeButton = (JButton) v.findViewById(R.id.end_time);
        this.repeatYearlyBox = (JCheckBox) v.findViewById(R.id.repeat_yearly);
        this.repeatMonthlyBox = (JCheckBox) v.findViewById(R.id.repeat_monthly);
        this.repeatRuleView = (JTextView) v.findViewById(R.id.repeat_rule);
        this.repeatDetailButton = (JButton) v.findViewById(R.id.repeat_detail);
        this.importantBox = (JCheckBox) v.findViewById(R.id.important);
        this.completedBox = (JCheckBox) v.findViewById(R.id.completed);
        this.notifyTenAgoBox = (JCheckBox) v.findViewById(R.id.notify_ten_ago);
        this.notifyBox = (JCheckBox) v.findViewById(R.id.notify);
        this.notifyDetailButton = (JButton) v.findViewById(R.id.notify_detail);
        this.locationEdit = (JEditText) v.findViewById(R.id.location);
        this.contentEdit = (JEditText) v.findViewById(R.id.content);
        this.createButton = (JButton) v.findViewById(R.id.create);
        this.editButton = (JButton) v.findViewById(R.id.edit);
        this.addButton = (JButton) v.findViewById(R.id.add);
        this.headerTitleView = (JTextView) v.findViewById(R.id.header_title);
        this.timezoneSelectButton = (JButton) v.findViewById(R.id.timezone_select);
        this.timezoneContainer = (LinearLayout) v.findViewById(R.id.timezone_container);

        // （必須）画面上の各種ボタン
        this.calendarSelectButton.setOnClickListener         (this); // カレンダーチェンジ
        this.iconMarkButton.setOnClickListener               (this); // アイコン・マーク選択
        this.beginDateButton.setOnClickListener              (this); // 開始日選択
        this.beginTimeButton.setOnClickListener              (this); // 開始時刻選択
        this.endDateButton.setOnClickListener                (this); // 終了日選択
        this.endTimeButton.setOnClickListener                (this); // 終了時刻選択
        this.repeatDetailButton.setOnClickListener           (this); // 繰り返し設定
        this.notifyDetailButton.setOnClickListener           (this); // リマインダー作成・編集
        this.createButton.setOnClickListener 			     (this); // 新規作成ボタン
        this.editButton.setOnClickListener 			     (this); // 変更ボタン
        this.addButton.setOnClickListener 			     (this); // 追記ボタン
        this.timezoneSelectButton.setOnClickListener         (this);

        this.repeatYearlyBox.setOnClickListener (this); // 毎年繰り返し設定
        this.repeatMonthlyBox.setOnClickListener (this); // 毎月繰り返し設定
        this.importantBox.setOnClickListener     (this); // 重要項目設定
        this.completedBox.setOnClickListener     (this); // 完了設定
        this.notifyTenAgoBox.setOnClickListener  (this); // 10分前リマインダー設定
        this.notifyBox.setOnClickListener        (this);
        //入力ヒストリのためのコールバック
        this.titleEdit.setOnDropDownClickListener(this);
        this.locationEdit.setOnDropDownClickListener(this);

        // Restore mirrors onSaveInstanceState. A key missing there leaves its field as it is.
        if(savedInstanceState != null) {
            //復元
            if(savedInstanceState.containsKey("arg_event_base")) {
                this.baseEvent = savedInstanceState.getParcelable("arg_event_base");
            }

            if(savedInstanceState.containsKey("arg_begin")) {
                this.beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            if(savedInstanceState.containsKey("arg_end")) {
                this.endTime = savedInstanceState.getParcelable("arg_end");
            }
            if(savedInstanceState.containsKey("arg_mark")) {
                this.mark = savedInstanceState.getParcelable("arg_mark");
            }
            if(savedInstanceState.containsKey("arg_icon")) {
                this.icon = savedInstanceState.getParcelable("arg_icon");
            }
            if(savedInstanceState.containsKey("arg_important")) {
                this.importantBox.setChecked(savedInstanceState.getBoolean("arg_important", false));
            }
            if(savedInstanceState.containsKey("arg_completed")) {
                this.completedBox.setChecked(savedInstanceState.getBoolean("arg_completed", false));
            }
            if(savedInstanceState.containsKey("arg_decoration")) {
                this.decoration = savedInstanceState.getParcelable("arg_decoration");
            }
            if(savedInstanceState.containsKey("selected_date")) {
                this.selectedDate = savedInstanceState.getLong("selected_date");
            }
            // The name and header are shown from the saved text before onViewCreated refreshes
            // them from the restored calendar.
            if(savedInstanceState.containsKey("arg_calendar_name")) {
                CharSequence name = savedInstanceState.getCharSequence("arg_calendar_name");
                this.calendarNameView.setText(TextUtils.isEmpty(name) ? getActivity().getString(R.string.calendar) : name);
                this.headerTitleView.setText(getString(getTitleResource(getEventId())) + " : " + this.calendarNameView.getText());
            }

            ArrayList<ViewReminder> reminders = null;
            if(savedInstanceState.containsKey("arg_reminders")) {
                reminders = savedInstanceState.getParcelableArrayList("arg_reminders");
            }
            this.reminders.clear();
            if(reminders != null) {
                this.reminders.addAll(reminders);
            }

            if(savedInstanceState.containsKey("arg_recurrence")) {
                this.recurrence = savedInstanceState.getString("arg_recurrence");
            }

            if(savedInstanceState.containsKey("arg_repeat_modification")) {
                this.repeatModification = savedInstanceState.getInt("arg_repeat_modification");
            }

        } else if(args != null) {
            // Fresh start: a missing base event becomes an empty ViewEvent. The defaults below are
            // written into the base itself, so baseEvent as later passed to notifyCreated carries
            // them too.
            this.baseEvent = !args.containsKey("arg_event_base") ? null : (ViewEvent) args.getParcelable("arg_event_base");
            this.selectedDate = !args.containsKey("selected_date") ? null : args.getLong("selected_date");

            ViewEvent base = this.baseEvent == null ? new ViewEvent() : this.baseEvent;
            if(base.endDay == null) {
                //終了日が無い場合は、開始日に合わせる
                base.endDay = base.beginDay;
            }
            if(base.endMin == null && base.beginMin != null) {
                //終了時刻が無い場合は、開始時刻＋1時間とする
                base.endMin = base.beginMin + 60;
            }
            if(base.endDay != null && base.endTz == null) {
                //終了のみタイムゾーンが無い場合は、開始に合わせる。
                base.endTz = base.beginTz;
            }
            // In edit mode with a rule, updateEvent also shows the repeat-scope dialog here.
            this.updateEvent(base);
        }

        // Create or edit button by mode. The rest renders from the fields, so the restore path and
        // the fresh path end in the same state.
        this.createButton.setVisibility(this.isCreateMode() ? View.VISIBLE : View.GONE);
        this.editButton.setVisibility(this.isCreateMode() ? View.GONE : View.VISIBLE);

        // The completed box is shown unless the preference display_setting_completable_schedule is
        // off; it defaults to on.
        this.completedBox.setVisibility(GeneralPreferences.getInstance().getBooleanDefault("display_setting_completable_schedule", true) ? View.VISIBLE : View.GONE);

        this.iconMarkButton.setMark(this.mark);
        this.iconMarkButton.setIcon(this.icon);
        this.updateImportantColor(this.importantBox.isChecked());
        this.updateCompletedState(this.completedBox.isChecked());

        bindTimeButtons(this.beginDateButton, this.beginTimeButton, this.beginTime);
        bindTimeButtons(this.endDateButton, this.endTimeButton, this.endTime);
        bindCalendarRow(this.timezoneContainer, this.timezoneSelectButton, this.getCalendar(), this.beginTime, this.endTime);
        this.updateRepeatLabel(this.recurrence);
        this.updateReminderBoxes(this.reminders);

        // The scope's date locks apply only once a scope has been chosen; after a restart in mode
        // 2, the date buttons stay disabled.
        if(this.repeatModification != 0) {
            //繰り返し変更モードに合わせて、日付編集可否を設定する
            this.updateRepeatButtons(this.repeatModification);
        }
        return v;
    }

    /**
     * フォーム値のバリデーションを行う
     * @return NULL=正常、文字列=エラーメッセージ
     */
    public String validateForm() {
        return null;
    }

    @Override
    public void onInputHistoryTitleSelected(String title) {
        this.titleEdit.setText(title);
    }

    @Override
    public void onTimezoneSelected2(String timezone) {
        // Forwards to onTimezoneSelected, so both callbacks share one path.
        this.onTimezoneSelected(timezone);
    }

    @Override
    public void onInputHistoryLocationSelected(String location) {
        this.locationEdit.setText(location);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so back presses from the style dialogs are not consumed here.
        return false;
    }

    protected ViewCalendar getCalendar() {
        return this.calendar;
    }

    protected CalendarId getCalendarId() {
        return this.calendarId;
    }

    protected ViewEvent getOriginalEvent() {
        return this.originalEvent;
    }

    protected Long getEventId() {
        return this.eventId;
    }

    /**
     * Always false here. It is passed to the time pickers.
     */
    protected boolean isCopyMode() {
        return false;
    }

    @Override
    public boolean isPresetEnabled() {
        return true;
    }

    protected boolean isEditMode() {
        // Edit mode depends only on an eventId from the arguments or from saved state.
        return this.eventId != null;
    }

    protected boolean isCreateMode() {
        return !isEditMode();
    }

    @Override
    public void onTimezoneCleared2() {
        this.onTimezoneCleared();
    }

    @Override
    public void onGoogleCalendarSelected(int id, CalendarId calendarId) {
        // A Google calendar chosen in the selector is reloaded, and updateEvent(null) then resets
        // the timezones.
        this.loadCalendarById(calendarId);
    }

    @Override
    public boolean isProductEnabled() {
        return true;
    }

    protected EventKind getEventController() {
        throw new AbstractMethodError();
    }
}
