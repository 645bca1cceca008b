package command;

import app.settings.ToolbarAction;

/**
 * One command row of a menu or of the settings list: its key (a ToolbarAction value or a
 * "@@private/...@@" string), its title (a string resource or a text) and its icon. Selecting it is
 * passed to a CommandListener.
 */
public class CommandEvent {
    public final String key;
    public final Integer titleRes;
    public final String title;
    public final Integer iconRes;
    /** Whether the built-in icon is drawn in the title color; built-in icons are one-color shapes. */
    private final boolean iconTinted = true;

    public CommandEvent(String key, int titleRes, int iconRes) {
        this.key = key;
        this.titleRes = titleRes;
        this.title = null;
        this.iconRes = iconRes;
    }

    public CommandEvent(ToolbarAction action, int titleRes, int iconRes) {
        this(action.value(), titleRes, iconRes);
    }

    public CommandEvent(String key, String title, Integer iconRes) {
        this.key = key;
        this.titleRes = null;
        this.title = title;
        this.iconRes = iconRes;
    }

    public boolean isIconTinted() {
        return iconTinted;
    }

    /**
     * Receives a selected command.
     */
    public interface CommandListener {
        void onCommand(CommandEvent event);
    }
}
