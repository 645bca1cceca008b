package com.quatefen.open;

import db.ViewType;

/**
 * メイン画面のFragment: the agenda with its calendar, toolbar and side menu, as MainActivity shows
 * it. Views and menus send it actions through onActionEvent, and read the refill kind it shows.
 */
public class MainFragment extends AgendaFragment {

    /**
     * 表示中のリフィルの種類を返す。
     */
    public ViewType getViewType() {
        return getRefillKind();
    }
}
