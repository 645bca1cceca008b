/*
 * Lists the settings items and sends each tap to one receiver: the target fragment, or the host
 * activity when no target is set. onCreateView inflates the layout, sets the header from the title
 * argument, wires the close button and the list to this fragment, and installs a SettingsAdapter.
 * onItemClick branches on the type of the tapped item. Share entries and commands go to listener
 * interfaces on the receiver. Color sets, fonts and purchased products are applied through the
 * application object, and each change is announced to the agenda with a broadcast intent.
 */
package app.display.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;


import app.action.ActionRequest;
import app.base.BaseFragment2;
import agreement.ContentViewBinder;
import app.dao.TypedCursor;
import app.paging2.SettingsAdapter;
import app.settings.ToolbarAction;
import app.theme.ColorSetEntry;
import app.theme.FontInfo;
import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_ui.widget.JButton;
import app.list.item.CalendarListItem;
import command.CommandEvent;
import items.ShareEntry;

/**
 * 各種設定を一覧するフラグメント
 */
public class SettingsFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private JButton closeButton;
    private ListView listView;

    /**
     * インスタンス生成
     *
     * @return {@link SettingsFragment}
     */
    public static SettingsFragment newInstance() {
        // onCreateView reads this title resource id back for the header, so the arguments must
        // carry it.
        Bundle args = new Bundle();
        args.putInt("title", R.string.setting);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no id, so the click is ignored.
        int id = v == null ? -1 : v.getId();
        if (id == R.id.close) {
            // The caller receives RESULT_CANCELED before the activity finishes.
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Object obj = adapter.getItemAtPosition(position);
        // Every branch below acts only if the target fragment (or, with none, as in SettingActivity,
        // the activity) implements the matching listener; otherwise the click does nothing.
        Object fragment = getTargetFragment() != null ? getTargetFragment() : getActivity();
        if(obj instanceof ShareEntry) {
            ShareEntry entry = (ShareEntry) obj;
            if (fragment instanceof ShareEntry.ShareListener) {
                ((ShareEntry.ShareListener) fragment).onShareEntrySelected(entry);
            }

        } else if(obj instanceof CommandEvent) {
            CommandEvent command = (CommandEvent) obj;
            // The command key is mapped to a toolbar action. The two preference actions become
            // expand requests, and any other command goes to the receiver unchanged through
            // onCommand.
            ToolbarAction action = ToolbarAction.valueOfSelf(command.key);
            if (ToolbarAction.PREF_ETC.equals(action)) {
                if(fragment instanceof ActionRequest.RefillEventListener){
                    ActionRequest r = new ActionRequest(ActionRequest.RefillAction.EXPAND_SETTING);
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(r);
                }
            } else if (ToolbarAction.PREF_ETC_COLOR.equals(action)) {
                if(fragment instanceof ActionRequest.RefillEventListener){
                    ActionRequest r = new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING);
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(r);
                }
            } else if(fragment instanceof CommandEvent.CommandListener) {
                ((CommandEvent.CommandListener) fragment).onCommand(command);
            }
        } else if(obj instanceof ColorSetEntry) {
            ColorSetEntry themeEntry = (ColorSetEntry) obj;
            // A modified color set is not applied here; the receiver is asked to expand the color
            // settings instead.
            if(themeEntry.isModified()) {
                if (fragment instanceof ActionRequest.RefillEventListener) {
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.EXPAND_COLOR_SETTING));
                }
            } else {
                // The preset entry with the reserved theme id clears the custom color set by
                // passing null; any other entry becomes the current color set.
                if (themeEntry.isPreset() && "@@@@@color_id_theme@@@@@".equals(themeEntry.id)) {
                    QuatefenApplication.getInstance().setColorSet(null);
                } else {
                    QuatefenApplication.getInstance().setColorSet(themeEntry);
                }
            }
            // This broadcast goes out for every color entry, including the modified case where no
            // color set was applied.
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
        } else if(obj instanceof FontInfo) {
            FontInfo fontSet = (FontInfo)obj;
            // The preset download entry is not a usable font: it only asks the receiver to show
            // the font download screen, and no font broadcast is sent.
            if(fontSet.isPreset() && "@@@@@font_id_download@@@@@".equals(fontSet.name)) {
                if(fragment instanceof ActionRequest.RefillEventListener){
                    ActionRequest r = new ActionRequest(ActionRequest.RefillAction.SHOW_FONTDOWNLOAD);
                    ((ActionRequest.RefillEventListener) fragment).onActionEvent(r);
                }

            } else {
                // The preset theme entry resets the font set to null, and any other font is
                // applied as is; both branches broadcast the font change.
                if (fontSet.isPreset() && "@@@@@font_id_theme@@@@@".equals(fontSet.name)) {
                    QuatefenApplication.getInstance().setFontSet(null);
                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
                } else {
                    QuatefenApplication.getInstance().setFontSet(fontSet);
                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
                }
            }

        } else if(!(obj instanceof CalendarListItem) && obj instanceof TypedCursor) {
            // Cursor rows that are not calendar list items are read as entities, and only purchase
            // products act on a tap.
            Object value = ((TypedCursor) obj).readEntity();
            if (value instanceof InternalContract.PurchaseProduct) {
                InternalContract.PurchaseProduct product = (InternalContract.PurchaseProduct) value;
                // Row ids -1 and -3 apply the calendar theme instead of the purchased product.
                if(product.rowId.longValue() == -1L || product.rowId.longValue() == -3L) {
                    QuatefenApplication.getInstance().applyCalendarTheme();
                } else {
                    QuatefenApplication.getInstance().applyPurchaseProduct(product);
                }
                // The theme rebuild is broadcast after either the calendar theme or a purchased
                // product is applied.
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.THEME_REBUILD"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The header text comes from the title resource id that newInstance stored in the
        // arguments.
        ContentViewBinder.setHeaderTitle(rootView, getString(getArguments().getInt("title")));

        this.closeButton = (JButton)rootView.findViewById(R.id.close);
        this.listView = (ListView)rootView.findViewById(R.id.list);

        this.closeButton.setOnClickListener(this);
        this.listView.setOnItemClickListener(this);

        // The row objects come from SettingsAdapter, and their types decide which branch of
        // onItemClick runs.
        this.listView.setAdapter(new SettingsAdapter(getContext()));
        return rootView;
    }

}
