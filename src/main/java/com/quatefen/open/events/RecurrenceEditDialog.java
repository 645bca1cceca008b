/*
 * Hosts one recurrence editor at a time (yearly, monthly, weekly or daily) in a child container
 * under the tag tag_recurrence, chosen with four type buttons. State for each frequency lives in a
 * shared RRuleContainer. Before switching away, the shown editor's recurrence is stored in the
 * slot for its frequency, and each new editor is built from that container. onCreateView uses the
 * incoming rule once to pick the first editor, then drops the text, so later editors rely on the
 * container alone. OK sends the editor's rule string to the target fragment's RecurrenceCallback,
 * Clear sends null, and Cancel only dismisses.
 */
package com.quatefen.open.events;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import app.util.BuildConfigReader;
import app.util.TzDateTime;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class RecurrenceEditDialog extends BaseFragment implements View.OnClickListener {

    /**
     * ログ用TAG
     */
    private static final String TAG = EventEditFragment.class.getSimpleName();

    /**
     * Implemented by the target fragment. It receives the chosen rule text, or null when the rule
     * is cleared or no editor is shown.
     */
    public interface RecurrenceCallback {
        void onRuleSelected(String rruleText);
    }

    private JButton yearlyButton;
    private JButton monthlyButton;
    private JButton weeklyButton;
    private JButton dailyButton;
    private JButton okButton;
    private JButton clearButton;
    private JButton cancelButton;
    /**
     * Incoming rule text; it is used only while onCreateView picks the first editor and is set to
     * null afterwards.
     */
    private String rruleText;
    private ViewTime beginTime;
    private AbstractRecurrenceEditFragment.RRuleContainer recurrenceContainer;
    /**
     * Id of the last selected type button; selectRecurrenceType compares against it, so tapping
     * the same button again keeps the current editor.
     */
    private Integer prevButtonId;
    /**
     * The four type buttons used to move the selected highlight. onCreateView clears and refills
     * the list, so a recreated view does not keep buttons from the old view.
     */
    private List<JButton> typeButtons = new ArrayList<JButton>();

    /**
     * Reports null to the target, which must implement RecurrenceCallback or the cast fails, then
     * dismisses.
     */
    private void clearRule() {
        ((RecurrenceCallback)getTargetFragment()).onRuleSelected(null);
        onDismiss(getDialog());
    }

    /**
     * Sets the caller as the target fragment so the callback reaches it. The title resource, rule
     * text, begin time and container go into the arguments.
     */
    public static final RecurrenceEditDialog newInstance(Fragment fragment, ViewTime beginTime, String rrule, AbstractRecurrenceEditFragment.RRuleContainer container) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.recurrences__title);
        args.putString("arg_rrule", rrule);
        args.putParcelable("arg_begin", beginTime);
        args.putParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER, container);
        RecurrenceEditDialog eventEditFragment = new RecurrenceEditDialog();
        eventEditFragment.setTargetFragment(fragment, 0);
        eventEditFragment.setArguments(args);
        return eventEditFragment;
    }

    /**
     * Asks the editor found under the shared tag for its rule string. With no editor the target
     * gets null, the same as clearing.
     */
    private void applyRule() {
        String rrule = null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("tag_recurrence");
        if(fragment != null) {
            rrule = ((AbstractRecurrenceEditFragment)fragment).getRRuleString();
        }
        ((RecurrenceCallback)getTargetFragment()).onRuleSelected(rrule);
        onDismiss(getDialog());
    }

    /**
     * There are three cases. With no editor yet, one is created for v. An editor that fails the
     * isVisible() check is kept, and the highlight moves to the button of its type. Otherwise the
     * editor's current state is stored in the container slot for its frequency, and the editor is
     * replaced only if v differs from the last selected button.
     */
    private void selectRecurrenceType(View v) {
        // All editors share one tag, so at most one is found here and later replaced.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("tag_recurrence");
        // If v is not one of the four type buttons, fragment stays null and no editor is added.
        if(fragment == null) {
            if(v == yearlyButton) {
                fragment = YearlyRecurrenceEditFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
            } else if(v == monthlyButton) {
                fragment = MonthlyRecurrenceEditFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
            } else if(v == weeklyButton) {
                fragment = WeeklyRecurrenceEditFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
            } else if(v == dailyButton) {
                fragment = DailyRecurrenceFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
            }
        } else if(!fragment.isVisible()) {
            if(fragment instanceof YearlyRecurrenceEditFragment) {
                v = yearlyButton;
            } else if(fragment instanceof MonthlyRecurrenceEditFragment) {
                v = monthlyButton;
            } else if(fragment instanceof WeeklyRecurrenceEditFragment) {
                v = weeklyButton;
            } else if(fragment instanceof DailyRecurrenceFragment) {
                v = dailyButton;
            }
        } else {
            // The state is filed by the frequency of the shown editor's own rule, not by v.
            // Switching from daily to weekly therefore stores the daily slot before the weekly
            // editor is built from the container.
            ViewRecurrence viewRecurrence = ((AbstractRecurrenceEditFragment) fragment).getRecurrence();
            if(recurrenceContainer == null) {
                recurrenceContainer = new AbstractRecurrenceEditFragment.RRuleContainer();
            }
            if(viewRecurrence != null && viewRecurrence.rule != null) {
                try {
                    Frequency frequency = viewRecurrence.toRule().getFreq();
                    if(Frequency.YEARLY.equals(frequency)) {
                        recurrenceContainer.yearly = viewRecurrence;
                    } else if(Frequency.MONTHLY.equals(frequency)) {
                        recurrenceContainer.monthly = viewRecurrence;
                    } else if(Frequency.WEEKLY.equals(frequency)) {
                        recurrenceContainer.weekly = viewRecurrence;
                    } else if(Frequency.DAILY.equals(frequency)) {
                        recurrenceContainer.daily = viewRecurrence;
                    }
                } catch (ParseException e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Parse error on event recurrence.", e);
                    }
                }
            }

            // On the first call through this branch prevButtonId is still null, and a tap on the
            // current type matches it; in both cases no new editor is made.
            if(prevButtonId != null && !prevButtonId.equals(v.getId())) {
                if(v == yearlyButton) {
                    fragment = YearlyRecurrenceEditFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
                } else if(v == monthlyButton) {
                    fragment = MonthlyRecurrenceEditFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
                } else if(v == weeklyButton) {
                    fragment = WeeklyRecurrenceEditFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
                } else if(v == dailyButton) {
                    fragment = DailyRecurrenceFragment.newInstance(this, v.getId(), rruleText, beginTime, recurrenceContainer);
                } else {
                    fragment = null;
                }
            } else {
                fragment = null;
            }
        }

        // replace removes any editor under the tag. commit schedules the transaction to run later
        // on the main thread rather than at once.
        if(fragment != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.recurrence_container, fragment, "tag_recurrence").commit();

        }
        // Only the button for v ends up selected, including when v was reset to the type of the
        // kept editor.
        for(JButton _v : typeButtons) {
            _v.setSelected(v == _v);
        }
        prevButtonId = v.getId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(beginTime != null) {
            outState.putParcelable("arg_begin", beginTime);
        }
        if(recurrenceContainer != null) {
            outState.putParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER, recurrenceContainer);
        }
        if(prevButtonId != null) {
            outState.putInt("arg_prev_btn_id", prevButtonId);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == yearlyButton) {
            selectRecurrenceType(view);
        } else if(view == monthlyButton) {
            selectRecurrenceType(view);
        } else if(view == weeklyButton) {
            selectRecurrenceType(view);
        } else if(view == dailyButton) {
            selectRecurrenceType(view);
        } else if(view == okButton) {
            applyRule();
        } else if(view == clearButton) {
            clearRule();
        } else if(view == cancelButton) {
            cancelDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recurrence_edit, container, false);
        Bundle args = getArguments();
        this.yearlyButton = (JButton)view.findViewById(R.id.yearly);
        this.monthlyButton = (JButton)view.findViewById(R.id.monthly);
        this.weeklyButton = (JButton)view.findViewById(R.id.weekly);
        this.dailyButton = (JButton)view.findViewById(R.id.daily);
        this.okButton = (JButton)view.findViewById(R.id.ok);
        this.clearButton = (JButton)view.findViewById(R.id.clear);
        this.cancelButton = (JButton)view.findViewById(R.id.cancel);

        // The begin time defaults to today in the device zone; a saved or passed value replaces
        // it, with saved state winning over arguments.
        TzDateTime time = new TzDateTime();
        time.setNow();
        beginTime = new ViewTime(TzDateTime.getJulianDayWithOffset(time.getMillis(false), time.utcOffset), 0, time.zoneId);
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("arg_begin")) {
                beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            this.rruleText = !savedInstanceState.containsKey("arg_rrule") ? null : savedInstanceState.getString("arg_rrule");
            this.recurrenceContainer = !savedInstanceState.containsKey(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER) ? null : (AbstractRecurrenceEditFragment.RRuleContainer)savedInstanceState.getParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER);
        } else if(args != null) {
            if(args.containsKey("arg_begin")) {
                beginTime = args.getParcelable("arg_begin");
            }
            this.rruleText = !args.containsKey("arg_rrule") ? null : args.getString("arg_rrule");
            this.recurrenceContainer = !args.containsKey(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER) ? null : (AbstractRecurrenceEditFragment.RRuleContainer)args.getParcelable(AbstractRecurrenceEditFragment.ARG_RRULE_CONTAINER);
            this.prevButtonId = !args.containsKey("arg_prev_btn_id") ? null : args.getInt("arg_prev_btn_id");
        }
        this.yearlyButton.setOnClickListener(this);
        this.monthlyButton.setOnClickListener(this);
        this.weeklyButton.setOnClickListener(this);
        this.dailyButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // The list is cleared first so that only buttons from this view are kept.
        typeButtons.clear();
        typeButtons.add(yearlyButton);
        typeButtons.add(monthlyButton);
        typeButtons.add(weeklyButton);
        typeButtons.add(dailyButton);

        // An RRULE: prefix is added when missing before parsing, e.g. FREQ=DAILY becomes
        // RRULE:FREQ=DAILY. The frequency picks the first editor and, when a container exists,
        // refreshes that frequency's slot so the editor shows this rule.
        if(!TextUtils.isEmpty(this.rruleText)) {
            if(!this.rruleText.startsWith("RRULE:")) {
                this.rruleText = "RRULE:" + this.rruleText;
            }
            try {
                RRule rruleParse = new RRule(this.rruleText);
                if(Frequency.YEARLY.equals(rruleParse.getFreq())) {
                    if(recurrenceContainer != null) recurrenceContainer.yearly = new ViewRecurrence(this.rruleText);
                    selectRecurrenceType(yearlyButton);
                } else if(Frequency.MONTHLY.equals(rruleParse.getFreq())) {
                    if(recurrenceContainer != null) recurrenceContainer.monthly = new ViewRecurrence(this.rruleText);
                    selectRecurrenceType(monthlyButton);
                } else if(Frequency.WEEKLY.equals(rruleParse.getFreq())) {
                    if(recurrenceContainer != null) recurrenceContainer.weekly = new ViewRecurrence(this.rruleText);
                    selectRecurrenceType(weeklyButton);
                } else if(Frequency.DAILY.equals(rruleParse.getFreq())) {
                    if(recurrenceContainer != null) recurrenceContainer.daily = new ViewRecurrence(this.rruleText);
                    selectRecurrenceType(dailyButton);
                } else {
                    selectRecurrenceType(yearlyButton);
                }
            } catch(ParseException ex) {
                selectRecurrenceType(yearlyButton);
            }
        } else {
            selectRecurrenceType(yearlyButton);
        }
        // Cleared so that editors created on later switches start from the container rather than
        // this text.
        this.rruleText = null;

        return view;
    }

    /**
     * Dismisses without calling the target.
     */
    private void cancelDialog() {
        onDismiss(getDialog());
    }
}
