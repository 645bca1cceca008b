/*
 * Adds to the delegate contract: building the view from a Bundle, start and resume with a Context,
 * and restoring saved state.
 */
package app.calendar.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface CalendarViewDelegate extends CalendarDelegate {
    View createViewWith(Context Context, Bundle localBundle);

    void onStart(Context Context);

    void onResume(Context Context);

    void restoreState(Bundle localBundle);
}
