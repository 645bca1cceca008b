/*
 * Runs the shared editing screen for an event: it finds a writable calendar, or loads an existing
 * event with its tags, contents and reminders, in background tasks, then shows tag views in the
 * sub container and content views (text, break, web link, photos) in the main container. onCreate
 * restores the ids and the tag and content lists from saved state or arguments. onViewCreated then
 * either rebuilds the views from those lists or starts loadEvent or loadCalendar, whose
 * onPostExecute calls setCalendar, the abstract display hooks and onEventReady. Clicks on content
 * views open delete confirmations or the photo editor, and their answers come back through
 * onDialogClick, keyed by the request codes. collectTags and collectContents read the live views
 * back into ViewTag and ViewContent lists for saved state, and the submitting flag keeps a save
 * from starting twice.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.eventlist.ContentViewFactory;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.cache.ImageUtils;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.content.BreakItem;
import app.content.ContentType;
import app.content.ImageSize;
import app.content.QuatefenPhotoItem;
import app.content.PhotoItem2;
import app.content.TextItem;
import app.content.WeblinkItem;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.dialog.PhotoEditFragment;
import app.dialog.PhotoPickerFragment;
import app.dialog.TagListFragment;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;
import agreement.ContentStorage;
import agreement.Transform;
import access.permission.AccessRole;
import calendar.model.EventKind;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.TzDateTime;
import db.CalendarStoreType;
import db.EntryType;
import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;
import json.JsonConverter;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * イベント編集フラグメントの共通処理。
 */
public abstract class EventEditBaseFragment extends EventTimeEditor implements View.OnTouchListener, BaseContentView.ContentClickListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener, CalendarSelectDialogFragment.OnQuatefenCalendarSelectListener, PhotoEditFragment.OnPhotoEditListener, PhotoPickerFragment.OnPhotoSelectListener, TagListFragment.TagListListener {
    /**
     * Request codes for the dialogs this fragment opens; their results come back through
     * onDialogClick and onDialogDismissed, so each value must stay distinct.
     */
    private static final int REQUEST_NO_CALENDAR = 257;
    private static final int REQUEST_DELETE_TAG_CONTENT = 258;
    private static final int REQUEST_DELETE_CONTENT = 259;
    private static final int REQUEST_DIARY_UNSELECTED_DATE = 260;
    private static final int REQUEST_MANY_PHOTOS = 261;
    private static final int REQUEST_NO_WRITABLE_CALENDAR = 265;

    /**
     * Bundle keys. The initial datetime and item uuid keys travel in dialog data bundles; the
     * calendar, tag and content keys are shared by onSaveInstanceState and onCreate, which also
     * use the literal keys "id", "calendar" and "arg_original_event", so both sides must use the
     * same strings.
     */
    private static final String ARG_INITIAL_DATETIME = "alert_params_taken_date";
    private static final String ARG_CALENDAR_ID = "calendar_id";
    private static final String ARG_TAGS = "arg_tags";
    private static final String ARG_CONTENTS = "arg_contents";
    private static final String ARG_ALERT_ITEM_UUID = "alert_params_content_uuid";

    /**
     * Null means a new event; hasEventId, isNew and the branch in onViewCreated depend on it.
     */
    private Long eventId;
    /**
     * Comes first from arguments or saved state, then setCalendar replaces it with the type and id
     * of the calendar that was loaded.
     */
    private CalendarId calendarId;
    /**
     * Snapshot of the tag views, filled by setEvent, by onSaveInstanceState or by onCreate from
     * saved state, and consumed by rebuildTags in onViewCreated; edits in progress live only in
     * the views.
     */
    private ArrayList<ViewTag> tags;
    /**
     * Snapshot of the content views, kept the same way as tags and consumed by rebuildContents.
     */
    private ArrayList<ViewContent> contents;

    /**
     * The calendar the event will be written to; it is set only through setCalendar so that
     * calendarId and the calendar display stay in step.
     */
    private ViewCalendar calendar;
    /**
     * The loaded event, or null for a new one; it is saved across recreation and passed to
     * rebuildContents and the photo editor.
     */
    private ViewEvent event;

    /**
     * Created in onCreate, so tryStartSaving and resetSaving must not run before it.
     */
    private AtomicBoolean submitting;

    /**
     * Set only when main_container is a ScrollView; while it is null the scroll helpers do
     * nothing.
     */
    private ScrollView scrollView;


    /**
     * Picks the first writable calendar, in "referred" order, that matches calendarId, and falls
     * back to the first writable row when none matches; a null calendarId takes the first row.
     * Example: rows 3, 7, 9 with id 7 give 7, and with id 5 give 3. With no writable row at all,
     * an error dialog is shown whose dismissal finishes the activity.
     */
    protected void loadCalendar(final Long calendarId) {
        // Read on the UI thread, because queryCalendars runs on the background thread.
        final EventKind controller = getEventController();
        // Weak references keep the task from holding the fragment and activity; both are checked
        // again in onPostExecute.
        final WeakReference<EventEditBaseFragment> fragmentRef = new WeakReference<EventEditBaseFragment>(this);
        final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
        new AsyncTask<Void, Void, ViewCalendar>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ViewCalendar doInBackground(Void ... params) {
                // When the activity is gone, null is returned, and onPostExecute then returns
                // early at its own null check.
                Context activity = contextRef.get();
                if(activity == null) return null;

                ViewCalendar defaultCalendar = null;
                TypedCursor<QuatefenContract.Calendar> cursor = null;
                try {
                    // One record object is bound again for each row, so each match is turned into
                    // a ViewCalendar before the cursor moves on.
                    QuatefenContract.Calendar record = new QuatefenContract.Calendar();
                    cursor = queryCalendars(activity);
                    if(cursor != null) {
                        while(cursor.moveToNext()) {
                            cursor.bindEntity(record);
                            // A null calendarId accepts the very first row, so no fallback is
                            // needed.
                            if(calendarId == null || calendarId.equals(record.rowId)) {
                                return ViewCalendar.fromQuatefenCalendar(record);
                            }
                            // Only the first writable row is kept as the fallback.
                            if(defaultCalendar == null) {
                                defaultCalendar = ViewCalendar.fromQuatefenCalendar(record);
                            }
                        }
                    }
                } finally {
                    // The finally block also closes the cursor on the early return from inside the
                    // loop.
                    if(cursor != null && !cursor.isClosed()) cursor.close();
                }
                return defaultCalendar;
            }

            // Builds a selection that leaves out the national holiday type, keeps only writable
            // store types and writer, manager or owner permission, and adds a filter on the
            // extended property that depends on the kind of event being edited.
            private TypedCursor<QuatefenContract.Calendar> queryCalendars(Context context) {
                String calendarTypes = null;
                List<String> args = new ArrayList<String>();
                // SCHEDULE, TASK and DIARY accept calendars that either lack the extended property
                // key or carry it with this kind's entry type as value. Any other kind accepts
                // only calendars lacking the key. The key appears twice in the clause, so it is
                // added twice.
                switch(controller) {
                    case SCHEDULE:
                        calendarTypes = "(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))";
                        args.add("info:quatefen/calendars#extension/legacy");
                        args.add("info:quatefen/calendars#extension/legacy");
                        args.add(EntryType.CALENDAR.value());
                        break;
                    case TASK:
                        calendarTypes = "(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))";
                        args.add("info:quatefen/calendars#extension/legacy");
                        args.add("info:quatefen/calendars#extension/legacy");
                        args.add(EntryType.TASK.value());
                        break;
                    case DIARY:
                        calendarTypes = "(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))";
                        args.add("info:quatefen/calendars#extension/legacy");
                        args.add("info:quatefen/calendars#extension/legacy");
                        args.add(EntryType.DIARY.value());
                        break;
                    default:
                        calendarTypes = "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)";
                        args.add("info:quatefen/calendars#extension/legacy");
                        break;
                }

                // Arguments are added in the same order as the placeholders: holiday type, then
                // the writable types, then the permissions, then the clause arguments.
                List<String> whereArgs = new ArrayList<String>();
                whereArgs.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                String selection = "type<>? AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, whereArgs);
                selection = selection + " AND " + SqlUtils.inClause("permission", new String[]{AccessRole.WRITER.value(), AccessRole.MANAGER.value(), AccessRole.OWNER.value()}, whereArgs);

                // The clause arguments must be appended only together with the clause, or the
                // placeholders would no longer line up.
                if (!TextUtils.isEmpty(calendarTypes)) {
                    selection = selection + " AND " + calendarTypes;
                    whereArgs.addAll(args);
                }
                // The "referred" ordering decides which row becomes the first match and the
                // fallback.
                return ((CalendarDao)DaoManager.getDao(QuatefenContract.Calendar.class)).queryTypedDefault(context,
                        selection, SqlUtils.toStringArray(whereArgs), "referred");
            }

            @Override
            protected void onPostExecute(ViewCalendar calendar) {
                super.onPostExecute(calendar);
                Fragment fragment = fragmentRef.get();
                FragmentActivity activity = (FragmentActivity)contextRef.get();
                // Nothing is shown if either the fragment or the activity has been released
                // meanwhile.
                if(fragment == null || activity == null) return;

                // No writable calendar: the error dialog's dismissal goes to onDialogDismissed,
                // which finishes the activity.
                if(calendar == null) {
                    // 選択されたカレンダーにイベントを作成することができないことを通知
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, REQUEST_NO_WRITABLE_CALENDAR,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(
                                            activity.getString(
                                                    R.string.permissions__error_event_creatable,
                                                    activity.getString(R.string.diary)
                                            ))
                                    .setPositiveButton(R.string.ok)
                    );
                    DialogHelper.showDialog(activity, dialog);
                    // Returns before setCalendar, so calendar and calendarId keep their earlier
                    // values.
                    return;
                }

                // setCalendar also recomputes calendarId and calls onCalendarChanged and
                // updateCalendarView.
                setCalendar(calendar);

                // 表示情報を設定
                updateCalendarInfo(calendar);

                // カスタマイズされた値を設定
                updateEvent(null);

                // Runs only after the calendar and the default event values are in place.
                onEventReady();

                // Moves to the newest content and clears the last-text marker in the main
                // container.
                scrollToBottom();
                BaseContentView.resetLastText(getMainContainer());
            }
        }.execute();
    }

    /**
     * In the background, reads the event row, then its tags and contents ordered by sequence and
     * its reminders ordered by method and minutes, combines them through ViewEvent.getOrCreate,
     * and finally looks up the event's calendar. A missing event or calendar gives null fields in
     * the pair.
     */
    protected void loadEvent(long eventId) {
        final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
        new AsyncTask<Void, Void, Pair<ViewCalendar, ViewEvent>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Pair<ViewCalendar, ViewEvent> doInBackground(Void ... params) {
                Context context = contextRef.get();
                if(context == null) return null;

                // イベント本体を取得
                QuatefenContract.Event event = ((EventDao)DaoManager.getDao(QuatefenContract.Event.class)).findById(context, eventId);
                ViewEvent viewEvent = null;

                if(event != null) {
                    TypedCursor<QuatefenContract.EventTag> eventTags = null;
                    TypedCursor<QuatefenContract.EventContent> eventContents = null;
                    TypedCursor<QuatefenContract.EventReminder> eventReminders = null;
                    try {
                        // イベント情報を取得
                        EventTagDao eventTagDao = (EventTagDao)DaoManager.getDao(QuatefenContract.EventTag.class);
                        // Each query is limited to this event's id and sorted so the views come
                        // back in their stored order.
                        eventTags = eventTagDao.queryTypedContext(context, eventTagDao.defaultUri(), "event_id=?",
                                new String[]{ String.valueOf(eventId) }, "sequence");
                        EventContentDao eventContentDao = (EventContentDao)DaoManager.getDao(QuatefenContract.EventContent.class);
                        eventContents = eventContentDao.queryTypedContext(context, eventContentDao.defaultUri(), "event_id=?",
                                new String[] { String.valueOf(eventId) }, "sequence");
                        EventReminderDao eventReminderDao = (EventReminderDao)DaoManager.getDao(QuatefenContract.EventReminder.class);
                        eventReminders = eventReminderDao.queryTypedContext(context, eventReminderDao.defaultUri(), "event_id=?",
                                new String[] { String.valueOf(eventId) }, "method,minutes");

                        // The cursors are passed open; ViewEvent.getOrCreate must read them before
                        // the finally block closes them.
                        viewEvent = ViewEvent.getOrCreate(event, eventTags, eventContents, eventReminders);
                    } finally {
                        // Closed in finally, so a failure inside getOrCreate does not leak the
                        // cursors.
                        if(eventTags != null) eventTags.close();
                        if(eventContents != null) eventContents.close();
                        if(eventReminders != null) eventReminders.close();
                    }
                }

                // カレンダー情報を取得
                ViewCalendar calendar = null;
                // The calendar is looked up only for a found event; a missing calendar row leaves
                // calendar null.
                if(viewEvent != null) {
                    QuatefenContract.Calendar record = ((CalendarDao)DaoManager.getDao(QuatefenContract.Calendar.class)).findById(context, viewEvent.calendarId);
                    if(record != null) {
                        calendar = ViewCalendar.fromQuatefenCalendar(record);
                    }
                }
                return new Pair<ViewCalendar, ViewEvent>(calendar, viewEvent);
            }

            @Override
            protected void onPostExecute(Pair<ViewCalendar, ViewEvent> pair) {
                super.onPostExecute(pair);

                // The pair is null when the context was gone in the background, and then both
                // values become null.
                ViewCalendar calendar = pair == null ? null : pair.first;
                ViewEvent event = pair == null ? null : pair.second;
                // setCalendar runs before setEvent, which refills the tags and contents lists from
                // the event.
                setCalendar(calendar);
                setEvent(event);

                // 表示情報をセット
                updateCalendarInfo(calendar);

                // イベント情報をセット
                updateEvent(event);
                // Runs after both the calendar and the event have been applied.
                onEventReady();

                // Moves to the newest content once the event is shown.
                scrollToBottom();
                BaseContentView.resetLastText(getMainContainer());
            }
        }.execute();
    }

    /**
     * デフォルトコンテンツを追加する。
     */
    protected void addDefaultContent() {
        // Adds an empty text view unless BaseContentView.isTextLayout already accepts the
        // container; diary screens call this after every rebuild, clear, delete and addition.
        Activity activity = getActivity();
        LinearLayout root = getMainContainer();
        if(!BaseContentView.isTextLayout(root)) {
            addMainContent(app.eventlist.ContentViewFactory.createTextView(activity, false, null, null));
        }
    }

    /**
     * Stores ids, the current views as tag and content lists, and the loaded calendar and event;
     * onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(eventId != null) outState.putLong("id", eventId);
        if(calendarId != null) outState.putParcelable(ARG_CALENDAR_ID, calendarId);

        // Reads the live views; collectTags also passes the result to updateTags.
        tags = collectTags();
        contents = collectContents();

        outState.putParcelableArrayList(ARG_TAGS, tags);
        outState.putParcelableArrayList(ARG_CONTENTS, contents);

        if(calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
        if(event != null) {
            outState.putParcelable("arg_original_event", event);
        }
    }

    /**
     * Runs CalendarQuery.updateEventTags on a plain thread for this calendar's number and then
     * sets a result code on the activity. calendarId must be set, because its number is read on
     * the calling thread.
     */
    protected void copyFilesInBackground(final List<String> files) {
        final WeakReference<Activity> fragmentRef = new WeakReference<Activity>(getActivity());
        final long number = getCalendarId().number;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Activity activity = fragmentRef.get();
                // A released activity means the update is skipped entirely.
                if(activity != null) {
                    CalendarQuery.updateEventTags(activity, number, files);
                    activity.setResult(5, null);
                }
            }
        }).start();
    }

    /**
     * Clears the main container and adds one view per content in list order. Each ViewContent is
     * attached to its view so collectContents can update the same object, and its content id is
     * kept so delete, edit and scroll lookups can find the view.
     */
    protected void rebuildContents(ViewEvent event, ArrayList<ViewContent> contents) {
        Activity activity = getActivity();
        LinearLayout root = getMainContainer();
        root.removeAllViews();
        if(contents != null) {
            for(ViewContent content : contents) {
                // The event is passed to the factory along with each content.
                BaseContentView view = app.eventlist.ContentViewFactory.createViewEventContentView(activity, false, event, content);
                BaseContentView.appendContentView(activity, root, view);
                view.setTag(R.id.vtag_content_data, content);
                view.setContentId(content.contentId);
                view.setOnContentClickListener(this);
            }
        }
        // On diary screens a text entry is appended after the rebuilt contents.
        if(isDiary()) addDefaultContent();
    }

    /**
     * On recreation the views are rebuilt from the lists and calendar restored in onCreate without
     * reloading. Otherwise an existing event is loaded by id, or a new event gets a default
     * calendar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // main_container may be a ScrollView; only then can the scroll helpers move.
        View main = view.findViewById(R.id.main_container);
        if(main instanceof ScrollView) {
            scrollView = (ScrollView) main;
        }
        // The main container gets the touch listener, which clears the last-text marker on
        // touch-down.
        View container = getMainContainer();
        if(container != null) {
            container.setOnTouchListener(this);
        }

        // 画面を再構築
        if(savedInstanceState != null) {
            // Uses the fields onCreate restored, not the bundle directly.
            rebuildTags(tags);
            rebuildContents(event, contents);
            onCalendarChanged(calendar);
            updateCalendarView(getEventController(), calendar);
        }
        else {
            final EventKind controller = getEventController();
            // The calendar area is drawn empty first and filled when the load finishes.
            updateCalendarView(controller, null);
            if(hasEventId()) {
                // 既存のイベントを編集する場合はイベント情報をもとに画面を構築
                loadEvent(eventId);
            }
            else {
                // デフォルトカレンダーを読み込む
                CalendarId calendarId = getCalendarId();
                // Only a local calendar id is used as the preferred one; anything else passes
                // null, so loadCalendar takes the first writable calendar.
                Long defaultCalendarId = calendarId != null && calendarId.isLocalCalendar() ? calendarId.number : null;
                loadCalendar(defaultCalendarId);
            }
        }
    }

    /**
     * Clears the sub container and adds one tag view per ViewTag, attaching the data object and
     * content id the way rebuildContents does, and colors each view with the current theme.
     */
    protected void rebuildTags(ArrayList<ViewTag> tags) {
        Activity activity = getActivity();
        LinearLayout root = getSubContainer();
        root.removeAllViews();
        if(tags != null) {
            CalendarColorSet colors = ThemeManager.getInstance().getTheme();
            for(ViewTag tag : tags) {
                BaseContentView view = app.eventlist.ContentViewFactory.createTagView(activity, false, null, tag);
                BaseContentView.appendContentView(activity, root, view);
                view.setTag(R.id.vtag_content_data, tag);
                view.setContentId(tag.contentId);
                view.setOnContentClickListener(this);
                applyTagColor(view, colors);
            }
        }
    }

    /**
     * After 300 ms, so the rebuilt views have been laid out, walks up from the target view to the
     * direct child of the main container and scrolls to that child's top plus the container's top.
     * Example: a wrapper at top 420 inside a container whose top is 80 gives a scroll of 500.
     */
    protected void scrollToContent(final String contentId) {
        // 対象のViewにスクロール
        final LinearLayout root = getMainContainer();
        final WeakReference<EventEditBaseFragment> fragmentRef = new WeakReference<>(this);
        final WeakReference<ScrollView> scrollRef = new WeakReference<>(scrollView);
        final WeakReference<LinearLayout> rootRef = new WeakReference<>(root);
        root.postDelayed(new Runnable() {

            @Override
            public void run() {
                EventEditBaseFragment fragment = fragmentRef.get();
                ScrollView scrollView = scrollRef.get();
                LinearLayout root = rootRef.get();
                // Any released reference cancels the scroll.
                if(fragment == null || scrollView == null || root == null) return;

                // 対象Viewの位置からScrollYを算出
                View target = BaseContentView.getById(root, contentId);
                if(target == null) return;

                int scrollTargetY = -1;
                // The walk stops when a parent is null or is not a View; in both cases the target
                // is not under root and the y value stays -1.
                for(View found = target; found != null; ) {
                    ViewParent parent = found.getParent();
                    if(parent == null) break;
                    if (root.equals(parent)) {
                        scrollTargetY = found.getTop();
                        break;
                    }
                    if(parent instanceof View) {
                        found = (View)parent;
                        continue;
                    }
                    found = null;
                }
                // -1 means the view is not inside the main container, so nothing scrolls.
                if(scrollTargetY < 0) return;

                // スクロール
                scrollView.smoothScrollTo(0, root.getTop() + scrollTargetY);
            }
        }, 300);
    }

    /**
     * Scrolls to the bottom after a content is added; the scroll is always posted, so it runs
     * after the new view has been appended.
     */
    protected void refreshAfterContentAdded(ContentType type) {
        // スクロール
        LinearLayout root = getMainContainer();
        final WeakReference<EventEditBaseFragment> fragmentRef = new WeakReference<>(this);
        final WeakReference<LinearLayout> rootRef = new WeakReference<>(root);
        root.postDelayed(new Runnable() {

            @Override
            public void run() {
                EventEditBaseFragment fragment = fragmentRef.get();
                LinearLayout root = rootRef.get();
                if(fragment == null || root == null) return;
                fragment.scrollToBottom();
            }
        }, !ContentType.PHOTO.equals(type) && !ContentType.QUATEFEN_PHOTO.equals(type) ? 0 : 500);
    }

    /**
     * Only local calendar ids are acted on; any other id is ignored and the current calendar
     * stays.
     */
    protected void selectCalendar(CalendarId calendarId) {
        if(calendarId.isLocalCalendar()) {
            final Long calId = calendarId.number;
            loadCalendar(calId);
        }
    }

    /**
     * The order of checks matters. A null or content-disabled view always gets the generic delete
     * confirmation. Otherwise, disabled views, text views and plain photo views are ignored, the
     * app's own photo view opens the editor, and tag, break and web link views get a delete
     * confirmation naming their type.
     */
    @Override
    public void onContentClick(BaseContentView view) {
        // Viewが無効な場合は内容に関係なく削除を確認する
        if(view == null || !view.isContentEnabled()) {
            // A null view is not a TagContentView, so it goes to the main-content request, and
            // without a uuid in the data onDialogClick only logs.
            boolean isTag = view instanceof TagContentView;
            Bundle args = new Bundle();
            if(view != null) args.putString(ARG_ALERT_ITEM_UUID, view.getContentId());

            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(EventEditBaseFragment.this, isTag ? REQUEST_DELETE_TAG_CONTENT : REQUEST_DELETE_CONTENT,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_content_delete)
                            .setMessage(R.string.confirm_unsupported_content_delete_explanation)
                            .setPositiveButton(R.string.delete)
                            .setNegativeButton(R.string.cancel)
                            .setData(args));
            DialogHelper.showDialog(getActivity(), dialog);
            return;
        }
        // isEnabled is a separate check from isContentEnabled, which was handled above.
        if(!view.isEnabled() || view instanceof TextContentView || view instanceof PhotoContentView) {
            // not editable content.
            return;
        }
        if(view instanceof QuatefenPhotoContentView) {
            String id = view.getContentId();
            QuatefenPhotoContentView photoView = (QuatefenPhotoContentView)view;
            String mimeType = photoView.getMimeType();
            String remoteUri = photoView.getRemoteUri();
            String localUri = photoView.getLocalUri();
            Boolean frame = photoView.getAppearanceFrame();
            // The cache file URI is built from this content's id.
            String cacheUri = Uri.fromFile(ContentStorage.getEventCacheFile(getActivity(), 0L, 0L, id)).toString();
            ImageSize size = photoView.getAppearanceSize();
            // The last argument is true when the photo has no local URI yet; the event's sync
            // account is passed only when an event was loaded.
            PhotoEditFragment dialog = PhotoEditFragment.newInstance(
                    this, REQUEST_MANY_PHOTOS, getCalendarId(), getEventId(), id,
                    mimeType, remoteUri, this.event == null ? null : this.event.syncAccount,
                    localUri, cacheUri, frame, size, TextUtils.isEmpty(localUri));
            DialogHelper.showDialog(getActivity(), dialog);
            return;
        }
        if(view instanceof TagContentView) {
            // confirm deletion
            Bundle args = new Bundle();
            args.putString(ARG_ALERT_ITEM_UUID, view.getContentId());

            // The label names the content type inside the confirmation message.
            String contentLabel = ContentStorage.getContentTypeName(view);
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(EventEditBaseFragment.this, REQUEST_DELETE_TAG_CONTENT,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_content_delete)
                            .setMessage(getString(R.string.confirm_content_delete_explanation, contentLabel))
                            .setPositiveButton(R.string.delete)
                            .setNegativeButton(R.string.cancel)
                            .setData(args));
            DialogHelper.showDialog(getActivity(), dialog);
            return;
        }
        if(view instanceof BreakContentView) {
            // confirm deletion
            Bundle args = new Bundle();
            args.putString(ARG_ALERT_ITEM_UUID, view.getContentId());
            String contentLabel = ContentStorage.getContentTypeName(view);
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(EventEditBaseFragment.this, REQUEST_DELETE_CONTENT,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_content_delete)
                            .setMessage(getString(R.string.confirm_content_delete_explanation, contentLabel))
                            .setPositiveButton(R.string.delete)
                            .setNegativeButton(R.string.cancel)
                            .setData(args));
            DialogHelper.showDialog(getActivity(), dialog);
            return;
        }
        if(view instanceof WeblinkContentView) {
            // confirm deletion
            Bundle args = new Bundle();
            args.putString(ARG_ALERT_ITEM_UUID, view.getContentId());
            String contentLabel = ContentStorage.getContentTypeName(view);
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(EventEditBaseFragment.this, REQUEST_DELETE_CONTENT,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_content_delete)
                            .setMessage(getString(R.string.confirm_content_delete_explanation, contentLabel))
                            .setPositiveButton(R.string.delete)
                            .setNegativeButton(R.string.cancel)
                            .setData(args));
            DialogHelper.showDialog(getActivity(), dialog);
            return;
        }
        if(BuildConfigReader.debug) Log.d(getClass().getSimpleName(), "onContentClick by unsupported content.");
    }

    /**
     * calendarId is derived only when both the calendar and its id are non-null. Example: type T
     * with id 12 gives CalendarId(T, 12); a null calendar clears it.
     */
    protected void setCalendar(ViewCalendar calendar) {
        this.calendar = calendar;
        this.calendarId = calendar == null || calendar.calendarId == null ? null : new CalendarId(calendar.type, calendar.calendarId);

        onCalendarChanged(calendar);
        updateCalendarView(getEventController(), this.calendar);
    }

    /**
     * Replaces the tag and content snapshots with the event's own. Each tag without a content id
     * gets a random token, so every tag view later has an id for deletion.
     */
    protected void setEvent(ViewEvent event) {
        this.event = event;

        // タグとコンテンツをセット
        this.tags = this.tags == null ? new ArrayList<ViewTag>() : tags;
        this.contents = this.contents == null ? new ArrayList<ViewContent>() : contents;

        this.tags.clear();
        if(event != null && event.tags != null) {
            for(ViewTag t : event.tags) {
                if(TextUtils.isEmpty(t.contentId)) {
                    t.contentId = AppUtils.randomToken();
                }
                this.tags.add(t);
            }
        }
        this.contents.clear();
        // A null event, or one without contents, leaves the list empty.
        if(event != null && event.contents!= null) {
            this.contents.addAll(event.contents);
        }
    }

    /**
     * Appends a break, keeps a text entry after it on diary screens, and scrolls without the photo
     * delay.
     */
    protected void addBreakContent() {
        addMainContent(ContentViewFactory.createBreakView(getActivity(), false, null));
        if(isDiary()) addDefaultContent();
        BaseContentView.resetLastText(getMainContainer());
        refreshAfterContentAdded(ContentType.BREAK);
    }

    /**
     * Refuses an eleventh photo, counting both photo types, with an error dialog. For schedule and
     * diary events whose main container has nothing weighted, it reads the photo's EXIF taken date
     * and asks whether to use it. The photo is added whether or not that question is shown, since
     * the dialog does not block.
     */
    protected void addPhotoContent(String uuid, String mimeType, String uri, String localUri, Boolean frame, ImageSize size) {
        Activity activity = getActivity();
        LinearLayout root = getMainContainer();
        // Example: with 10 photos already present the count is 10, so the dialog shows and the
        // method returns.
        if(BaseContentView.countContents(root, new String[]{ContentType.PHOTO.value(), ContentType.QUATEFEN_PHOTO.value()}) >= 10) {
            // Show Illegal photo limit.
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(EventEditBaseFragment.this, REQUEST_DIARY_UNSELECTED_DATE,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.events__error_photo_count, 10))
                            .setPositiveButton(R.string.ok)
            );
            DialogHelper.showDialog(getActivity(), dialog);
            return;
        }

        // If image contains datetime informations, Show confirmation dialog.
        if(EventKind.SCHEDULE.equals(getEventController())  || EventKind.DIARY.equals(getEventController())) {
            if(!BaseContentView.containsWeighted(root)) {
                // Read taken datetime from the photo
                Uri photoUri = Uri.parse(localUri);
                Context context = getContext();
                Long takenDate = ImageUtils.getExifTakenDate(photoUri, context);
                // A photo without a taken date adds no dialog.
                if(takenDate != null) {
                    // Show taking datetime and use as start date?
                    Bundle args = new Bundle();
                    args.putLong(ARG_INITIAL_DATETIME, takenDate);

                    // Create message.
                    String datetimeText = DateTimeUtil.formatDateTimeFull(activity, takenDate) + " " + DateTimeUtil.formatTimeOfDay(activity, takenDate);
                    // The three buttons return to onDialogClick: date only, date and time, or
                    // unused.
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(EventEditBaseFragment.this, REQUEST_DIARY_UNSELECTED_DATE,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.events__confirm_use_takendate)
                                    .setMessage(getString(R.string.events__confirm_use_takendate_explanation, datetimeText))
                                    .setPositiveButton(R.string.date_only)
                                    .setNeutralButton(R.string.date_and_time)
                                    .setNegativeButton(R.string.unused)
                                    .setData(args));
                    DialogHelper.showDialog(getActivity(), dialog);
                }
            }
        }

        // 写真コンテンツを作成
        addMainContent(ContentViewFactory.createQuatefenPhotoView(activity, false, uuid, mimeType, uri, null, localUri, frame, size));
        if(isDiary()) addDefaultContent();
        BaseContentView.resetLastText(getMainContainer());
        refreshAfterContentAdded(ContentType.QUATEFEN_PHOTO);
    }

    /**
     * Adds a tag view unless the text is empty or equals an existing tag exactly. Example: with
     * "work" shown, "work" is ignored but "Work" is added. The check reads the live views through
     * collectTags, which also calls updateTags.
     */
    protected void addTagContent(String tagString, CalendarColorSet theme) {
        Activity activity = getActivity();

        // 重複チェック
        boolean append = !TextUtils.isEmpty(tagString);
        ArrayList<ViewTag> tags = collectTags();
        if(append) {
            for(int i = 0; i < tags.size(); i++) {
                ViewTag tag = tags.get(i);
                if(tagString.equals(tag.tag)) {
                    // 同じタグが既に追加されている場合は何もしない
                    append = false;
                    break;
                }
            }
        }

        // 新しいタグ要素を作成
        if(append) {
            BaseContentView view = ContentViewFactory.createTagView(activity, false, null, tagString);
            addSubContent(view, theme);
        }
    }

    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        // Hides the soft keyboard when some view already has focus.
        View currentFocus = getActivity().getCurrentFocus();
        if(currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reuses the ViewContent attached to the view when there is one, parses its JSON value,
     * replaces only the text and serializes again, so other stored fields survive. The content id
     * comes from the view and falls back to the stored one. Example: view id null with stored id
     * "c1" gives "c1".
     */
    private ViewContent updateTextContent(JsonConverter converter, TextContentView view, ViewContent content) {
        ViewContent item = content == null ? new ViewContent(TextItem.TYPE) : content;
        TextItem textContent = ContentStorage.loadTextItemIn(converter, item.value);
        textContent = textContent == null ? new TextItem() : textContent;
        textContent.text = view.getText();
        item.value = ContentStorage.serializeTextItem(textContent);
        item.contentId = view.getContentId();
        item.contentId = item.contentId == null && content != null ? content.contentId : item.contentId;
        return item;
    }

    /**
     * Takes nothing from the view except its id; it makes sure the value is a valid serialized
     * break item.
     */
    private ViewContent updateBreakContent(JsonConverter converter, BreakContentView view, ViewContent content) {
        ViewContent item = content == null ? new ViewContent(BreakItem.TYPE) : content;
        BreakItem breakContent = ContentStorage.loadBreakItemIn(converter, item.value);
        breakContent = breakContent == null ? new BreakItem() : breakContent;
        item.value = ContentStorage.serializeBreakItem(breakContent);
        item.contentId = view.getContentId();
        item.contentId = item.contentId == null && content != null ? content.contentId : item.contentId;
        return item;
    }

    /**
     * Copies URL, display text, text style and preview from the view into the parsed item; a
     * missing style is stored as null, otherwise its value string.
     */
    private ViewContent updateWeblinkContent(JsonConverter converter, WeblinkContentView view, ViewContent content) {
        ViewContent item = content == null ? new ViewContent(WeblinkItem.TYPE) : content;
        WeblinkItem weblinkContent = ContentStorage.loadWeblinkItemIn(converter, item.value);
        weblinkContent = weblinkContent == null ? new WeblinkItem() : weblinkContent;

        WeblinkItem.Appearance appearance = weblinkContent.appearance;
        appearance = appearance == null ? new WeblinkItem.Appearance() : appearance;
        appearance.text = view.getAppearanceText();
        appearance.textStyle = view.getAppearanceTextStyle() == null ? null : view.getAppearanceTextStyle().value();
        appearance.preview = view.getAppearancePreview();

        weblinkContent.url = view.getUrl();
        weblinkContent.appearance = appearance;
        item.value = ContentStorage.serializeWeblinkItem(weblinkContent);
        item.contentId = view.getContentId();
        item.contentId = item.contentId == null && content != null ? content.contentId : item.contentId;
        return item;
    }

    /**
     * Copies mime type, remote URI, frame and size into the serialized item; the local URI is
     * stored apart from it in localValue.
     */
    private ViewContent updateQuatefenPhotoContent(JsonConverter converter, QuatefenPhotoContentView view, ViewContent content) {
        ViewContent item = content == null ? new ViewContent(QuatefenPhotoItem.TYPE) : content;
        QuatefenPhotoItem photoContent = ContentStorage.loadQuatefenPhotoItemIn(converter, item.value);
        photoContent = photoContent == null ? new QuatefenPhotoItem() : photoContent;

        QuatefenPhotoItem.Appearance appearance = photoContent.appearance;
        appearance = appearance == null ? new QuatefenPhotoItem.Appearance() : appearance;
        appearance.frame = view.getAppearanceFrame();
        appearance.size = view.getAppearanceSize() == null ? null : view.getAppearanceSize().value();

        photoContent.mimeType = view.getMimeType();
        photoContent.uri = view.getRemoteUri();
        photoContent.appearance = appearance;
        item.value = ContentStorage.serializeQuatefenPhotoItem(photoContent);
        item.localValue = view.getLocalUri();
        item.contentId = view.getContentId();
        item.contentId = item.contentId == null && content != null ? content.contentId : item.contentId;
        return item;
    }

    /**
     * Copies only mime type and remote URI into the parsed photo item, keeping its other fields.
     */
    private ViewContent updatePhotoContent(JsonConverter converter, PhotoContentView view, ViewContent content) {
        ViewContent item = content == null ? new ViewContent(QuatefenPhotoItem.TYPE) : content;
        PhotoItem2 photoContent = ContentStorage.loadPhotoItem2In(converter, item.value);
        photoContent = photoContent == null ? new PhotoItem2() : photoContent;

        photoContent.mimeType = view.getMimeType();
        photoContent.uri = view.getRemoteUri();
        item.value = ContentStorage.serializePhotoItem2(photoContent);
        item.contentId = view.getContentId();
        item.contentId = item.contentId == null && content != null ? content.contentId : item.contentId;
        return item;
    }

    @Override
    public void onTagSelected(String tagString) {
        // Empty tag names are dropped before the duplicate check.
        if(TextUtils.isEmpty(tagString)) return;
        addTagContent(tagString, ThemeManager.getInstance().getTheme());
    }

    /**
     * Resets every field first, then fills them from saved state if present, otherwise from
     * arguments. Arguments supply only the event id and the calendar id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        this.submitting = new AtomicBoolean(false);
        this.eventId = null;
        this.calendarId = null;
        this.tags = null;
        this.contents = null;
        this.calendar = null;
        this.event = null;

        if(savedInstanceState != null) {
            // containsKey is needed because Bundle.getLong returns 0 for a missing key, which
            // would make a new event look like an edit of id 0.
            this.eventId = !savedInstanceState.containsKey("id") ? null : savedInstanceState.getLong("id");
            this.calendarId = savedInstanceState.containsKey(ARG_CALENDAR_ID) ? savedInstanceState.<CalendarId>getParcelable(ARG_CALENDAR_ID) : null;

            if(savedInstanceState.containsKey(ARG_TAGS)) this.tags = savedInstanceState.<ViewTag>getParcelableArrayList(ARG_TAGS);
            if(savedInstanceState.containsKey(ARG_CONTENTS)) this.contents = savedInstanceState.<ViewContent>getParcelableArrayList(ARG_CONTENTS);

            if(savedInstanceState.containsKey("calendar")) {
                this.calendar = savedInstanceState.getParcelable("calendar");
            }
            if(savedInstanceState.containsKey("arg_original_event")) {
                this.event = savedInstanceState.getParcelable("arg_original_event");
            }
        }
        else if(args != null) {
            // Same rule for arguments: no "id" key means a new event.
            this.eventId = !args.containsKey("id") ? null : args.getLong("id");
            this.calendarId = args.containsKey(ARG_CALENDAR_ID) ? args.<CalendarId>getParcelable(ARG_CALENDAR_ID) : null;
        }
    }

    /**
     * Returns false so the touch still reaches normal handling such as scrolling. The listener
     * sits on getMainContainer(), so it acts only when that container carries the main_container
     * id.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int viewId = -1;
        if(v != null) viewId = v.getId();
        if(viewId == R.id.main_container) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                BaseContentView.resetLastText(getMainContainer());
            }
        }
        return false;
    }

    /**
     * Loads the non-empty tag names of a calendar's visible subsets. The callback runs at most
     * once, on completion or cancellation, and is then cleared.
     */
    protected static class SelectedTagsLoadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private final Reference<Context> contextRef;
        private final CalendarId calendarId;
        /**
         * Not final because it is set to null after the first call.
         */
        private Transform<ArrayList<String>, Void> callback;

        public SelectedTagsLoadTask(Context context, CalendarId calendarId, Transform<ArrayList<String>, Void> callback) {
            this.contextRef = new WeakReference<Context>(context);
            this.calendarId = calendarId;
            this.callback = callback;
        }

        @Override
        protected ArrayList<String> doInBackground(Void ... params) {
            ArrayList<String> selectedTags = new ArrayList<String>();
            // Cancellation is checked before the load and between items; the tags found so far are
            // returned.
            if(isCancelled()) {
                return selectedTags;
            }
            try {
                Context context = contextRef.get();
                if(context == null) return selectedTags;
                Set<CalendarInfo> selectedSubsets = loadSelectedTags(context, calendarId);
                for(CalendarInfo info : selectedSubsets) {
                    if(isCancelled()) {
                        return selectedTags;
                    }
                    String tag = info.first;
                    if(TextUtils.isEmpty(tag)) continue;
                    selectedTags.add(tag);
                }
            } catch(Exception e) {
                Log.d("LT", "failed to read calendar selected tag", e);
            }
            return selectedTags;
        }

        @Override
        protected void onPostExecute(ArrayList<String> selectedTags) {
            if(callback != null) {
                callback.apply(selectedTags);
                callback = null;
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation without a result reports an empty list.
            if(callback != null) {
                callback.apply(new ArrayList<String>());
                callback = null;
            }
        }

        @Override
        protected void onCancelled(ArrayList<String> selectedTags) {
            // Cancellation with a result reports that partial list.
            if(callback != null) {
                callback.apply(selectedTags);
                callback = null;
            }
        }

        /**
         * Looks up the visible subsets for this calendar's type and number; a map without that key
         * gives null, and the loop's NullPointerException then goes to the catch path.
         */
        protected Set<CalendarInfo> loadSelectedTags(Context context, CalendarId calendarId) {
            // Loading from calendar and visible state.
            return CalendarSetHelper.getVisibleSubSets(context, calendarId).get(new CalendarFilter(calendarId.type.value(), calendarId.number));
        }
    }

    /**
     * Diary screens keep a default text entry after content changes.
     */
    protected boolean isDiary() {
        return EventKind.DIARY.equals(getEventController());
    }

    /**
     * Applies the photo editor's result to the photo view with that content id; unknown ids are
     * ignored. When the size changes, including from or to null, the whole main container is
     * rebuilt and scrolled back to the edited photo. Example: null and null means no rebuild,
     * while null to a size rebuilds.
     */
    @Override
    public void onEditResult(String uuid, String mimeType, String uri, String localUri, Boolean frame, ImageSize size) {
        BaseContentView view = findContentById(uuid);
        if(view == null) return;

        if(view instanceof QuatefenPhotoContentView) {
            QuatefenPhotoContentView photoView = ((QuatefenPhotoContentView) view);
            ImageSize lastSize = photoView.getAppearanceSize();
            photoView.setMimeType(mimeType);
            photoView.setRemoteUri(uri);
            photoView.setLocalUri(localUri);
            photoView.setAppearanceFrame(frame);
            photoView.setAppearanceSize(size);
            photoView.refresh();
            // サイズが変更された場合は全体リロード
            if((lastSize == null && size != null)
                    || (lastSize != null && !lastSize.equals(size))) {
                // Collected before the rebuild, because rebuildContents removes all views.
                ArrayList<ViewContent> contents = collectContents();
                rebuildContents(event, contents);
                BaseContentView.resetLastText(getMainContainer());
                scrollToContent(uuid);
            }
        }
    }

    @Override
    public void onPhotoSelected(int requestCode, String contentType, String imagePath) {
        // Empty type or path means nothing is added.
        if(TextUtils.isEmpty(contentType) || TextUtils.isEmpty(imagePath)) return;
        // A new photo: no content id or remote URI yet, only its type and local URI.
        addPhotoContent(null, contentType, null, imagePath, null, null);
    }

    /**
     * Walks the main container depth first in child order, so the list follows screen order. Text
     * views with empty text are skipped, views of the known kinds update their attached item or
     * create one, and a plain ViewGroup is walked recursively. Its own attached item, if any, is
     * added after its children.
     */
    protected ArrayList<ViewContent> collectContents() {
        LinearLayout root = getMainContainer();

        final ArrayList<ViewContent> contents = new ArrayList<ViewContent>();
        // One converter serves the whole walk.
        final JsonConverter converter = new JsonConverter();
        // An anonymous visitor so that visit can call itself for nested groups.
        new GroupVisitor<ArrayList<ViewContent>, ViewGroup>(){
            @Override
            public void visit(ArrayList<ViewContent> contents, ViewGroup parent) {
                if(parent == null) return;
                for(int i = 0; i < parent.getChildCount() ; i++) {
                    // コンテンツの情報を取得
                    View child = parent.getChildAt(i);
                    Object tag = child.getTag(R.id.vtag_content_data);
                    ViewContent item = tag instanceof ViewContent ? ((ViewContent) tag) : null;

                    // The instanceof checks run in this order; a view matching an earlier type is
                    // never handled by a later branch.
                    if (child instanceof TextContentView) {
                        // テキスト
                        TextContentView text = ((TextContentView) child);
                        if (TextUtils.isEmpty(text.getText())) {
                            // 空のコンテンツは保存しない
                            continue;
                        }
                        item = updateTextContent(converter, text, item);
                    } else if (child instanceof BreakContentView) {
                        // 区切り
                        item = updateBreakContent(converter, (BreakContentView) child, item);
                    } else if (child instanceof WeblinkContentView) {
                        // WEBリンク
                        item = updateWeblinkContent(converter, (WeblinkContentView) child, item);
                    } else if (child instanceof QuatefenPhotoContentView) {
                        // Jorte写真
                        item = updateQuatefenPhotoContent(converter, (QuatefenPhotoContentView) child, item);
                    } else if (child instanceof PhotoContentView) {
                        // 写真
                        item = updatePhotoContent(converter, (PhotoContentView) child, item);
                    } else if (child instanceof ViewGroup) {
                        visit(contents, (ViewGroup) child);
                    } else {
                        // An unknown leaf is logged in debug builds, and its attached item, if
                        // any, is still added unchanged.
                        if (BuildConfigReader.debug) Log.d(getClass().getSimpleName(), String.format("Unknown content view. [%s]", child.getClass().getSimpleName()));
                    }
                    if(item != null) contents.add(item);
                }
            }
        }.visit(contents, root);

        return contents;
    }

    /**
     * Reads only the direct children of the sub container. A tag view updates or creates its
     * ViewTag with text and content id, falling back to the stored id. A non-tag child that
     * carries a ViewTag is kept as is. The result is also passed to updateTags on every call.
     */
    protected ArrayList<ViewTag> collectTags() {
        LinearLayout layout = getSubContainer();
        ArrayList<ViewTag> tags = new ArrayList<ViewTag>();
        for(int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Object tag = child.getTag(R.id.vtag_content_data);
            ViewTag item = tag instanceof ViewTag ? ((ViewTag) tag) : null;
            if(child instanceof TagContentView) {
                // タグ
                item = item == null ? new ViewTag() : item;
                TagContentView tagContent = (TagContentView)child;
                item.tag = tagContent.getTagText();
                item.contentId = tagContent.getContentId();
                item.contentId = item.contentId == null && tag instanceof ViewTag ? ((ViewTag)tag).contentId : item.contentId;
            }
            if(item != null) tags.add(item);
        }
        updateTags(tags);
        return tags;
    }

    /**
     * Removes every content view and, on diary screens, adds back the default text entry.
     */
    protected void clearContents() {
        Activity activity = getActivity();
        LinearLayout mainLayout = getMainContainer();
        mainLayout.removeAllViews();
        if(isDiary()) addDefaultContent();
    }

    /**
     * Aims at the container's bottom edge; ScrollView limits this to its largest scroll position.
     */
    protected void scrollToBottom() {
        final ScrollView scrollView = this.scrollView;
        LinearLayout root = getMainContainer();
        if(scrollView != null && root != null) {
            scrollView.smoothScrollTo(0, root.getTop() + root.getHeight());
        }
    }

    @Override
    public void onDialogClick(int requestCode, Bundle args, DialogInterface dialog, int which) {
        switch(requestCode) {
            // Confirming this dialog ends the editing activity.
            case REQUEST_NO_CALENDAR: {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // イベント編集を終了
                        getActivity().finish();
                        break;
                    }
                }
                break;
            }
            case REQUEST_DELETE_TAG_CONTENT:
            // Confirming a delete removes the view by the uuid stored in the dialog data, from the
            // sub container for tags and from the main container otherwise.
            case REQUEST_DELETE_CONTENT: {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Remove tag or content.
                        String uuid = args != null && args.containsKey(ARG_ALERT_ITEM_UUID) ? args.getString(ARG_ALERT_ITEM_UUID) : null;
                        // A null view's confirmation has no uuid, so nothing is removed.
                        if(TextUtils.isEmpty(uuid)) {
                            if(BuildConfigReader.debug) Log.d(getClass().getSimpleName(), "Failed to content delete. uuid is null.");
                            return;
                        }
                        if(REQUEST_DELETE_TAG_CONTENT == requestCode) {
                            deleteSubContent(uuid);
                        } else {
                            deleteMainContent(uuid);
                        }
                        break;
                    }
                }
                break;
            }
            case REQUEST_DIARY_UNSELECTED_DATE: {
                switch(which) {
                    // The positive block is empty and has no break, so it falls into the neutral
                    // case: both read the taken date, and the negative button does nothing.
                    case DialogInterface.BUTTON_POSITIVE: {
                    }
                    case DialogInterface.BUTTON_NEUTRAL: {
                        Long initialDatetime = args != null && args.containsKey(ARG_INITIAL_DATETIME) ? args.getLong(ARG_INITIAL_DATETIME) : null;
                        if(initialDatetime != null) {
                            TzDateTime tzDatetime = new TzDateTime();
                            tzDatetime.setMillis(initialDatetime);

                            // Only date and time also sets the time, as minutes of the day.
                            // Example: 14:35 gives 14 * 60 + 35 = 875.
                            if(which == DialogInterface.BUTTON_NEUTRAL) {
                                // Set time
                                setTime(tzDatetime.hour * 60 + tzDatetime.minute);
                            }
                            // Set date.
                            setDate(tzDatetime.year, tzDatetime.month + 1, tzDatetime.day);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * On diary screens a text entry is added back after removal.
     */
    protected void deleteMainContent(String uuid) {
        // delete selected content view.
        BaseContentView.removeContent(getActivity(), getMainContainer(), uuid);
        if(isDiary()) addDefaultContent();
    }

    protected void deleteSubContent(String uuid) {
        // delete selected content view.
        BaseContentView.removeContent(getActivity(), getSubContainer(), uuid);
    }

    /**
     * Searches only the main container, so tags are never found here.
     */
    private BaseContentView findContentById(String uuid) {
        return BaseContentView.getById(getMainContainer(), uuid);
    }

    /**
     * Gives a view without an id a generated one, drawing again until no view in the container
     * uses it, then appends the view and routes its clicks here.
     */
    private void addMainContent(BaseContentView view) {
        Activity activity = getActivity();
        LinearLayout root = getMainContainer();
        if(TextUtils.isEmpty(view.getContentId())) {
            String uuid = view.getContentId();
            do {
                uuid = ContentViewFactory.getDefaultString();
            } while(BaseContentView.containsId(root, uuid));
            view.setContentId(uuid);
        }
        BaseContentView.appendContentView(activity, root, view);
        view.setOnContentClickListener(this);
    }

    /**
     * Same id assignment as addMainContent, in the sub container, followed by tag coloring.
     */
    private void addSubContent(BaseContentView view, CalendarColorSet theme) {
        Activity activity = getActivity();
        LinearLayout root = getSubContainer();
        if(TextUtils.isEmpty(view.getContentId())) {
            String uuid = view.getContentId();
            do {
                uuid = ContentViewFactory.getDefaultString();
            } while(BaseContentView.containsId(root, uuid));
            view.setContentId(uuid);
        }
        BaseContentView.appendContentView(activity, root, view);
        view.setOnContentClickListener(this);
        applyTagColor(view, theme);
    }

    /**
     * Only tag views are colored; other views pass through unchanged.
     */
    private void applyTagColor(BaseContentView view, CalendarColorSet theme) {
        if(view instanceof TagContentView) {
            setTagTextColor(((TagContentView) view), theme);
        }
    }

    /**
     * タグの文字色をテーマカラーにあわせる。
     */
    private void setTagTextColor(TagContentView tagContentView, CalendarColorSet theme) {
        // Collects the descendant views whose text matches the tag text and gives each the theme's
        // header text color.
        ArrayList<View> outViews = new ArrayList<View>();
        tagContentView.findViewsWithText(outViews, tagContentView.getTagText(), TagContentView.FIND_VIEWS_WITH_TEXT);
        for(View text : outViews) {
            ((TextView)text).setTextColor(theme.header_text_color);
        }
    }

    protected boolean tryStartSaving() {
        // Only the first caller gets true until resetSaving runs. Every path that ends a save,
        // including failure, must reset it or later saves are refused. The flag is created in onCreate,
        // so this must not run before onCreate.
        return submitting.compareAndSet(false, true);
    }

    protected void resetSaving() {
        submitting.set(false);
    }

    /**
     * Called by collectTags with the current tag list each time the views are read.
     */
    protected abstract void updateTags(ArrayList<ViewTag> tags);

    /**
     * Keeps order and duplicates of items and removes every entry found in excluded. Example: [a,
     * b, a, c] without [a] gives [b, c].
     */
    protected List<String> excludeItems(List<String> items, List<String> excluded) {
        List<String> result = new ArrayList<String>();
        for(String item : items) {
            if(excluded.contains(item)) continue;
            result.add(item);
        }
        return result;
    }

    /**
     * A delete coming from the photo editor follows the same path as a confirmed delete.
     */
    @Override
    public void onDeleteRequested(String contentUid) {
        deleteMainContent(contentUid);
    }

    protected ViewCalendar getCalendar() {
        return calendar;
    }

    /**
     * Draws the calendar area for this kind of event; a null calendar is passed before loading
     * finishes.
     */
    protected abstract void updateCalendarView(EventKind kind, ViewCalendar calendar);

    /**
     * Receives the loaded calendar, or null, after a load finishes.
     */
    protected abstract void updateCalendarInfo(ViewCalendar calendar);

    /**
     * Called from setCalendar and on view recreation, with the calendar or null.
     */
    protected abstract void onCalendarChanged(ViewCalendar calendar);

    protected CalendarId getCalendarId() {
        return calendarId;
    }

    /**
     * Receives the tag list chosen in the tag list dialog through onTagsChanged.
     */
    public abstract void applyFiles(ArrayList<String> values);

    /**
     * Must return the same container on every call, because contents are added, found and read
     * through it.
     */
    protected abstract LinearLayout getMainContainer();

    protected abstract LinearLayout getSubContainer();

    protected ViewEvent getEvent() {
        return event;
    }

    /**
     * The caller must execute the task; the context is held only weakly.
     */
    protected SelectedTagsLoadTask createLoader(CalendarId calendarId, final Transform<ArrayList<String>,Void> callback) {
        return new SelectedTagsLoadTask(getContext(), calendarId, callback);
    }

    protected Long getEventId() {
        return eventId;
    }

    protected boolean hasEventId() {
        return eventId != null;
    }

    protected boolean isNew() {
        return !hasEventId();
    }

    /**
     * Any dismissal of the no-writable-calendar dialog, including through its OK button, finishes
     * the activity.
     */
    @Override
    public void onDialogDismissed(int requestCode, Bundle args, DialogInterface dialog) {
        switch(requestCode) {
            case REQUEST_NO_WRITABLE_CALENDAR: {
                Activity activity = getActivity();
                activity.finish();
                break;
            }
        }
    }

    /**
     * Cancelling a dialog needs no action here.
     */
    @Override
    public void onDialogCancelled(int requestCode, Bundle args, DialogInterface dialog) {

    }

    @Override
    public void onTagsChanged(ArrayList<String> selectedItems) {
        applyFiles(selectedItems);
    }

    /**
     * Non-local calendar ids are ignored by selectCalendar.
     */
    @Override
    public void onQuatefenCalendarSelected(int requestCode, CalendarId newCalendarId) {
        selectCalendar(newCalendarId);
    }

    /**
     * Takes minutes since midnight, as computed in onDialogClick.
     */
    protected abstract void setTime(Integer initialTime);

    /**
     * Receives the month as TzDateTime's month plus one, so the two use different month bases.
     */
    protected abstract void setDate(int year, int month, int dayOfMonth);

    /**
     * Lets the anonymous visitor in collectContents call itself for nested groups.
     */
    interface GroupVisitor<A, B> {
        void visit(A a, B b);
    }
}
