package calendarselect;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import app.prefs.GeneralPreferences;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.CalendarSelectFragment;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_ui.widget.JCheckBox;

/**
 * Asks which calendar new events go into: the writable calendars, with the one given in
 * "calendar_id" chosen. OK stores the chosen calendar as the default (primary) calendar; with
 * "never ask" checked, DefaultCalendarHelper stops asking and makes each calendar used the default.
 */
public class DefaultCalendarFragment extends CalendarSelectFragment {

    private CheckBox neverAsk;

    public static DefaultCalendarFragment newInstance(CalendarId calendarId) {
        final Bundle args = new Bundle();
        args.putInt("title", R.string.calendar_selection);
        args.putParcelable("calendar_id", calendarId);
        final DefaultCalendarFragment fragment = new DefaultCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        neverAsk = new JCheckBox(getActivity());
        neverAsk.setText(R.string.default_calendar_select__never_ask);
        ((ViewGroup) view).addView(neverAsk);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if(cursor == null) {
            return;
        }
        selectedCalendarId = new CalendarId(cursor.getString(cursor.getColumnIndex("type")), cursor.getLong(cursor.getColumnIndex("_id")));
        ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if(v != null && v.getId() == R.id.ok) {
            GeneralPreferences preferences = GeneralPreferences.getInstance();
            if(selectedCalendarId != null) {
                preferences.setPrimaryCalendarId(selectedCalendarId);
            }
            if(neverAsk.isChecked()) {
                preferences.putBooleanDefault("default_calendar_ask_reset", true);
                preferences.putBooleanDefault("default_calendar_change", true);
            }
        }
        super.onClick(v);
    }
}
