/*
 * Builds one list from a settings adapter followed by three section headers, each followed by its
 * adapter for color sets, fonts and themes, joined through a CompositeAdapter. Lifecycle order
 * matters: onCreate creates sectionViews, onCreateView fills it with the three headers, and
 * onViewCreated then runs applyTheme over the header, the footer and those headers. Most row
 * clicks either ask the target fragment to act or change the app-wide color set, font or theme
 * directly. In the direct case the change is broadcast, the affected adapter is refreshed and
 * applyTheme runs again, so the scaled views follow the current controller.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.listing.CompositeAdapter;
import agreement.ContentViewBinder;
import app.base.BaseFragment;
import app.paging2.ColorListAdapter;
import app.paging2.FontListAdapter;
import app.paging2.ProductChoiceAdapter;
import app.paging2.SettingsAdapter;
import app.prefs.ThemePreferences;
import app.dao.BaseModel;
import app.settings.ToolbarAction;
import app.theme.ColorSetEntry;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.list.item.CalendarListItem;
import command.CommandEvent;
import items.ShareEntry;
import app.action.ActionRequest;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JSectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings list with three sections after the settings rows: color set, font and theme. Clicks are
 * dispatched by item type, and listeners are looked up only on the getTargetFragment() result, never on the
 * activity.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private JButton closeButton;
    private JListView listView;
    /**
     * The adapters are kept as fields so onItemClick can refresh just the section whose row was
     * tapped.
     */
    private SettingsAdapter settingsAdapter;
    private ColorListAdapter colorListAdapter;
    private FontListAdapter fontAdapter;
    private ProductChoiceAdapter themeAdapter;
    /**
     * Holds only the three section header views, kept so applyTheme can rescale them. List rows
     * are not in here.
     */
    private List<View> sectionViews;

    public static SettingsFragment newInstance(Fragment target) {
        Bundle args = new Bundle();
        // Only a title is passed, and the fragment takes no other arguments.
        args.putInt("title", R.string.setting);

        SettingsFragment dialog = new SettingsFragment();
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // applyTheme returns early when getView() gives null.
        super.onViewCreated(view, savedInstanceState);

        // The controller is read fresh from ThemeManager here and after each change, and is never
        // stored.
        applyTheme(ThemeManager.getInstance().getController());
    }

    /**
     * This iterates sectionViews, which is created in onCreate, so it must not run before onCreate.
     */
    void applyTheme(ThemeController ctrl) {
        View view = getView();
        if(view == null) {
            return ;
        }

        // Header, footer and their rules are found by id on the root view on every call. The
        // section headers come from sectionViews because they are rows inside the list.
        View header = view.findViewById(R.id.header);
        View hrHeader = view.findViewById(R.id.hr_header);
        ContentViewBinder.scaleViewWithSpec(header, ctrl);
        ContentViewBinder.scaleViewWithSpec(hrHeader, ctrl);
        for(View section : sectionViews) {
            ContentViewBinder.scaleViewWithSpec(section, ctrl);
        }
        View hrFooter = view.findViewById(R.id.hr_footer);
        View footer = view.findViewById(R.id.footer);

        ContentViewBinder.scaleViewWithSpec(hrFooter, ctrl);
        ContentViewBinder.scaleViewWithSpec(footer, ctrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView appends one header per section to this list.
        sectionViews = new ArrayList<>();
    }

    @Override
    public void onStart() {
        // Adds nothing beyond the base class.
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch(v == null ? -1 : v.getId()) {
            case R.id.close:
                // Only the close button is handled; any other id, or -1 for a null view, falls to
                // default.
                onDismiss(getDialog());
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The composite adapter returns the item from whichever section owns the position, so the
        // instanceof chain below decides which section was tapped.
        Object item = parent.getItemAtPosition(position);

        Fragment fragment = getTargetFragment();
        // If the getTargetFragment() result lacks the matching listener, the click does nothing.
        if(item instanceof ShareEntry) {
            if(fragment instanceof ShareEntry.ShareListener) {
                ((ShareEntry.ShareListener)fragment).onShareEntrySelected((ShareEntry)item);
            }

        } else if(item instanceof CommandEvent) {
            CommandEvent cmd = (CommandEvent)item;
            // The command key is mapped to a ToolbarAction. PREF_ETC and PREF_ETC_COLOR are
            // handled here, and every other command goes to the target's CommandListener.
            ToolbarAction action = ToolbarAction.valueOfSelf(cmd.key);

            if(ToolbarAction.PREF_ETC.equals(action)) {
                // Expands the settings section in place, then applyTheme rescales the header, the
                // footer and the section headers.
                settingsAdapter.setShowExtended(true);
                settingsAdapter.refresh2();
                applyTheme(ThemeManager.getInstance().getController());
            } else if(ToolbarAction.PREF_ETC_COLOR.equals(action)) {
                // Sends the same EXPAND_COLOR_SETTING request that tapping a modified color set
                // sends.
                if(fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING));
                }
            } else if(fragment instanceof CommandEvent.CommandListener) {
                ((CommandEvent.CommandListener)fragment).onCommand(cmd);
            }

        } else if(item instanceof ColorSetEntry) {
            ColorSetEntry entry = (ColorSetEntry)item;
            // A modified entry is not applied; instead the target is asked to open the custom
            // color settings.
            if (entry.isModified()) {
                // カスタマイズ色を展開
                // Request refill color settings
                if(fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING));
                }
            } else {
                // カラーセットを設定
                if(entry.isPreset() && "@@@@@color_id_theme@@@@@".equals(entry.id)) {
                    // The preset whose id is the theme marker string is passed as null instead of
                    // as the entry itself.
                    QuatefenApplication.getInstance().setColorSet(null);
                } else {
                    QuatefenApplication.getInstance().setColorSet(entry);
                }
            }
            // These three steps run after both branches above, so COLORSET_CHANGED is broadcast
            // even when only the expand request was sent.
            colorListAdapter.refresh2();
            applyTheme(ThemeManager.getInstance().getController());
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
        } else if(item instanceof FontInfo) {
            FontInfo entry = (FontInfo)item;
            // The download preset only requests the font download screen. The font set is not
            // changed and FONT_CHANGED is not sent, though the font list is still refreshed.
            if(entry.isPreset() && "@@@@@font_id_download@@@@@".equals(entry.name)) {
                // フォントダウンロードを表示
                if(fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_FONTDOWNLOAD));
                }
            } else {
                if(entry.isPreset() && "@@@@@font_id_theme@@@@@".equals(entry.name)) {
                    QuatefenApplication.getInstance().setFontSet(null);
                } else {
                    QuatefenApplication.getInstance().setFontSet(entry);
                }
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
            }
            fontAdapter.refresh2();
            applyTheme(ThemeManager.getInstance().getController());
        } else if(item instanceof CalendarListItem) {
            // currently, do nothing
        } else if(item instanceof InternalContract.PurchaseProduct || item instanceof InternalContract.ProvisionalPurchaseProduct) {
            BaseModel product = (BaseModel)item;
            // Row ids -1 and -3 both reapply the calendar theme instead of applying a product.
            if(product.rowId == -1 || product.rowId == -3) {
                QuatefenApplication.getInstance().applyCalendarTheme();
            } else {
                // Each check applies only its own product kind. The THEME_REBUILD broadcast and
                // refresh below run for every product row, including -1 and -3.
                if(product instanceof InternalContract.PurchaseProduct) {
                    QuatefenApplication.getInstance().applyPurchaseProduct((InternalContract.PurchaseProduct)product);
                }
                if(product instanceof InternalContract.ProvisionalPurchaseProduct) {
                    QuatefenApplication.getInstance().applyProvisionalPurchase((InternalContract.ProvisionalPurchaseProduct) product);
                }
            }
            // Request rebuild activity
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.THEME_REBUILD"));
            themeAdapter.refresh2();
            applyTheme(ThemeManager.getInstance().getController());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // onCreateView can run again on the same instance after its view is destroyed. The list is
        // cleared first so it holds exactly the three headers of the new view.
        sectionViews.clear();
        getArguments();

        // Views
        closeButton = view.findViewById(R.id.close);
        listView = view.findViewById(R.id.list);

        // Set Events
        closeButton.setOnClickListener(this);

        // Set adapters
        CompositeAdapter adapter = new CompositeAdapter();
        // Settings adapter
        adapter.addAdapter(settingsAdapter = new SettingsAdapter(getContext()));
        // ColorSet selection
        colorListAdapter = new ColorListAdapter(getContext());
        fontAdapter = new FontListAdapter(getContext(), true);
        themeAdapter = new ProductChoiceAdapter(getContext());

        // Each header is inflated against listView for its layout params but not attached, because
        // the composite adapter supplies it as a row.
        LinearLayout header = (JSectionView) inflater.inflate(R.layout.item_list_section, listView, false);
        TextView sectionTitle = header.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.color_set);
        sectionViews.add(header);
        adapter.addView(header);
        adapter.addAdapter(colorListAdapter);

        header = (JSectionView) inflater.inflate(R.layout.item_list_section, listView, false);
        sectionTitle = header.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.font);
        sectionViews.add(header);
        adapter.addView(header);
        adapter.addAdapter(fontAdapter);

        header = (JSectionView) inflater.inflate(R.layout.item_list_section, listView, false);
        sectionTitle = header.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.theme);
        sectionViews.add(header);
        adapter.addView(header);
        adapter.addAdapter(themeAdapter);
        // The order of the add calls above is the row order: settings rows, color header, color
        // sets, font header, fonts, theme header, themes.
        listView.setAdapter(adapter);

        // Load configurations
        listView.setOnItemClickListener(this);
        if(savedInstanceState == null) {
            ThemePreferences.getInstance();
        }

        return view;
    }

}
