/*
 * Lists the available fonts as single-section, multi-choice rows, with optional extra rows.
 * refresh2, which the constructor also calls, rebuilds the list from the following pieces: a
 * "default" label row in compact mode, every FontManager font, a download sentinel row when
 * showIconMode is set, and a theme row inserted at position 0 when the active source names a font.
 * getView draws the download sentinel as an icon with text and no checkbox. Other rows show the
 * font name with a checkbox tied to the theme controller's current font. Each row applies its
 * font's typeface, and fonts that are not yet loaded are loaded in a background AsyncTask.
 */
package app.paging2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import agreement.ContentViewBinder;
import agreement.SectionViews;
import app.astro.CalendarColors;
import app.listing.SectionAdapter;
import app.settings.ColorMode;
import app.settings.ToolbarAction;
import app.theme.CalendarSource;
import app.theme.FileEntry;
import app.theme.FontInfo;
import app.theme.FontManager;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class FontListAdapter extends ListBaseAdapter<FontInfo> implements Refreshable, SectionAdapter, SectionIndexer {
    /**
     * When true, refresh2 appends the download sentinel row after the fonts.
     */
    private final boolean showIconMode;
    /**
     * Compact mode adds the "default" label row, hides every checkbox and uses a left-only 8dp
     * text padding instead of 4dp on all sides.
     */
    private boolean compactMode;

    public FontListAdapter(Context context) {
        this(context, false);
    }

    public FontListAdapter(Context context, boolean showIconMode) {
        this(context, showIconMode, false);
    }

    public FontListAdapter(Context context, boolean showIconMode, boolean compactMode) {
        super(context);
        this.showIconMode = showIconMode;
        this.compactMode = compactMode;
        // Populates the rows immediately, so the adapter has content before the first draw.
        refresh2();
    }

    protected ThemeController getDisplaySettings() {
        return ThemeManager.getInstance().getController();
    }

    /**
     * Applied only when a row view is inflated, so set it before the list creates its rows; views
     * already created keep their height.
     */
    private Integer minItemHeight;
    public void setMinItemHeight(Integer minItemHeight) {
        this.minItemHeight = minItemHeight;
    }

    @Override
    public void refresh2() {
        clear();
        if(compactMode) {
            addItem(FontInfo.createLabelOnly(getContext().getString(R.string.appwidgets__display_mode_default)));
        }
        addAll2(FontManager.getInstance().getFonts());
        if(showIconMode) {
            // The sentinel name is what getView checks, together with isPreset, to draw this row
            // as the download entry.
            addItem(FontInfo.createXmlPreset("@@@@@font_id_download@@@@@", null, null, null, null, false, false, null, null, null, null, null));
        }
        CalendarSource source = ThemeManager.getInstance().getController().getActiveSource();
        // The theme row is added only for an existing, available source that names a font (a
        // colour-set theme may name none). Its name is the theme sentinel, which getView checks
        // while the font is overridden.
        FontInfo font = (source != null && source.isAvailable()) ? source.findFont() : null;
        if(font != null) {
            // Index 0 puts the theme row ahead of the compact label and all fonts; it copies every
            // metric of the source's font but carries the theme sentinel as its name and the
            // source name as its label.
            insertItem(0, FontInfo.createXmlPreset("@@@@@font_id_theme@@@@@", source.getName(),
                    font.textFont, font.numberFont, font.readme, font.fromAsset, font.bold, font
                            .dayNumberTopMargin, font.markTextTopMargin, font.lineSpacingMultiplier,
                    font.verticalMarginRatio, font.titleAlpha));
        }
        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            view = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        TextView textView = SectionViews.findTextView(view);
        if(textView != null) {
            textView.setText(R.string.font);
        }
        ContentViewBinder.scaleView(view);
        return view;
    }

    @Override
    public boolean isEnabledAt(int position) {
        return true;
    }

    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

    /**
     * Uses the position as the id, so ids shift whenever rows move, for example when the theme row
     * is inserted at 0.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns the same header id for every position, so all rows sit under the one font
        // header.
        return this.hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null){
            view = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
            if(minItemHeight != null) {
                view.setMinimumHeight(minItemHeight);
            }
        }
        FontInfo item = getItem(position);
        final ThemeController displaySettings = getDisplaySettings();
        final FontInfo displayFont = displaySettings.getFontSet();
        TextView textView = (TextView) view.findViewById(R.id.name);
        CheckBox checkBox = (JCheckBox) view.findViewById(R.id.check);
        UniversalImageView image = (UniversalImageView) view.findViewById(R.id.icon);
        // Download sentinel row: text and icon are shown and the checkbox is hidden and unchecked.
        if(item.isPreset() && "@@@@@font_id_download@@@@@".equals(item.name)) {
            if(textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.font_download);
            }
            if(checkBox != null) {
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(false);
            }
            if(image != null) {
                image.setVisibility(View.VISIBLE);
                CalendarSource source = displaySettings.getActiveSource();
                CalendarColors colors = displaySettings.getPalette();
                FileEntry fileEntry = source == null ? null : source.findResource(ToolbarAction.DOWNLOAD
                        .value());
                File file = fileEntry == null ? null : fileEntry.getFile();
                ColorMode mode = fileEntry == null ? null : fileEntry.getStyle();
                // With no download resource in the theme, or a missing file, the built-in drawable
                // is used and tinted with the title colour; OR-ing 0xFF000000 forces full alpha,
                // e.g. 0x00336699 becomes 0xFF336699.
                if(file == null || !file.exists()) {
                    image.setImageResource(R.drawable.ic_toolbar_download);
                    image.setColorFilter(colors.getDefaultTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
                } else {
                    image.setImageFile(file);
                    // Theme icons are tinted only when their style follows the colour set;
                    // otherwise any tint left on a recycled view is removed so the file shows its
                    // own colours.
                    if (ColorMode.FOLLOW_COLORSET.equals(mode)) {
                        image.setColorFilter(colors.getDefaultTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
                    } else {
                        image.clearColorFilter();
                    }
                }
            }
        } else {
            if(textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(FontManager.getInstance().getFontDisplayName(item));
            }
            if(checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
                // While the font is overridden, only the theme sentinel row is checked; otherwise
                // every row that isSameAs the current font set is checked.
                if(displaySettings.isFontOverridden()) {
                    checkBox.setChecked("@@@@@font_id_theme@@@@@".equals(item.name));   // Theme
                                                                                            // Font
                                                                                            // Case
                } else {
                    checkBox.setChecked(item.isSameAs(displayFont));
                }
            }
            if(image != null) {
                // A recycled view may have been the download row, so its image and tint are
                // cleared along with hiding it.
                image.setVisibility(View.GONE);
                image.clearImage();
                image.clearColorFilter();
            }
        }
        // Runs after both branches so compact mode hides the checkbox even where a branch made it
        // visible.
        if(checkBox != null && compactMode) {
            checkBox.setVisibility(View.GONE);
        }
        if(textView != null) {
            if(compactMode) {
                textView.setPadding((int) ThemeManager.getInstance().getLayout().dpToPx(8f), 0, 0, 0);
            } else {
                textView.setPadding((int) ThemeManager.getInstance().getLayout().dpToPx(4f), (int) ThemeManager.getInstance().getLayout().dpToPx(4f), (int) ThemeManager.getInstance().getLayout().dpToPx(4f), (int) ThemeManager.getInstance().getLayout().dpToPx(4f));
            }
        }
        ContentViewBinder.scaleView(view);

        if(textView != null) {
            // Set on every bind so a recycled view does not keep the previous row's fake bold.
            textView.getPaint().setFakeBoldText(item.bold);
            if(item.isSystemFont()){
                textView.setTypeface(FontInfo.getDefaultTypeface());
                // Clearing the tag makes any pending background load for an earlier font skip this
                // view.
                textView.setTag(R.id.vtag_font_info, null);
            } else {
                final FontInfo.FontSource font = item.textFont;
                // The tag records which font this view should show; the background task compares
                // against it when it finishes.
                textView.setTag(R.id.vtag_font_info, font);
                if(font != null && font.isLoaded()) {
                    // Already loaded fonts are applied synchronously; until a background load
                    // finishes, the view keeps whatever typeface it had.
                    textView.setTypeface(font.load(getContext()));
                } else if(font != null) {
                    // Load the typeface off the UI thread and apply it only if the view still shows this font
                    final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
                    final WeakReference<TextView> viewRef = new WeakReference<TextView>(textView);
                    AsyncTask<Void,Void,Typeface> loadTask = new AsyncTask<Void,Void,Typeface>() {
                        @Override
                        protected Typeface doInBackground(Void... params) {
                            Context context = contextRef.get();
                            return context == null ? null : font.load(context);
                        }
                        @Override
                        protected void onPostExecute(Typeface typeface) {
                            super.onPostExecute(typeface);
                            TextView view = viewRef.get();
                            Object tag = view == null ? null : view.getTag(R.id.vtag_font_info);
                            // The view may have been recycled for another row while loading, so
                            // the typeface is applied only if the tag still equals the font that
                            // was loaded.
                            if(tag instanceof FontInfo.FontSource && tag.equals(font)) {
                                view.setTypeface(typeface);
                            }
                        }
                    };
                    loadTask.execute();
                }
            }
        }

        return view;
    }

    /* SectionIndexer */
    @Override
    public int getSectionForPosition(int position) {
        // Everything belongs to one section: each position maps to section 0, and getSections
        // returns this adapter as the only section.
        return 0;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[]{this};
    }
}
