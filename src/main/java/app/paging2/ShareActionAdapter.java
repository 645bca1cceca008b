/*
 * Shows a fixed one-entry list holding the share-invitation action, binding its title and an icon
 * chosen from the active theme. getView prefers the theme's file for the entry's action, tinted
 * when its style follows the colour set, then the entry's own drawable, always tinted, and
 * otherwise hides the icon. refresh2 only redraws, since the items never change, and the list
 * forms a single section.
 */
package app.paging2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import app.astro.CalendarColors;
import app.settings.ColorMode;
import app.settings.ToolbarAction;
import app.theme.CalendarSource;
import app.theme.FileEntry;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import agreement.ContentViewBinder;
import items.ShareEntry;

import java.io.File;
import java.util.Arrays;

public class ShareActionAdapter extends ListBaseAdapter<ShareEntry> implements Refreshable, SectionIndexer {
    /**
     * The initializer also assigns shareItem; that field has no initializer of its own, so after
     * class setup it refers to this same entry.
     */
    private static final ShareEntry[] ITEMS = {
            shareItem = new ShareEntry(ToolbarAction.SHARE, R.string.share_invitation, R.drawable.ic_toolbar_share),
    };

    public static ShareEntry shareItem;

    public ShareActionAdapter(Context context) {
        super(context, Arrays.asList(ITEMS));
    }

    @Override
    public void refresh2() {
        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[] { this };
    }

    /**
     * Ids are plain positions, which stay stable because the list never changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
        }
        ShareEntry item = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.name);
        if (name != null) {
            name.setVisibility(View.VISIBLE);
            // A string resource takes precedence over the literal title; a null or empty title
            // shows as empty text.
            if (item.titleResId != null) {
                name.setText(item.titleResId);
            } else {
                name.setText(TextUtils.isEmpty(item.title) ? "" : item.title);
            }
        }
        UniversalImageView icon = (UniversalImageView) view.findViewById(R.id.icon);
        if (icon != null) {

            ThemeController controller = ThemeManager.getInstance().getController();
            CalendarSource source = controller.getActiveSource();
            CalendarColors colors = controller.getPalette();
            
            FileEntry fileEntry = source == null ? null : source.findResource(item.action);
            File file = fileEntry == null ? null : fileEntry.getFile();
            ColorMode colorMode = fileEntry == null ? null : fileEntry.getStyle();
            // The theme file wins only if it exists on disk, else the entry's drawable is used.
            if (file != null && file.exists()) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageFile(file);
                if(ColorMode.FOLLOW_COLORSET.equals(colorMode)) {
                    // OR-ing 0xFF000000 makes the tint opaque, e.g. 0x00336699 becomes 0xFF336699.
                    icon.setColorFilter(0xFF000000 | colors.getDefaultTitleColor(), PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }
            } else if (item.iconResId != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.iconResId);
                icon.setColorFilter(0xFF000000 | colors.getDefaultTitleColor(), PorterDuff.Mode.SRC_IN);
            } else {
                // With no icon at all the view is hidden and cleared, so a recycled view shows no
                // stale image or tint.
                icon.setVisibility(View.GONE);
                icon.clearImage();
                icon.clearColorFilter();
            }
        }
        ContentViewBinder.scaleView(view);
        return view;
    }
}
