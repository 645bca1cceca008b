package app.paging2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import agreement.ContentViewBinder;
import app.prefs.ThemePreferences;
import app.theme.CalendarSource;
import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.ThemeController;
import app.theme.ThemeManager;

/**
 * Colour set picker: an optional default label, the registered colour sets, and the active
 * theme's colour set on top. The chosen row is checked.
 */
public class ColorListAdapter extends ListBaseAdapter<ColorSetEntry> implements Refreshable {
    /** Id of the row that stands for the active theme's own colours. */
    public static final String THEME_ID = "@@@@@color_id_theme@@@@@";

    private final boolean compactMode;
    /**
     * Whether the "Etc" row (isModified: it opens the colour step) is listed; only lists that read
     * isModified keep it, and the widgets' compact lists don't.
     */
    private boolean etcShown;
    private boolean showIconMode;
    private Integer minItemHeight;

    public ColorListAdapter(Context context) {
        this(context, false);
    }

    public ColorListAdapter(Context context, boolean compactMode) {
        super(context);
        this.compactMode = compactMode;
        this.etcShown = !compactMode;
        refresh2();
    }

    public void setMinItemHeight(Integer minItemHeight) {
        this.minItemHeight = minItemHeight;
    }

    /** Leaves the "Etc" row out, for a list whose clicks apply every colour set as it is. */
    public void hideEtc() {
        etcShown = false;
        refresh2();
    }

    public void setShowIconMode(boolean showIconMode) {
        this.showIconMode = showIconMode;
        notifyDataSetChanged();
    }

    protected ThemeController getDisplaySettings() {
        return ThemeManager.getInstance().getController();
    }

    @Override
    public void refresh2() {
        clear();
        if(compactMode) {
            // The default row is a NULL entry; getView shows the default label for it.
            addItem(ColorSetEntry.createNull(null));
        }
        for (ColorSetEntry entry : ColorSetRegistry.getInstance().getEntries()) {
            if (etcShown || !entry.isModified()) {
                addItem(entry);
            }
        }
        CalendarSource source = getDisplaySettings().getActiveSource();
        if(source != null && source.isAvailable() && source.hasFixedColorSet()) {
            insertItem(0, ColorSetEntry.createPreset(THEME_ID, source.getName(), null, null, null, false, false));
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view == null) {
            view = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
            if(minItemHeight != null) {
                view.setMinimumHeight(minItemHeight);
            }
        }
        ColorSetEntry item = getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.name);
        CheckBox checkBox = (JCheckBox) view.findViewById(R.id.check);
        UniversalImageView image = (UniversalImageView) view.findViewById(R.id.icon);
        boolean themeRow = item.isPreset() && THEME_ID.equals(item.id);
        if(textView != null) {
            if(item.isNull()) {
                textView.setText(R.string.appwidgets__display_mode_default);
            } else if(themeRow) {
                textView.setText(item.name);
            } else {
                textView.setText(ColorSetRegistry.getInstance().getEntryName(item));
            }
        }
        if(checkBox != null) {
            // While a theme source overrides the colours only its row is checked; otherwise (also
            // for a preset theme, which has no source) the row of the saved colour set.
            if(getDisplaySettings().isThemeOverridden() && getDisplaySettings().getActiveSource() != null) {
                checkBox.setChecked(themeRow);
            } else {
                ColorSetEntry current = ThemePreferences.getInstance().getColorSet();
                checkBox.setChecked(current != null && !item.isNull() && current.getKey().equals(item.getKey()));
            }
            checkBox.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        }
        if(image != null) {
            int iconId = !showIconMode || item.getIconName() == null ? 0
                    : getContext().getResources().getIdentifier(item.getIconName(), "drawable", getContext().getPackageName());
            if(iconId != 0) {
                image.setImageResource(iconId);
                image.setVisibility(View.VISIBLE);
            } else {
                image.clearImage();
                image.setVisibility(View.GONE);
            }
        }
        ContentViewBinder.scaleView(view);
        return view;
    }
}
