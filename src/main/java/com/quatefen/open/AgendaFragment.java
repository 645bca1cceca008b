/*
 * Runs the agenda screen: a time view refill drawn inside a container under a themed background, a
 * toolbar whose buttons depend on which side menu is open, and a two-drawer side menu. Toolbar
 * clicks go through one of three static ActionHandler tables, picked by the current toolbar type.
 * Side-menu callbacks, command events, dialog answers and activity results open screens and
 * dialogs or ask for a refresh. A refresh travels as a RefreshInfo message from the main looper to
 * a background HandlerThread that exists only between onStart and onStop, and the newest request
 * is kept for the next onStart while stopped. onResume also reacts to rotation, time zone changes
 * and a side menu saved as shown.
 */
package com.quatefen.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import action.EventActionManager;
import agreement.AgreementMilestone;
import agreement.AppUtils;
import agreement.ContentViewBinder;
import agreement.DatabaseBackup;
import agreement.GdprMilestone;
import agreement.PermissionUtils;
import agreement.StorageFiles;
import agreement.ToolbarSetup;
import app.analytics.FlurryTracker;
import billing.BillingCallback;
import billing.CallbackFactory;
import billing.PremiumManager;
import app.calendar.view.CalendarDelegate;
import app.calendar.view.CalendarItem;
import app.calendar.view.MonthChangeListener;
import app.calendar.view.Selectable;
import command.CommandEvent;
import db.CalendarStoreType;
import db.SharingStatus;
import db.ViewType;
import app.astro.DialogHelper;
import com.fasterxml.jackson.databind.JsonNode;
import lock.LockManager;
import app.settings.ToolbarAction;
import app.mode.ModeManager;
import types.ItemFilter;
import types.Placement;
import app.prefs.GeneralPreferences;
import purchase.PurchaseCallbackArg;
import app.calendar.query.CalendarQuery;
import bus.SyncEvent;
import agenda.refill.BaseTimeviewFragment;
import agenda.refill.FillableController;
import agenda.refill.ModeTimeviewRefillFragment;
import agenda.refill.RefillListenerB;
import agenda.refill.RefillSpecifyFragment;
import app.action.ActionRequest;
import app.dialog.ListSettingDialog;
import app.dialog.NotificationSettingFragment;
import app.dialog.StartWeekDialog;
import app.dialog.TimeviewSettingFragment;
import app.theme.LightCalendarFactory;
import app.theme.CalendarSource;
import app.theme.FontProvider;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.StringUtils;
import app.util.TimeLogger;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.CalendarSetId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.events.EventListActivity;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.init.DisplaySettingActivity;
import com.quatefen.open.init.GenderSettingActivity;
import com.quatefen.open.init.HolidaySettingActivity;
import com.quatefen.open.init.RecommendSettingActivity;
import com.quatefen.open.init.WeatherSettingActivity;
import com.quatefen.open.lock.LockMenuActivity;
import com.quatefen.open.lock.LockSettingsActivity;
import com.quatefen.open.market.MarketActivity;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.open.market.provisional.ProvisionalMarketActivity;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.view.JToolbar;
import com.quatefen.open.view.sidemenu.MenuPosition;
import com.quatefen.open.view.sidemenu.ShortcutType;
import com.quatefen.open.view.sidemenu.SidemenuView;
import com.quatefen.open.calendars.CalendarDetailActivity;
import com.quatefen.open.calendars.ChangeDefaultCalendarActivity;
import com.quatefen.open.eventcalendar.AddEventCalendarActivity;
import com.quatefen.open.eventcalendar.AddEventCalendarUseCase;
import com.quatefen.open.eventcalendar.EventCalendarItem;
import com.quatefen.open.events.CalendarEventListActivity;
import com.quatefen.open.init.InitSettingActivity;
import com.quatefen.open.init.SettingActivity;
import com.quatefen.open.kobe.KobeSearchActivity;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.share.InvitationListActivity;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import app.calendar.query.CalendarSetHelper;
import app.dialog.ColorSelectDialog;
import app.dialog.LocationSettingDialog;
import app.eventcalendar.listener.EventCalendarCallback;
import app.paging2.CalendarMoveCallback;
import app.paging2.CooperationAdapter;
import app.paging2.EventTransferListener;
import calendarsync.CalendarEventUtils;
import items.ShareEntry;
import types2.MarketCategory;
import androidx.drawerlayout.widget.DrawerLayout;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.refill.BackgroundView2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * アジェンダ
 */
public class AgendaFragment extends AbstractCalendarFragment implements Handler.Callback, DrawerLayout.DrawerListener, CommandEvent.CommandListener, JToolbar.ItemClickListener, TimeviewSettingFragment.Listener, Selectable, MonthChangeListener,
        CalendarMoveCallback, EventTransferListener, ColorSelectDialog.OnColorIndexSelectedListener, CooperationAdapter.ItemClickListener, EventCalendarCallback, ShareEntry.ShareListener {
    /**
     * Tag for the debug-only log lines and for the mode-disabling log in onCommand.
     */
    private static final String TAG = AgendaFragment.class.getSimpleName();

    /**
     * Handler on the background message thread created in onStart and set back to null in onStop.
     * handleMessage reads it on the main thread to choose between forwarding a refresh and keeping
     * it in stoppedRefresh.
     */
    private Handler messageHandler = null;
    /**
     * The newest refresh asked while stopped (a result that comes back before onStart), run at the next onStart.
     * A new agenda starts with one that clears the app-wide event caches, as an editor's result does, so it lists
     * the events as they are, those saved while no agenda was open too.
     */
    private RefreshInfo stoppedRefresh = new RefreshInfo().setClearEventCache(true);
    /**
     * Main-looper handler with this fragment as its callback, so the what 1 messages sent by
     * refresh arrive in handleMessage. It also carries the delayed runnables posted by onResume,
     * handleRefresh and openSidemenu.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Set in onCreateView; updateBackground and onPositionChanged pass it the shown date, and it
     * has no null check there.
     */
    private BackgroundView2 backgroundView;
    /**
     * Returned by getRefillContainer; onMonthChanged moves it down by changing its top margin.
     */
    private ViewGroup refillContainer;
    private JToolbar toolbar;
    /**
     * Set in onCreateView; most methods check it for null because drawer and menu callbacks can
     * arrive before or after the view exists.
     */
    private SidemenuView sidemenu;

    /**
     * Orientation seen at the last onResume, boxed so that null means none seen yet. onResume
     * compares it with the current one to detect a rotation while a menu is visible.
     */
    private Integer orientation;
    /**
     * Default time zone id seen at the last onResume. It starts null, so the first resume records
     * it without clearing caches; a later resume with a different id triggers the
     * clear-and-refresh path.
     */
    private String timezoneId;
    /**
     * Toolbar currently set up, or null after clearToolbar. onItemClick uses it to pick
     * MAIN_ACTIONS, TIMEVIEW_ACTIONS or OTHER_ACTIONS, and a null value falls to OTHER_ACTIONS.
     */
    private ToolbarSetup.ToolbarType toolbarType;
    /**
     * Menu type for the left drawer; null is read as MenuPosition.MAIN by getLeftMenuType.
     */
    private MenuPosition leftMenuType;
    /**
     * Menu type for the right drawer; onDrawerClosed sets it back to null, so a reopened right
     * drawer reads MAIN until a type is set again.
     */
    private MenuPosition rightMenuType;
    /**
     * Calendar-set target held between onEventTransfer and the colour dialog's answer in
     * onColorIndexSelected. It is saved with the instance state so the answer still finds it after
     * recreation.
     */
    private CalendarSetId colorSelectTarget;
    /**
     * Calendars the plain refill is limited to. getOrCreateRefill treats null and empty alike and
     * then builds an unrestricted RefillSpecifyFragment.
     */
    private ArrayList<CalendarId> calendarIds;
    /**
     * When set, getOrCreateRefill builds a ModeTimeviewRefillFragment for this mode instead of a
     * RefillSpecifyFragment, and calendarIds is then ignored.
     */
    private ModeInfo modeInfo;

    /**
     * インスタンスを生成する。
     */
    public static AgendaFragment newInstance(String title, ModeInfo modeInfo, CalendarId... calendarIds) {
        // Only values that are present get a key, so onCreateView finds "calendar_id" or
        // "mode_info" missing and leaves the matching field null.
        final Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }

        if (calendarIds != null) {
            // The varargs array is copied into an ArrayList because a Bundle stores parcelable
            // lists only as ArrayList. Called with no ids, varargs gives an empty array, so an
            // empty list is stored, and getOrCreateRefill handles that like no list at all.
            bundle.putParcelableArrayList("calendar_id", new ArrayList<>(Arrays.asList(calendarIds)));
        }
        if (modeInfo != null) {
            bundle.putParcelable("mode_info", modeInfo);
        }

        AgendaFragment fragment = new AgendaFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * カレンダーを使用してインスタンスを生成する。
     */
    public static AgendaFragment newInstanceWithCalendars(CalendarId... calendarIds) {
        // No title and no mode, so the refill built later is a RefillSpecifyFragment limited to
        // these calendars.
        return newInstance(null, null, calendarIds);
    }

    /**
     * モードを使用してインスタンスを生成する。
     */
    public static AgendaFragment newInstanceWithMode(ModeInfo modeInfo, CalendarId... calendarIds) {
        // No title; the mode takes over the refill, so the calendar ids are only saved and
        // restored here.
        return newInstance(null, modeInfo, calendarIds);
    }

    /**
     * Besides emptying the toolbar, this drops toolbarType to null, so until a toolbar is set up
     * again, clicks are routed to OTHER_ACTIONS.
     */
    private void clearToolbar() {
        if (toolbar != null) {
            ToolbarSetup.clearToolbar(toolbar);
        }
        this.toolbarType = null;
    }

    /**
     * Records the position as the right or left menu type (both checks run, so a position can
     * count for either side), then selects it and loads the menu on the gravity that position
     * reports. Callers use this when a menu is already open, so the content changes in place.
     */
    private void showSidemenuType(MenuPosition position) {
        if (position.isRightMenu()) {
            setRightMenuType(position);
        }
        if (position.isLeftMenu()) {
            setLeftMenuType(position);
        }
        if (sidemenu != null) {
            sidemenu.selectSidemenuType(position);
            sidemenu.loadMenu(position.gravity());
        }
    }

    /**
     * The left drawer is checked first, so if both report open, the left type wins; null means no
     * drawer is open or the menu view does not exist yet.
     */
    private MenuPosition getOpenSidemenuType() {
        if (sidemenu != null) {
            if (sidemenu.isDrawerOpen(Gravity.LEFT)) {
                return getLeftMenuType();
            } else if (sidemenu.isDrawerOpen(Gravity.RIGHT)) {
                return getRightMenuType();
            }
        }
        return null;
    }

    /**
     * キャッシュの整理
     * @param refreshInfo
     */
    private void handleRefreshCache(RefreshInfo refreshInfo) {
        // Runs on the background message thread just before handleRefresh. A theme rebuild
        // reapplies the calendar state for the stored main calendar id. Clearing the event cache
        // resets every EventManager instance, not just the default one used by this screen's
        // refill.
        if (refreshInfo.isRebuildTheme()) {
            final CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
            QuatefenApplication.getInstance().applyCalendarState(mainCalendarId);
        }
        if (refreshInfo.isClearEventCache()) {
            for (EventManager instance : EventManager.getAllInstances()) {
                instance.reset();
            }
        }
    }

    /**
     * 再描画を実行する
     * @param refreshInfo
     */
    private void handleRefresh(final RefreshInfo refreshInfo) {
        // Reached from the message thread, so the first call is not on the main thread. It reposts
        // itself to mainHandler and returns, and the view work below then runs on the main thread.
        // The weak reference lets a fragment already collected skip the work.
        if (!AppUtils.isMainThread()) {
            final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final AgendaFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.handleRefresh(refreshInfo);
                    }
                }
            });
            return;
        }

        // The parent class handles its part of the request first, and then this screen's toolbar,
        // side menus and calendar follow.
        super.refresh(refreshInfo);
        // ツールバーの初期化
        if (refreshInfo.isRebuildToolbar()) {
            resetToolbar();
        }
        // サイドメニューの初期化
        if (refreshInfo.isRebuildSidemenu()) {
            // The three side-menu flags are checked as one chain. A rebuild outranks a refresh,
            // which outranks a reload, so with rebuild and reload both set, only the rebuild and
            // the frame update below run.
            applySidemenuLayout(Gravity.LEFT);
            applySidemenuLayout(Gravity.RIGHT);
        } else if (refreshInfo.isRefreshSidemenu()) {
            resetSidemenuGravity(Gravity.LEFT);
            resetSidemenuGravity(Gravity.RIGHT);
        } else if (refreshInfo.isReloadSidemenu()) {
            setSidemenuDrawerMode(Gravity.LEFT);
            setSidemenuDrawerMode(Gravity.RIGHT);
        }
        if (refreshInfo.isRebuildSidemenu() || refreshInfo.isRefreshSidemenu()) {
            // The frame is reloaded after a rebuild or a refresh, but not after a plain reload,
            // which only updates the drawer mode.
            updateSidemenuFrame(Gravity.LEFT);
            updateSidemenuFrame(Gravity.RIGHT);
        }
        // カレンダの再描画
        if (refreshInfo.isRefreshCalendar()) {
            // The design flag is passed as refreshCalendar's cleanUp argument, and the cache flag
            // goes along so the calendar can redraw from cleared data.
            refreshCalendar(refreshInfo.isClearEventCache(), refreshInfo.isApplyDesign());
        }
    }

    /**
     * サイドメニューのグラビティを再設定し、再起動の必要が無い範囲で再描画する。
     * @param gravity 設定するグラビティ
     */
    public void applySidemenuLayout(int gravity) {
        // Gravity.LEFT (0x03) and Gravity.RIGHT (0x05) share a bit, so each test compares the
        // masked value with the whole constant. With LEFT, LEFT & RIGHT is 0x01, which is not
        // RIGHT, so only the left menu changes; passing LEFT | RIGHT would change both. The menu
        // is then loaded for the gravity given.
        if (sidemenu != null) {
            if (Gravity.LEFT == (gravity & Gravity.LEFT)) {
                sidemenu.changeSidemenuWithFlag(getLeftMenuType(), true);
            }
            if (Gravity.RIGHT == (gravity & Gravity.RIGHT)) {
                sidemenu.changeSidemenuWithFlag(getRightMenuType(), true);
            }
            sidemenu.loadMenu(gravity);
        }
    }

    @Override
    public void onItemClick(JToolbar toolbar, ToolbarItem item) {
        // アクションを分岐
        final ToolbarSetup.ToolbarType toolbarType = getToolbarType();
        ToolbarAction toolbarAction = ToolbarAction.valueOfSelf(item.itemKey);
        if (toolbarAction == null) {
            if (closeSidemenu()) {
                // メニュー表示中はなにもしない
                return;
            }
            // その他のアクションはURL起動
            AppUtils.launchUri(getActivity(), item.itemKey);
            // The link opened is sent to the analytics tracker as the "url" value of the
            // "toolbar_link_button" event.
            FlurryTracker.getInstance().sendEventWithKeyValues("toolbar_link_button",
                    new String[][]{
                            {"url", item.itemKey}
                    }
            );
            return;
        } else {
            final ActionHandler actionHandler;
            // A null toolbarType (after clearToolbar) and the DATA_LIST toolbar both end in
            // OTHER_ACTIONS.
            if (ToolbarSetup.ToolbarType.QUATEFEN_MAIN.equals(toolbarType)) {
                actionHandler = MAIN_ACTIONS;
            } else if (ToolbarSetup.ToolbarType.TIMEVIEW.equals(toolbarType)) {
                actionHandler = TIMEVIEW_ACTIONS;
            } else {
                actionHandler = OTHER_ACTIONS;
            }

            if (actionHandler != null) {
                actionHandler.handle(this, toolbarAction);
            }
        }
    }


    /**
     * Table for the main toolbar. It is static and receives the fragment on each call, so the
     * handlers keep no reference to a fragment instance.
     */
    private static final ActionHandler MAIN_ACTIONS = new ActionHandler() {
        @Override
        public void handle(AgendaFragment fragment, ToolbarAction toolbarAction) {
            // The settings, hamburger and calendar buttons, and the side menu footer's add-calendar
            // and sync buttons, pass through while a side menu is open. Every other action only
            // closes the menu and stops there.
            if (!ToolbarAction.PREFERENCES.equals(toolbarAction) && !ToolbarAction.HAMBURGER.equals(toolbarAction) && !ToolbarAction.CALENDAR.equals(toolbarAction)
                    && !ToolbarAction.ADD_CALENDAR.equals(toolbarAction) && !ToolbarAction.SYNC.equals(toolbarAction)) {
                if (fragment.closeSidemenu()) {
                    // メニュー表示中は（歯車ボタン以外は）なにもしない
                    return;
                }
            }

            // Actions that no case names do nothing here, apart from closing an open side menu in
            // the check above.
            switch (toolbarAction) {
                case NEW_EVENT: {
                    // 新しいイベントを作成する。
                    FlurryTracker.getInstance().sendEvent("button_add");
                    // CHOICE_NEW_EVENT has no case in this class's onActionEvent, so it is handled
                    // by the parent class.
                    fragment.onActionEvent(new ActionRequest(ActionRequest.RefillAction.CHOICE_NEW_EVENT));
                    break;
                }
                case HAMBURGER:
                case CALENDAR: {
                    // カレンダー画面を開く。
                    if (fragment.isSidemenuOpen()) {
                        // With a menu already open, its content switches to the calendar menu in
                        // place; otherwise the menu is opened through onActionEvent, which opens
                        // it with animation.
                        fragment.showSidemenuType(MenuPosition.CALENDAR);
                    } else {
                        fragment.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
                    }
                    break;
                }
                case TODAY:
                case MONTHLY:
                case DIARY:
                case TODO:
                case EVENT:
                case LIST:
                case NOTIFICATION: {
                    // Opening without animation while a menu is visible only closes it, because
                    // openSidemenu skips the rest when smooth is false. These buttons therefore
                    // open the data list from a closed state and close it from an open one.
                    fragment.openSidemenuWithoutAnimation(MenuPosition.DATA_LIST);
                    break;
                }
                case MARKET: {
                    // マーケットを開く。
                    if (AppUtils.checkNetworkOrShowError(fragment.getActivity())) {
                        // Request code 3, the same code used by every other market screen started
                        // from this class.
                        fragment.startActivityForResult(new Intent(fragment.getActivity(), MarketActivity.class), 3);
                    }
                    break;
                }
                case PROVISIONAL_MARKET: {
                    // マーケット（暫定版）を開く。
                    if (AppUtils.checkNetworkOrShowError(fragment.getActivity())) {
                        // Only premium users get the provisional market; others see a dialog with
                        // request code 513, and onDialogClick opens PremiumActivity when that
                        // dialog's positive button is pressed.
                        if (PremiumManager.getInstance().isPremium(fragment.getActivity())) {
                            fragment.startActivityForResult(new Intent(fragment.getActivity(), ProvisionalMarketActivity.class), 3);
                            FlurryTracker.getInstance().sendEvent("content_site");
                        } else {
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, 513,
                                    new JAlertDialogFragment.Builder()
                                            .setTitle(R.string.premium_function)
                                            .setMessage(R.string.error_not_available_premium_market)
                                            .setPositiveButton(R.string.purchase_quatefen_premium)
                                            .setNegativeButton(R.string.cancel));
                            DialogHelper.showDialog(fragment.getActivity(), dialog);
                        }
                    }
                    break;
                } case SWITCH_REFILL: {
                    // The time view's toolbar switches to the month view (TIMEVIEW_ACTIONS); this
                    // toolbar's button ("scroll") and the side menu's ("list") switch back to it.
                    fragment.changeRefillKind(ViewType.TIMEVIEW.equals(fragment.getRefillKind()) ? ViewType.MONTHLY : ViewType.TIMEVIEW);
                    break;
                }
                case SEARCH: {
                    // イベント検索を開く（テーマのツールバーリンク）。
                    fragment.startActivity(new Intent(fragment.getActivity(), KobeSearchActivity.class));
                    break;
                }
                case ADD_CALENDAR: {
                    // カレンダーを追加する（サイドメニューのフッター）。
                    fragment.openAddCalendar();
                    break;
                }
                case SYNC: {
                    // 同期を実行する（サイドメニューのフッター）。
                    fragment.startManualSync();
                    break;
                }
                case PREFERENCES:
                    // 個別設定画面を開く。
                    fragment.showSettingsDialog();
                    break;
            }
        }
    };


    // 項目の序数で分岐する
    private static final ActionHandler TIMEVIEW_ACTIONS = new ActionHandler() {
        @Override
        public void handle(AgendaFragment fragment, ToolbarAction toolbarAction) {
            // Branches on the constant's declaration position in ToolbarAction, not on its
            // identity. Inserting or reordering constants in ToolbarAction changes which branch an
            // action reaches, and positions without a case do nothing. Unlike MAIN_ACTIONS, no
            // case here closes an open side menu first.
            switch (toolbarAction.ordinal()) {
                case 33: {
                    // 月案で表示する。
                    fragment.changeRefillKind(ViewType.MONTHLY);
                    break;
                }

                case 7: {
                    // 個別設定画面を開く。
                    FlurryTracker.getInstance().sendEvent("button_header_sidemenu");
                    FlurryTracker.getInstance().sendEvent("button_setting");
                    fragment.showSettingsDialog();
                    break;
                }

                case 1: {
                    // カレンダー画面を開く。
                    FlurryTracker.getInstance().sendEvent("button_header_sidemenu");
                    if (fragment.isSidemenuOpen()) {
                        fragment.showSidemenuType(MenuPosition.CALENDAR);
                    } else {
                        fragment.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
                    }
                    break;
                }

                case 29: {
                    FlurryTracker.getInstance().sendEvent("button_fill_event");
                    // Only a refill that implements FillableController fills; for any other refill
                    // the click just sends the analytics event.
                    fragment.fillEvents();
                    break;
                }

                case 5: {
                    // 新しいイベントを作成する。
                    FlurryTracker.getInstance().sendEvent("button_add");
                    fragment.onActionEvent(new ActionRequest(ActionRequest.RefillAction.CHOICE_NEW_EVENT));
                    break;
                }

                case 0: {
                    // 表示を更新する。
                    FlurryTracker.getInstance().sendEvent("button_calendar");
                    FlurryTracker.getInstance().sendEvent("button_view");
                    // Delegates to refreshView, which refreshes only a refill that implements
                    // RefillListenerB; it sends no RefreshInfo, so no cache is cleared.
                    fragment.refreshTimeviewAction();
                    break;
                }

                case 11: {
                    // サイドメニューを閉じる
                    fragment.closeSidemenu();
                    break;
                }

                case 2: {
                    // 同期を実行する。
                    FlurryTracker.getInstance().sendEvent("button_sync");
                    // Starts the sync directly; the open side menu stays as it is.
                    fragment.startManualSync();
                    break;
                }

                case 36: {
                    // マーケット（暫定版）を起動する。
                    FlurryTracker.getInstance().sendEvent("button_market");
                    // Goes through onActionEvent and then onCommand, so the premium and network
                    // checks there apply to this button as well.
                    fragment.onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_PROVISIONAL_MARKET));
                    break;
                }

                case 9: {
                    // イベント検索を開く（テーマのツールバーリンク）。
                    fragment.startActivity(new Intent(fragment.getActivity(), KobeSearchActivity.class));
                    break;
                }

                case 40: {
                    // カレンダー追加（サイドメニューのフッター）。
                    MAIN_ACTIONS.handle(fragment, toolbarAction);
                    break;
                }
            }
        }
    };

    /**
     * Table for any toolbar other than the main and time view ones, including the DATA_LIST
     * toolbar and a cleared toolbar. It also branches by ordinal position, with the same
     * sensitivity to ToolbarAction's declaration order.
     */
    private static final ActionHandler OTHER_ACTIONS = new ActionHandler() {
        @Override
        public void handle(AgendaFragment fragment, ToolbarAction toolbarAction) {
            switch (toolbarAction.ordinal()) {
                case 7:
                    // 個別設定画面を開く。
                    fragment.showSettingsDialog();
                    break;
                case 0:
                case 1:
                    // カレンダー画面を開く。
                    fragment.showSidemenuType(MenuPosition.CALENDAR);
                    break;
                case 32:
                    // 未読通知一覧を表示する: the open data list's notices (its toolbar offers them while one is active).
                    if (fragment.sidemenu != null) {
                        // Puts the data list in its notification shortcut with no extra argument,
                        // then updates the right drawer so it shows the new content.
                        fragment.sidemenu.setSidemenuType(MenuPosition.DATA_LIST, ShortcutType.NOTIFICATION, null);
                        fragment.setSidemenuDrawerMode(Gravity.RIGHT);
                    }
                    break;
                case 30:
                    // 日記一覧を表示する。
                    FragmentActivity activity = fragment.getActivity();
                    Intent intent = new Intent(activity, EventListActivity.class);
                    // The list screen reads the kind to show from the ItemFilter value under
                    // "arg_event_list_type"; the task case below uses the same key.
                    intent.putExtra("arg_event_list_type", ItemFilter.DIARY.value());
                    fragment.startActivity(intent);
                    break;
                case 31:
                    // タスク一覧を表示する。
                    intent = new Intent(fragment.getActivity(), EventListActivity.class);
                    intent.putExtra("arg_event_list_type", ItemFilter.TASK.value());
                    fragment.startActivity(intent);
                    break;
                case 2: {
                    // 同期を実行する。
                    fragment.startManualSync();
                    break;
                }
                case 11: {
                    // サイドメニューを閉じる
                    fragment.closeSidemenu();
                    break;
                }
            }
        }
    };

    /**
     * Sends the background the selected item's year, month and tag, or three nulls when there is
     * no refill or no selection. backgroundView must already exist, which holds for the call from
     * changeRefillKind in onCreateView because the view is looked up first.
     */
    public void updateBackground() {
        CalendarDelegate refill = getRefill();
        CalendarItem item = refill == null ? null : refill.getSelectedItem();
        backgroundView.setRefillDate(getRefillKind(),
                item == null ? null : Integer.valueOf(item.getYear()),
                item == null ? null : Integer.valueOf(item.getMonth()),
                item == null ? null : Integer.valueOf(item.getTag())
        );
    }

    /**
     * Reloads the menu on the given gravity without changing the stored left or right type.
     */
    public void resetSidemenuGravity(int gravity) {
        if (sidemenu != null) {
            this.sidemenu.loadMenu(gravity);
        }
    }

    @Override
    public void onActionEvent(ActionRequest action) {
        switch (action.getAction()) {
            case SHOW_CALENDAR:
                // Both calendar requests open with animation, the general one on the main menu and
                // the setting one on the calendar menu.
                openSidemenu(MenuPosition.MAIN, true);
                break;
            case SHOW_CALENDAR_SETTING:
                openSidemenu(MenuPosition.CALENDAR, true);
                break;
            case SHOW_SETTING:
                showSettingsDialog();
                break;
            case SHOW_SETTING_DIALOG:
                showSettingsDialog();
                break;
            case SHOW_SIDEMENU: {
                // A MenuPosition as the first argument opens that menu. Without one, the current
                // type is reused if it is CALENDAR or SETTING, and any other type falls back to
                // SETTING. This path reads sidemenu without a null check, so the view must already
                // exist.
                Object[] args = action.hasArgs() ? action.getArgs() : null;
                if (args != null && args.length >= 1 && args[0] instanceof MenuPosition) {
                    openSidemenu((MenuPosition) args[0], true);
                    break;
                }

                MenuPosition sidemenuType = sidemenu.getSidemenuType();
                if (!MenuPosition.CALENDAR.equals(sidemenuType) && !MenuPosition.SETTING.equals(sidemenuType)) {
                    openSidemenu(MenuPosition.SETTING, true);
                } else {
                    openSidemenu(sidemenuType, true);
                }
                break;
            }
            case SHOW_CALENDAR_EVENT_LIST: {
                // A calendar row's detail button: the app's own calendars open their detail
                // (a removal answers 6 to request 37), Google calendars their event list.
                CalendarId calendarId = (CalendarId) action.getArgs()[0];
                if (CalendarEventUtils.isGoogleCalendar(calendarId)) {
                    startActivity(new Intent(getActivity(), CalendarEventListActivity.class)
                            .putExtra("arg_event_list_type", ItemFilter.SCHEDULE_AND_DIARY.value())
                            .putParcelableArrayListExtra("arg_calendar_ids", new ArrayList<>(Arrays.asList(calendarId))));
                } else {
                    // Only the calendar's number travels, under "id"; request code 37 has no case
                    // in this class's onActivityResult, so its result reaches the parent class.
                    startActivityForResult(new Intent(getActivity(), CalendarDetailActivity.class).putExtra("id", calendarId.number), 37);
                }
                break;
            }
            case SHOW_MARKET_CALENDAR:
                // おすすめカレンダーを検索する（カレンダーのマーケット）
                if (AppUtils.checkNetworkOrShowError(getActivity())) {
                    // Opens the market on the calendar category, passed as MarketCategory's value
                    // under "arg_view_type".
                    startActivityForResult(new Intent(getActivity(), MarketActivity.class).putExtra("arg_view_type", MarketCategory.CALENDAR.value()), 3);
                }
                break;
            case SHOW_MARKET_DETAIL:
                // おすすめカレンダーの商品詳細を開く
                if (AppUtils.checkNetworkOrShowError(getActivity())) {
                    startActivityForResult(new Intent(getActivity(), MarketProductDetailActivity.class)
                            .putExtra("product_id", ((RecommendValue) action.getArgs()[0]).getProductId()), 3);
                }
                break;
            case SHOW_PROVISIONAL_MARKET:
                // Converted to a command so the provisional market opens only through onCommand's
                // network and premium checks.
                onCommand(new CommandEvent(ToolbarAction.PROVISIONAL_MARKET, R.string.toolbar_market, R.drawable.ic_toolbar_market));
                break;
            case EXPAND_SETTING:
                // その他の設定は設定一覧画面で表示する (a row chosen there comes back as its command)
                startActivityForResult(new Intent(getActivity(), SettingActivity.class), 43);
                break;
            case EXPAND_COLOR_SETTING:
                // 色設定画面（初期設定のカラーセットの段）を開く
                startActivity(new Intent(getActivity(), InitSettingActivity.class));
                break;
            case SETUP_APP_BOTTOM_BANNER:
                // Ads are not rebuilt here: the main screen has no bottom banner to set up.
                break;
            default:
                super.onActionEvent(action);
        }
    }

    /**
     * The side menu's calendar row: hides or shows the calendar (or its tag) in the shown set.
     */
    @Override
    public void onCalendarMoved(CalendarId srcCalId, CalendarId dstCalId, String calName, boolean copy) {
        // The helper changes the shown set on disk; the refresh then clears every event cache so
        // the calendar is redrawn without the hidden or shown calendar's old events.
        CalendarSetHelper.updateSubSetVisibility(getActivity(), srcCalId, dstCalId, calName, copy);
        refresh(new RefreshInfo().setClearEventCache(true));
    }

    /**
     * The side menu's colour button: offers the title colours, and the chosen one becomes the
     * calendar's (or its tag's) colour in the shown set.
     */
    @Override
    public void onEventTransfer(CalendarId fromId, CalendarId toId, String guid, Integer eventId) {
        // The target is kept in a field because the colour dialog answers later through
        // onColorIndexSelected with request code 260, possibly after recreation, where
        // onCreateView restores it.
        colorSelectTarget = new CalendarSetId(fromId, toId, guid);
        DialogHelper.showDialog(getActivity(), ColorSelectDialog.newInstance(this, 260, eventId));
    }

    @Override
    public void onColorIndexSelected(int requestCode, Integer colorIndex) {
        // The field is read once and then set to null whatever the outcome, so a cancelled or
        // foreign answer cannot leave a target behind for a later dialog.
        final CalendarSetId target = colorSelectTarget;
        if (requestCode == 260 && target != null && colorIndex != null) {
            // The chosen index is stored for the target pair and set name, and the refresh reloads
            // the menu and clears event caches.
            CalendarSetHelper.updateSubSetOrder(getActivity(), target.primary, target.secondary, target.setName, colorIndex);
            // Reloading the menu gives its rows their new colour.
            refresh(new RefreshInfo().setReloadSidemenu(true).setClearEventCache(true));
        }
        colorSelectTarget = null;
    }

    /**
     * The side menu's cloud and Google rows.
     */
    @Override
    public void onItemSelected(CooperationAdapter.CooperationItem selectedItem) {
        // The cloud row opens cloud settings with request code 11, which this class leaves to the
        // parent class's onActivityResult.
        if (CooperationAdapter.CooperationItem.ItemType.PREF_CLOUD.equals(selectedItem.type)) {
            startActivityForResult(new Intent(getActivity(), CloudSettingActivity.class), 11);
        } else if (CooperationAdapter.CooperationItem.ItemType.GOOGLE_CALENDAR_SELECT.equals(selectedItem.type)) {
            // Logged in, the Google row removes Google calendars from view. Not logged in, it asks
            // for the calendar permissions with code 17 if any are missing, or opens the calendar
            // list. onRequestPermissionsResult opens the same list once all of them are granted.
            if (CalendarEventUtils.isLoggedIn()) {
                // Googleカレンダーの表示を外す（ウォークスルーと同じ）
                GeneralPreferences.getInstance().setGoogleCalendarId(null);
                GeneralPreferences.getInstance().setMainCalendarId(null);
                // The main calendar id was just set to null, so the calendar state is applied for
                // whatever id the preferences now return for it; the refresh rebuilds both menus
                // and clears event caches.
                QuatefenApplication.getInstance().applyCalendarState(GeneralPreferences.getInstance().getMainCalendarId());
                refresh(new RefreshInfo().setRebuildSidemenu(true).setClearEventCache(true));
            } else if (!PermissionUtils.hasAllPermissions(getActivity(), AppPermissionsAndIds.calendarPermissions)) {
                // カレンダーへのアクセス許可を求める（許可されたら一覧を開く）
                requestPermissions(AppPermissionsAndIds.calendarPermissions, 17);
            } else {
                startActivityForResult(new Intent(getActivity(), GoogleCalendarListActivity.class), 17);
            }
        }
    }

    /**
     * The side menu's invitation row: the list answers RESULT_OK once an invitation is accepted
     * (its calendar downloaded).
     */
    @Override
    public void onShareEntrySelected(ShareEntry entry) {
        // Request code 44; onActivityResult rebuilds the side menu and clears event caches only on
        // RESULT_OK.
        startActivityForResult(new Intent(getActivity(), InvitationListActivity.class), 44);
    }

    /**
     * A row of the side menu's event calendars (a calendar, or the trailing "add" row): opens
     * the add-calendar screen, which lists them to add.
     */
    @Override
    public void onItemDeleted(EventCalendarItem targetItem) {
        // A deletion from the side menu's list only opens the add-calendar screen; nothing is
        // removed here.
        openAddCalendar();
    }

    /**
     * The remaining list and dialog callbacks of the implemented interfaces do nothing in this
     * screen.
     */
    @Override
    public void onItemInserted(EventCalendarItem addedItem) {
    }

    @Override
    public void onItemMoved(EventCalendarItem movedItem) {
    }

    @Override
    public void onItemEdited(EventCalendarItem targetItem) {
    }

    @Override
    public void onPageSelected(Integer position) {
    }

    @Override
    public void onDismiss2() {
    }

    /**
     * カレンダー追加画面を開く。追加したカレンダーは結果（11, calendarid）で同期される。
     */
    void openAddCalendar() {
        // Request code 50 has no case in this class's onActivityResult, so its result is handled
        // only by the parent class.
        startActivityForResult(new Intent(getActivity(), AddEventCalendarActivity.class)
                .putExtra(AddEventCalendarActivity.ARG_ADD_TYPE, AddEventCalendarUseCase.DEFAULT_ADD_TYPE), 50);
    }

    public void updateSidemenuFrame(int gravity) {
        if (sidemenu != null) {
            // Reloads the whole menu frame for that gravity, unlike setSidemenuDrawerMode, which
            // only updates it.
            sidemenu.reloadMenu(gravity);
        }
    }

    @Override
    public void onSettingsEtcClicked() {
        // With a menu open, the settings menu replaces its content; otherwise it is opened through
        // onActionEvent with animation.
        if (isSidemenuOpen()) {
            showSidemenuType(MenuPosition.SETTING);
        } else {
            onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.SETTING));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 42:
                // Code 42 comes from the database-dump command; the dump runs if any of the
                // requested storage permissions was granted, and nothing happens otherwise.
                boolean granted = PermissionUtils.containsGrantedResult(grantResults);
                FragmentActivity activity = getActivity();
                if (granted) {
                    // 許可が取れたのでデータベースをダンプする
                    DatabaseBackup.backupDatabases(activity);
                }
                break;
            // Request code 17 matches the calendar request of the side menu's Google row.
            case 17:
                // Code 17 rechecks that all calendar permissions are held, not just the ones in
                // this answer, before the list opens with the same request code.
                if (PermissionUtils.hasAllPermissions(getActivity(), AppPermissionsAndIds.calendarPermissions)) {
                    startActivityForResult(new Intent(getActivity(), GoogleCalendarListActivity.class), 17);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setSidemenuDrawerMode(int gravity) {
        if (sidemenu != null) {
            // Updates the menu on one side in place; handleRefresh uses it for a reload and
            // onCommand after the ad setting changes.
            sidemenu.updateMenu(gravity);
        }
    }

    /**
     * The sync receiver (AbstractCalendarFragment) listens only while the screen is resumed; a sync
     * that finishes while it is not (another screen on top, the app in the background) is shown
     * all the same, its refresh kept for the next onStart.
     */
    private final BroadcastReceiver pausedSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showFinishedSync();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and again in every onPause, and unregistered in every onResume and in
        // onDestroy. Each unregistration thus matches the registration before it, and the receiver
        // listens exactly while the fragment is not resumed.
        getActivity().registerReceiver(pausedSyncReceiver, new IntentFilter("com.quatefen.open.action.NOTICE_FINISH_SYNC"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-registered each time the screen leaves the resumed state, so a sync finishing while
        // another screen is on top still updates the menu and queues a refresh.
        getActivity().registerReceiver(pausedSyncReceiver, new IntentFilter("com.quatefen.open.action.NOTICE_FINISH_SYNC"));
    }

    @Override
    public void onDestroy() {
        // Unregistered before the parent's onDestroy, while getActivity still returns the activity
        // it was registered with.
        getActivity().unregisterReceiver(pausedSyncReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, finished syncs arrive through onSyncEvent instead, so the receiver is
        // removed here to avoid handling the same sync twice.
        getActivity().unregisterReceiver(pausedSyncReceiver);

        // ツールバーを初期化する
        resetToolbar();
        // The invitation row may have changed while the screen was away, since its visibility
        // depends on stored invitations.
        updateInvitationVisible();

        int currentOrientation = getActivity().getResources().getConfiguration().orientation;
        // A rotation is seen only while a menu is visible. The first resume, with orientation
        // still null, also counts as changed, because Integer.equals(null) is false. The menu type
        // is captured before posting, so the runnable rebinds the menu that was open.
        if (sidemenu.hasVisibleMenu() && !Integer.valueOf(currentOrientation).equals(this.orientation)) {
            // 画面回転を感知し、アクティブなサイドメニューを再読込する
            final WeakReference<SidemenuView> viewRef = new WeakReference<SidemenuView>(sidemenu);
            final MenuPosition position = getOpenSidemenuType();
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    SidemenuView sidemenuView = viewRef.get();
                    if (sidemenuView != null) {
                        // The side menu is initialised by a runnable posted in onCreateView; if
                        // that has not run yet, this one initialises it first so the rebind below
                        // has content.
                        if (!sidemenuView.isInitialized()) {
                            // 未初期化の場合は初期化処理を実行する
                            if (BuildConfigReader.DEBUG) Log.w(TAG, "Uninitialized side menu.");
                            sidemenuView.initContents();
                        }
                        sidemenuView.changeSidemenuWithFlag(position, true);
                    }
                }
            });
        }
        // Stored after the check so the next resume compares against this one.
        this.orientation = currentOrientation;

        String id = TimeZone.getDefault().getID();
        // When the default zone changes, for example from Tokyo to UTC between two resumes, cached
        // calendars are cleared at once, and after 300 ms a refresh clears the event caches. A
        // first resume, with timezoneId still null, skips this.
        if (this.timezoneId != null && !this.timezoneId.equals(id)) {
            // カレンダのキャッシュをクリアする
            ViewCalendar.clearCache();
            // 各データを更新する
            final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AgendaFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        // The 300 ms delayed refresh goes through refresh, so a later request sent
                        // before it runs replaces it.
                        fragment.refresh(new RefreshInfo().setClearEventCache(true));
                    }
                }
            }, 300L);
        }
        this.timezoneId = id;

        // A menu saved as shown in the side-menu preferences is reopened with animation 300 ms
        // after resuming, on its saved type or on MAIN if none was saved.
        if (SideMenuPreferences.getInstance().isSideMenuShown()) {
            final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
            final MenuPosition position = SideMenuPreferences.getInstance().getSideMenuType();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AgendaFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.openSidemenu(position != null ? position : MenuPosition.MAIN, true);
                    }
                }
            }, 300L);
        }
    }

    /**
     * A finished sync may have brought invitations, and changed events and calendars: the
     * calendar is drawn again from the new data, and the side menus reloaded (a rebuild would
     * turn an open one to the main menu); an open left menu, which lists the calendars, is bound
     * again as its own type, so the calendars the sync removed leave it (a reload keeps its rows).
     */
    @Override
    public void onSyncEvent(SyncEvent event) {
        super.onSyncEvent(event);
        if (SyncEvent.Type.FINISH_SYNC.equals(event.getType())) {
            // Other sync events are handled only by the parent class.
            showFinishedSync();
        }
    }

    /**
     * Rebinds an open left menu as its own type first, so calendars removed by the sync leave its
     * list. The refresh then reloads the menus and clears event caches. Called both from
     * onSyncEvent and from pausedSyncReceiver.
     */
    private void showFinishedSync() {
        updateInvitationVisible();
        if (sidemenu != null && sidemenu.isDrawerOpen(Gravity.LEFT)) {
            sidemenu.changeSidemenuWithFlag(getLeftMenuType(), true);
        }
        // Sent while stopped, this refresh is kept in stoppedRefresh and runs at the next onStart.
        refresh(new RefreshInfo().setReloadSidemenu(true).setClearEventCache(true));
    }

    /**
     * The side menu offers the invitation row while invitations wait for an answer (those the
     * invitation list shows).
     */
    private void updateInvitationVisible() {
        if (sidemenu != null) {
            // The row is shown when at least one stored invitation has an acceptance equal to
            // SharingStatus.NONE's value; an empty result hides it.
            sidemenu.setInvitationVisible(!CalendarQuery.findCalendarInvitations(sidemenu.getContext(),
                    invitation -> SharingStatus.NONE.value().equals(invitation.acceptance)).isEmpty());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each field is written only when set, so a missing key comes back as null. The keys for
        // the calendar ids and the mode match the argument keys from newInstance, and onCreateView
        // reads them from either bundle.
        super.onSaveInstanceState(outState);

        if (toolbarType != null) {
            outState.putString("arg_toolbar_type", toolbarType.name());
        }
        if (leftMenuType != null) {
            outState.putInt("arg_left_menu_type", leftMenuType.value());
        }
        if (rightMenuType != null) {
            outState.putInt("arg_right_menu_type", rightMenuType.value());
        }
        if (colorSelectTarget != null) {
            outState.putParcelable("arg_color_select_target", colorSelectTarget);
        }
        if (orientation != null) {
            outState.putInt("arg_orientation", orientation);
        }
        if (timezoneId != null) {
            outState.putString("timezone_id", timezoneId);
        }
        if (calendarIds != null) {
            // The list is stored as the same ArrayList, so a restore after recreation gets the
            // same calendar restriction.
            outState.putParcelableArrayList("calendar_id", calendarIds);
        }
        if (modeInfo != null) {
            outState.putParcelable("mode_info", modeInfo);
        }
    }

    @Override
    public void onStart() {
        // The background thread is made once per start, with a double check around a lock on this
        // fragment. The uncaught-exception handler is installed before the thread starts, so it
        // covers the thread's whole run.
        super.onStart();

        if (messageHandler == null) {
            synchronized (this) {
                if (messageHandler == null) {
                    HandlerThread t = new HandlerThread("AgendaFragment:message");
                    app.util.AppUtils.installUncaughtHandler(getActivity(), t);
                    t.start();
                    final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
                    messageHandler = new Handler(t.getLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Each message carries one RefreshInfo. Caches are handled on this
                            // background thread, and handleRefresh then reposts the view work to
                            // the main thread.
                            final RefreshInfo refresh = (RefreshInfo) msg.obj;
                            AgendaFragment fragment = fragmentRef.get();
                            if (fragment != null) {
                                fragment.handleRefreshCache(refresh);
                                fragment.handleRefresh(refresh);
                            }
                            return true;
                        }
                    });
                }
            }
        }
        // Replays the newest refresh asked while stopped and clears it so it runs once. On the
        // first start this is the initial cache-clearing request, so a new agenda begins with the
        // app-wide event caches reset.
        if (stoppedRefresh != null) {
            refresh(stoppedRefresh);
            stoppedRefresh = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (messageHandler != null) {
            synchronized (this) {
                // The handler is set to null inside the same lock before the thread is told to
                // quit, so from then on handleMessage keeps requests in stoppedRefresh instead of
                // forwarding them.
                Thread t = messageHandler.getLooper().getThread();
                messageHandler = null;
                if (t instanceof HandlerThread) {
                    ((HandlerThread) t).quitSafely();
                } else {
                    t.interrupt();
                }
            }
        }

        // Only when the fragment is being removed does the theme source go back, so the
        // per-calendar theme set in onCreateView stays while the fragment only stops.
        if (isRemoving()) {
            ThemeManager.getInstance().resetActiveSource();
        }
    }
    /**
     * Clears the previous toolbar first, so the new type's items replace it rather than add to it.
     * The type is recorded even when no toolbar view exists, and onItemClick then routes by it.
     */
    public void resetToolbarType(ToolbarSetup.ToolbarType toolbarType) {
        clearToolbar();
        if (toolbar != null) {
            ToolbarSetup.setupToolbar(toolbar, ThemeManager.getInstance().getController(), toolbarType);
        }
        this.toolbarType = toolbarType;
    }
    @Override
    protected synchronized CalendarDelegate getOrCreateRefill() {
        CalendarDelegate refill = getRefill();
        final ViewType viewType = getRefillKind();
        if (refill == null || !viewType.equals(refill.getStateProvider())) {
            if (modeInfo != null) {
                ModeTimeviewRefillFragment fragment = new ModeTimeviewRefillFragment(getDrawExecutor(),
                        EventManager.getDefault(), modeInfo);
                fragment.setListener(this);
                refill = fragment;
            } else {
                RefillSpecifyFragment refillFragment;
                // A null or empty list builds an unrestricted refill; otherwise the ids are copied
                // into an array of exactly the list's size.
                if (calendarIds == null || calendarIds.isEmpty()) {
                    refillFragment = new RefillSpecifyFragment(getDrawExecutor(), EventManager.getDefault());
                } else {
                    refillFragment = new RefillSpecifyFragment(getDrawExecutor(), EventManager.getDefault(), calendarIds.toArray(new CalendarId[calendarIds.size()]));
                }
                refillFragment.setListener(this);
                refill = refillFragment;
            }
            setRefill(refill);
        }
        return refill;
    }
    @Override
    public void updateRefillSetting(TimeviewRefillSetting refillSetting) {
        // The new setting is not stored here; the refill settings view is only asked to redraw.
        updateRefillSettingView();
    }
    @Override
    public boolean isEnabled() {
        // This screen reports itself as not enabled to the TimeviewSettingFragment that calls it.
        return false;
    }
    @Override
    public void setShowTodo(Boolean showTodo) {
        updateRefillSettingView();
    }

    /**
     * カレンダーを更新する。
     */
    public void fillEvents() {
        // May build the refill as a side effect; only a refill implementing FillableController is
        // filled.
        CalendarDelegate refill = getOrCreateRefill();
        if (refill instanceof FillableController) {
            ((FillableController)refill).fill();
        }
    }

    public void refreshTimeviewAction() {
        refreshView();
    }

    public void refreshView() {
        // Only a refill implementing RefillListenerB refreshes; other kinds are left untouched.
        CalendarDelegate refill = getOrCreateRefill();
        if (refill instanceof RefillListenerB) {
            ((RefillListenerB)refill).refresh();
        }
    }

    @Override
    public void refresh(RefreshInfo refreshInfo) {
        // Each request is a what 1 message carrying the RefreshInfo. Undelivered what 1 messages
        // are removed first, so three refreshes asked before the main loop runs deliver only the
        // third. Their flags are not merged, so a dropped request's cache clear or rebuild does
        // not happen unless the kept one also asks for it.
        if (mainHandler != null) {
            Message message = Message.obtain(mainHandler, 1, refreshInfo);
            mainHandler.removeMessages(1);
            mainHandler.sendMessage(message);
        }
    }

    /**
     * コンテナビューを返す。
     */
    @Override
    protected ViewGroup getRefillContainer() {
        // Null until onCreateView has looked the container up.
        return refillContainer;
    }

    @Override
    public ViewType getRefillKind() {
        // Fixed to the time view, so checks on the refill kind in this class always see TIMEVIEW.
        return ViewType.TIMEVIEW;
    }

    /**
     * サイドメニューを開く。
     */
    public void openSidemenu(final MenuPosition type, boolean smooth) {
        // Cases: with no menu visible, the type is stored and shown at once. With one visible and
        // smooth true, it is closed, the new type selected, and shown 200 ms later so the close
        // can run first. With one visible and smooth false, it is only closed. A null type skips
        // the stored types.
        if (sidemenu == null) {
            return;
        }

        boolean opened = sidemenu.hasVisibleMenu();
        if (opened) {
            sidemenu.closeEnabledMenus();
        }

        if (!opened || smooth) {
            if (type != null && type.isRightMenu()) {
                setRightMenuType(type);
            }
            if (type != null && type.isLeftMenu()) {
                setLeftMenuType(type);
            }

            // The runnable holds both the view and the fragment weakly and shows the menu only
            // while both still exist.
            if (opened) {
                final WeakReference<SidemenuView> viewRef = new WeakReference<SidemenuView>(sidemenu);
                final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
                sidemenu.selectSidemenuType(type);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SidemenuView sidemenuView = viewRef.get();
                        AgendaFragment fragment = fragmentRef.get();
                        if (sidemenuView != null && fragment != null) {
                            sidemenuView.showSidemenuType(type);
                        }
                    }
                }, 200L);
            } else {
                sidemenu.showSidemenuType(type);
            }

        }
    }

    public void openSidemenuWithoutAnimation(MenuPosition type) {
        // With a menu visible this only closes it, since openSidemenu does nothing else when
        // smooth is false.
        openSidemenu(type, false);
    }

    public boolean isAgendaEmpty() {
        CalendarDelegate refill = getRefill();
        // True when a refill exists and reports ready; onKey then consumes the back key.
        return refill != null && refill.isReady();
    }

    public boolean closeSidemenu() {
        // Returns whether a menu was visible and so got closed; callers use true to stop a click
        // or back key from doing anything else.
        if (sidemenu != null && sidemenu.hasVisibleMenu()) {
            sidemenu.closeEnabledMenus();
            return true;
        }
        return false;
    }

    @Override
    public void refreshCalendar(boolean clearEventCache, boolean cleanUp) {
        // Times the redraw for the interval log; the background is updated after the parent
        // redraws, so it reflects the refill's current selection.
        long time = System.currentTimeMillis();
        super.refreshCalendar(clearEventCache, cleanUp);
        updateBackground();

        TimeLogger.logInterval(time);
    }
    @Override
    protected void onDateSelected(int modifier) {
    }


    @Override
    public void onPositionChanged(CalendarItem item) {
        // A null item leaves the background on its previous date; otherwise the background follows
        // the refill's position as it moves.
        super.onPositionChanged(item);
        if (item != null) {
            backgroundView.setRefillDate(getRefillKind(),
                    item.getYear(),
                    item.getMonth(),
                    item.getTag()
            );
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // The bottom padding follows the drawer for state values 0, 1 and 2; any other value does
        // nothing.
        switch (newState) {
            case 0: {
                if (sidemenu != null) {
                    sidemenu.updateBottomPadding();
                }
                break;
            }
            case 1: {
                if (sidemenu != null) {
                    sidemenu.updateBottomPadding();
                }
                break;
            }
            case 2: {
                if (sidemenu != null) {
                    sidemenu.updateBottomPadding();
                }
                break;
            }
        }

    }

    @Override
    public void onMonthChanged(int marginTop, int markHeight) {
        // Only FrameLayout and LinearLayout parameters get the new top margin; any other layout
        // type leaves the container where it was. The mark height is then passed to the refill's
        // isDayMarked.
        if (refillContainer != null) {
            ViewGroup.LayoutParams lp = refillContainer.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).topMargin = marginTop;
            } else if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).topMargin = marginTop;
            }
        }

        CalendarDelegate refill = getRefill();
        if (refill != null) {
            refill.isDayMarked(markHeight);
        }
    }

    /**
     * アジェンダの種類を設定する。
     * @param viewType アジェンダの種類
     */
    @Override
    public synchronized void changeRefillKind(ViewType viewType) {
        // Closes any open menu first so the toolbar set up below is not the one for an open
        // drawer, then lets the parent switch the refill.
        closeSidemenu();

        super.changeRefillKind(viewType);

        getRefill();

        // The type is set to null before resetToolbar so the toolbar is rebuilt for the new kind
        // rather than kept from before.
        toolbarType = null;
        resetToolbar();
        updateBackground();

        if (sidemenu != null) {
            // Swipe条件
            sidemenu.setLeftEnabledEdgeDrag(false);
            sidemenu.setRightEnabledEdgeDrag(false);

        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // The padding is recalculated on every slide step so it follows the drawer as it moves.
        int drawerViewId = drawerView == null ? -1 : drawerView.getId();

        if (sidemenu != null) {
            sidemenu.updateBottomPadding();
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        int drawerViewId = drawerView == null ? -1 : drawerView.getId();

        // ドロワーのロックモードを設定する
        if (sidemenu != null) {
            // Lock mode 0 while a drawer is open; onDrawerClosed and onCreateView set mode 1
            // otherwise.
            sidemenu.setDrawerLockMode(0);
        }

        // ドロワーが開いたらメニューを描画する
        if (drawerViewId == R.id.left_drawer) {
            // The type stored for the side that opened is selected, which is MAIN when none was
            // stored.
            if (sidemenu != null) {
                sidemenu.selectSidemenuType(getLeftMenuType());
            }
        } else if (drawerViewId == R.id.right_drawer) {
            if (sidemenu != null) {
                sidemenu.selectSidemenuType(getRightMenuType());
            }
        }

        if (drawerViewId == R.id.left_drawer) {
            // With this class's fixed refill kind, an opened left drawer gets the TIMEVIEW toolbar
            // and the time view action table.
            ViewType viewType = getRefillKind();
            // ツールバーの表示を切り替える。
            if (ViewType.TIMEVIEW.equals(viewType)) {
                resetToolbarType(ToolbarSetup.ToolbarType.TIMEVIEW);
            } else {
                // MAIN Toolbar を利用する
                resetToolbarType(ToolbarSetup.ToolbarType.QUATEFEN_MAIN);
            }
        } else if (drawerViewId == R.id.right_drawer) {
            // データリストの Toolbar を利用する (its kinds, and the notices while one is active)
            resetToolbarType(ToolbarSetup.ToolbarType.DATA_LIST);
        }
    }


    @Override
    public void onDrawerClosed(View drawerView) {
        int drawerViewId = drawerView == null ? -1 : drawerView.getId();

        // ドロワーのロックモードを設定する
        if (sidemenu != null) {
            // Back to lock mode 1, the mode set when the menu view was created.
            sidemenu.setDrawerLockMode(1);
        }

        // The closed side's contents are cleared; for the right side, its stored type also goes
        // back to null, so it reads MAIN next time.
        if (drawerViewId == R.id.left_drawer) {
            if (sidemenu != null) {
                sidemenu.clearContents();
            }
        } else if (drawerViewId == R.id.right_drawer) {
            if (sidemenu != null) {
                sidemenu.clearContents();
            }
            setRightMenuType(null);
        }

        if (drawerView != null) {
            final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
            final WeakReference<SidemenuView> sidemenuRef = new WeakReference<SidemenuView>(sidemenu);
            // Posted with no delay so the toolbar is reset after the close has settled, and only
            // if no menu is still visible by then.
            drawerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SidemenuView sidemenuView = sidemenuRef.get();
                    AgendaFragment fragment = fragmentRef.get();
                    if ((sidemenuView == null || !sidemenuView.hasVisibleMenu()) && fragment != null) {
                        // サイドメニューを閉じたらツールバーを再宣言する。
                        fragment.resetToolbar();
                    }
                }
            }, 0L);
        }
    }

    /**
     * Runs on the main looper for messages sent by refresh. A what value of 1 is forwarded
     * to the background message thread, and any forward still queued there is dropped first, so
     * only the newest RefreshInfo is processed. While messageHandler is null, before onStart has run or
     * after onStop, the request is kept for the next onStart.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (messageHandler != null) {
                    // Forwarded under the same what value to the background handler; undelivered
                    // forwards are dropped first, as refresh does on the main looper.
                    Message message = Message.obtain(messageHandler, 1, msg.obj);
                    messageHandler.removeMessages(1);
                    messageHandler.sendMessage(message);
                } else {
                    // A later request while stopped replaces the kept one, so only the newest runs
                    // at onStart.
                    stoppedRefresh = (RefreshInfo) msg.obj;
                }
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first switch has only a default branch, so the parent class sees every result; the
        // second switch then adds this screen's handling for request codes 30, 43 and 44.
        if (BuildConfigReader.DEBUG) Log.d(TAG, "onActivityResult req:"+requestCode+" res:"+resultCode);
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case 30:
                if (Activity.RESULT_OK == resultCode) {
                    // A missing intent or list becomes an empty list, so every check below is
                    // false and only the side menu is closed.
                    ArrayList<String> effectedList = data == null ? null : data.getStringArrayListExtra("extra_effected_list");
                    if (effectedList == null) {
                        effectedList = new ArrayList<String>();
                    }
                    // A completed-task change clears the event caches and outranks the display
                    // keys below, since this is an else-if chain; any one of those keys only
                    // redraws the calendar.
                    if (effectedList.contains("display_setting_completed_task")) {
                        // イベントキャッシュのフラッシュを依頼する。
                        refresh(new RefreshInfo().setClearEventCache(true));
                    } else if (
                            effectedList.contains("display_setting_text_size")
                            || effectedList.contains("show_event_detail_on_calendar")
                            || effectedList.contains("display_setting_eventlist_attach_calendar_name")
                            || effectedList.contains("display_setting_eventlist_attach_editor")
                            || effectedList.contains("display_setting_todo_count")
                            || effectedList.contains("display_setting_google_calendar_color")
                            || effectedList.contains("display_setting_arabic_calendar")
                            || effectedList.contains("display_setting_event_count_view_mode")
                            || effectedList.contains("display_setting_event_count_view_type")
                            || effectedList.contains("display_setting_event_color_type")
                            || effectedList.contains("display_setting_calendar_cell_height")
                            || effectedList.contains("display_setting_calendar_minimum_week")
                            || effectedList.contains("display_setting_calendar_attach_icon")
                            || effectedList.contains("display_setting_calendar_out_of_month")
                            || effectedList.contains("display_setting_important_count")
                            || effectedList.contains("display_setting_calendar_display_event_image")
                            ) {
                        // カレンダーの再表示を依頼する。
                        refreshCalendarDefault();
                    }
                    // A toolbar position change rebuilds the toolbar and both side menus here, and
                    // also reapplies the time view settings below.
                    if (effectedList.contains("display_setting_toolbar_position")) {
                        // ツールバーの位置が変更された場合は、ツールバーとサイドメニューを再構築する。
                        resetToolbar();
                        applySidemenuLayout(Gravity.LEFT);
                        applySidemenuLayout(Gravity.RIGHT);
                    }
                    if (effectedList.contains("display_setting_toolbar_position")
                            || effectedList.contains("show_event_detail_on_calendar")
                            || effectedList.contains("display_setting_selector_mode")
                            ) {
                        // タイムビューの表示を再適用依頼する。
                        updateRefillSettingView();
                    }
                    if (effectedList.contains("display_setting_orientation_lock_portrait")) {
                        // 向き固定の場合
                        applyOrientationLock();
                    }
                    // サイドバーを閉じる
                    final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
                    // Closing the menu is posted so it runs after this result has been handled,
                    // and the weak reference skips it if the fragment is gone.
                    postRunnable(new Runnable() {
                        public void run() {
                            final AgendaFragment fragment = fragmentRef.get();
                            if (fragment != null) {
                                fragment.closeSidemenu();
                            }
                        }
                    });
                }
                break;
            case 43:
                // A row of the settings list (SettingActivity) runs as the settings dialog's rows do.
                if (Activity.RESULT_OK == resultCode && data != null) {
                    // The command key comes from "extra_command"; onCommand resolves it as a
                    // ToolbarAction or a private command, and an unknown key does nothing.
                    onCommand(new CommandEvent(data.getStringExtra("extra_command"), (String) null, null));
                }
                break;
            case 44:
                if (Activity.RESULT_OK == resultCode) {
                    // An accepted invitation adds a calendar, so the side menu is rebuilt and the
                    // event caches are cleared.
                    refresh(new RefreshInfo().setRebuildSidemenu(true).setClearEventCache(true));
                }
                break;
        }
    }

    public boolean isSidemenuOpen() {
        // False while the menu view does not exist.
        return sidemenu != null ? sidemenu.hasVisibleMenu() : false;
    }

    private void setLeftMenuType(MenuPosition leftMenuType) {
        this.leftMenuType = leftMenuType;
    }
    private void setRightMenuType(MenuPosition rightMenuType) {
        this.rightMenuType = rightMenuType;
    }
    private MenuPosition getLeftMenuType() {
        // A null stored type stands for MAIN on this side.
        return leftMenuType == null ? MenuPosition.MAIN : leftMenuType;
    }
    private MenuPosition getRightMenuType() {
        // Same default for the right side, which onDrawerClosed sets back to null on each close.
        return rightMenuType == null ? MenuPosition.MAIN : rightMenuType;
    }

    private void resetToolbar() {
        // The time view carries its own buttons, so it gets its toolbar only while the left menu
        // is open (as onDrawerOpened gives it); the other kinds get the main toolbar.
        if (ViewType.TIMEVIEW.equals(getRefillKind())) {
            if (sidemenu != null && sidemenu.isDrawerOpen(Gravity.LEFT)) {
                resetToolbarType(ToolbarSetup.ToolbarType.TIMEVIEW);
            } else {
                clearToolbar();
            }
        } else {
            resetToolbarType(ToolbarSetup.ToolbarType.QUATEFEN_MAIN);
        }
    }

    private ToolbarSetup.ToolbarType getToolbarType() {
        return toolbarType;
    }

    @Override
    public void setToolbarPosition(Placement placement) {
        // ツールバーとサイドメニューを再構築し、タイムビューの表示を再適用依頼する。
        resetToolbar();
        applySidemenuLayout(Gravity.LEFT);
        applySidemenuLayout(Gravity.RIGHT);
        updateRefillSettingView();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back first closes an open menu. With no menu open, it is consumed when a refill exists
        // and is ready; otherwise the parent decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeSidemenu()) {
                return true;
            }
            if (isAgendaEmpty()) {
                return true;
            }
        }

        return super.onKey(v, keyCode, event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_agenda, container, false);

        // フィールドの初期化
        final Bundle args = getArguments();
        this.toolbarType = null;
        this.leftMenuType = null;
        this.rightMenuType = null;
        this.colorSelectTarget = null;
        this.orientation = null;
        this.timezoneId = null;
        this.calendarIds = null;
        if (savedInstanceState != null) {
            // Enum.valueOf throws for a name that matches no constant; the saved value comes from
            // name() in onSaveInstanceState, so it matches unless the constants are renamed.
            this.toolbarType = !savedInstanceState.containsKey("arg_toolbar_type") ? null : ToolbarSetup.ToolbarType.valueOf(savedInstanceState.getString("arg_toolbar_type"));
            this.leftMenuType = !savedInstanceState.containsKey("arg_left_menu_type") ? null : MenuPosition.valueOfSelf(savedInstanceState.getInt("arg_left_menu_type"));
            this.rightMenuType = !savedInstanceState.containsKey("arg_right_menu_type") ? null : MenuPosition.valueOfSelf(savedInstanceState.getInt("arg_right_menu_type"));
            if (savedInstanceState.containsKey("arg_color_select_target")) {
                this.colorSelectTarget = savedInstanceState.getParcelable("arg_color_select_target");
            }
            this.timezoneId = !savedInstanceState.containsKey("timezone_id") ? null : savedInstanceState.getString("timezone_id");

            if (savedInstanceState.containsKey("calendar_id")) {
                this.calendarIds = savedInstanceState.getParcelableArrayList("calendar_id");
            }
            if (savedInstanceState.containsKey("mode_info")) {
                this.modeInfo = savedInstanceState.getParcelable("mode_info");
            }
        } else if (args != null) {
            if (args.containsKey("calendar_id")) {
                this.calendarIds = args.getParcelableArrayList("calendar_id");
            }

            if (args.containsKey("mode_info")) {
                this.modeInfo = args.getParcelable("mode_info");
            }
        }

        toolbar = (JToolbar) view.findViewById(R.id.toolbar);
        // Toolbar clicks reach onItemClick, which routes them by toolbarType.
        toolbar.setOnItemClickListener(this);

        // 背景を変更
        backgroundView = (BackgroundView2) view.findViewById(R.id.background);
        // The background reports header height and availability to this fragment through both
        // listeners.
        backgroundView.setOnHeaderHeightUpdateListener(this);
        backgroundView.setOnHeaderAvailableListener(this);
        refillContainer = (ViewGroup) view.findViewById(R.id.refill_container);

        //サイドメニュの設定
        sidemenu = (SidemenuView) view.findViewById(R.id.sidemenu);
        // Starts in lock mode 1; onDrawerOpened and onDrawerClosed switch between 0 and 1
        // afterwards.
        sidemenu.setDrawerLockMode(1);
        final WeakReference<AgendaFragment> fragmentRef = new WeakReference<AgendaFragment>(this);
        final WeakReference<SidemenuView> sidemenuRef = new WeakReference<SidemenuView>(sidemenu);
        // Menu contents and listeners are set up in a posted runnable. onResume checks isUninitialized
        // in case this has not run yet.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                AgendaFragment fragment = fragmentRef.get();
                SidemenuView sidemenu = sidemenuRef.get();
                if (fragment != null && sidemenu != null) {
                    // 各メニューの初期化を実行する。
                    sidemenu.initContents();
                    sidemenu.setTargetFragment(fragment);
                    // The drawer listener is set only in this posted runnable, so onDrawerOpened
                    // and the other drawer callbacks start after it has run.
                    sidemenu.setDrawerListener(fragment);
                    sidemenu.updateBottomPadding();
                }
            }
        });

        // Builds the refill for the fixed kind and sets up the toolbar and background;
        // backgroundView and refillContainer were looked up above, which this call needs.
        changeRefillKind(getRefillKind());

        // 背景スケール
        if (calendarIds != null && calendarIds.size() == 1) {
            final CalendarId calendarId = calendarIds == null || calendarIds.isEmpty() ? null : calendarIds.get(0);
            final WeakReference<Context> contextRef = new WeakReference<Context>(getActivity());
            final WeakReference<View> viewRef = new WeakReference<View>(view);
            new AsyncTask<Void, Void, CalendarSource>() {
                @Override
                protected CalendarSource doInBackground(Void... params) {
                    FontProvider source = null;

                    Context context = contextRef.get();
                    if (context != null && calendarId != null && calendarId.number != null) {
                        QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(context, calendarId.number);
                        final JsonNode node;
                        if (calendar != null
                                && CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(calendar.type))
                                && !TextUtils.isEmpty(calendar.extension)) {
                            node = StringUtils.parseTree(calendar.extension);
                        } else {
                            node = null;
                        }
                        final JsonNode styleNode = node == null ? null : node.get("style");
                        if (styleNode != null && !styleNode.isNull()) {
                            // Builds the theme from the calendar and its stored files on the
                            // device.
                            StorageFiles storageFiles = new StorageFiles(context, calendar.rowId);
                            source = new LightCalendarFactory().toLightCalendar(context, calendar, storageFiles);
                        }
                    }
                    return source;
                }
                @Override
                protected void onPostExecute(CalendarSource source) {
                    super.onPostExecute(source);

                    // A found source becomes the active theme; null resets it. The root view is
                    // then rescaled, if it still exists, so the layout follows the theme. onStop
                    // resets the source again when the fragment is removed.
                    if (source != null) {
                        ThemeManager.getInstance().setActiveSource(source);
                    } else {
                        ThemeManager.getInstance().resetActiveSource();
                    }
                    View targetView = viewRef.get();
                    if (targetView != null) {
                        ContentViewBinder.scaleViewWithSpec(targetView, null);
                    }
                }
            }.execute();
        }

        return view;
    }

    @Override
    public void onDialogClick(int requestCode, Bundle args, DialogInterface dialog, int which) {
        // Request code 513 comes from each premium-only dialog here; its positive button opens the
        // purchase screen, and other codes go to the parent class.
        switch (requestCode) {
            case 513:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent(getActivity(), PremiumActivity.class));
                }
                break;
            default:
                super.onDialogClick(requestCode, args, dialog, which);
        }
    }

    @Override
    public void onCommand(CommandEvent event) {
        // A key that is not a ToolbarAction is compared with the private command strings, and an
        // unknown one does nothing. Known actions branch by ordinal position, so the same caveat
        // about ToolbarAction's declaration order applies.
        ToolbarAction toolbarAction = ToolbarAction.valueOfSelf(event.key);
        if (toolbarAction == null) {
            if ("@@private/debug/dbdump@@".equals(event.key)) {
                FragmentActivity activity = getActivity();

                // On Android 10 (Q) and later no storage permission is asked for. Before that, if
                // none is held, permission code 42 is requested and onRequestPermissionsResult
                // runs the dump once one is granted.
                boolean onQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                if (!onQ && !PermissionUtils.hasAnyPermission(activity, AppPermissionsAndIds.storagePermissions)) {
                    // ストレージへの書き込み許可を求める
                    requestPermissions(AppPermissionsAndIds.storagePermissions, 42);
                } else {
                    // 許可が取れているのでデータベースをダンプする
                    DatabaseBackup.backupDatabases(getActivity());
                }
            } else if ("@@private/debug/purchase_test_product@@".equals(event.key)) {
                FragmentActivity activity = getActivity();
                BillingCallback callback = CallbackFactory.getListener(activity);
                // Runs only when a billing callback exists for the activity and the activity
                // implements PurchaseCallbackArg; otherwise the command does nothing.
                if (callback != null && activity instanceof PurchaseCallbackArg) {
                    callback.showPurchase(activity, (PurchaseCallbackArg) activity);
                }
            } else if ("@@private/debug/cancel_test_product@@".equals(event.key)) {
                FragmentActivity activity = getActivity();
                BillingCallback callback = CallbackFactory.getListener(activity);
                if (callback != null && activity instanceof PurchaseCallbackArg) {
                    callback.showCancel(activity, (PurchaseCallbackArg) activity);
                }
            } else if ("@@private/sync@@".equals(event.key)) {
                startManualSync();
            } else if ("@@private/premium_ad@@".equals(event.key)) {
                if (PremiumManager.getInstance().isPremium(getActivity())) {
                    // Each premium use flips the stored flag, default false, so two uses restore
                    // it. Both menu frames are reloaded and updated, and the calendar is redrawn
                    // so the change shows everywhere.
                    boolean before = GeneralPreferences.getInstance().getBooleanDefault("hide_premium_ad", false);
                    GeneralPreferences.getInstance().putBooleanDefault("hide_premium_ad", !before);
                    updateSidemenuFrame(Gravity.LEFT);
                    updateSidemenuFrame(Gravity.RIGHT);
                    setSidemenuDrawerMode(Gravity.LEFT);
                    setSidemenuDrawerMode(Gravity.RIGHT);
                    refreshCalendarDefault();
                } else {
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 513,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.premium_function)
                                    .setMessage(R.string.error_not_available_premium_ad)
                                    .setPositiveButton(R.string.purchase_quatefen_premium)
                                    .setNegativeButton(R.string.cancel));
                    DialogHelper.showDialog(getActivity(), dialog);
                }
            } else if ("@@private/password_lock@@".equals(event.key)) {
                if (PremiumManager.getInstance().isPremium(getActivity())) {
                    // Request code 22; a locked app opens the lock settings, otherwise the lock
                    // menu.
                    startActivityForResult(LockManager.getInstance().isLocked() ? new Intent(getActivity(), LockSettingsActivity.class) : new Intent(getActivity(), LockMenuActivity.class), 22);
                } else {
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 513,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.premium_function)
                                    .setMessage(R.string.error_not_available_premium_lock)
                                    .setPositiveButton(R.string.purchase_quatefen_premium)
                                    .setNegativeButton(R.string.cancel));
                    DialogHelper.showDialog(getActivity(), dialog);
                }
            } else if ("@@private/user_request@@".equals(event.key)) {
                // ユーザーからの要望・機能アイデア送信画面
                startActivity(new Intent(getActivity(), UserRequestActivity.class));
            } else if ("@@private/premium_purchase@@".equals(event.key)) {
                // プレミアムの購入画面
                startActivity(new Intent(getActivity(), PremiumActivity.class));
            } else if ("@@private/decrement_agreement_version".equals(event.key)) {
                // 規約バージョンを下げる。
                boolean result = AgreementMilestone.decrement(getActivity());
                Toast.makeText(getActivity(), result ? "\u4e0b\u3052\u307e\u3057\u305f" : "\u4e0b\u3052\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u305b\u3093", Toast.LENGTH_SHORT).show();
            } else if ("@@private/decrement_agreement_version_gdpr".equals(event.key)) {
                // 規約バージョンを下げる。
                boolean result = GdprMilestone.decrement(getActivity());
                Toast.makeText(getActivity(), result ? "\u4e0b\u3052\u307e\u3057\u305f" : "\u4e0b\u3052\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u305b\u3093", Toast.LENGTH_SHORT).show();
            } else if ("@@private/set_app_version".equals(event.key)) {
                // バージョンを任意の値に上書きする。
                String keyPrefVersion = "app_version";
                // The stored "app_version" text, empty if none, prefills the input; OK stores
                // whatever text is in the field, including an empty one, and cancel leaves the
                // preference as it was.
                String appVersion = GeneralPreferences.getInstance().getStringDefault(keyPrefVersion, "");
                final EditText input = new EditText(getActivity());
                input.setText(appVersion);
                new AlertDialog.Builder(getActivity())
                        .setTitle("\u30d0\u30fc\u30b8\u30e7\u30f3\u3092\u5165\u529b\u3057\u3066\u4e0b\u3055\u3044")
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = input.getText().toString();
                                GeneralPreferences.getInstance().putStringDefault(keyPrefVersion, value);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            } else if ("@@private/clear_enabled_mode_id".equals(event.key)) {
                // 有効なモードを全て無効にする。
                final ModeManager modeManager = ModeManager.getInstance(getContext());
                // Every mode is asked to be disabled, and only those whose disableMode returns
                // true are logged; the refill reloads its data only if it is a
                // BaseTimeviewFragment.
                for (ModeInfo modeInfo : modeManager.getAllModes()) {
                    if (modeManager.disableMode(modeInfo)) {
                        Log.d(TAG, "disable mode: " + modeInfo.name + " [" + modeInfo.id + "]");
                    }
                }
                final CalendarDelegate refill = getRefill();
                if (refill instanceof BaseTimeviewFragment) {
                    ((BaseTimeviewFragment) refill).onRefreshData(getContext());
                }
            } else if ("@@private/how_to_premium_cancellation_process@@".equals(event.key)) {
                // サブスクリプションキャンセルの手続きに飛ぶ。
                String url = getString(R.string.settings__how_to_premium_cancellation_process_url);
                // The link comes from a string resource and opens in a new task without a history
                // entry, so returning does not come back to the browser page.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if ("@@private/firebase_crashlytics@@".equals(event.key)) {
                // firebase crashlytics の動作確認用に例外を投げる。
                throw new RuntimeException("Test Crash");
            } else if ("@@private/kobe__close_remove@@".equals(event.key)) {
                // Has the event action manager drop its closed entries; nothing on this screen is
                // refreshed afterwards.
                EventActionManager.getInstance().removeClosed();
            }
        } else {
            switch (toolbarAction.ordinal()) {
                // Applies the same network and premium checks as the provisional market case in
                // MAIN_ACTIONS, with request code 3 and dialog code 513.
                case 36:
                    // マーケット（暫定版）を開く。
                    if (AppUtils.checkNetworkOrShowError(getActivity())) {
                        if (PremiumManager.getInstance().isPremium(getActivity())) {
                            startActivityForResult(new Intent(getActivity(), ProvisionalMarketActivity.class), 3);
                            FlurryTracker.getInstance().sendEvent("content_site");
                        } else {
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 513,
                                    new JAlertDialogFragment.Builder()
                                            .setTitle(R.string.premium_function)
                                            .setMessage(R.string.error_not_available_premium_market)
                                            .setPositiveButton(R.string.purchase_quatefen_premium)
                                            .setNegativeButton(R.string.cancel));
                            DialogHelper.showDialog(getActivity(), dialog);
                        }
                    }
                    break;

                case 22: {
                    // アプリケーション使用許諾リストを開く。
                    Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
                    intent.putExtra("extra_startup", false);
                    // "extra_startup" false marks this as opened from settings; request code 2
                    // goes only to the parent class's result handling.
                    startActivityForResult(intent, 2);
                    break;
                }
                case 17: {
                    // クラウド設定画面を開く。
                    startActivityForResult(new Intent(getActivity(), CloudSettingActivity.class), 11);
                    break;
                }
                case 19: {
                    // 週の始まりの曜日設定ダイアログ
                    StartWeekDialog dialog = StartWeekDialog.newInstance(this);
                    DialogHelper.showDialog(getActivity(), dialog);
                    break;
                }
                case 16: {
                    // 表示したい項目の設定ダイアログ
                    ListSettingDialog dialog = ListSettingDialog.newInstance(this);
                    DialogHelper.showDialog(getActivity(), dialog);
                    break;
                }
                case 21: {
                    // 祝日設定画面を開く
                    startActivityForResult(new Intent(getActivity(), HolidaySettingActivity.class), 21);
                    break;
                }
                case 18: {
                    // 通知設定ダイアログ
                    NotificationSettingFragment dialog = NotificationSettingFragment.newInstance(this);
                    DialogHelper.showDialog(getActivity(), dialog);
                    break;
                }
                case 23: {
                    // 性別設定画面を開く
                    startActivityForResult(new Intent(getActivity(), GenderSettingActivity.class), 25);
                    break;
                }
                case 25: {
                    // 一般表示設定画面を開く
                    startActivityForResult(new Intent(getActivity(), DisplaySettingActivity.class), 30);
                    break;
                }
                case 24: {
                    // 天気設定画面を開く
                    startActivityForResult(new Intent(getActivity(), WeatherSettingActivity.class), 27);
                    break;
                }
                case 35: {
                    // おすすめ機能設定画面を開く
                    startActivityForResult(new Intent(getActivity(), RecommendSettingActivity.class), 34);
                    break;
                }
                case 20: {
                    // 既定のカレンダーを変更する画面を開く
                    startActivity(new Intent(getActivity(), ChangeDefaultCalendarActivity.class)
                            .putExtra("calendar_id", GeneralPreferences.getInstance().getPrimaryCalendarId()));
                    break;
                }
                case 37: {
                    // 地点設定ダイアログ
                    DialogHelper.showDialog(getActivity(), LocationSettingDialog.newInstance(this));
                    break;
                }
            }
        }
    }
    /**
     * One handler per toolbar kind; each takes the fragment as a parameter, so the static tables
     * never hold a fragment reference.
     */
    private interface ActionHandler {
        void handle(AgendaFragment fragment, ToolbarAction toolbarAction);
    }
    @Override
    public void setShowAnew(Boolean showAnew) {
        // These flags are not stored here; each change only asks the refill settings view to
        // redraw.
        updateRefillSettingView();
    }
    @Override
    public void setShowToday(Boolean showToday) {
        updateRefillSettingView();
    }
    @Override
    public void setShowTomorrow(Boolean showTomorrow) {
        updateRefillSettingView();
    }
    @Override
    public boolean isSelectableDay() {
        // Days cannot be selected on this screen.
        return false;
    }
}
