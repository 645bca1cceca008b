package items;

import app.settings.ToolbarAction;

/**
 * A share action row: the toolbar action's key (also the theme's icon key), its title and its
 * built-in icon.
 */
public class ShareEntry {

    /**
     * Told when a share row is chosen.
     */
    public interface ShareListener {
        void onShareEntrySelected(ShareEntry entry);
    }

    public final String action;
    public final String title;
    public final Integer titleResId;
    public final Integer iconResId;

    public ShareEntry(ToolbarAction action, int titleResId, int iconResId) {
        this.action = action.value();
        this.title = null;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }
}
