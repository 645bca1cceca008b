/*
 * Adds package properties and pixel scaling to a calendar source, as implemented by
 * CalendarColorSetTheme.
 */
package app.theme;

import spec.CalendarOptions;

public interface ThemeStyleSource extends CalendarSource {

    ThemeInfo getCalendarSource();
    CalendarOptions getProperties();
    float toRelativeSize(int pixels);
    int getTargetPixels();

}
