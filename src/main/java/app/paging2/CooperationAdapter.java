/*
 * Lists the cooperation entries under one shared section header: a cloud-setting row and a Google
 * calendar row whose label and icon depend on whether CalendarEventUtils reports a login. refresh2
 * rebuilds those two rows, and getView binds each CooperationItem, preferring a theme-supplied
 * icon file over the built-in drawable and tinting with the palette's title color. Every row gets
 * the same themed background, built from the theme's section colors on first use and then cached.
 */
package app.paging2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import app.astro.CalendarColors;
import app.icon.SelectorIconDrawable;
import app.listing.SectionAdapter;
import app.settings.ColorMode;
import app.theme.CalendarColorSet;
import app.theme.CalendarSource;
import app.theme.FileEntry;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import agreement.ContentViewBinder;
import agreement.SectionViews;
import calendarsync.CalendarEventUtils;

import java.io.File;

public class CooperationAdapter extends ListBaseAdapter<CooperationAdapter.CooperationItem> implements Refreshable, SectionAdapter {

    /**
     * アイテムクリックリスナー
     */
    public interface ItemClickListener {
        /**
         * アイテムが選択された
         * @param selectedItem 選択したアイテム
         */
        public void onItemSelected(CooperationItem selectedItem);
    }
    /**
     * 管理アイテム
     */
    public static class CooperationItem {
        /**
         * Each type carries a numeric code independent of declaration order; PREF_CLOUD is
         * declared last but has code 4.
         */
        public enum ItemType {
            /** Googleカレンダー選択 */
            GOOGLE_CALENDAR_SELECT(1),
            /** カレンダーサーチ */
            CALENDAR_SEARCH(2),
            /** 外部サービス選択 */
            EXTERNAL_SERVICE_SELECT(3),
            /** タグ検索 */
            HASH_TAG(10),
            /** 地点検索 */
            LOCATION_SEARCH(11),
            /** クラウド設定 */
            PREF_CLOUD(4);
            private final Integer code;
            ItemType(Integer code) {
                this.code = code;
            }

            /**
             * Linear search comparing codes with equals, so a null key or an unknown code such as
             * 5 returns null, while 10 returns HASH_TAG.
             */
            public static ItemType valueOfSelf(Integer key) {
                for(ItemType item : values()) {
                    if(item.code.equals(key)) {
                        return item;
                    }
                }
                return null;
            }

            public Integer value() {
                return code;
            }
        }

        public int titleRes;
        /**
         * When non-empty, getView shows this instead of titleRes.
         */
        public String title;
        public ItemType type;
        public String key;
        /**
         * Name looked up in the active theme source; a matching file that exists replaces iconRes
         * in getView.
         */
        public String iconKey;
        /**
         * Built-in drawable used when no theme file is found; getView always tints it with the
         * palette's title color.
         */
        public Integer iconRes;
        public CooperationItem(int titleRes, ItemType type, String key) {
            this.titleRes = titleRes;
            this.type = type;
            this.key = key;
        }

        public CooperationItem(int titleRes, ItemType type, String key, Integer iconRes) {
            this(titleRes, type, key);
            this.iconRes = iconRes;
        }
    }
    private CalendarColorSet sectionStyle;
    /**
     * Hash taken once at construction and returned as the header id for every position, so all
     * rows fall under a single header.
     */
    final long stableId = this.hashCode();

    /**
     * Built on first use from the theme active at that moment and kept for the adapter's lifetime;
     * back_color is overwritten with the section background color so the selector drawable paints
     * rows in section colors.
     */
    private CalendarColorSet getSectionStyle() {
        if(sectionStyle == null) {
            ThemeController controller = ThemeManager.getInstance().getController();
            CalendarColorSet sectionStyle = new CalendarColorSet(getContext(), controller.getTheme());
            sectionStyle.back_color = sectionStyle.section_back_color;
            this.sectionStyle = sectionStyle;
        }
        return this.sectionStyle;
    }

    public void applyBackground(View view, ThemeController controller) {
        controller.getPalette();
        CalendarColorSet sectionStyle = getSectionStyle();
        // Binding runs first and the selector drawable is set afterwards, so the drawable replaces
        // any background set during binding.
        ContentViewBinder.bindWithListener(view, null, controller, sectionStyle, null);
        Drawable drawable = new SelectorIconDrawable(getContext(), sectionStyle);
        view.setBackgroundDrawable(drawable);
    }

    public CooperationAdapter(Context context) {
        super(context);
    }

    @Override
    public void refresh2() {
        // After a refresh the list holds exactly two rows: cloud settings first, then the Google
        // calendar row.
        clear();
        addItem(new CooperationItem(R.string.cloud_setting, CooperationItem.ItemType.PREF_CLOUD, null, R.drawable.ic_toolbar_cloud));
        if(CalendarEventUtils.isLoggedIn()) {
            addItem(new CooperationItem(R.string.calendar_view__remove_google_calendar, CooperationItem.ItemType.GOOGLE_CALENDAR_SELECT, null, R.drawable.ic_toolbar_x));
        } else {
            addItem(new CooperationItem(R.string.calendar_view__add_google_calendar, CooperationItem.ItemType.GOOGLE_CALENDAR_SELECT, null, R.drawable.ic_toolbar_add));
        }
    }

    @Override
    public View getHeaderView(int idx, View convertView, ViewGroup viewGroup) {
        // Scaling is applied only to a freshly inflated header; a recycled one was scaled when it
        // was created.
        if(convertView == null) {
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), viewGroup, false);
            ContentViewBinder.scaleView(convertView);
        }
        TextView headerView = SectionViews.findTextView(convertView);
        if(headerView != null) {
            headerView.setText(R.string.quatefen_or_google_cooperation);
        }
        return convertView;
    }

    @Override
    public View getView(int idx, View convertView, ViewGroup viewGroup) {
        if(convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
        }
        CooperationItem item = getItem(idx);
        JTextView name = (JTextView)convertView.findViewById(R.id.name);
        UniversalImageView icon = (UniversalImageView)convertView.findViewById(R.id.icon);
        CheckBox check = (JCheckBox)convertView.findViewById(R.id.check);
        // A non-empty title wins; otherwise the string resource titleRes is shown.
        if(!TextUtils.isEmpty(item.title)) {
            name.setText(item.title);
        } else {
            name.setText(item.titleRes);
        }
        // The checkbox of the shared multi-choice row layout is always hidden here.
        check.setVisibility(View.GONE);
        if(icon != null) {
            ThemeController controller = ThemeManager.getInstance().getController();
            CalendarSource source = controller.getActiveSource();
            CalendarColors colorSet = controller.getPalette();
            // Each step tolerates null: no active source, no entry for iconKey or no file leaves
            // file null and falls through to iconRes.
            FileEntry entry = source==null ? null : source.findResource(item.iconKey);
            File file = entry==null ? null : entry.getFile();
            ColorMode style = entry==null ? null : entry.getStyle();
            if(file != null && file.exists()) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageFile(file);
                if(ColorMode.FOLLOW_COLORSET.equals(style)) {
                    // ORing 0xFF000000 forces an opaque color, so a title color of 0x00336699
                    // becomes 0xFF336699 before SRC_IN tints the icon's pixels.
                    icon.setColorFilter(colorSet.getDefaultTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }
            } else if(item.iconRes != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.iconRes);
                icon.setColorFilter(colorSet.getDefaultTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
            } else {
                // Without any icon the view is hidden and its image and filter cleared, so a
                // recycled view does not keep the previous row's icon.
                icon.setVisibility(View.GONE);
                icon.clearImage();
                icon.clearColorFilter();
            }
        }
        // Scaling and the background are applied on every bind, recycled views included.
        ContentViewBinder.scaleView(convertView);
        applyBackground(convertView, ThemeManager.getInstance().getController());
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public long getHeaderId(int position) {
        return stableId;
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Every row is enabled and of kind CAPTION.
        return true;
    }

    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

}
