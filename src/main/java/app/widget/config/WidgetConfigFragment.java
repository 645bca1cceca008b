/*
 * Fragment that edits one widget's display month, display mode, background transparency, color set
 * and font. It uses option buttons whose adapters are created in onCreateView. Stored values are
 * loaded through the widget settings provider and used to preselect each button. Setting rows that
 * the active theme fixes are hidden. On the setting button, each value is written back as its own
 * provider update keyed by setting name. If the host is a WidgetConfigActivity, it then applies
 * the config and finishes with RESULT_OK. The cancel button finishes the activity without saving.
 */
package app.widget.config;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import app.dao.provider.DaoManager;
import app.paging2.ColorSetAdapter;
import app.paging2.FontListAdapter;
import app.theme.CalendarSource;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import display.ScheduleDisplay;
import display.DisplayMonth;

import java.util.Map;

public class WidgetConfigFragment extends WidgetSettingsFragment implements View.OnClickListener {
    private JOptionButton monthButton;
    private JOptionButton modeButton;
    private JOptionButton alphaButton;
    private JOptionButton colorSetButton;
    private JOptionButton fontButton;

    private JButton settingButton;
    private JButton cancelButton;

    /**
     * Returns null when the button is missing, uses another adapter, is GONE, or holds no
     * ScheduleDisplay.
     */
    private Integer getSelectedMode() {
        JOptionButton optionButton = this.modeButton;
        if (!((optionButton == null ? null : optionButton.getAdapter()) instanceof ModeAdapter)) {
            return null;
        }
        if (optionButton.getVisibility() == View.GONE) return null;
        Object value = optionButton.getSelectedItem();
        // Stores the enum's numeric value() rather than the constant itself.
        return !(value instanceof ScheduleDisplay) ? null : ((ScheduleDisplay) value).value();
    }

    /**
     * Same null rules as getSelectedMode, for the month button and DisplayMonth values.
     */
    private Integer getSelectedMonth() {
        JOptionButton optionButton = this.monthButton;
        if (!((optionButton == null ? null : optionButton.getAdapter()) instanceof MonthAdapter)) {
            return null;
        }
        if (optionButton.getVisibility() == View.GONE) return null;
        Object value = optionButton.getSelectedItem();
        return !(value instanceof DisplayMonth) ? null : ((DisplayMonth) value).value();
    }

    /**
     * The id is stored under EXTRA_APPWIDGET_ID, the key onCreate reads back.
     */
    public static WidgetConfigFragment newInstance(int appWidgetId) {
        Bundle b = new Bundle();
        // Stores a string resource id under "title" for the base fragment.
        b.putInt("title", R.string.setting);
        b.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        WidgetConfigFragment f = new WidgetConfigFragment();
        f.setArguments(b);
        return f;
    }

    private void selectMode(String modeId) {
        SpinnerAdapter adapter = this.modeButton == null ? null : this.modeButton.getAdapter();
        if (!(adapter instanceof ModeAdapter)) {
            return;
        }

        // An id that maps to no mode, or a mode not found in the adapter, selects the first entry.
        ScheduleDisplay mode = ScheduleDisplay.valueOfSelf(modeId);
        int position = mode == null ? -1 : ((ModeAdapter) adapter).getPosition(mode);
        this.modeButton.setSelection(position < 0 ? 0 : position);
    }

    private void selectMonth(String month) {
        SpinnerAdapter adapter = this.monthButton == null ? null : this.monthButton.getAdapter();
        if (!(adapter instanceof MonthAdapter)) {
            return;
        }

        // Unknown or missing month codes fall back to position 0.
        DisplayMonth displayMonth = DisplayMonth.valueOfSelf(month);
        int position = displayMonth == null ? -1 : ((MonthAdapter) adapter).getPosition(displayMonth);
        this.monthButton.setSelection(position < 0 ? 0 : position);
    }

    @Override
    public void onClick(View v) {
        // A null view gives -1, which matches neither button, so nothing happens.
        int id = v == null ? -1 : v.getId();
        if (id == R.id.cancel) {
            //キャンセルボタン押下
            //＞設定を保存せずに当画面を閉じる
            getActivity().finish();
        } else if (id == R.id.setting) {
            //設定ボタン押下
            //＞固定値設定
            ContentValues values = new ContentValues();
            WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);

            //・表示月の設定の保存
            //＞値に指定された表示月のコードを設定
            values.clear();
            // Each setting is a separate PUT update naming the widget, key and type. Type 2 is
            // used for the integer-valued settings and type 1 for the string keys below.
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_month");
            values.put("type", 2);
            // Null is stored when the month button is hidden or its selection is not a
            // DisplayMonth.
            values.put("value", getSelectedMonth());
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(),
                            "display_month"),
                    values, null, null
            );

            //・表示モードの設定の保存
            //＞値に指定された表示モードを設定
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_mode");
            values.put("type", 2);
            values.put("value", getSelectedMode());
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(),
                            "display_mode"),
                    values, null, null
            );

            //・背景透過度の設定の保存
            //＞値に指定された背景透過度の％値を設定
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_alpha");
            values.put("type", 2);
            // Null when the alpha button is hidden or holds no BackgroundAlpha.
            values.put("value", getSelectedTransparency(alphaButton));
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(),
                            "display_alpha"),
                    values, null, null
            );
            //＞カラーセットが選択されていれば、カラーセットの設定も保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_colorset");
            values.put("type", 1);
            // A color-set row hidden by a fixed theme yields null here, and null is written as the
            // value.
            values.put("value", getSelectedColorSet(colorSetButton));
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(),
                            "display_colorset"),
                    values, null, null
            );
            //＞フォントが選択されていれば、フォントの設定も保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_font");
            values.put("type", 1);
            // As with the color set, a hidden font row stores null.
            values.put("value", getSelectedFont(fontButton));
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(),
                            "display_font"),
                    values, null, null
            );
            // The settings are already written when applyConfig runs. Any other host activity
            // stays open after saving.
            FragmentActivity activity = getActivity();
            if (activity instanceof WidgetConfigActivity) {
                WidgetConfigActivity configActivity = (WidgetConfigActivity) activity;
                configActivity.applyConfig();
                configActivity.finishWithResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_calendar_config, container, false);
        getArguments();
        monthButton = (JOptionButton) view.findViewById(R.id.display_month);
        modeButton = (JOptionButton) view.findViewById(R.id.display_mode);
        alphaButton = (JOptionButton) view.findViewById(R.id.display_alpha);
        colorSetButton = (JOptionButton) view.findViewById(R.id.display_colorset);
        fontButton = (JOptionButton) view.findViewById(R.id.display_font);
        // Adapters must be attached before the select calls below, because each select method
        // returns early unless the button holds its expected adapter type.
        monthButton.setAdapter(new MonthAdapter(getActivity()));
        modeButton.setAdapter(new ModeAdapter(getActivity()));
        alphaButton.setAdapter(new TransparencyAdapter(getActivity()));
        colorSetButton.setAdapter(new ColorSetAdapter(getActivity(), true));
        fontButton.setAdapter(new FontListAdapter(getActivity(), false, true));

        settingButton = (JButton) view.findViewById(R.id.setting);
        cancelButton = (JButton) view.findViewById(R.id.cancel);
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Keys with no stored row return null from the map, and each select method then falls back
        // to its default position.
        Map<String, String> settings = loadWidgetSettings(getActivity(), getAppWidgetId());
        selectMonth(settings.get("display_month"));
        selectMode(settings.get("display_mode"));
        selectTransparency(alphaButton, settings.get("display_alpha"));
        selectColorSet(colorSetButton, settings.get("display_colorset"));
        selectFont(fontButton, settings.get("display_font"));

        // Runs only when the theme is loaded and its active source is a ThemeStyleSource. Hiding a
        // button also makes its getSelected method return null when saving.
        if (ThemeManager.getInstance().isLoaded()) {
            CalendarSource source = ThemeManager.getInstance().getController().getActiveSource();
            if (source instanceof ThemeStyleSource) {
                // テーマで指定された項目は変更できないようにする
                if (source.hasFixedColorSet()) {
                    // カラーセット設定を変更できないようにする
                    for (int id : new int[]{R.id.label_display_colorset, R.id.display_colorset}) {
                        // Skips ids the layout does not contain.
                        View v = view.findViewById(id);
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
                if (source.hasFixedFont()) {
                    // フォント設定を変更できないようにする
                    for (int id : new int[]{R.id.label_display_font, R.id.display_font}) {
                        View v = view.findViewById(id);
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        return view;
    }

    /**
     * Lists every DisplayMonth constant. Constants without a case get an empty label.
     */
    private class MonthAdapter extends TextArrayAdapter<DisplayMonth> {

        private MonthAdapter(Context context) {
            super(context, DisplayMonth.values());
        }

        @Override
        public String formatItem(int index, DisplayMonth mode) {
            switch (mode) {
                case PRESENT_MONTH:
                    return getContext().getString(R.string.appwidgets__display_month_present_month);
                case ONE_MONTHS_LATER:
                    return getContext().getString(R.string.appwidgets__display_month_one_months_later);
                case TWO_MONTHS_LATER:
                    return getContext().getString(R.string.appwidgets__display_month_two_months_later);

            }
            // Reached by any DisplayMonth constant not handled above.
            return "";
        }
    }

    /**
     * Lists every ScheduleDisplay constant, labelling the three known modes and leaving others
     * empty.
     */
    private class ModeAdapter extends TextArrayAdapter<ScheduleDisplay> {

        private ModeAdapter(Context context) {
            super(context, ScheduleDisplay.values());
        }

        @Override
        public String formatItem(int index, ScheduleDisplay mode) {
            switch (mode) {
                case DEFAULT:
                    return getContext().getString(R.string.appwidgets__display_mode_default);
                case INCLUDE_SCHEDULE:
                    return getContext().getString(R.string.appwidgets__display_mode_include_schedule);
                case EXCLUDE_SCHEDULE:
                    return getContext().getString(R.string.appwidgets__display_mode_exclude_schedule);
            }
            return "";
        }
    }
}
