/*
 * Shared base for calendar-mode screens. It routes action requests from the calendar views to
 * dialogs, the event editors, calendar creation and manual sync, and refreshes the screen when
 * those activities return results. Between onResume and onPause a receiver turns the sync start
 * and finish broadcasts into onSyncEvent calls, which keep the syncing flag and toggle emphasis on
 * a timeview refill. New events go through openEventEditor, which picks a writable calendar for
 * the kind and then chooses NewEditActivity or EventEditActivity; every editor launch there uses
 * request code 4. The kind-choice dialog uses request code 257, and its selection returns through
 * onDialogClick to onNewEventChoice.
 */
package com.quatefen.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.account.entity.AccountData;
import agenda.refill.ModeTimeviewRefillFragment;
import agreement.AppUtils;
import agreement.DefaultCalendarHelper;
import agreement.Transform;
import app.analytics.EntryType;
import app.analytics.FlurryTracker;
import app.astro.DialogHelper;
import app.base.RefillBaseFragment;
import app.calendar.view.CalendarDelegate;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.dialog.FontDownloadFragment;
import app.dialog.SettingsFragment;
import app.prefs.GeneralPreferences;
import app.action.ActionRequest;
import bus.SyncEvent;
import calendar.model.EventKind;
import calendar.model.EventSource;
import calendarsync.CalendarEventUtils;
import app.util.BuildConfigReader;
import app.util.TzDateTime;
import com.quatefen.agenda.R;
import com.quatefen.open.calendars.CalendarEditActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_sync.data.SyncCalendarId;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import db.CalendarSystem;

import java.util.ArrayList;

/**
 * カレンダーモードの画面共通処理定義Fragment
 */
public abstract class AbstractCalendarFragment extends RefillBaseFragment
    implements ActionRequest.RefillEventListener, JAlertDialogFragment.ClickListener, SyncEvent.SyncListener {

    /**
     * True between a START_SYNC and the next FINISH_SYNC seen by onSyncEvent; startManualSync
     * reads it through isSyncing to detect a request that overlaps a running sync.
     */
    private boolean syncing = false;

    /**
     * Hands the sync service's start and finish broadcasts to onSyncEvent while the fragment is
     * resumed: onPause clears its refill's lists (RefillBaseFragment), which the sync's emphasis
     * updates.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the start and finish actions, so any action other than the
            // start one is treated as FINISH_SYNC.
            onSyncEvent(new SyncEvent("com.quatefen.open.action.NOTICE_START_SYNC".equals(intent.getAction())
                    ? SyncEvent.Type.START_SYNC : SyncEvent.Type.FINISH_SYNC));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.quatefen.open.action.NOTICE_START_SYNC");
        filter.addAction("com.quatefen.open.action.NOTICE_FINISH_SYNC");
        // Must stay paired with the unregister in onPause; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause so no sync broadcast reaches this fragment once pausing
        // has begun.
        getActivity().unregisterReceiver(syncReceiver);
        super.onPause();
    }

    @Override
    public void onSyncEvent(SyncEvent event) {
        // Only a ModeTimeviewRefillFragment refill gets emphasis; for any other refill only the
        // flag changes.
        switch(event.getType()) {
            case START_SYNC:
                syncing = true;
                CalendarDelegate calendar = getRefill();
                if(calendar instanceof ModeTimeviewRefillFragment) {
                    ((ModeTimeviewRefillFragment) calendar).setEmphasized(true);
                }
                break;
            case FINISH_SYNC:
                syncing = false;
                calendar = getRefill();
                if(calendar instanceof ModeTimeviewRefillFragment) {
                    ((ModeTimeviewRefillFragment) calendar).setEmphasized(false);
                }
                break;
        }
    }

    @Override
    public void onActionEvent(ActionRequest event) {
        switch(event.getAction()) {
            case SHOW_FONTDOWNLOAD:
                // When the network check fails, the method returns without opening the font
                // download dialog.
                if(!AppUtils.checkNetworkOrShowError(getActivity())) {
                    return;
                }
                FontDownloadFragment fragment = FontDownloadFragment.newInstance(this);
                DialogHelper.showDialog(getActivity(), fragment);
                break;
            case SHOW_CREATE_CALENDAR:
                Intent intent = new Intent(getActivity(), CalendarEditActivity.class);
                // Request code 7 is handled in onActivityResult, which rebuilds the side menu only
                // when the result code is 4.
                startActivityForResult(intent, 7);
                break;
            case ADD_NEW_EVENT:
                openNewEvent();
                break;
            case CHOICE_NEW_EVENT:
                showNewEventChoice();
                break;
            case START_MANUAL_SYNC:
                startManualSync();
                break;
            case SHOW_SETTING_DIALOG:
                showSettingsDialog();
                break;
        // Any other action is ignored; debug builds also log its name.
        default:
            if(BuildConfigReader.DEBUG) {
                Log.d(this.getClass().getSimpleName(), "Untreated actions. (" + event.getAction() + ")");
            }
        }
    }

    /**
     * Chooses the editor for a new event. No writable calendar gives an error dialog; a Google
     * calendar or a null kind opens NewEditActivity with only the begin time and calendar; base
     * with a non-diary kind opens NewEditActivity and adds a kind extra for tasks; everything else
     * opens EventEditActivity with a prefilled ViewEvent. For example, openNewEvent passes (null,
     * true) and reaches NewEditActivity, while onNewEventChoice always passes base false, so a
     * diary on a non-Google calendar reaches EventEditActivity.
     */
    protected void openEventEditor(EventKind kind, boolean base) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // A null kind looks up a calendar writable for SCHEDULE events.
        CalendarId calendarId = DefaultCalendarHelper.findWritableCalendar(activity, kind == null ? EventKind.SCHEDULE : kind);
        // cn is null both when no calendar was found and when the found calendar has no number;
        // either case shows the error dialog.
        Long cn = calendarId == null ? null : calendarId.number;
        if(cn == null) {
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                    .setTitle(R.string.permissions__error_title)
                    .setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
                    .setPositiveButton(R.string.ok);
            // Request code -1 is not handled by onDialogClick, so clicking OK only closes the
            // dialog.
            DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(this, -1, builder));
        } else {
            // A Google calendar always gets NewEditActivity with no kind extra, whatever kind was
            // requested.
            if(CalendarEventUtils.isGoogleCalendar(calendarId)) {
                Intent intent = new Intent(activity, NewEditActivity.class);
                Integer selectedTime = this.getSelectedDate();
                // The begin extra is added only when a date is selected; otherwise the editor
                // receives no start time.
                if (selectedTime != null) {
                    TzDateTime tzd = new TzDateTime();
                    tzd.setTimeOfDay(selectedTime);
                    intent.putExtra("begin", tzd.getMillis(false));
                }

                intent.putExtra("calendar_id", calendarId);
                startActivityForResult(intent, 4);
            } else if(kind == null) {
                Intent intent;
                intent = new Intent(activity, NewEditActivity.class);
                Integer selectedTime = this.getSelectedDate();
                if (selectedTime != null) {
                    TzDateTime tzd = new TzDateTime();
                    tzd.setTimeOfDay(selectedTime);
                    intent.putExtra("begin", tzd.getMillis(false));
                }

                intent.putExtra("calendar_id", calendarId);
                startActivityForResult(intent, 4);
            } else if(base && !EventKind.DIARY.equals(kind)) {
                Intent intent;
                intent = new Intent(activity, NewEditActivity.class);
                Integer selectedTime = this.getSelectedDate();
                if (selectedTime != null) {
                    TzDateTime tzd = new TzDateTime();
                    tzd.setTimeOfDay(selectedTime);
                    intent.putExtra("begin", tzd.getMillis(false));
                }

                // Only TASK adds the kind extra; SCHEDULE and other non-diary kinds are sent
                // without it.
                if(EventKind.TASK.equals(kind)) {
                    intent.putExtra("arg_event_kind", EventKind.TASK.value());
                }
                intent.putExtra("calendar_id", calendarId);
                startActivityForResult(intent, 4);
            } else {
                Intent intent = new Intent(activity, EventEditActivity.class);
                Integer selectedTime = this.getSelectedDate();
                TzDateTime selected = new TzDateTime();
                // Unlike the NewEditActivity branches, this one falls back to the current time
                // when no date is selected, because the base event always needs a start.
                if (selectedTime != null) {
                    selected.setTimeOfDay(selectedTime);
                } else {
                    selected.setNow();
                }
                ViewEvent baseEvent = new ViewEvent();
                baseEvent.calendarId = calendarId.number;
                // kind cannot be null here, because the kind == null branch comes earlier.
                baseEvent.kind = kind.value();

                // Tasks get no beginDay; every other kind gets the Julian day of the selected time
                // in its own UTC offset.
                if(!EventKind.TASK.equals(kind)) {
                    baseEvent.beginDay = TzDateTime.getJulianDayWithOffset(selected.getMillis(false), selected.utcOffset);
                }

                baseEvent.eventStatus = CalendarSystem.GREGORIAN.value();
                baseEvent.type = EventSource.QUATEFEN_EVENTS.value();
                baseEvent.beginTz = TzDateTime.getSystemZoneId();
                intent.putExtra("calendar_id", calendarId);
                intent.putExtra("arg_event_base", baseEvent);
                intent.putExtra("arg_event_kind", kind.value());
                startActivityForResult(intent, 4);
            }
        }
    }
    /**
     * Maps each request code and result code to a RefreshInfo. Code 3 fully resets, codes 4, 19
     * and 37 rebuild the side menu and clear the event cache for their listed results, 4 with
     * result 5 and 7 with result 4 only rebuild the menu, and 17 reloads the menu and clears the
     * cache on any result, including a cancel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                // The store has made its calendar the main one (7) or shown it (8).
                if(resultCode == 7 || resultCode == 8) {
                    refresh(new RefreshInfo().reset());
                }
                break;
            case 4:
                if(resultCode == 4) {
                    refresh(new RefreshInfo().setRebuildSidemenu(true).setClearEventCache(true));
                } else if(resultCode == 5) {
                    refresh(new RefreshInfo().setRebuildSidemenu(true));
                }
                break;
            case 7:
                if(resultCode == 4) {
                    refresh(new RefreshInfo().setRebuildSidemenu(true));
                }
                break;
            case 17:
                // No result-code check: this refresh happens even when the activity was cancelled.
                refresh(new RefreshInfo().setReloadSidemenu(true).setClearEventCache(true));
                break;
            case 19:
                if(resultCode == 5 || resultCode == 6 || resultCode == 4) {
                    refresh(new RefreshInfo().setRebuildSidemenu(true).setClearEventCache(true));
                }
                break;
            case 37:
                if(resultCode == 6) {
                    refresh(new RefreshInfo().setRebuildSidemenu(true).setClearEventCache(true));
                }
                break;
            case 50:
                // Result 11 rebuilds the side menu, then starts a sync for just the calendars the
                // activity returned under the calendarid extra.
                if (resultCode == 11) {
                    refresh(new RefreshInfo().setRebuildSidemenu(true));
                    Context context = getContext();
                    //更新（同期）するカレンダーリストあり
                    if (context != null && data != null && data.hasExtra("calendarid")) {
                        ArrayList<String> ids = data.getStringArrayListExtra("calendarid");
                        // A null or empty list starts no sync; the side-menu rebuild above has
                        // already been requested.
                        if (ids != null && ids.size() > 0) {
                            // カレンダー同期キック
                            QuatefenSyncLauncher.syncCalendars(context, AppUtils.mapInto(ids, new ArrayList<SyncCalendarId>(),
                                            new Transform<String, SyncCalendarId>(){
                                                @Override
                                                public SyncCalendarId apply(String from) {
                                                    // Each returned string is read as a calendar name
                                                    // and turned into a SyncCalendarId.
                                                    return SyncCalendarId.ofName(from);
                                                }
                                            })
                            );
                        }
                    }
                }
                break;
        }
    }

    /**
     * Offers the Diary item only when a main calendar is set and is editable for diaries. The item
     * order must match the switch in onNewEventChoice: 0 schedule, 1 task, 2 diary.
     */
    protected void showNewEventChoice() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // 指定されたカレンダーが書き込み可能かチェック
        CalendarId defaultCalendar = GeneralPreferences.getInstance().getMainCalendarId();
        boolean available =
                defaultCalendar != null
                        ? DefaultCalendarHelper.isEditable(activity, EventKind.DIARY, defaultCalendar)
                        : false;
        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                .setTitle(R.string.events__new_edit_title)
                .setItems(available ?
                        new String[]{getString(R.string.schedule), getString(R.string.task), getString(R.string.diary)} :
                        new String[]{getString(R.string.schedule), getString(R.string.task)});
        // Request code 257 is what onDialogClick uses to route the chosen index back to
        // onNewEventChoice.
        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(this, 257, builder));
    }

    /**
     * イベント追加種別ダイアログで選択された種類を元に処理を継続する。
     * @param which
     */
    protected void onNewEventChoice(int which) {
        EventKind kind;
        // Each known index sends one analytics event with its kind; an unknown index sends none
        // and leaves kind null, which openEventEditor treats as a generic new event.
        switch (which) {
            case 0: {
                kind = EventKind.SCHEDULE;
                FlurryTracker.getInstance().sendEventWithKeyValues("click_new_event",
                        new String[][]{{"kind", EntryType.SCHEDULE.value()}});
                break;
            }
            case 1: {
                kind = EventKind.TASK;
                FlurryTracker.getInstance().sendEventWithKeyValues("click_new_event",
                        new String[][]{{"kind", EntryType.TASK.value()}});
                break;
            }
            case 2: {
                kind = EventKind.DIARY;
                FlurryTracker.getInstance().sendEventWithKeyValues("click_new_event",
                        new String[][]{{"kind", EntryType.DIARY.value()}});
                break;
            }
            default:
                kind = null;
        }
        // base is always false here, so a schedule or task choice on a non-Google calendar opens
        // EventEditActivity rather than NewEditActivity.
        this.openEventEditor(kind, false);
    }

    /**
     * 設定ダイアログを表示する。
     */
    protected void showSettingsDialog() {
        // A detached fragment has no activity to host the dialog, so the call does nothing.
        if(getActivity() == null) {
            return;
        }

        SettingsFragment settingsFragment = SettingsFragment.newInstance(this);
        DialogHelper.showDialog(getActivity(), settingsFragment);
    }

    /**
     * 手動同期処理を開始する。
     */
    protected void startManualSync() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        // Offline, the method stops here and nothing is scheduled.
        if(!AppUtils.checkNetworkOrShowError(activity)) {
            return;
        }
        // An overlapping request only adds a refresh broadcast; it does not return, so the restore
        // and auto-sync steps below still run.
        if(isSyncing()) {
            // 同期中の場合はリフレッシュ通知を送信
            if(BuildConfigReader.DEBUG) {
                Log.d(this.getClass().getSimpleName(), "Duplicate manual synchronization requests.");
            }
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.REFRESH"));
        }
        QuatefenService.schedulePremiumRestore(activity);
        QuatefenSyncLauncher.disableAutoSync(activity);
        AccountDataDao accountDataDao = DaoManager.getDao(AccountData.class);
        // Finds the first stored account whose type matches AppPermissionsAndIds.quatefenName; the
        // started-sync toast is shown only when such an account exists.
        AccountData account = accountDataDao.findFirst(getActivity(), "type=?", SqlUtils.toStringArgs(AppPermissionsAndIds.quatefenName), null);
        if(account != null) {
            Toast.makeText(activity, R.string.started_synchronizing, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isSyncing() {
        return this.syncing;
    }

    protected void openNewEvent() {
        // A null kind looks up a calendar writable for schedules, and base true means a non-Google
        // calendar still gets NewEditActivity.
        openEventEditor(null, true);
    }
    @Override
    public void onDialogClick(int requestCode, Bundle args, DialogInterface dialog, int which) {
        // Only the kind-choice dialog (257) is acted on; clicks from the -1 error dialog fall
        // through.
        switch(requestCode) {
            case 257:
                onNewEventChoice(which);
                break;
        }
    }
}
