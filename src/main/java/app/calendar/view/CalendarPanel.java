/*
 * Base for calendar views that build their Android View once. createViewWith() inflates and sets
 * it up on the first call and hands back the same View afterwards.
 */
package app.calendar.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.calendar.view2.EventListCache;

public abstract class CalendarPanel extends CalendarViewBase implements CalendarViewDelegate {

    private final String className = getClass().getSimpleName();

    private View view = null;

    public CalendarPanel(EventListCache host) {
        super(host);
    }

    @Override
    public void restoreState(Bundle bundle) {
        /* do nothing */
    }

    /**
     * Synchronized so two callers cannot both inflate. The bundle is used only on the first call.
     */
    @Override
    public synchronized View createViewWith(Context context, Bundle bundle) {
        View returning = view;
        if (returning == null) {
            returning = inflateView(context, bundle);
            // The field is set before setupView(), so getView() already returns it during setup.
            view = returning;
            setupView(context, returning, bundle);
        }
        return returning;
    }

    public View getView() {
        return view;
    }

    public abstract View inflateView(Context context, Bundle bundle);

    public abstract void setupView(Context context, View view, Bundle bundle);

    @Override
    public void onDetach() {
        /* do nothing */
    }
}
