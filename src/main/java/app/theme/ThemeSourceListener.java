/*
 * Lets ThemeManager set or drop a controller's explicit calendar source.
 */
package app.theme;

public interface ThemeSourceListener {
    void reset();

    void setActiveSource(CalendarSource calendarSource);
}
