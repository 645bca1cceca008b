/*
 * Fills a JToolbar with an ordered list of action items chosen by ToolbarType, then tags the view
 * with that type and makes it visible; clearToolbar undoes this by removing the views and hiding
 * the bar. setupToolbar dispatches to one private builder per type. The main and time-view
 * builders put premium and theme-supplied link items between fixed leading actions and a trailing
 * settings item. The list builders use fixed sets, and the data list adds a notification item only
 * when one is active.
 */
package agreement;

import android.content.Context;
import android.view.View;

import com.quatefen.agenda.R;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.view.JToolbar;

import app.settings.ToolbarAction;
import billing.PremiumManager;
import app.calendar.query.CalendarQuery;
import app.theme.CalendarSource;
import app.theme.ThemeController;
import app.theme.TranslationEntry;
import app.tiles.LinkList;

import java.util.ArrayList;
import java.util.List;

/**
 * JToolbar の項目を種類ごとに設定する。
 */
public class ToolbarSetup {

    /**
     * A null toolbar is ignored. GONE, unlike INVISIBLE, also frees the space the bar took in the
     * layout.
     */
    public static void clearToolbar(JToolbar toolbar) {
        if(toolbar != null) {
            toolbar.removeAllViews();
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Items appear in the order added: back, info, share, then new calendar.
     */
    private static void setupCalendarListToolbar(JToolbar toolbar, ThemeController themeController){
        List<ToolbarItem> items = new ArrayList<ToolbarItem>();
        items.add(new ToolbarItem(ToolbarAction.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back));
        items.add(new ToolbarItem(ToolbarAction.INFO, R.string.toolbar_info, R.drawable.ic_toolbar_calendar_info));
        items.add(new ToolbarItem(ToolbarAction.SHARE, R.string.toolbar_share, R.drawable.ic_toolbar_share));
        items.add(new ToolbarItem(ToolbarAction.NEW_CALENDAR, R.string.toolbar_calendar_create, R.drawable.ic_toolbar_plus));
        toolbar.setItems(items);
    }

    /**
     * The toolbar must be non-null here because its context is read; the null checks in
     * setupToolbar run only after this builder.
     */
    private static void setupDataListToolbar(JToolbar toolbar, ThemeController themeController){
        List<ToolbarItem> items = new ArrayList<ToolbarItem>();
        items.add(new ToolbarItem(ToolbarAction.TODAY, R.string.toolbar_today, R.drawable.ic_toolbar_today));
        items.add(new ToolbarItem(ToolbarAction.EVENT, R.string.toolbar_event, R.drawable.ic_toolbar_event));
        items.add(new ToolbarItem(ToolbarAction.DIARY, R.string.toolbar_diary, R.drawable.ic_toolbar_diary));
        items.add(new ToolbarItem(ToolbarAction.TODO, R.string.toolbar_todo, R.drawable.ic_toolbar_todo));
        // The data list therefore has four items, or five when a notification is active.
        if(CalendarQuery.hasActiveNotification(toolbar.getContext())) {
            items.add(new ToolbarItem(ToolbarAction.NOTIFICATION, R.string.toolbar_notification, R.drawable.ic_toolbar_notice));
        }
        toolbar.setItems(items);
    }

    private static void setupMainToolbar(JToolbar toolbar, ThemeController themeController){

        Context context = toolbar.getContext();

        // A null controller or no active source leaves linkList null, and then no link items are
        // added.
        CalendarSource activeSource = (themeController == null ? null : themeController.getActiveSource());
        LinkList linkList = (activeSource == null ? null : activeSource.createStyleList());

        List<ToolbarItem> items = new ArrayList<ToolbarItem>();
        // Example: a non-premium user with two links gets CALENDAR, SWITCH_REFILL, NEW_EVENT,
        // LIST, link1, link2, PREFERENCES, which is 7 items; premium inserts PROVISIONAL_MARKET
        // after LIST, giving 8.
        items.add(new ToolbarItem(ToolbarAction.CALENDAR, R.string.toolbar_calendar, R.drawable.ic_toolbar_menu));
        items.add(new ToolbarItem(ToolbarAction.SWITCH_REFILL, R.string.toolbar_scroll, R.drawable.ic_switch_refill));
        items.add(new ToolbarItem(ToolbarAction.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_plus));
        items.add(new ToolbarItem(ToolbarAction.LIST, R.string.toolbar_list, R.drawable.ic_toolbar_list));
        if(PremiumManager.getInstance().isPremium(context)) {
            items.add(new ToolbarItem(ToolbarAction.PROVISIONAL_MARKET, R.string.toolbar_market, R.drawable.ic_toolbar_market));
        }
        if(linkList != null) {
            // Each link item is built from its key alone, using the one-argument constructor, so
            // no label or icon resource is passed from here.
            for (int i = 0; i < linkList.getCount(); i++) {
                TranslationEntry link = linkList.getLink(i);
                items.add(new ToolbarItem(link.getKey()));
            }
        }
        // Settings is added last so it stays at the end after any theme links.
        items.add(new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings));
        toolbar.setItems(items);
    }

    /**
     * Differs from the main bar: HAMBURGER comes first, SWITCH_REFILL uses the monthly label and
     * icon, and SYNC takes the place of LIST.
     */
    private static void setupTimeViewToolbar(JToolbar toolbar, ThemeController themeController){

        Context context = toolbar.getContext();

        CalendarSource activeSource = (themeController == null ? null : themeController.getActiveSource());
        LinkList linkList = (activeSource == null ? null : activeSource.createStyleList());

        List<ToolbarItem> items = new ArrayList<ToolbarItem>();
        items.add(new ToolbarItem(ToolbarAction.HAMBURGER, R.string.toolbar_calendar, R.drawable.ic_toolbar_menu));
        items.add(new ToolbarItem(ToolbarAction.SWITCH_REFILL, R.string.toolbar_monthly, R.drawable.ic_toolbar_month));
            items.add(new ToolbarItem(ToolbarAction.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_plus));
        // Premium and link items follow SYNC, in the same order as in the main bar.
        items.add(new ToolbarItem(ToolbarAction.SYNC, R.string.toolbar_sync, R.drawable.ic_toolbar_sync));
        if(PremiumManager.getInstance().isPremium(context)) {
            items.add(new ToolbarItem(ToolbarAction.PROVISIONAL_MARKET, R.string.toolbar_market, R.drawable.ic_toolbar_market));
        }
        if(linkList != null) {
            for (int i = 0; i < linkList.getCount(); i++) {
                TranslationEntry link = linkList.getLink(i);
                items.add(new ToolbarItem(link.getKey()));
            }
        }
        items.add(new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings));
        toolbar.setItems(items);
    }

    public enum ToolbarType {
        QUATEFEN_MAIN,
        CALENDAR_LIST,
        DATA_LIST,
        TIMEVIEW;
    }

    public static void setupToolbar(JToolbar toolbar, ThemeController themeController, ToolbarType type){
        // A null type throws NullPointerException at this switch, before any builder runs.
        switch(type){
        case QUATEFEN_MAIN:
            setupMainToolbar(toolbar, themeController);
            break;
        case CALENDAR_LIST:
            setupCalendarListToolbar(toolbar, themeController);
            break;
        case DATA_LIST:
            setupDataListToolbar(toolbar, themeController);
            break;
        case TIMEVIEW:
            setupTimeViewToolbar(toolbar, themeController);
            break;
        // Throws for any constant without a case above, so adding a ToolbarType also needs a
        // builder case here.
        default:
            throw new RuntimeException(String.format("Unimplemented toolbar type. [%s]", type.name()));
        }
        // Tagging happens after the items are set, so the tag only names a type whose builder
        // finished.
        setToolbarType(toolbar, type);
        if(toolbar != null)
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the type under the vtag_toolbar_type key so it can be read back from the view; it is
     * public so a bar can be tagged without being rebuilt.
     */
    public static void setToolbarType(JToolbar toolbar, ToolbarType type) {
        if(toolbar != null)
        toolbar.setTag(R.id.vtag_toolbar_type, type);
    }

}
