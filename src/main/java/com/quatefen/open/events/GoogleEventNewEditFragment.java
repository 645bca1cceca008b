/*
 * Lets the user create an event in one of the device's Google calendars, with a title, an
 * importance flag and begin and end dates and times. onCreateView fills the screen from saved
 * state if there is any, else from the arguments set by the two factory methods. The date and time
 * pickers report back through onDateSelected, onTimeSet and onTimeCleared, which keep the begin
 * from falling after the end. The Create button checks the calendar permissions and whether the
 * calendar can be written, then saveEvent turns the inputs into a ViewEvent with buildEvent and
 * inserts it on a background thread. The state lives in calendarId, calendar, event, beginTime and
 * endTime, and onSaveInstanceState writes it under the same keys that onCreateView reads back.
 */
package com.quatefen.open.events;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JTextView;

import app.dialog.DatePickerFragment;
import app.dialog.TimePickerDialogFragment;
import app.astro.DialogHelper;
import app.theme.ThemeManager;
import app.dao.provider.DaoManager;
import app.gcal.CalendarQueries;
import agreement.DefaultCalendarHelper;
import calendarsync.CalendarEventUtils;
import calendar.model.EventKind;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.TzDateTime;

import java.lang.ref.WeakReference;

/**
 * Google Calendar用イベント追加フラグメント．Google Calendarを書き込むバージョン．
 */
public class GoogleEventNewEditFragment extends EventTimeEditor
        implements View.OnClickListener, View.OnKeyListener, TimePickerDialogFragment.TimeEditListener, DatePickerFragment.DatePickerListener,
        CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener, CalendarSelectDialogFragment.OnGoogleCalendarSelectListener,
        JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener  {

    /** ログ出力用タグ */
    private static final String TAG = GoogleEventNewEditFragment.class.getSimpleName();

    /** ヘッダーのタイトル */
    private JTextView headerTitleView;

    /** カレンダー表示名のラベル */
    private JTextView calendarNameView;

    /** カレンダー表示名／カレンダー選択ボタン */
    private JButton calendarSelectButton;

    /** 開始日ボタン */
    private JButton beginDateButton;

    /** 開始時刻ボタン */
    private JButton beginTimeButton;

    /** 終了日ボタン */
    private JButton endDateButton;

    /** 終了時刻ボタン */
    private JButton endTimeButton;

    /** 詳細表示ボタン */
    private JButton eventButton;

    /** タイトル入力フィールド */
    private EditText titleEdit;

    /** 重要度選択チェックボックス */
    private JCheckBox importantCheckBox;

    /** イベント作成ボタン */
    private JButton createButton;

    /** イベントの概要情報 */
    private ViewEvent event;

    /** カレンダーID */
    private CalendarId calendarId;

    /** カレンダー情報 */
    private ViewCalendar calendar;

    /** 開始日時 */
    private ViewTime beginTime;

    /** 終了日時 */
    private ViewTime endTime;

    /**
     * カレンダーIDでインスタンス生成．
     *
     * @param calendarId カレンダーID
     * @param event イベントの概要情報
     * @return インスタンス
     */
    public static GoogleEventNewEditFragment newInstanceWithEvent(final CalendarId calendarId, final ViewEvent event) {
        // The keys "calendar_id" and "arg_event_base" are the ones onCreateView reads back when
        // there is no saved state.
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        args.putParcelable("arg_event_base", event);

        GoogleEventNewEditFragment fragment = new GoogleEventNewEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 指定日時でインスタンス生成．
     *
     * @param calendarId カレンダーID
     * @param begin 開始日時
     * @return インスタンス
     */
    public static GoogleEventNewEditFragment newInstanceForBegin(final CalendarId calendarId, final Long begin) {
        // begin is in epoch milliseconds. When it is null the key is left out, so onCreateView
        // starts with no event and the screen keeps today's date.
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        if (begin != null) {
            args.putLong("begin", begin);
        }

        GoogleEventNewEditFragment fragment = new GoogleEventNewEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_google_event_new_edit, container, false);
        // arguments
        Bundle args = this.getArguments();

        // イベントの日時を指定
        TzDateTime now = new TzDateTime();
        // now is used only to seed beginTime and endTime with today's date.
        now.setNow();

        // ビューコンポーネント作成
        calendarNameView = fragmentView.findViewById(R.id.calendar_name);
        calendarSelectButton = fragmentView.findViewById(R.id.calendar_select);
        beginDateButton = fragmentView.findViewById(R.id.begin_date);
        beginTimeButton = fragmentView.findViewById(R.id.begin_time);
        endDateButton = fragmentView.findViewById(R.id.end_date);
        endTimeButton = fragmentView.findViewById(R.id.end_time);
        titleEdit = fragmentView.findViewById(R.id.title);
        importantCheckBox = fragmentView.findViewById(R.id.important);
        createButton = fragmentView.findViewById(R.id.create);
        eventButton = fragmentView.findViewById(R.id.event);
        headerTitleView = fragmentView.findViewById(R.id.header_title);

        // クリックイベントハンドラの設定
        calendarSelectButton.setOnClickListener(this);
        beginDateButton.setOnClickListener(this);
        beginTimeButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);
        importantCheckBox.setOnClickListener(this);
        createButton.setOnClickListener(this);
        eventButton.setOnClickListener(this);

        // 開始日時終了日時の初期値作成
        beginTime = new ViewTime(now.year, now.month + 1, now.day);
        // Both start on today's date only. TzDateTime's month is zero-based, while ViewTime and
        // the date picker use 1–12, hence the +1. Saved state or arguments may replace these
        // below.
        endTime = new ViewTime(now.year, now.month + 1, now.day);
        // バンドルから値を更新
        if(savedInstanceState != null){
            // Saved state comes before arguments, so a recreated screen keeps the user's edits.
            // Each key is read only if present, because onSaveInstanceState leaves out null
            // values. A missing key keeps the default set above.
            if (savedInstanceState.containsKey("calendar_id")) {
                calendarId = savedInstanceState.getParcelable("calendar_id");
            }
            if (savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
            if (savedInstanceState.containsKey("arg_event_base")) {
                event = savedInstanceState.getParcelable("arg_event_base");
            }
            if (savedInstanceState.containsKey("begin")) {
                beginTime = savedInstanceState.getParcelable("begin");
            }
            if (savedInstanceState.containsKey("end")) {
                endTime = savedInstanceState.getParcelable("end");
            }
        } else if (args != null) {
            // Arguments are read only on first creation. Under "begin" they hold a long in millis,
            // while saved state holds a ViewTime under the same key, so each is read only from its
            // own bundle.
            if (args.containsKey("calendar_id")) {
                calendarId = args.getParcelable("calendar_id");
            }
            // スケジュールをもとにイベントの内容を更新する
            // start-end間は一日のみが前提なのでTimeはそのまま代入
            event = !args.containsKey("arg_event_base") ? null : (ViewEvent)args.getParcelable("arg_event_base");
            // Without an event, a begin in epoch millis from newInstanceForBegin gives the day.
            if (event == null && args.containsKey("begin")) {
                // getJulianDayOf turns the millis into a day number. Only beginDay is set, so the
                // defaults below fill in the end.
                event = new ViewEvent();
                event.beginDay = TzDateTime.getJulianDayOf(args.getLong("begin"));
            }
            if (event != null) {
                // 終了日が未設定の場合
                if (event.endDay == null) {
                    // The gaps are filled in order: end day from begin day, end minute from begin
                    // minute plus 60, and end zone from begin zone. For example, beginMin 540
                    // (9:00) with no end gives endMin 600 (10:00).
                    event.endDay = event.beginDay;
                }

                // 終了時刻が未設定の場合
                if (event.endMin == null && event.beginMin != null) {
                    // 60分後にする
                    event.endMin = event.beginMin + 60;
                }

                // 終了日があってタイムゾーンがない場合
                if (event.endDay != null && event.endTz == null) {
                    // 開始日のタイムゾーンを使用する
                    event.endTz = event.beginTz;
                }
            }
            // updateEvent replaces beginTime and endTime with the event's and fills the title and
            // the checkbox. A null event leaves today's defaults in place.
            updateEvent(event);
        }
        // カレンダーを設定する
        setCalendar(calendarId);

        // 開始日，終了日を設定
        setDateButtonText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
        // 時刻を設定
        setTimeButtonText(beginTimeButton, beginTime.minutes);
        // The captions come from beginTime and endTime as they stand after restore or argument
        // handling, so they always match the fields that buildEvent later reads.
        setDateButtonText(endDateButton, endTime.year, endTime.month, endTime.day);
        // 時刻を設定
        setTimeButtonText(endTimeButton, endTime.minutes);

        // タイトルにフォーカスを当てる
        titleEdit.requestFocus();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // パーミッションチェック
        Activity activity = getActivity();
        // Both permissions are needed, because loadCalendar reads calendars and saveEvent writes
        // an event. The screen closes itself instead of carrying on without them.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // パーミッションチェックOK
        } else {
            // パーミッションチェックNG：呼び出し元に委譲
            getFragmentManager();
            // When permission is missing, the activity either finishes or getFragmentManager().popBackStack() is called,
            // depending on getBackStackEntryCount(). The return skips any later resume work.
            if (getFragmentManager().getBackStackEntryCount() <= 0) {
                // 権限がなく戻り先もない場合は終了
                activity.finish();
            } else {
                getFragmentManager().popBackStack();
            }
            return;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle out) {
        // Only non-null values are written, which matches the containsKey checks in onCreateView.
        super.onSaveInstanceState(out);
        if (calendarId != null) {
            out.putParcelable("calendar_id", calendarId);
        }
        if (calendar != null) {
            out.putParcelable("calendar", calendar);
        }
        if (event != null) {
            out.putParcelable("arg_event_base", event);
        }
        if (beginTime != null) {
            out.putParcelable("begin", beginTime);
        }
        if (endTime != null) {
            out.putParcelable("end", endTime);
        }
    }

    /**
     * カレンダー表示名のセット．
     *
     * @param name カレンダー表示名
     */
    private void setCalendarName(final CharSequence name) {
        // The button caption is copied from the label, so both always show the same name.
        calendarNameView.setText(name);
        calendarSelectButton.setText(calendarNameView.getText());
        // ヘッダーのタイトルも切り替え
        headerTitleView.setText(getString(R.string.events__new_edit_title));
    }

    /**
     * 取り扱うカレンダーIDの取得.
     *
     * @return カレンダーID
     */
    protected CalendarId getCalendarId() {
        return calendarId;
    }

    /**
     * カレンダーの設定.
     *
     * @param val カレンダーID
     */
    protected void setCalendar(final CalendarId val) {
        // calendarId must be stored before loadCalendar runs, because loadCalendar reads it back
        // through getCalendarId.
        calendarId = val;

        ViewCalendar selected = loadCalendar();
        // The generic calendar string is used when nothing could be loaded, for example for a
        // non-Google id or without permission, or when the name is empty.
        final String calendarName = selected == null || TextUtils.isEmpty(selected.name) ? getActivity().getString(R.string.calendar) : selected.name;
        // 画面表示を変更
        setCalendarName(calendarName);
    }

    /**
     * カレンダーを取得.
     *
     * @return カレンダー
     */
    protected ViewCalendar loadCalendar() {
        CalendarId cid = getCalendarId();
        // Only Google calendar ids are looked up; any other id, or a null one, yields null.
        if (cid == null || !cid.isGoogleCalendar()) {
            return null;
        }
        // The cached ViewCalendar is reused while its calendarId equals cid.number, so the query
        // runs only when the id changes. If the lookup is skipped for lack of permission or finds
        // nothing, this.calendar keeps whatever it held before.
        if (calendar == null || !CompareUtils.objectsEqual(cid.number, calendar.calendarId)) {
            // パーミッションのチェック
            FragmentActivity activity = getActivity();

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED){
                // Looks up the device calendar by cid.number; a null result leaves the cache as it
                // was.
                GcalContract.Calendar gcal = CalendarQueries.getCalendar(getActivity(), cid.number);
                if (gcal != null) {
                    this.calendar = ViewCalendar.fromGoogleCalendar(gcal);
                }
            }
        }
        return this.calendar;
    }

    /**
     * カレンダー選択．
     *
     * @param requestCode リクエストコード
     * @param calendarId 選択されたカレンダーID
     */
    @Override
    public void onQuatefenCalendarSelected(final int requestCode, final CalendarId calendarId) {
        // 選択されたカレンダーとイベントを呼び出し元に渡す
        FragmentActivity target = getActivity();
        // A pick through this listener does not change this screen's calendar. The inputs, built
        // by buildEvent and tagged with the picked calendar's number, go to the host activity if
        // it is an EventActionListener; otherwise the pick is ignored.
        if (target instanceof EventActionListener) {
            ViewEvent event = buildEvent();
            event.calendarId = calendarId.number;
            ((EventActionListener) target).onEventDelete(calendarId, event);
        }
    }

    /**
     * カレンダー選択．
     *
     * @param requestCode リクエストコード
     * @param calendarId 選択されたカレンダーID
     */
    @Override
    public void onGoogleCalendarSelected(final int requestCode, final CalendarId calendarId) {
        // setCalendar reloads the calendar for the new id and relabels the label and the button.
        setCalendar(calendarId);
    }

    /**
     * テキスト色更新．
     * 
     * @param isImportant 重要か否か
     */
    private void updateTextColors(final boolean isImportant) {
        // The colours come from the current theme. onClick calls this whenever the importance
        // checkbox is toggled.
        ColorSet theme = ThemeManager.getInstance().getTheme();
        if (isImportant) {
            titleEdit.setTextColor(theme.important_text_color);
            importantCheckBox.setTextColor(theme.important_text_color);
        } else {
            titleEdit.setTextColor(theme.title_color);
            importantCheckBox.setTextColor(theme.title_color);
        }
    }

    /**
     * 時刻ボタン押下時の時刻選択ダイアログの生成.
     *
     * @param buttonId ボタンID
     */
    protected final void createTimeDialog(final int buttonId) {
        Integer minutes = null;
        ViewTime sourceTime = null;
        // The button id picks which ViewTime seeds the dialog; any other id returns without
        // showing one.
        switch (buttonId) {
            case R.id.begin_time:
                sourceTime = beginTime;
                break;
            case R.id.end_time:
                sourceTime = endTime;
                break;
            default:
                return;
        }

        // A missing ViewTime or minute opens the picker at 0 minutes, which is midnight.
        minutes = (sourceTime == null || sourceTime.minutes == null) ? Integer.valueOf(0) : sourceTime.minutes;
        TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(
                getActivity(),
                this,
                buttonId,
                getString(R.string.time_setting),
                isTimeEditable(), minutes);
        DialogHelper.showDialog(getActivity(), dialog);
    }

    /**
     * 日付ボタン押下時の日付選択ダイアログの生成.
     *
     * @param buttonId ボタンID
     */
    protected final void createDateDialog(final int buttonId) {
        ViewTime sourceTime = null;
        // Here too the button id picks the source; an unknown id shows nothing.
        switch (buttonId) {
            case R.id.begin_date:
                sourceTime = beginTime;
                break;
            case R.id.end_date:
                sourceTime = endTime;
                break;
            default:
                return;
        }

        // ダイアログを作成し表示
        DatePickerFragment dialog = DatePickerFragment.newDatePickerFragment(
                this,
                buttonId,
                getString(R.string.date_setting),
                sourceTime == null ? null : sourceTime.year,
                sourceTime == null ? null : sourceTime.month,
                sourceTime == null ? null : sourceTime.day);
        DialogHelper.showDialog(getActivity(), dialog);
    }

    /**
     * イベントの内容を画面に反映する．
     *
     * @param event イベント
     */
    @Override
    protected void updateEvent(final ViewEvent event) {
        // A null event leaves every field and view as it is.
        if (event == null) {
            return;
        }
        // The fields are replaced with the event's own ViewTime objects rather than updated in
        // place.
        beginTime = event.getBeginTime();
        endTime = event.getEndTime();
        titleEdit.setText(TextUtils.isEmpty(event.title) ? "" : event.title);
        // A null importance counts as not important.
        importantCheckBox.setChecked(event.important == null ? false : event.important);
    }

    /**
     * 入力された内容に応じてイベントを作成する．
     * 
     * @return イベント
     */
    @Override
    protected ViewEvent buildEvent(){
        ViewEvent event = new ViewEvent();
        // utt is one scratch TzDateTime shared by both resolves, so its zone is switched before
        // each one.
        TzDateTime utt = new TzDateTime();

        String beginTzId = null;
        String endTzId = null;
        Integer beginDay = null;
        Integer endDay = null;

        beginTzId = beginTime != null ? beginTime.timezone : null;
        // A missing or empty zone id falls back to the system zone, so each resolve always has a
        // zone.
        beginTzId = TextUtils.isEmpty(beginTzId) ? TzDateTime.getSystemZoneId() : beginTzId;
        utt.changeZone(beginTzId);
        // resolveDate takes a zero-based month, hence month - 1. It uses utt, which now holds the
        // begin zone.
        beginDay = DateTimeUtils.resolveDate(beginTime.year, beginTime.month - 1, beginTime.day, beginTime.minutes, beginTzId, utt);

        endTzId = endTime != null ? endTime.timezone : null;
        endTzId = TextUtils.isEmpty(endTzId) ? TzDateTime.getSystemZoneId() : endTzId;
        utt.changeZone(endTzId);
        endDay = DateTimeUtils.resolveDate(endTime.year, endTime.month - 1, endTime.day, endTime.minutes, endTzId, utt);

        CalendarId id = getCalendarId();
        // A non-Google or missing calendar id leaves calendarId null on the event, and saveEvent
        // then looks up the calendar with that null value.
        event.calendarId = id == null || !id.isGoogleCalendar() ? null : id.number;
        event.beginDay = beginDay;
        // Minute and zone fields become null only when the matching ViewTime is null. beginTz and
        // endTz get the zone actually used for resolving, so they are never empty.
        event.beginMin = beginTime == null ? null : beginTime.minutes;
        event.beginTz = beginTime == null ? null : beginTzId;
        event.endDay = endDay;
        event.endMin = endTime == null ? null : endTime.minutes;
        event.endTz = endTime == null ? null : endTzId;
        event.title = titleEdit != null ? titleEdit.getText().toString() : null;
        // A missing checkbox counts as not important.
        event.important = importantCheckBox != null && importantCheckBox.isChecked();

        // normalize runs last, after every field has been set.
        event.normalize();
        return event;
    }

    /**
     * 入力の事前チェック．
     *
     * @return エラーメッセージ（問題なければnull）
     */
    protected String validateInput() {
        // 必要なら画面入力のエラーチェックをする
        return null;
    }

    /**
     * 時刻入力の編集可能性判定．
     *
     * @return true:編集可
     */
    protected boolean isTimeEditable() {
        // createTimeDialog passes this to TimePickerDialogFragment.newInstance; a subclass can
        // override it.
        return false;
    };

    /**
     * イベントの種類取り扱い制御コントローラ.
     *
     * @return 種類取り扱い制御コントローラ
     */
    protected EventKind getEventController() {
        throw new AbstractMethodError();
    }

    @SuppressLint("MissingPermission")
    public void saveEvent(){
        // 保存
        final ViewEvent event = buildEvent();
        // The event and target id are taken before the task starts, so the background work sees
        // the inputs as they were at the time of the click.
        final CalendarId targetId = getCalendarId();

        // Weak references keep the task from holding the activity and fragment alive. Each
        // reference is checked for null before use.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Activity activity = activityRef.get();
                // If the activity is gone, the task returns null. onPostExecute then finds the
                // activity null as well and shows nothing.
                if (activity == null) return null;

                try {
                    // The DAO is looked up by contract class and cast to GcalEventDao; any
                    // exception here ends in the catch below and counts as a failed save.
                    GcalEventDao context = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);

                    // カレンダーの色と時間帯を取得
                    GcalContract.Calendar calendar = CalendarQueries.getCalendar(activity, event.calendarId);
                    if (calendar != null) {
                        // The calendar's account is set on the DAO before insert, and only when
                        // the calendar was found.
                        context.setAccount(calendar.accountName, calendar.accountType);
                    }
                    // buildEventValues turns the ViewEvent into column values for the insert. A
                    // null uri throws at the next line, is caught below and counts as a failure.
                    Uri uri = context.insertValuesContext(activity, CalendarEventUtils.buildEventValues(activity, event));
                    // The last path segment of the inserted row's uri is its id. onPostExecute
                    // treats a non-empty id as success.
                    return uri.getLastPathSegment();

                } catch (Exception e) {
                    // The failure is logged only in debug builds, but it is always reported to
                    // onPostExecute as null.
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to save.", e);
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                FragmentActivity activity = (FragmentActivity) activityRef.get();
                Fragment fragment = fragmentRef.get();

                // If the activity or fragment is gone, the result is dropped and no dialog or
                // finish happens.
                if (activity != null && fragment != null){
                    // A null or empty id means the insert failed. The error dialog uses request
                    // code -1, which onDialogClick ignores, so the screen stays open for another
                    // try.
                    if(TextUtils.isEmpty(result)){
                        // エラー表示
                        String errorMessage = activity.getString(R.string.events__error_create_event, activity.getString(R.string.schedule));
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder().
                                setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.ok));
                        DialogHelper.showDialog(activity, dialog);
                    } else {
                        // デフォルトカレンダーの変更を尋ねる
                        DefaultCalendarHelper.askDefaultCalendarChange(activity, targetId);

                        // 値を返す
                        activity.setResult(4);
                        // eventEditor を閉じる
                        activity.finish();
                    }
                }
            }
        };
        // execute runs the task on AsyncTask's default serial executor, and onPostExecute runs on
        // the main thread.
        task.execute();
    }


    /**
     * ボタンクリックイベント処理．
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        // A null view maps to -1, which matches no case.
        switch (view == null ? -1 : view.getId()) {
            case R.id.important: // 「重要」
                // The colours follow the checkbox's new state right after each click.
                updateTextColors(this.importantCheckBox.isChecked());
                break;
            case R.id.begin_time: // 開始時刻
            case R.id.end_time:   // 終了時刻
                createTimeDialog(view.getId());
                break;
            case R.id.begin_date: // 開始日付
            case R.id.end_date:   // 終了日付
                createDateDialog(view.getId());
                break;
            case R.id.calendar_select: // カレンダー選択
                // The button id serves as the request code; the result comes back through
                // onGoogleCalendarSelected or onQuatefenCalendarSelected.
                CalendarSelectDialogFragment fragment = CalendarSelectDialogFragment.newInstanceForCalendar(
                        this, view.getId(),
                        getCalendarId());
                DialogHelper.showDialog(getActivity(), fragment);
                break;
            case R.id.event: // 詳細表示
                Activity activity = getActivity();
                // The full editor gets the current inputs under the same keys this fragment reads.
                // FLAG_ACTIVITY_FORWARD_RESULT passes the editor's result to this activity's
                // caller, and this screen finishes right away.
                Intent intent = new Intent(activity, EventEditActivity.class);
                intent.putExtra("calendar_id", getCalendarId());
                intent.putExtra("arg_event_base", buildEvent());
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
                activity.finish();

                break;
            case R.id.create: // イベント作成
                FragmentActivity fcontext = getActivity();
                // Without both permissions the click is ignored; onResume normally closes the
                // screen before this can happen.
                if (ContextCompat.checkSelfPermission(fcontext, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(fcontext, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED){
                    // パーミッション許可：通常処理
                } else {
                    // パーミッションチェックNG：呼び出し元に委譲
                    return;
                }

                // loadCalendar returns null for a non-Google calendar or an unreadable one, and
                // the button then does nothing.
                if (!CalendarEventUtils.canWriteCalendar(loadCalendar())) {
                    // 反映できないので終了
                    break;
                }

                // The returned message, when non-empty, is shown in an error dialog and the save
                // does not start.
                String errorMessage = validateInput();
                if (!TextUtils.isEmpty(errorMessage)) {
                    // エラー表示
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder().
                            setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.ok));
                    DialogHelper.showDialog(fcontext, dialog);
                    break;
                }

                // saveEvent works asynchronously; the activity finishes only once the insert
                // succeeds.
                saveEvent();

                break;
        }
    }


    /**
     * 戻るボタン処理．
     *
     * @param v ビュー
     * @param keyCode キーコード
     * @param event イベント
     *
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Only the key-down of Back is handled, and only when there are unsaved changes. Returning
        // true consumes it, so the screen stays until the user answers. Request code 257 is the
        // one onDialogClick checks.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 入力済みのデータを破棄してもよいかどうかの確認
                if (hasUnsavedChanges()) {
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 257, new JAlertDialogFragment.Builder().
                            setTitle(R.string.confirm_destruction).
                            setMessage(R.string.confirm_destruction_explanation).
                            setPositiveButton(R.string.yes).
                            setNegativeButton(R.string.no));
                    DialogHelper.showDialog(getActivity(), dialog);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 時刻クリア．
     *
     * @param buttonId 時刻ボタンID
     */
    @Override
    public void onTimeCleared(final int buttonId) {
        // Clearing either time clears both, which makes the event one without times. A missing
        // ViewTime is created so its minutes can be set to null.
        switch (buttonId) {
            case R.id.begin_time:
            case R.id.end_time:
                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = null;
                setTimeButtonText(beginTimeButton, null);
                if (endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.minutes = null;
                setTimeButtonText(endTimeButton, null);
                break;
        }
    }

    /**
     * 時刻セット．
     *
     * @param buttonId 時刻ボタンID
     * @param minutes 分
     */
    @Override
    public void onTimeSet(final int buttonId, final int minutes) {
        // The begin time is set first. An end without minutes copies it, and then the two are
        // compared as full date-times.
        switch (buttonId) {
            case R.id.begin_time:
                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = minutes;
                setTimeButtonText(beginTimeButton, beginTime.minutes);
                if (endTime == null) {
                    endTime = new ViewTime();
                }
                // 終了時刻がまだ設定されていないなら、開始時刻と同じ値を設定しておく
                if (endTime.minutes == null) {
                    endTime.minutes = minutes;
                    setTimeButtonText(endTimeButton, endTime.minutes);
                }

                // 新しく開始時刻を設定したとき、すでに設定してある終了時刻より未来を指定されていたら、終了時刻を開始時刻と同じに変える
                if (!beginTime.hasMinutes() || endTime == null || !endTime.hasMinutes()) return;

                TzDateTime beginDateTime = new TzDateTime();
                // setDateTime takes seconds, minutes, hours, day, zero-based month and year. For
                // example, 630 minutes becomes 30 minutes and 10 hours, which is 10:30.
                beginDateTime.setDateTime(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
                TzDateTime endDateTime = new TzDateTime();
                endDateTime.setDateTime(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);

                // With the same dates, an end of 540 (9:00) and a new begin of 630 (10:30), the
                // end is earlier, so its minutes become 630. The dates are not changed, only the
                // minutes.
                if (endDateTime.getMillis(false) < beginDateTime.getMillis(false)) {
                    endTime.minutes = beginTime.minutes;
                    setDateButtonText(endTimeButton, endTime.year, endTime.month, endTime.day);
                    setTimeButtonText(endTimeButton, endTime.minutes);
                }
                break;
            // This mirrors the begin_time case: the end is set, a begin without minutes copies it,
            // and an end earlier than the begin pulls the begin's minutes back to the end's.
            case R.id.end_time:
                if (endTime == null) {
                    endTime = new ViewTime();
                }
                endTime.minutes = minutes;
                setTimeButtonText(endTimeButton, endTime.minutes);
                if (beginTime == null) {
                    beginTime = new ViewTime();
                }
                // 開始時刻がまだ設定されていないなら、終了時刻と同じ値を設定しておく
                if (beginTime.minutes == null) {
                    beginTime.minutes = minutes;
                    setTimeButtonText(beginTimeButton, beginTime.minutes);
                }

                // 既に設定されている開始時刻より過去の時刻を、終了時刻に設定された場合、開始時刻を合わせる
                if (!beginTime.hasMinutes() || !endTime.hasMinutes()) return;

                beginDateTime = new TzDateTime();
                beginDateTime.setDateTime(0, beginTime.minutes == null ? 0 : beginTime.minutes % 60, beginTime.minutes == null ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
                endDateTime = new TzDateTime();
                endDateTime.setDateTime(0, endTime.minutes == null ? 0 : endTime.minutes % 60, endTime.minutes == null ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);

                // For example, a begin of 10:30 (630) and a new end of 9:00 (540) on the same
                // dates give the begin minutes 540.
                if (endDateTime.getMillis(false) < beginDateTime.getMillis(false)) {
                    beginTime.minutes = endTime.minutes;
                    setDateButtonText(beginTimeButton, beginTime.year, beginTime.month, beginTime.day);
                    setTimeButtonText(beginTimeButton, beginTime.minutes);
                }
                break;
        }
    }

    /**
     * 日付セット．
     *
     * @param buttonId 日付ボタンID
     * @param year 西暦年
     * @param month 月(1-12)
     * @param day 日
     */
    @Override
    public void onDateSelected(final int buttonId, final int year, final int month, final int day) {
        // The dates are compared at midnight, so time of day plays no part in deciding whether the
        // order is wrong.
        switch (buttonId) {
            case R.id.begin_date:
                if(beginTime == null){
                    beginTime = new ViewTime();
                }
                beginTime.year = year;
                beginTime.month = month;
                beginTime.day = day;
                // ボタンのキャプションをセット
                setDateButtonText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
                setTimeButtonText(beginTimeButton, beginTime.minutes);

                TzDateTime beginDateTime = new TzDateTime();
                // beginDateTime is built from the new arguments, which equal beginTime's fields
                // just set.
                beginDateTime.setDateTime(0, 0, 0, day, month - 1, year);

                // 新しく開始日を設定したとき、すでに設定してある終了日より未来を指定されていたら、終了日を開始日と同じに変える
                if (endTime == null) return;

                TzDateTime endDateTime = new TzDateTime();
                endDateTime.setDateTime(0, 0, 0, endTime.day, endTime.month - 1, endTime.year);

                // For example, a begin moved to the 12th at 9:00, with an end on the 10th at 8:00,
                // moves the end to the 12th. Because 480 < 540, the end's minutes also become 540.
                if (endDateTime.getMillis(false) < beginDateTime.getMillis(false)) {
                    endTime.year = year;
                    endTime.month = month;
                    endTime.day = day;
                    // 既に経過していた終了時刻が設定された場合には、開始時刻と同じ値を設定する
                    if (beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                        endTime.minutes = beginTime.minutes;
                    }
                    setDateButtonText(endDateButton, endTime.year, endTime.month, endTime.day);
                    setTimeButtonText(endTimeButton, endTime.minutes);
                }
                break;
            // This mirrors the begin_date case: an end date before the begin date pulls the begin
            // date forward to it. If the begin's minutes are then later than the end's, they drop
            // to match the end's.
            case R.id.end_date:
                if(endTime == null){
                    endTime = new ViewTime();
                }
                endTime.year = year;
                endTime.month = month;
                endTime.day = day;
                // ボタンのキャプションをセット
                setDateButtonText(endDateButton, endTime.year, endTime.month, endTime.day);
                setTimeButtonText(endTimeButton, endTime.minutes);

                beginDateTime = new TzDateTime();
                beginDateTime.setDateTime(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);

                // 新しく終了日を設定したとき、すでに設定してある開始日より過去を指定されていたら、開始日を終了日と同じに変える
                endDateTime = new TzDateTime();
                endDateTime.setDateTime(0, 0, 0, day, month - 1, year);

                if (endDateTime.getMillis(false) < beginDateTime.getMillis(false)) {
                    beginTime.year = year;
                    beginTime.month = month;
                    beginTime.day = day;
                    // 終了時刻が開始時刻より前なら、開始時刻を終了時刻に合わせる
                    if (beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                        beginTime.minutes = endTime.minutes;
                    }
                    // ボタンのキャプションをセット
                    setDateButtonText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
                    setTimeButtonText(beginTimeButton, beginTime.minutes);
                }
                break;
        }
    }

    /**
     * ダイアログのボタン押下．
     *
     * @param requestCode リクエストコード
     * @param params パラメータ
     * @param dialog ダイアログ
     * @param which 押されたボタン
     */
    @Override
    public void onDialogClick(final int requestCode, final Bundle params, final DialogInterface dialog, final int which) {
        // Only the positive button of the discard dialog (257) closes the screen. Error dialogs
        // use -1 and fall through with no effect.
        if (requestCode == 257 && which == DialogInterface.BUTTON_POSITIVE) {
            // この画面を閉じる
            getActivity().finish();
        }
        return;
    }

    /**
     * Cancelling or dismissing any dialog does nothing, so the user simply keeps editing.
     */
    @Override
    public void onDialogCancelled(final int requestCode, final Bundle params, final DialogInterface dialog) {}
    @Override
    public void onDialogDismissed(final int requestCode, final Bundle params, final DialogInterface dialog) {}
}
