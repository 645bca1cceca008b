/*
 * Builds the settings screen for a list-style home-screen widget, and saves what the user picks.
 * It inflates the layout, gives four option buttons private enum adapters and three more shared
 * adapters, then preselects each one from the settings stored for the widget ID. Changing the
 * display type shows or hides the day and day-count rows, which only apply to event types. The
 * setting button writes each choice through the widget data provider's content URI, one update per
 * key, then asks the host WidgetConfigActivity to apply the config and finish with RESULT_OK. The
 * getters and selectors do nothing useful until onCreateView has attached the adapters.
 */
package app.widget.config;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.FragmentActivity;

import app.dao.provider.DaoManager;
import app.paging2.ColorSetAdapter;
import app.paging2.FontListAdapter;
import app.theme.CalendarSource;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;

import com.quatefen.agenda.R;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import widgetoptions.DayCount;
import widgetoptions.DayOption;
import widgetoptions.DisplayType;
import types.TextSize;

import java.util.Map;

/**
 * リスト型ウィジット表示設定フラグメント。
 */
public class WidgetListConfigFragment extends WidgetSettingsFragment implements View.OnClickListener {

    /**
     * Display-type chooser. Its selection drives updateVisibility, which decides whether the day
     * and day-count rows are shown.
     */
    private JOptionButton typeButton;

    /**
     * Start-day chooser, hidden together with dayTitle for non-event types; getSelectedDay then
     * yields null.
     */
    private JOptionButton dayButton;
    private JTextView dayTitle;

    /**
     * Day-count chooser, shown and hidden together with dayCountTitle under the same rule as
     * dayButton.
     */
    private JOptionButton dayCountButton;
    private JTextView dayCountTitle;

    private JOptionButton textSizeButton;
    /**
     * The transparency, color set and font choosers use inherited select and get helpers, so this
     * class has no private helpers for them.
     */
    private JOptionButton alphaButton;
    private JOptionButton colorSetButton;
    private JOptionButton fontButton;

    private JButton settingButton;
    private JButton cancelButton;

    /**
     * 選択された表示日を返します。
     *
     * @return 表示日
     */
    private Integer getSelectedDay() {
        // Returns null in three cases: the adapter is not a DayAdapter (onCreateView has not run),
        // the row is GONE, or the selection is not a DayOption. Otherwise it returns the enum's
        // own value().
        SpinnerAdapter adapter = dayButton == null ? null : dayButton.getAdapter();
        if (!(adapter instanceof DayAdapter)) {
            return null;
        }
        // GONE is exactly what updateVisibility sets for non-event types, so a hidden row reads as
        // "no day".
        if (dayButton.getVisibility() == View.GONE) {
            return null;
        } else {
            Object item = dayButton.getSelectedItem();
            if (item instanceof DayOption) {
                return ((DayOption) item).value();
            }
            return null;
        }
    }

    /**
     * 選択された表示日数を返します。
     *
     * @return 表示日数
     */
    private Integer getSelectedDayCount() {
        // Same three null cases as getSelectedDay, applied to the day count.
        SpinnerAdapter adapter = dayCountButton == null ? null : dayCountButton.getAdapter();
        if (!(adapter instanceof DayCountAdapter)) {
            return null;
        }
        if (dayCountButton.getVisibility() == View.GONE) {
            return null;
        } else {
            Object item = dayCountButton.getSelectedItem();
            if (item instanceof DayCount) {
                return ((DayCount) item).value();
            }
            return null;
        }
    }

    /**
     * 選択された表示タイプを返します。
     *
     * @return 表示タイプ
     */
    private Integer getSelectedType() {
        // This class never hides the type row, so null here comes only from a missing adapter or a
        // non-DisplayType item.
        SpinnerAdapter adapter = typeButton == null ? null : typeButton.getAdapter();
        if (!(adapter instanceof DisplayTypeAdapter)) {
            return null;
        }
        if (typeButton.getVisibility() == View.GONE) {
            return null;
        } else {
            Object item = typeButton.getSelectedItem();
            if (item instanceof DisplayType) {
                return ((DisplayType) item).value();
            }
            return null;
        }
    }

    /**
     * 選択された文字サイズを返します。
     *
     * @return 文字サイズ
     */
    private Integer getSelectedTextSize() {
        // Same null cases for the text size, which onClick saves under text_size.
        SpinnerAdapter adapter = textSizeButton == null ? null : textSizeButton.getAdapter();
        if (!(adapter instanceof TextSizeAdapter)) {
            return null;
        }
        if (textSizeButton.getVisibility() == View.GONE) {
            return null;
        } else {
            Object item = textSizeButton.getSelectedItem();
            if (item instanceof TextSize) {
                return ((TextSize) item).value();
            }
            return null;
        }
    }

    /**
     * 新しいインスタンスを生成します。
     *
     * @param appWidgetId AppWidgetID
     * @return 生成したインスタンスを返します。
     */
    public static WidgetListConfigFragment newInstance(final int appWidgetId) {
        // The title string resource and the widget ID go into the fragment arguments, which the
        // framework restores when it recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putInt("title", R.string.setting);
        arguments.putInt("appWidgetId", appWidgetId);
        WidgetListConfigFragment fragment = new WidgetListConfigFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * コントロールの表示状態を更新します。
     */
    private void updateVisibility() {
        // A null type (no adapter or no selection) counts as an event type, so all rows stay
        // visible by default.
        Integer selectedType = getSelectedType();
        boolean isEvent = true;
        if (selectedType != null) {
            // Example: if the chosen DisplayType reports isEvent() false, all four day controls
            // become GONE, and onClick then sends null for display_day and display_day_count.
            isEvent = DisplayType.valueOfSelf(selectedType).isEvent();
        }
        dayButton.setVisibility(isEvent ? View.VISIBLE : View.GONE);
        dayTitle.setVisibility(isEvent ? View.VISIBLE : View.GONE);
        dayCountButton.setVisibility(isEvent ? View.VISIBLE : View.GONE);
        dayCountTitle.setVisibility(isEvent ? View.VISIBLE : View.GONE);
    }

    /**
     * 表示日を選択状態とします。
     *
     * @param value 選択する表示日を表す文字列
     */
    private void selectDay(String value) {
        SpinnerAdapter adapter = dayButton == null ? null : dayButton.getAdapter();
        if (!(adapter instanceof DayAdapter)) {
            return;
        }
        // If parsing gives no constant, or the constant is not in the adapter, index stays -1 and
        // the first entry is selected instead.
        DayOption item = DayOption.valueOfSelf(value);

        int index = item == null ? -1 : ((DayAdapter) adapter).getPosition(item);
        dayButton.setSelection(index < 0 ? 0 : index);
    }

    /**
     * 表示日数を選択状態とします。
     *
     * @param value 選択する表示日数を表す文字列
     */
    private void selectDayCount(String value) {
        SpinnerAdapter adapter = dayCountButton == null ? null : dayCountButton.getAdapter();
        if (!(adapter instanceof DayCountAdapter)) {
            return;
        }
        DayCount item = DayCount.valueOfSelf(value);

        // Same fallback to position 0 as selectDay when the stored count is missing or unknown.
        int index = item == null ? -1 : ((DayCountAdapter) adapter).getPosition(item);
        dayCountButton.setSelection(index < 0 ? 0 : index);
    }

    /**
     * 表示タイプを選択状態とします。
     *
     * @param value 選択する表示タイプを表す文字列
     */
    private void selectType(String value) {
        SpinnerAdapter adapter = typeButton == null ? null : typeButton.getAdapter();
        if (!(adapter instanceof DisplayTypeAdapter)) {
            return;
        }
        DisplayType item = DisplayType.valueOfSelf(value);

        // Same fallback to position 0 when the stored type is missing or unknown.
        int index = item == null ? -1 : ((DisplayTypeAdapter) adapter).getPosition(item);
        typeButton.setSelection(index < 0 ? 0 : index);
    }

    /**
     * 文字サイズを選択状態とします。
     *
     * @param value 選択する文字サイズを表す文字列
     */
    private void selectTextSize(String value) {
        SpinnerAdapter adapter = textSizeButton == null ? null : textSizeButton.getAdapter();
        if (!(adapter instanceof TextSizeAdapter)) {
            return;
        }
        TextSize item = TextSize.valueOfSelf(value);

        int index = item == null ? -1 : ((TextSizeAdapter) adapter).getPosition(item);
        // Unlike the other selectors, an unknown or missing text size falls back to position 1,
        // the second entry in the adapter, not position 0.
        textSizeButton.setSelection(index < 0 ? 1 : index);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button, so the click is ignored.
        int id = v == null ? -1 : v.getId();
        if (id == R.id.cancel) {
            // Cancel closes the activity without writing any setting.
            getActivity().finish();

        } else if (id == R.id.setting) {
            // One ContentValues is reused. The clear() before each block stops the previous key's
            // columns from carrying into the next update.
            ContentValues values = new ContentValues();
            WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
            // 表示タイプ保存
            values.clear();
            // Each row is addressed by widget ID and key, both in the values and in the PUT URI.
            // type is 2 for the four enum values and transparency, and 1 for color set and font.
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_types");
            values.put("type", 2);
            // A null selection is put as a null value rather than left out of the update.
            values.put("value", getSelectedType());
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(), "display_types"), values, null, null
            );
            // 表示日保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_day");
            values.put("type", 2);
            // For non-event types the day row is GONE, so null is sent for this key.
            values.put("value", getSelectedDay());
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(), "display_day"), values, null, null
            );
            // 表示日数保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_day_count");
            values.put("type", 2);
            // Also null when the type hides the day-count row.
            values.put("value", getSelectedDayCount());
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(), "display_day_count"), values, null, null
            );
            // 文字サイズ保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "text_size");
            values.put("type", 2);
            values.put("value", getSelectedTextSize());
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(), "text_size"), values, null, null
            );
            // 透明度保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_alpha");
            values.put("type", 2);
            // The transparency, color set and font values come from inherited helpers that read
            // the given button.
            values.put("value", getSelectedTransparency(alphaButton));
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(), "display_alpha"), values, null, null
            );
            // 配色保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_colorset");
            values.put("type", 1);
            // The color set is written even when the theme hid its row in onCreateView.
            values.put("value", getSelectedColorSet(colorSetButton));
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(), "display_colorset"), values, null, null
            );
            // フォント保存
            values.clear();
            values.put("appwidget_id", getAppWidgetId());
            values.put("key", "display_font");
            values.put("type", 1);
            values.put("value", getSelectedFont(fontButton));
            getActivity().getContentResolver().update(
                    QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.PUT, getAppWidgetId(), "display_font"), values, null, null
            );
            // All seven writes finish before applyConfig runs. Only a WidgetConfigActivity host is
            // closed with RESULT_OK; in any other host the settings are saved and the screen stays
            // open.
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof WidgetConfigActivity) {
                WidgetConfigActivity parent = (WidgetConfigActivity) fragmentActivity;
                parent.applyConfig();
                // 結果を返す
                parent.finishWithResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With attachToRoot false, the returned view is added to the container by the fragment
        // manager, not by inflate.
        View root = inflater.inflate(R.layout.fragment_widget_list_config, container, false);

        // コントロールを設定
        getArguments();
        typeButton = (JOptionButton) root.findViewById(R.id.display_types);
        dayButton = (JOptionButton) root.findViewById(R.id.display_day);
        dayTitle = (JTextView) root.findViewById(R.id.display_day_title);
        dayCountButton = (JOptionButton) root.findViewById(R.id.display_day_count);
        dayCountTitle = (JTextView) root.findViewById(R.id.display_day_count_title);

        textSizeButton = (JOptionButton) root.findViewById(R.id.text_size);

        alphaButton = (JOptionButton) root.findViewById(R.id.display_alpha);
        colorSetButton = (JOptionButton) root.findViewById(R.id.display_colorset);
        fontButton = (JOptionButton) root.findViewById(R.id.display_font);

        // The adapters must be attached before the select calls below. Each selector returns
        // without effect when its button lacks the expected adapter type.
        typeButton.setAdapter(new DisplayTypeAdapter(getActivity()));
        dayButton.setAdapter(new DayAdapter(getActivity()));
        dayCountButton.setAdapter(new DayCountAdapter(getActivity()));

        textSizeButton.setAdapter(new TextSizeAdapter(getActivity()));

        alphaButton.setAdapter(new TransparencyAdapter(getActivity()));
        colorSetButton.setAdapter(new ColorSetAdapter(getActivity(), true));
        fontButton.setAdapter(new FontListAdapter(getActivity(), false, true));

        settingButton = (JButton) root.findViewById(R.id.setting);
        cancelButton = (JButton) root.findViewById(R.id.cancel);

        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // 設定初期値を読み込み
        Map<String, String> settings = WidgetSettingsFragment.loadWidgetSettings(getActivity(), getAppWidgetId());

        // The map keys are the same keys onClick writes, so saved choices come back as selections.
        // A missing key gives null, which triggers each selector's fallback position.
        selectType(settings.get("display_types"));
        selectDay(settings.get("display_day"));
        selectDayCount(settings.get("display_day_count"));
        selectTextSize(settings.get("text_size"));
        selectTransparency(alphaButton, settings.get("display_alpha"));
        selectColorSet(colorSetButton, settings.get("display_colorset"));
        selectFont(fontButton, settings.get("display_font"));

        // Runs once after selectType so the day rows match the loaded type before the type
        // listener is registered.
        updateVisibility();

        typeButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // The update is posted to a Handler on the current thread's looper, so it runs
                // after this selection callback returns rather than inside it.
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        updateVisibility();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // テーマ適用
        ThemeManager manager = ThemeManager.getInstance();
        // Theme restrictions apply only when the ThemeManager has loaded and its style source is a
        // ThemeStyleSource; otherwise every row stays visible.
        if (manager.isLoaded()) {
            CalendarSource styleSource = manager.getController().getStyleSource();
            if (styleSource instanceof ThemeStyleSource) {
                // A theme with a fixed color set hides both the label and the chooser. The null
                // check skips ids the layout does not contain.
                if (styleSource.hasFixedColorSet()) {
                    int[] restrict = new int[]{
                            R.id.label_display_colorset,
                            R.id.display_colorset,
                    };
                    for (int id : restrict) {
                        View view = root.findViewById(id);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                // Same hiding for a theme with a fixed font.
                if (styleSource.hasFixedFont()) {
                    int[] restrict = new int[]{
                            R.id.label_display_font,
                            R.id.display_font,
                    };
                    for (int id : restrict) {
                        View view = root.findViewById(id);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        return root;
    }

    /**
     * Labels each DisplayType with its string resource. The adapter is built from every
     * DisplayType constant, and any constant without a case shows as an empty string.
     */
    private class DisplayTypeAdapter extends TextArrayAdapter<DisplayType> {

        @Override
        public String formatItem(int position, DisplayType item) {
            switch (item) {
                case EVENT: return getContext().getString(R.string.appwidgets__display_type_event);
                case TASK: return getContext().getString(R.string.appwidgets__display_type_task);
                case IMPORTANT: return getContext().getString(R.string.appwidgets__display_type_importance);
                case EVENT_IMPORTANT: return getContext().getString(R.string.appwidgets__display_type_event_importance);
                case EVENT_TASK: return getContext().getString(R.string.appwidgets__display_type_event_task);
                case IMPORTANT_TASK: return getContext().getString(R.string.appwidgets__display_type_importance_task);
                case EVENT_IMPORTANT_TASK: return getContext().getString(R.string.appwidgets__display_type_event_importance_task);
            }
            return "";
        }

        private DisplayTypeAdapter(Context context) {
            super(context, DisplayType.values());
        }
    }

    /**
     * Only TODAY and TOMORROW have labels; any other DayOption constant appears blank.
     */
    private class DayAdapter extends TextArrayAdapter<DayOption> {

        @Override
        public String formatItem(int position, DayOption item) {
            switch (item) {
                case TODAY: return getContext().getString(R.string.appwidgets__display_day_today);
                case TOMORROW: return getContext().getString(R.string.appwidgets__display_day_tomorrow);
            }
            return "";
        }

        private DayAdapter(Context context) {
            super(context, DayOption.values());
        }
    }

    /**
     * Labels the day counts ONE through SEVEN; the adapter holds every DayCount constant.
     */
    private class DayCountAdapter extends TextArrayAdapter<DayCount> {

        @Override
        public String formatItem(int position, DayCount item) {
            switch (item) {
                case ONE: return getContext().getString(R.string.appwidgets__display_day_1);
                case TWO: return getContext().getString(R.string.appwidgets__display_day_2);
                case THREE: return getContext().getString(R.string.appwidgets__display_day_3);
                case FOUR: return getContext().getString(R.string.appwidgets__display_day_4);
                case FIVE: return getContext().getString(R.string.appwidgets__display_day_5);
                case SIX: return getContext().getString(R.string.appwidgets__display_day_6);
                case SEVEN: return getContext().getString(R.string.appwidgets__display_day_7);
            }
            return "";
        }

        private DayCountAdapter(Context context) {
            super(context, DayCount.values());
        }
    }

    /**
     * The order of TextSize.values() decides which entry the position-1 fallback in selectTextSize
     * selects.
     */
    private class TextSizeAdapter extends TextArrayAdapter<TextSize> {

        @Override
        public String formatItem(int position, TextSize item) {
            switch (item) {
                case SMALL: return getContext().getString(R.string.appwidgets__display_textsize_small);
                case MEDIUM: return getContext().getString(R.string.appwidgets__display_textsize_medium);
                case LARGE: return getContext().getString(R.string.appwidgets__display_textsize_large);
            }
            return "";
        }

        private TextSizeAdapter(Context context) {
            super(context, TextSize.values());
        }
    }

}
