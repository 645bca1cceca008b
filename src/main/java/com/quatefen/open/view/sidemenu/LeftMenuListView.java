/*
 * Shows one side-menu list that stacks one adapter per ItemType inside a single CompositeAdapter
 * and shows only the parts that belong to the current MenuSection. createContents builds the
 * composite once and stores each part in itemAdapters at its ItemType ordinal. onStart turns each
 * part on or off with isSectionVisible, forwards lifecycle calls, hands the calendar-set filter to
 * the calendar-set part and then refreshes. The show* methods change the section and call
 * refreshContents. Item clicks are routed by the clicked object's class, either to listener
 * interfaces on the target fragment or to application-wide setters followed by a broadcast.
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

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.eventcalendar.EventCalendarItem;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.IViewInstanceState;

import app.analytics.FlurryTracker;
import app.analytics.SettingsItem;
import app.theme.ColorSetEntry;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.settings.ToolbarAction;
import app.listing.CompositeAdapter;
import app.dao.TypedCursor;
import app.eventcalendar.listener.EventCalendarCallback;
import agreement.ThemePresetLoader;
import product.ThemeProductInfo;
import items.ShareEntry;
import command.CommandEvent;
import app.action.ActionRequest;
import app.action.ActionRequest.RefillEventListener;
import app.util.LocaleUtils;
import app.util.ParcelUtils;

import java.lang.ref.WeakReference;

import app.paging2.AddNewListAdapter;
import app.paging2.ProductChoiceAdapter;
import app.paging2.AddCalendarListAdapter;
import app.paging2.FontListAdapter;
import app.paging2.LifecycleCallback;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.Refreshable;
import app.paging2.Clearable;
import app.paging2.Reloadable;
import app.paging2.CalendarListAdapter;
import app.paging2.CalendarCursorAdapter;
import app.paging2.ShareActionAdapter;
import app.paging2.RecommendListAdapter;
import app.paging2.CalendarSetListAdapter;
import app.paging2.SettingsAdapter;
import app.paging2.CooperationAdapter;
import app.paging2.CooperationAdapter.CooperationItem;
import app.paging2.ColorSetAdapter;

/**
 * 左メニューリストビュー
 */
public class LeftMenuListView extends SideListView implements AdapterView.OnItemClickListener {

    /** 表示中の大分類 */
    private MenuSection menuSection = MenuSection.CALENDAR_SET;
    /** フィルタ対象のカレンダーセットタグ */
    private String calendarSetTag = null;
    /** フィルタ対象のカレンダーセットID */
    private Long calendarSetId = null;

    /** 招待項目を表示する */
    private boolean invitationVisible = false;

    private final ListAdapter[] itemAdapters;

    /** 項目種別 */
    public enum ItemType {
        /**
         * Constant order matters: each ordinal indexes itemAdapters, and onStart pairs values()[i]
         * with itemAdapters[i]. The array is sized from values().length, so a new constant gets
         * its own slot automatically.
         */
        CALENDAR,
        CALENDAR_SET,
        RECOMMEND,
        EVENT_CALENDAR,
        CALENDAR_VIEW,
        INVITATION,
        SETTING,
        THEME,
        COLOR_SET,
        FONT,
        INFORMATION,
        ;
    }

    /** 大分類 */
    public enum MenuSection {
        /**
         * SavedState stores the ordinal, so reordering these constants changes which section a
         * saved state restores to.
         */
        CALENDAR_SET,
        SETTING,
        INFORMATION
    }


    public LeftMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the slots are allocated here; the adapters themselves are created in
        // createContents.
        itemAdapters = new ListAdapter[ItemType.values().length];
    }

    public LeftMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        itemAdapters = new ListAdapter[ItemType.values().length];
    }

    /**
     * Maps an adapter back to its ItemType for onResume and onStop. The checks run in order and
     * the first match wins, so a subclass of an earlier-listed adapter maps to the earlier type.
     * Any unmatched class throws a RuntimeException that names the class.
     */
    private ItemType itemTypeOf(ListAdapter adapter) {
        if(adapter instanceof CalendarCursorAdapter) {
            return ItemType.CALENDAR;
        } else if(adapter instanceof CalendarSetListAdapter) {
            return ItemType.CALENDAR_SET;
        } else if(adapter instanceof RecommendListAdapter) {
            return ItemType.RECOMMEND;
        } else if(adapter instanceof CooperationAdapter) {
            return ItemType.CALENDAR_VIEW;
        } else if(adapter instanceof ShareActionAdapter) {
            return ItemType.INVITATION;
        } else if(adapter instanceof SettingsAdapter) {
            return ItemType.SETTING;
        } else if(adapter instanceof ColorSetAdapter) {
            return ItemType.COLOR_SET;
        } else if(adapter instanceof FontListAdapter) {
            return ItemType.FONT;
        } else if(adapter instanceof ProductChoiceAdapter) {
            return ItemType.THEME;
        } else if (adapter instanceof CalendarListAdapter) {
            return ItemType.INFORMATION;
        } else if (adapter instanceof AddCalendarListAdapter) {
            return ItemType.EVENT_CALENDAR;
        } else {
            throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
        }
    }

    /**
     * CALENDAR is never shown; RECOMMEND (the recommended calendars and the row that searches the
     * calendar market) shows with the calendar set. INVITATION also needs invitationVisible. THEME is
     * hidden while a theme change is in progress, COLOR_SET in light mode, and FONT in night mode.
     * The default branch shows any type not listed here.
     */
    private boolean isSectionVisible(MenuSection menuSection, LeftMenuListView.ItemType itemType) {
        // A null type, which can come from onStart iterating values(), is never shown. A null
        // menuSection, as readExtra can restore, makes every case here return false.
        if (itemType == null) {
            return false;
        }
        switch (itemType) {
            case CALENDAR:
                return false;
            case CALENDAR_SET:
            case EVENT_CALENDAR:
                return MenuSection.CALENDAR_SET.equals(menuSection);
            case RECOMMEND:
            case CALENDAR_VIEW:
                return MenuSection.CALENDAR_SET.equals(menuSection);
            case INVITATION:
                return MenuSection.SETTING.equals(menuSection) && invitationVisible;
            case SETTING:
                return MenuSection.SETTING.equals(menuSection);
            case THEME:
                return !ThemeManager.getInstance().getController().isThemeChanging()
                        && MenuSection.SETTING.equals(menuSection);
            case COLOR_SET:
                return !ThemeManager.getInstance().getController().isLightMode()
                        && MenuSection.SETTING.equals(menuSection);
            case FONT:
                return !ThemeManager.getInstance().getController().isNightMode()
                        && MenuSection.SETTING.equals(menuSection);
            case INFORMATION:
                return MenuSection.INFORMATION.equals(menuSection);
            default:
                return true;
        }
    }

    @Override
    protected boolean createContents() {
        if(getParentAdapter() != null) {
            /** 構築済みのリストがあるなら作り直さない */
            return true;
        }

        final Context context = getContext();
        // On the first build every slot is still null, so this only matters if the composite was
        // dropped while the adapters were still held.
        releaseAdapters();
        // The override below reaches the same itemAdapters array through a weak reference. If the
        // reference has been cleared, no offsets are reported and only the base notification runs.
        final WeakReference<ListAdapter[]> adaptersRef = new WeakReference<ListAdapter[]>(itemAdapters);
        final CompositeAdapter adapter = new CompositeAdapter(context) {

            @Override
            public void notifyDataSetChanged() {
                // Gives each enabled ScrollableSectionIndexer part the row index where it starts
                // in the combined list. For example, if enabled parts with 3 and 5 rows precede
                // it, it receives 8. Disabled or null parts add nothing to the running position.
                ListAdapter[] sources = adaptersRef.get();
                int position = 0;
                if(sources != null) {
                    for(ListAdapter source : sources) {
                        if(source != null && isAdapterEnabled(source)) {
                            if(source instanceof ScrollableSectionIndexer) {
                                ((ScrollableSectionIndexer)source).onSectionScrolled(position);
                            }
                            position += source.getCount();
                        }
                    }
                }

                super.notifyDataSetChanged();
            }
        };
        // The CALENDAR part is added but isSectionVisible always hides it.
        itemAdapters[ItemType.CALENDAR.ordinal()] = new CalendarCursorAdapter(context);
        adapter.addAdapter(itemAdapters[ItemType.CALENDAR.ordinal()]);
        // This slot is cast to CalendarSetListAdapter right below, in setTargetFragment and in
        // onStart, so whatever is stored here must be one.
        itemAdapters[ItemType.CALENDAR_SET.ordinal()] = new AddNewListAdapter(context);
        adapter.addAdapter(itemAdapters[ItemType.CALENDAR_SET.ordinal()]);
        ((CalendarSetListAdapter)itemAdapters[ItemType.CALENDAR_SET.ordinal()]).setParentFragment(getTargetFragment());
        itemAdapters[ItemType.RECOMMEND.ordinal()] = new RecommendListAdapter(context, true);
        adapter.addAdapter(itemAdapters[ItemType.RECOMMEND.ordinal()]);
        // Outside the Japan locale the EVENT_CALENDAR slot stays null and no part is added for it.
        if (LocaleUtils.isJapan(context)) {
            itemAdapters[ItemType.EVENT_CALENDAR.ordinal()] = new AddCalendarListAdapter(context);
            adapter.addAdapter(itemAdapters[ItemType.EVENT_CALENDAR.ordinal()]);
        }
        itemAdapters[ItemType.CALENDAR_VIEW.ordinal()] = new CooperationAdapter(context);
        adapter.addAdapter(itemAdapters[ItemType.CALENDAR_VIEW.ordinal()]);
        itemAdapters[ItemType.INVITATION.ordinal()] = new ShareActionAdapter(context);
        adapter.addAdapter(itemAdapters[ItemType.INVITATION.ordinal()]);
        itemAdapters[ItemType.SETTING.ordinal()] = new SettingsAdapter(context);
        adapter.addAdapter(itemAdapters[ItemType.SETTING.ordinal()]);
        itemAdapters[ItemType.THEME.ordinal()] = new ProductChoiceAdapter(context);
        adapter.addAdapter(itemAdapters[ItemType.THEME.ordinal()]);
        itemAdapters[ItemType.COLOR_SET.ordinal()] = new ColorSetAdapter(context, false);
        adapter.addAdapter(itemAdapters[ItemType.COLOR_SET.ordinal()]);
        itemAdapters[ItemType.FONT.ordinal()] = new FontListAdapter(context, true);
        adapter.addAdapter(itemAdapters[ItemType.FONT.ordinal()]);
        itemAdapters[ItemType.INFORMATION.ordinal()] = new CalendarListAdapter(context);
        adapter.addAdapter(itemAdapters[ItemType.INFORMATION.ordinal()]);
        setAdapter(adapter);
        return true;
    }

    @Override
    public void init() {
        super.init();
        // Makes this view its own click listener, so every row click goes through onItemClick.
        setOnItemClickListener(this);
    }

    @Override
    protected void releaseAdapters() {
        // The composite stays set: the sticky-header list keeps a wrapper with no delegate after
        // setAdapter(null), and its next layout throws. Emptied, the parts leave it no rows.
        // CursorAdapter.changeCursor(null) closes the old cursor. Array slots keep their adapters.
        for(int i=0; i<itemAdapters.length; i++) {
            if(itemAdapters[i] instanceof CursorAdapter) {
                ((CursorAdapter)itemAdapters[i]).changeCursor(null);
            }
            // An adapter that is both a CursorAdapter and Clearable gets both steps.
            if(itemAdapters[i] instanceof Clearable) {
                ((Clearable)itemAdapters[i]).clear();
            }
        }
    }

    @Override
    public void reset() {}

    /**
     * カレンダーセットを表示する
     */
    public void showCalendarSet(String calendarSetTag, Long calendarSetId) {
        // Section and filter are stored first; the calendar-set part only receives the filter
        // through setSource in onStart or onStop.
        menuSection = MenuSection.CALENDAR_SET;
        this.calendarSetTag = calendarSetTag;
        this.calendarSetId = calendarSetId;
        refreshContents();
    }

    /**
     * インフォメーションを表示する
     */
    public void showInformation() {
        // The previous calendar-set tag and ID are kept, so returning to the calendar-set section
        // reuses them.
        menuSection = MenuSection.INFORMATION;
        refreshContents();
    }

    /**
     * 設定を表示する
     */
    public void showSettings() {
        menuSection = MenuSection.SETTING;
        refreshContents();
    }

    /**
     * 招待項目の表示可否を設定する。
     */
    public void setInvitationVisible(boolean visible) {
        this.invitationVisible = visible;
        // Reapplies visibility for every part. Before the composite exists onStart returns at
        // once, and the flag takes effect at the next onStart.
        onStart();
    }

    @Override
    public void setTargetFragment(Fragment fragment) {
        super.setTargetFragment(fragment);
        // Before createContents the slot is null and nothing is forwarded; createContents then
        // passes getTargetFragment itself.
        ListAdapter adapter = itemAdapters[ItemType.CALENDAR_SET.ordinal()];
        if(adapter instanceof CalendarSetListAdapter) {
            ((CalendarSetListAdapter)adapter).setParentFragment(fragment);
        }
    }

    @Override
    public void onStart() {
        CompositeAdapter parentAdapter = getParentAdapter();
        // Does nothing until createContents has built the composite.
        if(parentAdapter == null) {
            return;
        }
        // Relies on each slot index matching the ItemType ordinal instead of calling itemTypeOf.
        ItemType[] itemTypes = ItemType.values();
        for (int i=0; i<itemTypes.length; i++) {
            ListAdapter source = itemAdapters[i];
            if(source == null) {
                continue;
            }
            // The part's visibility in the composite is recomputed on every start, so changes in
            // theme state, night mode or invitationVisible are picked up here.
            checkAdapterFlag(parentAdapter, source, isSectionVisible(menuSection, itemTypes[i]));

            if(source instanceof LifecycleCallback) {
                ((LifecycleCallback)source).onStart();
            }

            // Pushes the current filter to the calendar-set part before the refresh below reloads
            // the list.
            if(source instanceof CalendarSetListAdapter) {
                ((CalendarSetListAdapter)source).setSource(calendarSetTag, calendarSetId);
            }
        }
        refresh();
    }

    @Override
    public void onResume() {
        for (ListAdapter adapter : itemAdapters) {
            if (adapter == null) {
                continue;
            }
            // Hidden parts are not resumed; itemTypeOf throws if a slot holds an adapter class it
            // does not know.
            if (!isSectionVisible(menuSection, itemTypeOf(adapter))) {
                continue;
            }
            // Exactly one call is made per part, in this order of precedence: LifecycleCallback,
            // then Reloadable, then Refreshable.
            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if(adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
    }

    @Override
    public void onStop() {
        for (ListAdapter adapter : itemAdapters) {
            if (adapter == null) {
                continue;
            }
            if (!isSectionVisible(menuSection, itemTypeOf(adapter))) {
                continue;
            }

            // The filter is pushed again on stop, before the part's own stop or refresh.
            if(adapter instanceof CalendarSetListAdapter) {
                ((CalendarSetListAdapter)adapter).setSource(calendarSetTag, calendarSetId);
            }

            if(adapter instanceof LifecycleCallback) {
                ((LifecycleCallback)adapter).onStop();
            } else if(adapter instanceof Refreshable) {
                ((Refreshable)adapter).refresh2();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        // The clicked object's class picks the branch. When the target fragment lacks the matching
        // listener interface, the click is dropped without effect.
        final Object item = parent.getItemAtPosition(position);
        final Fragment target = getTargetFragment();
        if(item instanceof ShareEntry) {
            ShareEntry shareEntry = (ShareEntry)item;
            if(target instanceof ShareEntry.ShareListener) {
                ((ShareEntry.ShareListener)target).onShareEntrySelected(shareEntry);
            }
        } else if(item instanceof CommandEvent) {
            // コマンド選択
            CommandEvent commandEvent = (CommandEvent) item;
            ToolbarAction action = ToolbarAction.valueOfSelf(commandEvent.key);
            // The settings slot is cast directly because createContents always fills it with a
            // SettingsAdapter.
            if(ToolbarAction.PREF_ETC.equals(action)) {
                // その他の設定は拡張表示へ切り替え
                ((SettingsAdapter)itemAdapters[ItemType.SETTING.ordinal()]).setShowExtended(true);
                ((SettingsAdapter)itemAdapters[ItemType.SETTING.ordinal()]).refresh2();

                // Records an analytics event for opening the extra settings.
                FlurryTracker.getInstance().sendEventWithKeyValues("sidemenu_setting", new String[][]{
                        {"operation", SettingsItem.OTHER.value()}
                });

            } else if(ToolbarAction.PREF_ETC_COLOR.equals(action)) {
                // 色設定へ
                if(target instanceof RefillEventListener) {
                    ((RefillEventListener)target).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING));
                }
            } else {
                // その他のコマンドはそのまま通知
                if(target instanceof CommandEvent.CommandListener) {
                    ((CommandEvent.CommandListener)target).onCommand(commandEvent);
                }
            }
        } else if(item instanceof ColorSetEntry) {
            // 色選択
            ColorSetEntry colorSetEntry = (ColorSetEntry)item;
            // An edited color set opens the color settings and is not applied, yet the
            // COLORSET_CHANGED broadcast below still goes out.
            if(colorSetEntry.isModified()) {
                if(target instanceof RefillEventListener) {
                    ((RefillEventListener)target).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING));
                }

            } else if(colorSetEntry.isPreset() && "@@@@@color_id_theme@@@@@".equals(colorSetEntry.id)) {
                // [テーマに従う]
                QuatefenApplication.getInstance().setColorSet(null);
            } else {
                // 色プリセットを反映
                QuatefenApplication.getInstance().setColorSet(colorSetEntry);
            }
            // 色変更を通知
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));

        } else if(item instanceof FontInfo) {
            FontInfo fontSet = (FontInfo)item;
            // Only preset entries are checked against the marker names; a user font with the same
            // name falls through and is applied.
            if(fontSet.isPreset() && "@@@@@font_id_download@@@@@".equals(fontSet.name)) {
                // [ダウンロード]
                if(target instanceof RefillEventListener) {
                    ((RefillEventListener)target).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_FONTDOWNLOAD));
                }
            } else if(fontSet.isPreset() && "@@@@@font_id_theme@@@@@".equals(fontSet.name)) {
                // [テーマに従う]
                QuatefenApplication.getInstance().setFontSet(null);
                // Both the theme-following choice and a concrete font send FONT_CHANGED; the
                // download entry does not.
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            } else {
                // フォントプリセットを反映
                QuatefenApplication.getInstance().setFontSet(fontSet);
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            }
        } else if(item instanceof RecommendValue) {
            RecommendValue recommend = (RecommendValue)item;
            // The search row is recognized only when both the ID and the title equal the marker
            // string; any other value opens that recommendation's market detail.
            if("@@@@@calendar_search@@@@@".equals(recommend.recommendationId) && "@@@@@calendar_search@@@@@".equals(recommend.recommendationTitle)) {
                // 「おすすめカレンダーを検索」項目
                if(target instanceof RefillEventListener) {
                    ((RefillEventListener)target).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_MARKET_CALENDAR));
                }
            } else {
                // おすすめカレンダー項目の場合は該当カレンダーのマーケットを開く
                if(target instanceof RefillEventListener) {
                    ((RefillEventListener)target).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_MARKET_DETAIL, recommend));
                }
            }
        } else if(item instanceof InternalContract.PurchaseProduct) {
            InternalContract.PurchaseProduct calTheme = (InternalContract.PurchaseProduct)item;
            // rowId -1 or -3 falls back to applyCalendarTheme. For -2 the preset theme matching
            // productId is applied, or applyCalendarTheme if none is found. Any other rowId
            // applies the purchased product. THEME_REBUILD is sent in every case.
            if(calTheme.rowId.longValue() != -1L && calTheme.rowId.longValue() != -3L) {
                if (calTheme.rowId.longValue() == -2L) {
                    final ThemeProductInfo appliedProductInfo = ThemePresetLoader.getInstance().findTheme(calTheme.productId);
                    if(appliedProductInfo != null) {
                        QuatefenApplication.getInstance().applyProductInfo(appliedProductInfo);
                    } else {
                        QuatefenApplication.getInstance().applyCalendarTheme();
                    }
                } else {
                    // カレンダーテーマ適用
                    QuatefenApplication.getInstance().applyPurchaseProduct(calTheme);
                }
            } else {
                QuatefenApplication.getInstance().applyCalendarTheme();
            }
            // テーマ変更を通知
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.THEME_REBUILD"));

        } else if(item instanceof InternalContract.ProvisionalPurchaseProduct) {
            InternalContract.ProvisionalPurchaseProduct calTheme = (InternalContract.ProvisionalPurchaseProduct)item;
            // A provisional purchase is applied only when rowId is none of -1, -3 and -2.
            // THEME_REBUILD is sent either way.
            if(calTheme.rowId.longValue() != -1L) {
                if(calTheme.rowId.longValue() != -3L) {
                    if (calTheme.rowId.longValue() != -2L) {
                        // カレンダーテーマ適用
                        QuatefenApplication.getInstance().applyProvisionalPurchase(calTheme);
                    }
                }
            }
            // テーマ変更を通知
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.THEME_REBUILD"));

        } else if(item instanceof TypedCursor) {
            TypedCursor cursor = (TypedCursor)item;
            // The row's entity decides the action; entities other than these two types are
            // ignored.
            Object obj = cursor.readEntity();
            if(obj instanceof QuatefenContract.Calendar) {
                // マイカレンダーを選択
                QuatefenContract.Calendar calendar = (QuatefenContract.Calendar)obj;
                QuatefenApplication.getInstance().applyCalendarState(new CalendarId(calendar));
                // カレンダー適用を通知
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            } else if(obj instanceof InternalContract.PushCalendar) {
                // 購読カレンダーの詳細を表示
                InternalContract.PushCalendar calendar = (InternalContract.PushCalendar)obj;
                if(target instanceof RefillEventListener) {
                    ((RefillEventListener)target).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_PUSH_NOTIFICATION_DETAIL, calendar));
                }
            }
        } else if(item instanceof CooperationItem) {
            // The chosen cooperation item is passed unchanged to the target fragment.
            if(target instanceof CooperationAdapter.ItemClickListener) {
                ((CooperationAdapter.ItemClickListener)target).onItemSelected((CooperationItem)item);
            }
        } else if (item instanceof EventCalendarItem) {
            // Callbackを通知する
            final Fragment callbackTarget = getTargetFragment();
            // A click on an event calendar row is reported to the callback as a deletion.
            if (!(callbackTarget instanceof EventCalendarCallback)) {
                // 存在しない場合
                return;
            }
            // Callbackに通知
            final EventCalendarCallback event = (EventCalendarCallback) callbackTarget;
            event.onItemDeleted((EventCalendarItem) item);
        }
    }

    @Override
    public void onChanged2(ThemeController controller) {
        super.onChanged2(controller);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the section and calendar-set filter are saved; invitationVisible is not and keeps
        // its default after recreation.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.menuSection = this.menuSection;
        ss.calendarSetTag = this.calendarSetTag;
        ss.calendarSetId = this.calendarSetId;

        return ss;
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restoring does not refresh the list; the restored section and filter take effect at the
        // next onStart.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.menuSection = ss.menuSection;
        this.calendarSetTag = ss.calendarSetTag;
        this.calendarSetId = ss.calendarSetId;
    }
    /**
     * Carries menuSection, calendarSetTag and calendarSetId through a Parcel. readExtra must read
     * the fields in the same order writeExtra writes them: integer, string, long.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {

        public MenuSection menuSection;
        public String calendarSetTag;
        public Long calendarSetId;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            // An absent or out-of-range ordinal becomes null. With three sections, for example, a
            // stored 3 or -1 reads back as null, which then hides every part.
            Integer seq = ParcelUtils.readIntegerObject(in);
            menuSection = (seq == null || seq < 0 || seq >= MenuSection.values().length ? null : MenuSection.values()[seq]);
            calendarSetTag = ParcelUtils.readString(in);
            calendarSetId = ParcelUtils.readLongObject(in);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            // The section is written as its ordinal, or as null if no section is set.
            ParcelUtils.writeIntegerObject(out, menuSection == null ? null : menuSection.ordinal());
            ParcelUtils.writeString(out, calendarSetTag);
            ParcelUtils.writeLongObject(out, calendarSetId);
        }

        /* Required method by Parcelable.Creator */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            // Used by the platform to rebuild the state from a parcel.
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
