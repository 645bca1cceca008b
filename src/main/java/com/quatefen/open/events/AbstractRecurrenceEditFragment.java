/*
 * Base for fragments that edit an event's recurrence: subclasses supply the rule string and the
 * recurrence being edited, and the base turns them into readable text. formatRecurrence builds the
 * start date-time from viewTime in its time zone and passes it, with the parsed rule, to
 * RepeatDescriber; a rule that fails to parse yields null. RRuleContainer bundles the yearly,
 * monthly, weekly and daily recurrence values with the begin time and is parcelled in a fixed
 * field order. createArguments packs the rule, the begin time and the container into a Bundle for
 * creating a subclass instance.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import agreement.RepeatDescriber;
import app.astro.DateTimeUtil;
import app.base.BaseFragment2;

import app.util.BuildConfigReader;
import app.util.ParcelUtils;
import app.util.TzDateTime;

import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import java.text.ParseException;
import java.util.List;

import com.google.ical.values.RRule;

/**
 * 繰り返しの編集用Fragment実装クラス
 *
 */
public abstract class AbstractRecurrenceEditFragment extends BaseFragment2 {
    private static final String LOG_TAG = EventEditFragment.class.getSimpleName();

    /**
     * RECURRENCEパーツオブジェクトの格納先引数キー
     */
    public static String ARG_RRULE_CONTAINER = "arg_rrule_container";

    /**
     * スケジュールの繰り返し
     */
    protected RRuleContainer rRuleContainer;

    /**
     * スケジュールの開始時刻情報
     */
    protected ViewTime viewTime;

    /**
     * スケジュールの繰り返しルール文字列
     */
    protected String rrule;

    /**
     * 繰り返し要約TextView
     */
    protected JTextView textView;

    /**
     * Inner, non-static class, so its instances are created from a fragment instance and can reach
     * its fields.
     */
    protected abstract class IntegerAdapter extends TextArrayAdapter<Integer> {
        public IntegerAdapter(Context context, List<Integer> objects) {
            super(context, objects);
        }
    }

    /**
     * Subclasses return the recurrence value currently being edited.
     */
    public abstract ViewRecurrence getRecurrence();

    /**
     * Read by formatRecurrence on each call; a string RRule cannot parse makes formatRecurrence
     * return null.
     */
    public abstract String getRRuleString();

    protected String formatBeginDate(Integer year, Integer month, Integer day) {
        // If any part is missing, formatFullDateOf is given null instead of a date.
        if (year == null || month == null || day == null) {
            return DateTimeUtil.formatFullDateOf(getActivity(), null);

        // 指定日付
        } else {
            TzDateTime dateTime = new TzDateTime();
            // Time fields are zeroed, so the day is taken at midnight; month is lowered by one
            // first, so a given month 3 is passed to setDateTime as 2.
            dateTime.setDateTime(0, 0, 0, day, month-1, year);
            return DateTimeUtil.formatFullDateOf(getActivity(), dateTime);
        }
    }

    /**
     * getActivity() is dereferenced, so the fragment must be attached when this is called.
     */
    protected String formatRecurrence() {
        final TzDateTime dateTime = new TzDateTime(viewTime.timezone);
        if (viewTime.minutes != null) {
            // minutes counts from midnight: 570 gives minute 570 % 60 = 30 and hour 570 / 60 = 9,
            // that is 9:30; with no minutes the start is midnight.
            dateTime.setDateTime(0, viewTime.minutes % 60, viewTime.minutes / 60, viewTime.day, viewTime.month-1, viewTime.year);
        } else {
            dateTime.setDateTime(0, 0, 0, viewTime.day, viewTime.month-1, viewTime.year);
        }
        try {
            return RepeatDescriber.describeRepeat(getActivity().getApplicationContext(), new RRule(getRRuleString()), dateTime.getMillis(false), viewTime.timezone);
        } catch (ParseException e) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Parse error on event recurrence.", e);
            }
            return null;
        }
    }

    /**
     * 繰り返し設定用パーツオブジェクト
     */
    public static class RRuleContainer extends AbstractViewValue {
        /**
         * Start time; appended last in buildContent and parcelled last.
         */
        public ViewTime begin;
        /**
         * Each of the four recurrence fields and begin is dereferenced in buildContent and
         * toLogString, so all must be set before either is called.
         */
        public ViewRecurrence yearly;
        public ViewRecurrence monthly;
        public ViewRecurrence weekly;
        public ViewRecurrence daily;

        public RRuleContainer() {
        }

        /**
         * Concatenates the parts in yearly, monthly, weekly, daily, begin order, so equal content
         * needs each part in the same slot.
         */
        @Override
        protected StringBuilder buildContent() {
            return new StringBuilder()
                    .append(yearly.buildContent())
                    .append(monthly.buildContent())
                    .append(weekly.buildContent())
                    .append(daily.buildContent())
                    .append(begin.buildContent())
                    ;
        }

        @Override
        protected String toLogString() {
            StringBuilder logs = new StringBuilder();
            logs.append("rRuleYearly=[").append(yearly.toLogString()).append("],");
            logs.append("rRuleMonthly=[").append(monthly.toLogString()).append("],");
            logs.append("rRuleWeekly=[").append(weekly.toLogString()).append(",]");
            logs.append("rRuleDaily=[").append(daily.toLogString()).append(",]");
            logs.append("begin=").append(begin.toLogString());
            return logs.toString();
        }

        /* ---------------------------------------
         * Parcelable implementation
         * --------------------------------------- */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor's read order exactly; reordering one
         * side alone loads values into the wrong fields or fails the casts.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeParcelableDefault(dest, yearly);
            ParcelUtils.writeParcelableDefault(dest, monthly);
            ParcelUtils.writeParcelableDefault(dest, weekly);
            ParcelUtils.writeParcelableDefault(dest, daily);
            ParcelUtils.writeParcelableDefault(dest, begin);
        }

        /**
         * Reads back in the order writeToParcel wrote: the four recurrences, then begin.
         */
        private RRuleContainer(Parcel in) {
            yearly = (ViewRecurrence) ParcelUtils.readParcelable(in, ViewRecurrence.class.getClassLoader());
            monthly = (ViewRecurrence) ParcelUtils.readParcelable(in, ViewRecurrence.class.getClassLoader());
            weekly = (ViewRecurrence) ParcelUtils.readParcelable(in, ViewRecurrence.class.getClassLoader());
            daily = (ViewRecurrence) ParcelUtils.readParcelable(in, ViewRecurrence.class.getClassLoader());
            begin = (ViewTime) ParcelUtils.readParcelable(in, ViewTime.class.getClassLoader());
        }

        /**
         * Android uses this CREATOR to rebuild containers from a Parcel, for example when the
         * argument Bundle is restored.
         */
        public static final Parcelable.Creator<RRuleContainer> CREATOR = new Parcelable.Creator<RRuleContainer>() {
            @Override
            public RRuleContainer createFromParcel(Parcel in) {
                return new RRuleContainer(in);
            }

            @Override
            public RRuleContainer[] newArray(int size) {
                return new RRuleContainer[size];
            }
        };
    }

    /**
     * 指定の引数を含む、本クラスのインスタンス生成用Bundleオブジェクトを生成します。
     * @param rrule RRuleの文字列
     * @param begin intentに指定するViewTime情報
     * @param rRuleContainer rRuleContainer
     * @return 生成されたBundle情報
     */
    public static Bundle createArguments(String rrule, ViewTime begin, RRuleContainer rRuleContainer) {
        Bundle args = new Bundle();
        // Only the container key is exposed as a constant; code reading arg_rrule and arg_begin
        // must use these same literal strings.
        args.putString("arg_rrule", rrule);
        args.putParcelable("arg_begin", begin);
        args.putParcelable(ARG_RRULE_CONTAINER, rRuleContainer);
        return args;
    }
}
