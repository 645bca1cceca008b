/*
 * Right-hand side menu list that shows one of three menus (settings, calendar settings or the
 * agenda list) by stacking seven section adapters in one composite adapter and switching which
 * sections are visible. The show methods set the mode and its parameters, then refreshContents
 * runs onStart and onStop, which push those parameters into the adapters and apply visibility from
 * isSectionVisible. Item clicks are dispatched by item type to listener interfaces on the target
 * fragment or to the application object, which then broadcasts the change. Mode and agenda
 * parameters are kept across state saves through SavedState.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import app.listing.CompositeAdapter;
import app.paging2.AgendaSectionAdapter;
import app.paging2.CalendarSetListAdapter;
import app.paging2.Clearable;
import app.paging2.ColorSetAdapter;
import app.paging2.FontListAdapter;
import app.paging2.LifecycleCallback;
import app.paging2.ProductChoiceAdapter;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.SettingsAdapter;
import app.paging2.ShareActionAdapter;
import app.dao.TypedCursor;
import app.settings.ToolbarAction;
import app.theme.ColorSetEntry;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.action.ActionRequest;

import app.util.ParcelUtils;
import app.util.TimeLogger;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import java.lang.ref.WeakReference;

import app.list.item.CalendarListItem;
import command.CommandEvent;
import items.ShareEntry;


public class RightMenuListView extends SideListView implements AdapterView.OnItemClickListener {
    // 設定の状態
    private MenuMode mode = MenuMode.DATA_LIST;
    // リストアダプタ
    private ListAdapter[] adapters = new ListAdapter[ListSection.values().length];

    /** カレンダーキー */
    private String calendarKey = null;
    /** カレンダーID */
    private Long calendarId = null;
    /** 予定パネルの初期表示対象 */
    private ShortcutType startView = null;
    /** 予定パネルの初期表示対象のタブ番号 */
    private Integer startIndex = null;
    /** 予定パネルの展開状態 */
    private Boolean expanded = null;
    /** 招待・公開メニューの表示状態 */
    private boolean invitationVisible = false;

    /**
     * リストビュータイプ
     */
    public enum MenuMode {
        /** 設定メニュー */
        SETTING,
        /** カレンダー設定メニュー */
        CALENDAR_SETTING,
        /** 予定リストメニュー */
        DATA_LIST,
    }

    /**
     * リスト領域
     */
    public enum ListSection {
        /** 招待・公開設定 */
        INVITATION,
        /** 設定メニュー */
        SETTING,
        /** 色セット */
        COLOR_SET,
        /** 文字セット */
        FONT,
        /** スキン選択 */
        THEME,
        /** カレンダー選択 */
        CALENDAR_SET,
        /** 予定リスト */
        DATA_LIST,
    }


    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public RightMenuListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    public RightMenuListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * アダプターからリスト領域の対応関係を取得する
     *
     * @param adapter アダプター
     */
    private ListSection resolveSection(final ListAdapter adapter) {
        // Each adapter class that createContents places maps to exactly one section; any other
        // adapter class throws, and onResume and onStop call this for every filled slot.
        final ListSection section;
        if(adapter instanceof ShareActionAdapter) {
            section = ListSection.INVITATION;
        } else if(adapter instanceof SettingsAdapter) {
            section = ListSection.SETTING;
        } else if(adapter instanceof ColorSetAdapter) {
            section = ListSection.COLOR_SET;
        } else if(adapter instanceof FontListAdapter) {
            section = ListSection.FONT;
        } else if(adapter instanceof ProductChoiceAdapter) {
            section = ListSection.THEME;
        } else if(adapter instanceof CalendarSetListAdapter) {
            section = ListSection.CALENDAR_SET;
        } else if(adapter instanceof AgendaSectionAdapter) {
            section = ListSection.DATA_LIST;
        } else {
            throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
        }
        return section;
    }

    /**
     * Combines the menu mode with the theme and invitationVisible. For example, in SETTING mode
     * with invitationVisible false and neither light nor night mode, SETTING, THEME, COLOR_SET and
     * FONT are shown while INVITATION, CALENDAR_SET and DATA_LIST are hidden.
     */
    private boolean isSectionVisible(final MenuMode mode, final ListSection section) {
        // A null section, which resolveSection never returns, counts as hidden.
        if(section == null) {
            return false;
        }
        switch(section) {
            case INVITATION:
                return MenuMode.SETTING.equals(mode) && invitationVisible;
            case THEME:
            case SETTING:
                return MenuMode.SETTING.equals(mode);
            case COLOR_SET:
                if(ThemeManager.getInstance().getController().isLightMode()) {
                    return false;
                } else {
                    return MenuMode.SETTING.equals(mode);
                }
            case FONT:
                if(ThemeManager.getInstance().getController().isNightMode()) {
                    return false;
                } else {
                    return MenuMode.SETTING.equals(mode);
                }
            case CALENDAR_SET:
                return MenuMode.CALENDAR_SETTING.equals(mode);
            case DATA_LIST:
                return MenuMode.DATA_LIST.equals(mode);
            default:
                return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean createContents() {
        final Context context = getContext();

        // Contents are built only once: once a composite is set, the existing adapters are kept.
        if(getParentAdapter() != null) {
            return true;
        }

        // Empties any adapters still in the slots before new ones overwrite them; on the first
        // build every slot is null and nothing happens.
        releaseAdapters();

        // The composite reaches the slot array through a weak reference, so it does not by itself
        // keep the array reachable; if the array is gone, only the base notification runs.
        final WeakReference<ListAdapter[]> adaptersRef = new WeakReference<ListAdapter[]>(adapters);
        final CompositeAdapter composite = new CompositeAdapter(context) {
            @Override
            public void notifyDataSetChanged() {
                ListAdapter[] as = adaptersRef.get();
                if(as != null) {
                    // Walks the slots in section order, summing the row counts of enabled adapters
                    // so each ScrollableSectionIndexer learns the composite row where its block
                    // starts; for example, enabled blocks of 4 and 6 rows before an indexer give
                    // it position 10. Disabled adapters add nothing.
                    int pos = 0;
                    for (ListAdapter adapter : as) {
                        if (adapter != null) {
                            if (isAdapterEnabled(adapter)) {
                                if (adapter instanceof ScrollableSectionIndexer) {
                                    ((ScrollableSectionIndexer) adapter).onSectionScrolled(pos);
                                }
                                pos += adapter.getCount();
                            }
                        }
                    }
                }
                // Offsets are pushed before the base notification runs.
                super.notifyDataSetChanged();
            }
        };

        // Slots are filled and added to the composite in ListSection order, so composite row order
        // follows the enum order and each slot index equals its section's ordinal.
        adapters[ListSection.INVITATION.ordinal()] = new ShareActionAdapter(context);
        composite.addAdapter(adapters[ListSection.INVITATION.ordinal()]);
        adapters[ListSection.SETTING.ordinal()] = new SettingsAdapter(context);
        composite.addAdapter(adapters[ListSection.SETTING.ordinal()]);
        adapters[ListSection.COLOR_SET.ordinal()] = new ColorSetAdapter(context, false);
        composite.addAdapter(adapters[ListSection.COLOR_SET.ordinal()]);
        adapters[ListSection.FONT.ordinal()] = new FontListAdapter(context, true);
        composite.addAdapter(adapters[ListSection.FONT.ordinal()]);
        adapters[ListSection.THEME.ordinal()] = new ProductChoiceAdapter(context);
        composite.addAdapter(adapters[ListSection.THEME.ordinal()]);
        adapters[ListSection.CALENDAR_SET.ordinal()] = new CalendarSetListAdapter(context);
        composite.addAdapter(adapters[ListSection.CALENDAR_SET.ordinal()]);
        ((CalendarSetListAdapter) adapters[ListSection.CALENDAR_SET.ordinal()]).setParentFragment(getTargetFragment());
        // The agenda adapter gets the target fragment and this view before the composite is set; a
        // fragment set later reaches it through setTargetFragment.
        adapters[ListSection.DATA_LIST.ordinal()] = new AgendaSectionAdapter(context);
        composite.addAdapter(adapters[ListSection.DATA_LIST.ordinal()]);
        ((AgendaSectionAdapter)adapters[ListSection.DATA_LIST.ordinal()]).setFragment(getTargetFragment());
        ((AgendaSectionAdapter)adapters[ListSection.DATA_LIST.ordinal()]).onViewReady(this);

        // No visibility is applied here; onStart does that for each section.
        setAdapter(composite);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void init() {
        // super.init builds the contents and runs the first refresh; the click listener is
        // attached afterwards, on every init call, even when the contents were already built.
        super.init();
        setOnItemClickListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void releaseAdapters() {
        // The composite stays set (the sticky-header list can't take a null adapter, see
        // LeftMenuListView). The slots stay filled, so later lifecycle calls reach the same adapters.
        // changeCursor(null) closes the old cursor. Clearable children empty themselves.
        for (int i = 0; i < adapters.length; i++) {
            // アダプタの解放処理
            if (adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof Clearable) {
                ((Clearable) adapters[i]).clear();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
    }

    /**
     * 予定パネルを再表示する
     */
    public void refreshDataList() {
        // Only acts in DATA_LIST mode; otherwise the agenda adapter is left untouched.
        if(!MenuMode.DATA_LIST.equals(mode)) {
            return;
        }
        AgendaSectionAdapter adapter = null;
        // Searches the slots for the agenda adapter. After createContents it sits in the DATA_LIST
        // slot; before that none is found and the call ends with no effect.
        for (ListSection section : ListSection.values()) {
            if (adapters[section.ordinal()] instanceof AgendaSectionAdapter) {
                adapter = (AgendaSectionAdapter)adapters[section.ordinal()];
                break;
            }
        }
        if(adapter != null) {
            adapter.onResume();
        }
    }

    /**
     * カレンダーメニューを表示する
     * @param calendarKey カレンダーキー
     * @param calendarId カレンダーID
     */
    public void showCalendarSettings(final String calendarKey, final Long calendarId) {
        // Switching to calendar settings clears the agenda parameters and the expansion, so
        // isExpanded reports false until setExpanded is called in agenda mode.
        this.mode = MenuMode.CALENDAR_SETTING;
        this.calendarKey = calendarKey;
        this.calendarId = calendarId;
        this.startView = null;
        this.startIndex = null;
        this.expanded = null;
        // refreshContents runs onStart and onStop, which push calendarKey and calendarId into the
        // calendar adapter and re-apply visibility for the new mode.
        refreshContents();
    }

    /**
     * 予定リストを表示する
     * @param startView 予定パネルの初期表示対象
     * @param startIndex 予定パネルの初期表示対象のタブ番号
     */
    public void showDataList(final ShortcutType startView, final Integer startIndex) {
        this.mode = MenuMode.DATA_LIST;
        this.calendarKey = null;
        this.calendarId = null;
        // With no kind asked (the toolbar's list button), today's list is shown, as the today button does.
        this.startView = startView == null ? ShortcutType.TODAY : startView;
        this.startIndex = startIndex;
        // The expansion resets to unset on every call, even when the view was already in agenda
        // mode.
        this.expanded = null;
        refreshContents();
    }

    /**
     * 今日の予定リストを表示する
     */
    public void showToday() {
        showDataList(ShortcutType.TODAY, null);
    }

    /**
     * 設定メニューを表示する
     */
    public void showSettings() {
        // Settings mode clears all calendar and agenda parameters; which of its sections show
        // still depends on invitationVisible and the theme mode.
        this.mode = MenuMode.SETTING;
        this.calendarKey = null;
        this.calendarId = null;
        this.startView = null;
        this.startIndex = null;
        this.expanded = null;
        refreshContents();
    }

    /**
     * 予定パネルの展開・収縮を設定する
     * @param expanded true:展開
     */
    public void setExpanded(boolean expanded) {
        // Ignored outside DATA_LIST mode, so the stored flag is not changed either.
        if(!MenuMode.DATA_LIST.equals(mode)) {
            return;
        }
        // The flag is stored first, so isExpanded and the saved state reflect it even when no
        // agenda adapter exists yet.
        this.expanded = expanded;
        AgendaSectionAdapter adapter = null;
        for (ListSection section : ListSection.values()) {
            if (adapters[section.ordinal()] instanceof AgendaSectionAdapter) {
                adapter = (AgendaSectionAdapter)adapters[section.ordinal()];
                break;
            }
        }
        if(adapter != null) {
            adapter.setShowDetails(expanded);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        // Before createContents has set the composite, onStart does nothing.
        CompositeAdapter parentAdapter = getParentAdapter();
        if(parentAdapter != null) {
            for (ListSection section : ListSection.values()) {
                final ListAdapter adapter = adapters[section.ordinal()];
                if(adapter != null) {
                    // Each section's visibility is applied first; the current mode parameters are
                    // then pushed into the adapters of the matching types.
                    checkAdapterFlag(parentAdapter, adapter, isSectionVisible(mode, section));
                    if(adapter instanceof CalendarSetListAdapter) {
                        ((CalendarSetListAdapter)adapter).setSource(calendarKey, calendarId);
                    }
                    if(adapter instanceof AgendaSectionAdapter) {
                        ((AgendaSectionAdapter)adapter).setSideMenuSelection(startView, startIndex);
                    }
                    if(adapter instanceof SettingsAdapter) {
                        ((SettingsAdapter)adapter).refresh2();
                    }
                    if(adapter instanceof ColorSetAdapter) {
                        ((ColorSetAdapter)adapter).refresh2();
                    }
                    // LifecycleCallback is checked on its own, so an adapter that matched one of
                    // the earlier types also gets onStart.
                    if(adapter instanceof LifecycleCallback) {
                        ((LifecycleCallback)adapter).onStart();
                    }
                }
            }

            // refresh runs once, after every slot has been updated.
            refresh();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        // Only visible sections are refreshed, and only through the first interface that matches:
        // LifecycleCallback, then Reloadable, then Refreshable. An adapter with none of them is
        // skipped.
        for (ListAdapter adapter : adapters) {
            if(adapter != null) {
                if (isSectionVisible(mode, resolveSection(adapter))) {
                    if (adapter instanceof LifecycleCallback) {
                        ((LifecycleCallback) adapter).onResume();
                        TimeLogger.logMessage("extendedRefresh:" + adapter.getClass().getName());
                    } else if (adapter instanceof Reloadable) {
                        ((Reloadable) adapter).reload();
                        TimeLogger.logMessage("reload:" + adapter.getClass().getName());
                    } else if (adapter instanceof Refreshable) {
                        ((Refreshable) adapter).refresh2();
                        TimeLogger.logMessage("refresh:" + adapter.getClass().getName());
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        // Unlike onStart, there is no composite check; before createContents every slot is null,
        // so nothing happens.
        for (ListAdapter adapter : adapters) {
            if(adapter != null) {
                // Visible sections get the same parameter push as in onStart, then either onStop
                // or refresh2; hidden sections only get onStop, and only when they implement
                // LifecycleCallback.
                if (isSectionVisible(mode, resolveSection(adapter))) {
                    if(adapter instanceof CalendarSetListAdapter) {
                    ((CalendarSetListAdapter)adapter).setSource(calendarKey, calendarId);
                }
                if(adapter instanceof AgendaSectionAdapter) {
                    ((AgendaSectionAdapter)adapter).setSideMenuSelection(startView, startIndex);
                }
                if(adapter instanceof SettingsAdapter) {
                    ((SettingsAdapter)adapter).refresh2();
                }
                if(adapter instanceof ColorSetAdapter) {
                    ((ColorSetAdapter)adapter).refresh2();
                }
                if (adapter instanceof LifecycleCallback) {
                    ((LifecycleCallback) adapter).onStop();
                    TimeLogger.logMessage("extendedRefresh:" + adapter.getClass().getName());
                } else if (adapter instanceof Refreshable) {
                    ((Refreshable) adapter).refresh2();
                    TimeLogger.logMessage("refresh:" + adapter.getClass().getName());
                }
                } else if (adapter instanceof LifecycleCallback) {
                    ((LifecycleCallback) adapter).onStop();
                }
            }
        }
    }

    @Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The item type selects the action. Each fragment call happens only when the target
		// fragment implements the needed listener; otherwise the click has no effect.
		final Object item = parent.getItemAtPosition(position);
        final Fragment fragment = getTargetFragment();
		if(item instanceof ShareEntry) {
            final ShareEntry event = (ShareEntry)item;
		    if(fragment instanceof ShareEntry.ShareListener) {
		        ((ShareEntry.ShareListener)fragment).onShareEntrySelected(event);
            }

		} else if(item instanceof CommandEvent) {
            final CommandEvent event = (CommandEvent) item;
            // PREF_ETC and PREF_ETC_COLOR open settings panels through a refill request; every
            // other key is forwarded unchanged as a command.
            final ToolbarAction key = ToolbarAction.valueOfSelf(event.key);
            if (ToolbarAction.PREF_ETC.equals(key)) {
                if(fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_SETTING));
                }

            } else if (ToolbarAction.PREF_ETC_COLOR.equals(key)) {
                if(fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING));
                }

            } else {
                if(fragment instanceof CommandEvent.CommandListener) {
                    ((CommandEvent.CommandListener)fragment).onCommand(event);
                }

            }
        } else if(item instanceof ColorSetEntry) {
            final ColorSetEntry color = (ColorSetEntry)item;
            // A modified colour set is not applied here; the colour settings screen is opened
            // instead.
            if(color.isModified()) {
                // 色設定画面を展開する
                if(fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING));
                }

            } else {
                // The preset entry carrying the theme id sets a null colour set instead of storing
                // the entry; every other entry is stored as chosen.
                if(color.isPreset() && "@@@@@color_id_theme@@@@@".equals(color.id)) {
                    // スキンの設定色を使用
                    QuatefenApplication.getInstance().setColorSet(null);
                } else {
                    QuatefenApplication.getInstance().setColorSet(color);
                }
            }
            // The change broadcast goes out for every ColorSetEntry click, including the modified
            // case that only opens the settings screen.
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));

        } else if(item instanceof FontInfo) {
            final FontInfo font = (FontInfo)item;
            // The download preset only opens the download screen and sends no broadcast. The theme
            // preset sets a null font set, and any other font is stored; both of those broadcast
            // FONT_CHANGED.
            if(font.isPreset() && "@@@@@font_id_download@@@@@".equals(font.name)) {
                // フォントダウンロード画面を表示する
                if(fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_FONTDOWNLOAD));
                }

            } else if(font.isPreset() && "@@@@@font_id_theme@@@@@".equals(font.name)) {
                //スキンの全体フォント設定
                QuatefenApplication.getInstance().setFontSet(null);
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            } else {
                QuatefenApplication.getInstance().setFontSet(font);
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            }

        } else if(item instanceof CalendarListItem) {
            // カレンダー選択項目は何もしない

        } else if(item instanceof TypedCursor) {
            // Only PurchaseProduct entities are handled; any other entity read from the cursor is
            // ignored.
            Object o = ((TypedCursor) item).readEntity();
            if (o instanceof InternalContract.PurchaseProduct) {
                InternalContract.PurchaseProduct product = (InternalContract.PurchaseProduct)o;
                // スキン選択
                if (product.rowId == -1 || product.rowId == -3) {
                    // Row ids -1 and -3 apply the calendar theme instead of a purchased product;
                    // either way THEME_REBUILD is broadcast.
                    QuatefenApplication.getInstance().applyCalendarTheme();
                } else {
                    QuatefenApplication.getInstance().applyPurchaseProduct(product);
                }
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.THEME_REBUILD"));
            }

		}

	}

    /** {@inheritDoc} */
    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // A state that is not this class's SavedState goes straight to the parent.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Only the fields are restored; adapters receive them on the next onStart, for example
        // through refreshContents.
        this.mode = ss.menuMode;
        this.calendarKey = ss.calendarKey;
        this.calendarId = ss.calendarId;
        this.startView = ss.startView;
        this.startIndex = ss.startIndex;
        this.expanded = ss.expanded;
    }

    /** {@inheritDoc} */
    @Override
    public Parcelable onSaveInstanceState() {
        // Mode and agenda parameters are saved on top of the parent state; invitationVisible is
        // not part of it.
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.menuMode = this.mode;
        ss.calendarKey = this.calendarKey;
        ss.calendarId = this.calendarId;
        ss.startView = this.startView;
        ss.startIndex = this.startIndex;
        ss.expanded = this.expanded;
        return ss;
    }

    /**
     * Extras are written and read in one fixed order: mode, calendar key, calendar id, start view,
     * start index, expansion. readExtra and writeExtra must stay in step.
     */
    protected static class SavedState extends ViewSavedState {
        /** リストビュータイプ */
        public MenuMode menuMode;
        /** カレンダーキー */
        public String calendarKey;
        /** カレンダーID */
        public Long calendarId;
        /** 予定パネルの初期表示対象 */
        public ShortcutType startView;
        /** 予定パネルの初期表示対象のタブ番号 */
        public Integer startIndex;
        /** 予定パネルの展開状態 */
        public Boolean expanded;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            final Integer index = ParcelUtils.readIntegerObject(in);
            // The mode is stored as its ordinal, and a null or out-of-range index restores null;
            // for example 2 restores DATA_LIST, while 3 or -1 give null.
            menuMode = index == null || index < 0 || index >= MenuMode.values().length ? null : MenuMode.values()[index];
            calendarKey = ParcelUtils.readString(in);
            calendarId = ParcelUtils.readLongObject(in);
            // The start view is stored by its string value, so a string that matches no
            // ShortcutType restores null.
            startView = ShortcutType.valueOfSelf(ParcelUtils.readString(in));
            startIndex = ParcelUtils.readIntegerObject(in);
            expanded = ParcelUtils.readBooleanObject(in);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            // A null mode is written as a null Integer instead of an ordinal.
            ParcelUtils.writeIntegerObject(out, menuMode == null ? null : menuMode.ordinal());
            ParcelUtils.writeString(out, calendarKey);
            ParcelUtils.writeLongObject(out, calendarId);
            ParcelUtils.writeString(out,startView != null ? startView.value() : null);
            ParcelUtils.writeIntegerObject(out, startIndex);
            ParcelUtils.writeBooleanObject(out, expanded);
        }

        /**
         * Parcel creator that rebuilds the state through the Parcel constructor.
         */
        @SuppressWarnings("unused")
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public void setInvitationVisible(final boolean invitationVisible) {
        this.invitationVisible = invitationVisible;
        // onStart re-applies visibility at once, so the INVITATION section shows or hides; before
        // the composite exists it does nothing.
        onStart();
    }

    /** 展開状態を返す */
    public boolean isExpanded() {
        // An unset (null) state counts as collapsed.
        return this.expanded != null && this.expanded;
    }

    /** {@inheritDoc} */
    @Override
    public void setTargetFragment(final Fragment target) {
        super.setTargetFragment(target);
        // Adapters already built are pointed at the new fragment; before createContents the slots
        // are null, and createContents reads the fragment itself.
        final ListAdapter calendar = adapters[ListSection.CALENDAR_SET.ordinal()];
        if(calendar instanceof CalendarSetListAdapter) {
            ((CalendarSetListAdapter)calendar).setParentFragment(target);
        }
        final ListAdapter agenda = adapters[ListSection.DATA_LIST.ordinal()];
        if(agenda instanceof AgendaSectionAdapter) {
            ((AgendaSectionAdapter)agenda).setFragment(getTargetFragment());
        }
    }

    @Override
    public void onChanged2(ThemeController controller) {
        super.onChanged2(controller);
    }

}
