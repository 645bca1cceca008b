/*
 * Edits a yearly recurrence in a form with an interval picker, a no-end/has-end choice and, under
 * has-end, either an occurrence count or an until date. onCreateView restores state from the saved
 * bundle first, otherwise from the fragment arguments, preferring a stored ViewRecurrence over
 * parsing the plain rule string, then fills defaults and the widgets. Radio, item-selection,
 * click, count and date callbacks update the fields and re-render the summary through
 * formatRecurrence. getRRuleString and getRecurrence turn the current fields and radio states back
 * into a rule, and onSaveInstanceState keeps that result across recreation.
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

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import agreement.RepeatDescriber;
import app.astro.DialogHelper;
import app.dialog.CountPickerDialogFragment;
import app.dialog.DatePickerFragment;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.TzDateTime;
import com.google.ical.util.DTBuilder;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;

public class YearlyRecurrenceEditFragment extends AbstractRecurrenceEditFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DatePickerFragment.DatePickerListener, CountPickerDialogFragment.OnCountSetListener,
        AdapterView.OnItemSelectedListener {
    private static final String TAG = EventEditFragment.class.getSimpleName();

    private JTextView beginText;
    private JOptionButton intervalButton;
    /**
     * During onCreateView this briefly holds a list position; after that, and after each
     * onItemSelected, it holds the chosen interval value itself, which getRRuleString writes into
     * the rule.
     */
    private Integer intervalIndex;

    private TableRow endRow;
    private RadioGroup endGroup;
    private RadioButton hasEndRadio;
    private RadioButton noEndRadio;

    private TableRow endDescRow;
    private RadioGroup endDescGroup;
    private RadioButton endCountRadio;
    private RadioButton endUntilRadio;

    private TableRow endCountRow;
    private JButton countButton;
    private Integer endCount;

    private TableRow endUntilRow;
    private JButton untilButton;
    /**
     * Month here is 1-based, as createDefaultUntil and onDateSelected both convert to and from the
     * 0-based month of Calendar and TzDateTime.
     */
    private ViewTime untilTime;

    /**
     * The default until date is the begin date moved forward by getDefaultCount whole years. The
     * -1 and +1 bridge 1-based ViewTime months and 0-based Calendar months; a February 29 begin
     * moved to a non-leap year becomes February 28, because Calendar.add pins the day to the
     * shorter month.
     */
    private ViewTime createDefaultUntil() {
        int defaultValue = getDefaultCount();
        Calendar cal = Calendar.getInstance();
        cal.set(viewTime.year, viewTime.month -1, viewTime.day);
        cal.add(Calendar.YEAR, defaultValue * 1);
        return new ViewTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The rule, begin time and container go into the arguments through createArguments;
     * onCreateView reads them back under the same keys when there is no saved state.
     */
    public static YearlyRecurrenceEditFragment newInstance(Fragment target, int requestCode, String rrule, ViewTime begin, RRuleContainer container) {
        Bundle args = createArguments(rrule, begin, container);
        YearlyRecurrenceEditFragment instance = new YearlyRecurrenceEditFragment();
        instance.setArguments(args);
        return instance;
    }
    /**
     * Stores the current form as the container's yearly recurrence, creating the container if
     * needed, so a recreated fragment restores the user's unsaved choices instead of the original
     * rule.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        if(viewTime != null) {
            outstate.putParcelable("arg_begin", viewTime);
        }
        if(rrule != null) {
            outstate.putString("arg_rrule", rrule);
        }
        if(rRuleContainer == null) {
            rRuleContainer = new RRuleContainer();
        }
        rRuleContainer.yearly = getRecurrence();
        outstate.putParcelable(ARG_RRULE_CONTAINER, rRuleContainer);
    }

    /**
     * Reads the widgets and fields directly, so it needs onCreateView to have run first. The
     * interval is written only above 1, since 1 is the rule's default step.
     */
    @Override
    public String getRRuleString() {
        RRule r = new RRule();
        r.setFreq(Frequency.YEARLY);
        if(intervalIndex != null && intervalIndex > 1) {
            r.setInterval(intervalIndex);
        }
        // Begin days past 28 may not exist in every year, so the rule lists 28 through the begin
        // day and keeps only the last one present in that month. For day 31, max is 4 and days are
        // {28,29,30,31}; for a February 29 begin, days {28,29} with BYSETPOS -1 give February 29
        // in leap years and February 28 otherwise.
        if( viewTime.day > 28 ) {
            int max = viewTime.day - 28 + 1;
            int[] days = new int[max];
            for (int i=0; i<max; i++) {
                days[i] = i + 28;
            }
            r.setByMonthDay(days);
            r.setBySetPos(new int[]{-1});
            r.setByMonth(new int[]{viewTime.month});
        }
        // Count and until are added only when has-end is checked, and only the one matching the
        // description radio, so a rule never carries both.
        if(endGroup.getCheckedRadioButtonId() == R.id.has_end) {
            int checked = endDescGroup.getCheckedRadioButtonId();
            if(checked == R.id.end_count) {
                r.setCount(endCount);
            } else if(checked == R.id.end_until) {
                r.setUntil(new DTBuilder(untilTime.year, untilTime.month, untilTime.day).toDate());
            }
        }
        return RepeatDescriber.describeRule(r);
    }

    /**
     * Captures both the rule text and the raw control states, so a later onCreateView can restore
     * the radios exactly rather than inferring them from the rule.
     */
    @Override
    public ViewRecurrence getRecurrence() {
        ViewRecurrence vr = new ViewRecurrence(getRRuleString());
        vr.until = untilTime;
        vr.count = endCount;
        // The interval is taken from the picker's selected item rather than from intervalIndex.
        vr.interval = (Integer)intervalButton.getSelectedItem();
        vr.endCheck = endGroup.getCheckedRadioButtonId();
        vr.endDescCheck = endDescGroup.getCheckedRadioButtonId();
        vr.byCheck = null;
        return vr;
    }

    class YearlyIntervalAdapter extends IntegerAdapter {
        YearlyIntervalAdapter(Context context, List<Integer> items) {
            super(context, items);
        }

        /**
         * Each interval value is shown through the format_interval_year string resource.
         */
        @Override
        public String formatItem(int position, Integer value) {
            return getContext().getResources().getString(R.string.format_interval_year, value);
        }
    }

    /**
     * One default is shared by the count picker, the initial count and the number of years in the
     * default until date.
     */
    private Integer getDefaultCount() {
        return ExifConfig.secondFive;
    }

    /**
     * The count dialog reports back here; the button text and summary are refreshed right away.
     */
    @Override
    public void onCountSet(int count) {
        endCount = count;
        countButton.setText("" + endCount);
        textView.setText(formatRecurrence());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group == endGroup) {
            updateEndVisibility(checkedId);
        } else if(group == endDescGroup) {
            updateEndDescVisibility();
        }
    }

    /**
     * Checks radios to match restored ids. Without a stored description choice the count radio is
     * preselected; without a main choice, or with an unrecognised one, no-end is checked. The
     * listeners are already attached when this runs, so each setChecked can also fire
     * onCheckedChanged.
     */
    private void updateEndRadios(Integer mainCheckedId, Integer endCheckedId) {
        if(endCheckedId == R.id.end_count) {
            hasEndRadio.setChecked(true);
            endCountRadio.setChecked(true);
        } else if(endCheckedId == R.id.end_until) {
            hasEndRadio.setChecked(true);
            endUntilRadio.setChecked(true);
            updateEndVisibility(mainCheckedId);
        } else {
            endCountRadio.setChecked(true);
        }
        if(mainCheckedId == R.id.has_end) {
            hasEndRadio.setChecked(true);
        } else if(mainCheckedId == R.id.no_end) {
            noEndRadio.setChecked(true);
        } else {
            noEndRadio.setChecked(true);
        }
        textView.setText(formatRecurrence());
    }
    /**
     * The count and until rows are shown only under has-end, and then only for whichever
     * description radio is checked.
     */
    private void updateEndVisibility(int checked) {
        if(checked == R.id.has_end) {
            endDescRow.setVisibility(View.VISIBLE);
            endCountRow.setVisibility(endCountRadio.isChecked() ? View.VISIBLE : View.GONE);
            endUntilRow.setVisibility(endUntilRadio.isChecked() ? View.VISIBLE : View.GONE);
        } else {
            endDescRow.setVisibility(View.GONE);
            endCountRow.setVisibility(View.GONE);
            endUntilRow.setVisibility(View.GONE);
        }
        textView.setText(formatRecurrence());
    }

    private void updateEndDescVisibility() {
        endCountRow.setVisibility(endCountRadio.isChecked() ? View.VISIBLE : View.GONE);
        endUntilRow.setVisibility(endUntilRadio.isChecked() ? View.VISIBLE : View.GONE);
        textView.setText(formatRecurrence());
    }
    /**
     * Each dialog is tied to this fragment and reports back with its id, R.id.count or R.id.until,
     * which onDateSelected switches on; each is seeded with the current value.
     */
    @Override
    public void onClick(View view) {
        if(view == countButton) {
            DialogHelper.showDialogWithTarget(this, CountPickerDialogFragment.newInstance(this,
                            R.id.count, getString(R.string.repeat_select_number), endCount, getDefaultCount()),
                    "pick_number", 1);
        } else if(view == untilButton) {
            DialogHelper.showDialogWithTarget(this, DatePickerFragment
                    .newDatePickerFragment(this, R.id.until, getString(R.string.date_setting), untilTime.year, untilTime.month, untilTime.day), "pick_date", 1);
        }
    }

    /**
     * An until date is accepted only if it is on or after the begin date, comparing midnight of
     * both days in the begin time zone; an earlier pick is dropped and the previous date and
     * button text stay. monthOfYear arrives 1-based, hence the -1.
     */
    @Override
    public void onDateSelected(int id, int year, int monthOfYear, int dayOfMonth) {
        TzDateTime begin;
        TzDateTime until;
        switch (id) {
            case R.id.until:
                begin = new TzDateTime(viewTime.timezone);
                until = new TzDateTime(viewTime.timezone);
                begin.setDateTime(0, 0, 0, viewTime.day, viewTime.month - 1, viewTime.year);
                until.setDateTime(0, 0, 0, dayOfMonth, monthOfYear - 1, year);
                if(begin.getMillis(false) <= until.getMillis(false)) {
                    if(untilTime == null) {
                        untilTime = new ViewTime();
                    }
                    untilTime.year = year;
                    untilTime.month = monthOfYear;
                    untilTime.day = dayOfMonth;
                    untilButton.setText(formatBeginDate(untilTime.year, untilTime.month, untilTime.day));
                    textView.setText(formatRecurrence());
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recurrence_yearly_edit, container, false);
        Bundle args = getArguments();

        intervalButton = (JOptionButton)view.findViewById(R.id.interval);
        endRow = (TableRow)view.findViewById(R.id.row_end);
        beginText = (JTextView)view.findViewById(R.id.begin);

        endGroup = (RadioGroup)view.findViewById(R.id.group_end);
        noEndRadio = (RadioButton)view.findViewById(R.id.no_end);
        hasEndRadio = (RadioButton)view.findViewById(R.id.has_end);

        endDescRow = (TableRow)view.findViewById(R.id.row_end_desc);
        endDescGroup = (RadioGroup)view.findViewById(R.id.group_end_desc);
        endCountRadio = (RadioButton)view.findViewById(R.id.end_count);
        endUntilRadio = (RadioButton)view.findViewById(R.id.end_until);

        endCountRow = (TableRow)view.findViewById(R.id.row_end_count);
        countButton = (JButton)view.findViewById(R.id.count);

        endUntilRow = (TableRow)view.findViewById(R.id.row_end_until);
        untilButton = (JButton)view.findViewById(R.id.until);

        textView = (JTextView)view.findViewById(R.id.summary);


        // The begin time defaults to today in the device zone, used when neither saved state nor
        // arguments supply one.
        TzDateTime tzNow = new TzDateTime();
        tzNow.setNow();
        viewTime = new ViewTime(TzDateTime.getJulianDayWithOffset(tzNow.getMillis(false), tzNow.utcOffset), 0, tzNow.zoneId);
        // Saved state wins over arguments, so a rotation keeps edits rather than reverting to the
        // rule the fragment was opened with.
        if(savedInstanceState != null) {
            rrule = savedInstanceState.containsKey("arg_rrule") ? savedInstanceState.getString("arg_rrule") : null;
            if(savedInstanceState.containsKey("arg_begin")) {
                viewTime = (ViewTime) savedInstanceState.getParcelable("arg_begin");
            }
            rRuleContainer = savedInstanceState.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer) savedInstanceState.getParcelable(ARG_RRULE_CONTAINER) : null;
        } else if(args != null) {
            rrule = args.containsKey("arg_rrule") ? args.getString("arg_rrule") : null;
            if(args.containsKey("arg_begin")) {
                viewTime = (ViewTime)args.getParcelable("arg_begin");
            }
            rRuleContainer = args.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer) args.getParcelable(ARG_RRULE_CONTAINER) : null;
        }

        /* 頻度 */
        ArrayList<Integer> intervalList = new ArrayList<>(ExifConfig.thirty);
        // Interval choices are 1 through ExifConfig.thirty, so a list position is always the value
        // minus one.
        for(int i=0; i<ExifConfig.thirty; i++) {
            intervalList.add(i+1);
        }
        intervalButton.setAdapter(new YearlyIntervalAdapter(getActivity(), intervalList));
        int endCheckId = -1;
        int endDescCheckId = -1;
        try {
            // A stored ViewRecurrence carries the exact radio ids, so it is preferred to
            // re-deriving them from the rule string.
            if(rRuleContainer != null && rRuleContainer.yearly != null) {
                ViewRecurrence vr = rRuleContainer.yearly;
                vr.parseRule();
                untilTime = vr.until;
                endCount = vr.count;
                intervalIndex = intervalList.indexOf(vr.interval);
                if(vr.endCheck != null) {
                    endCheckId = vr.endCheck;
                }
                if(vr.endDescCheck != null) {
                    endDescCheckId = vr.endDescCheck;
                }
            } else {
                // Radio states are inferred from the rule: an until date means has-end with until,
                // a positive count means has-end with count, otherwise no-end with count
                // preselected.
                if (rrule != null) {
                    RRule r = new RRule(rrule);
                    if (r.getUntil() != null) {
                        DateValue until = r.getUntil();
                        untilTime = new ViewTime();
                        untilTime.year = until.year();
                        untilTime.month = until.month();
                        untilTime.day = until.day();
                        endCheckId = R.id.has_end;
                        endDescCheckId = R.id.end_until;
                    } else if (r.getCount() > 0) {
                        endCount = r.getCount();
                        endCheckId = R.id.has_end;
                        endDescCheckId = R.id.end_count;
                    } else {
                        endCheckId = R.id.no_end;
                        endDescCheckId = R.id.end_count;
                    }
                    // indexOf yields -1 for an interval outside the list, which later falls back
                    // to the first entry.
                    intervalIndex = intervalList.indexOf(r.getInterval());
                }
            }
        } catch (ParseException e) {
            // On a parse failure, fields set before the exception stay, and the defaults below
            // fill the rest.
            if(BuildConfigReader.debug) Log.e(TAG, "Parse error on event recurrence.", e);
        }

        // Both end values always get a default, so switching to count or until later shows a
        // usable value and getRRuleString never reads a null one.
        if(untilTime == null) {
            untilTime = createDefaultUntil();
        }
        if(endCount == null) {
            endCount = getDefaultCount();
        }

        // Here the stored position is turned into the interval value it selects; an unknown
        // interval selects 1 and leaves intervalIndex as it was.
        if(intervalIndex != null && intervalIndex >= 0) {
            intervalButton.setSelection(intervalIndex);
            intervalIndex = intervalList.get(intervalIndex);
        } else {
            intervalButton.setSelection(0);
        }

        beginText.setText(formatBeginDate(viewTime.year, viewTime.month, viewTime.day));

        // Listeners are attached before the radios are set, so updateEndRadios triggers the same
        // visibility updates a user click would.
        endGroup.setOnCheckedChangeListener(this);
        endDescGroup.setOnCheckedChangeListener(this);
        countButton.setOnClickListener(this);
        untilButton.setOnClickListener(this);

        intervalButton.setOnItemSelectedListener(this);

        untilButton.setText(formatBeginDate(untilTime.year, untilTime.month, untilTime.day));
        countButton.setText(endCount.toString());
        // The initial visibility is applied explicitly as well, covering the case where no radio
        // actually changes and no listener fires.
        updateEndRadios(endCheckId, endDescCheckId);
        updateEndVisibility(endCheckId);

        return view;
    }

    /**
     * Stores the selected interval value, not its position, matching how getRRuleString reads
     * intervalIndex.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
        intervalIndex = (Integer)parent.getItemAtPosition(position);
        textView.setText(formatRecurrence());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
