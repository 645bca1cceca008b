/*
 * Lets the user create or edit a single diary entry with a date, an optional time and timezone, an
 * optional title, tags, contents and photos. The date, time and timezone chosen in the picker
 * callbacks all go into the shared viewTime object. buildEvent turns viewTime and the views into a
 * ViewEvent, and saveEvent writes that event from an AsyncTask, then reports the result to the
 * activity and to EventListManager. Calendar tags are kept twice: originalCalendarTags holds the
 * state when the calendar was loaded, and calendarTags holds the working copy, so a save rewrites
 * the calendar's tags only when the two differ. State is restored either from saved instance state
 * or from the factory arguments in onCreateView, while onCreate reads the mode arguments.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import app.dialog.AddEventItemFragment;
import app.dialog.DatePickerFragment;
import app.dialog.PhotoPickerFragment;
import app.dialog.TagListFragment;
import app.dialog.TimePickerDialogFragment;
import app.astro.DialogHelper;
import app.base.BaseFragment;
import app.calendar.query.CalendarQuery;
import app.calendar.query.EventPersistence;
import app.calendar.query.HistoryRepository;
import app.eventlist.EventListManager;
import access.permission.CalendarPermission;
import agreement.AppUtils;
import agreement.PermissionUtils;
import agreement.Transform;
import calendar.model.EventKind;
import calendar.model.EventSource;
import db.CalendarSystem;
import db.EntryType;
import types.TextField;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.StringUtils;
import app.util.TzDateTime;
import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日記追加・編集
 */
public class DiaryEditFragment extends EventEditBaseFragment
        implements View.OnClickListener, View.OnKeyListener, TimePickerDialogFragment.TimeEditListener, DatePickerFragment.DatePickerListener, AddEventItemFragment.TimezoneListener, AddEventItemFragment.BreakListener, AddEventItemFragment.TitleListener, BaseFragment.ActivityListener {
    /** log tag. */
    private static final String TAG = DiaryEditFragment.class.getSimpleName();

    /** event base */
    private ViewEvent eventBase;
    /** 選択中の開始日時設定 */
    private ViewTime viewTime;
    /** 日付選択ボタン */
    private JButton dateButton;
    /** 時刻選択ボタン */
    private JButton timeButton;
    /** 件名編集 */
    private EditText titleEdit;

    /** カレンダーのタグリスト(保存時点) */
    private final ArrayList<String> originalCalendarTags = new ArrayList<String>();
    /** カレンダーのタグリスト */
    private final ArrayList<String> calendarTags = new ArrayList<String>();

    /**
     * These views stay null until onCreateView binds them, which is why onCalendarChanged,
     * updateCalendarInfo and the title helpers check for null before using them.
     */
    private JTextView calendarNameView;
    private JButton calendarSelectButton;
    private JButton createButton;
    private JButton editButton;
    private JButton tagButton;
    private JButton photoButton;
    private JButton addButton;
    private JTextView headerTitleView;
    private LinearLayout titleContainer;
    private LinearLayout tagsContainer;
    private LinearLayout contentsContainer;

    /** モード情報 */
    private ModeInfo modeInfo;
    /** フィルタ情報 */
    private ModeInfo.ModeFilter modeFilter;
    /** カレンダー選択時にモードのフィルタを適用しない */
    private boolean ignoreCalendarFilter;

    /**
     * カレンダーIDでインスタンスを構築
     * @param calendarId カレンダーID
     * @param eventBase  継承させるイベント情報
     * @param modeInfo    モード情報
     * @param modeFilter  モードフィルタ情報
     * @param ignoreCalendarFilter カレンダーIDの指定を無視してフィルタの指定を優先
     * @return フラグメントインスタンス
     */
    public static DiaryEditFragment newInstanceForCalendarMode(CalendarId calendarId, ViewEvent eventBase, ModeInfo modeInfo, ModeInfo.ModeFilter modeFilter, boolean ignoreCalendarFilter) {
        // The keys written here are read back elsewhere in this class: "arg_event_base" in
        // onCreateView, and "mode_info", "mode_filter" and "ignore_calendar_filter_by_mode" in
        // onCreate. This variant stores no "title" or "id" entry, unlike the event-id factory.
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        if (eventBase != null) {
            args.putParcelable("arg_event_base", eventBase);
        }
        if (modeInfo != null) {
            args.putParcelable("mode_info", modeInfo);
            // The filter is stored only if the mode info holds it. Otherwise onCreate reads null for
            // "mode_filter".
            if (modeInfo.hasFilter(modeFilter)) {
                args.putParcelable("mode_filter", modeFilter);
            }
        }
        args.putBoolean("ignore_calendar_filter_by_mode", ignoreCalendarFilter);
        DiaryEditFragment frag = new DiaryEditFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * イベントIDでインスタンスを構築
     * @param eventId イベントID
     * @param eventBase  継承させるイベント情報
     * @param modeInfo    モード情報
     * @param modeFilter  モードフィルタ情報
     * @param ignoreCalendarFilter カレンダーIDの指定を無視してフィルタの指定を優先
     * @return フラグメントインスタンス
     */
    public static DiaryEditFragment newInstanceForEventIdMode(Long eventId, ViewEvent eventBase, ModeInfo modeInfo, ModeInfo.ModeFilter modeFilter, boolean ignoreCalendarFilter) {
        Bundle args = new Bundle();
        // The header text resource depends only on whether an id was given, so a null eventId
        // stores the new-diary title and any non-null id stores the edit title.
        args.putInt("title", getEditTitleResId(eventId));
        // A null eventId leaves the "id" key out of the bundle entirely instead of storing a
        // placeholder value.
        if (eventId != null) args.putLong("id", eventId);
        if (eventBase != null) {
            args.putParcelable("arg_event_base", eventBase);
        }
        if (modeInfo != null) {
            args.putParcelable("mode_info", modeInfo);
            if (modeInfo.hasFilter(modeFilter)) {
                args.putParcelable("mode_filter", modeFilter);
            }
        }
        args.putBoolean("ignore_calendar_filter_by_mode", ignoreCalendarFilter);
        DiaryEditFragment frag = new DiaryEditFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * カレンダーIDでインスタンスを構築(モード指定なし)
     */
    public static DiaryEditFragment newInstanceForCalendar(CalendarId calendarId, ViewEvent eventBase) {
        // With no mode info, the filter is never stored and the ignore flag is false, so the
        // calendar picker in onClick falls back to the plain DIARIES_ONLY filter.
        return newInstanceForCalendarMode(calendarId, eventBase, null, null, false);
    }

    /**
     * イベントIDでインスタンスを構築(モード指定なし)
     */
    public static DiaryEditFragment newInstanceForEventId(Long eventId, ViewEvent eventBase) {
        return newInstanceForEventIdMode(eventId, eventBase, null, null, false);
    }

    /**
     * A null id means a new entry. The same choice drives both the factory's "title" argument and
     * the header text built in updateCalendarInfo.
     */
    public static int getEditTitleResId(Long eventId) {
        return eventId == null ? R.string.events__diary_new_edit_title : R.string.events__diary_edit_title;
    }

    /**
     * タグ表示領域の取得
     * @return タグを並べるレイアウト
     */
    @Override
    protected LinearLayout getSubContainer() {
        return tagsContainer;
    }

    /**
     * コンテンツ表示領域の取得
     * @return コンテンツを並べるレイアウト
     */
    @Override
    protected LinearLayout getMainContainer() {
        return contentsContainer;
    }

    @Override
    protected void onCalendarChanged(ViewCalendar calendar) {
        // カレンダー名更新
        Context context = getActivity();
        // The name falls back to an empty string when the fragment has no activity, and to the
        // generic calendar label when no calendar is set.
        String calendarName;
        if (context == null) {
            calendarName = "";
        } else if (calendar == null) {
            calendarName = context.getString(R.string.calendar);
        } else {
            calendarName = calendar.getDisplayName(context, true);
        }

        TextView nameView = this.calendarNameView;
        if (nameView != null) {
            nameView.setText(calendarName);
        }
        Button calendarSelect = this.calendarSelectButton;
        if (calendarSelect != null) {
            calendarSelect.setText(calendarName);
            // The calendar picker button is shown only for new entries, so an existing diary
            // cannot be moved to another calendar from this screen.
            calendarSelect.setVisibility(isNew() ? View.VISIBLE : View.GONE);
        }

        // カレンダー更新
        updateCalendarInfo(calendar);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 42 matches the one passed to requestPermissions in the photo branch of
        // onClick. When permission is granted, the photo picker opens right away; when it is
        // denied, nothing happens.
        switch (requestCode) {
            case 42:
                // 写真選択のための権限要求結果
                getActivity();
                if (PermissionUtils.containsGrantedResult(grantResults)) {
                    PhotoPickerFragment dialog = PhotoPickerFragment.newInstance(this, -1, getString(R.string.photo_select));
                    DialogHelper.showDialog(getActivity(), dialog);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    /**
     * Passed to TimePickerDialogFragment when the time button is clicked. It returns true here,
     * but it is protected, so a subclass can override it.
     */
    protected boolean isTimeEnabled() {
        return true;
    }

    @Override
    public void onTimezoneCleared() {
        // Clearing the timezone stores the system zone id rather than null. Because the field is
        // then not empty, buildEvent uses that zone instead of falling back to the account default
        // from AuthManager.
        if (viewTime == null) {
            viewTime = new ViewTime();
        }
        viewTime.timezone = TzDateTime.getSystemZoneId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores whether the title has text, not whether its container is visible. Since
        // getTitleText returns null while the container is hidden, a title that is visible but
        // empty is restored hidden.
        outState.putBoolean("arg_enabled_title", !TextUtils.isEmpty(getTitleText()));
        if (eventBase != null) {
            outState.putParcelable("arg_event_base", eventBase);
        }
        if (viewTime != null) {
            // Stored only when non-null; onCreateView restores viewTime only when the "begin" key
            // is present.
            outState.putParcelable("begin", viewTime);
        }
        // Both tag lists are saved so that the modified-tags comparison in saveEvent still holds
        // after the fragment is recreated.
        outState.putStringArrayList("arg_original_calendar_tags", originalCalendarTags);
        outState.putStringArrayList("arg_calendar_tags", calendarTags);
    }

    @Override
    public void onTitleRequested() {
        // Making the container visible is what allows the title to be saved, because getTitleText
        // ignores the EditText while the container is hidden.
        this.titleContainer.setVisibility(View.VISIBLE);
        this.titleContainer.requestFocus();
    }

    /*
     * イベント設定
     */
    @Override
    protected void updateEvent(ViewEvent event) {
        // A null event leaves every field and view as it is; onCreateView depends on this when no
        // event base was passed.
        if (event == null) return;

        // 開始時刻
        viewTime = event.getBeginTime();
        // viewTime is replaced by the event's begin time, not merged into it, and the date and
        // time buttons are redrawn from it.
        bindTimeButtons(dateButton, timeButton, viewTime);

        // 件名
        setTitleText(event.title);

        // タグ
        rebuildTags(event.tags);

        // Contents
        rebuildContents(event, event.contents);
    }

    /**
     * カレンダータグリスト更新
     * @param files タグリスト
     */
    @Override
    public void applyFiles(ArrayList<String> files) {
        // addItems is computed from the old calendarTags before that list is overwritten, so these
        // steps must stay in this order. When anything new is found, the full new list is copied
        // in the background, not only the added items.
        List<String> addItems = excludeItems(calendarTags, files);
        calendarTags.clear();
        calendarTags.addAll(files);

        if (addItems.size() > 0) {
            copyFilesInBackground(files);
        }
    }

    /**
     * Left empty: this screen shows the calendar name through onCalendarChanged and
     * updateCalendarInfo instead.
     */
    @Override
    protected void updateCalendarView(EventKind controller, ViewCalendar calendar) {
        // NOP
    }

    /**
     * Left empty: tags are rebuilt from event.tags in updateEvent instead.
     */
    @Override
    protected void updateTags(ArrayList<ViewTag> tags) {
        // NOP
    }

    @Override
    protected void setDate(int year, int month, int day) {

        // buildEvent passes month - 1 to DateTimeUtils.resolveDate, so the stored month is one
        // above the value that call receives; for example, a stored 3 reaches resolveDate as 2.
        if (viewTime == null) {
            viewTime = new ViewTime();
        }
        viewTime.year = year;
        viewTime.month = month;
        viewTime.day = day;

        setDateButtonText(dateButton, viewTime.year, viewTime.month, viewTime.day);
    }

    @Override
    public void onTimeCleared(int timeId) {
        // Only the time button's id is handled. A null minutes value means the entry has no time
        // of day, so buildEvent then stores a null beginMin and passes null minutes to
        // resolveDate.
        if (timeId == R.id.time) {
            if (viewTime == null) {
                viewTime = new ViewTime();
            }
            viewTime.minutes = null;
            setTimeButtonText(timeButton, viewTime.minutes);
        }
    }

    @Override
    protected void setTime(Integer minutes) {
        // Creates viewTime on demand so a time can be set before any date. The button text is
        // redrawn from the stored value.
        if (viewTime == null) {
            viewTime = new ViewTime();
        }
        viewTime.minutes = minutes;
        setTimeButtonText(timeButton, viewTime.minutes);
    }

    @Override
    protected void updateCalendarInfo(ViewCalendar calendar) {
        Context context = getActivity();
        String calendarName = "";
        if (context == null) {
            calendarName = "";
        } else if (calendar == null) {
            calendarName = context.getString(R.string.calendar);
        } else {
            calendarName = calendar.getDisplayName(context, true);
        }

        // タイトル
        if (headerTitleView != null) {
            headerTitleView.setText(headerTitleView.getContext().getString(getEditTitleResId(getEventId())) + (isNew() ? "" : (" : " + calendarName)));
        }
    }

    @Override
    public EventKind getEventController() {
        // buildEvent stores this kind's value() in event.kind, so every event saved from this
        // screen is marked as a diary.
        return EventKind.DIARY;
    }

    @Override
    protected void setCalendar(ViewCalendar calendar) {
        // Loading a calendar resets both tag lists to its eventTags. Tag edits made under a
        // previous calendar are dropped, and the two lists start out equal. A null calendar or
        // null eventTags leaves both lists empty.
        super.setCalendar(calendar);
        // カレンダータグの初期化
        originalCalendarTags.clear();
        calendarTags.clear();
        if (calendar != null && calendar.eventTags != null) {
            originalCalendarTags.addAll(calendar.eventTags);
            calendarTags.addAll(calendar.eventTags);
        }
    }

    @Override
    protected void setEvent(ViewEvent event) {
        super.setEvent(event);
        // A null event clears viewTime, so buildEvent then leaves the begin day, minutes and
        // timezone null.
        viewTime = event == null ? null : event.getBeginTime();
    }

    @Override
    protected ViewEvent buildEvent() {
        // Starts from a clone of the loaded event, or from an empty ViewEvent for a new entry. The
        // fields this screen edits are overwritten below, and the other fields come from the base.
        ViewEvent base = getEvent();
        ViewEvent event = base == null ? new ViewEvent() : base.clone();

        // 開始日時の算出
        String timezone = null;
        TzDateTime timeZero = null;
        // Without viewTime, no timezone or reference time is built, so beginDay, beginMin and
        // beginTz all end up null. An empty timezone falls back to the account default from
        // AuthManager.
        if (viewTime != null) {
            timezone = viewTime.timezone;
            if (TextUtils.isEmpty(timezone)) {
                timezone = AuthManager.getInstance().getDefaultTimeZoneId();
            }
            timeZero = new TzDateTime(timezone);
        }
        Integer resolvedBeginDay = null;
        if (timeZero != null) {
            // The day is resolved in the chosen timezone, relative to a TzDateTime built for that
            // same zone, using the stored month minus one.
            resolvedBeginDay = DateTimeUtils.resolveDate(
                    viewTime.year, viewTime.month - 1, viewTime.day, viewTime.minutes, timezone, timeZero);
        }

        CalendarId calendarId = getCalendarId();
        event.eventId = getEventId();
        // Only a local calendar id contributes its number; any other id, or none at all, leaves
        // event.calendarId null.
        event.calendarId = calendarId != null && calendarId.isLocalCalendar() ? calendarId.number : null;

        event.kind = getEventController().value();
        event.beginDay = resolvedBeginDay;
        event.beginMin = viewTime == null ? null : viewTime.minutes;
        event.beginTz = timezone;
        event.title = getTitleText();
        // Defaults are applied only when the field is empty, so a value inherited from the base
        // event is kept.
        if (TextUtils.isEmpty(event.calendarScale)) {
            event.calendarScale = CalendarSystem.GREGORIAN.value();
        }
        if (TextUtils.isEmpty(event.type)) {
            event.type = EventSource.QUATEFEN_EVENTS.value();
        }
        event.tags = collectTags();
        event.contents = collectContents();

        // Only events of this app's own source carry the "legacy" extension key. It is set to the
        // calendar provider's value, or removed when there is no provider. If the map ends up
        // empty, extension becomes null instead of an empty JSON object; for example, an extension
        // holding only "legacy" on a calendar without a provider becomes null.
        if (EventSource.QUATEFEN_EVENTS.equals(EventSource.valueOfSelf(event.type))) {
            // An extension that is missing or that fromJsonType cannot parse gives null, which is
            // replaced by an empty map below.
            Map<Object, Object> param = StringUtils.fromJsonType(event.extension, new TypeReference<Map<Object, Object>>(){});
            if (param == null) {
                param = new HashMap<Object, Object>();
            }
            ViewCalendar calendar = getCalendar();
            EntryType provider = calendar == null ? null : calendar.getProvider();
            if (provider == null) {
                param.remove("legacy");
            } else {
                param.put("legacy", provider.value());
            }
            event.extension = !param.isEmpty() ? StringUtils.toJsonString(param) : null;
        }

        // 写真
        event.resolvePhoto();

        // alternative title settings
        event.resolveAltTitle();

        // resolve default value
        event.normalize();

        // resolvePhoto, resolveAltTitle and normalize run after every field above is set, so they
        // see the final values.
        return event;
    }

    @Override
    public void onFragmentFinished(BaseFragment dialog) {
        // Releases the saving flag that the tag click claimed in onClick, which lets the tag list
        // open again. Other finished dialogs are ignored.
        if (dialog instanceof TagListFragment) {
            // タグ選択のコールバック
            resetSaving();
        }
    }

    public void saveEvent() {
        // isNew and the tag comparison are captured before the task starts, so later changes to
        // the fragment do not affect this save.
        final boolean isNew = isNew();
        final boolean isTagModified = !CompareUtils.listsEqual(originalCalendarTags, calendarTags);
        // A copy of the field's list, taken on the UI thread.
        final List<String> calendarTags = new ArrayList<String>(this.calendarTags);

        // The event is built on the UI thread because buildEvent reads the title views; only the
        // conversion and the database writes run in the background.
        final ViewEvent viewEvent = buildEvent();
        // Weak references keep the task from holding the activity or the fragment. If the activity
        // is gone, doInBackground returns null without saving, and onPostExecute returns early.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);

        AsyncTask<Void, Void, QuatefenContract.Event> task = new AsyncTask<Void, Void, QuatefenContract.Event>() {
            @Override
            protected QuatefenContract.Event doInBackground(Void... voids) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                // Converts the built event into contract rows for the event, its tags, contents
                // and reminders before the single EventPersistence call.
                QuatefenContract.Event event = viewEvent.toEvent();
                List<QuatefenContract.EventTag> tags = viewEvent.toTags();
                List<QuatefenContract.EventContent> contents = viewEvent.toContents();
                List<QuatefenContract.EventReminder> reminders = viewEvent.toReminders();

                try {
                    // The event's rowId is passed as a separate argument along with the rows for
                    // the event and its children.
                    EventPersistence.saveEvent(
                            activity.getApplicationContext(),
                            event.rowId,
                            event,
                            tags,
                            contents,
                            reminders
                    );
                    // Calendar-level tags are rewritten only when the working list differs from
                    // the list loaded with the calendar, and they go to the event's calendarId.
                    if (isTagModified) {
                        CalendarQuery.updateEventTags(
                                activity.getApplicationContext(),
                                event.calendarId,
                                calendarTags);
                    }

                    // Non-empty titles and locations are recorded as input history after the event
                    // has been saved.
                    if (!TextUtils.isEmpty(event.title)) {
                        HistoryRepository.saveInputHistory(
                                activity.getApplicationContext(),
                                TextField.TITLE,
                                event.title
                        );
                    }
                    if (!TextUtils.isEmpty(event.location)) {
                        HistoryRepository.saveInputHistory(
                                activity.getApplicationContext(),
                                TextField.LOCATION,
                                event.location
                        );
                    }
                    return event;
                } catch (Exception ex) {
                    // Any exception from the writes becomes a null result, logged only in debug
                    // builds. onPostExecute then shows the create or update error dialog.
                    if (BuildConfigReader.DEBUG) {
                        Log.e(TAG, "Failed to save.", ex);
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(QuatefenContract.Event event) {
                super.onPostExecute(event);
                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();

                if (activity == null || fragment == null) {
                    return;
                }

                // A null result with a live activity means the save failed. The message names the
                // diary and differs between creating and updating.
                if (event == null) {
                    String title = activity.getString(R.string.diary);
                    String message = isNew ? activity.getString(R.string.events__error_create_event, title)
                            : activity.getString(R.string.events__error_update_event, title);
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok);
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, isNew ? 0x0106 : 0x0107, builder));
                    return;
                } else {

                    // キャッシュへの反映
                    if (isNew) {
                        // A new entry is reported together with eventBase; an update reports only
                        // the saved event.
                        EventListManager.getInstance().notifyCreated(eventBase, event);
                    } else {
                        EventListManager.getInstance().notifyUpdated(event);
                    }

                    // Activity.RESULT_FIRST_USER is 1, so this sets result code 4 for a created
                    // entry and 5 for an updated one.
                    activity.setResult(isNew ? Activity.RESULT_FIRST_USER + 3 : Activity.RESULT_FIRST_USER + 4);
                    DialogHelper.postEvent(activity, event);
                }
            }
        };
        task.execute();
    }

    public String getValidTitle() {
        // Builds a full event only to run validateTitle on it. A null or empty message becomes
        // null, so any non-null return is an error text that onClick shows instead of saving.
        FragmentActivity context = getActivity();
        ViewEvent base = buildEvent();
        String validTitle = base.validateTitle(context);
        if (StringUtils.isNotEmpty(validTitle)) {
            return validTitle;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every factory sets arguments, so args is non-null when the fragment is created through
        // them. A filter that was not stored reads back as null.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        modeInfo = args.getParcelable("mode_info");
        modeFilter = args.getParcelable("mode_filter");
        ignoreCalendarFilter = args.getBoolean("ignore_calendar_filter_by_mode");
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        int viewId = v == null ? -1 : v.getId();

        // A tag click must claim the saving flag first, so a second tap cannot open another tag
        // list. onFragmentFinished releases the flag when the TagListFragment reports back.
        if (viewId == R.id.tag && !tryStartSaving()) {
            // A busy saving flag cancels only the tag click; other buttons are not checked here.
            return;
        }

        switch (viewId) {
        case R.id.calendar_select:
            // カレンダー選択モード
            CalendarSelectDialogFragment.Filter filter = CalendarSelectDialogFragment.Filter.DIARIES_ONLY;
            // The mode filter is added only when it is not ignored, both mode values are present,
            // and the mode info holds the filter. It is set on a clone rather than on DIARIES_ONLY
            // itself.
            if (!ignoreCalendarFilter && modeInfo != null && modeFilter != null && modeInfo.hasFilter(modeFilter)) {
                filter = filter.clone();
                filter.modeInfo = modeInfo;
            }
            CalendarSelectDialogFragment calendarSelect = CalendarSelectDialogFragment.newInstanceWithFilter(this, viewId, filter, getCalendarId());
            DialogHelper.showDialog(getActivity(), calendarSelect);
            break;

        case R.id.date:
            String titleDate = getString(R.string.date_setting);
            // The picker opens on the stored date, or with null fields when no date has been
            // chosen yet.
            DatePickerFragment date = DatePickerFragment.newDatePickerFragment(
                    this, viewId, titleDate, viewTime == null ? null : viewTime.year, viewTime == null ? null : viewTime.month, viewTime == null ? null : viewTime.day
            );
            DialogHelper.showDialog(getActivity(), date);
            break;

        case R.id.time:
            // With no stored time, the picker opens at the current time in minutes since midnight;
            // for example, 14:05 gives 14 * 60 + 5 = 845. That value is stored only if the user
            // confirms it in onTimeSet.
            Integer specifiedTime = viewTime == null ? null : viewTime.minutes;
            if (specifiedTime == null) {
                // 現在時刻とする
                TzDateTime tzEnd = new TzDateTime();
                tzEnd.setMillis(System.currentTimeMillis());
                tzEnd.computeMillis(false);
                specifiedTime = tzEnd.hour * 60 + tzEnd.minute;
            }
            String titleTime = getString(R.string.time_setting);
            TimePickerDialogFragment time = TimePickerDialogFragment.newInstance(getActivity(), this, viewId, titleTime, isTimeEnabled(), specifiedTime);
            DialogHelper.showDialog(getActivity(), time);
            break;

        case R.id.create:
        case R.id.edit: {
            // 作成or更新
            CalendarPermission permission;

            // New entries check permission against the calendar; existing entries check it against
            // the calendar and the event.
            if (isNew()) {
                permission = AppUtils.createViewCalendarTask(getActivity(), getCalendar());
            } else {
                permission = AppUtils.createViewEventTask(getActivity(), getCalendar(), getEvent());
            }

            // Only new entries are stopped when the calendar allows neither creating nor editing;
            // existing entries continue to title validation.
            if (isNew() && !permission.canCreate() && !permission.canEdit()) {
                break;
            }

            // タイトルチェック
            String validTitle = getValidTitle();
            // A non-empty validation message is shown in an error dialog and the save is skipped.
            if (!TextUtils.isEmpty(validTitle)) {
                JAlertDialogFragment alertDialog = JAlertDialogFragment.newInstance(
                        this,
                        -1,
                        new JAlertDialogFragment.Builder()
                                .setTitle(R.string.error)
                                .setMessage(validTitle)
                                .setPositiveButton(R.string.ok)
                );
                DialogHelper.showDialog(getActivity(), alertDialog);
                break;
            }


            // Validation and permission checks are done on the UI thread; saveEvent then starts
            // the background write.
            saveEvent();

            break;
        }

        case R.id.tag:
            // タグの選択
            createLoader(getCalendarId(), new Transform<ArrayList<String>, Void>() {
                @Override
                public Void apply(ArrayList<String> allTags) {
                    TagListFragment dialog = TagListFragment.newInstance(DiaryEditFragment.this, getCalendarTags(), allTags);
                    DialogHelper.showDialog(getActivity(), dialog);
                    return null;
                }
            }).execute();
            break;

        case R.id.add:
            // 要素の追加
            AddEventItemFragment addItemFrag = AddEventItemFragment.newInstanceWithTimezone(this, viewTime != null ? viewTime.timezone : null);
            DialogHelper.showDialog(getActivity(), addItemFrag);
            break;

        case R.id.photo:
            // 画像の選択
            Context context = getActivity();
            // When no storage permission is held, the request uses code 42, and
            // onRequestPermissionsResult opens the picker once permission is granted.
            if (PermissionUtils.hasAnyPermission(context, AppPermissionsAndIds.storagePermissions)) {
                PhotoPickerFragment dialog = PhotoPickerFragment.newInstance(this, -1, getString(R.string.photo_select));
                DialogHelper.showDialog(getActivity(), dialog);
            } else {
                requestPermissions(AppPermissionsAndIds.storagePermissions, 42);
            }
            break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a back key press with unsaved changes is consumed, by showing a discard
        // confirmation. Returning false for everything else lets back behave normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (hasUnsavedChanges()) {
                        JAlertDialogFragment exitDialog = JAlertDialogFragment.newInstance(
                                this,
                                0x0101,
                                new JAlertDialogFragment.Builder()
                                        .setTitle(R.string.confirm_destruction)
                                        .setMessage(R.string.confirm_destruction_explanation)
                                        .setPositiveButton(R.string.yes)
                                        .setNegativeButton(R.string.no)
                        );
                        DialogHelper.showDialog(getActivity(), exitDialog);
                        return true;
                    }
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built inflated but not attached to its parent; the fragment framework
        // attaches it.
        View view = inflater.inflate(R.layout.fragment_event_diary_edit, container, false);
        Bundle args = getArguments();

        TzDateTime date = new TzDateTime();
        date.setNow();

        /*
         * ビューの取得
         */
        // カレンダー
        calendarNameView = (JTextView) view.findViewById(R.id.calendar_name);
        calendarSelectButton = (JButton) view.findViewById(R.id.calendar_select);
        // 開始日
        dateButton = (JButton) view.findViewById(R.id.date);
        // 開始時刻
        timeButton = (JButton) view.findViewById(R.id.time);
        // タイトル
        titleEdit = (EditText) view.findViewById(R.id.title);
        // 作成ボタン
        createButton = (JButton) view.findViewById(R.id.create);
        // 編集ボタン
        editButton = (JButton) view.findViewById(R.id.edit);
        // タグボタン
        tagButton = (JButton) view.findViewById(R.id.tag);
        // 写真ボタン
        photoButton = (JButton) view.findViewById(R.id.photo);
        // 追加ボタン
        addButton = (JButton) view.findViewById(R.id.add);
        // ヘッダのタイトル
        headerTitleView = (JTextView) view.findViewById(R.id.header_title);
        // Title
        titleContainer = (LinearLayout) view.findViewById(R.id.title_container);
        // サブエリア
        tagsContainer = (LinearLayout) view.findViewById(R.id.tags_container);
        // メインエリア
        contentsContainer = (LinearLayout) view.findViewById(R.id.contents_container);

        /*
         * リスナーの設定
         */
        // カレンダー選択
        calendarSelectButton.setOnClickListener(this);
        // 日付の選択
        dateButton.setOnClickListener(this);
        // 時刻の選択
        timeButton.setOnClickListener(this);
        // 作成ボタン
        createButton.setOnClickListener(this);
        // 編集ボタン
        editButton.setOnClickListener(this);
        // タグボタン
        tagButton.setOnClickListener(this);
        // 写真ボタン
        photoButton.setOnClickListener(this);
        // 追加ボタン
        addButton.setOnClickListener(this);

        // Saved state takes priority over the arguments; the argument path runs only when there is
        // no saved state, such as on first creation.
        if (savedInstanceState != null) {
            /*
             * 保存時データからの復元
             */
            if (savedInstanceState.containsKey("arg_event_base")) {
                eventBase = savedInstanceState.getParcelable("arg_event_base");
            }
            if (savedInstanceState.containsKey("begin")) {
                viewTime =  savedInstanceState.getParcelable("begin");
            }
            List<String> savedTags = !savedInstanceState.containsKey("arg_original_calendar_tags") ? null :
                    savedInstanceState.getStringArrayList("arg_original_calendar_tags");
            originalCalendarTags.clear();
            if (savedTags != null) {
                originalCalendarTags.addAll(savedTags);
            }
            savedTags = !savedInstanceState.containsKey("arg_calendar_tags") ? null :
                    savedInstanceState.getStringArrayList("arg_calendar_tags");
            calendarTags.clear();
            if (savedTags != null) {
                calendarTags.addAll(savedTags);
            }
            // A missing key counts as false, so the title container starts hidden.
            boolean enabledTitle = !savedInstanceState.containsKey("arg_enabled_title") ? false :
                    savedInstanceState.getBoolean("arg_enabled_title");
            titleContainer.setVisibility(enabledTitle ? View.VISIBLE : View.GONE);
        } else if (args != null) {
            /*
             * 引数からの復元
             */
            eventBase = args.containsKey("arg_event_base") ? (ViewEvent) args.getParcelable("arg_event_base") : null;
            // A null eventBase reaches updateEvent, which ignores it and leaves the fields at
            // their defaults.
            ViewEvent event = eventBase;
            updateEvent(event);
        }

        /*
         * 日時の設定
         */
        createButton.setVisibility(isNew() ? View.VISIBLE : View.GONE);
        // Exactly one of the create and edit buttons is visible, chosen by isNew; onClick sends
        // both to the same save path.
        editButton.setVisibility(isNew() ? View.GONE : View.VISIBLE);

        // 日付の初期表示
        bindTimeButtons(dateButton, timeButton, viewTime);

        // The date and time buttons have already been bound from viewTime, whether it came from
        // saved state, the event base, or is null.
        return view;
    }

    /*
     * タイムゾーン選択後の処理
     */
    @Override
    public void onTimezoneSelected(String newTimeZoneId) {
        // The selected zone is used by buildEvent unless it is empty, in which case the account
        // default applies.
        if (viewTime == null) {
            viewTime = new ViewTime();
        }
        viewTime.timezone = newTimeZoneId;
    }

    /*
     * 日付選択後の処理
     */
    @Override
    public void onDateSelected(int tag, int year, int month, int day) {
        // Only the date button's id updates the begin date; other tags are ignored. The values are
        // stored as received, the same as in setDate.
        switch (tag) {
        case R.id.date:
            // 開始日
            if (viewTime == null) {
                viewTime = new ViewTime();
            }
            viewTime.year = year;
            viewTime.month = month;
            viewTime.day = day;
            setDateButtonText(dateButton, viewTime.year, viewTime.month, viewTime.day);
            break;
        }
    }

    /*
     * 時刻選択後の処理
     */
    @Override
    public void onTimeSet(int tag, int time) {
        // Only the time button's id is handled; time is stored as minutes since midnight, the same
        // value the picker was opened with.
        switch (tag) {
        case R.id.time:
            // 開始時刻
            if (viewTime == null) {
                viewTime = new ViewTime();
            }
            viewTime.minutes = time;
            setTimeButtonText(timeButton, viewTime.minutes);
            break;
        }
    }

    /**
     * 件名テキストの取得
     * @return テキスト(設定が非表示の場合はnull)
     */
    private String getTitleText() {
        // Returns null while the container is hidden, so buildEvent saves a null title even if the
        // EditText still holds text.
        if (this.titleContainer != null && this.titleContainer.getVisibility() == View.VISIBLE && this.titleEdit != null) {
            return this.titleEdit.getText().toString();
        } else {
            return null;
        }
    }

    /**
     * 件名テキストの格納
     * @param title テキスト
     */
    private void setTitleText(String title) {
        // Setting a title also sets the container's visibility from whether the title is empty.
        // The container is focused only when it changes from hidden to visible.
        if (this.titleEdit != null) {
            this.titleEdit.setText(title);
        }
        if (this.titleContainer != null) {
            int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            if (this.titleContainer.getVisibility() != visibility) {
                this.titleContainer.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    this.titleContainer.requestFocus();
                }
            }
        }
    }
    /**
     * このカレンダーのタグリスト取得
     * @return タグリスト
     */
    public ArrayList<String> getCalendarTags() {
        // Returns the live list, not a copy, so the tag dialog and applyFiles work on the same
        // list that saveEvent compares and copies.
        return calendarTags;
    }
    @Override
    public void onBreakSelected() {
        // Adding the break content is handled entirely by the base class's addBreakContent.
        addBreakContent();
    }
}
