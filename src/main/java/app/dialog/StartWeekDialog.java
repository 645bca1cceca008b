/*
 * Lists every WeekDay value with a radio button and its localized day name. The checked day is the
 * one stored in ThemePreferences or, when none is stored, the locale's first day of the week.
 * Tapping a row stores that day's value, broadcasts a change to the agenda and closes the dialog.
 * Cancel only closes it.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
import app.base.BaseFragment;
import app.prefs.ThemePreferences;
import app.util.LocaleUtils;
import db.WeekDay;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;

import java.util.HashMap;
import java.util.Map;

public class StartWeekDialog extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private JButton cancelButton;
    private ListView listView;

    public static StartWeekDialog newInstance(Fragment target) {
        Bundle args = new Bundle();
        // Only the title goes in the arguments. The current choice is read from preferences in
        // onCreateView, not from here.
        args.putInt("title", R.string.start_week);

        StartWeekDialog dialog = new StartWeekDialog();
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch(v == null ? -1 : v.getId()) {
            case R.id.cancel:
                onDismiss(getDialog());
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WeekDay weekDay = ((WeekAdapter)parent.getAdapter()).getItem(position);
        // A null item leaves the dialog open with nothing saved.
        if(weekDay != null) {
            // This is read back in onCreateView. It broadcasts the same COLORSET_CHANGED action that a color
            // set change sends.
            ThemePreferences.getInstance().putIntDefault("start_day_of_week", weekDay.value());
            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));

            // Close dialog
            onDismiss(getDialog());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_week_list, container, false);

        // Fields
        Integer selectedDay = ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(getActivity()).value());

        // Views
        cancelButton = view.findViewById(R.id.cancel);
        listView = view.findViewById(R.id.list);

        // Set Events
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        // Bind data
        listView.setAdapter(new WeekAdapter(getActivity(), selectedDay));

        return view;
    }

    private class WeekAdapter extends ArrayAdapter<WeekDay> {
        private final Map<WeekDay, String> dayNames = new HashMap<WeekDay, String>();
        private final Integer selectedDay;
        public WeekAdapter(Context context, Integer selectedDay) {
            // Rows follow WeekDay.values() order, and the name resource is paired with the days by
            // the same index, so both must list the days in the same order.
            super(context, R.layout.item_select_radio, R.id.title, WeekDay.values());

            // Load day names from resource
            String[] names = getContext().getResources().getStringArray(R.array.day_of_week_names);
            WeekDay[] days = WeekDay.values();
            for(int i=0; i<days.length; i++) {
                // If the resource has fewer names than there are days, the extra days map to null
                // and getDayName shows them with an empty label.
                if(i >= names.length) {
                    dayNames.put(days[i], null);
                } else {
                    dayNames.put(days[i], names[i]);
                }
            }
            this.selectedDay = selectedDay;
        }
        /**
         * Goes from the int value back to a WeekDay before the map lookup, and returns "" rather
         * than null when no name is found.
         */
        private String getDayName(Integer weekDay) {
            WeekDay day = WeekDay.valueOfSelf(weekDay);
            String name = dayNames.get(day);
            if(name == null) {
                return "";
            } else {
                return name;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            WeekDay day = getItem(position);

            TextView title = view.findViewById(R.id.title);
            if(title != null) {
                if (day != null) {
                    title.setText(getDayName(day.value()));
                } else {
                    title.setText("");
                }
            }

            // setChecked runs for every row, so a recycled view never keeps another day's check.
            RadioButton radio = (JRadioButton) view.findViewById(R.id.radio);
            if(radio != null) {
                if (day != null) {
                    // Both sides are boxed Integers compared with equals, so a null selectedDay
                    // leaves every radio unchecked.
                    radio.setChecked(day.value().equals(selectedDay));
                } else {
                    radio.setChecked(false);
                }
            }

            // Scaling runs on every getView call, including on recycled views.
            ContentViewBinder.scaleView(view);
            return view;
        }
    }
}
