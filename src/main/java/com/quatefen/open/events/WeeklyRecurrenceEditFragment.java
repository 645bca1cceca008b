/*
 * Weekly recurrence editor that rebuilds its form from saved state, launch arguments, a stored
 * weekly recurrence or an RRULE string, then turns the form back into a rule. onCreateView finds
 * the views, restores interval, weekdays, count, until and end choice, fills gaps with defaults,
 * and only then attaches listeners and sets the first end state. Clicks, radio changes, spinner
 * picks and dialog callbacks update the fields interval, count and until and refresh the summary
 * text. getRRuleString and getRecurrence read those fields and the widget states, and
 * onSaveInstanceState stores the result in the container so a rebuild restores it.
 */
package com.quatefen.open.events;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.astro.DialogHelper;
import app.dialog.CountPickerDialogFragment;
import app.dialog.DatePickerFragment;

import agreement.RepeatDescriber;

import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.TzDateTime;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JTextView;

import com.google.ical.util.DTBuilder;

import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeeklyRecurrenceEditFragment extends AbstractRecurrenceEditFragment implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, DatePickerFragment.DatePickerListener, CountPickerDialogFragment.OnCountSetListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = EventEditFragment.class.getSimpleName();

    private JOptionButton intervalButton;
    /**
     * Index 0 is Sunday through index 6 Saturday, matching ids week0 to week6; setWeekdayChecked
     * and getRRuleString both rely on this order, and the slots are filled only in onCreateView.
     */
    private final CheckBox[] weekCheckBoxes = new CheckBox[7];

    private TableRow rowEnd;
    private JTextView beginText;
    private RadioGroup endGroup;
    private RadioButton noEndButton;
    private RadioButton hasEndButton;
    private TableRow rowEndDesc;
    private RadioGroup endDescGroup;
    private RadioButton endCountButton;
    private RadioButton endUntilButton;
    private TableRow rowEndCount;
    private JButton countButton;
    private TableRow rowEndUntil;
    private JButton untilButton;

    /**
     * Selected week interval; during onCreateView it briefly holds a position in the interval
     * list, which is swapped for the item value once the spinner selection is set.
     */
    private Integer interval;
    /**
     * Occurrence count for the count-based end; if nothing restores it, it falls back to
     * getDefaultInterval().
     */
    private Integer count;
    /**
     * End date for the until-based end, month 1-based; never null after onCreateView, because it
     * falls back to computeDefaultUntil().
     */
    private ViewTime until;

    /**
     * 未指定期間の設定時の繰返し終了
     */
    private ViewTime computeDefaultUntil() {
        // Calendar months are 0-based, so the stored month is lowered by one here and raised by
        // one on return; the result is the begin date plus getDefaultInterval() weeks, e.g. a
        // value of 4 adds 28 days.
        final int oneYearLater = getDefaultInterval().intValue();
        final Calendar cal = Calendar.getInstance();
        cal.set(viewTime.year.intValue(), viewTime.month.intValue() - 1, viewTime.day.intValue());
        cal.add(Calendar.DATE, oneYearLater * 1 * 7);
        return new ViewTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    /**
     * Only rrule, viewTime and the container reach the arguments, under the keys onCreateView
     * reads back.
     */
    public static WeeklyRecurrenceEditFragment newInstance(Fragment target, int requestCode, String rrule, ViewTime viewTime, RRuleContainer rRuleContainer) {
        Bundle args = createArguments(rrule, viewTime, rRuleContainer);
        WeeklyRecurrenceEditFragment fragment = new WeeklyRecurrenceEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always checks the box for the given weekday; with setWeekDay true it also disables it, so
     * the begin date's own weekday cannot be unchecked. The summary is refreshed at the end, so
     * textView must be assigned before this is called.
     */
    private void setWeekdayChecked(Weekday weekday, boolean setWeekDay) {
        if(Weekday.SU.equals(weekday)) {
            weekCheckBoxes[0].setChecked(true);
            weekCheckBoxes[0].setEnabled(!setWeekDay);
        } else if(Weekday.MO.equals(weekday)) {
            weekCheckBoxes[1].setChecked(true);
            weekCheckBoxes[1].setEnabled(!setWeekDay);
        } else if(Weekday.TU.equals(weekday)) {
            weekCheckBoxes[2].setChecked(true);
            weekCheckBoxes[2].setEnabled(!setWeekDay);
        } else if(Weekday.WE.equals(weekday)) {
            weekCheckBoxes[3].setChecked(true);
            weekCheckBoxes[3].setEnabled(!setWeekDay);
        } else if(Weekday.TH.equals(weekday)) {
            weekCheckBoxes[4].setChecked(true);
            weekCheckBoxes[4].setEnabled(!setWeekDay);
        } else if(Weekday.FR.equals(weekday)) {
            weekCheckBoxes[5].setChecked(true);
            weekCheckBoxes[5].setEnabled(!setWeekDay);
        } else if(Weekday.SA.equals(weekday)) {
            weekCheckBoxes[6].setChecked(true);
            weekCheckBoxes[6].setEnabled(!setWeekDay);
        }
        textView.setText(formatRecurrence());
    }

    /**
     * The first switch picks the end kind and checks hasEnd for it; the second switch can then
     * override with noEnd. For example endCheck no_end with endDescCheck end_until leaves "until"
     * selected but "no end" checked. An unchosen -1 for endDescCheck defaults to the count option.
     */
    private void updateEndOption(Integer endCheck, Integer endDescCheck) {
        switch (endDescCheck) {
            case R.id.end_count:
                hasEndButton.setChecked(true);
                endCountButton.setChecked(true);
                break;
            case R.id.end_until:
                hasEndButton.setChecked(true);
                endUntilButton.setChecked(true);
                updateEndVisibility(endCheck);
                break;
            default:
                endCountButton.setChecked(true);
                break;
        }

        switch (endCheck) {
            case R.id.has_end:
                hasEndButton.setChecked(true);
                break;
            case R.id.no_end:
            default:
                noEndButton.setChecked(true);
                break;
        }
        textView.setText(formatRecurrence());
    }

    /**
     * Only has_end shows the detail row, and then only the count or until row whose radio is
     * checked; any other id, including -1, hides all three rows.
     */
    private void updateEndVisibility(int endCheck) {
        switch (endCheck) {
            case R.id.has_end:
                rowEndDesc.setVisibility(View.VISIBLE);
                rowEndCount.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
                rowEndUntil.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
                break;
            case R.id.no_end:
            default:
                rowEndDesc.setVisibility(View.GONE);
                rowEndCount.setVisibility(View.GONE);
                rowEndUntil.setVisibility(View.GONE);
                break;
        }
        textView.setText(formatRecurrence());
    }

    /**
     * Called when the count/until choice changes; the detail row itself stays as
     * updateEndVisibility left it.
     */
    private void updateEndDetails() {
        rowEndCount.setVisibility(endCountButton.isChecked() ? View.VISIBLE : View.GONE);
        rowEndUntil.setVisibility(endUntilButton.isChecked() ? View.VISIBLE : View.GONE);
        textView.setText(formatRecurrence());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreateView; the current form is packed into
        // rRuleContainer.weekly, and on rebuild that takes priority over the rrule string.
        if(viewTime != null) {
            outState.putParcelable("arg_begin", viewTime);
        }
        if(rrule != null) {
            outState.putString("arg_rrule", rrule);
        }
        if(rRuleContainer == null) {
            rRuleContainer = new RRuleContainer();
        }
        rRuleContainer.weekly = getRecurrence();
        outState.putParcelable(ARG_RRULE_CONTAINER, rRuleContainer);
    }

    @Override
    public String getRRuleString() {
        RRule rrule = new RRule();
        rrule.setFreq(Frequency.WEEKLY);
        // An interval of 1 or null is left unset, so the rule only carries INTERVAL when it is
        // above one.
        if(interval != null && interval > 1) {
            rrule.setInterval(interval);
        }

        // Ordinal 0 means a plain weekday with no position within the month; a box with an
        // unexpected id is skipped.
        List<WeekdayNum> byWeekNo = new ArrayList<WeekdayNum>();
        for(CheckBox chk : weekCheckBoxes) {
            if(chk.isChecked()) {
                switch (chk.getId()) {
                    case R.id.week0:
                        byWeekNo.add(new WeekdayNum(0, Weekday.SU));
                        break;
                    case R.id.week1:
                        byWeekNo.add(new WeekdayNum(0, Weekday.MO));
                        break;
                    case R.id.week2:
                        byWeekNo.add(new WeekdayNum(0, Weekday.TU));
                        break;
                    case R.id.week3:
                        byWeekNo.add(new WeekdayNum(0, Weekday.WE));
                        break;
                    case R.id.week4:
                        byWeekNo.add(new WeekdayNum(0, Weekday.TH));
                        break;
                    case R.id.week5:
                        byWeekNo.add(new WeekdayNum(0, Weekday.FR));
                        break;
                    case R.id.week6:
                        byWeekNo.add(new WeekdayNum(0, Weekday.SA));
                        break;
                    default:
                        break;
                }
            }
        }
        rrule.setByDay(byWeekNo);

        // Count or until is written only when "has end" is checked; the saved count and until
        // values are ignored otherwise.
        if(endGroup.getCheckedRadioButtonId() == R.id.has_end) {
            switch (endDescGroup.getCheckedRadioButtonId()) {
                case R.id.end_count:
                    rrule.setCount(count);
                    break;
                case R.id.end_until:
                    rrule.setUntil(new DTBuilder(until.year, until.month, until.day).toDate());
                    break;
                default:
                    break;
            }
        }

        // The returned text is whatever RepeatDescriber.describeRule produces for the built rule.
        return RepeatDescriber.describeRule(rrule);
    }

    @Override
    public ViewRecurrence getRecurrence() {
        ViewRecurrence recurrence = new ViewRecurrence(getRRuleString());
        recurrence.until = until;
        recurrence.count = count;
        // Interval is read from the spinner's selected item rather than the field, so it reflects
        // the visible choice even when the field was not set.
        recurrence.interval = (Integer)intervalButton.getSelectedItem();
        recurrence.endCheck = endGroup.getCheckedRadioButtonId();
        recurrence.endDescCheck = endDescGroup.getCheckedRadioButtonId();
        recurrence.byCheck = null;
        return recurrence;
    }

    @Override
    public void onCountSet(int count) {
        this.count = Integer.valueOf(count);
        countButton.setText(String.valueOf(count));
        textView.setText(formatRecurrence());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group == endGroup) {
            updateEndVisibility(checkedId);
        } else if(group == endDescGroup) {
            updateEndDetails();
        }
        textView.setText(formatRecurrence());
    }

    @Override
    public void onClick(View v) {
        if(v == countButton) {
            // The picker opens with the current count and getDefaultInterval(); the result arrives
            // in onCountSet.
            DialogHelper.showDialogWithTarget(WeeklyRecurrenceEditFragment.this, CountPickerDialogFragment.newInstance(this, R.id.count, getString(R.string.repeat_select_number), count, getDefaultInterval()), "pick_number", 1);
        } else if(v == untilButton) {
            String title = getString(R.string.date_setting);
            // until is never null here because onCreateView fills it; the chosen date arrives in
            // onDateSelected with id R.id.until.
            DialogHelper.showDialogWithTarget(WeeklyRecurrenceEditFragment.this, DatePickerFragment.newDatePickerFragment(this, R.id.until, title, until.year, until.month, until.day), "pick_date", 1);
        } else if(v instanceof CheckBox) {
            textView.setText(formatRecurrence());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter items are the interval values themselves (1, 2, …), so the item is stored
        // rather than the position.
        interval = (Integer)parent.getItemAtPosition(position);
        textView.setText(formatRecurrence());
    }

    class WeekIntervalAdapter extends IntegerAdapter {
        WeekIntervalAdapter(Context context, List<Integer> datasouces) {
            super(context, datasouces);
        }

        @Override
        public String formatItem(int position, Integer t) {
            // Each interval number is shown through the format_interval_week resource string.
            return getContext().getResources().getString(R.string.format_interval_week, t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recurrence_weekly_edit, container, false);
        Bundle args = getArguments();

        intervalButton = (JOptionButton) v.findViewById(R.id.interval);
        weekCheckBoxes[0] = (CheckBox) v.findViewById(R.id.week0);
        weekCheckBoxes[1] = (CheckBox) v.findViewById(R.id.week1);
        weekCheckBoxes[2] = (CheckBox) v.findViewById(R.id.week2);
        weekCheckBoxes[3] = (CheckBox) v.findViewById(R.id.week3);
        weekCheckBoxes[4] = (CheckBox) v.findViewById(R.id.week4);
        weekCheckBoxes[5] = (CheckBox) v.findViewById(R.id.week5);
        weekCheckBoxes[6] = (CheckBox) v.findViewById(R.id.week6);



        rowEnd = (TableRow) v.findViewById(R.id.row_end);
        beginText = (JTextView) v.findViewById(R.id.begin);
        endGroup = (RadioGroup) v.findViewById(R.id.group_end);
        noEndButton = (RadioButton) v.findViewById(R.id.no_end);
        hasEndButton = (RadioButton) v.findViewById(R.id.has_end);
        rowEndDesc = (TableRow) v.findViewById(R.id.row_end_desc);
        endDescGroup = (RadioGroup) v.findViewById(R.id.group_end_desc);
        endCountButton = (RadioButton) v.findViewById(R.id.end_count);
        endUntilButton = (RadioButton) v.findViewById(R.id.end_until);
        rowEndCount = (TableRow) v.findViewById(R.id.row_end_count);
        countButton = (JButton) v.findViewById(R.id.count);
        rowEndUntil = (TableRow) v.findViewById(R.id.row_end_until);
        untilButton = (JButton) v.findViewById(R.id.until);
        // textView must be assigned before restoring, because setWeekdayChecked refreshes the
        // summary on each call.
        textView = (JTextView)v.findViewById(R.id.summary);


        // parse rrule
        Integer notChosen = Integer.valueOf(-1);
        Integer endCheck = notChosen;
        Integer endDescCheck = notChosen;
        TzDateTime beginTime = new TzDateTime();
        beginTime.setNow();
        // Default begin is the current Julian day in the local offset; launch arguments or saved
        // state replace it when they hold arg_begin.
        viewTime = new ViewTime(Integer.valueOf(TzDateTime.getJulianDayWithOffset(beginTime.getMillis(false), beginTime.utcOffset)), Integer.valueOf(0), beginTime.zoneId);
        // Saved instance state wins over arguments, so edits made before a rebuild are kept.
        if(savedInstanceState != null) {
            rrule = savedInstanceState.containsKey("arg_rrule") ? savedInstanceState.getString("arg_rrule") : null;
            if(savedInstanceState.containsKey("arg_begin")) {
                viewTime = (ViewTime)savedInstanceState.getParcelable("arg_begin");
            }
            rRuleContainer = savedInstanceState.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer) savedInstanceState.getParcelable(ARG_RRULE_CONTAINER) : null;
        } else if(args != null) {
            rrule = args.containsKey("arg_rrule") ? args.getString("arg_rrule") : null;
            if(args.containsKey("arg_begin")) {
                viewTime = (ViewTime)args.getParcelable("arg_begin");
            }
            rRuleContainer = args.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer) args.getParcelable(ARG_RRULE_CONTAINER) : null;
        }
        // Items 1 through ExifConfig.thirty; position p holds interval p+1.
        List<Integer> interval = new ArrayList<Integer>(ExifConfig.thirty);
        for(int i=0; i<ExifConfig.thirty; i++) {
            interval.add(i + 1);
        }
        this.intervalButton.setAdapter(new WeekIntervalAdapter(getActivity(), interval));
        try {
            RRuleContainer rContainer = rRuleContainer;
            if(rContainer != null && rContainer.weekly != null) {
                // コピーから復帰
                RRule rule = rContainer.weekly.parseRule();
                this.until = rContainer.weekly.until;
                this.count = rContainer.weekly.count;
                // Stores a list position, not the interval; for example an interval of 2 becomes
                // index 1, and indexOf gives -1 when the value is absent.
                this.interval = interval.indexOf(rContainer.weekly.interval);
                List<WeekdayNum> byweeknos = rule.getByDay();
                for(WeekdayNum byday : byweeknos) {
                    // 曜日を設定
                    setWeekdayChecked(byday.wday, false);
                }
                if(rContainer.weekly.endCheck != null) {
                    endCheck = rContainer.weekly.endCheck;
                }
                if(rContainer.weekly.endDescCheck != null) {
                    endDescCheck = rContainer.weekly.endDescCheck;
                }
            } else if(rrule != null) {
                // RRULE文字列から復帰
                RRule rule = new RRule(rrule);
                // 終了指定が無い場合の初期値
                endCheck = R.id.no_end;
                endDescCheck = R.id.end_count;
                if(rule.getUntil() != null) {
                    DateValue date = rule.getUntil();
                    this.until = new ViewTime();
                    this.until.year = date.year();
                    this.until.month = date.month();
                    this.until.day = date.day();
                    endCheck = R.id.has_end;
                    endDescCheck = R.id.end_until;
                } else if(rule.getCount() > 0) {
                    this.count = rule.getCount();
                    endCheck = R.id.has_end;
                }
                this.interval = interval.indexOf(rule.getInterval());
                List<WeekdayNum> byweeknos = rule.getByDay();
                for(WeekdayNum byday : byweeknos) {
                    // 曜日を設定
                    setWeekdayChecked(byday.wday, false);
                }
            }
        } catch (ParseException e) {
            // A malformed rule is only logged in debug builds; the form then falls through to the
            // defaults below.
            if(BuildConfigReader.DEBUG) {
                Log.e(TAG, "Parse error on event recurrence.", e);
            }
        }
        if(this.until == null) {
            this.until = computeDefaultUntil();
        }
        if(this.count == null) {
            this.count = getDefaultInterval();
        }

        // 間隔・日付初期化
        if(this.interval == null || this.interval < 0) {
            this.intervalButton.setSelection(0);
        } else {
            this.intervalButton.setSelection(this.interval);
            this.interval = interval.get(this.interval);
        }
        // The begin date is shown through the same formatter used for the until button.
        beginText.setText(formatBeginDate(viewTime.year, viewTime.month, viewTime.day));


        // イベントリスナーセット
        endGroup.setOnCheckedChangeListener(this);
        // The radio listeners are attached before updateEndOption, so its setChecked calls also
        // reach onCheckedChanged and update row visibility.
        endDescGroup.setOnCheckedChangeListener(this);
        countButton.setOnClickListener(this);
        untilButton.setOnClickListener(this);
        for(CheckBox check : weekCheckBoxes) {
            check.setOnClickListener(this);
        }

        // 初期状態をセット
        DTBuilder dateValue = new DTBuilder(viewTime.year, viewTime.month, viewTime.day);
        // The begin date's weekday is always checked and locked, even when the restored rule did
        // not list it.
        setWeekdayChecked(Weekday.valueOf(dateValue.toDate()), true);
        untilButton.setText(formatBeginDate(this.until.year, this.until.month, this.until.day));
        countButton.setText(this.count.toString());
        // The spinner listener is attached only after the first selection was set above.
        intervalButton.setOnItemSelectedListener(this);
        updateEndOption(endCheck, endDescCheck);
        // Called directly as well, since updateEndOption does not refresh visibility in every
        // case.
        updateEndVisibility(endCheck);
        return v;
    }

    @Override
    public void onDateSelected(int viewId, int year, int month, int day) {
        if(viewId == R.id.until) {
            TzDateTime start = new TzDateTime(viewTime.timezone);
            TzDateTime selected = new TzDateTime(viewTime.timezone);
            // Both dates are built in the begin time zone with the same zero leading arguments and
            // 0-based month, so the millisecond comparison orders the dates alone. A pick earlier
            // than the begin date is silently ignored and leaves until unchanged.
            start.setDateTime(0, 0, 0, viewTime.day, viewTime.month - 1, viewTime.year);
            selected.setDateTime(0, 0, 0, day, month - 1, year);
            if(start.getMillis(false) <= selected.getMillis(false)) {
                if(until == null) {
                    until = new ViewTime();
                }
                this.until.year = year;
                this.until.month = month;
                this.until.day = day;
                untilButton.setText(formatBeginDate(this.until.year, this.until.month, this.until.day));
                textView.setText(formatRecurrence());
            }
        }
    }

    private Integer getDefaultInterval() {
        // Serves both as the default occurrence count and, in weeks, as the default span for
        // computeDefaultUntil.
        return ExifConfig.secondThirtyFive;
    }
}
