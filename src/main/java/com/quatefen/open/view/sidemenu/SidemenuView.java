/*
 * Hosts a left and a right side menu inside a DrawerLayout and binds each drawer's list view,
 * header and footer to a selected MenuPosition. Callers run initContents once to look up the child
 * views and load both lists. After that, changeSidemenu and its public wrappers store the
 * position, persist it under "last_used_sidemenu_type" and hand off to showLeftMenu or
 * showRightMenu. Those two fill the list and swap header and footer views, whose tags record what
 * is installed. The gravityEnabled flags gate loading, reloading, opening and closing per side,
 * and they are saved and restored with the selected position through SavedState. The fixed toolbar
 * buttons and the left footer toolbar forward clicks to the target fragment when it implements the
 * matching listener.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import app.action.ActionRequest;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.analytics.FlurryTracker;
import app.analytics.TabType;

import com.quatefen.agenda.R;
import com.quatefen.open.MainFragment;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.view.JToolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.widget.JToggleButton;

import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ParcelUtils;
import app.util.TimeLogger;

import db.CalendarType;
import db.ViewType;

import app.listing.SectionAdapter;

import app.prefs.GeneralPreferences;

import app.settings.ToolbarAction;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import types.Placement;

import app.astro.ChangeListener;
import app.astro.DimensionConverter;
import app.astro.ViewScaler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * SidemenuView for drawers.
 * 左右のサイドメニューをドロワーとして表示する。
 */
public class SidemenuView extends DrawerLayout implements View.OnClickListener, ChangeListener {

    /**
     * Log tag
     */
    private static final String TAG = SidemenuView.class.getSimpleName();

    /**
     * Drawer gravities in a fixed order. Each index here is also the index of the matching flag in
     * gravityEnabled, so index 0 is the start (left) drawer and index 1 the end (right) drawer.
     * GravityCompat.START contains every bit of Gravity.LEFT, and END every bit of Gravity.RIGHT,
     * which is why the LEFT and RIGHT masks used across this class find them.
     */
    private static int[] GRAVITIES = new int[]{GravityCompat.START, GravityCompat.END};

    /**
     * View初期化済み状態
     */
    private boolean initialized = false;
    /**
     * サイドメニューのタイプ
     */
    private MenuPosition sidemenuType = null;
    /**
     * データリストの種類
     */
    private ShortcutType dataListType = null;
    /**
     * データリストの指定日
     */
    private Integer selectedDate = null;
    /**
     * ターゲットFragment
     */
    private Fragment targetFragment = null;
    /**
     * 招待表示フラグ
     */
    private boolean invitationVisible = false;

    /**
     * Gravityごとのサイドメニューの有効状態
     */
    private final boolean[] gravityEnabled = new boolean[GRAVITIES.length];

    /**
     * Active ListViews.
     */
    private List<SideListView> sideListViews;



    /**
     * Left drawer parts looked up by initViews. Each stays null when the layout lacks its id, and
     * every user checks for null. The header and footer frames carry a tag (vtag_header_type or
     * vtag_footer_type) that records what is currently installed in them.
     */
    private LeftMenuListView leftMenuListView;
    private FrameLayout      leftMenuHeader;
    private FrameLayout      leftMenuFooter;
    private BorderView leftMenuHeaderBorder;
    private BorderView leftMenuFooterBorder;

    /**
     * Right drawer parts, found and null-checked the same way as the left ones.
     */
    private RightMenuListView rightMenuListView;
    private FrameLayout       rightMenuHeader;
    private FrameLayout       rightMenuFooter;
    private BorderView rightMenuHeaderBorder;
    private BorderView rightMenuFooterBorder;

    /**
     * Fixed button rows whose bottom padding updateBottomPadding adjusts. The four right buttons
     * and two left buttons send their clicks to onClick.
     */
    private LinearLayout      rightButtonMenuContainer;
    private JToolbarButton rightMenuAddNew;
    private JToolbarButton rightMenuToday;
    private JToolbarButton rightMenuCheck;
    private JToolbarButton rightMenuSetting;
    /**
     * Toolbar built for the left footer by showLeftMenu and replaced each time that footer is
     * rebuilt. setToolbarItems and setToolbarButtonSelected act on it and do nothing while it is
     * null.
     */
    private JToolbar toolbar;
    private LinearLayout      leftButtonMenuContainer;
    private JToolbarButton leftMenuCheck;
    private JToolbarButton leftMenuCalendar;

    /**
     * {@inheritDoc}
     */
    public SidemenuView(Context context, AttributeSet attrs) {
        // Every drawer starts enabled; onRestoreInstanceState may later overwrite these flags.
        super(context, attrs);
        for(int i=0; i<gravityEnabled.length; i++) {
            gravityEnabled[i] = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    public SidemenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        for(int i=0; i<gravityEnabled.length; i++) {
            gravityEnabled[i] = true;
        }
    }

    /**
     * 初期化済みか否か
     * @return 初期化済みの場合はtrueを返す
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True while either drawer is open or partly open, including mid-slide, since DrawerLayout
     * counts any on-screen portion as visible.
     */
    public boolean hasVisibleMenu() {
        return isDrawerVisible(Gravity.LEFT) || isDrawerVisible(Gravity.RIGHT);
    }

    /**
     * ターゲットFragmentを取得する。
     * @return Fragment
     */
    public final Fragment getTargetFragment() {
        return targetFragment;
    }

    /**
     * サイドメニューの選択状態を変更する。
     * @param sidemenuType サイドメニュータイプ
     * @return 初期化済みの場合はtrueを返す。
     */
    public boolean selectSidemenuType(MenuPosition sidemenuType) {
        // Passes no data-list kind or date. For DATA_LIST, a previously stored kind or date
        // therefore counts as a change and triggers a rebind with nulls.
        return selectSidemenu(sidemenuType, null, null);
    }

    /**
     * サイドメニューの選択状態を変更する。
     * @param sidemenuType サイドメニュータイプ
     * @param dataListKind データリストの種類
     * @param selectedDate 指定日
     * @return 初期化済みの場合はtrueを返す。
     */
    public boolean selectSidemenu(MenuPosition sidemenuType, ShortcutType dataListKind, Integer selectedDate) {
        // Never forces. Returns false only when initContents has not completed, and true
        // otherwise, even when nothing had to change.
        return changeSidemenu(sidemenuType, dataListKind, selectedDate, false);
    }

    /**
     * サイドメニューの表示内容を変更する。
     * @param sidemenuType サイドメニュータイプ
     */
    public void showSidemenuType(MenuPosition sidemenuType) {
        // DATA_LIST needs a kind and a date that this overload cannot pass, so debug builds log
        // the omission; the call still proceeds with nulls.
        if(MenuPosition.DATA_LIST.equals(sidemenuType) && BuildConfigReader.DEBUG) Log.e(TAG, "Parameter is missing. (dataListKind, selectedDate)");
        setSidemenuType(sidemenuType, null, null);
    }

    /**
     * サイドメニューの表示内容を変更する。
     * @param sidemenuType サイドメニュータイプ
     * @param dataListKind データリストの種類
     * @param selectedDate 指定日
     */
    public void setSidemenuType(MenuPosition sidemenuType, ShortcutType dataListKind, Integer selectedDate) {
        // Nothing is opened while the view is uninitialized.
        if(!selectSidemenu(sidemenuType, dataListKind, selectedDate)) {
            if(BuildConfigReader.DEBUG) Log.d(TAG, "Failed to set sidemenu types.");
            return;
        }

        // A null type was bound as MAIN by selectSidemenu but opens no drawer here. A disabled
        // side is bound but stays closed. setToolbarItems only changes anything for the left
        // gravity.
        if(sidemenuType != null && isGravityEnabled(sidemenuType.gravity())) {
            openDrawer(sidemenuType.gravity());
            setToolbarItems(sidemenuType.gravity());
        }
    }

    /**
     * Runs one enabled check, then calls onStart on the list view of each side whose bits are all
     * present in gravity. Example: Gravity.LEFT (0x03) matches only the left branch, because 0x03
     * & RIGHT (0x05) is 0x01. LEFT|RIGHT (0x07) runs both branches but is gated by the left flag
     * alone, because isGravityEnabled tests LEFT first.
     */
    public void reloadMenu(int gravity) {
        long ms = System.currentTimeMillis();
        // isGravityEnabled throws when gravity holds neither the LEFT nor the RIGHT bits.
        if(!isGravityEnabled(gravity)) return;
        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            if(leftMenuListView != null) {
                leftMenuListView.onStart();
            }
        }
        if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            if(rightMenuListView != null) {
                rightMenuListView.onStart();
            }
        }
        TimeLogger.logInterval(ms);
    }

    /**
     * 現在選択中のサイドメニュータイプを取得する。
     * @return サイドメニュータイプ
     */
    public MenuPosition getSidemenuType() {
        // Reads the field once, then rechecks it under the class lock. While nothing is bound it
        // falls back to the persisted type, and finally to MAIN. The fallback is not written back
        // to the field, so a later changeSidemenu still treats the menu as unbound.
        MenuPosition type = this.sidemenuType;
        if(type == null) {
            synchronized (SidemenuView.class) {
                type = this.sidemenuType;
                if(type == null) {
                    type = MenuPosition.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("last_used_sidemenu_type"));
                }
            }
        }
        return type == null ? MenuPosition.MAIN : type;
    }

    /**
     * サイドメニューを読み込む。
     */
    public void loadMenu(int gravity) {
        // Same side selection and enabled gate as reloadMenu, but calls refresh on the list views.
        // initContents runs it once per gravity right after initViews.
        long ms = System.currentTimeMillis();
        if(!isGravityEnabled(gravity)) return;

        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            if(leftMenuListView != null) {
                leftMenuListView.refresh();
            }
        }
        if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            if(rightMenuListView != null) {
                rightMenuListView.refresh();
            }
        }
        TimeLogger.logInterval(ms);
    }

    /**
     * サイドメニューを更新する。
     */
    public void updateMenu(int gravity) {
        // Same pattern as loadMenu, forwarding onResume to the list view of each selected side.
        long ms = System.currentTimeMillis();
        if(!isGravityEnabled(gravity)) return;

        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            if(leftMenuListView != null) {
                leftMenuListView.onResume();
            }
        }
        if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            if(rightMenuListView != null) {
                rightMenuListView.onResume();
            }
        }
        TimeLogger.logInterval(ms);
    }

    /**
     * 状態を元にサイドメニューをバインドする。
     * @param sidemenuType サイドメニュータイプ
     * @param dataListKind データリストの種類
     * @param selectedDate 指定日
     */
    private boolean changeSidemenu(MenuPosition sidemenuType, ShortcutType dataListKind, Integer selectedDate, boolean force) {
        // Before initContents completes, the views are unbound, so the change is refused with
        // false and the fields keep their old values.
        if(!isInitialized()) {
            return false;
        }
        // Padding is recomputed on every initialized call, including calls that end up changing
        // nothing.
        updateBottomPadding();

        // 変更なしの場合は何もしない
        if(sidemenuType == null) {
            // A null request means MAIN.
            sidemenuType = MenuPosition.MAIN;
        }
        if(!force && sidemenuType.equals(this.sidemenuType)
                && !(MenuPosition.DATA_LIST.equals(sidemenuType) && (!CompareUtils.objectsEqual(dataListKind, this.dataListType) || !CompareUtils.objectsEqual(selectedDate, this.selectedDate)))) {
            return true;
        }
        // Persists only when the type actually changes, so a forced rebind of the same type, or a
        // new data-list kind, leaves the preference alone. getSidemenuType reads this value back
        // while no type is bound.
        if(!sidemenuType.equals(this.sidemenuType)) {
            GeneralPreferences.getInstance().putIntDefault("last_used_sidemenu_type", sidemenuType.value());
        }

        applySidemenu(sidemenuType, dataListKind, selectedDate, force);
        return true;
    }

    /** Assigns the sidemenuType, dataListType and selectedDate fields and shows the menu in the drawer it belongs to. */
    private void applySidemenu(MenuPosition sidemenuType, ShortcutType dataListKind, Integer selectedDate, boolean force) {
        this.sidemenuType = sidemenuType;
        this.dataListType = dataListKind;
        this.selectedDate = selectedDate;
        // isLeftMenu picks the drawer; the other drawer's contents stay as they were.
        if(sidemenuType.isLeftMenu()) {
            showLeftMenu(sidemenuType, dataListKind, selectedDate, force);
        } else {
            showRightMenu(sidemenuType, dataListKind, selectedDate, force);
        }
    }


    private void showLeftMenu(MenuPosition sidemenuType, ShortcutType dataListKind, Integer selectedDate, final boolean force) {
        // Binds the left list for the type, resets the header and then rebuilds or rescales the
        // left footer toolbar and updates its highlight. DATA_LIST and unlisted types leave the
        // list itself untouched.
        LeftMenuListView menu = leftMenuListView;
        switch(sidemenuType) {
        case MAIN:
            // カレンダーセット
            if(menu != null) {
                // MAIN and CALENDAR show the same calendar set, for the main calendar from
                // preferences. When no main calendar is set, both arguments are null.
                CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
                CalendarType calendarType = mainCalendarId != null ? mainCalendarId.type : null;
                menu.showCalendarSet(calendarType != null ? calendarType.value() : null, mainCalendarId != null ? mainCalendarId.number : null);
            }
            break;
        case SETTING:
            // 設定一覧
            if(menu != null) {
                menu.showSettings();
            }
            break;
        case CALENDAR:
            // カレンダー設定
            if(menu != null) {
                CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
                CalendarType calendarType = mainCalendarId != null ? mainCalendarId.type : null;
                menu.showCalendarSet(calendarType != null ? calendarType.value() : null, mainCalendarId != null ? mainCalendarId.number : null);
            }
            break;
        case NOTIFICATION:
            if(menu != null) {
                menu.showInformation();
            }
            break;
        default:
            break;
        }

        // Clear header
        if(getHeaderTag(Gravity.LEFT) != null) {
            // A tagged header belongs to an earlier binding. The left menu installs no header, so
            // its frame, tag and border are reset.
            clearHeaderView(Gravity.LEFT);
        }

        // Prepare footer
        final boolean showFooter = force || getFooterTag(Gravity.LEFT) == null;
        if(showFooter) {
            // The listener holds the fragment that is current at this moment through a weak
            // reference. A later setTargetFragment reaches it only after the footer is rebuilt,
            // and a collected fragment simply receives nothing.
            final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(getTargetFragment());
            DimensionConverter dc = ThemeManager.getInstance().getLayout();
            JToolbar toolbar = new JToolbar(getContext());
            // Full width and 50dp high, converted to pixels by the theme's layout converter and
            // rounded.
            toolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.round(dc.dpToPx(50))));
            toolbar.setOnItemClickListener(new JToolbar.ItemClickListener() {
                @Override
                public void onItemClick(JToolbar toolbarView, ToolbarItem item) {
                    Fragment frg = fragmentRef.get();
                    // The click reaches the fragment only when it implements the toolbar listener.
                    // The analytics events below are sent either way, one for the hamburger key
                    // and one for the preferences key.
                    if(frg instanceof JToolbar.ItemClickListener) {
                        ((JToolbar.ItemClickListener)frg).onItemClick(toolbarView, item);
                    }
                    if(item!=null && ToolbarAction.HAMBURGER.value().equals(item.itemKey)) {
                        FlurryTracker.getInstance().sendEventWithKeyValues("sidemenu_tab", new String[][]{{"operation", TabType.CALENDAR.value()}});
                    }
                    if(item!=null && ToolbarAction.PREFERENCES.value().equals(item.itemKey)) {
                        FlurryTracker.getInstance().sendEventWithKeyValues("sidemenu_tab", new String[][]{{"operation", TabType.SETTING.value()}});
                    }
                }
            });
            // Replaces the toolbar that setToolbarItems and setToolbarButtonSelected act on,
            // before either runs.
            this.toolbar = toolbar;
            // Toolbar button items
            setToolbarItems(Gravity.LEFT);
            // clearFooter removes any previous toolbar first, because addFooterView appends to the
            // frame.
            clearFooter(Gravity.LEFT);
            addFooterView(Gravity.LEFT, toolbar, new Object());
        } else {
            FrameLayout footer = getFooterLayout(Gravity.LEFT);
            if(footer != null) {
                // Keeps the installed toolbar and only reapplies scaling to it.
                ContentViewBinder.scaleView(footer);
            }
        }

        // Update button highlights
        switch(sidemenuType) {
        // MAIN and CALENDAR both highlight the hamburger button. DATA_LIST keeps whatever was
        // highlighted before. Unlisted types pass NONE, which deselects every button whose key
        // differs from it.
        case MAIN:
            setToolbarButtonSelected(ToolbarAction.HAMBURGER);
            break;
        case SETTING:
            setToolbarButtonSelected(ToolbarAction.PREFERENCES);
            break;
        case CALENDAR:
            setToolbarButtonSelected(ToolbarAction.HAMBURGER);
            break;
        case DATA_LIST:
            break;
        case NOTIFICATION:
            setToolbarButtonSelected(ToolbarAction.NOTIFICATION);
            break;
        default:
            setToolbarButtonSelected(ToolbarAction.NONE);
            break;
        }
    }

    private void showRightMenu(MenuPosition sidemenuType, ShortcutType dataListKind, Integer selectedDate, boolean force) {
        RightMenuListView menu = this.rightMenuListView;
        switch(sidemenuType) {
        case SETTING:
            // 設定一覧
            if(menu != null) {
                menu.showSettings();
            }
            break;
        case CALENDAR:
            // カレンダー設定
            if(menu != null) {
                CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
                CalendarType calendarType = mainCalendarId != null ? mainCalendarId.type : null;
                menu.showCalendarSettings(calendarType != null ? calendarType.value() : null, mainCalendarId != null ? mainCalendarId.number : null);
            }
            break;
        case DATA_LIST:
            // データリスト表示
            if(menu != null) {
                final boolean prevExpanded = menu.isExpanded();
                menu.showDataList(dataListKind, selectedDate);
                if(ShortcutType.TODO.equals(dataListKind)) {
                    menu.setExpanded(prevExpanded);
                }
            }

            // When the header tag is a String naming the same kind, the header is kept and only
            // rescaled.
            Object headerTag = getHeaderTag(Gravity.RIGHT);
            if(headerTag instanceof String && dataListKind.equals(ShortcutType.valueOfSelf((String)headerTag))) {
                // 現在のヘッダに適用済
                clearHeader(Gravity.RIGHT);
                break;
            }

            // TODAY shows no header.
            if(ShortcutType.TODAY.equals(dataListKind)) {
                clearHeaderView(Gravity.RIGHT);
            } else if(ShortcutType.EVENT.equals(dataListKind)) {
                clearHeaderView(Gravity.RIGHT);
                // The caption headers for EVENT, DIARY and NOTIFICATION differ only in their text.
                // Each first clears the old header, because addHeaderView appends, and tags the
                // new one with the kind.
                View hv = LayoutInflater.from(getContext()).inflate(SectionViews.getLayoutResId(), null, false);
                SectionViews.applySectionType(hv, SectionAdapter.ItemKind.CAPTION);
                TextView tv = SectionViews.findTextView(hv);
                if(tv != null) {
                    tv.setText(R.string.schedule);
                }
                addHeaderView(Gravity.RIGHT, hv, dataListKind);
                // clearHeader rescales the newly added header here rather than removing it.
                clearHeader(Gravity.RIGHT);
            } else if(ShortcutType.DIARY.equals(dataListKind)) {
                clearHeaderView(Gravity.RIGHT);
                View hv = LayoutInflater.from(getContext()).inflate(SectionViews.getLayoutResId(), null, false);
                SectionViews.applySectionType(hv, SectionAdapter.ItemKind.CAPTION);
                TextView tv = SectionViews.findTextView(hv);
                if(tv != null) {
                    tv.setText(R.string.diary);
                }
                addHeaderView(Gravity.RIGHT, hv, dataListKind);

                clearHeader(Gravity.RIGHT);
           } else if(ShortcutType.NOTIFICATION.equals(dataListKind)) {
                clearHeaderView(Gravity.RIGHT);
                View hv = LayoutInflater.from(getContext()).inflate(SectionViews.getLayoutResId(), null, false);
                SectionViews.applySectionType(hv, SectionAdapter.ItemKind.CAPTION);
                TextView tv = SectionViews.findTextView(hv);
                if(tv != null) {
                    tv.setText(R.string.notice);
                }
                addHeaderView(Gravity.RIGHT, hv, dataListKind);
                clearHeader(Gravity.RIGHT);
            } else if(ShortcutType.TODO.equals(dataListKind)) {
                clearHeaderView(Gravity.RIGHT);
                // The listener keeps the list view through a weak reference and does nothing once
                // it has been collected.
                final WeakReference<RightMenuListView> listRef = new WeakReference<RightMenuListView>(menu);
                // Local holder for the two toggle buttons. It is stored on the switcher container
                // under vtag_view_holder so the shared listener can find both buttons from either
                // one.
                class SwitcherHolder {
                    JToggleButton uncompletedButton;
                    JToggleButton   completedButton;
                }
                final SwitcherHolder holder = new SwitcherHolder();

                // The initial selection follows the list's current expanded state: uncompleted is
                // selected when collapsed, completed when expanded. With no list view, it starts
                // at uncompleted.
                boolean expanded = (menu != null && menu.isExpanded());

                View hv = LayoutInflater.from(getContext()).inflate(SectionViews.getLayoutResId(), null, false);
                SectionViews.applySectionType(hv, SectionAdapter.ItemKind.SWITCHER);
                View container = hv.findViewById(R.id.switcher);
                holder.uncompletedButton = (JToggleButton)hv.findViewById(R.id.section_switcher_1);
                holder.completedButton   = (JToggleButton)hv.findViewById(R.id.section_switcher_2);
                holder.uncompletedButton.setText(R.string.uncompleted);
                holder.completedButton.setText(R.string.completed);

                // 現在状態を復元
                holder.uncompletedButton.setSelected(!expanded);
                holder.completedButton.setSelected(expanded);
                container.setTag(R.id.vtag_view_holder, holder);

                View.OnClickListener buttonListener = new View.OnClickListener() {
                    // 直接の親が指定IDのViewGroupであればそれを返す
                    private View findAncestorWithId(View view, int ancestorId) {
                        // Returns the direct parent only when it is a ViewGroup with the given id.
                        // A ViewGroup parent with another id yields null without looking further
                        // up.
                        ViewParent parent = view != null ? view.getParent() : null;
                        if(parent instanceof ViewGroup) {
                            if(((ViewGroup)parent).getId() == ancestorId) {
                                return (View)parent;
                            }
                        } else if(parent instanceof View) {
                            return findAncestorWithId((View)parent, ancestorId);
                        }
                        return null;
                    }

                    @Override
                    public void onClick(View view) {
                        RightMenuListView menu = listRef.get();
                        if(menu == null) return;

                        View container = findAncestorWithId(view, R.id.switcher);
                        // Clicks are ignored unless the container still holds a SwitcherHolder.
                        if(container == null || !(container.getTag(R.id.vtag_view_holder) instanceof SwitcherHolder)) return;

                        SwitcherHolder holder = (SwitcherHolder)container.getTag(R.id.vtag_view_holder);
                        // vtag_item holds the last state this listener applied. It is unset until
                        // the first click, so the first click always applies. Example: tapping
                        // completed while vtag_item is true gives nextExpanded true, which is
                        // equal, so the click is ignored; tapping uncompleted then gives false and
                        // switches the list.
                        Object liveExpanded = container.getTag(R.id.vtag_item);
                        boolean nextExpanded = view.equals(holder.completedButton);
                        if(liveExpanded instanceof Boolean && liveExpanded.equals(nextExpanded)) return;

                        // 表示を切り替え
                        menu.setExpanded(nextExpanded);
                        holder.uncompletedButton.setSelected(!nextExpanded);
                        holder.completedButton.setSelected(nextExpanded);

                        // Records the applied state for the next click's comparison.
                        container.setTag(R.id.vtag_item, nextExpanded);
                    }
                };
                holder.uncompletedButton.setOnClickListener(buttonListener);
                // Each button also carries its listener under vtag_listener.
                holder.uncompletedButton.setTag(R.id.vtag_listener, buttonListener);
                holder.completedButton.setOnClickListener(buttonListener);
                holder.completedButton.setTag(R.id.vtag_listener, buttonListener);

                addHeaderView(Gravity.RIGHT, hv, dataListKind);
                clearHeader(Gravity.RIGHT);
            } else {
                // Any other kind leaves the right header empty.
                clearHeaderView(Gravity.RIGHT);
            }

        default:
            break;
        }
    }


    private boolean initViews() {
        // Looks up every child by id. Any missing view stays null, and the rest of the class
        // null-checks it. Returns true once the wiring below is done.
        leftMenuListView   = (LeftMenuListView)    findViewById(R.id.left_menu_list);
        leftMenuHeader     = (FrameLayout)    findViewById(R.id.left_menu_header);
        leftMenuFooter     = (FrameLayout)    findViewById(R.id.left_menu_footer);
        leftMenuHeaderBorder = (BorderView)findViewById(R.id.left_menu_header_border);
        leftMenuFooterBorder = (BorderView)findViewById(R.id.left_menu_footer_border);

        rightMenuListView  = (RightMenuListView)findViewById(R.id.right_menu_list);
        rightMenuHeader     = (FrameLayout)    findViewById(R.id.right_menu_header);
        rightMenuFooter     = (FrameLayout)    findViewById(R.id.right_menu_footer);
        rightMenuHeaderBorder = (BorderView)findViewById(R.id.right_menu_header_border);
        rightMenuFooterBorder = (BorderView)findViewById(R.id.right_menu_footer_border);

        rightButtonMenuContainer = (LinearLayout)  findViewById(R.id.right_button_menu_container);
        rightMenuAddNew          = (JToolbarButton)findViewById(R.id.right_menu_add_new);
        rightMenuToday           = (JToolbarButton)findViewById(R.id.right_menu_today);
        rightMenuCheck           = (JToolbarButton)findViewById(R.id.right_menu_check);
        rightMenuSetting         = (JToolbarButton)findViewById(R.id.right_menu_setting);

        leftButtonMenuContainer = (LinearLayout)  findViewById(R.id.left_button_menu_container);
        leftMenuCheck           = (JToolbarButton)findViewById(R.id.left_menu_check);
        leftMenuCalendar        = (JToolbarButton)findViewById(R.id.left_menu_calendar);

        // Only list views that exist join sideListViews, which later receives reset, release and
        // theme calls. The invitation flag is applied before init, which carries over a value set
        // by setInvitationVisible before the lists were found.
        sideListViews = new ArrayList<SideListView>();
        if(leftMenuListView != null) { sideListViews.add(leftMenuListView); leftMenuListView.setInvitationVisible(invitationVisible); }
        if(rightMenuListView != null) { sideListViews.add(rightMenuListView); rightMenuListView.setInvitationVisible(invitationVisible); }
        for(SideListView sideListView : sideListViews) {
            sideListView.init();
        }

        // Set Foot buttons
        for(JToolbarButton button : new JToolbarButton[]{rightMenuAddNew, rightMenuToday, rightMenuCheck, rightMenuSetting}) {
            if (button != null) {
                button.setOnClickListener(this);
                button.setButtonBackground(true);
            }
        }
        for(JToolbarButton button : new JToolbarButton[]{leftMenuCheck, leftMenuCalendar}) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // Each entry supplies the action, label and icon for one right button. An entry whose
        // button is missing is skipped in the loop below.
        ToolbarItem[] setObj = {
                new ToolbarItem(ToolbarAction.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_plus)
               , new ToolbarItem(ToolbarAction.TODAY   , R.string.toolbar_today , R.drawable.ic_goto_today)
               , new ToolbarItem(ToolbarAction.CHECK   , R.string.toolbar_check , R.drawable.ic_toolbar_calendarset)
               , new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings)
        };
        // ContentViewBinder scales the 11.5dip label size and each button's view.
        ViewScaler scaler = new ContentViewBinder();
        for (int i=0; i<setObj.length; i++) {
            // The index follows the order of setObj: 0 is add-new, 1 is today, 2 is check, 3 is setting.
            JToolbarButton tb = (i==0 ? rightMenuAddNew : (i==1 ? rightMenuToday : (i==2 ? rightMenuCheck : (i==3 ? rightMenuSetting : null))));
            if(tb != null) {
                tb.setToolbarInfo(setObj[i]);
                tb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
                ViewScaler.scaleView(tb);
            }
        }

        return true;
    }

    /**
     * START also matches the LEFT mask and END the RIGHT mask; a gravity with neither gives null.
     * LEFT is tested first, so a value carrying both sets of bits resolves to the left side.
     */
    private BorderView getFooterBorder(int gravity) {
        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return leftMenuFooterBorder;
        } else if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return rightMenuFooterBorder;
        }
        return null;
    }

    /**
     * Null when the frame is missing or nothing is installed. showLeftMenu reads this to decide
     * whether to rebuild the toolbar.
     */
    private Object getFooterTag(int gravity) {
        FrameLayout footer = getFooterLayout(gravity);
        return footer == null ? null : footer.getTag(R.id.vtag_footer_type);
    }

    /**
     * Same left-first mapping as getFooterBorder, returning the footer frame.
     */
    private FrameLayout getFooterLayout(int gravity) {
        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return leftMenuFooter;
        } else if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return rightMenuFooter;
        }
        return null;
    }

    /**
     * Same left-first mapping as getFooterBorder, returning the header border.
     */
    private BorderView getHeaderBorder(int gravity) {
        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return leftMenuHeaderBorder;
        } else if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return rightMenuHeaderBorder;
        }
        return null;
    }

    /**
     * Returns the kind tag set by addHeaderView, or null after clearHeaderView or when the frame
     * is missing.
     */
    private Object getHeaderTag(int gravity) {
        FrameLayout header = getHeaderLayout(gravity);
        return header == null ? null : header.getTag(R.id.vtag_header_type);
    }

    /**
     * Same left-first mapping as getFooterBorder, returning the header frame.
     */
    private FrameLayout getHeaderLayout(int gravity) {
        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return leftMenuHeader;
        } else if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return rightMenuHeader;
        }
        return null;
    }

    /**
     * Keeps the header's children, tag and visibility, and only runs ContentViewBinder.scaleView
     * over it. showRightMenu calls it after installing a header.
     */
    private void clearHeader(int gravity) {
        FrameLayout header = getHeaderLayout(gravity);
        if(header == null) return;

        ContentViewBinder.scaleView(header);
    }

    /**
     * Releases every list adapter and empties the header and footer on both sides. clearContents
     * uses it when the view detaches.
     */
    private void releaseListViews() {
        if(sideListViews != null) {
            for(SideListView sideListView : sideListViews) {
                sideListView.releaseAdapters();
            }
        }
        for(int gravity : GRAVITIES) {
            clearHeaderView(gravity);
            clearFooter(gravity);
        }
    }

    /**
     * Empties the footer and hides it along with its border. The null tag makes the next
     * showLeftMenu build a fresh toolbar.
     */
    private void clearFooter(int gravity) {
        FrameLayout footer = getFooterLayout(gravity);
        if(footer == null) return;

        footer.removeAllViews();
        footer.setTag(R.id.vtag_footer_type, null);
        footer.setVisibility(View.GONE);
        BorderView border = getFooterBorder(gravity);
        if(border != null) {
            border.setVisibility(View.GONE);
        }
    }

    /**
     * Header counterpart of clearFooter; the null tag also makes getHeaderTag report that nothing
     * is installed.
     */
    private void clearHeaderView(int gravity) {
        FrameLayout header = getHeaderLayout(gravity);
        if(header == null) return;

        header.removeAllViews();
        header.setTag(R.id.vtag_header_type, null);
        header.setVisibility(View.GONE);
        BorderView border = getHeaderBorder(gravity);
        if(border != null) {
            border.setVisibility(View.GONE);
        }
    }

    /**
     * Appends the view, so callers clear the frame first. The tag records what is installed, and
     * the frame and its border become visible.
     */
    private void addFooterView(int gravity, View view, Object tag) {
        FrameLayout footer = getFooterLayout(gravity);
        if(footer == null) return;

        footer.addView(view);
        footer.setTag(R.id.vtag_footer_type, tag);
        footer.setVisibility(View.VISIBLE);
        BorderView border = getFooterBorder(gravity);
        if(border != null) {
            border.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header counterpart of addFooterView, with the same append-then-tag rule.
     */
    private void addHeaderView(int gravity, View view, Object tag) {
        FrameLayout header = getHeaderLayout(gravity);
        if(header == null) return;

        header.addView(view);
        header.setTag(R.id.vtag_header_type, tag);
        header.setVisibility(View.VISIBLE);
        BorderView border = getHeaderBorder(gravity);
        if(border != null) {
            border.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the width of each list view's parent to the theme's getVariant value times that side's
     * ratio. Example: a value of 1000 gives 650 on the left and 675 on the right.
     */
    private void updateMenuWidths() {
        int safeWidth = ThemeManager.getInstance().getVariant();

        for(SideListViewScale v : new SideListViewScale[]{
                new SideListViewScale(leftMenuListView, LEFT_MENU_WIDTH_RATIO),
                new SideListViewScale(rightMenuListView, RIGHT_MENU_WIDTH_RATIO)
            }) {
            if(v.listView != null) {
                // The parent, not the list itself, is resized; the cast requires it to be a
                // ViewGroup.
                ViewGroup parent = (ViewGroup) v.listView.getParent();
                if(parent != null) {
                    setViewWidth(parent, safeWidth * v.widthRatio);
                }
            }
        }
    }

    private void setViewWidth(View view, float width) {
        // Rounds half up for positive widths: 702.4 gives 702 and 702.6 gives 703. The params are
        // changed in place without requesting layout; onMeasure calls this before measuring, so
        // the new width takes part in that pass.
        view.getLayoutParams().width = (int) (width + 0.5f);
    }

    /**
     * Selects each button whose item key equals the action's value and deselects the rest.
     */
    private void setToolbarButtonSelected(ToolbarAction itemKey) {
        JToolbar toolbar = this.toolbar;
        if(toolbar != null) {
            for(JToolbarButton btn : toolbar.getToolbarButtons()) {
                if(btn.getToolbarInfo().itemKey.equals(itemKey.value())) {
                    btn.setSelected(true);
                } else {
                    btn.setSelected(false);
                }
            }
        }
    }

    /**
     * Only the left gravity has items. BACK, SYNC and ADD_CALENDAR are always added. When the
     * toolbar position preference is HIDE, PREFERENCES is added too, and before it a SWITCH_REFILL
     * item if the target is a MainFragment. The left toolbar therefore holds three to five items.
     * Other gravities leave the toolbar as it is.
     */
    private void setToolbarItems(int gravity) {
        JToolbar toolbar = this.toolbar;
        if(toolbar == null) return;

        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            List<ToolbarItem> items = new ArrayList<ToolbarItem>();

            items.add(new ToolbarItem(ToolbarAction.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back));

            items.add(new ToolbarItem(ToolbarAction.SYNC, R.string.toolbar_sync, R.drawable.ic_toolbar_sync));

            items.add(new ToolbarItem(ToolbarAction.ADD_CALENDAR, R.string.toolbar_add_calendar, R.drawable.ic_toolbar_add));

            Placement toolbarPos = Placement.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_toolbar_position"));
            if (Placement.HIDE.equals(toolbarPos)) {
                Fragment targetFragment = getTargetFragment();
                if (targetFragment instanceof MainFragment) {  //refill
                    // In TIMEVIEW the switch item uses the monthly label and icon; any other view
                    // type gets the list label and refill icon.
                    if (((MainFragment) targetFragment).getViewType().equals(ViewType.TIMEVIEW)) {
                        items.add(new ToolbarItem(ToolbarAction.SWITCH_REFILL, R.string.toolbar_monthly, R.drawable.ic_toolbar_month));
                    } else {
                        items.add(new ToolbarItem(ToolbarAction.SWITCH_REFILL, R.string.toolbar_list, R.drawable.ic_switch_refill));
                    }
                }
                items.add(new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings));
            }

            // set ToolbarButtons above ToolbarItems
            this.toolbar.setItems(items);
            // Rescales the toolbar after its buttons are replaced.
            ContentViewBinder.scaleView(this.toolbar);
        }
    }

    /**
     * 表示中のListViewを更新する。
     */
    public void refreshListViews() {
        // Calls reset on every known list view. Before initViews the list is null and nothing
        // happens.
        if(this.sideListViews != null) {
            for(SideListView sideListView : sideListViews) {
                sideListView.reset();
            }
        }
    }

    /** Releases the list adapters and the header and footer views of both menus. */
    public void clearContents() {
        releaseListViews();
        // Nothing is bound any more, so the next open binds the menu, its header and footer again.
        this.sidemenuType = null;
    }

    /** Allows or blocks opening the left menu by dragging from the edge. */
    public void setLeftEnabledEdgeDrag(boolean enabled) {
        // LOCK_MODE_LOCKED_CLOSED blocks user gestures on that side, while openDrawer still works.
        // This lock is separate from the gravityEnabled flags.
        setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
    }

    /** Allows or blocks opening the right menu by dragging from the edge. */
    public void setRightEnabledEdgeDrag(boolean enabled) {
        setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    }

    /**
     * 有効なメニューを閉じる。
     */
    public void closeEnabledMenus() {
        // Closes only drawers whose gravity is enabled; a disabled side is left as it is.
        for(int gravity : GRAVITIES) {
            if(isGravityEnabled(gravity)) {
                closeDrawer(gravity);
            }
        }
    }

    /**
     * ある特定のGravityに対して、サイドメニューの利用が有効であるかを返す。<br>
     *
     * @param gravity 対象のGravity
     * @return 有効な場合はtrueを返す
     */
    public boolean isGravityEnabled(int gravity) {
        // Finds the index of the GRAVITIES entry that carries the requested side's bits and
        // returns that flag. Example: Gravity.RIGHT matches END at index 1, because END & RIGHT
        // equals RIGHT while START & RIGHT does not. A gravity with neither the LEFT nor the RIGHT
        // bits, such as 0, throws.
        if((gravity & Gravity.LEFT) == Gravity.LEFT) {
            for(int i=0; i<GRAVITIES.length; i++) {
                if((GRAVITIES[i] & Gravity.LEFT) == Gravity.LEFT) {
                    return gravityEnabled[i];
                }
            }
        } else if((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            for(int i=0; i<GRAVITIES.length; i++) {
                if((GRAVITIES[i] & Gravity.RIGHT) == Gravity.RIGHT) {
                    return gravityEnabled[i];
                }
            }
        }
        throw new RuntimeException(String.format("Illegal gravity is specified. [%d]", gravity));
    }

    public void initContents() {
        // Unlocked fast path. The check is repeated under the class lock so that initViews and the
        // first load run only once.
        if(initialized) {
            return;
        }
        synchronized (SidemenuView.class) {
            if(initialized) {
                // do nothing
            } else {
                if(!initViews()) {
                    if(BuildConfigReader.DEBUG) Log.d(TAG, "Failed to create contents.");
                    return;
                }
                for(int gravity : GRAVITIES) {
                    // Loads both sides, skipping any side whose gravity is disabled. initialized
                    // is set only afterwards, so changeSidemenu keeps refusing until both loads
                    // have run.
                    loadMenu(gravity);
                }
                initialized = true;
            }
        }
    }

    /**
     * Maps each fixed button to a refill action for the target fragment. Today is handled locally
     * by calling showToday on the right list, so nothing is forwarded for it. Unlisted ids set
     * refillAction to false and do nothing.
     */
    @Override
    public void onClick(View v) {
        // behavior of refillEventListener
        Fragment frg = getTargetFragment();
        ActionRequest extData = null;
        boolean refillAction = true;

        // A null view maps to -1, which falls to the default case.
        int id = v == null ? -1 : v.getId();
        switch(id) {
        case R.id.right_menu_add_new:
            if(frg instanceof ActionRequest.RefillEventListener) {
                extData = new ActionRequest(ActionRequest.RefillAction.ADD_NEW_EVENT);
            }
            break;
        case R.id.right_menu_today:
            if(rightMenuListView != null) {
                rightMenuListView.showToday();
            }
            break;
        case R.id.left_menu_calendar:
            if(frg instanceof ActionRequest.RefillEventListener) {
                extData = new ActionRequest(ActionRequest.RefillAction.SHOW_CALENDAR);
            }
            break;
        case R.id.right_menu_check:
        // Both check buttons request the calendar settings action.
        case R.id.left_menu_check:
            if(frg instanceof ActionRequest.RefillEventListener) {
                extData = new ActionRequest(ActionRequest.RefillAction.SHOW_CALENDAR_SETTING);
            }
            break;
        case R.id.right_menu_setting:
            if(frg instanceof ActionRequest.RefillEventListener) {
                extData = new ActionRequest(ActionRequest.RefillAction.SHOW_SETTING);
            }
            break;
        default:
            refillAction = false;
            break;
        }

        if(refillAction) {
            // An action is built only when the fragment implements RefillEventListener, so a null
            // extData means there is no listener to call.
            if (extData != null && frg instanceof ActionRequest.RefillEventListener) {
                ((ActionRequest.RefillEventListener) frg).onActionEvent(extData);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Contents are released before super. initialized stays true, so a later attach skips
        // initViews, while the next changeSidemenu rebinds the menu, header and footer because
        // sidemenuType is null.
        clearContents();
        super.onDetachedFromWindow();
    }


    /**
     * Fractions of the getVariant width used for the left and right list containers.
     */
    private static final float LEFT_MENU_WIDTH_RATIO = 0.65f;
    private static final float RIGHT_MENU_WIDTH_RATIO = 0.675f;

    /**
     * Pairs a list view with its width ratio for updateMenuWidths.
     */
    private static class SideListViewScale {
        final SideListView listView;
        final float widthRatio;
        SideListViewScale(SideListView listView, float widthRatio) {
            this.listView = listView;
            this.widthRatio = widthRatio;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are made EXACTLY with the incoming sizes, because DrawerLayout rejects other
        // modes outside edit mode. The menu widths are set first so the children are measured with
        // them.
        updateMenuWidths();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
                , MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
        );
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by onSaveInstanceState go straight to super.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        MenuPosition sidemenuTypeState = ss.sidemenuTypeState;
        ShortcutType dataListTypeState = ss.dataListTypeState;
        Integer selectedDateState = ss.selectedDateState;

        for(int i=0; i<GRAVITIES.length; i++) {
            if((GRAVITIES[i] & Gravity.LEFT) == Gravity.LEFT) {
                // A missing saved flag disables that side.
                gravityEnabled[i] = (ss.leftMenuVisible != null && ss.leftMenuVisible);
            } else if((GRAVITIES[i] & Gravity.RIGHT) == Gravity.RIGHT) {
                gravityEnabled[i] = (ss.rightMenuVisible != null && ss.rightMenuVisible);
            }
        }
        // The restored menu is applied to the drawer it belongs to, and the sidemenuType,
        // dataListType and selectedDate fields are assigned here.
        if(sidemenuTypeState != null) {
            // applySidemenu skips changeSidemenu's initialized check and its preference write. The
            // show methods null-check views that have not been looked up yet.
            applySidemenu(sidemenuTypeState, dataListTypeState, selectedDateState, false);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Captures the bound menu, its data-list arguments and the enabled flag of each side. The
        // flags are mapped through GRAVITIES with the same masks that restore uses.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.initializedState = this.initialized;
        ss.sidemenuTypeState = this.sidemenuType;
        ss.dataListTypeState = this.dataListType;
        ss.selectedDateState = this.selectedDate;

        for(int i=0; i<GRAVITIES.length; i++) {
            if((GRAVITIES[i] & Gravity.LEFT) == Gravity.LEFT) {
                ss.leftMenuVisible = gravityEnabled[i];
            } else if((GRAVITIES[i] & Gravity.RIGHT) == Gravity.RIGHT) {
                ss.rightMenuVisible = gravityEnabled[i];
            }
        }
        return ss;
    }


    /**
     * Parcelable state for this view. readExtra must read the fields in exactly the order
     * writeExtra writes them, because the parcel carries no field names.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        // declare properties to be saved
        public MenuPosition sidemenuTypeState;
        public ShortcutType dataListTypeState;
        public Integer selectedDateState;
        public boolean initializedState;
        public Boolean leftMenuVisible, rightMenuVisible;
        public Boolean extraFlagOne, extraFlagTwo;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            initializedState = ParcelUtils.readBoolean(in, false);
            // Enums travel in their value() form and are rebuilt with valueOfSelf.
            sidemenuTypeState = MenuPosition.valueOfSelf(ParcelUtils.readIntegerObject(in));
            dataListTypeState = ShortcutType.valueOfSelf(ParcelUtils.readString(in));
            selectedDateState = ParcelUtils.readIntegerObject(in);
            extraFlagOne = ParcelUtils.readBooleanObject(in);
            extraFlagTwo = ParcelUtils.readBooleanObject(in);
            leftMenuVisible = ParcelUtils.readBooleanObject(in);
            rightMenuVisible = ParcelUtils.readBooleanObject(in);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeBooleanObject(out, initializedState);
            // Null enums are written as null objects so every later field keeps its position.
            ParcelUtils.writeIntegerObject(out, sidemenuTypeState == null ? null : sidemenuTypeState.value());
            ParcelUtils.writeString(out, dataListTypeState == null ? null : dataListTypeState.value());
            ParcelUtils.writeIntegerObject(out, selectedDateState);
            ParcelUtils.writeBooleanObject(out, extraFlagOne);
            ParcelUtils.writeBooleanObject(out, extraFlagTwo);
            ParcelUtils.writeBooleanObject(out, leftMenuVisible);
            ParcelUtils.writeBooleanObject(out, rightMenuVisible);
        }

        /**
         * Lets the framework recreate SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
        };
    }

    @Override
    public void onChanged2(ThemeController controller) {
        // Forwards theme changes to each list view; nothing happens before initViews.
        if(sideListViews != null) {
            for(SideListView view : sideListViews) {
                view.onChanged2(controller);
            }
        }
    }

    public void setInvitationVisible(boolean visible) {
        // Stored so initViews can apply it to list views found later, and pushed to any list views
        // already found.
        invitationVisible = visible;
        if(leftMenuListView != null) {
            leftMenuListView.setInvitationVisible(visible);
        }
        if(rightMenuListView != null) {
            rightMenuListView.setInvitationVisible(visible);
        }
    }

    public void setTargetFragment(Fragment targetFragment) {
        // List views already found receive the fragment now. The left footer toolbar keeps the
        // fragment it captured until that footer is rebuilt.
        this.targetFragment = targetFragment;
        if(leftMenuListView != null) {
            leftMenuListView.setTargetFragment(targetFragment);
        }
        if(rightMenuListView != null) {
            rightMenuListView.setTargetFragment(targetFragment);
        }
    }

    /**
     * With force true, the no-change check is bypassed and the left footer toolbar is rebuilt; no
     * data-list arguments are passed.
     */
    public boolean changeSidemenuWithFlag(MenuPosition sidemenuType, boolean force) {
        return changeSidemenu(sidemenuType, null, null, force);
    }

    /**
     * Pads both button rows by the summed on-screen height of two containers found in the root
     * view. Example: one visible 120px container plus a hidden one gives 120, and when neither is
     * visible the padding goes back to 0.
     */
    public void updateBottomPadding() {
        LinearLayout[] buttonGroups = new LinearLayout[] { leftButtonMenuContainer, rightButtonMenuContainer };
        int paddingBottom = 0;
        View rootView = getRootView();
        if(rootView != null) {
            Rect globalVisibleRect = new Rect();
            int[] widgetIds = new int[] { R.id.market_notification_container, R.id.invitation_container };
            for(int id : widgetIds) {
                View itemView = rootView.findViewById(id);
                // getGlobalVisibleRect returns false when the view has no visible part on screen,
                // so an off-screen container adds nothing.
                if(itemView != null && itemView.getGlobalVisibleRect(globalVisibleRect) && itemView.getVisibility() == View.VISIBLE) {
                    paddingBottom += globalVisibleRect.height();
                }
            }
        }
        for(LinearLayout buttonGroup : buttonGroups) {
            if(buttonGroup != null) {
                buttonGroup.setPadding(0, 0, 0, paddingBottom);
            }
        }
    }
}
