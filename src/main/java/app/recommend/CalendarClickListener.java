/*
 * Handles a tap on a calendar row. It flips that row's selection in the adapter at once and
 * redraws the list, so the highlight changes without waiting. It then hands itself to
 * CalendarToggleTask, which reads these fields to store the new visibility in the background.
 */
package app.recommend;

import android.view.View;

import com.quatefen.open.define.CalendarId;

import java.lang.ref.WeakReference;

class CalendarClickListener implements View.OnClickListener {

    final CalendarSelectorAdapter adapter;
    final WeakReference selectorRef;
    final CalendarId calendarId;
    /**
     * This is the row's selection as captured when getView bound it. Both the immediate highlight
     * and the stored visibility use its inverse.
     */
    final boolean selected;
    final CalendarId mainCalendarId;

    @Override
    public void onClick(View view) {
        // 一時的にボタンの見た目を変える
        CalendarSelectorAdapter selector = (CalendarSelectorAdapter)selectorRef.get();
        if(selector != null) {
            selector.setSelected(calendarId, !selected);
            selector.notifyDataSetChanged();
        }

        // ボタンの状態を永続化
        new CalendarToggleTask(CalendarClickListener.this).execute();
    }

    CalendarClickListener(CalendarSelectorAdapter adapter, WeakReference selectorRef, CalendarId calendarId, boolean selected, CalendarId mainCalendarId) {
        this.adapter = adapter;
        this.selectorRef = selectorRef;
        this.calendarId = calendarId;
        this.selected = selected;
        this.mainCalendarId = mainCalendarId;
    }
}
