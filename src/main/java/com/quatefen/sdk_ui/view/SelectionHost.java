/*
 * Declares what a calendar selection host exposes: a CalendarDelegate "refill" and a
 * CalendarLayout "selection", each with a getter and setter, plus a current position, a pair of
 * prev/next flags and a clear call. The nested listener types report three things back to callers:
 * cell clicks with both the layout before the move and the layout after it, changes of the current
 * date item, and state changes that carry an options Bundle.
 */
package com.quatefen.sdk_ui.view;

import android.os.Bundle;

import app.calendar.view.CalendarDelegate;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;

public interface SelectionHost {
    CalendarDelegate getRefill();
    CalendarLayout getSelection();
    void setRefill(CalendarDelegate refill);
    void setSelection(CalendarLayout selection);
    void setCurrentPosition(int position);
    void setFlags(boolean prev, boolean next);
    void clear();

    /**
     * The host and the delegate are passed in together with both layouts, so one listener can
     * serve several hosts and compare the old selection with the new one.
     */
    public interface CellClickListener {
        /**
         * クリック処理
         * @param prev 移動前の選択位置
         * @param next 移動後の選択位置
         */
        void onCellClicked(SelectionHost selectionHost, CalendarDelegate calendarDelegate, CalendarLayout prev, CalendarLayout next);
    }

    public interface CurrentPositionListener {
        void onPositionChanged(CalendarItem date);
    }

    public interface StateChangeListener {
        /**
         * 状態変更時の処理
         */
        void onStateChanged(SelectionHost selectionHost, int state, Bundle options);
    }

    /**
     * メソッドを持たないマーカーインタフェース
     */
    public interface HeaderClickListener {
    }
}
