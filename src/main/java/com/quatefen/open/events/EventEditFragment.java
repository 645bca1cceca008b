/*
 * Runs the form that creates or edits one schedule or task entry and writes the result to storage.
 * The form's state lives in fields: beginTime, endTime, useEnd, useTerm, icon, mark, color,
 * recurrence, reminders and the calendar tag lists. The state is loaded from the fragment
 * arguments or from saved instance state in onCreateView, or taken from an event through
 * updateEvent and setEvent. Each picker dialog calls back into a listener method here; that method
 * changes the fields, redraws the matching buttons and then calls updateCalendarView to reset row
 * visibility and enabled states. On create or edit, validate and saveEvent both run buildEvent to
 * turn the fields and widgets into a ViewEvent, and saveEvent then persists it in an AsyncTask and
 * finishes the activity.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.dialog.CalendarSelectDialogFragment;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JIconMarkButton;
import com.quatefen.sdk_ui.widget.JTextView;

import access.permission.CalendarPermission;
import agreement.AppUtils;
import agreement.DefaultCalendarHelper;
import agreement.PermissionUtils;
import agreement.PresetIconRegistry;
import agreement.RepeatDescriber;
import agreement.Transform;
import app.base.BaseFragment;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.ExifConfig;
import app.util.StringUtils;
import app.util.TzDateTime;
import db.CalendarSystem;
import db.EntryType;
import app.dialog.AddEventItemFragment;
import app.dialog.ColorSelectDialog;
import app.dialog.DatePickerFragment;
import app.dialog.EventStyleDialogFragment;
import app.dialog.IconSelectFragment;
import app.dialog.InputHistoryDialog;
import app.dialog.MarkEditFragment;
import app.dialog.PhotoPickerFragment;
import app.dialog.ReminderEditFragment;
import app.dialog.TagListFragment;
import app.dialog.TimePickerDialogFragment;
import app.dialog.TimezoneSelectFragment;
import app.eventlist.EventListManager;
import com.fasterxml.jackson.core.type.TypeReference;
import calendar.model.EventKind;
import calendar.model.EventSource;
import app.prefs.GeneralPreferences;
import app.calendar.query.CalendarQuery;
import app.calendar.query.EventPersistence;
import app.calendar.query.HistoryRepository;
import app.recurrence.RecurrenceSet;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;
import types.TextField;
import app.astro.DialogHelper;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class implements one listener interface for each dialog it opens, so every dialog reports
 * back by calling a method on this fragment. The dialogs get the fragment itself through
 * EventEditFragment.this. Every widget field is assigned in onCreateView, and most handlers use
 * the widgets without a null check, so those handlers only work once the view exists.
 */
public class EventEditFragment extends EventEditBaseFragment
                                implements View.OnClickListener, View.OnKeyListener
        , TimePickerDialogFragment.TimeEditListener, DatePickerFragment.DatePickerListener
        , TimezoneSelectFragment.OnTimezoneSelectListener
        , CalendarSelectDialogFragment.OnGoogleCalendarSelectListener
        , MarkEditFragment.OnMarkEditListener, IconSelectFragment.OnIconSelectListener
        , IconSelectFragment.IconSourceOptions
        , EventStyleDialogFragment.BackPressListener
        , InputHistoryDialog.OnInputHistoryLocationListener, InputHistoryDialog.OnInputHistoryTitleListener
        , ReminderEditFragment.ReminderListener
        , RecurrenceEditDialog.RecurrenceCallback
        , AddEventItemFragment.TimezoneListener
        , ColorSelectDialog.OnColorSelectedListener
        , JEditText.DropDownClickListener
        , BaseFragment.ActivityListener
{
    /**
     * Tag for the Log.e calls, which only run when BuildConfigReader.debug is set.
     */
    private static final String logTag = EventEditFragment.class.getSimpleName();

    /**
     * Packs the arguments for a form tied to a calendar id. eventKind.value() is called
     * unconditionally, so eventKind must not be null. The mode filter is stored only when modeInfo
     * is given and reports hasFilter for it. Without modeInfo, neither mode key is written, and
     * onCreate then reads null for both.
     */
    public static EventEditFragment newInstanceForCalendar(CalendarId calendarId, EventKind eventKind, ViewEvent baseEvent, ModeInfo modeInfo, ModeInfo.ModeFilter modeFilter, boolean ignoreCalendarFilterByMode) {
        Bundle args = new Bundle();
        args.putParcelable("calendar_id", calendarId);
        args.putString("arg_event_kind", eventKind.value());
        // The base event is optional. When it is present, onCreateView hands it to updateEvent to
        // fill the form.
        if (baseEvent != null) {
            args.putParcelable("arg_event_base", baseEvent);
        }
        if (modeInfo != null) {
            args.putParcelable("mode_info", modeInfo);
            if (modeInfo.hasFilter(modeFilter)) {
                args.putParcelable("mode_filter", modeFilter);
            }
        }
        args.putBoolean("ignore_calendar_filter_by_mode", ignoreCalendarFilterByMode);

        EventEditFragment fragment = new EventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Packs the arguments for a form opened from a date. putLong takes a primitive long, so a null
     * calendarId would throw a NullPointerException while it is unboxed. No event kind is stored
     * here, so the kind comes from the base event in updateEvent, or stays null and falls back to
     * SCHEDULE through getEventController.
     */
    public static EventEditFragment newInstanceForDate(Long calendarId, Long syntheticDate, ViewEvent baseEvent, ModeInfo modeInfo, ModeInfo.ModeFilter modeFilter, boolean ignoreCalendarFilterByMode) {
        Bundle args = new Bundle();
        args.putLong("id", calendarId);
        // selected_date holds milliseconds; applyDateShift and saveEvent pass it to
        // TzDateTime.setMillis. Leaving it out keeps selectedDate null, which turns applyDateShift
        // into a no-op.
        if (syntheticDate != null) {
            args.putLong("selected_date", syntheticDate);
        }
        if (baseEvent != null) {
            args.putParcelable("arg_event_base", baseEvent);
        }
        if (modeInfo != null) {
            args.putParcelable("mode_info", modeInfo);
            if (modeInfo.hasFilter(modeFilter)) {
                args.putParcelable("mode_filter", modeFilter);
            }
        }
        args.putBoolean("ignore_calendar_filter_by_mode", ignoreCalendarFilterByMode);

        EventEditFragment fragment = new EventEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Request code for the storage permission request made from the photo button;
     * onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_PERMISSIONS = 42;

    /**
     * Read from the arguments in onCreate. They limit the calendar picker and can hide the photo
     * button in updateCalendarView.
     */
    private ModeInfo modeInfo;
    private ModeInfo.ModeFilter modeFilter;

    /**
     * Null means SCHEDULE wherever getEventController is used. buildEvent and some checks read the
     * field directly.
     */
    private EventKind eventKind;
    private Long selectedDate;
    /**
     * For a task in term mode, beginTime holds the term; the term buttons and the term callbacks
     * all read and write beginTime. endTime is only used for the begin/end rows.
     */
    private ViewTime beginTime;
    private ViewTime endTime;
    /**
     * useEnd controls whether buildEvent keeps the end for schedules. useTerm controls whether a
     * task keeps a date at all. Both are kept in step with useEndCheck and useTermCheck.
     */
    private boolean useEnd;
    private boolean useTerm;
    /**
     * When true, the calendar picker ignores the mode filter even if one is present.
     */
    private boolean ignoreCalendarFilterByMode;

    /**
     * Containers and table rows that updateCalendarView shows or hides for each event kind.
     * timezoneContainer is always rebound through bindCalendarRow.
     */
    private LinearLayout timezoneContainer;
    private LinearLayout tagsContainer;
    private LinearLayout contentsContainer;
    private JTextView calendarName;
    private JButton calendarSelectButton;
    private TableRow trBegin;
    private TableRow trEnd;
    private TableRow trTerm;
    private TableRow trRepeat;
    private TableRow trStatus;
    private TableRow trLocation;
    private TableRow trOther;
    private TableRow trOther2;
    private JIconMarkButton iconButton;

    private JEditText titleEdit;

    private JButton beginDateButton;
    private JButton beginTimeButton;

    private JCheckBox useEndCheck;
    private JButton endDateButton;
    private JButton endTimeButton;

    private JCheckBox useTermCheck;
    private JButton termDateButton;
    private JButton termTimeButton;

    private JCheckBox repeatYearlyCheck;
    private JCheckBox repeatMonthlyCheck;
    private JTextView repeatRuleText;
    private JButton repeatDetailButton;

    private JCheckBox importantCheck;
    private JCheckBox holidayCheck;
    private JCheckBox completedCheck;
    private JCheckBox countdownCheck;
    private JCheckBox notifyTenAgoCheck;
    private JCheckBox notifyCheck;
    private JButton notifyDetailButton;

    private JButton textColorButton;
    private JEditText locationEdit;

    private JEditText contentEdit;
    private JButton createButton;
    private JButton editButton;

    private JButton tagButton;
    private JButton photoButton;

    private JButton addButton;
    private JTextView headerTitleText;
    private JButton timezoneSelectButton;

    /**
     * The event the form was opened with. It is kept across recreation and passed to
     * EventListManager.notifyCreated after a new event is saved.
     */
    private ViewEvent baseEvent;
    /**
     * icon and mark are mutually exclusive: every icon or mark callback sets one and clears the
     * other.
     */
    private EventIcon icon;
    private EventMark mark;
    /**
     * A clone of the loaded event's decoration. buildEvent uses it as the starting decoration when
     * the event being built has none of its own.
     */
    private ViewEvent.Decoration decoration;

    /**
     * Palette color name set through applyColor. Empty or null means the theme's title color.
     */
    private String color;
    /**
     * RRULE text. Empty or null means the event does not repeat. The repeat checkboxes, the detail
     * dialog and the date callbacks all rewrite it.
     */
    private String recurrence;
    /**
     * The calendar's tags as first loaded. saveEvent compares this list with calendarTags and
     * writes the calendar's tag list only when the two differ.
     */
    private final ArrayList<String> originalCalendarTags = new ArrayList<>();
    private final ArrayList<String> calendarTags = new ArrayList<>();
    /**
     * Reminders being edited. The ten-minute checkbox and the reminder dialog both change this
     * list, and updateReminderChecks redraws the two notify checkboxes from it.
     */
    private final ArrayList<ViewReminder> reminders = new ArrayList<>();

    public static EventEditFragment newCalendarInstance(CalendarId calendarId, EventKind eventKind, ViewEvent baseEvent) {
        return newInstanceForCalendar(calendarId, eventKind, baseEvent, null, null, false);
    }

    public static EventEditFragment newDateInstance(Long calendarId, Long syntheticDate, ViewEvent baseEvent) {
        return newInstanceForDate(calendarId, syntheticDate, baseEvent, null, null, false);
    }

    /**
     * True only when a calendar is set and its getProvider() returns null; with no calendar it
     * returns false.
     */
    @Override
    public boolean isProductEnabled() {
        ViewCalendar calendar = getCalendar();
        if (null == calendar) {
            return false;
        } else {
            return calendar.getProvider() == null;
        }
    }

    @Override
    public boolean isPresetEnabled() {
        return true;
    }

    @Override
    protected LinearLayout getMainContainer() {
        return contentsContainer;
    }

    @Override
    protected LinearLayout getSubContainer() {
        return tagsContainer;
    }

    /**
     * Falls back to SCHEDULE so callers never get a null kind.
     */
    @Override
    public EventKind getEventController() {
        return eventKind == null ? EventKind.SCHEDULE : eventKind;
    }

    /**
     * Returns the live list rather than a copy. TagListFragment receives it in onClick and may
     * change the same list the save step compares.
     */
    public ArrayList<String> getCalendarTags() {
        return calendarTags;
    }

    /**
     * Assembles the event that would be saved from the form fields and widgets. It starts from a
     * clone of the current event, or from a new one, so any field not set here keeps its loaded
     * value. Times are resolved first, then text, flags, decoration, recurrence, reminders, tags,
     * contents and the extension JSON. validate, saveEvent and onGoogleCalendarSelected all call
     * it.
     */
    @Override
    protected ViewEvent buildEvent() {
        ViewCalendar viewCalendar = getCalendar();
        ViewEvent event = getEvent();
        event = event == null ? new ViewEvent() : event.clone();

        EventKind eventKind = getEventController();
        String beginTimezone = null;
        TzDateTime beginTzTime = null;
        // A begin or end is only considered once its date is set. The end's zone lookup also
        // receives the begin zone as an extra candidate.
        if (null != beginTime && beginTime.isDateSet()) {
            beginTimezone = pickAvailableName(viewCalendar, beginTime.timezone);
            beginTzTime = new TzDateTime(beginTimezone);
        }
        String endTimezone = null;
        TzDateTime endTzTime = null;
        if (null != endTime && endTime.isDateSet()) {
            endTimezone = pickAvailableName(viewCalendar, endTime.timezone, beginTimezone);
            endTzTime = new TzDateTime(endTimezone);
        }

        // A task keeps only its begin (the term) when useTerm is set, and drops both times
        // otherwise, which leaves it undated. A schedule drops its end when useEnd is off. Any
        // other kind keeps whatever was resolved above.
        if (EventKind.TASK.equals(eventKind)) {
            if (useTerm) {
                endTzTime = null;
            } else {
                beginTzTime = null;
                endTzTime = null;
            }
        }
        if (EventKind.SCHEDULE.equals(eventKind)) {
            if (!useEnd) {
                endTzTime = null;
            }
        }

        // ViewTime months are one-based and TzDateTime months zero-based, hence month - 1; March
        // is stored as 3 and passed as 2. When both times exist, both are resolved with the begin
        // zone argument, while a lone end uses its own zone.
        Integer beginTimeVal = null;
        Integer endTimeVal = null;
        if (null != beginTzTime && null != endTzTime) {
            beginTimeVal = DateTimeUtils.resolveDate(beginTime.year, beginTime.month - 1, beginTime.day,
                    beginTime.minutes, beginTimezone, beginTzTime);
            endTimeVal = DateTimeUtils.resolveDate(endTime.year, endTime.month - 1, endTime.day,
                    endTime.minutes, beginTimezone, endTzTime);
        } else if (null != beginTzTime) {
            beginTimeVal = DateTimeUtils.resolveDate(beginTime.year, beginTime.month - 1, beginTime.day,
                    beginTime.minutes, beginTimezone,  beginTzTime);
        } else if (null != endTzTime) {
            endTimeVal = DateTimeUtils.resolveDate(endTime.year, endTime.month - 1, endTime.day,
                    endTime.minutes, endTimezone,  endTzTime);
        }

        CalendarId calendarId = getCalendarId();
        event.eventId = getEventId();
        // Stays null unless the calendar id reports hasId.
        event.calendarId = calendarId != null && calendarId.hasId() ? calendarId.number : null;
        event.kind = eventKind.value();
        event.beginDay = beginTimeVal;
        // Minutes and zone are only copied for a side whose TzDateTime survived the kind rules
        // above. A task without a term therefore saves no begin minutes or zone even though
        // beginTime still holds them.
        event.beginMin = null != beginTzTime && null != beginTime ? beginTime.minutes : null;
        event.beginTz = null != beginTzTime && null != beginTime ? beginTimezone : null;
        event.endDay = endTimeVal;
        event.endMin = null != endTzTime && null != endTime ? endTime.minutes : null;
        event.endTz = null != endTzTime && null != endTime ? endTimezone : null;

        event.title = null != titleEdit ? titleEdit.getText().toString() : null;
        event.important = null != importantCheck ? importantCheck.isChecked() : false;
        // Defaults are filled only when the value is empty, so an existing event keeps its
        // calendar system and source type.
        if (TextUtils.isEmpty(event.calendarScale)) {
            event.calendarScale = CalendarSystem.GREGORIAN.value();
        }
        if (TextUtils.isEmpty(event.type)) {
            event.type = EventSource.QUATEFEN_EVENTS.value();
        }
        event.location = null != locationEdit ? locationEdit.getText().toString() : null;
        event.summary = null != contentEdit ? contentEdit.getText().toString() : null;
        event.holiday = null != holidayCheck ? holidayCheck.isChecked() : false;
        event.complete = null != completedCheck ? completedCheck.isChecked() : false;

        // Decoration is taken, in order, from the event's own decoration, then from the saved
        // clone, then from a new one, which is only created when a mark, an icon or a color is
        // set. mark and icon are then written unconditionally, so clearing them in the form clears
        // them on the event.
        if (null == event.decoration && null != decoration) {
            event.decoration = decoration.clone();
        }
        if (null == event.decoration && (null != mark || null != icon || !TextUtils.isEmpty(color))) {
            event.decoration = new ViewEvent.Decoration();
        }
        // The form's color is the palette color id (ColorSelectDialog hands back ids).
        if (null != event.decoration) {
            event.decoration.colorId = color;
        }
        if (null != event.decoration) {
            event.decoration.mark = mark;
            event.decoration.icon = icon;
        }
        // counterAgo 0 stands for the countdown option being on. It is only set when a begin
        // survived, so an undated task never gets it.
        event.counterAgo = null != beginTzTime && null != countdownCheck && countdownCheck.isChecked() ? 0l : null;

        // A task without a term saves no rule. On a parse error event.rrule keeps whatever value
        // the cloned event already had.
        if (!TextUtils.isEmpty(recurrence)) {
            if (EventKind.TASK.equals(eventKind) && !useTerm) {
                event.rrule = null;
            } else {
                try {
                    event.rrule = RepeatDescriber.describeAtTime(new RRule(recurrence), beginTime);
                } catch (ParseException e) {
                    if (BuildConfigReader.debug) Log.e(logTag, "Parse error on event recurrence.", e);
                }
            }
        } else {
            event.rrule = null;
        }

        // Without a begin there is nothing to remind about, so reminders become null. Otherwise
        // the list is rebuilt with duplicates removed using equals, and the ten-minute default is
        // appended if its checkbox is checked and it is not already present.
        if (null == beginTzTime) {
            event.reminders = null;
        } else {
            event.reminders = new ArrayList<>();
            if (null != reminders && !reminders.isEmpty()) {
                for (ViewReminder reminder : reminders) {
                    if (!event.reminders.contains(reminder)) {
                        event.reminders.add(reminder);
                    }
                }
            }
            if (null != notifyTenAgoCheck && notifyTenAgoCheck.isChecked()) {
                ViewReminder tenMinuteReminder = ViewReminder.DEFAULT.clone();
                if (!event.reminders.contains(tenMinuteReminder)) {
                    event.reminders.add(tenMinuteReminder);
                }
            }
        }

        event.tags = collectTags();
        event.contents = collectContents();

        // Only events of this app's own source type carry the extension map. The "legacy" key is
        // set to the calendar provider's value or removed when there is no provider, and an empty
        // map is stored as null rather than "{}".
        EventSource eventSource = EventSource.valueOfSelf(event.type);
        if (EventSource.QUATEFEN_EVENTS.equals(eventSource)) {
            Map<Object, Object> propMap = StringUtils.fromJsonType(event.extension, new TypeReference<Map<Object, Object>>() {});
            if (null == propMap) {
                propMap = new HashMap<>();
            }

            EntryType entryType = null != viewCalendar ? viewCalendar.getProvider() : null;
            if (null == entryType) {
                propMap.remove("legacy");
            } else {
                propMap.put("legacy", entryType.value());
            }

            event.extension = !propMap.isEmpty() ? StringUtils.toJsonString(propMap) : null;
        }

        // Final normalization on the built ViewEvent. It runs last, after every field above has
        // been set.
        event.resolvePhoto();
        event.resolveAltTitle();
        event.normalize();
        return event;
    }

    /**
     * True for a calendar whose provider is anything but TASK, including a null provider. False
     * when no calendar is set. The time pickers receive it, and onCalendarChanged clamps minutes
     * when it is false.
     */
    protected boolean isNonTaskCalendar() {
        ViewCalendar calendar = getCalendar();
        return calendar != null && !EntryType.TASK.equals(calendar.getProvider());
    }

    /**
     * Copies an event into the widgets and fields. A null event only matters for a new entry:
     * begin and end get the calendar's default zone and the zone row is redrawn, and everything
     * else is left alone.
     */
    @Override
    protected void updateEvent(ViewEvent event) {
        titleEdit.requestFocus();

        if (null == event) {
            // 新規作成時の処理
            if (isNew()) {
                if (null != beginTime) {
                    beginTime.timezone = pickAvailableName(getCalendar());
                }
                if (null != endTime) {
                    endTime.timezone = pickAvailableName(getCalendar());
                }
                bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
            }
            return;
        }

        // An unknown kind string falls back to SCHEDULE here, so the field is never null after a
        // non-null event is loaded.
        eventKind = EventKind.valueOfSelf(event.kind);
        if (null == eventKind) {
            eventKind = EventKind.SCHEDULE;
        }
        // Begin/end mode is chosen when both days exist or the kind is SCHEDULE; otherwise the
        // form uses term mode. For example, a TASK with only beginDay opens with the term checked
        // and endTime null, and a TASK with no days opens with the term unchecked.
        if ((event.beginDay != null && event.endDay != null) || EventKind.SCHEDULE.equals(eventKind)) {
            beginTime = event.getBeginTime();
            endTime = event.getEndTime();
            useEndCheck.setChecked(endTime != null);
            useTermCheck.setChecked(false);
        } else {
            beginTime = event.getBeginTime();
            useEndCheck.setChecked(false);
            useTermCheck.setChecked(event.beginDay != null);
            endTime = null;
        }
        titleEdit.setText(TextUtils.isEmpty(event.title) ? "" : event.title);
        importantCheck.setChecked(event.important == null ? false : event.important);
        holidayCheck.setChecked(event.holiday == null ? false : event.holiday);
        completedCheck.setChecked(event.complete == null ? false : event.complete);
        countdownCheck.setChecked(event.counterAgo != null && event.counterAgo == 0l ? true : false);
        // color is read here but only shown later by applyColor, after the rest of the form has
        // been filled.
        color = event.decoration == null ? null : event.decoration.colorId;

        locationEdit.setText(TextUtils.isEmpty(event.location) ? "" : event.location);
        contentEdit.setText(TextUtils.isEmpty(event.summary) ? "" : event.summary);

        // Without a decoration the current icon, mark and decoration fields are left as they were.
        if (null != event.decoration) {
            mark = event.decoration.mark;
            icon = event.decoration.icon;
            iconButton.setMark(mark);
            iconButton.setIcon(event.decoration.icon);
            decoration = event.decoration.clone();
        }

        // Both repeat boxes are cleared first. Only a Gregorian rule that RecurrenceSet supports
        // is re-described at the begin time and shown; any other rule stays as raw text in
        // recurrence, and the repeat row is not refreshed.
        repeatYearlyCheck.setChecked(false);
        repeatMonthlyCheck.setChecked(false);
        if (!TextUtils.isEmpty(event.rrule)) {
            recurrence = event.rrule;

            RecurrenceSet recurrenceSet = new RecurrenceSet(event.calendarScale, recurrence);
            if (recurrenceSet.isSupported()) {
                CalendarSystem calendarSystem = CalendarSystem.valueOfSelf(event.calendarScale);
                switch (calendarSystem) {
                    case GREGORIAN:
                        RRule rrule = null;
                        try {
                            rrule = (RRule) recurrenceSet.getRule();
                        } catch (ParseException e) {
                            if (BuildConfigReader.debug) Log.e(logTag, "Parse error on event recurrence.", e);
                        }
                        if (null != rrule) {
                            recurrence = RepeatDescriber.describeAtTime(rrule, beginTime);
                            updateRepeatRule(recurrence);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The event's reminders are copied into the field's own list, so later edits do not touch
        // the event's list.
        reminders.clear();
        ArrayList<ViewReminder> eventReminders = event.reminders;
        if (null != eventReminders) {
            reminders.addAll(eventReminders);
        }
        updateReminderChecks(reminders);

        rebuildTags(event.tags);
        rebuildContents(event, event.contents);

        // The toggles are applied before the time buttons are bound, because updateUseEnd and
        // updateUseTerm can create a missing endTime or beginTime that the binds then display.
        updateUseEnd(useEndCheck.isChecked());
        updateUseTerm(useTermCheck.isChecked());
        applyImportantColor(importantCheck.isChecked());
        applyColor(color);

        bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
        bindTimeButtons(endDateButton, endTimeButton, endTime);
        bindTimeButtons(termDateButton, termTimeButton, beginTime);
        bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
        applyHoliday(holidayCheck.isChecked());
        syncCompletable(completedCheck.isChecked());
        updateCalendarView(getEventController(), getCalendar());

        // Editing a saved repeating event asks at once whether to change one occurrence or all of
        // them. The answer arrives in onDialogClick under identifier 264.
        if (hasEventId() && !TextUtils.isEmpty(recurrence)) {
            showModifyRepeatDialog();
        }
    }

    /**
     * Mirrors the event into the form fields without touching any widget. useTerm is set only for
     * a TASK with a beginDay, and useEnd whenever an endDay exists, whatever the kind.
     */
    @Override
    protected void setEvent(ViewEvent event) {
        super.setEvent(event);

        eventKind = null != event ? EventKind.valueOfSelf(event.kind) : null;
        useEnd = null != event && null != event.endDay;
        useTerm = null != event && EventKind.TASK.equals(eventKind) && null != event.beginDay;
        beginTime = null != event ? event.getBeginTime() : null;
        endTime = null != event ? event.getEndTime() : null;
        icon = null != event && null != event.decoration ? event.decoration.icon : null;
        mark = null != event && null != event.decoration ? event.decoration.mark : null;
        decoration = null != event && null != event.decoration ? event.decoration.clone() : null;
        color = null != event && null != event.decoration ? event.decoration.colorId : null;

        reminders.clear();
        if (null != event && null != event.reminders) {
            reminders.addAll(event.reminders);
        }
    }

    /**
     * Both tag lists start as equal copies of the calendar's tags, so saveEvent writes tags only
     * if the user changed them.
     */
    @Override
    protected void setCalendar(ViewCalendar calendar) {
        super.setCalendar(calendar);

        originalCalendarTags.clear();
        calendarTags.clear();
        if (null != calendar && null != calendar.eventTags) {
            originalCalendarTags.addAll(calendar.eventTags);
            calendarTags.addAll(calendar.eventTags);
        }
    }

    /**
     * Refreshes the calendar name and header. For a new entry it then drops any icon the new
     * calendar type does not accept.
     */
    @Override
    protected void onCalendarChanged(ViewCalendar calendar) {
        final Context context = getActivity();
        // With no activity the name is empty; with no calendar it is the generic calendar string.
        final String name = null == context ?
                "" : (null == calendar ?
                        context.getString(R.string.calendar) : calendar.getDisplayName(context, true));

        if (null != calendarName) {
            calendarName.setText(name);
        }
        if (null != calendarSelectButton) {
            calendarSelectButton.setText(name);
            calendarSelectButton.setVisibility(isNew() ? View.VISIBLE : View.GONE);
        }
        updateCalendarInfo(calendar);

        // For task calendars, and when no calendar is set, minutes are capped at 23*60+59 = 1439.
        // A 25:00 begin (1500 minutes) becomes 23:59, and the buttons are redrawn to match.
        if (!isNonTaskCalendar()) {
            for (ViewTime time : new ViewTime[]{beginTime, endTime}) {
                if (null != time && time.hasMinutes()) {
                    time.minutes = Math.min(time.minutes, 23 * 60 + 59);
                }
            }
            bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
            bindTimeButtons(endDateButton, endTimeButton, endTime);
            bindTimeButtons(termDateButton, termTimeButton, beginTime);
            updateCalendarView(getEventController(), getCalendar());
        }

        // Only new entries are adjusted. A calendar with a provider keeps only presets found in
        // PresetIconRegistry and loses its contents. A calendar without a provider loses any
        // registry preset. The two cases accept disjoint sets of icons.
        if (isNew()) {
            EntryType entryType = null != calendar ? calendar.getProvider() : null;
            if (null != entryType) {
                if (null != icon && (null != icon.customIcon || !PresetIconRegistry.getInstance().hasIcon(icon.presetIcon))) {
                    icon = null;
                    iconButton.setIcon(null);
                }

                clearContents();
            } else {
                if (null != icon && PresetIconRegistry.getInstance().hasIcon(icon.presetIcon)) {
                    icon = null;
                    iconButton.setIcon(null);
                }
            }
        }
        bindCalendarRow(timezoneContainer, timezoneSelectButton, calendar, beginTime, endTime);
    }

    /**
     * Sets the header to the title for the kind and for new versus edit, with " : " and the
     * calendar name appended only when editing.
     */
    @Override
    protected void updateCalendarInfo(ViewCalendar calendar) {
        final Context context = getActivity();
        final String name = null == context ?
                "" : (null == calendar ?
                        context.getString(R.string.calendar) : calendar.getDisplayName(context, true));

        if (null != headerTitleText) {
            headerTitleText.setText(headerTitleText.getContext().getString(getTitleResId(getEventController(), getEventId()))
                    + (!isNew() ? " : " + name : ""));
        }
    }

    /**
     * After the base binding, the zone container is bound a second time using getCalendar(). A
     * task without a term gets no times, so its zone row binds as if no time were set.
     */
    @Override
    protected void bindCalendarRow(ViewGroup group, JButton button, ViewCalendar calendar, ViewTime... times) {
        super.bindCalendarRow(group, button, calendar, times);
        // Tasks without a term show no time zone row
        if (EventKind.TASK.equals(eventKind) && !useTerm) {
            super.bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar());
        } else {
            super.bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), times);
        }
    }

    /**
     * Replaces the calendar tags with the given list. The background copy runs only when
     * excludeItems reports at least one entry.
     */
    @Override
    public void applyFiles(ArrayList<String> files) {
        List<String> removed = excludeItems(calendarTags, files);
        calendarTags.clear();
        calendarTags.addAll(files);
        if (removed.size() > 0) {
            copyFilesInBackground(files);
        }
    }

    @Override
    public void onFragmentFinished(BaseFragment fragment) {
        // Only the tag list's closing is handled. It refreshes tags and calls resetSaving, which
        // releases the flag that onClick took with tryStartSaving.
        if (fragment instanceof TagListFragment) {
            reloadTags();
            resetSaving();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both factories always set arguments, so getArguments is not null here.
        Bundle args = getArguments();
        modeInfo = args.getParcelable("mode_info");
        modeFilter = args.getParcelable("mode_filter");
        ignoreCalendarFilterByMode = args.getBoolean("ignore_calendar_filter_by_mode", false);
    }

    /**
     * Inflates the form and wires every widget to this fragment. Saved state takes precedence over
     * the arguments; only the arguments path calls updateEvent. Both paths end with the same
     * refresh, so the widgets always reflect the fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_event_schedule_edit, container, false);
        final Bundle bundle = getArguments();
        new TzDateTime().setNow();

        calendarName = (JTextView) view.findViewById(R.id.calendar_name);
        calendarSelectButton = (JButton) view.findViewById(R.id.calendar_select);
        trBegin = (TableRow) view.findViewById(R.id.tr_begin);
        trEnd = (TableRow) view.findViewById(R.id.tr_end);
        trTerm = (TableRow) view.findViewById(R.id.tr_term);
        trRepeat = (TableRow) view.findViewById(R.id.tr_repeat);
        trStatus = (TableRow) view.findViewById(R.id.tr_status);
        trOther = (TableRow) view.findViewById(R.id.tr_other);
        trOther2 = (TableRow) view.findViewById(R.id.tr_other_2);
        trLocation = (TableRow) view.findViewById(R.id.tr_location);
        iconButton = (JIconMarkButton) view.findViewById(R.id.icon);
        titleEdit = (JEditText) view.findViewById(R.id.title);
        beginDateButton = (JButton) view.findViewById(R.id.begin_date);
        beginTimeButton = (JButton) view.findViewById(R.id.begin_time);
        useEndCheck = (JCheckBox) view.findViewById(R.id.use_end);
        endDateButton = (JButton) view.findViewById(R.id.end_date);
        endTimeButton = (JButton) view.findViewById(R.id.end_time);
        useTermCheck = (JCheckBox) view.findViewById(R.id.use_term);
        termDateButton = (JButton) view.findViewById(R.id.term_date);
        termTimeButton = (JButton) view.findViewById(R.id.term_time);
        repeatYearlyCheck = (JCheckBox) view.findViewById(R.id.repeat_yearly);
        repeatMonthlyCheck = (JCheckBox) view.findViewById(R.id.repeat_monthly);
        repeatRuleText = (JTextView) view.findViewById(R.id.repeat_rule);
        repeatDetailButton = (JButton) view.findViewById(R.id.repeat_detail);
        importantCheck = (JCheckBox) view.findViewById(R.id.important);
        holidayCheck = (JCheckBox) view.findViewById(R.id.holiday);
        completedCheck = (JCheckBox) view.findViewById(R.id.completed);
        countdownCheck = (JCheckBox) view.findViewById(R.id.countdown);
        notifyTenAgoCheck = (JCheckBox) view.findViewById(R.id.notify_ten_ago);
        notifyCheck = (JCheckBox) view.findViewById(R.id.notify);
        notifyDetailButton = (JButton) view.findViewById(R.id.notify_detail);
        textColorButton = (JButton) view.findViewById(R.id.text_color);
        locationEdit = (JEditText) view.findViewById(R.id.location);
        contentEdit = (JEditText) view.findViewById(R.id.content);
        createButton = (JButton) view.findViewById(R.id.create);
        editButton = (JButton) view.findViewById(R.id.edit);
        tagButton = (JButton) view.findViewById(R.id.tag);
        photoButton = (JButton) view.findViewById(R.id.photo);
        addButton = (JButton) view.findViewById(R.id.add);
        headerTitleText = (JTextView) view.findViewById(R.id.header_title);
        timezoneSelectButton = (JButton) view.findViewById(R.id.timezone_select);

        tagsContainer = (LinearLayout) view.findViewById(R.id.tags_container);
        contentsContainer = (LinearLayout) view.findViewById(R.id.contents_container);
        timezoneContainer = (LinearLayout) view.findViewById(R.id.timezone_container);

        calendarSelectButton.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        beginDateButton.setOnClickListener(this);
        beginTimeButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        endTimeButton.setOnClickListener(this);
        termDateButton.setOnClickListener(this);
        termTimeButton.setOnClickListener(this);
        repeatDetailButton.setOnClickListener(this);
        notifyDetailButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        tagButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        timezoneSelectButton.setOnClickListener(this);
        useEndCheck.setOnClickListener(this);
        useTermCheck.setOnClickListener(this);
        repeatYearlyCheck.setOnClickListener(this);
        repeatMonthlyCheck.setOnClickListener(this);
        importantCheck.setOnClickListener(this);
        holidayCheck.setOnClickListener(this);
        completedCheck.setOnClickListener(this);
        countdownCheck.setOnClickListener(this);
        notifyTenAgoCheck.setOnClickListener(this);
        notifyCheck.setOnClickListener(this);
        titleEdit.setOnDropDownClickListener(this);
        locationEdit.setOnDropDownClickListener(this);

        // Each key is checked with containsKey, so a key that is missing leaves the field with its
        // current value.
        if (null != savedInstanceState) {
            useEnd = !savedInstanceState.containsKey("arg_use_end") ? false : savedInstanceState.getBoolean("arg_use_end");
            useTerm = !savedInstanceState.containsKey("arg_use_term") ? false : savedInstanceState.getBoolean("arg_use_term");
            if (savedInstanceState.containsKey("arg_event_kind")) {
                eventKind = EventKind.valueOfSelf(savedInstanceState.getString("arg_event_kind"));
            }
            if (savedInstanceState.containsKey("arg_event_base")) {
                baseEvent = savedInstanceState.getParcelable("arg_event_base");
            }
            if (savedInstanceState.containsKey("arg_begin")) {
                beginTime = savedInstanceState.getParcelable("arg_begin");
            }
            if (savedInstanceState.containsKey("arg_end")) {
                endTime = savedInstanceState.getParcelable("arg_end");
            }
            if (savedInstanceState.containsKey("arg_mark")) {
                mark = savedInstanceState.getParcelable("arg_mark");
            }
            if (savedInstanceState.containsKey("arg_icon")) {
                icon = savedInstanceState.getParcelable("arg_icon");
            }
            if (savedInstanceState.containsKey("arg_color")) {
                color = savedInstanceState.getString("arg_color");
            }
            if (savedInstanceState.containsKey("arg_important")) {
                importantCheck.setChecked(savedInstanceState.getBoolean("arg_important", false));
            }
            if (savedInstanceState.containsKey("arg_holiday")) {
                holidayCheck.setChecked(savedInstanceState.getBoolean("arg_holiday", false));
            }
            if (savedInstanceState.containsKey("arg_completed")) {
                completedCheck.setChecked(savedInstanceState.getBoolean("arg_completed", false));
            }
            if (savedInstanceState.containsKey("arg_decoration")) {
                decoration = savedInstanceState.getParcelable("arg_decoration");
            }
            if (savedInstanceState.containsKey("selected_date")) {
                selectedDate = savedInstanceState.getLong("selected_date");
            }
            if (savedInstanceState.containsKey("arg_calendar_name")) {
                CharSequence theName = savedInstanceState.getCharSequence("arg_calendar_name");
                calendarName.setText(TextUtils.isEmpty(theName) ? getActivity().getString(R.string.calendar) : theName);
            }
            ArrayList<String> tags = !savedInstanceState.containsKey("arg_original_calendar_tags") ? null : savedInstanceState.getStringArrayList("arg_original_calendar_tags");
            originalCalendarTags.clear();
            if (null != tags) {
                originalCalendarTags.addAll(tags);
            }
            tags = !savedInstanceState.containsKey("arg_calendar_tags") ? null : savedInstanceState.getStringArrayList("arg_calendar_tags");
            calendarTags.clear();
            if (null != tags) {
                calendarTags.addAll(tags);
            }
            // Reminders and tags are cleared before being refilled, so a bundle without them
            // leaves the lists empty.
            ArrayList<ViewReminder> savedReminders = !savedInstanceState.containsKey("arg_reminders") ? null : savedInstanceState.<ViewReminder>getParcelableArrayList("arg_reminders");
            reminders.clear();
            if (null != savedReminders) {
                reminders.addAll(savedReminders);
            }
            // beginTime has already been restored above, and updateRepeatRule needs it to compare
            // against the monthly rule for the begin day.
            if (savedInstanceState.containsKey("arg_recurrence")) {
                recurrence = savedInstanceState.getString("arg_recurrence");
                updateRepeatRule(recurrence);
            }
            if (savedInstanceState.containsKey("arg_repeat_modification")) {
                repeatModification = savedInstanceState.getInt("arg_repeat_modification");
            }

        } else if (null != bundle) {
            // Arguments path: kind, base event and date come from the factory keys, and the base
            // event is loaded into the widgets through updateEvent.
            eventKind = !bundle.containsKey("arg_event_kind") ? null : EventKind.valueOfSelf(bundle.getString("arg_event_kind"));
            baseEvent = !bundle.containsKey("arg_event_base") ? null : (ViewEvent) bundle.getParcelable("arg_event_base");
            selectedDate = !bundle.containsKey("selected_date") ? null : Long.valueOf(bundle.getLong("selected_date"));

            updateEvent(baseEvent);
            useEnd = null != baseEvent && null != baseEvent.endDay;
            useTerm = null != baseEvent && null != baseEvent.beginDay && EventKind.TASK.equals(eventKind);
            // With no end of its own, the end starts as a copy of the begin, so turning on the end
            // shows the same date.
            if (null == endTime) {
                endTime = null != beginTime ? new ViewTime(beginTime) : null;
            }
        }
        // New entries show the create button and edits show the edit button; both go through the
        // same save path in onClick.
        createButton.setVisibility(isNew() ? View.VISIBLE : View.GONE);
        editButton.setVisibility(isNew() ? View.GONE : View.VISIBLE);

        iconButton.setMark(mark);
        iconButton.setIcon(icon);
        useEndCheck.setChecked(useEnd);
        useTermCheck.setChecked(useTerm);

        updateUseEnd(useEndCheck.isChecked());
        updateUseTerm(useTermCheck.isChecked());
        applyImportantColor(importantCheck.isChecked());
        applyColor(color);

        bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
        bindTimeButtons(endDateButton, endTimeButton, endTime);
        bindTimeButtons(termDateButton, termTimeButton, beginTime);
        bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
        applyHoliday(holidayCheck.isChecked());
        syncCompletable(completedCheck.isChecked());
        updateCalendarView(getEventController(), getCalendar());
        updateRepeatRule(recurrence);
        updateReminderChecks(reminders);

        return view;
    }

    /**
     * Applies the important color again once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyImportantColor(importantCheck.isChecked());
    }

    /**
     * Writes the same keys that onCreateView restores. Null or empty fields are skipped, so on
     * restore those fields keep their defaults. repeatModification and the three lists are always
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("arg_use_end", useEnd);
        outState.putBoolean("arg_use_term", useTerm);
        if (null != eventKind) {
            outState.putString("arg_event_kind", eventKind.value());
        }
        if (null != baseEvent) {
            outState.putParcelable("arg_event_base", baseEvent);
        }
        if (null != beginTime) {
            outState.putParcelable("arg_begin", beginTime);
        }
        if (null != endTime) {
            outState.putParcelable("arg_end", endTime);
        }
        if (null != mark) {
            outState.putParcelable("arg_mark", mark);
        }
        if (null != icon) {
            outState.putParcelable("arg_icon", icon);
        }
        if (!TextUtils.isEmpty(color)) {
            outState.putString("arg_color", color);
        }
        if (null != importantCheck) {
            outState.putBoolean("arg_important", importantCheck.isChecked());
        }
        if (null != holidayCheck) {
            outState.putBoolean("arg_holiday", holidayCheck.isChecked());
        }
        if (null != completedCheck) {
            outState.putBoolean("arg_completed", completedCheck.isChecked());
        }
        if (null != decoration) {
            outState.putParcelable("arg_decoration", decoration);
        }
        if (!TextUtils.isEmpty(recurrence)) {
            outState.putString("arg_recurrence", recurrence);
        }
        if (null != selectedDate) {
            outState.putLong("selected_date", selectedDate);
        }
        if (null != calendarName) {
            outState.putCharSequence("arg_calendar_name", calendarName.getText());
        }
        outState.putInt("arg_repeat_modification", repeatModification);

        outState.putStringArrayList("arg_original_calendar_tags", originalCalendarTags);
        outState.putStringArrayList("arg_calendar_tags", calendarTags);
        outState.putParcelableArrayList("arg_reminders", reminders);
    }

    /**
     * Dispatches clicks by view id. A null view maps to -1, which matches no case.
     */
    @Override
    public void onClick(View v) {
        final int id = null == v ? -1 : v.getId();

        // The tag list opens only if tryStartSaving() allows it; otherwise the click is ignored.
        // onFragmentFinished releases the flag when the tag list closes.
        if (id == R.id.tag) {
            if (!tryStartSaving()) {
                return;
            }
        }

        switch (id) {
            // The filter is cloned before modeInfo is set on it, so the TASKS_ONLY and
            // CALENDARS_ONLY constants themselves are left unchanged. The mode restriction applies
            // only when it is not ignored and modeInfo has the current filter.
            case R.id.calendar_select:
                CalendarSelectDialogFragment.Filter filter;
                if (EventKind.TASK.equals(eventKind)) {
                    filter = CalendarSelectDialogFragment.Filter.TASKS_ONLY.clone();
                } else {
                    filter = CalendarSelectDialogFragment.Filter.CALENDARS_ONLY.clone();
                }
                if (!ignoreCalendarFilterByMode && null != modeInfo && null != modeFilter && modeInfo.hasFilter(modeFilter)) {
                    filter.modeInfo = modeInfo;
                }
                CalendarSelectDialogFragment dialogFragment = CalendarSelectDialogFragment.newInstanceWithFilter(EventEditFragment.this, id, filter, getCalendarId());
                DialogHelper.show(getActivity(), dialogFragment);
                break;

            // createLoader fetches the calendar's files off the UI thread and then shows the tag
            // list with the live tag list and those files.
            case R.id.tag:
                createLoader(getCalendarId(), new Transform<ArrayList<String>, Void>() {
                    @Override
                    public Void apply(ArrayList<String> files) {
                        TagListFragment dialogFragment = TagListFragment.newInstance(EventEditFragment.this, getCalendarTags(), files);
                        DialogHelper.show(getActivity(), dialogFragment);
                        return null;
                    }
                }).execute();
                break;

            // The yearly and monthly boxes exclude each other. The yearly rule is built with
            // describeRule, with no begin time, and unchecking either box drops the recurrence
            // altogether.
            case R.id.repeat_yearly:
                if (repeatYearlyCheck.isChecked()) {
                    repeatMonthlyCheck.setChecked(false);
                    recurrence = RepeatDescriber.describeRule(getYearlyRule());
                } else {
                    recurrence = null;
                }
                break;

            // The monthly rule repeats on the begin's day of month; a begin on the 15th gives a
            // monthly rule with BYMONTHDAY 15.
            case R.id.repeat_monthly:
                if (repeatMonthlyCheck.isChecked()) {
                    repeatYearlyCheck.setChecked(false);
                    recurrence = RepeatDescriber.describeAtTime(getMonthlyRule(beginTime), beginTime);
                } else {
                    recurrence = null;
                }
                break;

            case R.id.repeat_detail:
                RecurrenceEditDialog editDialog = RecurrenceEditDialog.newInstance(EventEditFragment.this, beginTime, recurrence, null);
                DialogHelper.show(getActivity(), editDialog);
                break;

            // A mark already set opens the mark editor; otherwise the icon picker opens. Both
            // report back through the mark and icon callbacks below.
            case R.id.icon:
                ViewCalendar calendar = getCalendar();
                EntryType entryType = null != calendar ? calendar.getProvider() : null;
                EventStyleDialogFragment styleDialog;
                if (mark != null) {
                    styleDialog = MarkEditFragment.newInstance(EventEditFragment.this, id, icon, mark);
                } else {
                    styleDialog = IconSelectFragment.newInstance(EventEditFragment.this, id, icon, mark);
                }
                DialogHelper.show(getActivity(), styleDialog);
                break;

            case R.id.text_color:
                ColorSelectDialog colorSelectDialog = ColorSelectDialog.newInstance(EventEditFragment.this, id, null != color ? color : null);
                DialogHelper.show(getActivity(), colorSelectDialog);
                break;

            // New entries stop silently when the calendar permits neither create nor edit; edits
            // are not checked this way. Validation errors open an alert with identifier 262 for
            // new entries and 263 for edits, the same identifiers the save task uses for its
            // failure alert.
            case R.id.create:
            case R.id.edit:
                CalendarPermission permission;
                if (isNew()) {
                    permission = AppUtils.createViewCalendarTask(getActivity(), getCalendar());
                } else {
                    permission = AppUtils.createViewEventTask(getActivity(), getCalendar(), getEvent());
                }
                if (isNew() && !permission.canCreate() && !permission.canEdit()) {
                    // 権限チェック
                    break;
                }
                final String validationMessage = validate();
                if (!TextUtils.isEmpty(validationMessage)) {
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitle(R.string.error).setMessage(validationMessage).setPositiveButton(R.string.ok);
                    JAlertDialogFragment validationDialog = JAlertDialogFragment.newInstance(
                            EventEditFragment.this, isNew() ? 262 : 263, builder);
                    DialogHelper.show(getActivity(), validationDialog);
                    break;
                }

                saveEvent();
                break;

            // The term pickers below open and edit beginTime, the same field as the begin pickers,
            // because a task stores its term as its begin.
            case R.id.begin_date:
                DatePickerFragment dateDialog = DatePickerFragment.newDatePickerFragment(EventEditFragment.this, id, getString(R.string.date_setting),
                        null != beginTime ? beginTime.year : null,
                        null != beginTime ? beginTime.month : null,
                        null != beginTime ? beginTime.day : null);
                DialogHelper.show(getActivity(), dateDialog);
                break;

            case R.id.begin_time:
                Integer beginMinutes = null != beginTime ? beginTime.minutes : null;
                // isNonTaskCalendar is passed so the time picker can limit its range to match the
                // clamp in onCalendarChanged.
                TimePickerDialogFragment timeDialog = TimePickerDialogFragment.newInstance(getActivity(), EventEditFragment.this, id, getString(R.string.time_setting), isNonTaskCalendar(), beginMinutes);
                DialogHelper.show(getActivity(), timeDialog);
                break;

            case R.id.end_date:
                DatePickerFragment endDateDialog = DatePickerFragment.newDatePickerFragment(EventEditFragment.this, id, getString(R.string.date_setting),
                        null != endTime ? endTime.year : null,
                        null != endTime ? endTime.month : null,
                        null != endTime ? endTime.day : null);
                DialogHelper.show(getActivity(), endDateDialog);
                break;

            case R.id.end_time:
                Integer endMinutes = null != endTime ? endTime.minutes : null;
                TimePickerDialogFragment endTimeDialog = TimePickerDialogFragment.newInstance(getActivity(), EventEditFragment.this, id, getString(R.string.time_setting), isNonTaskCalendar(), endMinutes);
                DialogHelper.show(getActivity(), endTimeDialog);
                break;

            case R.id.term_date:
                DatePickerFragment termDateDialog = DatePickerFragment.newDatePickerFragment(EventEditFragment.this, id, getString(R.string.date_setting),
                        null != beginTime ? beginTime.year : null,
                        null != beginTime ? beginTime.month : null,
                        null != beginTime ? beginTime.day : null);
                DialogHelper.show(getActivity(), termDateDialog);
                break;

            case R.id.term_time:
                Integer termMinutes = null != beginTime ? beginTime.minutes : null;
                TimePickerDialogFragment termTimeDialog = TimePickerDialogFragment.newInstance(getActivity(), EventEditFragment.this, id, getString(R.string.time_setting), isNonTaskCalendar(), termMinutes);
                DialogHelper.show(getActivity(), termTimeDialog);
                break;

            case R.id.timezone_select:
                TimezoneSelectFragment timezoneDialog = TimezoneSelectFragment.newInstance(EventEditFragment.this, null != beginTime ? beginTime.timezone : null);
                DialogHelper.show(getActivity(), timezoneDialog);
                break;

            // The field follows the checkbox before the rows are refreshed, because buildEvent and
            // updateCalendarView read useEnd and not the checkbox.
            case R.id.use_end:
                useEnd = useEndCheck.isChecked();
                updateUseEnd(useEndCheck.isChecked());
                break;

            case R.id.use_term:
                useTerm = useTermCheck.isChecked();
                updateUseTerm(useTermCheck.isChecked());
                break;

            case R.id.holiday:
                applyHoliday(holidayCheck.isChecked());
                break;

            case R.id.completed:
                syncCompletable(completedCheck.isChecked());
                break;

            case R.id.important:
                applyImportantColor(importantCheck.isChecked());
                break;

            // The ten-minute default can be added only while fewer than ExifConfig.five reminders
            // exist, or when it is already in the list. Otherwise the click is undone by flipping
            // the checkbox back. Unchecking removes every copy, because the loop repeats until
            // remove returns false.
            case R.id.notify_ten_ago:
                if (reminders.size() < ExifConfig.five || reminders.contains(ViewReminder.DEFAULT)) {
                    if (notifyTenAgoCheck.isChecked()) {
                        if (!reminders.contains(ViewReminder.DEFAULT)) {
                            reminders.add(ViewReminder.DEFAULT.clone());
                        }
                    } else {
                        while (reminders.remove(ViewReminder.DEFAULT)) {}
                    }
                    updateReminderChecks(reminders);
                } else {
                    notifyTenAgoCheck.setChecked(notifyTenAgoCheck.isChecked() ? false : true);
                }
                break;

            // Unchecking the generic notify box clears all reminders. Checking it changes nothing,
            // since reminders are added through the detail dialog.
            case R.id.notify:
                if (!notifyCheck.isChecked()) {
                    reminders.clear();
                    updateReminderChecks(reminders);
                }
                break;

            case R.id.notify_detail:
                ReminderEditFragment reminderDialog = ReminderEditFragment.newInstance(EventEditFragment.this, reminders);
                DialogHelper.show(getActivity(), reminderDialog);
                break;

            // Without the storage permissions a request is made first; onRequestPermissionsResult
            // opens the picker once permission is granted.
            case R.id.photo:
                if (!PermissionUtils.hasAllPermissions(getActivity(), AppPermissionsAndIds.storagePermissions)) {
                    requestPermissions(AppPermissionsAndIds.storagePermissions, REQUEST_PERMISSIONS);
                } else {
                    PhotoPickerFragment photoDialog = PhotoPickerFragment.newInstance(EventEditFragment.this, -1, getString(R.string.photo_select));
                    DialogHelper.show(getActivity(), photoDialog);
                }
                break;

            case R.id.add:
                AddEventItemFragment addDialog = AddEventItemFragment.newInstanceWithTimezone(EventEditFragment.this, null != beginTime ? beginTime.timezone : null);
                DialogHelper.show(getActivity(), addDialog);
                break;
        }
    }

    /**
     * Only a back key down press is handled. With unsaved changes it shows a confirmation under
     * identifier 257 and consumes the key; otherwise it returns false so the default back handling
     * runs.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (hasUnsavedChanges()) {
                        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                                .setTitle(R.string.confirm_destruction)
                                .setMessage(R.string.confirm_destruction_explanation)
                                .setPositiveButton(R.string.yes)
                                .setNegativeButton(R.string.no);
                        JAlertDialogFragment backDialog = JAlertDialogFragment.newInstance(
                                EventEditFragment.this, 257, builder);
                        DialogHelper.show(getActivity(), backDialog);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /** Reads the tag views again (the tag list may have changed them) and passes them on. */
    private void reloadTags() {
        collectTags();
    }

    /** Refreshes the calendar-dependent parts of the form after the event times moved. */
    private void updateEventTimes() {
        updateCalendarView(getEventController(), getCalendar());
    }

    /**
     * Moves the edited occurrence to the date held in selectedDate, keeping its minutes, zones and
     * length. It does nothing unless both selectedDate and beginTime are set.
     */
    private void applyDateShift() {
        if (null != selectedDate && null != beginTime) {
            TzDateTime beginTzTime = null;
            TzDateTime endTzTime = null;
            if (null != beginTime && beginTime.isDateSet()) {
                beginTzTime = null != beginTime.timezone ? new TzDateTime(beginTime.timezone) : new TzDateTime();
                // setDateTime takes second, minute, hour, day, zero-based month and year; 570
                // minutes splits into hour 9 and minute 30.
                beginTzTime.setDateTime(
                        0,
                        null == beginTime.minutes ? 0 : beginTime.minutes % 60,
                        null == beginTime.minutes ? 0 : beginTime.minutes / 60,
                        beginTime.day, beginTime.month - 1, beginTime.year
                );
                beginTzTime.computeMillis(false);
            }
            if (null != endTime && endTime.isDateSet()) {
                endTzTime = null != endTime.timezone ? new TzDateTime(endTime.timezone) : new TzDateTime();
                endTzTime.setDateTime(
                        0,
                        null == endTime.minutes ? 0 : endTime.minutes % 60,
                        null == endTime.minutes ? 0 : endTime.minutes / 60,
                        endTime.day, endTime.month - 1, endTime.year
                );
                endTzTime.computeMillis(false);
            }

            Long beginTimep = null == beginTzTime ? null : beginTzTime.getMillis(true);
            Long endTimep = null == endTzTime ? null : endTzTime.getMillis(true);

            // The length is 0 when either side has no date. An end exactly 25 hours after the
            // begin gives 90,000,000 ms.
            long eventLength = null == beginTimep || null == endTimep ? 0 : endTimep - beginTimep;
            String timezone = beginTime.timezone;

            TzDateTime newBeginTzTime = new TzDateTime(timezone);
            newBeginTzTime.setMillis(selectedDate);
            // The new begin day is taken from selectedDate in the begin's zone. A begin of 1440
            // minutes or more is written as past-midnight time on the previous day, so one day is
            // subtracted to keep the minutes unchanged; 1500 minutes (25:00) on an occurrence
            // shown on the 11th is stored as the 10th at 25:00.
            int epochDay = TzDateTime.getJulianDayWithOffset(selectedDate, newBeginTzTime.utcOffset);
            if (beginTime.minutes != null && beginTime.minutes >= 1440) {
                epochDay = epochDay - 1;
            }
            beginTime = new ViewTime(
                    epochDay,
                    beginTime.minutes,
                    beginTime.timezone
            );
            // Tasks show their begin on the term buttons and every other kind on the begin
            // buttons.
            if (!EventKind.TASK.equals(eventKind)) {
                setDateButtonText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
                setTimeButtonText(beginTimeButton, beginTime.minutes);
            } else {
                setDateButtonText(termDateButton, beginTime.year, beginTime.month, beginTime.day);
                setTimeButtonText(termTimeButton, beginTime.minutes);
            }
            if (null != endTime && endTime.isDateSet()) {
                // Only whole days of the length carry over, since the division truncates. A
                // 25-hour event moves its end one day after the new begin day and keeps its own
                // minutes.
                epochDay = epochDay + (int) (eventLength / 86400000L);
                endTime = new ViewTime(
                        epochDay,
                        endTime.minutes,
                        endTime.timezone
                );
                setDateButtonText(endDateButton, endTime.year, endTime.month, endTime.day);
                setTimeButtonText(endTimeButton, endTime.minutes);
            }
            updateEventTimes();
        }
    }

    /**
     * Takes a snapshot of the form on the UI thread: whether the entry is new, whether the tags
     * changed, and the built event. It then saves in an AsyncTask and, on success, sets the
     * activity result and finishes.
     */
    public void saveEvent() {
        boolean isNew = isNew();
        boolean updateTags = !CompareUtils.isSameItems(originalCalendarTags, calendarTags);
        final List<String> tags = calendarTags;
        ViewEvent event = buildEvent();
        final CalendarId calendarId = getCalendarId();

        // When a single occurrence of a repeating event is being changed, the built event becomes
        // a separate record. It has no row id and no rule of its own, and it points back to the
        // parent through rrulePid. rrulePBId, Tz, Day and Min record which occurrence it replaces.
        // The occurrence day comes from selectedDate with the same past-midnight adjustment as
        // applyDateShift, and the sync id and last-modified value are copied from the parent.
        if (isRepeatModified()) {
            ViewEvent viewEvent = getEvent();
            TzDateTime utcOffsetTime  = new TzDateTime(viewEvent.beginTz);
            utcOffsetTime.setMillis(selectedDate);
            int epochDay = TzDateTime.getJulianDayWithOffset(selectedDate, utcOffsetTime.utcOffset);
            if (viewEvent.beginMin != null && viewEvent.beginMin >= 1440) {
                epochDay = epochDay - 1;
            }

            event.eventId = null;
            event.rrule = null;
            event.rruleEnd = null;
            event.rrulePid = viewEvent.eventId;
            event.rrulePBId = viewEvent.syncId;
            event.rrulePBTz = viewEvent.beginTz;
            event.rrulePBDay = epochDay;
            event.rrulePBMin = viewEvent.beginMin;
            event.syncLastModified = viewEvent.syncLastModified;
            event.syncId = viewEvent.syncId;
        }
        final ViewEvent built = event;

        // Weak references let the activity and fragment be released while the save runs. If the
        // activity is gone, the background step returns null, and if either is gone by the end,
        // the result is dropped.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<>(this);
        // The kind is captured now because the error message is built later on the UI thread and
        // must not depend on later changes to the field.
        final EventKind kind = this.eventKind;
        AsyncTask<Void, Void, QuatefenContract.Event> saveTask = new AsyncTask<Void, Void, QuatefenContract.Event>() {
            @Override
            protected QuatefenContract.Event doInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                // The event, tags, contents and reminders are converted to contract rows off the
                // UI thread. EventPersistence.saveEvent returns the row id, which is put back into
                // event.rowId so the result intent carries it.
                final QuatefenContract.Event event = built.toEvent();
                final List<QuatefenContract.EventTag> eventTags = built.toTags();
                final List<QuatefenContract.EventContent> eventContents = built.toContents();
                final List<QuatefenContract.EventReminder> reminders = built.toReminders();
                try {
                    event.rowId = EventPersistence.saveEvent(activity.getApplicationContext(), event.rowId, event, eventTags, eventContents, reminders);
                    // The calendar's tag list is written only when the snapshot found a change,
                    // and title and location are added to input history only when they are
                    // non-empty. Any exception turns the result into null, which shows the failure
                    // alert.
                    if (updateTags) {
                        CalendarQuery.updateEventTags(activity.getApplicationContext(), event.calendarId, tags);
                    }
                    if (!TextUtils.isEmpty(event.title)) {
                        HistoryRepository.saveInputHistory(activity.getApplicationContext(), TextField.TITLE, event.title);
                    }
                    if (!TextUtils.isEmpty(event.location)) {
                        HistoryRepository.saveInputHistory(activity.getApplicationContext(), TextField.LOCATION, event.location);
                    }
                    return event;
                } catch (Exception e) {
                    if (BuildConfigReader.debug) Log.e(logTag, "Failed to save.", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(QuatefenContract.Event result) {
                super.onPostExecute(result);

                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }

                // Failure shows a create or update message naming the kind, under the same
                // identifiers 262 and 263 that validation uses.
                if (result == null) {
                    String kindName = EventKind.TASK.equals(kind) ?
                            activity.getString(R.string.task) :
                            activity.getString(R.string.schedule);
                    String errorMessage = isNew ?
                            activity.getString(R.string.events__error_create_event, kindName) :
                            activity.getString(R.string.events__error_update_event, kindName);
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.ok);
                    JAlertDialogFragment alertDialog = JAlertDialogFragment.newInstance(fragment, isNew ? 262 : 263, builder);
                    DialogHelper.show(activity, alertDialog);
                } else {
                    // On success, the user may make this calendar the default. The result code
                    // is 4 for a new event and 5 for an edit, carrying the id and start time. The
                    // list is notified before the activity finishes.
                    DefaultCalendarHelper.askDefaultCalendarChange(activity, calendarId);

                    Intent intent = new Intent();
                    intent.putExtra("id", result.rowId);
                    intent.putExtra("selected_date", result.begin);
                    activity.setResult(isNew ? 4 : 5, intent);

                    // A new event is reported with its base event, and an edit only with the saved
                    // row.
                    if (isNew) {
                        EventListManager.getInstance().notifyCreated(baseEvent, result);
                    } else {
                        EventListManager.getInstance().notifyUpdated(result);
                    }
                    DialogHelper.finishWithEvent(activity, result);
                }
            }
        };
        saveTask.execute();
    }

    /**
     * Applies a picked date to the begin, end or term and keeps the begin no later than the end.
     */
    @Override
    public void onDateSelected(int id, int year, int month, int day) {
        switch (id) {
            case R.id.begin_date:
                if (null == beginTime) {
                    beginTime = new ViewTime();
                }
                beginTime.year = year;
                beginTime.month = month;
                beginTime.day = day;
                bindTimeButtons(beginDateButton, beginTimeButton, beginTime);

                // The dates are compared at midnight with default-zone TzDateTime objects, so only
                // the day order matters here.
                TzDateTime beginTzTime = new TzDateTime();
                beginTzTime.setDateTime(0, 0, 0, day, month - 1, year);

                if (null != endTime) {
                    TzDateTime endTzTime = new TzDateTime();
                    endTzTime.setDateTime(0, 0, 0, endTime.day, endTime.month - 1, endTime.year);

                    // When the end date falls before the new begin date, the end moves to the
                    // begin date and its minutes rise to the begin's if they are earlier. For
                    // example, begin on the 10th at 14:00 (840) and end on the 9th at 13:00 (780)
                    // gives an end on the 10th at 840.
                    if (endTzTime.getMillis(false) < beginTzTime.getMillis(false)) {
                        endTime.year = year;
                        endTime.month = month;
                        endTime.day = day;

                        if (beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                            endTime.minutes = beginTime.minutes;
                        }
                        bindTimeButtons(endDateButton, endTimeButton, endTime);
                    }
                }

                // A checked and enabled monthly box is rebuilt for the new day of month.
                if (repeatMonthlyCheck.isChecked() && repeatMonthlyCheck.isEnabled()) {
                    recurrence = RepeatDescriber.describeRule(getMonthlyRule(beginTime));
                }
                updateCalendarView(getEventController(), getCalendar());
                break;

            // Picking an end date switches the end on. beginTime is used without a null check
            // below, so a begin must exist before an end date arrives.
            case R.id.end_date:
                if (!useEnd) {
                    useEnd = true;
                    useEndCheck.setChecked(true);
                    updateUseEnd(useEndCheck.isChecked());
                }

                if (null == endTime) {
                    endTime = new ViewTime();
                }
                endTime.year = year;
                endTime.month = month;
                endTime.day = day;
                bindTimeButtons(endDateButton, endTimeButton, endTime);

                TzDateTime beginTzTime2 = new TzDateTime();
                beginTzTime2.setDateTime(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);

                TzDateTime endTzTime2 = new TzDateTime();
                endTzTime2.setDateTime(0, 0, 0, day, month - 1, year);

                // An end date before the begin pulls the begin back to that date, and the begin's
                // minutes drop to the end's if they are later.
                if (endTzTime2.getMillis(false) < beginTzTime2.getMillis(false)) {
                    beginTime.year = year;
                    beginTime.month = month;
                    beginTime.day = day;

                    bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
                    if (beginTime.hasMinutes() && endTime.hasMinutes() && endTime.minutes < beginTime.minutes) {
                        beginTime.minutes = endTime.minutes;
                    }
                    bindTimeButtons(beginDateButton, beginTimeButton, beginTime);

                    if (repeatMonthlyCheck.isChecked() && repeatMonthlyCheck.isEnabled()) {
                        recurrence = RepeatDescriber.describeAtTime(getMonthlyRule(beginTime), beginTime);
                    }
                }

                // A rule with an UNTIL bound is described again at the current begin and redrawn.
                // A rule without UNTIL is left as it is.
                if (StringUtils.isNotEmpty(recurrence)) {
                    try {
                        RRule rrule = new RRule(recurrence);
                        if (null != rrule.getUntil()) {
                            recurrence = RepeatDescriber.describeAtTime(rrule, beginTime);
                            updateRepeatRule(recurrence);
                        }
                    } catch (ParseException e) {
                        if (BuildConfigReader.debug) Log.e(logTag, "Parse error on event recurrence.", e);
                    }
                }
                updateCalendarView(getEventController(), getCalendar());
                break;

            // Picking a term date switches the term on and stores the date in beginTime.
            case R.id.term_date:
                if (!useTerm) {
                    useTerm = true;
                    useTermCheck.setChecked(true);
                    updateUseTerm(useTermCheck.isChecked());
                }

                if (null == beginTime) {
                    beginTime = new ViewTime();
                }
                beginTime.year = year;
                beginTime.month = month;
                beginTime.day = day;
                bindTimeButtons(termDateButton, termTimeButton, beginTime);
                if (repeatMonthlyCheck.isChecked() && repeatMonthlyCheck.isEnabled()) {
                    recurrence = RepeatDescriber.describeAtTime(getMonthlyRule(beginTime), beginTime);
                }
                updateCalendarView(getEventController(), getCalendar());
                break;
        }
    }

    /**
     * Applies a picked time in minutes from midnight to the begin, end or term, and keeps the
     * begin no later than the end.
     */
    @Override
    public void onTimeSet(int id, int minutes) {
        switch (id) {
            case R.id.begin_time:
                if (null == beginTime) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = minutes;
                bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
                if (beginTime.hasMinutes() && endTime != null && endTime.hasMinutes()) {
                    TzDateTime beginTzTime = new TzDateTime();
                    beginTzTime.setDateTime(0, null == beginTime.minutes ? 0: beginTime.minutes % 60, null == beginTime.minutes ? 0: beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);

                    TzDateTime endTzTime = new TzDateTime();
                    endTzTime.setDateTime(0, null == endTime.minutes ? 0 : endTime.minutes % 60, null == endTime.minutes ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);

                    // When the end comes before the begin, only the end's minutes are raised to
                    // match; on the same day, a begin at 15:00 (900) and an end at 14:00 give an
                    // end at 15:00.
                    if (endTzTime.getMillis(false) < beginTzTime.getMillis(false)) {
                        endTime.minutes = beginTime.minutes;
                        bindTimeButtons(endDateButton, endTimeButton, endTime);
                    }
                }
                bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                updateCalendarView(getEventController(), getCalendar());
                break;

            // Setting an end time switches the end on. beginTime is dereferenced without a null
            // check, so a begin must already exist.
            case R.id.end_time:
                if (!useEnd) {
                    useEnd = true;
                    useEndCheck.setChecked(true);
                    updateUseEnd(useEndCheck.isChecked());
                }

                if (null == endTime) {
                    endTime = new ViewTime();
                }
                endTime.minutes = minutes;
                bindTimeButtons(endDateButton, endTimeButton, endTime);

                if (beginTime.hasMinutes() && endTime.hasMinutes()) {
                    TzDateTime beginTzTime = new TzDateTime();
                    beginTzTime.setDateTime(0, null == beginTime.minutes ? 0 : beginTime.minutes % 60, null == beginTime.minutes ? 0 : beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);

                    TzDateTime endTzTime = new TzDateTime();
                    endTzTime.setDateTime(0, null == endTime.minutes ? 0 : endTime.minutes % 60, null == endTime.minutes ? 0 : endTime.minutes / 60, endTime.day, endTime.month - 1, endTime.year);

                    // An end earlier than the begin lowers the begin's minutes to the end's.
                    if (endTzTime.getMillis(false) < beginTzTime.getMillis(false)) {
                        beginTime.minutes = endTime.minutes;
                        bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
                    }
                }

                if (StringUtils.isNotEmpty(recurrence)) {
                    try {
                        RRule rrule = new RRule(recurrence);
                        if (null != rrule.getUntil()) {
                            recurrence = RepeatDescriber.describeAtTime(rrule, beginTime);
                            updateRepeatRule(recurrence);
                        }
                    } catch (ParseException e) {
                        if (BuildConfigReader.debug) Log.e(logTag, "Parse error on event recurrence.", e);
                    }
                }
                bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                updateCalendarView(getEventController(), getCalendar());
                break;

            // A term time switches the term on and is stored in beginTime.
            case R.id.term_time:
                if (!useTerm) {
                    useTerm = true;
                    useTermCheck.setChecked(true);
                    updateUseTerm(useTermCheck.isChecked());
                }

                if (null == beginTime) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = minutes;
                bindTimeButtons(termDateButton, termTimeButton, beginTime);
                bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                updateCalendarView(getEventController(), getCalendar());
                break;
        }
    }

    /**
     * Only schedules accept this; other kinds return at once. Only the begin date and its button
     * are updated, and the end is not moved.
     */
    @Override
    protected void setDate(int year, int month, int day) {
        if (!EventKind.SCHEDULE.equals(getEventController())) {
            return;
        }

        if (null == beginTime) {
            beginTime = new ViewTime();
        }
        beginTime.year = year;
        beginTime.month = month;
        beginTime.day = day;
        setDateButtonText(beginDateButton, beginTime.year, beginTime.month, beginTime.day);
    }

    /**
     * Same limit as setDate: only schedules accept it, and only the begin minutes and their button
     * change.
     */
    @Override
    protected void setTime(Integer minutes) {
        if (!EventKind.SCHEDULE.equals(getEventController())) {
            return;
        }

        if (null == beginTime) {
            beginTime = new ViewTime();
        }
        beginTime.minutes = minutes;
        setTimeButtonText(beginTimeButton, minutes);
    }

    /**
     * Clearing a time sets its minutes to null, making that side untimed. A missing ViewTime is
     * created first, so the clear always has an object to write to.
     */
    @Override
    public void onTimeCleared(int id) {
        switch (id) {
            case R.id.begin_time:
                if (null == beginTime) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = null;
                bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
                bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                updateCalendarView(getEventController(), getCalendar());
                break;

            case R.id.end_time:
                if (null == endTime) {
                    endTime = new ViewTime();
                }
                endTime.minutes = null;
                bindTimeButtons(endDateButton, endTimeButton, endTime);
                bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                updateCalendarView(getEventController(), getCalendar());
                break;

            case R.id.term_time:
                if (null == beginTime) {
                    beginTime = new ViewTime();
                }
                beginTime.minutes = null;
                bindTimeButtons(termDateButton, termTimeButton, beginTime);
                bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
                updateCalendarView(getEventController(), getCalendar());
                break;
        }
    }

    /**
     * With no begin yet, one is created for today in the calendar's default zone with no minutes,
     * and the chosen zone then replaces that default. An end with a date follows the begin's zone.
     */
    @Override
    public void onTimezoneSelected(String timezone) {
        ViewCalendar viewCalendar = getCalendar();
        if (null == beginTime) {
            TzDateTime tzTime = new TzDateTime();
            tzTime.setNow();

            beginTime = new ViewTime(
                    TzDateTime.getJulianDayWithOffset(tzTime.getMillis(false), tzTime.utcOffset),
                    null,
                    pickAvailableName(viewCalendar)
            );
        }
        beginTime.timezone = timezone;
        if (null != endTime && endTime.isDateSet()) {
            endTime.timezone = beginTime.timezone;
        }
        bindCalendarRow(timezoneContainer, timezoneSelectButton, viewCalendar, beginTime, endTime);
    }

    /**
     * Resets the begin's zone to the calendar default, and the end follows it if its date is set.
     * beginTime is used without a null check, so it must already exist.
     */
    @Override
    public void onTimezoneCleared() {
        ViewCalendar viewCalendar = getCalendar();
        beginTime.timezone = pickAvailableName(viewCalendar);
        if (null != endTime && endTime.isDateSet()) {
            endTime.timezone = beginTime.timezone;
        }
        bindCalendarRow(timezoneContainer, timezoneSelectButton, viewCalendar, beginTime, endTime);
    }

    /**
     * Does not switch calendars in this fragment. When the activity implements
     * EventTimeEditor.EventActionListener, it receives a freshly built event with the chosen
     * calendar number; otherwise the choice is ignored.
     */
    @Override
    public void onGoogleCalendarSelected(int requestCode, CalendarId id) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof EventTimeEditor.EventActionListener) {
            ViewEvent event = buildEvent();
            event.calendarId = id.number;
            ((EventTimeEditor.EventActionListener) activity).onEventEdit(id, event);
        }
    }

    /**
     * Choosing a mark clears any icon, both in the field and on the button.
     */
    @Override
    public void onMarkSelected(int id, EventMark mark) {
        this.icon = null;
        this.mark = mark;
        iconButton.setIcon(null);
        iconButton.setMark(mark);
    }

    @Override
    public void onMarkDeleted(int id) {
        this.icon = null;
        this.mark = null;
        iconButton.setIcon(null);
        iconButton.setMark(null);
    }

    /**
     * Choosing an icon clears any mark, mirroring onMarkSelected.
     */
    @Override
    public void onIconSelected(int id, EventIcon icon) {
        this.icon = icon;
        this.mark = null;
        iconButton.setIcon(icon);
        iconButton.setMark(null);
    }

    @Override
    public void onIconDeleted(int id) {
        this.icon = null;
        this.mark = null;
        iconButton.setIcon(null);
        iconButton.setMark(null);
    }

    @Override
    public void onInputHistoryTitleSelected(String title) {
        titleEdit.setText(title);
    }

    @Override
    public void onInputHistoryLocationSelected(String location) {
        locationEdit.setText(location);
    }

    /**
     * The given list is copied into the field's own list rather than kept, and a null list leaves
     * no reminders.
     */
    @Override
    public void onRemindersChanged(ArrayList<ViewReminder> reminders) {
        this.reminders.clear();
        if (null != reminders) {
            this.reminders.addAll(reminders);
        }
        updateReminderChecks(this.reminders);
    }

    /**
     * The detail dialog's rule replaces the recurrence as is and is then classified by
     * updateRepeatRule.
     */
    @Override
    public void onRuleSelected(String rule) {
        this.recurrence = rule;
        updateRepeatRule(rule);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The add-item dialog's zone callbacks do the same as the zone picker's.
     */
    @Override
    public void onTimezoneSelected2(String timezone) {
        onTimezoneSelected(timezone);
    }

    @Override
    public void onTimezoneCleared2() {
        onTimezoneCleared();
    }

    /**
     * Only the text color button's id is handled; other ids are ignored.
     */
    @Override
    public void onColorSelected(int id, String color) {
        switch (id) {
            case R.id.text_color:
                applyColor(color);
                break;
        }
    }

    /**
     * Offers the one-occurrence and all-occurrences choices under identifier 264, hiding the soft
     * keyboard first so the list is not covered.
     */
    private void showModifyRepeatDialog() {
        String[] items = {
                getString(R.string.events__modify_repeat_schedule_select),
                getString(R.string.events__modify_repeat_schedule_all),
        };

        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(EventEditFragment.this, 264, new JAlertDialogFragment.Builder().setTitle(R.string.events__modify_repeat_schedule_title).setItems(items));
        DialogHelper.show(getActivity(), dialog);
    }

    @Override
    public void onDialogClick(int identifier, Bundle args, DialogInterface dialog, int which) {
        super.onDialogClick(identifier, args, dialog, which);

        // For identifier 264, item 0 selects a single occurrence and item 1 all of them. Choosing
        // a single occurrence moves the form to selectedDate through applyDateShift, and the
        // enable rules for that mode are then applied by updateCalendarView.
        switch (identifier) {
            case 264:
                switch (which) {
                    case 0:
                        repeatModification = REPEAT_MODIFICATION_SELECTED;
                        break;
                    case 1:
                        repeatModification = REPEAT_MODIFICATION_ALL;
                        break;
                    case 2:
                        repeatModification = REPEAT_MODIFICATION_SCHEDULE;
                        break;
                    default:
                        repeatModification = REPEAT_MODIFICATION_NONE;
                        break;
                }
                if (isRepeatModified()) {
                    applyDateShift();
                }
                updateCalendarView(getEventController(), getCalendar());
                break;
        }
    }

    @Override
    public void onDialogCancelled(int identifier, Bundle args, DialogInterface dialog) {
        super.onDialogCancelled(identifier, args, dialog);

        switch (identifier) {
            // Dismissing the occurrence choice without picking one closes the whole editor.
            case 264:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
        }
    }

    /**
     * Opens the input history for the title or location field; the picked text comes back through
     * onInputHistoryTitleSelected or onInputHistoryLocationSelected.
     */
    @Override
    public void onDropDownClick(View view) {
        int id = null == view ? View.NO_ID : view.getId();
        switch (id) {
            case R.id.location:
                InputHistoryDialog locationDialog = InputHistoryDialog.newInstance(EventEditFragment.this, TextField.LOCATION);
                DialogHelper.show(getActivity(), locationDialog);
                break;

            case R.id.title:
                InputHistoryDialog titleDialog = InputHistoryDialog.newInstance(EventEditFragment.this, TextField.TITLE);
                DialogHelper.show(getActivity(), titleDialog);
                break;
        }
    }

    /**
     * Opens the photo picker only when PermissionUtils.containsGrantedResult accepts the grant
     * results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                getActivity();
                if (PermissionUtils.containsGrantedResult(grantResults)) {
                    PhotoPickerFragment photoDialog = PhotoPickerFragment.newInstance(EventEditFragment.this, -1, getString(R.string.photo_select));
                    DialogHelper.show(getActivity(), photoDialog);
                }
                break;
        }
    }

    /**
     * True only when one occurrence was chosen; editing all occurrences is not a repeat
     * modification here.
     */
    private boolean isRepeatModified() {
        return REPEAT_MODIFICATION_SELECTED == repeatModification;
    }

    private void syncCompletable(boolean visible) {
        GeneralPreferences.getInstance().getBooleanDefault("display_setting_completable_schedule", true);
    }

    /**
     * Stores the palette name and colors the color button. An empty name, or a name the theme does
     * not resolve (getColorByName returns null), falls back to the theme's title color.
     */
    private void applyColor(String color) {
        this.color = color;

        CalendarColorSet cs = ThemeManager.getInstance().getTheme();
        Integer titleColor = TextUtils.isEmpty(this.color) ? cs.title_color : cs.getColorByName(this.color);
        if (null == titleColor) {
            titleColor = cs.title_color;
        }
        textColorButton.setTextColor(titleColor);
    }

    /**
     * Marking a holiday clears the begin and end minutes and disables both time buttons. Unmarking
     * only re-enables them; the cleared minutes are not restored. beginTime is used without a null
     * check here.
     */
    private void applyHoliday(boolean holiday) {
        if (holiday) {
            beginTime.minutes = null;
            if (null != endTime) {
                endTime.minutes = null;
            }
            bindTimeButtons(beginDateButton, beginTimeButton, beginTime);
            bindTimeButtons(endDateButton, endTimeButton, endTime);
            bindCalendarRow(timezoneContainer, timezoneSelectButton, getCalendar(), beginTime, endTime);
            beginTimeButton.setEnabled(false);
            endTimeButton.setEnabled(false);
        } else {
            beginTimeButton.setEnabled(true);
            endTimeButton.setEnabled(true);
        }

        updateCalendarView(getEventController(), getCalendar());
    }

    /**
     * Important entries show the title and checkbox in the theme's important text color, and
     * others in the title color.
     */
    private void applyImportantColor(boolean forceEnabled) {
        ColorSet cs = ThemeManager.getInstance().getTheme();
        if (forceEnabled) {
            titleEdit.setTextColor(cs.important_text_color);
            importantCheck.setTextColor(cs.important_text_color);
        } else {
            titleEdit.setTextColor(cs.title_color);
            importantCheck.setTextColor(cs.title_color);
        }
    }

    /**
     * Enables the repeat, countdown and notify controls for every non-task kind, and for tasks
     * only when the term is on. Either branch makes sure beginTime exists, as today in the
     * calendar's zone with no minutes. With the term on, the zone row is bound to that begin; with
     * it off, it is bound with no times.
     */
    private void updateUseTerm(boolean enableTerm) {
        ViewCalendar viewCalendar = getCalendar();
        EventKind eventKind = getEventController();
        boolean enabled = !EventKind.TASK.equals(eventKind) ||
                (EventKind.TASK.equals(eventKind) && enableTerm);
        // 繰り返し設定
        repeatYearlyCheck.setEnabled(enabled);
        repeatMonthlyCheck.setEnabled(enabled);
        repeatDetailButton.setEnabled(enabled);
        repeatRuleText.setVisibility(enabled && !TextUtils.isEmpty(recurrence) ? View.VISIBLE : View.GONE);

        countdownCheck.setEnabled(enabled);

        notifyTenAgoCheck.setEnabled(enabled);
        notifyCheck.setEnabled(enabled);
        notifyDetailButton.setEnabled(enabled);

        if (enableTerm) {
            if (null == beginTime) {
                TzDateTime tzTime = new TzDateTime();
                tzTime.setNow();

                beginTime = new ViewTime(
                        TzDateTime.getJulianDayWithOffset(tzTime.getMillis(false), tzTime.utcOffset),
                        null,
                        pickAvailableName(viewCalendar)
                );
            }

            bindTimeButtons(termDateButton, termTimeButton, beginTime);
            bindCalendarRow(timezoneContainer, timezoneSelectButton, viewCalendar, beginTime);
        } else {
            if (null == beginTime) {
                TzDateTime tzTime = new TzDateTime();
                tzTime.setNow();

                beginTime = new ViewTime(
                        TzDateTime.getJulianDayWithOffset(tzTime.getMillis(false), tzTime.utcOffset),
                        null,
                        pickAvailableName(viewCalendar)
                );
            }

            bindTimeButtons(termDateButton, termTimeButton, beginTime);
            bindCalendarRow(timezoneContainer, timezoneSelectButton, viewCalendar);
        }
        updateCalendarView(getEventController(), getCalendar());
    }

    /**
     * Makes sure an end exists: a copy of the begin, or today with no minutes in the calendar's
     * zone. The zone row includes the end only while the end is on.
     */
    private void updateUseEnd(boolean enableEnd) {
        ViewCalendar viewCalendar = getCalendar();

        if (null == endTime) {
            if (null != beginTime) {
                endTime = new ViewTime(beginTime);
            } else {
                TzDateTime tzTime = new TzDateTime();
                tzTime.setNow();

                String timezone = pickAvailableName(viewCalendar);
                endTime = new ViewTime(
                        TzDateTime.getJulianDayWithOffset(tzTime.getMillis(false), tzTime.utcOffset),
                        null,
                        timezone
                );
            }
        }

        bindTimeButtons(endDateButton, endTimeButton, endTime);
        if (enableEnd) {
            bindCalendarRow(timezoneContainer, timezoneSelectButton, viewCalendar, beginTime, endTime);
        } else {
            bindCalendarRow(timezoneContainer, timezoneSelectButton, viewCalendar, beginTime);
        }

        // The holiday rule runs again afterwards, so a newly created end also loses its minutes
        // while the holiday is checked.
        applyHoliday(holidayCheck.isChecked());
        syncCompletable(completedCheck.isChecked());
        updateCalendarView(getEventController(), getCalendar());
    }

    /**
     * A null id selects the new-entry title for the kind; any id selects the edit title.
     */
    public static int getTitleResId(EventKind eventKind, Long id) {
        return EventKind.TASK.equals(eventKind) ?
                (null == id ? R.string.events__task_new_edit_title : R.string.events__task_edit_title) :
                (null == id ? R.string.events__schedule_new_edit_title : R.string.events__schedule_edit_title);
    }

    @Override
    protected void updateTags(ArrayList<ViewTag> tags) {}

    /**
     * Central refresh for visibility, dimming and enabled states. Every handler that changes the
     * kind, the toggles or the dates calls it.
     */
    @Override
    protected void updateCalendarView(EventKind eventKind, ViewCalendar viewCalendar) {
        // The photo button shows only for calendars without a provider, and only when the mode
        // does not disable PHOTO. Otherwise it is INVISIBLE, which keeps its space in the layout.
        final boolean photoVisible = null == (viewCalendar == null ? null : viewCalendar.getProvider()) &&
                (modeInfo == null || !modeInfo.isFunctionDisabled(ModeInfo.Function.PHOTO));
        if (EventKind.TASK.equals(eventKind)) {
            if (useEnd) {
                endDateButton.setAlpha(useEnd && (null == beginTime || !beginTime.isSameDateAs(endTime)) ? 1f : 0.3f);
                endTimeButton.setAlpha(!useEnd ? 0.3f : 1f);
            } else {
                termDateButton.setAlpha(useTerm ? 1f : 0.3f);
                termTimeButton.setAlpha(!useTerm ? 0.3f : 1f);
            }
        } else {
            // The end date is dimmed to 0.3 alpha when the end is off, or when it falls on the
            // begin's date; the end time is dimmed only when the end is off.
            endDateButton.setAlpha(useEnd && (null == beginTime || !beginTime.isSameDateAs(endTime)) ? 1f : 0.3f);
            endTimeButton.setAlpha(!useEnd ? 0.3f : 1f);
        }

        // Tasks show either the begin/end rows or the term row, depending on useEnd, and hide
        // location, holiday, completed, icon, repeat and the two other rows. Other kinds show
        // begin and end, and show the completed box when the display preference allows.
        if (EventKind.TASK.equals(eventKind)) {
            if (useEnd) {
                trBegin.setVisibility(View.VISIBLE);
                trEnd.setVisibility(View.VISIBLE);
                trTerm.setVisibility(View.GONE);
            } else {
                trBegin.setVisibility(View.GONE);
                trEnd.setVisibility(View.GONE);
                trTerm.setVisibility(View.VISIBLE);
            }
            trLocation.setVisibility(View.GONE);
            holidayCheck.setVisibility(View.GONE);
            completedCheck.setVisibility(View.GONE);
            iconButton.setVisibility(View.GONE);
            trRepeat.setVisibility(View.GONE);
            trOther.setVisibility(View.GONE);
            trOther2.setVisibility(View.GONE);
            photoButton.setVisibility(photoVisible ? View.VISIBLE : View.INVISIBLE);
        } else {
            trBegin.setVisibility(View.VISIBLE);
            trEnd.setVisibility(View.VISIBLE);
            trTerm.setVisibility(View.GONE);
            trLocation.setVisibility(View.VISIBLE);
            holidayCheck.setVisibility(View.VISIBLE);
            completedCheck.setVisibility(GeneralPreferences.getInstance().getBooleanDefault("display_setting_completable_schedule", true) ? View.VISIBLE : View.GONE);
            photoButton.setVisibility(photoVisible ? View.VISIBLE : View.INVISIBLE);
        }

        // Editing all occurrences locks the date buttons, and editing one occurrence locks the
        // repeat controls. With no modification selected, the enabled states are left as earlier
        // calls set them.
        switch (repeatModification) {
            case REPEAT_MODIFICATION_ALL:
                beginDateButton.setEnabled(false);
                endDateButton.setEnabled(false);
                termDateButton.setEnabled(false);
                break;

            case REPEAT_MODIFICATION_SCHEDULE:
                beginDateButton.setEnabled(true);
                endDateButton.setEnabled(true);
                termDateButton.setEnabled(true);
                break;

            case REPEAT_MODIFICATION_SELECTED:
                beginDateButton.setEnabled(true);
                endDateButton.setEnabled(true);
                termDateButton.setEnabled(true);
                repeatDetailButton.setEnabled(false);
                repeatYearlyCheck.setEnabled(false);
                repeatMonthlyCheck.setEnabled(false);
                break;
        }
    }

    /**
     * Redraws the notify checkboxes in one of three states. With no reminders, the ten-minute box
     * is shown unchecked. With only default reminders, per ViewReminder.isDefaultList, it is shown
     * checked. With any other list, it is hidden and the generic notify box is shown checked.
     */
    private void updateReminderChecks(final List<ViewReminder> reminders) {
        if (null != reminders && !reminders.isEmpty()) {
            if (ViewReminder.isDefaultList(reminders)) {
                if (null != notifyTenAgoCheck) {
                    notifyTenAgoCheck.setVisibility(View.VISIBLE);
                    notifyTenAgoCheck.setChecked(true);
                }
                if (null != notifyCheck) {
                    notifyCheck.setVisibility(View.GONE);
                    notifyCheck.setChecked(false);
                }
            } else {
                if (null != notifyTenAgoCheck) {
                    notifyTenAgoCheck.setVisibility(View.GONE);
                    notifyTenAgoCheck.setChecked(false);
                }
                if (null != notifyCheck) {
                    notifyCheck.setVisibility(View.VISIBLE);
                    notifyCheck.setChecked(true);
                }
            }
        } else {
            if (null != notifyTenAgoCheck) {
                notifyTenAgoCheck.setVisibility(View.VISIBLE);
                notifyTenAgoCheck.setChecked(false);
            }
            if (null != notifyCheck) {
                notifyCheck.setVisibility(View.GONE);
                notifyCheck.setChecked(false);
            }
        }
    }

    /**
     * Resets the repeat row to both checkboxes visible and unchecked, then classifies the rule. It
     * parses the recurrence field rather than rule; every caller has set recurrence to the same
     * text first.
     */
    private void updateRepeatRule(String rule) {
        repeatRuleText.setVisibility(View.GONE);
        repeatRuleText.setText("");

        repeatYearlyCheck.setVisibility(View.VISIBLE);
        repeatMonthlyCheck.setVisibility(View.VISIBLE);

        repeatYearlyCheck.setChecked(false);
        repeatMonthlyCheck.setChecked(false);

        if (!TextUtils.isEmpty(rule)) {
            RRule rrule;
            try {
                rrule = new RRule(recurrence);
                // Rules are compared by their describeRule text. A match with the plain yearly
                // rule, or with the monthly rule for the begin's day, checks that box and stops.
                if (RepeatDescriber.describeRule(getYearlyRule()).equals(RepeatDescriber.describeRule(rrule))) {
                    repeatYearlyCheck.setChecked(true);
                    return;
                }
                if (RepeatDescriber.describeRule(getMonthlyRule(beginTime)).equals(RepeatDescriber.describeRule(rrule))) {
                    repeatMonthlyCheck.setChecked(true);
                    return;
                }

                // Any other rule is shown as a text description computed from the begin in the
                // begin's zone, and both checkboxes are hidden. beginTime must be set by this
                // point.
                TzDateTime beginTzTime = new TzDateTime(beginTime.timezone);
                if (null != beginTime.minutes) {
                    beginTzTime.setDateTime(0, beginTime.minutes % 60, beginTime.minutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
                } else {
                    beginTzTime.setDateTime(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
                }

                repeatRuleText.setVisibility(View.VISIBLE);
                repeatRuleText.setText(RepeatDescriber.describeRepeat(getActivity(), rrule, beginTzTime.getMillis(false), beginTime.timezone));

                repeatYearlyCheck.setVisibility(View.GONE);
                repeatMonthlyCheck.setVisibility(View.GONE);
            } catch (ParseException e) {
                if (BuildConfigReader.debug) Log.e(logTag, "Parse error on event recurrence.", e);
            }
        }
    }

    /**
     * Set from the answer to dialog 264, saved and restored with the instance state, and read by
     * updateCalendarView, isRepeatModified and saveEvent.
     */
    private static final int REPEAT_MODIFICATION_NONE = 0;
    private static final int REPEAT_MODIFICATION_SELECTED = 1;
    private static final int REPEAT_MODIFICATION_ALL = 2;
    private static final int REPEAT_MODIFICATION_SCHEDULE = 3;
    private int repeatModification = REPEAT_MODIFICATION_NONE;

    /**
     * Rules created on first use and reused afterwards. getMonthlyRule overwrites BYMONTHDAY on
     * the shared object at every call, so a rule returned earlier changes with later calls.
     */
    private RRule yearlyRule;
    private RRule monthlyRule;

    private RRule getYearlyRule() {
        if (null == yearlyRule) {
            RRule rule = new RRule();
            rule.setFreq(Frequency.YEARLY);
            yearlyRule = rule;
        }
        return yearlyRule;
    }

    private RRule getMonthlyRule(ViewTime time) {
        if (null == monthlyRule) {
            RRule rule = new RRule();
            rule.setFreq(Frequency.MONTHLY);
            monthlyRule = rule;
        }
        if (null != time) {
            monthlyRule.setByMonthDay(new int[]{time.day});
        }
        return monthlyRule;
    }

    /**
     * Validates the event that would be saved, by building it fresh. The checks run in order:
     * title, location, summary, date range, then the recurrence limit. The first non-empty message
     * is returned, and null means the event is valid.
     */
    public String validate() {
        Context context = getActivity();
        ViewEvent event = buildEvent();

        String error;
        error = event.validateTitle(context);
        if (StringUtils.isNotEmpty(error)) {
            return error;
        }
        error = event.validateLocation(context);
        if (StringUtils.isNotEmpty(error)) {
            return error;
        }
        error = event.validateSummary(context);
        if (StringUtils.isNotEmpty(error)) {
            return error;
        }

        ViewTime beginTime = event.getBeginTime();
        ViewTime endTime = event.getEndTime();
        // The range check runs only when both sides have dates. A begin without minutes counts
        // from 00:00, and an end without minutes counts as 23:59:59 of its day. For example, a
        // begin on the 10th at 09:00 with an untimed end on the 10th passes.
        if (null != beginTime && null != endTime && beginTime.isDateSet() &&  endTime.isDateSet()) {
            TzDateTime bt = new TzDateTime(beginTime.timezone);
            bt.setDateTime(0, 0, 0, beginTime.day, beginTime.month - 1, beginTime.year);
            TzDateTime et = new TzDateTime(endTime.timezone);
            et.setDateTime(0, 0, 0, endTime.day, endTime.month - 1, endTime.year);

            if (beginTime.hasMinutes()) {
                bt.hour = beginTime.minutes / 60;
                bt.minute = beginTime.minutes % 60;
            }
            if (endTime.hasMinutes()) {
                et.hour = endTime.minutes / 60;
                et.minute = endTime.minutes % 60;
            } else {
                et.hour = 23;
                et.minute = 59;
                et.second = 59;
            }
            long bm = bt.computeMillis(false);
            long em = et.computeMillis(false);
            if (em < bm) {
                int btDay = TzDateTime.getJulianDayWithOffset(bm, bt.utcOffset);
                int etDay = TzDateTime.getJulianDayWithOffset(em, et.utcOffset);
                int bEpochDay = btDay;
                // 24時以上の場合は1日減らす
                if (beginTime.hasMinutes() && beginTime.minutes >= 1440) {
                    bEpochDay -= 1;
                }

                // When the end is untimed and falls on the begin's adjusted day, the message asks
                // for an end time; any other reversed range gets the general date-range error.
                if (!endTime.hasMinutes() && bEpochDay == etDay) {
                    return context.getString(R.string.events__error_require_end_time);
                } else {
                    return context.getString(R.string.events__error_date_range);
                }
            }
        }

        // A repeating event may not use past-midnight minutes (1440 or more) for its begin or its
        // end.
        if (!TextUtils.isEmpty(event.rrule) && ((event.beginMin != null && event.beginMin >= 1440) || (event.endMin != null && event.endMin >= 1440))) {
            return context.getString(R.string.events__error_recurrent_event_over_24_hour);
        }
        return null;
    }
}
