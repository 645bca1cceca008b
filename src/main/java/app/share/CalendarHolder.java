/*
 * Declares one getter that supplies the calendar permission session a holder keeps.
 */
package app.share;

import access.permission.CalendarPermission;

public interface CalendarHolder {
    CalendarPermission getSession();
}
