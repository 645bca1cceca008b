/*
 * Shows a settings panel, usually as a dialog, where the user picks the toolbar placement, the
 * side list mode and four show/hide toggles for the time view. On a fresh start the stored
 * preferences are read off the UI thread, cached in this fragment's fields and then pushed into
 * the views. After recreation the fields come back from the saved bundle instead. Each user change
 * is compared with the cached field, and only a real change is written to GeneralPreferences,
 * passed to a Listener and sent as an analytics event. The cached fields are what stop the
 * programmatic view updates after loading from being treated as user changes.
 */
package app.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agenda.refill.BaseTimeviewFragment;
import app.analytics.FlurryTracker;
import app.analytics.Position;
import app.analytics.QuickAction;
import app.analytics.ToggleState;
import app.analytics.ViewMode;
import app.astro.CalendarColors;
import app.base.BaseFragment;
import app.prefs.GeneralPreferences;
import app.theme.ThemeManager;
import app.util.CompareUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JRadioButton;
import types.Placement;

import java.lang.ref.WeakReference;

/**
 * The fragment registers itself as listener for both radio groups, all four check boxes and the
 * extra settings button, so every widget event goes through the callbacks below.
 */
public class TimeviewSettingFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = TimeviewSettingFragment.class.getSimpleName();

    private RadioGroup toolbarContainer;
    private JRadioButton toolbarTopButton;
    private JRadioButton toolbarBottomButton;
    private JRadioButton toolbarHideButton;
    private JCheckBox todayCheckBox;
    private JCheckBox todoCheckBox;
    private JCheckBox tomorrowCheckBox;
    private JCheckBox anewCheckBox;
    private RadioGroup sidelistContainer;
    private JRadioButton sidelistMonthButton;
    private JRadioButton sidelistDayButton;
    private JRadioButton sidelistCalendarButton;
    private JRadioButton sidelistHideButton;
    private JRadioButton sidelistFilterButton;
    private JButton settingsEtcButton;

    /**
     * Cached setting values, null until loaded or restored. They serve as the "previous value"
     * that the change callbacks compare against, so they must hold the current state before any
     * view is checked from code.
     */
    private Placement toolbarPosition;
    private Boolean showToday;
    private Boolean showTomorrow;
    private Boolean showAnew;
    private Boolean showTodo;
    private TimeviewRefillSetting refillSetting;

    /**
     * Maps a radio button id in the side list group to its mode. Any other id, including the -1
     * that RadioGroup reports when its selection is cleared, yields null.
     */
    private BaseTimeviewFragment.PageSelectMode toPageSelectMode(int id) {
        switch(id) {
            case R.id.sidelist_month:
                return BaseTimeviewFragment.PageSelectMode.MONTH;
            case R.id.sidelist_day:
                return BaseTimeviewFragment.PageSelectMode.DAY;
            case R.id.sidelist_hide:
                return BaseTimeviewFragment.PageSelectMode.NONE;
            case R.id.sidelist_calendar:
                return BaseTimeviewFragment.PageSelectMode.CALENDAR;
            case R.id.sidelist_filter:
                return BaseTimeviewFragment.PageSelectMode.FILTER;
            default:
                return null;
        }
    }

    /**
     * Same id-to-value mapping for the toolbar group. Unknown ids give null, which the change
     * handler treats as "remove the stored position".
     */
    private Placement toToolbarPosition(int id) {
        switch(id) {
            case R.id.toolbar_top:
                return Placement.TOP;
            case R.id.toolbar_bottom:
                return Placement.BOTTOM;
            case R.id.toolbar_hide:
                return Placement.HIDE;
            default:
                return null;
        }
    }

    // Reads the stored display settings off the UI thread, then applies them to the views.
    private void loadSettings() {
        // onPostExecute reaches the fragment only through this reference and applies nothing if it
        // has already been cleared.
        WeakReference<TimeviewSettingFragment> fragmentRef = new WeakReference<>(this);
        new AsyncTask<Void, Void, Void>() {
            // These fields shadow the fragment's fields on purpose. The background thread fills
            // only these copies, and the fragment's own fields are set later on the UI thread in
            // onPostExecute.
            private Placement toolbarPosition;
            private Boolean showToday;
            private Boolean showTomorrow;
            private Boolean showAnew;
            private Boolean showTodo;
            // Created up front so loadRefillSetting has an object to fill. The value handed on in
            // onPostExecute is therefore never null.
            private TimeviewRefillSetting refillSetting = new TimeviewRefillSetting();
            @Override
            protected Void doInBackground(Void... params) {
                toolbarPosition = Placement.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_toolbar_position"));
                showToday = GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_today", true);
                showTomorrow = GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_tomorrow", false);
                showAnew = GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_anew", false);
                showTodo = GeneralPreferences.getInstance().getBooleanDefault("display_setting_show_todo", false);
                GeneralPreferences.getInstance().loadRefillSetting(refillSetting);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                TimeviewSettingFragment fragment = fragmentRef.get();
                if(fragment == null) {
                    return;
                }
                // applySettings must run before the views are checked. Each setChecked/check call
                // below fires onCheckedChanged, and because the fields already equal the new
                // values, objectsEqual is true and nothing is written back, notified or tracked.
                fragment.applySettings(toolbarPosition, showToday, showTomorrow, showAnew, showTodo, refillSetting);
                fragment.checkToolbarPosition(toolbarPosition);
                fragment.setTodayChecked(showToday);
                fragment.setTomorrowChecked(showTomorrow);
                fragment.setAnewChecked(showAnew);
                fragment.setTodoChecked(showTodo);
                fragment.checkSidelistMode(refillSetting);
            }
        }.execute();
    }

    /**
     * Builds the fragment with the title string resource and the caller's request code in its
     * arguments. The target fragment is recorded so the change callbacks can notify it when it
     * implements Listener.
     */
    public static TimeviewSettingFragment newInstance(Fragment target, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.setting);
        bundle.putInt("request_code", requestCode);

        TimeviewSettingFragment fragment = new TimeviewSettingFragment();
        fragment.setArguments(bundle);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * Replaces all cached values at once with the loaded ones, keeping the same refillSetting
     * instance that the sidelist handler later edits in place.
     */
    private void applySettings(Placement position, Boolean showToday, Boolean showTomorrow, Boolean showAnew, Boolean showTodo, TimeviewRefillSetting refillSetting) {
        this.toolbarPosition = position;
        this.showToday = showToday;
        this.showTomorrow = showTomorrow;
        this.showAnew = showAnew;
        this.showTodo = showTodo;
        this.refillSetting = refillSetting;
    }

    /**
     * A null value unchecks the box, and a missing view is skipped. The same holds for the three
     * setters that follow.
     */
    private void setAnewChecked(Boolean show) {
        if(anewCheckBox != null) {
            anewCheckBox.setChecked(show != null && show);
        }
    }

    private void setTodayChecked(Boolean show) {
        if(todayCheckBox != null) {
            todayCheckBox.setChecked(show != null && show);
        }
    }

    private void setTodoChecked(Boolean show) {
        if(todoCheckBox != null) {
            todoCheckBox.setChecked(show != null && show);
        }
    }

    private void setTomorrowChecked(Boolean show) {
        if(tomorrowCheckBox != null) {
            tomorrowCheckBox.setChecked(show != null && show);
        }
    }

    /**
     * Turns the stored integer mode into the enum and checks the matching radio button. A null
     * setting, an unmapped mode or a missing group leaves the selection unchanged.
     */
    private void checkSidelistMode(TimeviewRefillSetting refillSetting) {
        BaseTimeviewFragment.PageSelectMode pageSelectMode = refillSetting == null ? null : BaseTimeviewFragment.PageSelectMode.valueOfSelf(refillSetting.pageSelectMode);
        if(sidelistContainer != null && pageSelectMode != null) {
            switch(pageSelectMode) {
                case MONTH:
                    sidelistContainer.check(R.id.sidelist_month);
                    break;
                case DAY:
                    sidelistContainer.check(R.id.sidelist_day);
                    break;
                case CALENDAR:
                    sidelistContainer.check(R.id.sidelist_calendar);
                    break;
                case FILTER:
                    sidelistContainer.check(R.id.sidelist_filter);
                    break;
                case NONE:
                    sidelistContainer.check(R.id.sidelist_hide);
                    break;
            }
        }
    }


    /**
     * Checks the toolbar radio button that matches the given placement when the group view exists.
     */
    private void checkToolbarPosition(Placement position) {
        if(toolbarContainer != null) {
            switch(position) {
                case TOP:
                    toolbarContainer.check(R.id.toolbar_top);
                    break;
                case BOTTOM:
                    toolbarContainer.check(R.id.toolbar_bottom);
                    break;
                case HIDE:
                    toolbarContainer.check(R.id.toolbar_hide);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the dim behind its dialog window is set to 0.2.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.dimAmount = 0.2f;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written. On restore in onCreateView a missing key becomes null again, so
        // "never set" survives recreation. The key names here must match the ones read there.
        if(toolbarPosition != null) {
            outState.putInt("arg_toolbar_position", toolbarPosition.value());
        }
        if(showToday != null) {
            outState.putBoolean("arg_show_today", showToday);
        }
        if(showTomorrow != null) {
            outState.putBoolean("arg_show_tomorrow", showTomorrow);
        }
        if(showAnew != null) {
            outState.putBoolean("arg_show_anew", showAnew);
        }
        if(showTodo != null) {
            outState.putBoolean("arg_show_todo", showTodo);
        }
        if(refillSetting != null) {
            outState.putParcelable("arg_timeview_refill_setting", refillSetting);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preferences are read only on a fresh start. After recreation the fields are restored
        // from the saved bundle in onCreateView instead.
        if(savedInstanceState == null) {
            loadSettings();
        }
        // The four border views are tinted with the theme's calendar border color only in dialog
        // mode.
        if(isShownAsDialog()) {
            CalendarColors calendarColors = ThemeManager.getInstance().getPalette();
            view.findViewById(R.id.border_left).setBackgroundColor(calendarColors.getCalendarBorderColor());
            view.findViewById(R.id.border_right).setBackgroundColor(calendarColors.getCalendarBorderColor());
            view.findViewById(R.id.border_top).setBackgroundColor(calendarColors.getCalendarBorderColor());
            view.findViewById(R.id.border_bottom).setBackgroundColor(calendarColors.getCalendarBorderColor());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A null button maps to -1, which matches no case, so the event is ignored. Each case
        // follows the same steps: skip if unchanged, cache, persist, notify, track.
        switch (buttonView == null ? -1 : buttonView.getId()) {
            case R.id.today:
                // objectsEqual compares the cached Boolean with the autoboxed new state. A null
                // cache (nothing loaded yet) therefore always counts as a change, e.g. null vs
                // true leads to a write.
                if(!CompareUtils.objectsEqual(showToday, isChecked)) {
                    showToday = isChecked;
                    GeneralPreferences.getInstance().putBooleanDefault("display_setting_show_today", isChecked);
                    // The listener is getTargetFragment() if it implements Listener, otherwise getActivity(). If neither
                    // does, the change is only persisted and tracked.
                    Fragment target = getTargetFragment();
                    FragmentActivity activity = getActivity();
                    if(target instanceof Listener) {
                        ((Listener)target).setShowToday(isChecked);
                    } else if(activity instanceof Listener) {
                        ((Listener)activity).setShowToday(isChecked);
                    }

                    // Sends one event with the toggled item and its new selected state as
                    // key/value pairs.
                    FlurryTracker.getInstance().sendEventWithKeyValues("leftsidelist_setting_button", new String[]{"operation", QuickAction.TODAY.value()}, new String[]{"selected", ToggleState.valueOfSelf(isChecked).value()});
                }
                break;
            case R.id.tomorrow:
                // Same steps as the today case, with the tomorrow preference key and callback.
                if(!CompareUtils.objectsEqual(showTomorrow, isChecked)) {
                    showTomorrow = isChecked;
                    GeneralPreferences.getInstance().putBooleanDefault("display_setting_show_tomorrow", isChecked);
                    Fragment target = getTargetFragment();
                    FragmentActivity activity = getActivity();
                    if(target instanceof Listener) {
                        ((Listener)target).setShowTomorrow(isChecked);
                    } else if(activity instanceof Listener) {
                        ((Listener)activity).setShowTomorrow(isChecked);
                    }

                    FlurryTracker.getInstance().sendEventWithKeyValues("leftsidelist_setting_button", new String[]{"operation", QuickAction.TOMORROW.value()}, new String[]{"selected", ToggleState.valueOfSelf(isChecked).value()});
                }
                break;
            case R.id.anew:
                // Same steps for the anew toggle. Its analytics operation is QuickAction.NEW.
                if(!CompareUtils.objectsEqual(showAnew, isChecked)) {
                    showAnew = isChecked;
                    GeneralPreferences.getInstance().putBooleanDefault("display_setting_show_anew", isChecked);
                    Fragment target = getTargetFragment();
                    FragmentActivity activity = getActivity();
                    if(target instanceof Listener) {
                        ((Listener)target).setShowAnew(isChecked);
                    } else if(activity instanceof Listener) {
                        ((Listener)activity).setShowAnew(isChecked);
                    }

                    FlurryTracker.getInstance().sendEventWithKeyValues("leftsidelist_setting_button", new String[]{"operation", QuickAction.NEW.value()}, new String[]{"selected", ToggleState.valueOfSelf(isChecked).value()});
                }
                break;

            case R.id.todo:
                if(!CompareUtils.objectsEqual(showTodo, isChecked)) {
                    showTodo = isChecked;
                    GeneralPreferences.getInstance().putBooleanDefault("display_setting_show_todo", isChecked);
                    Fragment target = getTargetFragment();
                    FragmentActivity activity = getActivity();
                    if(target instanceof Listener) {
                        ((Listener)target).setShowTodo(isChecked);
                    } else if(activity instanceof Listener) {
                        ((Listener)activity).setShowTodo(isChecked);
                    }

                    FlurryTracker.getInstance().sendEventWithKeyValues("leftsidelist_setting_button", new String[]{"operation", QuickAction.TODO.value()}, new String[]{"selected", ToggleState.valueOfSelf(isChecked).value()});
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(group == null ? -1 : group.getId()) {
            case R.id.toolbar_container:
                Placement position = toToolbarPosition(checkedId);
                // A change from a stored position to an unmapped id (position null) counts as a
                // change and removes the preference key rather than writing a value.
                if(!CompareUtils.objectsEqual(toolbarPosition, position)) {
                    toolbarPosition = position;
                    if(position == null) {
                        GeneralPreferences.getInstance().removeDefault("display_setting_toolbar_position");
                    } else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_toolbar_position", position.value());
                    }

                    Fragment target = getTargetFragment();
                    FragmentActivity activity = getActivity();
                    if(target instanceof Listener) {
                        ((Listener)target).setToolbarPosition(position);
                    } else if(activity instanceof Listener) {
                        ((Listener)activity).setToolbarPosition(position);
                    }

                    // For analytics only, a null position is reported as TOP. The stored
                    // preference and the listener still see null.
                    Position pos = Position.TOP;
                    switch(position == null ? Placement.TOP : position) {
                        case TOP:
                            pos = Position.TOP;
                            break;
                        case BOTTOM:
                            pos = Position.BOTTOM;
                            break;
                        case HIDE:
                            pos = Position.HIDE;
                            break;
                    }
                    FlurryTracker.getInstance().sendEventWithKeyValues("leftsidelist_setting_toolbar", new String[][]{{"operation", pos.value()}});
                }
                break;
            case R.id.sidelist_container:
                // The previous mode is derived from the cached refillSetting, not kept as its own
                // field, so the comparison always reflects what was last loaded or saved.
                BaseTimeviewFragment.PageSelectMode oldSelectMode = refillSetting == null ? null : BaseTimeviewFragment.PageSelectMode.valueOfSelf(refillSetting.pageSelectMode);
                BaseTimeviewFragment.PageSelectMode selectMode = toPageSelectMode(checkedId);
                if(!CompareUtils.objectsEqual(oldSelectMode, selectMode)) {
                    // Created here so a mode chosen before loading has finished still has an
                    // object to store into.
                    if(refillSetting == null) {
                        refillSetting = new TimeviewRefillSetting();
                    }
                    // The whole setting object is saved and passed on, not just the mode. The
                    // fragment's own instance goes to the listener.
                    refillSetting.pageSelectMode = selectMode != null ? selectMode.value() : null;
                    GeneralPreferences.getInstance().saveRefillSetting(refillSetting);

                    Fragment target = getTargetFragment();
                    FragmentActivity activity = getActivity();
                    if(target instanceof Listener) {
                        ((Listener)target).updateRefillSetting(refillSetting);
                    } else if(activity instanceof Listener) {
                        ((Listener)activity).updateRefillSetting(refillSetting);
                    }

                    ViewMode mode = ViewMode.MONTH;
                    // When the mode is null, the first declared PageSelectMode constant picks the
                    // analytics label, and ViewMode.MONTH is the starting value if no case
                    // matches.
                    switch(selectMode == null ? BaseTimeviewFragment.PageSelectMode.values()[0] : selectMode) {
                        case DAY:
                            mode = ViewMode.DAY;
                            break;
                        case CALENDAR:
                            mode = ViewMode.CALENDAR;
                            break;
                        case MONTH:
                            mode = ViewMode.MONTH;
                            break;
                        case NONE:
                            mode = ViewMode.HIDE;
                            break;
                        case FILTER:
                            mode = ViewMode.FILTER;
                            break;
                    }
                    FlurryTracker.getInstance().sendEventWithKeyValues("leftsidelist_setting_type", new String[][]{{"operation", mode.value()}});
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Adds no behavior of its own and leaves dialog creation to the base class.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onViewCreated, so the fields restored below are in place before that method
        // decides whether to load preferences.
        View view = inflater.inflate(R.layout.fragment_timeview_setting, container, false);

        getArguments();

        toolbarContainer = (RadioGroup) view.findViewById(R.id.toolbar_container);
        toolbarTopButton = (JRadioButton) view.findViewById(R.id.toolbar_top);
        toolbarBottomButton = (JRadioButton) view.findViewById(R.id.toolbar_bottom);
        toolbarHideButton = (JRadioButton) view.findViewById(R.id.toolbar_hide);
        todayCheckBox = (JCheckBox) view.findViewById(R.id.today);
        todoCheckBox = (JCheckBox) view.findViewById(R.id.todo);
        tomorrowCheckBox = (JCheckBox) view.findViewById(R.id.tomorrow);
        anewCheckBox = (JCheckBox) view.findViewById(R.id.anew);
        sidelistContainer = (RadioGroup) view.findViewById(R.id.sidelist_container);
        sidelistMonthButton = (JRadioButton) view.findViewById(R.id.sidelist_month);
        sidelistDayButton = (JRadioButton) view.findViewById(R.id.sidelist_day);
        sidelistCalendarButton = (JRadioButton) view.findViewById(R.id.sidelist_calendar);
        sidelistHideButton = (JRadioButton) view.findViewById(R.id.sidelist_hide);
        sidelistFilterButton = (JRadioButton) view.findViewById(R.id.sidelist_filter);
        settingsEtcButton = (JButton) view.findViewById(R.id.settings_etc);

        // Listeners are attached before any value is applied, so every later programmatic check
        // also goes through the change callbacks and depends on the cached fields to be ignored.
        toolbarContainer.setOnCheckedChangeListener(this);
        sidelistContainer.setOnCheckedChangeListener(this);
        todayCheckBox.setOnCheckedChangeListener(this);
        todoCheckBox.setOnCheckedChangeListener(this);
        tomorrowCheckBox.setOnCheckedChangeListener(this);
        anewCheckBox.setOnCheckedChangeListener(this);
        settingsEtcButton.setOnClickListener(this);
        // Each key is read only if present. An absent key leaves the field null, which mirrors
        // what onSaveInstanceState skipped writing.
        if(savedInstanceState != null) {
            toolbarPosition = !savedInstanceState.containsKey("arg_toolbar_position") ? null : Placement.valueOfSelf(savedInstanceState.getInt("arg_toolbar_position"));
            showToday = !savedInstanceState.containsKey("arg_show_today") ? null : savedInstanceState.getBoolean("arg_show_today");
            showTomorrow = !savedInstanceState.containsKey("arg_show_tomorrow") ? null : savedInstanceState.getBoolean("arg_show_tomorrow");
            showAnew = !savedInstanceState.containsKey("arg_show_anew") ? null : savedInstanceState.getBoolean("arg_show_anew");
            showTodo = !savedInstanceState.containsKey("arg_show_todo") ? null : savedInstanceState.getBoolean("arg_show_todo");
            refillSetting = !savedInstanceState.containsKey("arg_timeview_refill_setting") ? null : (TimeviewRefillSetting)savedInstanceState.getParcelable("arg_timeview_refill_setting");
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1 and is ignored. Only the extra settings button is handled.
        switch (view == null ? -1 : view.getId()) {
            case R.id.settings_etc:
                // The listener is getTargetFragment() if it implements Listener, otherwise getActivity(). dismiss() then runs
                // whether or not either one was notified.
                Fragment fragment = getTargetFragment();
                FragmentActivity activity = getActivity();
                if(fragment instanceof Listener) {
                    ((Listener)fragment).onSettingsEtcClicked();
                } else if(activity instanceof Listener) {
                    ((Listener)activity).onSettingsEtcClicked();
                }
                dismiss();

                // The analytics event is sent after dismiss(), in the same call.
                FlurryTracker.getInstance().sendEvent("button_leftsidelist_other");
                break;
        }
    }

    /**
     * Implemented by the target fragment or by the host activity to receive each setting change
     * right after it is persisted. The toolbar and sidelist callbacks can receive null when a
     * radio group reports an id with no mapping.
     */
    public interface Listener {
        void setToolbarPosition(Placement position);
        void setShowToday(Boolean showToday);
        void setShowTomorrow(Boolean showTomorrow);
        void setShowAnew(Boolean showNew);
        void setShowTodo(Boolean showTodo);
        void updateRefillSetting(TimeviewRefillSetting refillSetting);
        void onSettingsEtcClicked();
    }
}
