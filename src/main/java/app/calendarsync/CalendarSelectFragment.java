/*
 * Hosts the cloud-choice screen inflated from a layout and routes the user onward from it. An
 * optional selected calendar id is restored from saved state when the view is created. A click on
 * the second button forwards that id to the calendar selection screen. Result forwarding is passed
 * to the new activity before the host closes.
 */
package app.calendarsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.CalendarSelectActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.widget.JButton;

import base.BaseFragment;

/**
 * Offers two buttons: agenda closes the host activity, and quatefen hands over to the calendar
 * selection screen.
 */
public class CalendarSelectFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = CalendarSelectFragment.class.getSimpleName();

    /**
     * Restored from saved state under the calendar_id key and forwarded to the selection screen.
     * It stays null when no state was saved.
     */
    private CalendarId selectedCalendarId;
    private JButton quatefenButton;
    private JButton agendaButton;

    /**
     * Stores the string resource id of the title under the title key of the fragment arguments.
     */
    public static CalendarSelectFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", (R.string.calendar_selection));
        CalendarSelectFragment fragment = new CalendarSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AbstractViewValue createViewValue() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cloud_select, container, false);
        prepareView();

        quatefenButton = (JButton) v.findViewById(R.id.quatefen);
        agendaButton = (JButton) v.findViewById(R.id.agenda);
        quatefenButton.setOnClickListener(this);
        agendaButton.setOnClickListener(this);

        selectedCalendarId = null;
        if (savedInstanceState != null) {
            // A null savedInstanceState, as on first creation, or a missing key leaves the id
            // null.
            selectedCalendarId = savedInstanceState.containsKey("calendar_id") ? (CalendarId)savedInstanceState.getParcelable("calendar_id") : null;
        }
        return v;
    }

    private CalendarId getSelectedCalendarId() {
        return selectedCalendarId;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches neither button, so the click does nothing.
        int id = view == null ? -1 : view.getId();
        if (id == R.id.agenda) {
            Log.v("yagiee", "Agenda");
            getActivity().finish();
        } else if (id == R.id.quatefen) {
            Log.v("yagiee", "Quatefen");
            Activity activity = getActivity();
            Intent intent = new Intent(activity,CalendarSelectActivity.class);
            intent.putExtra("calendar_id",getSelectedCalendarId());
            // FLAG_ACTIVITY_FORWARD_RESULT hands the host's result target to the new activity.
            // Because the host finishes right after, any result from CalendarSelectActivity goes
            // back to whoever started the host.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
