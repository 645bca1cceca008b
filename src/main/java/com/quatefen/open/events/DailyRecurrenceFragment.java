/*
 * Edits a daily recurrence rule inside the recurrence dialog: an interval picker, a choice between
 * no end, an end after a count and an end on a date, and a summary text refreshed after each
 * change. onCreateView seeds the fields from saved state, else from arguments. It prefers the
 * daily slot of the shared RRuleContainer over the raw rule string, then fills in defaults for the
 * until date and the count. Picker dialogs report back through onCountSet and onDateSelected, the
 * radio groups through onCheckedChanged, and the interval picker through onItemSelected.
 * getRRuleString builds the DAILY rule from these fields and the checked radios, and getRecurrence
 * and onSaveInstanceState package the same state so it can be restored.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import app.astro.DialogHelper;
import com.google.ical.util.DTBuilder;
import app.dialog.CountPickerDialogFragment;
import app.dialog.DatePickerFragment;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.DateValue;
import agreement.RepeatDescriber;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.TzDateTime;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyRecurrenceFragment extends AbstractRecurrenceEditFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DatePickerFragment.DatePickerListener, CountPickerDialogFragment.OnCountSetListener, AdapterView.OnItemSelectedListener {

    /**
     * ログ用TAG
     */
    private static final String TAG = EventEditFragment.class.getSimpleName();

    private JOptionButton intervalButton;
    private TableRow endRow;
    private JTextView beginText;
    private RadioGroup endGroup;
    private RadioButton noEndButton;
    private RadioButton hasEndButton;
    private TableRow endDescRow;
    private RadioGroup endDescGroup;
    private RadioButton endCountButton;
    private RadioButton endUntilButton;
    private TableRow endCountRow;
    private JButton countButton;
    private TableRow endUntilRow;
    private JButton untilButton;
    /**
     * onCreateView sets this to a position in the interval list for setSelection and then to the
     * day count there, as onItemSelected does. Position p stands for p + 1 days.
     */
    private Integer interval;
    /**
     * Occurrence count for an end-by-count rule. It comes from the stored recurrence or a parsed
     * COUNT, else defaultInterval(), and onCountSet replaces it.
     */
    private Integer count;
    /**
     * Last day for an end-by-date rule, with a one-based month; onCreateView fills it with
     * defaultUntilTime() when nothing was stored, so it is not null afterwards.
     */
    private ViewTime until;

    /**
     * Labels each picker entry through the format_interval_day string, so the text shows the day
     * count held at that position.
     */
    private class DailyIntervalAdapter extends IntegerAdapter {
        DailyIntervalAdapter(Context context, List<Integer> items) {
            super(context, items);
        }
        @Override
        public String formatItem(int position, Integer item) {
            return getContext().getResources().getString(R.string.format_interval_day, item);
        }
    }

    /**
     * Adds defaultInterval() days to the begin date. The month is shifted to Calendar's zero-based
     * form and back, and Calendar.add carries into the next month or year, so one day after the
     * last day of a month gives the first of the next.
     */
    private ViewTime defaultUntilTime() {
        int interval = defaultInterval().intValue();
        Calendar cal = Calendar.getInstance();
        cal.set(viewTime.year, viewTime.month - 1, viewTime.day);
        cal.add(Calendar.DATE, 1 * interval);
        return new ViewTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    /**
     * Packs the rule string, begin time and container into arguments through createArguments;
     * onCreateView reads them when there is no saved state.
     */
    public static DailyRecurrenceFragment newInstance(Fragment fragment, int requestCode,
                                                      String rrule, ViewTime beginTime, RRuleContainer rruleContainer) {
        Bundle args = createArguments(rrule, beginTime, rruleContainer);
        DailyRecurrenceFragment eventEditFragment = new DailyRecurrenceFragment();
        eventEditFragment.setArguments(args);
        return eventEditFragment;
    }

    /**
     * Sets both radio groups from stored choices, where -1 means nothing was stored; with -1 for
     * both, the count option and no end are checked. Since onCreateView attaches the group
     * listeners first, each setChecked here also runs onCheckedChanged, which updates the rows.
     */
    private void updateEndChoice(Integer endCheck, Integer endDescCheck) {
        switch(endDescCheck) {
            case R.id.end_until:
                hasEndButton.setChecked(true);
                endUntilButton.setChecked(true);
                updateEndVisibility(endCheck);
                break;
            case R.id.end_count:
                hasEndButton.setChecked(true);
                endCountButton.setChecked(true);
                break;
            default:
                this.endCountButton.setChecked(true);
        }
        // The end/no-end choice is applied last and decides the final state. For example,
        // end_count with no_end leaves no end checked, while the count radio stays chosen for when
        // the user turns the end on.
        switch(endCheck) {
            case R.id.has_end:
                hasEndButton.setChecked(true);
                break;
            case R.id.no_end:
                noEndButton.setChecked(true);
                break;
            default:
                this.noEndButton.setChecked(true);
        }
        textView.setText(formatRecurrence());
    }

    /**
     * Shows the end-type row only when has_end is checked, and then only the count or date row
     * that matches the checked end-type radio; with no end all three rows are hidden.
     */
    private void updateEndVisibility(int checkedId) {
        if(checkedId == R.id.has_end) {
            endDescRow.setVisibility(View.VISIBLE);
            endCountRow.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
            endUntilRow.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
        } else {
            endDescRow.setVisibility(View.GONE);
            endCountRow.setVisibility(View.GONE);
            endUntilRow.setVisibility(View.GONE);
        }
        textView.setText(formatRecurrence());
    }

    /**
     * Runs when the end-type radio changes; it swaps the detail rows but leaves the end-type row
     * as it is.
     */
    private void updateEndCountVisibility() {
        endCountRow.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
        endUntilRow.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
        textView.setText(formatRecurrence());
    }

    /**
     * Writes the editor's current state into the daily slot of the container, creating the
     * container if needed, because onCreateView restores from that slot ahead of the rule string.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(viewTime != null) {
            outState.putParcelable("arg_begin", viewTime);
        }
        if(rrule != null) {
            outState.putString("arg_rrule", rrule);
        }
        if(rRuleContainer == null) {
            rRuleContainer = new RRuleContainer();
        }
        rRuleContainer.daily = getRecurrence();
        outState.putParcelable(ARG_RRULE_CONTAINER, rRuleContainer);
    }

    @Override
    public String getRRuleString() {
        // The rule is rebuilt from the fields on each call rather than edited from the stored
        // rrule text.
        RRule rrule = new RRule();
        rrule.setFreq(Frequency.DAILY);
        // An interval of 1 is the rule default, so it is left out; only intervals of 2 or more add
        // an INTERVAL part.
        if(interval != null && interval > 1) {
            rrule.setInterval(interval);
        }

        // End parts are added only under has_end. The until date and count read here are the
        // fields that onCreateView has already defaulted.
        if(endGroup.getCheckedRadioButtonId() == R.id.has_end) {
            switch(endDescGroup.getCheckedRadioButtonId()) {
                case R.id.end_until:
                    rrule.setUntil(new DTBuilder(this.until.year, this.until.month, this.until.day).toDate());
                    break;
                case R.id.end_count:
                    rrule.setCount(count);
                    break;
            }
        }
        return RepeatDescriber.describeRule(rrule);
    }

    @Override
    public ViewRecurrence getRecurrence() {
        // The interval is taken from the picker's selected item rather than the field. byCheck
        // stays null because this editor offers no by-part choice.
        ViewRecurrence rec = new ViewRecurrence(getRRuleString());
        rec.until = this.until;
        rec.count = this.count;
        rec.interval = (Integer)intervalButton.getSelectedItem();
        rec.endCheck = this.endGroup.getCheckedRadioButtonId();
        rec.endDescCheck = this.endDescGroup.getCheckedRadioButtonId();
        rec.byCheck = null;
        return rec;
    }

    @Override
    public void onCountSet(int count) {
        this.count = count;
        countButton.setText(String.valueOf(this.count));
        textView.setText(formatRecurrence());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group == endGroup) {
            updateEndVisibility(checkedId);
        } else if(group == endDescGroup) {
            updateEndCountVisibility();
        }
        textView.setText(formatRecurrence());
    }

    @Override
    public void onClick(View view) {
        if(view == countButton) {
            DialogHelper.showDialogWithTarget(this, CountPickerDialogFragment.newInstance(this, R.id.count,
                            getString(R.string.repeat_select_number), count, defaultInterval()), "pick_number", 1);

        } else if(view == untilButton) {
            String title = getString(R.string.date_setting);
            DialogHelper.showDialogWithTarget(this, DatePickerFragment.newDatePickerFragment(
                    this, R.id.until, title, until.year, until.month, until.day), "pick_date", 1);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
        interval = (Integer)parent.getItemAtPosition(position);
        textView.setText(formatRecurrence());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recurrence_daily_edit, container, false);
        Bundle args = getArguments();
        this.intervalButton = (JOptionButton)view.findViewById(R.id.interval);
        this.endRow = (TableRow)view.findViewById(R.id.row_end);
        this.beginText = (JTextView)view.findViewById(R.id.begin);
        this.endGroup = (RadioGroup)view.findViewById(R.id.group_end);
        this.noEndButton = (RadioButton)view.findViewById(R.id.no_end);
        this.hasEndButton = (RadioButton)view.findViewById(R.id.has_end);
        this.endDescRow = (TableRow)view.findViewById(R.id.row_end_desc);
        this.endDescGroup = (RadioGroup)view.findViewById(R.id.group_end_desc);
        this.endCountButton = (RadioButton)view.findViewById(R.id.end_count);
        this.endUntilButton = (RadioButton)view.findViewById(R.id.end_until);
        this.endCountRow = (TableRow)view.findViewById(R.id.row_end_count);
        this.countButton = (JButton)view.findViewById(R.id.count);
        this.endUntilRow = (TableRow)view.findViewById(R.id.row_end_until);
        this.untilButton = (JButton)view.findViewById(R.id.until);
        this.textView = (JTextView)view.findViewById(R.id.summary);

        // The begin date defaults to today in the device time zone, built from the Julian day with
        // the zone offset. A saved or passed begin time replaces it below.
        TzDateTime time = new TzDateTime();
        time.setNow();
        viewTime = new ViewTime(TzDateTime.getJulianDayWithOffset(time.getMillis(false), time.utcOffset), 0, time.zoneId);
        // Saved state wins over arguments, so the state kept by onSaveInstanceState survives
        // recreation.
        if(savedInstanceState != null) {
            rrule = !savedInstanceState.containsKey("arg_rrule") ? null : savedInstanceState.getString("arg_rrule");
            if(savedInstanceState.containsKey("arg_begin")) {
                viewTime = savedInstanceState.getParcelable("arg_begin");
            }
            rRuleContainer = !savedInstanceState.containsKey(ARG_RRULE_CONTAINER) ? null :
                    (RRuleContainer)savedInstanceState.getParcelable(ARG_RRULE_CONTAINER);
        } else if(args != null) {
            rrule = !args.containsKey("arg_rrule") ? null : args.getString("arg_rrule");
            if(args.containsKey("arg_begin")) {
                viewTime = args.getParcelable("arg_begin");
            }
            rRuleContainer = !args.containsKey(ARG_RRULE_CONTAINER) ? null :
                    (RRuleContainer)args.getParcelable(ARG_RRULE_CONTAINER);
        }

        // Interval choices run from 1 to ExifConfig.thirty. Position p holds p + 1, so an
        // interval of 3 sits at position 2.
        List<Integer> intervals = new ArrayList<Integer>(ExifConfig.thirty);
        for(int i=0;i<ExifConfig.thirty;i++) {
            intervals.add(i + 1);
        }
        this.intervalButton.setAdapter(new DailyIntervalAdapter(getActivity(), intervals));

        int endCheck = -1;
        int endDescCheck = -1;
        try {
            // The container's daily slot is preferred because it carries the radio choices as well
            // as the rule parts.
            if(rRuleContainer != null && rRuleContainer.daily != null) {
                rRuleContainer.daily.parseRule();
                until = rRuleContainer.daily.until;
                count = rRuleContainer.daily.count;
                // indexOf turns the stored day count into a position, e.g. 3 gives 2. A value not
                // in the list gives -1, which the selection step below treats as position 0.
                interval = intervals.indexOf(rRuleContainer.daily.interval);
                endCheck = rRuleContainer.daily.endCheck != null ? rRuleContainer.daily.endCheck : -1;
                endDescCheck = rRuleContainer.daily.endDescCheck != null ? rRuleContainer.daily.endDescCheck : -1;
            } else if(rrule != null) {
                // Without a container, the end choice comes from the parsed rule. UNTIL gives
                // has_end with a date, a positive COUNT gives has_end with a count, and anything
                // else leaves no end with the count option preselected.
                RRule parseRule = new RRule(rrule);
                endCheck = R.id.no_end;
                endDescCheck = R.id.end_count;
                if(parseRule.getUntil() != null) {
                    DateValue calDate = parseRule.getUntil();
                    until = new ViewTime();
                    until.year = calDate.year();
                    until.month = calDate.month();
                    until.day = calDate.day();
                    endCheck = R.id.has_end;
                    endDescCheck = R.id.end_until;
                } else if(parseRule.getCount() > 0) {
                    count = parseRule.getCount();
                    endCheck = R.id.has_end;
                }
                interval = intervals.indexOf(parseRule.getInterval());
            }
        } catch(ParseException ex) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Parse error on event recurrence.", ex);
            }
        }
        // These defaults give the until and count buttons a value even when the rule has no end.
        if(this.until == null) {
            this.until = defaultUntilTime();
        }
        if(count == null) {
            count = defaultInterval();
        }
        // A missing or unknown interval selects the first entry, while the field keeps its value.
        // getRRuleString then writes no INTERVAL because the field is not above 1.
        if(interval == null || interval < 0) {
            this.intervalButton.setSelection(0);
        } else {
            // Selection uses the position; the field is then switched to the day count at that
            // position, the same form onItemSelected stores.
            this.intervalButton.setSelection(interval);
            interval = intervals.get(interval);
        }

        beginText.setText(formatBeginDate(viewTime.year, viewTime.month, viewTime.day));
        this.endGroup.setOnCheckedChangeListener(this);
        this.endDescGroup.setOnCheckedChangeListener(this);
        this.countButton.setOnClickListener(this);
        this.untilButton.setOnClickListener(this);

        this.untilButton.setText(formatBeginDate(until.year, until.month, until.day));
        this.countButton.setText(count.toString());

        // The interval listener is attached only after the initial selection. updateEndChoice runs
        // after the radio listeners are set, so the rows and summary follow the restored choices.
        this.intervalButton.setOnItemSelectedListener(this);
        updateEndChoice(endCheck, endDescCheck);
        updateEndVisibility(endCheck);

        return view;
    }

    @Override
    public void onDateSelected(int dialogId, int year, int month, int day) {
        if(dialogId == R.id.until) {
            TzDateTime beginDate = new TzDateTime(viewTime.timezone);
            TzDateTime untilDate = new TzDateTime(viewTime.timezone);
            beginDate.setDateTime(0, 0, 0, viewTime.day, viewTime.month - 1, viewTime.year);
            untilDate.setDateTime(0, 0, 0, day, month - 1, year);

            if(beginDate.getMillis(false) <= untilDate.getMillis(false)) {
                if(until == null) {
                    until = new ViewTime();
                }
                until.year = year;
                until.month = month;
                until.day = day;
                untilButton.setText(formatBeginDate(until.year, until.month, until.day));
                textView.setText(formatRecurrence());
            }
        }
    }

    /**
     * Serves as the default count and as the day offset for the default until date.
     */
    private Integer defaultInterval() {
        return ExifConfig.thirtyFive;
    }
}
