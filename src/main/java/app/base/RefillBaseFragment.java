/*
 * Hosts a calendar "refill" (a CalendarDelegate of kind MONTHLY, TIMEVIEW or SELTATO_MAIN) inside
 * a container the subclass supplies, and keeps a host view and an optional detail data list in
 * step with it. changeRefillKind is the central path: it saves the setting of the old kind, builds
 * or reuses the refill, then reuses, replaces or adds the host view and the list pane, which it
 * finds by their view ids. The kind comes from saved state, then preferences, then a time view
 * default. onCreate must run first, because it creates the two executors handed to the refills it
 * builds and to the list. onDestroy stops those executors, resets the refill and saves the
 * setting.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import refill.AdapterRefill;
import agenda.refill.MonthlyDrawer;
import agenda.refill.RefillTimeviewView;

import agreement.AppUtils;
import agreement.DialogAsyncTask;

import app.calendar.view.CalendarDelegate;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.CalendarRenderer;

import app.calendar.view2.EventItem;

import app.prefs.GeneralPreferences;

import app.util.BuildConfigReader;
import app.util.CompareUtils;

import com.quatefen.agenda.R;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.refill.IRefillSetting;
import com.quatefen.open.define.refill.MonthlyRefillSetting;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.seltato.SeltatoMainFragment;
import com.quatefen.open.seltato.SeltatoPageBase;
import com.quatefen.open.view.datalist.DataListContainerView;
import com.quatefen.open.view.datalist.DataListView;
import com.quatefen.open.view.refill.RefillContainerView;
import com.quatefen.sdk_ui.view.CalendarView2;
import com.quatefen.sdk_ui.view.SelectionHost;
import com.quatefen.sdk_ui.view.SelectionView;
import com.quatefen.sdk_ui.view.SimpleRefillView;

import eventaction.EventActionListener;
import action.EventActionManager;

import db.ViewType;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import range.DateRange;

/**
 * The fragment passes itself as the listener to the views, refills and container it builds, so one
 * instance receives the state, cell, header, position, list-click and event-action callbacks for
 * its own refill.
 */
public abstract class RefillBaseFragment extends BaseFragment2 implements View.OnKeyListener, SelectionHost.StateChangeListener,
        SelectionHost.CellClickListener, SelectionHost.HeaderClickListener, SelectionHost.CurrentPositionListener, DataListView.OnDataListItemClickListener,
        RefillContainerView.OnPositionChangedListener, EventActionListener {

    /**
     * デフォルトリフィル
     */
    private static final ViewType DEFAULT_REFILL_KIND = ViewType.TIMEVIEW;

    /** 描画共通タスク */
    private ExecutorService drawExecutor;
    /** 詳細リスト共通タスク */
    private ExecutorService dataListExecutor;

    // refill
    protected ViewType refillKind;
    /**
     * The active refill. Whenever getOrCreateRefillOfKind or setRefill replaces it, the previous
     * one is reset() first. Most readers copy it into a local and null-check it, because it can be
     * null before the first build.
     */
    protected CalendarDelegate refill;

    /** 日付選択の詳細 */
    protected DataListContainerView dataListContainer;
    /**
     * This is non-null only while the refill current at the last changeRefillKind reported
     * hasPendingUpdate(). Otherwise it is null, together with dataListContainer, so every user
     * checks it first.
     */
    protected DataListView dataListView;

    // baseView
    protected SelectionHost calendarView;

    /** リフィル設定 */
    protected IRefillSetting refillSetting;

    /** ロガータグ */
    private final String logTag = getClass().getSimpleName();

    /**
     * Acts only when focus is the refill's selected item and a list exists. The important range
     * runs from today's midnight to one month later minus 1 ms, and the task range comes from the
     * refill's createRenderer. focus must be non-null, because equals is called on it.
     * onPositionChanged checks this before calling.
     */
    private void refreshDataListRange(CalendarItem focus) {
        CalendarDelegate refill = this.refill;
        DataListView dataListView = this.dataListView;
        if(refill != null && focus.equals(refill.getSelectedItem()) && dataListView != null) {
            // 描画対象の期間を設定
            DateRange taskRange = refill.createRenderer(getActivity());
            // The time of day is cleared, leaving midnight. For example, 14:30 on 10 March gives
            // 10 March 00:00:00.000. Adding a month gives 10 April 00:00, so the end is 9 April
            // 23:59:59.999. From 31 January, Calendar.add clamps the day to the end of February.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long beginMillis = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
            // Subtracting 1 ms makes the end the last instant of the range instead of the first
            // instant of the next day.
            long endMillis = c.getTimeInMillis() - 1;
            dataListView.setImportantRange(new DateRange(beginMillis, endMillis));
            dataListView.setTaskRange(taskRange);
            // Both ranges are set before the reload, so the reload uses them.
            dataListView.reloadItems();
        }
    }

    /**
     * A setting is stored only when its class matches the kind: MonthlyRefillSetting with MONTHLY,
     * or TimeviewRefillSetting with TIMEVIEW. A mismatch, a null argument, or any other kind such
     * as SELTATO_MAIN returns false and stores nothing.
     */
    private boolean saveRefillSetting(IRefillSetting refillSetting, ViewType refillKind) {
        if(refillSetting != null && refillKind != null) {
            GeneralPreferences pref = GeneralPreferences.getInstance();
            // There is no default case. Unlisted kinds and mismatched classes break out of the
            // switch to the false return.
            switch(refillKind) {
                case MONTHLY: {
                    if(refillSetting instanceof MonthlyRefillSetting) {
                        pref.saveRefillSetting(refillSetting);
                        return true;
                    }
                } break;
                case TIMEVIEW: {
                    if(refillSetting instanceof TimeviewRefillSetting) {
                        pref.saveRefillSetting(refillSetting);
                        return true;
                    }
                } break;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // リフレッシュ
        CalendarDelegate refill = getRefill();
        // The refill is read through the synchronized getter and can still be null here if no
        // refill has been built yet.
        if (refill != null) {
            refill.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 描画位置を解除
        CalendarDelegate refill = getRefill();
        // Any selection left on the refill is dropped when the fragment becomes visible again.
        if (refill != null) {
            refill.clearSelection();
        }
    }

    /**
     * リフィルが更新されたときのコールバック
     * @param calendarView
     */
    @Override
    public void onStateChanged(final SelectionHost calendarView, int flags, Bundle requestBundle) {
        // Flag 2 hands the host its refill, building it if needed. Flag 5 reports a change of
        // selected day, and every other flag value is ignored. For flag 5, requestBundle must be
        // non-null. The debug check only logs when called off the main thread and does not stop
        // the call.
        if (BuildConfigReader.debug && !AppUtils.isMainThread()) {
            Log.e(calendarView.getClass().getSimpleName(), "CalendarView.onStateChanged, Please call from the UI thread!!");
        }
        switch (flags) {
            case 2: {
                // 初期化
                calendarView.setRefill(getOrCreateRefill());
            } break;
            case 5: {
                // 日選択変更
                Integer selectedDate = requestBundle.containsKey("date") ? requestBundle.getInt("date") : null;
                // With a "date" key and a list present, a date equal to the list's date counts as
                // already moved and goes to onDateSelected. Otherwise the list is moved only while
                // the refill has a pending update. The second argument is false while a
                // CalendarRenderer refill is scaled, and true in every other case.
                if(selectedDate != null) {
                    DataListView dataListView = this.dataListView;
                    if(dataListView != null) {
                        // 選択日が通知されたので、詳細リストを更新する

                        if(selectedDate.equals(dataListView.getSelectedDate())) {
                            // リストも同じ日付だったので、移動済みと処理する。
                            onDateSelected(dataListView.getSelectedDate());
                        } else {
                            CalendarDelegate refill = this.refill;
                            if (refill != null && refill.hasPendingUpdate()) {
                                if (refill instanceof CalendarRenderer) {
                                    dataListView.setSelectedDate(selectedDate, !((CalendarRenderer) refill).isScaled());
                                } else {
                                    dataListView.setSelectedDate(selectedDate, true);
                                }
                            }
                        }
                    }

                } else {
                    // Without a "date" key, the list selection is cleared, but only when a list, a
                    // refill and a pending update are all present.
                    CalendarDelegate refill = this.refill;
                    DataListView dataListView = this.dataListView;
                    if(dataListView != null && refill != null && refill.hasPendingUpdate()) {
                        if (refill instanceof CalendarRenderer) {
                            dataListView.clearSelectedDate(true);
                        } else {
                            dataListView.clearSelectedDate(true);
                        }
                    }
                }
            } break;
        }
    }

    /**
     * 状態情報を保存する。
     * @param outState
     *            Activityステート
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field is read directly, not through getRefillKind, so a kind that only comes from
        // preferences or the default is not written to the state.
        ViewType refillKind = this.refillKind;
        if(refillKind != null) {
            // This is saved under the key that onCreate reads back. When the kind is unset nothing is
            // stored, and restore falls back to preferences.
            outState.putString("arg_refill_kind", refillKind.value());
        }
    }

    /**
     * 表示しているリフィル情報を開放する。
     */
    @Override
    public void onStart() {
        super.onStart();
        CalendarDelegate refill = this.getRefill();
        // Called on every start, whenever a refill already exists.
        if(refill != null) {
            refill.onRelease();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // リフィル更新を実施
        CalendarDelegate refill = this.getRefill();
        // The refill is updated on every stop, paired with the refresh done in onPause.
        if(refill != null) {
            refill.update();
        }
    }

    /**
     * 現在の選択CellItemを取得する。
     *
     * @return 現在選択されているCellItem
     */
    protected CalendarItem getRefillSelection() {
        // Returns null when no refill has been built yet; otherwise whatever the refill reports as
        // selected, which may itself be null.
        CalendarDelegate refill = this.refill;
        if(refill == null) {
            return null;
        }
        return refill.getSelectedItem();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is attached only when the container is a RefillContainerView, so
        // onDataListPositionChanged is called only in that case. The subclass must be able to
        // supply the container by the time the view is created.
        View refillParent = getRefillContainer();
        if(refillParent instanceof RefillContainerView) {
            ((RefillContainerView) refillParent).setOnDataListViewPositionChangedListener(this);
        }
    }

    /**
     * リフィルを構築する。
     *
     * @return 構築したカレンダー
     */
    protected synchronized CalendarDelegate getOrCreateRefill() {
        // Subclasses may override this. getOrCreateRefillOfKind keeps the default build reachable
        // for them.
        return getOrCreateRefillOfKind();
    }

    /**
     * Builds the refill of the kind that getRefillKind gives (month, time view or seltato), for
     * subclasses that override getOrCreateRefill too.
     */
    protected final synchronized CalendarDelegate getOrCreateRefillOfKind() {
        // The refill is rebuilt when none exists or when its getStateProvider() differs from the
        // resolved kind; otherwise the same instance is returned. The old refill is reset before
        // it is dropped. drawExecutor is passed to every kind built, so this must run after
        // onCreate.
        ViewType refillKind = this.getRefillKind();
        if(refill == null || !refillKind.equals(refill.getStateProvider())) {
            if(refill != null) {
                refill.reset();
                refill = null;
            }
            switch(refillKind) {
                case MONTHLY: {
                    // Assigns the field directly. Unlike the other two kinds, no listener or
                    // fragment is attached to the monthly refill.
                    refill = new MonthlyDrawer(drawExecutor, EventManager.getDefault());
                } break;
                case TIMEVIEW: {
                    RefillTimeviewView timeviewView = new RefillTimeviewView(drawExecutor, EventManager.getDefault());
                    this.refill = timeviewView;
                    // The time view reports back to this fragment, for example through
                    // requestCreateEvent.
                    timeviewView.setListener(this);
                } break;
                case SELTATO_MAIN: {
                    SeltatoPageBase page = new SeltatoMainFragment(drawExecutor, EventManager.getDefault());
                    this.refill = page;
                    // The seltato page is told which fragment hosts it.
                    page.setCurrentFragment(this);
                } break;
                default: {
                    // Only MONTHLY, TIMEVIEW and SELTATO_MAIN can be built; any other kind throws
                    // here.
                    throw new IllegalArgumentException("Unsupported refill : " + refillKind);
                }
            }
        }
        return refill;
    }

    /**
     * 設定されたリフィルの種類で有効なリフィルを取得する。
     *
     * @return 選択されたカレンダー
     */
    public ViewType getRefillKind() {
        // Subclasses may override this. getChosenRefillKind keeps the default order reachable for
        // them.
        return getChosenRefillKind();
    }

    /**
     * The kind set last, else the kind last used, else the time view; for subclasses that override
     * getRefillKind too.
     */
    protected final ViewType getChosenRefillKind() {
        // This never returns null: each step falls through to the next when it yields null, and
        // the last one is a constant.
        ViewType refillKind;

        // 優先順位：
        // （１）arg_refill_kindが指定されている場合はこれを最優先
        // （２）前回利用したリフィルの種類
        // （３）デフォルトビュー
        refillKind = this.refillKind;
        if(refillKind != null) {
            // saved state
            return refillKind;
        }

        // If no kind was stored, or valueOfSelf gives null for the stored string, the lookup falls
        // through to the default.
        refillKind = ViewType.valueOfSelf(GeneralPreferences.getInstance().getLegacyString("last_used_refill_kind"));
        if(refillKind != null) {
            // preferences
            return refillKind;
        }

        // This is the named default. DEFAULT_REFILL_KIND below is used only when valueOfSelf gives
        // null for it.
        refillKind = ViewType.valueOfSelf("timeview");
        if(refillKind != null) {
            // デフォルトview
            return refillKind;
        }

        return DEFAULT_REFILL_KIND;
    }

    /**
     * 切替選択中の日付を取得する。<br>
     * 詳細リストを表示している場合はリストの選択日、それ以外はリフィルの選択日を返す。
     *
     * @return 切替用の日付。未選択の場合はnull
     */
    protected Integer getSelectedDate() {
        // hasPendingUpdate() is used across this class as the test for whether the list pane is
        // shown, and changeRefillKind builds the pane on the same test. That is why it picks the
        // source of the date here.
        CalendarDelegate refill = this.refill;
        if(refill == null) {
            return null;
        }

        if(refill.hasPendingUpdate()) {
            // リストの内容を優先する
            DataListView dataListView = this.dataListView;
            if(dataListView != null) {
                // This can still return null when the list has no selected date.
                return dataListView.getSelectedDate();
            }

        } else {
            // 描画操作の選択情報を使う
            CalendarItem selectedItem = refill.getSelectedItem();
            if(selectedItem != null) {
                // The selection is given as a Julian day number, the same integer form the list
                // and onDateSelected use.
                return selectedItem.toJulianDay();
            }

        }
        return null;
    }

    /**
     * 詳細リスト一覧の表示位置変更を通知する。
     * @param dataListView
     * @param position
     */
    @Override
    public void onDataListPositionChanged(ViewGroup dataListView, RefillContainerView.Position position) {
        // Only a MONTHLY kind with a MonthlyRefillSetting records the new position, stored as its
        // enum ordinal. OPEN is never recorded, so the stored value is the position the list
        // returns to when it closes. It reaches preferences later through
        // saveCurrentRefillSetting.
        ViewType refillKind = this.refillKind;
        IRefillSetting refillSetting = this.refillSetting;
        if(refillKind == ViewType.MONTHLY && refillSetting instanceof MonthlyRefillSetting
                && position != RefillContainerView.Position.OPEN) {
            ((MonthlyRefillSetting) refillSetting).dataListPosition = position.ordinal();
        }
    }

    /**
     * デフォルト設定のリフィル設定を生成する。
     * @param refillKind リフィルの種別
     * @return 対応するリフィルのリフィル設定
     */
    protected IRefillSetting createRefillSetting(ViewType refillKind) {
        // A null kind returns null before the preferences are touched.
        if(refillKind == null) {
            return null;
        }
        GeneralPreferences pref = GeneralPreferences.getInstance();
        switch(refillKind) {
            // The saved values are loaded into a fresh instance. Other kinds, such as
            // SELTATO_MAIN, get null.
            case MONTHLY:   return pref.loadRefillSetting(new MonthlyRefillSetting());
            case TIMEVIEW:  return pref.loadRefillSetting(new TimeviewRefillSetting());
        }
        return null;
    }

    /**
     * カレンダーモードを切り替える
     *
     * @param switchKeyFlag 切替フラグ
     */
    protected void setCalendarMode(int switchKeyFlag) {
        SelectionHost calendarView = this.calendarView;
        if(calendarView != null) {
            // The flag is passed to the host unchanged and goes no further.
            calendarView.setCurrentPosition(switchKeyFlag);
        }
    }

    /**
     * カレンダーをリロード
     */
    protected void reloadCalendarView() {
        SelectionHost calendarView = this.calendarView;
        if(calendarView != null) {
            // Nothing happens while no host view exists.
            calendarView.clear();
        }
    }

    /**
     * リフレッシュ処理
     */
    public void refreshRefill() {
        DataListView adapterView = this.dataListView;
        CalendarDelegate refill = this.getRefill();

        // Only refills that are AdapterRefill have an adapter to refresh. Other kinds skip this
        // step and only the list is reset.
        if(refill instanceof AdapterRefill) {
            ((AdapterRefill)refill).refreshAdapter();
        }

        if(adapterView != null) {
            adapterView.reset();
        }
    }

    /**
     * カレンダーと詳細リストをリフレッシュする。
     * @param forceReset    リセットフラグ
     * @param shouldMove    移動フラグ
     */
    public void refreshCalendar(boolean forceReset, boolean shouldMove) {
        // The refill is taken from the host view, not from the field. Between a changeRefillKind
        // and the host's own update, the two can differ.
        SelectionHost calendarView = this.calendarView;
        DataListView adapterView = this.dataListView;
        if(calendarView != null) {
            CalendarDelegate refill = calendarView.getRefill();

            // A monthly refill has its cell heights and cached drawings reset before the host is
            // flagged, so the next draw measures again.
            if (refill instanceof MonthlyDrawer) {
                ((MonthlyDrawer) refill).resetCellHeight();
                ((MonthlyDrawer) refill).invalidateDraws();
            }

            calendarView.setFlags(forceReset, shouldMove);
        }
        // The list reloads even when no host view exists.
        if(adapterView != null) {
            adapterView.reloadItems();
        }
    }

    /**
     * フラグなしでカレンダーをリフレッシュする。
     */
    public void refreshCalendarDefault() {
        refreshCalendar(false, false);
    }

    /**
     * 日付選択のコールバック
     *
     * @param date
     *            選択された日付
     */
    protected abstract void onDateSelected(int date);

    @Override
    public void onPositionChanged(CalendarItem from) {
        // The null check is needed because refreshDataListRange calls equals on its argument.
        if (from != null) {
            this.refreshDataListRange(from);
        }
    }

    /**
     * 予定作成リクエスト
     *
     * @param parameter パラメータ
     */
    @Override
    public void requestCreateEvent(final EventItem parameter) {
        // If the action manager is ready, the request goes out at once with code 51. Otherwise it
        // is sent only after a network check passes and prepare() succeeds in the background. When
        // prepare() returns false, nothing is requested.
        final EventActionManager eventActionManager = EventActionManager.getInstance();
        if (eventActionManager.isAvailable()) {
            EventActionManager.getInstance().requestAction(this, parameter, 51);
        } else {
            if(AppUtils.checkNetworkOrShowError(getActivity())) {
                // The fragment is held weakly while the task runs, so the task does not keep it
                // reachable. self.get() can then return null.
                final WeakReference<Fragment> self = new WeakReference<>(this);
                new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return eventActionManager.prepare();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // 準備完了
                        if (result) {
                            Fragment fragment = self.get();
                            eventActionManager.requestAction(fragment, parameter, 51);
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * リフィルを変更する。
     *
     * @param refill
     *            リフィル
     */
    protected synchronized void setRefill(CalendarDelegate refill) {
        // The outgoing refill is reset before the new one takes its place, which matches
        // getOrCreateRefillOfKind. Passing null simply leaves no refill.
        if(this.refill != null) {
            this.refill.reset();
            this.refill = null;
        }
        this.refill = refill;
    }

    /**
     * Rebuilds the refill views of the current kind, so changed refill settings take effect.
     */
    protected void updateRefillSettingView() {
        // The setting screens store their choice themselves: the setting is read again, so the
        // rebuild doesn't save the older copy over it.
        this.refillSetting = createCurrentRefillSetting();
        changeRefillKind(getRefillKind());
    }

    /**
     * リフィルを変更する。
     *
     * @param refillKind
     *            リフィル
     */
    protected synchronized void changeRefillKind(ViewType refillKind) {
        // 古いリフィルの設定を保存する
        saveCurrentRefillSetting();

        // 新しいリフィルを生成
        this.refillKind = refillKind;
        // The old setting is saved before the field changes, because saveCurrentRefillSetting
        // pairs this.refillSetting with this.refillKind. The new kind is then resolved through
        // getOrCreateRefill. If the container is missing, the method returns with the new kind and
        // refill already in place but the views untouched.
        CalendarDelegate refill = getOrCreateRefill();

        ViewGroup refillParent = this.getRefillContainer();
        if(refillParent == null) {
            if (BuildConfigReader.debug) {
                Log.e(logTag, "refill container view is not exist.");
            }
            return;
        }
        Context context = refillParent.getContext();
        int orientation = context.getResources().getConfiguration().orientation;

        // This single test decides the layout below: whether the host fills the container or
        // shares it with the list pane, and whether the pane is built or removed.
        boolean isShowDataListView = refill.hasPendingUpdate();

        // リフィルビューの検索
        SelectionHost calendarView = refillParent.findViewById(R.id.refill_view);

        // DatalistCompactingPane 検索
        DataListContainerView dataListPane = refillParent.findViewById(R.id.datalist_container_view);

        // 設定情報を更新
        this.refillSetting = createCurrentRefillSetting();

        // コンパクトモードの変更 (リフィルをsetして初期化する前に設定しておく)
        if (isShowDataListView && refill instanceof MonthlyDrawer) {
            int index;
            // The stored position is loaded fresh from preferences, not taken from refillSetting,
            // and null means DEFAULT. The modulo keeps the index inside the enum. For example,
            // with three positions, a stored 4 selects values[1]. The refill is compact only when
            // the resolved position is CLOSE. This has to happen before setRefill, as the existing
            // note says.
            Integer position = ((MonthlyRefillSetting) GeneralPreferences.getInstance().loadRefillSetting(new MonthlyRefillSetting())).dataListPosition;
            if (position == null) {
                index = RefillContainerView.Position.DEFAULT.ordinal();
            } else {
                index = position;
            }
            RefillContainerView.Position[] values = RefillContainerView.Position.values();
            RefillContainerView.Position actual = values[index % values.length];

            boolean hasCompact = actual == RefillContainerView.Position.CLOSE;
            ((MonthlyDrawer) refill).setCompact(hasCompact);
        }

        // カレンダービューを構成
        if(refill instanceof CalendarRenderer) {

            // CalenderView構成
            SelectionView selectionView;
            // An existing view of the right type is reused. A view of another type is removed, and
            // the local is nulled so the new view is added below.
            if(calendarView instanceof SelectionView) {
                // ビューを再利用する
                selectionView = (SelectionView) calendarView;
            } else {
                if(calendarView != null) {
                    // 違うので一旦削除
                    refillParent.removeView((View) calendarView);
                    calendarView = null;
                }

                // CalendarViewを生成
                selectionView = new CalendarView2(context);
            }
            // レイアウト属性
            FrameLayout.LayoutParams params;
            // Without the list, the host fills the container. With the list, landscape wraps the
            // host's width and portrait wraps its height, leaving room for the pane at the end or
            // bottom.
            if(!isShowDataListView) {
                // 詳細非表示
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横画面
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                } else {
                    // 縦画面
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
            }
            params.gravity = Gravity.TOP;
            selectionView.setLayoutParams(params);
            // The fixed id lets the next changeRefillKind find this view again through
            // findViewById.
            selectionView.setId(R.id.refill_view);

            // 動作設定
            selectionView.setOnStateChangedListener(this);
            selectionView.setOnCellClickedListener(this);
            selectionView.setOnHeaderClickedListener(this);
            // Listeners are attached only in this branch. A SimpleRefillView host gets none of
            // them from this method.
            selectionView.setOnChangeCurrentPositionListener(this);

            // リフィルの設定
            selectionView.setRefill(refill);

            // レイアウトに追加
            if(calendarView == null) {
                // The view is added only when it was newly created; a reused view is already in
                // the container.
                refillParent.addView((View)selectionView);
            }
            this.calendarView = selectionView;

        } else {

            // SimpleRefilView構成
            SimpleRefillView refillView;
            // Same reuse-or-replace rule as the SelectionView branch, keyed on SimpleRefillView.
            if(calendarView instanceof SimpleRefillView) {
                // ビューを再利用する
                refillView = (SimpleRefillView)calendarView;
            } else {
                if(calendarView != null) {
                    // 違うので一旦削除
                    refillParent.removeView((View) calendarView);
                    calendarView = null;
                }
                // SimpleRefillViewを生成
                refillView = new SimpleRefillView(context);
            }
            // レイアウト属性
            FrameLayout.LayoutParams params;
            if(!isShowDataListView) {
                // 詳細非表示
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横画面
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                } else {
                    // 縦画面
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
            }
            params.gravity = Gravity.TOP;
            refillView.setId(R.id.refill_view);
            refillView.setLayoutParams(params);
            refillView.setRefill(refill);

            // レイアウトに追加
            if(calendarView == null) {
                // Added only when newly created, as in the other branch.
                refillParent.addView(refillView);
            }
            this.calendarView = refillView;
        }

        // DatalistPane の構築
        if(isShowDataListView) {

            DataListContainerView dataListContainer;
            // The layout is inflated without attaching it to the parent, so it is added once
            // below, and only when it is new. A pane already found by id is reused as it is.
            if(dataListPane == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                dataListContainer = (DataListContainerView) inflater.inflate(R.layout.datalist, refillParent, false);
            } else {
                dataListContainer = dataListPane;
            }

            // レイアウト属性
            FrameLayout.LayoutParams params;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横画面
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            } else {
                // 縦画面
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
            // In landscape the pane sits at the end, centred vertically. In portrait it sits at
            // the bottom, centred horizontally.
            params.gravity = orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            dataListContainer.setLayoutParams(params);

            // 詳細リストビュー
            DataListView dataListView = (DataListView) dataListContainer.findViewById(R.id.datalist_view);
            dataListView.setOnDataListItemClickListener(this);
            // The list gets the single-thread executor, so its loads run one at a time, apart from
            // the six drawing threads.
            dataListView.setExecutorService(dataListExecutor);

            // レイアウトに追加
            if(dataListPane == null) {
                refillParent.addView(dataListContainer);
                // The container is told the pane's id only when the pane is first added. That lets
                // it move the pane for setPosition and isOpen.
                if (refillParent instanceof RefillContainerView) {
                    ((RefillContainerView) refillParent).setDataListView(dataListContainer.getId());
                }
            }
            this.dataListContainer = dataListContainer;
            this.dataListView = dataListView;

        } else {
            // DatalistPane を削除

            if(dataListPane != null) {
                // 削除
                refillParent.removeView(dataListPane);
            }
            // Clearing both fields keeps the rule that the list exists only while the refill has a
            // pending update.
            this.dataListContainer = null;
            this.dataListView = null;

        }
    }

    @Override
    public void onDataListItemClick(EventItem parameter) {
        // There is nothing to start without an activity or an item.
        FragmentActivity activity = getActivity();
        if(activity == null || parameter == null) {
            return;
        }

        // The checks are tried in order and only the first match acts. First, an alternativeUri
        // opens through ACTION_VIEW. Then an event with a non-negative id opens the detail screen
        // with request code 19. Last, the event action manager handles the item if it can.
        // Otherwise the click is ignored.
        if(parameter.event != null && !TextUtils.isEmpty(parameter.event.alternativeUri)) {
            // Intent定義による処理
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(parameter.event.alternativeUri));
            startActivity(intent);
        }

        else if(parameter.event != null && parameter.event.id != null && parameter.event.id >= 0) {
            // 予定詳細
            Intent intent = new Intent(activity, EventDetailActivity.class);
            intent.putExtra("service_type", parameter.event.source);
            intent.putExtra("id", parameter.event.id.longValue());
            // The selected date, the event's beginMillis, is added only when repeatStart is set.
            if(parameter.event.repeatStart != null) {
                intent.putExtra("selected_date", parameter.event.beginMillis);
            }
            startActivityForResult(intent, 19);
        }

        else if(EventActionManager.getInstance().canHandle(parameter)){
            // ユーザー定義処理
            EventActionManager.getInstance().handle(parameter);
        }
    }

    /**
     * 生成。<br>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The field is reset before the restore, so a kind can only come from the
        // "arg_refill_kind" key written by onSaveInstanceState. Otherwise it stays null and
        // getChosenRefillKind falls back to preferences.
        super.onCreate(savedInstanceState);

        // refillKind
        refillKind = null;
        if(savedInstanceState != null && savedInstanceState.containsKey("arg_refill_kind")) {
            refillKind = ViewType.valueOfSelf(savedInstanceState.getString("arg_refill_kind"));
        }

        // 描画共通タスク
        drawExecutor = Executors.newFixedThreadPool(6, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Thread names carry the subclass's simple name and a role suffix, so threads from
                // different fragments can be told apart.
                Thread thread = new Thread(r, logTag + ":drawRefill");
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    /**
                     * 予期せぬ例外発生ハンドラ
                     */
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        // Uncaught exceptions on these threads are logged only in debug builds.
                        if (BuildConfigReader.debug) {
                            Log.e(logTag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), e);
                        }
                    }
                });
                app.util.AppUtils.installHandler(thread);
                return thread;
            }
        });
        // 詳細一覧共通タスク
        dataListExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The list pool has one thread, so its tasks run strictly in submission order.
                Thread thread = new Thread(r, logTag + ":dataList");
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    /**
                     * 予期せぬ例外発生ハンドラ
                     */
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (BuildConfigReader.debug) {
                            Log.e(logTag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), e);
                        }
                    }
                });
                app.util.AppUtils.installHandler(thread);
                return thread;
            }
        });

        // イベントアクションに登録
        EventActionManager.getInstance().register(this);
    }

    /**
     * キー押下イベント。 back を処理する。<br>
     *
     * @param event イベント
     * @param keyCode キー
     * @param view ビュー
     * @return 消費した場合にtrue
     */
    @Override
    public boolean onKey(final View view, int keyCode, KeyEvent event) {
        // Back is handled in steps and only the first that applies consumes it. First, a monthly
        // list that is open is moved to its stored resting position. Next, a host selection is
        // cleared. Any other key, or a back press with nothing to undo, returns false.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                DataListView dataListView = this.dataListView;
                // 月表示時のみに有効な動作
                if(getRefillKind() == ViewType.MONTHLY) {
                    RefillContainerView refillParent = (RefillContainerView) getRefillContainer();
                    if(dataListView != null && refillParent != null) {
                        // リストを閉じる
                        if (refillParent.isOpen()) {
                            int index;
                            // This uses the same null-to-DEFAULT and modulo rule as
                            // changeRefillKind, but reads the position from the current in-memory
                            // setting rather than from preferences.
                            Integer position = ((MonthlyRefillSetting) this.refillSetting).dataListPosition;
                            if (position == null) {
                                index = RefillContainerView.Position.DEFAULT.ordinal();
                            } else {
                                index = position;
                            }
                            RefillContainerView.Position[] values = RefillContainerView.Position.values();
                            RefillContainerView.Position actual = values[index % values.length];
                            // Returning true marks the back press as used, so the selection is
                            // left alone on this press.
                            refillParent.setPosition(actual, true);
                            return true;
                        }
                    }
                }

                SelectionHost calendarView = this.calendarView;
                if(calendarView != null) {
                    if(calendarView.getSelection() != null) {
                        // カレンダーの選択情報を消去
                        calendarView.setSelection(null);
                        // Each back press clears at most one thing: the open list first, then the
                        // selection.
                        return true;
                    }
                }

            } break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // This undoes the registration made in onCreate before anything else is released.
        super.onDestroy();

        // イベントアクションから解除
        EventActionManager.getInstance().unregister(this);

        // タスク解放
        dataListExecutor.shutdown();
        try {
            // A wait of zero returns at once, so any task still queued or running is cancelled
            // with shutdownNow. The list pool is stopped before the drawing pool.
            if (!dataListExecutor.awaitTermination(0, TimeUnit.MILLISECONDS)) {
                dataListExecutor.shutdownNow();
            }
        } catch (InterruptedException ie) {
            dataListExecutor.shutdownNow();
        }
        drawExecutor.shutdown();
        try {
            if (!drawExecutor.awaitTermination(0, TimeUnit.MILLISECONDS)) {
                drawExecutor.shutdownNow();
            }
        } catch (InterruptedException ie) {
            drawExecutor.shutdownNow();
        }

        // Refillを解放
        if(this.refill != null) {
            // The refill is reset only after its drawing pool is stopped, but the field keeps the
            // reset instance.
            this.refill.reset();
        }

        // リフィル設定を保存
        saveCurrentRefillSetting();
    }

    /**
     * カレンダー選択時のコールバック。<br>
     * ここでは主にリフィルビュー上のコンテナレイアウトの開閉にともなった位置移動を制御する。
     * @param calendarView
     * @param refill
     * @param from      移動元位置
     * @param to        移動先位置
     */
    @Override
    public void onCellClicked(SelectionHost calendarView, CalendarDelegate refill, CalendarLayout from, CalendarLayout to) {
        // Only a MONTHLY refill with a pending update reacts. A second click on the same cell
        // opens the list. A click on a different cell opens it only if it is currently closed. All
        // other clicks leave the container alone.
        if (BuildConfigReader.debug && !AppUtils.isMainThread()) {
            Log.e(calendarView.getClass().getSimpleName(), "RefillView.onCellClicked, Please call from the UI thread!!");
        }
        if(refill.hasPendingUpdate() && CompareUtils.containsValue(refill.getStateProvider(), new ViewType[]{ViewType.MONTHLY})) {
            if(from != null && CompareUtils.objectsEqual(from, to)) {
                RefillContainerView refillParent = (RefillContainerView) getRefillContainer();
                if(refillParent != null) {
                    refillParent.setPosition(RefillContainerView.Position.OPEN, true);
                }
            } else {
                RefillContainerView refillParent = (RefillContainerView) getRefillContainer();
                if(refillParent != null && refillParent.isClosed()) {
                    refillParent.setPosition(RefillContainerView.Position.OPEN, true);
                }
            }
        }
    }

    /**
     * リフィルを格納している親コンテナを取得する。
     * refillViewが格納対象となる前提を取る。
     */
    protected abstract ViewGroup getRefillContainer();

    /**
     * 描画タスク
     */
    protected ExecutorService getDrawExecutor() {
        // This is null before onCreate. After onDestroy it still returns the pool, which by then
        // has been shut down.
        return drawExecutor;
    }

    /**
     * リフィルを取得する。
     *
     * @return リフィル
     */
    protected synchronized CalendarDelegate getRefill() {
        // Synchronized like getOrCreateRefill and setRefill, so it sees the refill they last
        // stored.
        return refill;
    }

    /**
     * リフィル設定をリフレッシュする
     * @return 対応するリフィル設定
     */
    protected IRefillSetting createCurrentRefillSetting() {
        // This uses the resolved kind, so it returns a setting even while the refillKind field is
        // still null.
        return createRefillSetting(getRefillKind());
    }

    /**
     * リフィル設定を保存する
     */
    protected boolean saveCurrentRefillSetting() {
        // This uses the raw refillKind field. While the field is null, nothing is saved and false
        // is returned.
        return saveRefillSetting(this.refillSetting, this.refillKind);
    }

}
