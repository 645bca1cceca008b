/*
 * Base list adapter for event list screens that turns list and refresh callbacks into screen
 * transitions started from the attached Fragment. setFragment must be called first: every handler
 * that navigates reads the fragment and its activity and does nothing when either is null.
 * onViewReady stores the content view. getPlaceholderView attaches a placeholder to that view's
 * parent, and the two scroll helpers act on the content view. Subclasses supply the placeholder by
 * overriding createPlaceholderView, which returns null here.
 */
package app.recommend;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.TimeviewEventListActivity;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.init.DisplaySettingActivity;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import app.analytics.FlurryTracker;
import app.astro.DialogHelper;
import app.calendar.query.CalendarQuery;
import app.agenda.event.EventBase;
import app.event.recur.EventData;
import app.listing.CompositeAdapter;
import app.paging2.ViewCallback;
import app.paging2.ItemActionCallback;
import app.paging2.ListItemCallback;
import app.paging2.CalendarChangeListener;
import app.paging2.ColorCallback;
import app.paging2.RefreshCallback;
import app.paging2.ProgressCallback;
import agreement.DefaultCalendarHelper;
import agreement.ListViews;
import app.action.ActionRequest;
import calendar.model.EventKind;
import calendar.model.EventSource;
import app.util.TzDateTime;
import db.CalendarSystem;
import types.ItemFilter;

/**
 * イベントリスト画面アダプタの抽象クラス.
 */
abstract public class AbstractEventListView extends CompositeAdapter
        implements ViewCallback, ItemActionCallback, ListItemCallback, CalendarChangeListener, ColorCallback, RefreshCallback, ProgressCallback {

    /** イベント一覧を表示するFragment. */
    private Fragment fragment = null;
    /** イベント一覧のコンテントビュー. */
    private View contentView = null;
    /** プレースホルダビュー. */
    private View placeholderView = null;

    public AbstractEventListView(Context context) {
        super(context);
    }

    /**
     * イベント詳細画面へ遷移するためのインテントを生成する.
     * @param adapter 本アダプタ
     * @param id イベントID
     * @param type イベントタイプ
     * @param selectedTime 選択日時
     * @param activity アクティビティ
     * @return イベント詳細画面へ遷移するためのインテント
     */
    protected Intent createEventDetailIntent(ListAdapter adapter, long id, String type, Long selectedTime, FragmentActivity activity) {
        // The type and id are always added as extras, but selected_date is added only when a time
        // is given, so otherwise the detail screen receives no such extra.
        Intent intent = new Intent(activity, EventDetailActivity.class);
        intent.putExtra("service_type", type);
        intent.putExtra("id", id);
        if (selectedTime != null) {
            intent.putExtra("selected_date", selectedTime);
        }
        return intent;
    }

    /**
     * プレースホルダビューを取得する.
     * @return プレースホルダビュー
     */
    public View getPlaceholderView() {
        // Returns null until onViewReady has stored a content view, because there is no parent to
        // attach the placeholder to before then.
        View contentView = getContentView();
        if (contentView == null) {
            return null;
        }
        // The placeholder is added to the content view's own parent, not to the content view
        // itself.
        ViewGroup parent = (ViewGroup)contentView.getParent();
        // The placeholder is created once and cached until removePlaceholderView or onViewReady
        // clears it; while createPlaceholderView returns null, nothing is cached and creation is
        // tried again on every call.
        if (this.placeholderView == null) {
            this.placeholderView = createPlaceholderView(getInflater(), parent);
            // A view that the inflater already attached is not added again, because adding a child
            // that already has a parent throws.
            if (this.placeholderView != null && this.placeholderView.getParent() == null) {
                parent.addView(this.placeholderView);
            }
        }
        return this.placeholderView;
    }

    /**
     * プレースホルダビューを除去する.
     */
    public void removePlaceholderView() {
        // The view is detached before the reference is dropped, so the next getPlaceholderView
        // builds and attaches a fresh one; the call does nothing when no placeholder exists.
        if (this.placeholderView != null) {
            ViewGroup parent = (ViewGroup)this.placeholderView.getParent();
            if (parent != null) {
                parent.removeView(this.placeholderView);
            }
            this.placeholderView = null;
        }
    }

    @Override
    public void onRefreshStart() {
        Fragment fragment = getFragment();
        // The activity is looked up only when a fragment is set, and the settings screen opens
        // only when the fragment is attached to an activity.
        FragmentActivity activity = (fragment == null? null : fragment.getActivity());
        if (fragment != null && activity != null) {
            Intent intent = new Intent(activity, DisplaySettingActivity.class);
            fragment.startActivityForResult(intent, 30);
        }
    }

    @Override
    public void onViewReady(View contentView) {
        // Any placeholder from the earlier content view is detached and forgotten first, so the
        // next getPlaceholderView attaches a new one under the new view's parent.
        if (this.placeholderView != null) {
            ViewGroup parent = (ViewGroup)this.placeholderView.getParent();
            if (parent != null) {
                parent.removeView(this.placeholderView);
            }
            this.placeholderView = null;
        }
        this.contentView = contentView;
    }

    @Override
    public void onItemSelected(ListAdapter adapter, int position, EventKind kind) {
        Fragment fragment = getFragment();
        FragmentActivity activity = (fragment == null? null : fragment.getActivity());
        if (fragment != null && activity != null) {
            // 書き込み可能なカレンダーがなければダイアログを表示
            CalendarId calendarId = DefaultCalendarHelper.findWritableCalendar(activity, kind);
            // A calendar whose number is null cannot be stored on the new event, so it is handled
            // the same as having no writable calendar, and the error dialog is shown.
            if (calendarId == null || calendarId.number == null) {
                DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1,
                        new JAlertDialogFragment.Builder()
                        .setTitle(R.string.permissions__error_title)
                        .setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
                        .setPositiveButton(R.string.ok)));
                return;
            }
            // イベント編集画面へ遷移
            Intent intent = new Intent(activity, EventEditActivity.class);
            ViewEvent event = new ViewEvent();
            event.calendarId = calendarId.number;
            event.kind = kind.value();
            // For every kind except tasks, the list position is stored as the begin day; tasks are
            // created with no begin day.
            if (!EventKind.TASK.equals(kind)) {
                // タスク以外には日付をセットする
                event.beginDay = position;
            }
            // The status, source type and begin time zone are filled from fixed values and the
            // device's zone, so the edit screen opens with a complete new event.
            event.eventStatus = CalendarSystem.GREGORIAN.value();
            event.type = EventSource.QUATEFEN_EVENTS.value();
            event.beginTz = TzDateTime.getSystemZoneId();
            intent.putExtra("calendar_id", calendarId);
            intent.putExtra("arg_event_base", event);
            intent.putExtra("arg_event_kind", kind.value());
            fragment.startActivityForResult(intent, 4);
        }
    }

    @Override
    public void onItemClicked(int position, EventKind kind) {
        // 何もしない
    }

    @Override
    public void onItemAdded(long id, String eventId, Long originalAllDay, Long originalId, EventData data) {
        // 何もしない
    }

    @Override
    public void onColorPicked(EventBase event) {
        // 何もしない
    }

    @Override
    public void onCalendarChanged(CalendarId calendarId) {
        Fragment fragment = getFragment();
        FragmentActivity activity = (fragment == null? null : fragment.getActivity());
        // Only a fragment that implements RefillEventListener is asked to show the chosen
        // calendar's event list; with any other fragment the change is ignored.
        if (fragment != null && activity != null && fragment instanceof ActionRequest.RefillEventListener) {
            ((ActionRequest.RefillEventListener)fragment).onActionEvent(
                    new ActionRequest(ActionRequest.RefillAction.SHOW_CALENDAR_EVENT_LIST, calendarId));
        }
    }

    @Override
    public void onItemEdited(ListAdapter adapter, long id, String eventId, Long originalAllDay, Long originalId, EventData data) {
        Fragment fragment = getFragment();
        FragmentActivity activity = (fragment == null? null : fragment.getActivity());
        if (fragment != null && activity != null) {
            // Any exception from the calendar lookup or the tracking call is swallowed, for
            // example a null data or no matching calendar, so the detail screen still opens.
            try {
                QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(getFragment().getContext(), data.calendarId);
                FlurryTracker.getInstance().sendEventWithKeyValues("list_event_detail", new String[][] {
                        {"calendar", calendar.name}
                });
            } catch (Exception e) {
                // 何もしない
            }
            // The eventId is passed on as the service type and originalAllDay as the selected
            // time, so the detail screen reads them under those keys.
            fragment.startActivityForResult(createEventDetailIntent(adapter, id, eventId, originalAllDay, activity), 19);
        }
    }

    @Override
    public void onRefreshEnd() {
        Fragment fragment = getFragment();
        FragmentActivity activity = (fragment == null? null : fragment.getActivity());
        if (fragment != null && activity != null) {
            // Opens the timeview list filtered to important items; onProgressEnd opens the same
            // screen filtered to tasks with the same request code.
            Intent intent = new Intent(getContext(), TimeviewEventListActivity.class);
            intent.putExtra("arg_event_list_type", ItemFilter.IMPORTANT.value());
            fragment.startActivityForResult(intent, 19);
        }
    }

    @Override
    public void onProgressEnd() {
        Fragment fragment = getFragment();
        FragmentActivity activity = (fragment == null? null : fragment.getActivity());
        if (fragment != null && activity != null) {
            Intent intent = new Intent(getContext(), TimeviewEventListActivity.class);
            intent.putExtra("arg_event_list_type", ItemFilter.TASK.value());
            fragment.startActivityForResult(intent, 19);
        }
    }

    /**
     * Fragmentオブジェクトを取得する.
     * @return {@link Fragment}オブジェクト
     */
    public final Fragment getFragment() {
        return fragment;
    }

    /**
     * Fragmentオブジェクトを設定する.
     * @param fragment {@link Fragment}オブジェクト
     */
    public void setFragment(Fragment fragment) {
        // Setting null makes every navigation callback do nothing.
        this.fragment = fragment;
    }

    /**
     * コンテントビューを取得する.
     * @return コンテントビュー
     */
    public final View getContentView() {
        // Null until onViewReady has run.
        return contentView;
    }

    /**
     * プレースホルダビューを生成する.
     * @param passedInflater ビュー生成用インフレータ
     * @param parent プレースホルダビュー設置位置親ビュー
     * @return プレースホルダビュー
     */
    protected View createPlaceholderView(LayoutInflater passedInflater, ViewGroup parent) {
        // Returning null means no placeholder is shown; subclasses override this to inflate one
        // for the given parent.
        return null;
    }

    /**
     * コンテントビューの選択位置を設定する.
     * @param position リストの選択位置
     */
    protected void applyDisplayOption(int position) {
        try {
            // Any exception from the helper is swallowed, so a failed selection leaves the list as
            // it is and never reaches the caller.
            ListViews.setSelection(getContentView(), position);
        } catch (Exception e) {
            // 何もしない
        }
    }

    /**
     * コンテントビューを指定位置までスクロールする.
     * @param position リストの選択位置
     */
    protected void clearDisplayOption(int position) {
        try {
            // Failures are ignored in the same way as in applyDisplayOption.
            ListViews.smoothScrollToPosition(getContentView(), position);
        } catch (Exception e) {
            // 何もしない
        }
    }
}
