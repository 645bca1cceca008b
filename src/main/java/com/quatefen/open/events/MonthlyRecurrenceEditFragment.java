/*
 * Edits a monthly recurrence rule for an event through radio groups, an interval picker and count
 * and date pickers, and turns that form into an RRule. onCreateView binds the views and reads the
 * begin date, rule string and saved container from saved state or else from arguments. It seeds
 * the edit fields from the container, or failing that from the parsed rule string, fills defaults,
 * then restores the radio states and row visibility. Listener callbacks update the fields or
 * visibility and rewrite the summary through formatRecurrence. getRRuleString builds the rule from
 * the live widget state, and getRecurrence bundles it with the raw selections so
 * onSaveInstanceState can keep them in the container.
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

import app.astro.DialogHelper;
import app.dialog.CountPickerDialogFragment;
import app.dialog.DatePickerFragment;
import agreement.RepeatDescriber;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.TzDateTime;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import com.google.ical.util.DTBuilder;

/**
 * 拡張月単位繰り返し
 */
public class MonthlyRecurrenceEditFragment extends AbstractRecurrenceEditFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DatePickerFragment.DatePickerListener, CountPickerDialogFragment.OnCountSetListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = EventEditFragment.class.getSimpleName();


    /** 繰り返し間隔 **/
    private JOptionButton intervalButton;
    /**
     * Labels each interval choice with a month-count format string, using the Integer item (the
     * number of months) rather than its position.
     */
    class MonthlyIntervalAdapter extends IntegerAdapter {
        MonthlyIntervalAdapter(Context context, List<Integer> objects) {
            super(context, objects);
        }

        @Override
        public String formatItem(int number, Integer item) {
            return getContext().getResources().getString(R.string.format_interval_month, item);
        }
    }

    /* Viewの定義 */
    private RadioGroup groupByRadioGroup;
    private RadioButton byDayRadio;
    private RadioButton byWeekRadio;
    private TableRow rowEnd;
    private JTextView beginText;
    private RadioGroup endRadioGroup;
    private RadioButton noEndRadio;
    private RadioButton hasEndRadio;
    private TableRow rowEndDesc;
    private RadioGroup endDescRadioGroup;
    private RadioButton endCountRadio;
    private RadioButton endUntilRadio;
    private TableRow rowEndCount;
    private JButton countButton;
    private TableRow rowEndUntil;
    private JButton untilButton;
    /**
     * Holds a list position while onCreateView resolves the initial selection, then the chosen
     * interval value itself (from the initializer block or from onItemSelected).
     */
    private Integer intervalIndex;
    private Integer endCount;
    private ViewTime untilTime;

    /**
     * デフォルトの終了年月日
     */
    private ViewTime defaultUntilTime() {
        int count = defaultCount();
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based while ViewTime months are 1-based, hence the minus one here
        // and the plus one when reading the result back.
        cal.set(viewTime.year, viewTime.month-1, viewTime.day);
        // Moves forward one month per default occurrence after the first, so the default until date matches the
        // last of defaultCount monthly repeats. Calendar.add clamps the day, so Jan 31 plus one
        // month gives the last day of February.
        cal.add(Calendar.MONTH, (count - 1) * 1);
        return new ViewTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * インスタンスを生成
     */
    public static MonthlyRecurrenceEditFragment newInstance(Fragment targetFragment, int targetRequestCode, String rrule, ViewTime beginTime, RRuleContainer rRuleContainer) {
        // The begin time, rule string and container travel in the argument bundle that
        // onCreateView reads when there is no saved state.
        Bundle args = createArguments(rrule, beginTime, rRuleContainer);

        MonthlyRecurrenceEditFragment f = new MonthlyRecurrenceEditFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * 繰り返しのラジオボタンを復元する
     */
    private void restoreRadioStates(Integer groupById, Integer endById, Integer endDescById) {
        // A -1 sentinel from onCreateView, meaning nothing was known, lands in the default
        // branches: by day of month, and no end.
        switch(groupById) {
            case R.id.by_day:
                byDayRadio.setChecked(true);
                break;
            case R.id.by_week:
                byWeekRadio.setChecked(true);
                break;
            default:
                byDayRadio.setChecked(true);
                break;
        }
        switch(endDescById) {
            case R.id.end_count:
                endCountRadio.setChecked(true);
                break;
            case R.id.end_until:
                endUntilRadio.setChecked(true);
                break;
            case R.id.no_end:
                noEndRadio.setChecked(true);
            default:
                endCountRadio.setChecked(true);
                break;
        }
        switch(endById) {
            case R.id.has_end:
                hasEndRadio.setChecked(true);
                break;
            case R.id.no_end:
                noEndRadio.setChecked(true);
            default:
                noEndRadio.setChecked(true);
                break;
        }
        // The summary is refreshed after the checks change because the listeners may not see every
        // change.
        textView.setText(formatRecurrence());
    }

    /**
     * 繰り返し終了表示を更新する
     */
    private void updateEndVisibility(int endById) {
        // 終わりの項目
        if(endById != R.id.has_end) {
            // 無し
            rowEndDesc.setVisibility(View.GONE);
            rowEndCount.setVisibility(View.GONE);
            rowEndUntil.setVisibility(View.GONE);
        } else {
            // あり
            rowEndDesc.setVisibility(View.VISIBLE);
            // Only the row matching the checked end kind (count or until date) is shown, and only
            // while an end is enabled at all.
            rowEndCount.setVisibility(endCountRadio.isChecked() ? View.VISIBLE : View.GONE);
            rowEndUntil.setVisibility(endUntilRadio.isChecked() ? View.VISIBLE : View.GONE);
        }
        textView.setText(formatRecurrence());
    }

    /**
     * 繰り返し終了回数の非表示・表示を更新する
     */
    private void updateEndCountVisibility() {
        rowEndCount.setVisibility(endCountRadio.isChecked() ? View.VISIBLE : View.GONE);
        rowEndUntil.setVisibility(endUntilRadio.isChecked() ? View.VISIBLE : View.GONE);
        textView.setText(formatRecurrence());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones onCreateView reads, so a recreated fragment resumes with the
        // same begin date and rule.
        if(viewTime != null)   outState.putParcelable("arg_begin", viewTime);
        if(rrule != null)      outState.putString("arg_rrule", rrule);

        if(rRuleContainer == null) rRuleContainer = new RRuleContainer();
        // The current form is captured as a ViewRecurrence so the container branch of onCreateView
        // can restore the exact radio choices.
        rRuleContainer.monthly = getRecurrence();
        outState.putParcelable(ARG_RRULE_CONTAINER, rRuleContainer);
    }

    @Override
    public String getRRuleString() {
        RRule rule = new RRule();
        rule.setFreq(Frequency.MONTHLY);

        // Interval
        if(intervalIndex != null && intervalIndex > 1) {
            // An interval of 1 is left out because 1 is the RRULE default; intervalIndex holds the
            // month count here, not a position.
            rule.setInterval(intervalIndex);
        }
        // By
        switch(groupByRadioGroup.getCheckedRadioButtonId()) {
            case R.id.by_day:
                int day = viewTime.day;
                int[] byMonthDays = null;
                if(day <= 28) {
                    // By DayOfMonth (Every 29-31th is invalid.)
                    byMonthDays = new int[]{day};
                } else if(28 < day) {
                    // -1日で帳尻を合わせる
                    int dayCount = day-28+1;
                    // For a begin day of 30 this gives BYMONTHDAY 28,29,30 with BYSETPOS -1, which
                    // picks the last of those days that exists: the 28th in a 28-day February and
                    // the 30th in April.
                    byMonthDays = new int[dayCount];
                    for(int i=0; i<dayCount; i++) {
                        byMonthDays[i] = 28+i;
                    }
                    // 月の最後の日を追加する
                    int[] byDayList = new int[]{-1};
                    rule.setBySetPos(byDayList);
                }
                rule.setByMonthDay(byMonthDays);
                break;
            case R.id.by_week:
            {
                // By WeekOfMonth
                // [何番目][曜日]
                List<WeekdayNum> byDays = new ArrayList<WeekdayNum>();
                Calendar cal = Calendar.getInstance();
                cal.set(viewTime.year, viewTime.month-1, viewTime.day);
                DTBuilder dateTime = new DTBuilder(viewTime.year, viewTime.month, viewTime.day);
                // DAY_OF_WEEK_IN_MONTH counts same weekdays from the start of the month, so a
                // begin date that is the third Tuesday yields a third-Tuesday entry;
                // Weekday.valueOf takes the weekday from the DTBuilder date.
                byDays.add(new WeekdayNum(cal.get(Calendar.DAY_OF_WEEK_IN_MONTH), Weekday.valueOf(dateTime.toDate())));
                rule.setByDay(byDays);
            	break;
            }
            default:
                break;
        }
        // ends
        if(endRadioGroup.getCheckedRadioButtonId() == R.id.has_end) {
            int endDescById = endDescRadioGroup.getCheckedRadioButtonId();
            switch(endDescById) {
            case R.id.end_count:
                // endCount is never null here after onCreateView, since it falls back to
                // defaultCount.
                rule.setCount(endCount);
                break;
            case R.id.end_until:
                // DTBuilder takes a 1-based month, unlike Calendar, so the month is passed without
                // adjustment.
                DTBuilder dateTime = new DTBuilder(untilTime.year, untilTime.month, untilTime.day);
                rule.setUntil(dateTime.toDate());
                break;
            }
        }

        // The string returned is whatever RepeatDescriber produces for the assembled rule, and
        // getRecurrence and onSaveInstanceState pass it on.
        return RepeatDescriber.describeRule(rule);
    }

    @Override
    public ViewRecurrence getRecurrence() {
        // Besides the rule string, the raw widget choices are stored so a restore does not have to
        // infer them back from the rule.
        ViewRecurrence vrec = new ViewRecurrence(getRRuleString());
        vrec.until = untilTime;
        vrec.count = endCount;
        vrec.interval = (Integer)intervalButton.getSelectedItem();
        vrec.endCheck = endRadioGroup.getCheckedRadioButtonId();
        vrec.endDescCheck = endDescRadioGroup.getCheckedRadioButtonId();
        vrec.byCheck = groupByRadioGroup.getCheckedRadioButtonId();
        return vrec;
    }

    @Override
    public void onCountSet(int count) {
        // 数値入力の決定イベント
        endCount = count;
        // The button shows the stored count; formatRecurrence then reflects it in the summary.
        countButton.setText(String.valueOf(endCount));
        // メインテキストの更新
        textView.setText(formatRecurrence());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each group needs different follow-up: the grouping only changes the summary, while the
        // end groups also toggle which rows are visible.
        if(group == groupByRadioGroup) {
            // メインテキストの更新
            textView.setText(formatRecurrence());
        } else if(group == endRadioGroup) {
            // メインテキストの更新
            updateEndVisibility(checkedId);
        } else if(group == endDescRadioGroup) {
            // メインテキストの更新
            updateEndCountVisibility();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == countButton) {
            // The count picker opens with the current count and defaultCount, and reports back
            // through onCountSet.
            DialogHelper.showDialogWithTarget(
                    this,
                    CountPickerDialogFragment.newInstance(this,
                            R.id.count,
                            getString(R.string.repeat_select_number),
                            endCount,
                            defaultCount()), "pick_number", 1);
        } else if(v == untilButton) {
            // The date picker starts at the current until date and reports back through
            // onDateSelected with id R.id.until.
            DialogHelper.showDialogWithTarget(this, DatePickerFragment.newDatePickerFragment(this, R.id.until, getString(R.string.date_setting), untilTime.year, untilTime.month, untilTime.day), "pick_date", 1);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the selected Integer value, not the position, which is what getRRuleString
            // expects.
            intervalIndex = (Integer) parent.getItemAtPosition(position);

            // rruleの生成
            textView.setText(formatRecurrence());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Viewを取得 */
        View view = inflater.inflate(R.layout.fragment_recurrence_monthly_edit, container, false);
        Bundle args = getArguments();

        intervalButton = (JOptionButton) view.findViewById(R.id.interval);
        groupByRadioGroup = (RadioGroup) view.findViewById(R.id.group_by);
        byDayRadio = (RadioButton) view.findViewById(R.id.by_day);
        byWeekRadio = (RadioButton) view.findViewById(R.id.by_week);
        rowEnd = (TableRow) view.findViewById(R.id.row_end);
        beginText = (JTextView) view.findViewById(R.id.begin);
        endRadioGroup = (RadioGroup) view.findViewById(R.id.group_end);
        noEndRadio = (RadioButton) view.findViewById(R.id.no_end);
        hasEndRadio = (RadioButton) view.findViewById(R.id.has_end);
        rowEndDesc = (TableRow) view.findViewById(R.id.row_end_desc);
        endDescRadioGroup = (RadioGroup) view.findViewById(R.id.group_end_desc);
        endCountRadio = (RadioButton) view.findViewById(R.id.end_count);
        endUntilRadio = (RadioButton) view.findViewById(R.id.end_until);
        rowEndCount = (TableRow) view.findViewById(R.id.row_end_count);
        countButton = (JButton) view.findViewById(R.id.count);
        rowEndUntil = (TableRow) view.findViewById(R.id.row_end_until);
        untilButton = (JButton) view.findViewById(R.id.until);
        textView = (JTextView) view.findViewById(R.id.summary);


        // ViewTimeの取得
        TzDateTime d = new TzDateTime();
        d.setNow();
        // The begin date defaults to today in the current zone, unless saved state or arguments
        // supply one.
        viewTime = new ViewTime(TzDateTime.getJulianDayWithOffset(d.getMillis(false), d.utcOffset), 0, d.zoneId);
        if(savedInstanceState != null) {
            // Saved state takes precedence over arguments, so a recreated fragment keeps its
            // edited values rather than the ones it was opened with.
            rrule = !savedInstanceState.containsKey("arg_rrule") ? null : savedInstanceState.getString("arg_rrule");
            if(savedInstanceState.containsKey("arg_begin")) {
                viewTime = savedInstanceState.getParcelable("arg_begin");
            }
            rRuleContainer = savedInstanceState.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer)savedInstanceState.getParcelable(ARG_RRULE_CONTAINER) : null;

        } else if(args != null) {
            rrule = !args.containsKey("arg_rrule") ? null : args.getString("arg_rrule");
            if(args.containsKey("arg_begin")) {
                viewTime = args.getParcelable("arg_begin");
            }
            rRuleContainer = args.containsKey(ARG_RRULE_CONTAINER) ? (RRuleContainer)args.getParcelable(ARG_RRULE_CONTAINER) : null;
        }

        // interval adapter
        List<Integer> intervalValues = new ArrayList<Integer>(ExifConfig.thirty);
        // Position p holds interval p+1, so a list position and an interval value differ by one.
        for(int i=0; i<ExifConfig.thirty; i++) {
            intervalValues.add(i+1);
        }
        intervalButton.setAdapter(new MonthlyIntervalAdapter(getContext(), intervalValues));

        // 編集用値の初期状態を設定
        int groupById = -1;
        int endById = -1;
        int endDescById = -1;
        try {
            if(rRuleContainer != null && rRuleContainer.monthly != null) {
                // リストア用のコンテナから情報を取り出す
                rRuleContainer.monthly.parseRule();
                untilTime = rRuleContainer.monthly.until;
                endCount = rRuleContainer.monthly.count;
                // A null or out-of-range stored interval gives -1, which the initializer block
                // below turns into the first entry.
                intervalIndex = intervalValues.indexOf(rRuleContainer.monthly.interval);
                groupById = rRuleContainer.monthly.byCheck != null ? rRuleContainer.monthly.byCheck : -1;
                endById = rRuleContainer.monthly.endCheck != null ? rRuleContainer.monthly.endCheck : -1;
                endDescById = (rRuleContainer.monthly.endDescCheck != null) ? rRuleContainer.monthly.endDescCheck : -1;
            } else {
                // 引数のRRULEを変換してわずかに残っている情報を取得する
                if(rrule != null) {
                    RRule r = new RRule(rrule);
                    // 終了指定が無い場合の初期値
                    endById = R.id.no_end;
                    endDescById = R.id.end_count;
                    // end
                    if(r.getUntil() != null) {
                        DateValue until = r.getUntil();
                        untilTime = new ViewTime();
                        untilTime.year = until.year();
                        untilTime.month = until.month();
                        untilTime.day = until.day();
                        endById = R.id.has_end;
                        endDescById = R.id.end_until;
                    } else if(0 < r.getCount()) {
                        endCount = r.getCount();
                        endById = R.id.has_end;
                    }
                    // group
                    if(r.getByDay() != null && !r.getByDay().isEmpty()) {
                        groupById = R.id.by_week;
                    } else if(r.getByMonthDay() != null && r.getByMonthDay().length <= 0) {
                        groupById = R.id.by_day;
                    }
                    // interval
                    intervalIndex = intervalValues.indexOf(r.getInterval());
                }
            }
        } catch (ParseException e) {
            // On a parse failure the fields keep what was set before the exception, and the
            // defaults below fill the rest.
            if(BuildConfigReader.DEBUG) Log.e(TAG, "Parse error on event recurrence.", e);
        }

        { // Init start field
            // until
            if(untilTime == null) untilTime = defaultUntilTime();
            // count
            if(endCount == null) endCount = defaultCount();
            // interval
            if(intervalIndex != null && intervalIndex >= 0) {
            	// The position is applied to the picker first, then swapped for the interval value
            	// it stands for.
            	intervalButton.setSelection(intervalIndex);
            	intervalIndex = intervalValues.get(intervalIndex);
            } else {
                // default is 0
                intervalButton.setSelection(0);
            }
        }

        // 各フィールドを初期化する
        beginText.setText(formatBeginDate(viewTime.year, viewTime.month, viewTime.day));
        // リスナーの登録、setCheckedの前に
        groupByRadioGroup.setOnCheckedChangeListener(this);
        endRadioGroup.setOnCheckedChangeListener(this);
        endDescRadioGroup.setOnCheckedChangeListener(this);
        countButton.setOnClickListener(this);
        untilButton.setOnClickListener(this);
        intervalButton.setOnItemSelectedListener(this);

        untilButton.setText(formatBeginDate(untilTime.year, untilTime.month, untilTime.day));
        countButton.setText(endCount.toString());
        // 編集用値からViewを復元する
        restoreRadioStates(groupById,endById, endDescById);
        // 終わりの項目
        updateEndVisibility(endById);
        // メインテキストの更新
        textView.setText(formatRecurrence());

        return view;
    }

    @Override
    public void onDateSelected(int id, int year, int month, int day) {
        if (id == R.id.until) {
            TzDateTime beginDate = new TzDateTime(viewTime.timezone);
            TzDateTime endDate = new TzDateTime(viewTime.timezone);
            beginDate.setDateTime(0, 0, 0, viewTime.day, viewTime.month - 1, viewTime.year);
            endDate.setDateTime(0, 0, 0, day, month - 1, year);
            // A chosen date before the begin date is ignored and the old until date stays; the
            // same date passes because the comparison is strict.
            if (beginDate.getMillis(false) > endDate.getMillis(false)) {
                // Invalid until date.
                return;
            }
            // 確定、再計算
            if(untilTime == null) untilTime = new ViewTime();
            untilTime.year = year;
            untilTime.month = month;
            untilTime.day = day;

            // untilButtonの書き換え
            untilButton.setText(formatBeginDate(untilTime.year, untilTime.month, untilTime.day));
            // メインテキストの更新
            textView.setText(formatRecurrence());
        }
    }

    /**
     * Used both as the initial count and as the base for defaultUntilTime, so the default until
     * date falls on the last of that many monthly repeats.
     */
    private Integer defaultCount() {
        return ExifConfig.thirdFive;
    }
}
