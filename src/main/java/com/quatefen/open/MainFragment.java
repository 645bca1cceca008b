package com.quatefen.open;

import app.action.ActionRequest;
import app.calendar.view.CalendarDelegate;
import app.prefs.GeneralPreferences;
import db.ViewType;

/**
 * メイン画面のFragment: the agenda with its calendar, toolbar and side menu, as MainActivity shows
 * it. Views and menus send it actions through onActionEvent, and read the refill kind it shows.
 * Unlike a calendar's own agenda, it switches between the refills that RefillBaseFragment builds
 * (time view, month, seltato) and remembers the kind last used.
 */
public class MainFragment extends AgendaFragment {

    /**
     * 表示中のリフィルの種類を返す。
     */
    public ViewType getViewType() {
        return getRefillKind();
    }

    /**
     * The kind set last, else the kind last used, else the time view, as RefillBaseFragment picks it.
     */
    @Override
    public ViewType getRefillKind() {
        return getChosenRefillKind();
    }

    /**
     * Builds the refill of the shown kind, as RefillBaseFragment does, with this fragment as host.
     */
    @Override
    protected synchronized CalendarDelegate getOrCreateRefill() {
        return getOrCreateRefillOfKind();
    }

    /**
     * SWITCH_REFILL carries the kind to show (the time view and seltato refills send it).
     */
    @Override
    public void onActionEvent(ActionRequest action) {
        if (ActionRequest.RefillAction.SWITCH_REFILL.equals(action.getAction())
                && action.hasArgs() && action.getArgs()[0] instanceof ViewType) {
            changeRefillKind((ViewType) action.getArgs()[0]);
        } else {
            super.onActionEvent(action);
        }
    }

    /**
     * Remembers the kind under the names that getRefillKind and the seltato refill read back.
     */
    @Override
    public synchronized void changeRefillKind(ViewType viewType) {
        super.changeRefillKind(viewType);
        GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind", viewType.value());
        if (!ViewType.SELTATO_MAIN.equals(viewType)) {
            GeneralPreferences.getInstance().putStringDefault("last_used_refill_kind_without_seltato", viewType.value());
        }
    }
}
