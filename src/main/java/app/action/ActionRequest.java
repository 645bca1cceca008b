package app.action;

/**
 * A request from a view or dialog to the fragment that hosts it, such as opening the side menu
 * or a settings screen. The arguments depend on the action.
 */
public class ActionRequest {

    /** What the host is asked to do. */
    public enum RefillAction {
        SWITCH_REFILL,
        SHOW_SIDEMENU,
        CHOICE_NEW_EVENT,
        ADD_NEW_EVENT,
        START_MANUAL_SYNC,
        EXPAND_SETTING,
        EXPAND_COLOR_SETTING,
        SHOW_FONTDOWNLOAD,
        SHOW_CALENDAR,
        SHOW_CALENDAR_SETTING,
        SHOW_CALENDAR_EVENT_LIST,
        SHOW_CREATE_CALENDAR,
        SHOW_SETTING,
        SHOW_SETTING_DIALOG,
        SHOW_PROVISIONAL_MARKET,
        SHOW_MARKET_CALENDAR,
        SHOW_MARKET_DETAIL,
        SHOW_PUSH_NOTIFICATION_DETAIL,
        SETUP_APP_BOTTOM_BANNER,
    }

    /** Implemented by the fragments that handle requests. */
    public interface RefillEventListener {
        void onActionEvent(ActionRequest request);
    }

    private final RefillAction action;
    private final Object[] args;

    public ActionRequest(RefillAction action, Object... args) {
        this.action = action;
        this.args = args;
    }

    public RefillAction getAction() {
        return action;
    }

    public boolean hasArgs() {
        return args != null && args.length > 0;
    }

    public Object[] getArgs() {
        return args;
    }
}
