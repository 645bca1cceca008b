/*
 * Shows one calendar event with its comments and routes the user's actions on it. onCreateView
 * reads the id, date and mode from saved state or arguments, onViewCreated starts loadEvent, and
 * its result goes through setEventData and then updateViews, which derive permissions and button
 * visibility and refill the composite list. Edit, copy and comment actions open editors whose
 * results come back through onActivityResult. Delete and complete go through confirmation dialogs
 * answered in onDialogClick, then run background tasks. Most background tasks check weak
 * references to the activity or fragment and stop early when these are gone.
 */
package com.quatefen.open.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.OptionalAlertDialogFragment;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.open.util.replace.EventReplaceUtil;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_sync.data.SyncCalendarId;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import action.EventActionManager;
import android.widget.BaseAdapter;
import agreement.AppUtils;
import agreement.ContentStorage;
import agreement.DefaultCalendarHelper;
import agreement.DialogAsyncTask;
import agreement.ParallelAsyncTask;
import agreement.RecurringEventOps;
import agreement.Transform;
import agreement.WeakAsyncTask;
import app.analytics.FirebaseTracker;
import app.analytics.FlurryTracker;
import app.account.AccountStore;
import app.base.BaseFragment2;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.content.ContentType;
import app.content.QuatefenPhotoItem;
import app.content.WeblinkItem;
import app.dao.TypedCursor;
import db.ThemeSettings;
import db.ContentProviderType;
import app.event.recur.EventData;
import app.eventlist.EventActionListener;
import app.eventlist.EventListenerAdapter;
import app.eventlist.EventListManager;
import app.eventlist.ListItemAdapter;
import app.eventlist.OperationResult;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.astro.EventDisplayUtils;
import http.HttpTransportFactory;
import json.JsonConverter;
import app.listing.CompositeAdapter;
import app.mode.ModeManager;
import calendar.model.ClockFormat;
import calendar.model.EventKind;
import app.prefs.GeneralPreferences;
import app.dao.provider.DaoManager;
import app.calendar.query.CalendarQuery;
import app.service.StorageServiceProvider;
import app.db.args.SqlUtils;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import access.permission.CalendarPermission;
import app.util.TzDateTime;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail screen for one event. It loads the event and its calendar off the UI thread, lists the
 * event followed by its comments, and picks the visible action buttons from the calendar
 * permissions, the mode and the special-event flag. Result codes 5 and 6 set on the host carry the
 * update and delete meanings handled in onActivityResult.
 */
public class EventDetailFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener, OptionalAlertDialogFragment.NeverAskListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener {

    private static final String TAG = EventDetailFragment.class.getSimpleName();
    private JTextView headerTitle;
    private JStickyHeaderListView listView;
    private JButton deleteButton;
    private JButton completeButton;
    private JButton copyButton;
    private JButton editButton;
    private JButton commentButton;
    private JButton closeButton;
    private View commentDummy;
    private JButton bookmarkButton;

    /**
     * Both adapters are created in createAdapter and shown as one list: detailAdapter holds the
     * single event row and commentAdapter holds its comments, in that order.
     */
    private ListItemAdapter detailAdapter;
    private EventCommentAdapter commentAdapter;
    /**
     * Identity of the shown event, restored in onCreateView. completeEvent replaces eventId with
     * the id it gets back, and deleteEvent passes it on as the row to delete.
     */
    private Long eventId;
    /**
     * Instance start in milliseconds. When it is present and non-negative, loadEvent searches
     * expanded instances around it and keeps the one whose begin equals it exactly.
     */
    private Long selectedDate;
    /**
     * Only setEventData sets these, after each load. Both stay null until the first load finishes,
     * so click handlers test them before use.
     */
    private QuatefenContract.Calendar calendar;
    private EventData event;
    /**
     * Mode context that is passed through to editors. A non-null modeInfo switches the screen to
     * the bookmark layout and collapses the ordinary buttons through buttonVisibility.
     */
    private ModeInfo modeInfo;
    private ModeInfo.ModeFilter modeFilter;
    /**
     * Copied from the load task's isSpecial flag. Like modeInfo, it makes buttonVisibility GONE
     * and changes the copy label and the close button.
     */
    private boolean specialEvent;
    /**
     * Registered with EventListManager in onCreateView and removed in onDestroyView; null means no
     * registration is active.
     */
    private EventActionListener linkObserver;

    /**
     * Visibility given to buttons the user may not use. INVISIBLE keeps their space in the row;
     * GONE, set for modes and special events, collapses them so the weights in updateButtonLayout
     * share the row. Nothing sets it back to INVISIBLE once it is GONE.
     */
    private int buttonVisibility = View.INVISIBLE;

    /**
     * パーミッション
     */
    private CalendarPermission primaryPermissions = null;

    /**
     * 編集する親予定に対する操作可能なパーミッション
     */
    private CalendarPermission secondaryPermissions = null;

    /**
     * ボタン表示を更新する
     */
    private void updateButtonLayout() {
        // isEditable repeats the test in updateViews: editing counts as allowed when either the
        // event's own permissions or those derived for its recurring parent allow it. The relayout
        // only runs on mode or special-event screens; otherwise the weights from the layout file
        // stay.
        boolean isEditable = primaryPermissions!=null && primaryPermissions.canEdit() || secondaryPermissions!=null && secondaryPermissions.canEdit();
        if (modeInfo != null || specialEvent) {
            if(bookmarkButton != null) {
                // 枠いっぱい
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)bookmarkButton.getLayoutParams();
                // The bookmark takes the full weight of 3 because the ordinary buttons are
                // collapsed on these screens.
                lp.weight = 3f;
                bookmarkButton.setLayoutParams(lp);
            }
            if(copyButton != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)copyButton.getLayoutParams();
                // Without edit rights, copy gets weight 3 and stands alone. With edit rights it
                // shares the row at 1.5 next to the other half-width buttons.
                lp.weight = isEditable ? 1.5f : 3f;
                copyButton.setLayoutParams(lp);
            }
            View copyDummy = getView().findViewById(R.id.copy_dummy);
            if(copyDummy != null) {
                // The copy spacer appears only when the user cannot edit and both copy and close
                // are shown, so it fills the half-width gap between them. It reads visibilities
                // that updateViews and the menu task set, so it must run after them.
                copyDummy.setVisibility(!isEditable && copyButton.getVisibility()==View.VISIBLE && closeButton.getVisibility()==View.VISIBLE ? View.VISIBLE : View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)copyDummy.getLayoutParams();
                lp.weight = 1.5f;
                copyDummy.setLayoutParams(lp);
            }
            if(closeButton != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)closeButton.getLayoutParams();
                lp.weight = 1.5f;
                closeButton.setLayoutParams(lp);
            }
            if(editButton != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)editButton.getLayoutParams();
                lp.weight = 1.5f;
                editButton.setLayoutParams(lp);
            }
            if(deleteButton != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)deleteButton.getLayoutParams();
                lp.weight = 1.5f;
                deleteButton.setLayoutParams(lp);
            }
            View deleteDummy = getView().findViewById(R.id.delete_dummy);
            if(deleteDummy != null) {
                // The delete spacer follows edit rights alone and balances the row when edit and
                // delete are present.
                deleteDummy.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            }
            if(completeButton != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)completeButton.getLayoutParams();
                lp.weight = 1.5f;
                completeButton.setLayoutParams(lp);
            }
            if(completeButton != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)completeButton.getLayoutParams();
                lp.weight = 1.5f;
                completeButton.setLayoutParams(lp);
            }
        }
    }

    /**
     * ブックマークに追加
     */
    private void toggleBookmark(){
        // Bookmarks are keyed by the event's sync id. An event without one cannot be bookmarked,
        // so only an explanatory dialog is shown.
        if (TextUtils.isEmpty(event.syncId)) {
            DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 264, new JAlertDialogFragment.Builder()
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.mode_message_could_not_bookmark)
                    .setPositiveButton(R.string.ok)));
            return;
        }

        if (CompareUtils.containsValue("std", new String[]{"std"})) {
            // This is a toggle: an existing bookmark is removed, otherwise one is added. The
            // button label flips to the opposite action, so it matches the new state without a
            // reload.
            if (ModeManager.getInstance(getContext()).containsBookmark(modeInfo.id, event.syncId)) {
                ModeManager.getInstance(getContext()).removeBookmark(modeInfo.id, event.syncId);
                Toast.makeText(getContext(), R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
                bookmarkButton.setText(R.string.bookmark_add);
            } else {
                ModeManager.getInstance(getContext()).addBookmark(modeInfo.id, event.syncId);
                Toast.makeText(getContext(), R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                bookmarkButton.setText(R.string.bookmark_remove);
                // Adding a bookmark reports the calendar and mode names to analytics. Any failure
                // in the lookup or the send is swallowed, so the bookmark change still stands.
                try {
                    QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(getTargetFragment().getContext(), event.calendarId);
                    FlurryTracker.getInstance().sendEventWithKeyValues("list_event_bookmark", new String[]{"calendar", calendar.name}, new String[]{"mode", modeInfo.name});
                } catch (Exception e) {}
            }
        }

        // Result code 5 marks the list as changed for the host. It is set after both add and
        // remove, but not when the sync id was missing.
        getActivity().setResult(5);
    }


    /**
     * 複写
     */
    private void copyEvent() {
        // The worker holds the fragment weakly. If the fragment is gone before or during the
        // background work, the copy is dropped without any message.
        final Reference<EventDetailFragment> selfRef = new WeakReference<>(this);
        WeakAsyncTask.newBuilder(new WeakAsyncTask.Worker<Void, Void, Pair<Intent, Integer>>() {
            @Override
            public Pair<Intent, Integer> run(WeakAsyncTask.TaskHandle handle, Void... params) {
                // The isCancelled checks below stop the work before each following step (calendar
                // lookup, content copy, activity start) once the task is cancelled.
                if(handle.isCancelled()) return null;

                // 遅延評価参照取得
                EventDetailFragment self = selfRef.get();
                if(self == null) return null;

                // イベントデータ取得
                EventData baseData = event;
                if(baseData == null) return null;

                // 種別取得
                EventKind kind = EventKind.valueOfSelf(baseData.kind);
                if(kind == null) return null;

                // タイプの補正
                switch (kind) {
                    case EVENT:
                    case TOPIC:
                        kind = EventKind.SCHEDULE;
                        break;
                    default:
                }

                // デフォルトカレンダーの取得
                CalendarId calendarId = GeneralPreferences.getInstance().getPrimaryCalendarId();
                if(calendarId == null) {
                    FragmentActivity activity = self.getActivity();
                    if(activity == null) return null;

                    calendarId = DefaultCalendarHelper.findWritableCalendar(activity, kind);
                }
                if(calendarId == null) return null;
                if(handle.isCancelled()) return null;

                final List<QuatefenContract.EventTag> placesTag = EventDisplayUtils.getEventTags(self.getContext(), baseData);

                // ベースデータ作成
                ViewEvent viewEvent = new ViewEvent();
                viewEvent.copyFromRecordWithTags(baseData, placesTag);
                viewEvent.kind = kind.value();

                // ViewContent複写
                List<QuatefenContract.EventContent> eventContents = EventDisplayUtils.getEventContents(self.getContext(), baseData);
                // Each content item is copied with rowId cleared and a new random contentId.
                // Saving the copy therefore creates new content records instead of pointing at the
                // original's.
                viewEvent.contents = AppUtils.mapInto(eventContents, new ArrayList<ViewContent>(), new Transform<QuatefenContract.EventContent, ViewContent>() {
                    @Override
                    public ViewContent apply(QuatefenContract.EventContent arg) {
                        ViewContent viewContent = new ViewContent();
                        viewContent.loadFromRecord(arg);
                        viewContent.rowId = null;
                        viewContent.contentId = app.util.AppUtils.randomToken();
                        return viewContent;
                    }
                });

                if(handle.isCancelled()) return null;

                // Activity起動
                Intent intent = null;
                Integer requestCode = null;
                FragmentActivity activity = self.getActivity();
                if(activity == null) return null;

                // Records the copy in analytics; any failure here, including a missing calendar,
                // is ignored.
                try {
                    QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(activity, baseData.calendarId);
                    FlurryTracker.getInstance().sendEventWithKeyValues("list_event_copy", new String[][] {{"calendar", calendar.name}});
                } catch (Exception e) {}
                if(handle.isCancelled()) return null;
                switch (kind) {
                    // For a task, the copy's end day, minute and zone are cleared, so the editor
                    // starts without an end. Tasks and schedules use request code 31 and diaries
                    // use 32.
                    case TASK:
                    {
                        //タスク
                        viewEvent.endDay = null;
                        viewEvent.endMin = null;
                        viewEvent.endTz = null;
                        requestCode = 31;
                        intent = new Intent(activity, EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("calendar_id", calendarId);
                        intent.putExtra("arg_event_kind", kind.value());
                        intent.putExtra("arg_event_base", viewEvent);
                        intent.putExtra("mode_info", modeInfo);
                        intent.putExtra("mode_filter", modeFilter);
                        break;
                    }
                    case DIARY:
                    {
                        //日記
                        requestCode = 32;
                        intent = new Intent(activity, EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("calendar_id", calendarId);
                        intent.putExtra("arg_event_kind", kind.value());
                        intent.putExtra("arg_event_base", viewEvent);
                        intent.putExtra("mode_info", modeInfo);
                        intent.putExtra("mode_filter", modeFilter);
                        break;
                    }
                    case SCHEDULE:
                    {
                        //スケジュール
                        requestCode = 31;
                        intent = new Intent(activity, EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("calendar_id", calendarId);
                        intent.putExtra("arg_event_kind", kind.value());
                        intent.putExtra("arg_event_base", viewEvent);
                        intent.putExtra("mode_info", modeInfo);
                        intent.putExtra("mode_filter", modeFilter);
                        break;
                    }
                    default:
                }
                // For kinds handled by default, intent and requestCode both stay null, and the
                // callback treats that as nothing to do.
                return Pair.create(intent, requestCode);
            }
        }).setResultCallback(new WeakAsyncTask.ResultCallback<Pair<Intent, Integer>>() {
            @Override
            public void onResult(Pair<Intent, Integer> args) {
                // Runs with the worker's result. A null pair, or a pair missing either part, means
                // the copy was abandoned. The editor is launched from the host activity, not from
                // the fragment.
                Intent intent = args == null ? null : args.first;
                Integer requestCode = args == null ? null : args.second;
                if(intent == null || requestCode == null) {
                    return;
                }
                // 遅延評価参照取得
                EventDetailFragment self = selfRef.get();
                if(self == null) return;

                Activity activity = self.getActivity();
                if(activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        }).build().execute();
    }

    /**
     * Builds the list as a composite: the detail adapter first, then comments, so the event row
     * always comes before its comments. Both adapter fields are set here and refilled later by
     * refreshAdapter and refreshCommentList.
     */
    private StickyListHeadersAdapter createAdapter() {
        CompositeAdapter adapter = new CompositeAdapter(getActivity());
        detailAdapter = new ListItemAdapter(getActivity());
        detailAdapter.setFragment(this);
        adapter.addAdapter(detailAdapter);

        commentAdapter = new EventCommentAdapter(getActivity());
        commentAdapter.setFragment(this);
        adapter.addAdapter(commentAdapter);
        return adapter;
    }

    /**
     * イベントを読み込む
     * @param eventId　イベントID
     */
    private void loadEvent(long eventId, Long selectedDate) {
        // Only the activity is held weakly; onResult applies the loaded pair to this fragment's
        // fields.
        final Reference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new ParallelAsyncTask<Void, Void, Pair<QuatefenContract.Calendar, EventData>>() {

            // Computed on the background thread and read back in onResult, where it becomes
            // specialEvent.
            private boolean isSpecial;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Pair<QuatefenContract.Calendar, EventData> doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) return null;

                EventDataDao eventDataDao = (EventDataDao) DaoManager.getDao(EventData.class);
                final Uri uri;
                final String selection;
                final String sortOrder;
                final String[] selectionArgs;
                // With a selected date, the query runs over expanded instances in a time window,
                // so the instance on that date can be found. Without a date, or with a negative
                // one, the plain event row is read by _id.
                if(selectedDate != null && selectedDate >= 0) {
                    // The window runs from midnight of the day before the selected date to one
                    // second before midnight after it. For a date on the 10th at 14:30, begin is
                    // the 9th at 00:00:00. End is built from the 11th at 00:00 with second -1,
                    // which is the 10th at 23:59:59 once the negative second is carried.
                    TzDateTime minDate = new TzDateTime();
                    minDate.setMillis(selectedDate == null ? System.currentTimeMillis() : selectedDate);
                    minDate.hour = 0;
                    minDate.minute = 0;
                    minDate.second = 0;
                    minDate.day -= 1;
                    long begin = minDate.computeMillis(true);
                    minDate.day += 2;
                    minDate.second -= 1;
                    long end = minDate.computeMillis(true);
                    uri = eventDataDao.eventInstanceWhenUri(begin, end);
                    selectionArgs = SqlUtils.toStringArgs(eventId);
                    selection = "event_id=?";
                    // Sorting by expansion begin and end makes the earliest matching instance the
                    // one picked.
                    sortOrder = "expand_begin, expand_end";
                } else {
                    uri = eventDataDao.notTimelineUri();
                    selectionArgs = SqlUtils.toStringArgs(eventId);
                    selection = "events._id=?";
                    sortOrder = null;
                }
                TypedCursor<EventData> cursor = null;
                EventData event = null;
                try {
                    cursor = eventDataDao.queryTypedContext(activity, uri,
                            selection, selectionArgs, sortOrder);
                    EventData find;
                    // A row is taken when it has no begin time or its begin equals the selected
                    // date exactly. With no selected date, only rows with a null begin match. The
                    // first match wins and is preloaded while still on the background thread.
                    while(cursor != null && cursor.moveToNext()) {
                        find = cursor.readEntity();
                        if(find.beginMillis == null || find.beginMillis.equals(selectedDate)) {
                            event = find;
                            EventDisplayUtils.preload(activity, event);
                            break;
                        }
                    }
                } finally {
                    // The cursor is closed even when reading throws.
                    if(cursor != null) {
                        cursor.close();
                    }
                }
                QuatefenContract.Calendar calendar = null;
                // Calendar, special-event state and analytics are handled only when an event was
                // found; otherwise the pair carries two nulls. The special check needs a calendar
                // sync id and the CompareUtils condition. Events on selectable calendars also log
                // a detail view to Firebase.
                if(event != null) {
                    CalendarDao calendarDao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
                    calendar = calendarDao.findById(activity, event.calendarId);
                    if(CompareUtils.containsValue("std", new String[]{"std"}) && !TextUtils.isEmpty(event.calendarSyncId)) {
                        isSpecial = EventActionManager.getInstance().isSpecialEvent(event);
                    }
                    if(DefaultCalendarHelper.isSelectableCalendar(calendar)) {
                        // リンクイベント
                        FirebaseTracker.getInstance().sendLogEventWithTwoParams("event_calendar", "pfpubcalendar_event_detail", "calendar_id",  event.calendarSyncId, "event_id",  event.syncId);
                    }
                }
                return new Pair<>(calendar, event);
            }

            @Override
            protected void onResult(Pair<QuatefenContract.Calendar, EventData> result) {
                super.onResult(result);

                // 初期化
                QuatefenContract.Calendar calendar = result == null ? null : result.first;
                EventData event = result == null ? null : result.second;
                // When no event was found and the activity is still alive, the host screen is
                // closed, so nothing is drawn for a deleted or unmatched event.
                if (event == null) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                        return;
                    }
                }

                // buttonVisibility is decided again here because isSpecial is only known after the
                // load.
                specialEvent = isSpecial;
                if (modeInfo != null) {
                    buttonVisibility = View.GONE;
                } else if (isSpecial) {
                    buttonVisibility = View.GONE;
                }

                // setEventData must run first, because updateViews reads the primaryPermissions
                // and this.calendar that it sets.
                setEventData(calendar, event);
                updateViews(calendar, event);
            }
        }.execute();
    }

    /**
     * イベントIDを指定してインスタンスを生成する.
     * @param eventId イベントID
     * @return インスタンス
     */
    public static EventDetailFragment newInstance(long eventId, Long selectedDate, ModeInfo modeInfo, ModeInfo.ModeFilter modeFilter){
        // Optional values are stored only when present, so their absence survives the Bundle. onCreateView
        // tests containsKey and restores null for missing keys.
        final Bundle args = new Bundle();
        args.putLong("id", eventId);
        if(selectedDate != null) {
            args.putLong("selected_date", selectedDate);
        }
        if(modeInfo != null) {
            args.putParcelable("mode_info", modeInfo);
        }
        if(modeFilter != null) {
            args.putParcelable("mode_filter", modeFilter);
        }
        final EventDetailFragment fragment = new EventDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * コメント一覧を更新する
     */
    private void refreshCommentList() {
        // Refreshes only when the list holds the composite adapter from createAdapter, which is
        // tested as a BaseAdapter. Comments are fetched again for the current event and the whole
        // list is redrawn; the event row stays as it is.
        StickyListHeadersAdapter adapter = listView == null ? null : listView.getAdapter();
        if(!(adapter instanceof BaseAdapter)) {
            return;
        }
        if(commentAdapter != null) {
            commentAdapter.refreshEvent(event == null ? null : event.id);
        }
        ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * ビューを更新する
     * @param calendar　カレンダー
     * @param event　イベント
     */
    private void refreshAdapter(QuatefenContract.Calendar calendar, EventData event) {
        // Replaces the single event row with the given event and reloads its comments by id, then
        // redraws the list. Callers must have loaded the event, since its id is read when it is
        // non-null.
        StickyListHeadersAdapter adapter = listView == null ? null : listView.getAdapter();
        if(!(adapter instanceof BaseAdapter)) {
            return;
        }
        if(detailAdapter != null) {
            detailAdapter.clear();
            detailAdapter.addItem(event);
        }
        if(commentAdapter != null) {
            commentAdapter.refreshEvent(event == null ? null : event.id);
        }
        ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * ビューを更新する
     * @param calendar　カレンダー
     * @param event　イベント
     */
    private void updateViews(QuatefenContract.Calendar calendar, EventData event) {

        // 親イベントの編集可否
        if(event.rrulePid!=null && event.syncId!=null) {
            // For an occurrence of a recurring series that has a sync id, the parent row named by
            // rrulePid supplies the secondary permissions, which are used alongside the primary
            // ones.
            QuatefenContract.Event parentEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(getActivity(), event.rrulePid);
            if(parentEvent!=null) {
                this.secondaryPermissions = AppUtils.createEventTask(getActivity(), this.calendar, parentEvent);
            }
        }

        // 編集/削除可能かどうか
        boolean isEditable = this.primaryPermissions!=null && this.primaryPermissions.canEdit() || this.secondaryPermissions!=null && this.secondaryPermissions.canEdit();

        // hasBookmark is true when the event has a recurrence rule. On mode screens that makes the
        // bookmark button INVISIBLE further down.
        boolean hasBookmark = !TextUtils.isEmpty(event.recurrenceRule);

        // Edit, complete and delete are shown when the event is editable and otherwise take
        // buttonVisibility. Later blocks may still change complete and edit.
        editButton.setVisibility(isEditable ? View.VISIBLE : this.buttonVisibility );
        completeButton.setVisibility(isEditable ? View.VISIBLE : this.buttonVisibility );
        deleteButton.setVisibility(isEditable ? View.VISIBLE : this.buttonVisibility );

        copyButton.setVisibility(this.buttonVisibility);
        commentButton.setVisibility(this.buttonVisibility);

        // Commenting needs the primary permission's canComment. Without it, a spacer takes the
        // comment button's place, but only on the ordinary screen with no mode and no special
        // event.
        if(this.primaryPermissions != null && this.primaryPermissions.canComment()) {
            commentButton.setVisibility(View.VISIBLE);
            commentDummy.setVisibility(View.GONE);
        } else {
            commentButton.setVisibility(View.GONE);
            if (specialEvent) {
                commentDummy.setVisibility(View.GONE);
            } else if (modeInfo == null) {
                commentDummy.setVisibility(View.VISIBLE);
            } else {
                commentDummy.setVisibility(View.GONE);
            }
        }

        // 見出し
        if(this.headerTitle != null) {
            // The header shows the calendar name, resolved through ViewCalendar for the main
            // calendar, followed by a provider suffix. For a calendar named Work with provider P,
            // the text is "Work (" + offer label + " : P)". A provider from ThemeSettings wins
            // over the one EventReplaceUtil derives from the event.
            ThemeSettings.Provider offerInfo = calendar == null ? null : ViewCalendar.providerInfoOf(calendar);
            String title = "";
            Context context = headerTitle.getContext();

            if(calendar != null && calendar.isMain != null && calendar.isMain) {
                title = (title == null ? "" : title) + (calendar.name == null ? "" : ViewCalendar.resolveDisplayNameOf(context, calendar));
            } else {
                title = (title == null ? "" : title) + (calendar == null || calendar.name == null ? "" : calendar.name);
            }
            if(offerInfo != null && offerInfo.name != null) {
                // オファー情報が取れた場合は優先的に表示
                title = title + " (" + context.getString(R.string.offer) + " : " + offerInfo.name + ")";

            } else {
                String offer = EventReplaceUtil.getInstance(context).getCalendarProvider(event);
                if(!TextUtils.isEmpty(offer)) {
                    title = title + " (" +  context.getString(R.string.offer) + " : " + offer + ")";
                }
            }

            headerTitle.setText(title);
        }

        if(completeButton != null) {
            Context context = completeButton.getContext();

            // Only schedules and tasks get a completion toggle, and its label names the state it
            // will switch to. Other kinds fall back to buttonVisibility, which overrides the
            // VISIBLE set above even when the event is editable.
            if (EventKind.SCHEDULE.equals(EventKind.valueOfSelf(event.kind)) || EventKind.TASK.equals(EventKind.valueOfSelf(event.kind))) {
                completeButton.setText(context.getString(event.complete ? R.string.uncompleted : R.string.completed));
            } else {
                completeButton.setVisibility(this.buttonVisibility);
            }

            // 完了可能予定の設定が無効の場合
            GeneralPreferences pref = GeneralPreferences.getInstance();
            if (!pref.getBooleanDefault("display_setting_completable_schedule", true)) {
                completeButton.setVisibility(this.buttonVisibility);
            }

        }

        if(copyButton != null) {
            Context context = copyButton.getContext();
            // On mode or special screens without edit rights, copy is relabelled as
            // save-to-calendar. onClick still sends it to copyEvent.
            if(modeInfo != null && !(primaryPermissions != null && primaryPermissions.canEdit() || secondaryPermissions != null && secondaryPermissions.canEdit())) {
                copyButton.setText(R.string.save_to_calendar);
            }else if(specialEvent && !(primaryPermissions != null &&primaryPermissions.canEdit() || secondaryPermissions!=null && secondaryPermissions.canEdit())) {
                copyButton.setText(R.string.save_to_calendar);
            }

            // 読み取り専用のカレンダーの場合は複写不可
            if(calendar != null
                    && (calendar.protectStyle != null && calendar.protectStyle
                    || ViewCalendar.hasCalendarById(context, calendar.type, calendar.syncId)
                    || ViewCalendar.hasCalendarByKey(context, calendar.type, calendar.syncId))) {
                copyButton.setVisibility(View.GONE);

            // 複写は予定/タスクのみ許可
            } else if(EventKind.SCHEDULE.equals(EventKind.valueOfSelf(event.kind)) || EventKind.TASK.equals(EventKind.valueOfSelf(event.kind))){
                copyButton.setVisibility(View.VISIBLE);

            // 上記以外のイベントは複写不可
            }else{
                copyButton.setVisibility(View.GONE);
            }
        }
        if(closeButton != null) {
            Context context = closeButton.getContext();
            // 編集可能な場合は閉じるボタンを表示しない
            if(primaryPermissions != null && primaryPermissions.canEdit()) {
                closeButton.setVisibility(View.GONE);

                // 読み取り専用などの場合は編集の代わりに閉じるを表示する
            } else if(calendar != null
                    && (calendar.protectStyle != null && calendar.protectStyle
                    || ViewCalendar.hasCalendarById(context, calendar.type, calendar.syncId)
                    || ViewCalendar.hasCalendarByKey(context, calendar.type, calendar.syncId)
                    || modeInfo != null
                    || specialEvent
            )) {
                editButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        // The bookmark is offered only on mode screens. It is GONE without a mode and INVISIBLE
        // for recurring events; otherwise it is visible, with a label showing whether the mode
        // already bookmarks this event's sync id.
        if(bookmarkButton != null) {
            if (modeInfo != null) {
                if (!hasBookmark) {
                    bookmarkButton.setVisibility(View.VISIBLE);
                    if (ModeManager.getInstance(getContext()).containsBookmark(modeInfo.id, this.event.syncId)) {
                        bookmarkButton.setText(R.string.bookmark_remove);
                    } else {
                        bookmarkButton.setText(R.string.bookmark_add);
                    }
                } else {
                    bookmarkButton.setVisibility(View.INVISIBLE);
                }
            } else {
                bookmarkButton.setVisibility(View.GONE);
            }
        }

        // The async menu check starts before the list refresh, but its visibility changes and
        // updateButtonLayout reach the UI thread later.
        updateMenuButtons(calendar, event);
        refreshAdapter(calendar, event);
    }

    /**
     * 非同期でメニューの編集可否ボタンを有効/無効にする.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateMenuButtons(final QuatefenContract.Calendar calendar, final EventData event) {
        // メニューの取得
        final Reference<Context> contextRef = new WeakReference<Context>(getContext());
        // Context and fragment are both held weakly; the result is dropped when the fragment or
        // its view is gone.
        final Reference<EventDetailFragment> fragmentRef = new WeakReference<EventDetailFragment>(this);
        AsyncTask<Integer, Void, Map<Integer, Integer>> task = new AsyncTask<Integer, Void, Map<Integer, Integer>>() {

            @Override
            protected Map<Integer, Integer> doInBackground(Integer... params) {
                // Results only ever hold VISIBLE entries. A menu id missing from the map keeps the
                // visibility that updateViews gave it.
                Map<Integer, Integer> results = new HashMap<Integer, Integer>();
                Context context = contextRef.get();
                if(context == null) {
                    return results;
                }

                for(int menuId : params) {
                    switch (menuId) {
                        case R.id.copy:
                            // Copy is reconsidered only for calendars that ViewCalendar knows by
                            // id or key; for any other calendar the id is skipped and nothing
                            // changes.
                            if(calendar == null || (!ViewCalendar.hasCalendarById(context, calendar.type, calendar.syncId)
                                    && !ViewCalendar.hasCalendarByKey(context, calendar.type, calendar.syncId))) {
                                continue;
                            }

                            // The first stray calendar with this sync id decides: any kind other
                            // than WEATHER makes copy visible. A null or empty cursor adds
                            // nothing, and a non-null cursor is always closed.
                            TypedCursor<QuatefenContract.StrayCalendar> strayCalendarList = CalendarQuery.queryStrayCalendarsBySyncId(context, calendar.syncId);
                            if(strayCalendarList != null) {
                                try {
                                    // 天気以外の場合は複写ボタンを表示する
                                    if(strayCalendarList.moveToFirst()
                                            && ContentProviderType.valueOfSelf(strayCalendarList.readEntity().strayKind) != ContentProviderType.WEATHER) {
                                        results.put(menuId, View.VISIBLE);
                                    }
                                } finally {
                                    strayCalendarList.close();
                                }
                            }
                            break;
                        default:
                    }
                }
                return results;
            }

            @Override
            protected void onPostExecute(Map<Integer, Integer> results) {
                super.onPostExecute(results);

                // メニュー制御を行う
                EventDetailFragment fragment = fragmentRef.get();
                if(fragment == null) return;
                View view = fragment.getView();
                if(view == null) return;
                // Applies each computed visibility to the view with that id, then lays the buttons
                // out again so the weights account for the change.
                for(Integer menuId : results.keySet()) {
                    View menu = view.findViewById(menuId);
                    Integer visibility = results.get(menuId);
                    if(menu != null && visibility != null) {
                        menu.setVisibility(visibility);
                    }
                }
                fragment.updateButtonLayout();
            }
        };
        // Only the copy button's id is passed, so the R.id.copy case is the only one that runs.
        task.execute(copyButton.getId());
    }

    /**
     * Stores the loaded pair and derives the primary permissions from calendar and event. If
     * either is null the permissions are cleared, and only the secondary permissions can still
     * grant edit or delete.
     */
    private void setEventData(QuatefenContract.Calendar calendar, EventData event) {
        this.calendar = calendar;
        this.event = event;
        if(this.calendar == null || this.event == null) {
            this.primaryPermissions = null;
        } else {
            this.primaryPermissions = AppUtils.createCalendarTask(getActivity(), this.calendar, this.event);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, matching the containsKey checks in onCreateView.
        if(eventId != null) {
            outState.putLong("id", eventId);
        }
        if(selectedDate != null) {
            outState.putLong("selected_date", selectedDate);
        }
        if(modeInfo != null) {
            outState.putParcelable("mode_info", modeInfo);
        }
        if(modeFilter != null) {
            outState.putParcelable("mode_filter", modeFilter);
        }
        outState.putBoolean("special_event", specialEvent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // eventId was set in onCreateView, which runs before this. Without an id nothing is loaded
        // and the buttons keep their initial state.
        if(eventId != null) {
            loadEvent(eventId, selectedDate);
        }
    }

    /**
     * コメントを削除する
     * @param calendarId　カレンダーID
     * @param eventId　イベントID
     */
    public void deleteComment(final Long calendarId, final Long eventId, final ViewComment comment) {
        new DialogAsyncTask<Void, Void, OperationResult>(getActivity(), this) {

            private void deleteCommentData(final CalendarApiClient client, final IStorageService service, String username, String calId, String eveId, ViewComment comment) throws IOException {
                // Photo files go first: for each QUATEFEN_PHOTO content with a local value, the
                // stored photo uri is deleted. A failed file deletion is only logged in debug
                // builds and does not stop the loop. The comment itself is then deleted by its
                // commentId, and an IOException there makes the whole operation fail.
                ViewComment target = comment.clone();
                if (target.contents != null && !target.contents.isEmpty()) {
                    for (ViewContent content : target.contents) {
                        if (ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(content.type))) {
                            if (!TextUtils.isEmpty(content.localValue)) {
                                QuatefenPhotoItem photo = ContentStorage.loadQuatefenPhotoItem(content.value);
                                try {
                                    if (!TextUtils.isEmpty(photo.uri)) {
                                        // 写真を削除
                                        service.deleteFile(username, photo.uri);
                                    }
                                } catch (Exception e) {
                                    if (BuildConfigReader.debug) {
                                        Log.d(TAG, "Failed to delete comment photos.", e);
                                    }
                                }
                            }
                        }
                    }
                }
                // コメントを削除
                client.deleteComment(calId, eveId, comment.commentId);
            }

            @Override
            protected OperationResult doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                // The storage service comes from the host activity, so a host that does not
                // provide one fails at once.
                if(activity == null || !(activity instanceof StorageServiceProvider)) {
                    return OperationResult.FAILURE;
                }
                IStorageService service = ((StorageServiceProvider)activity).getStorageService();

                // Both ids must resolve to local rows; a null id or a missing row fails before any
                // network access.
                QuatefenContract.Calendar calendar = calendarId == null ? null : DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, calendarId);
                QuatefenContract.Event event = eventId == null ? null : DaoManager.getDao(QuatefenContract.Event.class).findById(activity, eventId);
                if(calendar == null || event == null) {
                    return OperationResult.FAILURE;
                }
                CalendarApiClient client = null;
                try {

                    AccountStore store = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext context = new TokenStoreContext(activity, store);
                    // The request runs as the app's account, unless the calendar has its own sync
                    // account that the credential store knows; then that account is used.
                    String username = QuatefenApplication.getInstance().getAccountName();
                    if(!TextUtils.isEmpty(calendar.syncAccount)
                            && store.findServiceByAccount(calendar.syncAccount) != null) {
                        username = calendar.syncAccount;
                    }
                    client = new CalendarApiClient(context, username);
                    String cid = calendar.syncId;
                    // Without a server calendar id, the calendar is synced and then read again to
                    // pick up the id.
                    if(TextUtils.isEmpty(cid)) {
                        // カレンダーIDが取れない場合は、クラウドと同期して再チャレンジ
                        QuatefenSyncLauncher.syncCalendar(context, calendar.rowId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Calendar modCalendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(activity, calendar.rowId);
                        if(modCalendar != null) {
                            cid = modCalendar.syncId;
                        }
                    }
                    String eid = event.syncId;
                    // The same is done for the event: its upload is awaited with the default read
                    // timeout and the row is read again. If either id is still empty afterwards,
                    // the deletion fails.
                    if(TextUtils.isEmpty(eid)) {
                        // イベントIDが取れない場合は、クラウドと同期して再チャレンジ
                        QuatefenSyncLauncher.uploadEventAndWait(context, event.rowId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Event modEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(activity, event.rowId);
                        if(modEvent != null) {
                            eid = modEvent.syncId;
                        }
                    }
                    if(TextUtils.isEmpty(cid) || TextUtils.isEmpty(eid)) {
                        if(BuildConfigReader.debug) {
                            if(TextUtils.isEmpty(cid)) Log.d(TAG, "calendarId is null.");
                            else Log.d(TAG, "eventId is null.");
                        }
                        return OperationResult.FAILURE;
                    }

                    deleteCommentData(client, service, username, cid, eid, comment);

                    return OperationResult.SUCCESS;

                } catch(Exception e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to upload comment.", e);
                    }
                    return OperationResult.FAILURE;
                } finally {
                    // Once a client was built, its session is cleared on every path. An
                    // IOException while clearing is ignored, so it cannot replace the result.
                    if(client != null) {
                        try {
                            client.clearSession();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(OperationResult operationResult) {
                super.onPostExecute(operationResult);

                // ダイアログ表示
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                if(activity == null || fragment == null) {
                    return;
                }

                // Failure shows an error dialog and success reloads only the comment list. Nothing
                // happens if the activity or fragment is gone.
                if(!OperationResult.SUCCESS.equals(operationResult)) {
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(R.string.comment__error_delete_explanation)
                            .setPositiveButton(R.string.ok)
                    ));
                } else {
                    // 一覧を再読込
                    refreshCommentList();
                }
            }

        }.execute();
    }

    /**
     * イベントを削除する
     * @param repeatType　リピートタイプ
     */
    public void deleteEvent(final RecurringEventOps.RepeatMode repeatType) {
        // Everything the background step needs is captured first: event id, recurrence rule,
        // parent id and selected date. repeatType is null for a single event and the chosen scope
        // for a series. A loaded event is expected, since its calendar sync id is read directly.
        final Long pid = eventId;
        final String gid;
        if(event != null) {
            gid = event.recurrenceRule;
        } else {
            gid = null;
        }
        final Long bid;
        if(event != null) {
            bid = event.rrulePid;
        } else {
            bid = null;
        }
        final Long mdate = this.selectedDate;
        final String selectedCalendarId = event.calendarSyncId;
        final Reference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final Reference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return false;
                }
                try {
                    QuatefenApplication quatefen = (QuatefenApplication) activity.getApplication();
                    // The event is deleted locally first. Only a successful delete, with a
                    // signed-in account and a known calendar sync id, starts a sync of that one
                    // calendar. Any exception counts as failure.
                    boolean result = RecurringEventOps.deleteLocalSchedule(quatefen, pid, gid, bid, mdate, repeatType);
                    if(result) {
                        if (quatefen.hasAccount()) {
                            if(!TextUtils.isEmpty(selectedCalendarId)) {
                                QuatefenSyncLauncher.syncCalendars(quatefen, new ArrayList<SyncCalendarId>(Arrays.asList(SyncCalendarId.ofName(selectedCalendarId))));
                            }
                        }
                    }
                    return result;
                } catch(Exception e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to delete.", e);
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                FragmentActivity activity = activityRef.get();
                // Success sets result 6 so the host learns the event is gone, then closes the
                // screen. Failure shows an error dialog with request 258 if the activity and
                // fragment are still alive.
                if(result != null && result) {
                    if(activity != null) {
                        getActivity().setResult(6);
                        activity.finish();
                    }
                } else {
                    Fragment fragment = fragmentRef.get();
                    if(activity != null && fragment != null) {
                        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 258, new JAlertDialogFragment.Builder()
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_delete_explanation)
                                .setPositiveButton(R.string.ok)
                        ));
                    }
                }
            }
        }.execute();
    }

    /**
     * 完了状態を変更する
     * @param completed　完了フラグ
     * @param repeatType　リピートタイプ
     */
    public void completeEvent(final boolean completed, final RecurringEventOps.RepeatMode repeatType) {
        final Reference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final Reference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        // The event is captured before the task starts, so a reload during the work does not
        // change which record is toggled.
        final EventData data = event;
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                try {

                    // applyEventChange returns an event id on success and null otherwise;
                    // exceptions also become null.
                    Long eventId = RecurringEventOps.applyEventChange(activity.getApplicationContext(), data, completed, repeatType);

                    return eventId;
                } catch(Exception e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to modify complete.", e);
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Long eventId) {
                super.onPostExecute(eventId);
                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if(activity != null && fragment != null) {
                    // A null id shows an error naming the task or the schedule. Otherwise eventId
                    // takes the returned id and the event is reloaded for the same selected date.
                    // Result 5 is set in both cases.
                    if(eventId == null) {
                        String message = activity.getString(R.string.events__error_update_event, EventKind.TASK.equals(EventKind.valueOfSelf(data.kind)) ?
                                activity.getString(R.string.task) :
                                activity.getString(R.string.schedule)
                        );

                        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 261, new JAlertDialogFragment.Builder()
                                .setTitle(R.string.error)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok)
                        ));
                    } else {
                        // 更新して再読込
                        EventDetailFragment.this.eventId = eventId;
                        loadEvent(eventId, EventDetailFragment.this.selectedDate);
                    }
                    getActivity().setResult(5);
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {
            // Request 9 comes from the editor that onClick opens for schedules, events and tasks,
            // and request 10 from the diary editor.
            case 9:
            case 10:
                // 予定/タスク/日記の編集完了
                if (resultCode == 5) {
                    // 更新
                    Long pid = this.eventId;
                    Long date = this.selectedDate;
                    Bundle extras = data == null ? null : data.getExtras();
                    // The editor may report a different id and date. Both must be present as Long
                    // to be used together; otherwise the current pair is reloaded.
                    if(extras != null && extras.get("id") instanceof Long && extras.get("selected_date") instanceof Long) {
                        pid = (Long)extras.get("id");
                        date = (Long)extras.get("selected_date");
                    }
                    loadEvent(pid, date);
                    getActivity().setResult(5);
                } else if (resultCode == 6) {
                    // 削除
                    getActivity().setResult(6);
                    getActivity().finish();
                }
                break;
            case 15:
                // コメントの編集完了
                if(resultCode == Activity.RESULT_OK) {
                    // 成功した場合はリスト更新
                    refreshCommentList();
                }
                break;
            case 31:
                // 複写の完了
                if(resultCode == 4 || resultCode == 5 || resultCode == 6) {
                    getActivity().setResult(resultCode);
                    getActivity().finish();
                }
                break;
            default:
                // 想定外のリクエスト
        }
        // Every result, handled here or not, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no case.
        switch (view == null ? -1 : view.getId()) {
            case R.id.delete:
                // 予定/タスクを削除
                if(event == null) return;
                // A single event gets a yes/no confirmation under request 257. A recurring event
                // gets a list of delete scopes under 259, and onDialogClick turns the chosen index
                // into a RepeatMode.
                if(TextUtils.isEmpty(event.recurrenceRule) ){
                    // 繰り返し予定ではないので削除確認
                    DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 257, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_delete)
                            .setMessage(getString(R.string.confirm_delete_explanation))
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no)
                    ));
                } else {
                    // 繰り返し予定の場合は確認と削除範囲を選択可能
                    final JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 259, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.events__delete_repeat_schedule_title)
                            .setItems(RecurringEventOps.deleteRepeatLabelsDefault(getActivity()))
                    );
                    DialogHelper.showDialog(getActivity(), dialog);
                }
                break;
            case R.id.complete:
                // 完了状態の変更
                if(event == null) return;
                // With the never-ask preference on, a single event toggles at once if permissions
                // allow. Otherwise a confirmation with a never-ask option opens under request 260
                // and names the target state. A series always asks for a scope under 262.
                if(TextUtils.isEmpty(event.recurrenceRule)) {
                    GeneralPreferences preferences = GeneralPreferences.getInstance();
                    if(preferences.getBooleanDefault("event_complete_noask", false)) {
                        if(this.primaryPermissions != null && this.primaryPermissions.canEdit()
                                || this.secondaryPermissions != null && this.secondaryPermissions.canEdit()) {
                            completeEvent(!event.complete, null);
                        }
                    } else {
                        String action = getString(event.complete ? R.string.uncompleted : R.string.completed);
                        // 繰り返し予定ではないので変更確認
                        OptionalAlertDialogFragment dialog = OptionalAlertDialogFragment.newInstance(this, 260, new OptionalAlertDialogFragment.Builder()
                                .setTitle(R.string.confirm)
                                .setMessage(getString(R.string.events__confirm_modify_complete_flg_explanation, action))
                                .setPositiveButton(R.string.yes)
                                .setNegativeButton(R.string.no));
                        DialogHelper.showDialog(getActivity(), dialog);
                    }
                } else {
                    // 繰り返し予定の場合は確認と変更範囲を選択可能
                    String labels[] = RecurringEventOps.modifyRepeatLabelsDefault(getActivity());
                    DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 262, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.events__modify_complete_flg_repeat_schedule_title)
                            .setItems(labels)
                    ));
                }
                break;
            case R.id.copy:
                // 予定を複写
                copyEvent();
                break;
            case R.id.edit:
                // 予定/タスクを編集
                if(event == null) return;
                // Unknown kinds return early. The kind's value travels to the editor as
                // arg_event_kind.
                EventKind kind = EventKind.valueOfSelf(event.kind);
                if(kind == null) return;
                Activity activity;
                Intent intent;
                switch(kind) {
                    // Schedules, events and tasks open the editor with request 9 and the selected
                    // date. Diaries use request 10 without a date. Both request codes return to
                    // onActivityResult.
                    case SCHEDULE:
                    case EVENT:
                    case TASK:
                        activity = getActivity();
                        intent = new Intent(activity, EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("id", event.id.longValue());
                        intent.putExtra("arg_event_kind", kind.value());
                        intent.putExtra("selected_date", this.selectedDate);
                        intent.putExtra("mode_info", modeInfo);
                        intent.putExtra("mode_filter", modeFilter);
                        startActivityForResult(intent, 9);
                        break;
                    case DIARY:
                        activity = getActivity();
                        intent = new Intent(activity, EventEditActivity.class);
                        intent.putExtra("service_type", "quatefen");
                        intent.putExtra("id", event.id.longValue());
                        intent.putExtra("arg_event_kind", kind.value());
                        intent.putExtra("mode_info", modeInfo);
                        intent.putExtra("mode_filter", modeFilter);
                        startActivityForResult(intent, 10);
                        break;
                    default:
                        // 他の場合は編集を許可しない
                }
                break;
            case R.id.comment:
                // コメントの編集
                if(this.calendar == null) return;
                if(this.event == null) return;
                // アカウント未接続時はクラウド設定画面へ遷移する
                if(!QuatefenApplication.getInstance().hasAccount()) {
                    intent = new Intent(getActivity(), CloudSettingActivity.class);
                    startActivityForResult(intent, 11);
                    break;
                }
                intent = new Intent(getActivity(), CommentEditActivity.class);
                intent.putExtra("calendar_id", this.calendar.rowId);
                intent.putExtra("event_id", this.event.id);
                // The event's sync account is passed to the comment editor only when it is not
                // empty.
                if(!TextUtils.isEmpty(this.event.syncAccount)) {
                    intent.putExtra("account_id", this.event.syncAccount);
                }
                startActivityForResult(intent, 15);

                break;
            case R.id.close:
                // 画面を閉じる
                activity = getActivity();
                if(activity != null) {
                    activity.finish();
                }
                break;
            case R.id.bookmark:
                // ブックマークに追加/削除
                if(modeInfo == null || TextUtils.isEmpty(modeInfo.id)) {
                    return;
                }
                toggleBookmark();

                break;
            default:
                // 他のタップは処理しない
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only comment rows react; the event row is ignored. The user needs edit or delete rights
        // for the comment author's account and a connected account.
        Object item = parent.getItemAtPosition(position);
        if(item instanceof ViewComment) {
            if(this.calendar == null) return;
            if(this.event == null) return;
            CalendarPermission perm = this.primaryPermissions;
            ViewComment comment = (ViewComment) item;
            ViewComment.User user = comment.user;
            if(perm != null && user != null && (perm.canEditComment(user.account)||perm.canDeleteComment(user.account))) {

                if(!QuatefenApplication.getInstance().hasAccount()) {
                    // アカウント未接続の場合は処理しない
                    return;
                }

                final Intent intent;
                // Editing takes precedence: when both are allowed the editor opens with the
                // comment. Deletion is offered directly only when editing is not allowed.
                if(perm.canEditComment(user.account)) {
                    // 所有者のコメントの場合は編集可能
                    intent = new Intent(getActivity(), CommentEditActivity.class);
                    intent.putExtra("calendar_id", this.calendar.rowId);
                    intent.putExtra("event_id", this.event.id);
                    if (!TextUtils.isEmpty(this.event.syncAccount)) {
                        intent.putExtra("account_id", this.event.syncAccount);
                    }
                    intent.putExtra("comment", comment);
                    startActivityForResult(intent, 15);
                } else if(perm.canDeleteComment(user.account)) {

                    // The confirmation text is the comment's date and local time, an author line,
                    // a blank gap, then the delete question. For a comment at 14:05, the minute of
                    // day passed to formatResolvedTime is 14*60+5 = 845. The device's 24-hour
                    // setting picks HOUR_36 or HOUR_12.
                    StringBuilder messageBuilder = new StringBuilder();
                    ViewComment.Datetime datetime = comment.date;
                    Long date = datetime==null ? null : datetime.toMillis();
                    TzDateTime dateTime = new TzDateTime();
                    dateTime.setMillis(date);
                    String time = DateTimeUtil.formatResolvedTime(dateTime, dateTime.hour*60+dateTime.minute, dateTime.zoneId, TzDateTime.getSystemZoneId());
                    time = DateTimeUtil.formatTimeString(getActivity(), time, (DateFormat.is24HourFormat(getActivity()) ? ClockFormat.HOUR_36 : ClockFormat.HOUR_12));

                    String period = DateTimeUtil.formatShortDate(getActivity(), date) + " " + time + "\n";
                    // 日時
                    messageBuilder.append(period);
                    // 所有者名
                    if(!TextUtils.isEmpty(user.authnId) || !TextUtils.isEmpty(user.name)) {
                        messageBuilder.append((TextUtils.isEmpty(user.name) ? "" : user.name)
                                + (!TextUtils.isEmpty(user.authnId) ? "(" + user.authnId + ")" : "") + "\n");
                    }
                    if(messageBuilder.length() > 0) {
                        messageBuilder.append("\n\n");
                    }
                    messageBuilder.append(getString(R.string.confirm_delete_explanation));
                    // The comment travels in the dialog's data bundle and comes back in
                    // onDialogClick under request 263.
                    Bundle extras = new Bundle();
                    extras.putParcelable("arg_target_comment", comment);
                    DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 263, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_delete)
                            .setMessage(messageBuilder.toString())
                            .setPositiveButton(R.string.ok)
                            .setNegativeButton(R.string.cancel)
                            .setData(extras)
                    ));
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // オブザーバ
        if(linkObserver == null) {
            linkObserver = new LinkObserver(this);
            EventListManager.getInstance().registerObserver(linkObserver);
        }

        final View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
        final Bundle arguments = getArguments();

        // タイムゾーンを現在値に更新
        TzDateTime now = new TzDateTime();
        now.changeZone(TzDateTime.getSystemZoneId());
        headerTitle = (JTextView) view.findViewById(R.id.header_title);
        listView = (JStickyHeaderListView) view.findViewById(R.id.list);
        deleteButton = (JButton) view.findViewById(R.id.delete);
        completeButton = (JButton) view.findViewById(R.id.complete);
        copyButton = (JButton) view.findViewById(R.id.copy);
        editButton = (JButton) view.findViewById(R.id.edit);
        commentButton = (JButton) view.findViewById(R.id.comment);
        closeButton = (JButton) view.findViewById(R.id.close);
        commentDummy = view.findViewById(R.id.comment_dummy);

        bookmarkButton = (JButton) view.findViewById(R.id.bookmark);

        listView.setAdapter(this.createAdapter());
        listView.setOnItemClickListener(this);

        // State is reset on every view creation, then restored from saved state if there is any,
        // otherwise from the arguments. A missing key yields null, matching how newInstance and
        // onSaveInstanceState write only present values.
        eventId = null;
        selectedDate = null;
        calendar = null;
        event = null;
        if(savedInstanceState != null) {
            eventId = savedInstanceState.containsKey("id") ? savedInstanceState.getLong("id") : null;
            selectedDate = savedInstanceState.containsKey("selected_date") ? savedInstanceState.getLong("selected_date") : null;
            modeInfo = savedInstanceState.containsKey("mode_info") ? (ModeInfo) savedInstanceState.getParcelable("mode_info") : null;
            modeFilter = savedInstanceState.containsKey("mode_filter") ? (ModeInfo.ModeFilter) savedInstanceState.getParcelable("mode_filter") : null;
        } else if(arguments != null) {
            eventId = arguments.containsKey("id") ? arguments.getLong("id") : null;
            selectedDate = arguments.containsKey("selected_date") ? arguments.getLong("selected_date") : null;
            modeInfo = arguments.containsKey("mode_info") ? (ModeInfo) arguments.getParcelable("mode_info") : null;
            modeFilter = arguments.containsKey("mode_filter") ? (ModeInfo.ModeFilter) arguments.getParcelable("mode_filter") : null;
        }

        // These are the initial visibilities before loading. Mode or special screens collapse the
        // ordinary buttons, and close and bookmark start GONE until updateViews decides.
        if (modeInfo != null) {
            buttonVisibility = View.GONE;
        } else if (specialEvent) {
            buttonVisibility = View.GONE;
        }

        deleteButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);

        deleteButton.setVisibility(buttonVisibility);
        completeButton.setVisibility(buttonVisibility);
        copyButton.setVisibility(buttonVisibility);
        editButton.setVisibility(buttonVisibility);
        commentButton.setVisibility(buttonVisibility);

        closeButton.setVisibility(View.GONE);
        bookmarkButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        // オブザーバ（WebLink）
        if(linkObserver != null) {
            // Unregistering stops the manager from notifying a fragment whose views are gone.
            // Clearing the field lets the next onCreateView register again.
            EventListManager.getInstance().unregisterObserver(linkObserver);
            linkObserver = null;
        }
        super.onDestroyView();
    }

    /**
     * イベント系オブザーバ
     *
     */
    private static class LinkObserver extends EventListenerAdapter{

        /**
         * Weak reference, so the observer held by EventListManager does not keep the fragment
         * alive. Notifications that arrive after the fragment is gone are ignored.
         */
        private final Reference<EventDetailFragment> fragmentRef;
        private LinkObserver(EventDetailFragment fragment) {
            this.fragmentRef = new WeakReference<EventDetailFragment>(fragment);
        }

        public EventDetailFragment getFragment() {
            return fragmentRef.get();
        }

        /**
         * Logs an opened link with the event's calendar sync id, event sync id and the link's url.
         */
        private void logLink(EventData event, WeblinkItem item) {
            FirebaseTracker.newEvent("pfpubcalendar_event_link")
                    .putParam("category", "event_calendar")
                    .putParam("calendar_id", event.calendarSyncId)
                    .putParam("event_id", event.syncId)
                    .putParam("url", item.url)
                    .send();
        }

        @Override
        public void onEventContent(EventData event, QuatefenContract.EventContent eventContent, WeblinkItem item) {
            EventDetailFragment fragment = getFragment();
            if(fragment == null) {
                return;
            }
            // Only links in events on selectable calendars are logged, matching the detail-view
            // log in loadEvent.
            if(DefaultCalendarHelper.isSelectableCalendar(fragment.calendar)) {
                // リンクイベント
                logLink(event, item);
            }
        }
    }

    @Override
    public void onDialogClick(int requestCode, Bundle args, DialogInterface dialog, int which) {
        // Each confirmed action checks the current permissions again before acting, so a dialog
        // answered after the permissions were cleared does nothing.
        switch (requestCode) {
            case 257:
                // 予定削除
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if (this.primaryPermissions != null && this.primaryPermissions.canDelete()
                            || this.secondaryPermissions != null && this.secondaryPermissions.canDelete()) {
                        deleteEvent(null);
                    }
                }
                break;

            case 259:
                // 繰り返し予定削除
                dialog.dismiss();
                if(this.primaryPermissions !=null && this.primaryPermissions.canDelete()
                        || this.secondaryPermissions!=null && this.secondaryPermissions.canDelete()) {
                    deleteEvent(RecurringEventOps.RepeatMode.valueOfSelf(which));
                }
                break;
            case 260:
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // 完了変更
                    if (this.primaryPermissions != null && this.primaryPermissions.canEdit()
                            || this.secondaryPermissions != null && this.secondaryPermissions.canEdit()) {
                        completeEvent(!event.complete, null);
                    }
                }
                break;
            case 262:
                // 繰り返し予定完了変更
                dialog.dismiss();
                if(this.primaryPermissions !=null && this.primaryPermissions.canEdit()
                        || this.secondaryPermissions!=null && this.secondaryPermissions.canEdit()) {
                    RecurringEventOps.RepeatMode repeatType = RecurringEventOps.RepeatMode.valueOfSelf(which);
                    completeEvent(!event.complete, repeatType);
                }
                break;
            case 263:
                // コメント削除
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // The comment comes back from the dialog's bundle; the event's calendar id and
                    // id tell deleteComment where it lives.
                    ViewComment comment = ((ViewComment)args.getParcelable("arg_target_comment"));
                    deleteComment(event.calendarId, event.id, comment);
                }
            default:
                break;
        }

    }

    @Override
    public void onDialogCancelled(int requestCode, Bundle args, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismissed(int requestCode, Bundle args, DialogInterface dialog) {
    }

    @Override
    public boolean isNeverAsk(int requestCode, Bundle args) {
        // Shares the event_complete_noask preference with onClick. The dialog's checkbox is read
        // from it here and written back in onNeverAskChanged, so ticking it makes later
        // single-event toggles skip the dialog.
        switch(requestCode) {
            case 260:
                GeneralPreferences preferences = GeneralPreferences.getInstance();
                return preferences.getBooleanDefault("event_complete_noask", false);
            default:
                return false;
        }
    }

    @Override
    public void onNeverAskChanged(int requestCode, Bundle args, boolean neverAsk) {
        switch(requestCode) {
            case 260:
                GeneralPreferences preferences = GeneralPreferences.getInstance();
                // Stores the never-ask choice of the completion dialog; other dialogs keep no such
                // setting.
                preferences.putBooleanDefault("event_complete_noask", neverAsk);
                break;
            default:
                break;
        }
    }
}
