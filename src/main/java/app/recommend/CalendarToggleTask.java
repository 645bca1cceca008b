/*
 * Persists one row toggle started by CalendarClickListener. In the background it sets the
 * calendar's subset visibility under the main calendar to the inverse of the captured selection
 * and broadcasts a calendar-changed intent. Afterwards, if the adapter is still reachable, it
 * reapplies that selection and marks the adapter stale, so the next refresh2 loads even within its
 * five-second window.
 */
package app.recommend;

import android.content.Intent;

import app.calendar.query.CalendarSetHelper;

import agreement.ParallelAsyncTask;

import com.quatefen.open.QuatefenApplication;

class CalendarToggleTask extends ParallelAsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void params[]) {
        CalendarSetHelper.updateSubSetVisibility(QuatefenApplication.getInstance(), clickListener.mainCalendarId, clickListener.calendarId, null, !clickListener.selected);
        QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.CALENDAR_CHANGED"));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        CalendarSelectorAdapter selector = (CalendarSelectorAdapter)clickListener.selectorRef.get();
        if(selector == null) {
            return;
        } else {
            selector.setSelected(clickListener.calendarId, !clickListener.selected);
            clickListener.adapter.stale = true;
            return;
        }
    }

    final CalendarClickListener clickListener;

    CalendarToggleTask(CalendarClickListener clickListener) {
        super();
        this.clickListener = clickListener;
    }
}
