package app.list.item;

import android.content.Context;

import com.quatefen.open.define.CalendarId;

/**
 * A row of a calendar set list that is no calendar: a section header, or the add-new row.
 */
public class ActionItem extends CalendarListItem {

    public enum ActionType {
        HEADER,
        ADD_NEW,
    }

    private final ActionType type;

    private ActionItem(ActionType type, CalendarId owner, Integer nameResId) {
        super(Kind.ALL, owner, owner, null, false, 0);
        this.type = type;
        this.nameResId = nameResId;
    }

    public static ActionItem createHeader(Context context, CalendarId owner, int nameResId) {
        return new ActionItem(ActionType.HEADER, owner, nameResId);
    }

    public static ActionItem createAction(Context context, CalendarId owner) {
        return new ActionItem(ActionType.ADD_NEW, owner, null);
    }

    public ActionType getType() {
        return type;
    }
}
