/*
 * Callback that receives a year and month when the month changes.
 */
package app.calendar.view;

public interface MonthChangeListener {
    void onMonthChanged(int year, int month);
}
