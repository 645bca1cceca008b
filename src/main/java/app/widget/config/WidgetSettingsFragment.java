/*
 * Base fragment for widget setting screens. It keeps the widget id, taken from saved state or the
 * arguments and saved again on rotation. It also holds shared helpers. loadWidgetSettings reads
 * all stored settings of a widget into a name-to-value map. The getSelected methods read a value
 * from an option button, and the select methods preselect one from a stored string. The
 * transparency, color-set and font helpers work only when the button holds the matching adapter
 * type, so subclasses attach adapters before calling them.
 */
package app.widget.config;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.quatefen.agenda.R;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import app.base.BaseFragment2;
import app.dao.provider.DaoManager;
import app.paging2.ColorSetAdapter;
import app.paging2.FontListAdapter;
import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.FontInfo;
import app.theme.FontManager;
import db.BackgroundAlpha;

import java.util.HashMap;
import java.util.Map;

public class WidgetSettingsFragment extends BaseFragment2 {
    /**
     * Null until onCreate finds an id; getAppWidgetId maps null to INVALID_APPWIDGET_ID.
     */
    private Integer appWidgetId = null;

    /**
     * Queries the provider's READ uri for the widget and maps each row's layoutName to its
     * settingValue. A later row with the same name overwrites an earlier one, and a null cursor
     * yields an empty map.
     */
    protected static Map<String, String> loadWidgetSettings(Context context, int widgetId) {
        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        Uri settingsUri = QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.READ, widgetId, null);
        Map<String, String> settings = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            // One row object is reused; readRow overwrites its fields for each cursor row before
            // the values are copied into the map.
            InternalContract.WidgetSetting row = new InternalContract.WidgetSetting();
            cursor = context.getContentResolver().query(
                    settingsUri, dao.buildProjection(),
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                WidgetSettingDao.ROW_HANDLER.readRow(cursor, row);
                settings.put(row.layoutName, row.settingValue);
            }
        } finally {
            // Closes the cursor even when the query or readRow throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return settings;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Integer widgetId = this.appWidgetId;
        if (widgetId != null) {
            outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
    }

    /**
     * Returns null when the button is null, holds another adapter, is GONE, or its selection is
     * not a BackgroundAlpha.
     */
    protected Integer getSelectedTransparency(JOptionButton optionButton) {
        if (!((optionButton == null ? null : optionButton.getAdapter()) instanceof TransparencyAdapter)) {
            return null;
        }
        if (optionButton.getVisibility() == View.GONE) return null;
        Object value = optionButton.getSelectedItem();
        return !(value instanceof BackgroundAlpha) ? null : ((BackgroundAlpha) value).value();
    }

    /**
     * Same null rules as getSelectedTransparency; returns the color set's key.
     */
    protected String getSelectedColorSet(JOptionButton optionButton) {
        if (!((optionButton == null ? null : optionButton.getAdapter()) instanceof ColorSetAdapter)) {
            return null;
        }
        if (optionButton.getVisibility() == View.GONE) return null;
        Object value = optionButton.getSelectedItem();
        return !(value instanceof ColorSetEntry) ? null : ((ColorSetEntry) value).getKey();
    }

    /**
     * Same null rules; returns the FontInfo key.
     */
    protected String getSelectedFont(JOptionButton optionButton) {
        if (!((optionButton == null ? null : optionButton.getAdapter()) instanceof FontListAdapter)) {
            return null;
        }
        if (optionButton.getVisibility() == View.GONE) return null;
        Object value = optionButton.getSelectedItem();
        return !(value instanceof FontInfo) ? null : ((FontInfo) value).getKey();
    }

    protected void selectTransparency(JOptionButton optionButton, String value) {
        SpinnerAdapter adapter = optionButton == null ? null : optionButton.getAdapter();
        if (!(adapter instanceof TransparencyAdapter)) {
            return;
        }

        BackgroundAlpha alpha = null;
        try {
            // A null or non-numeric value makes Integer.valueOf throw NumberFormatException, which
            // leaves alpha null.
            alpha = BackgroundAlpha.valueOfSelf(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            // Nop
        }
        int position = alpha == null ? -1 : ((TransparencyAdapter) adapter).getPosition(alpha);
        // Unlike the other selectors, the fallback here is position 3, not 0.
        optionButton.setSelection(position < 0 ? 3 : position);
    }

    protected void selectColorSet(JOptionButton optionButton, String colorSetId) {
        SpinnerAdapter adapter = optionButton == null ? null : optionButton.getAdapter();
        if (!(adapter instanceof ColorSetAdapter)) {
            return;
        }

        ColorSetEntry colorSet = ColorSetRegistry.getInstance().findById(colorSetId);
        // An id unknown to the registry, or an entry not in the adapter, selects position 0.
        int position = colorSet == null ? -1 : ((ColorSetAdapter) adapter).indexOf(colorSet);
        optionButton.setSelection(position < 0 ? 0 : position);
    }

    protected void selectFont(JOptionButton optionButton, String fontKey) {
        SpinnerAdapter adapter = optionButton == null ? null : optionButton.getAdapter();
        if (!(adapter instanceof FontListAdapter)) {
            return;
        }

        // The local is named colorSet but holds the font found for fontKey; unknown keys fall back
        // to position 0.
        FontInfo colorSet = FontManager.getInstance().findByKey(fontKey);
        int position = colorSet == null ? -1 : ((FontListAdapter) adapter).indexOf(colorSet);
        optionButton.setSelection(position < 0 ? 0 : position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Saved state takes precedence over the getArguments() arguments. A missing key leaves the id null.
        if (savedInstanceState != null) {
            appWidgetId = savedInstanceState.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) ? savedInstanceState.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) : null;
        } else if (args != null) {
            appWidgetId = args.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) ? args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) : null;
        }
    }

    public int getAppWidgetId() {
        Integer widgetId = this.appWidgetId;
        return widgetId == null ? AppWidgetManager.INVALID_APPWIDGET_ID : widgetId;
    }

    /**
     * Lists every BackgroundAlpha constant. OPAQUE shows localized text, and all other values show
     * as the number with a percent sign.
     */
    protected class TransparencyAdapter extends TextArrayAdapter<BackgroundAlpha> {

        protected TransparencyAdapter(Context context) {
            super(context, BackgroundAlpha.values());
        }

        @Override
        public String formatItem(int index, BackgroundAlpha transparency) {
            // This branch gives the same label as the default below.
            if (BackgroundAlpha.TRANSPARENT.equals(transparency)) {
                return transparency.value() + "%";
            } else if (BackgroundAlpha.OPAQUE.equals(transparency)) {
                return getContext().getString(R.string.not_transparent);
            }
            return transparency.value() + "%";
        }
    }
}
