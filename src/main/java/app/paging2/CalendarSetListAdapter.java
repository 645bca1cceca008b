/*
 * Shows the calendars and tags that belong to one source calendar's calendar set as a checkable,
 * sectioned list, and reports row taps, color taps and long presses to the parent fragment.
 * refresh2 rebuilds the whole list on a background task. It first reads the stored set rows for
 * the source into checked/color maps, then adds Google calendars, app calendars in ordered query
 * groups, holidays, anniversary calendars and stray-calendar id sets, recording where each section
 * starts. reload keeps the existing rows and only re-reads the set, rewriting each item's checked
 * flag and color in place. The loading and reloadPending flags keep one task running at a time; a
 * refresh2 call made during a run is repeated when that run finishes. The section index methods
 * map list positions to sections through sectionStarts, shifted by positionOffset.
 */
package app.paging2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.action.ActionRequest;
import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import app.calendar.query.CalendarQuery;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.gcal.CalendarQueries;
import app.icon.SelectorIconDrawable;
import app.listing.SectionAdapter;
import app.prefs.GeneralPreferences;
import app.settings.ToolbarAction;
import app.theme.ThemeManager;
import app.util.CompareUtils;
import app.util.LocaleUtils;
import app.util.StringUtils;
import app.list.item.ActionItem;
import app.list.item.CalendarListItem;
import calendarset.CalendarSetData;
import calendarsync.CalendarEventUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_provider.CalendarSetDataDao;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JColorButton;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import db.CalendarStoreType;
import db.CalendarType;
import db.ContentProviderType;
import db.EntryType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.fasterxml.jackson.core.type.TypeReference;
import json.JsonConverter;
import androidx.core.content.ContextCompat;

/**
 * Items reach the adapter either by a full rebuild in refresh2 or by in-place updates in reload.
 * sectionStarts and sectionItems are parallel arrays: entry i gives the first item index of
 * section i and its header item. The two id sets are filled by the last refresh and consulted by
 * getView and its listeners.
 */
public class CalendarSetListAdapter extends ListBaseAdapter<CalendarListItem> implements Refreshable, Reloadable, SectionAdapter, ScrollableSectionIndexer {
    /**
     * Together with sourceId this forms the target CalendarId that every background task queries
     * for; both tasks return null when that target has a null type or number.
     */
    private String sourceName;
    private Long sourceId;

    /**
     * Receives row callbacks; each listener checks it with instanceof against a specific callback
     * interface, so a null or non-implementing fragment simply makes the tap do nothing.
     */
    private Fragment parentFragment;

    /**
     * True from markLoading until a task's completion callback clears it; while set, reload is
     * ignored and refresh2 is deferred.
     */
    private boolean loading;
    /**
     * Set when refresh2 is called during a running task; the completion callback clears it and
     * starts one more refresh2.
     */
    private boolean reloadPending;

    /**
     * Ids of weather-provider stray calendars; getView hides the color button of any row whose
     * calendarId is in this set.
     */
    private final Set<CalendarId> hiddenIds = Collections.synchronizedSet(new HashSet<CalendarId>());
    /**
     * Ids of profile-passport stray calendars; a long press only triggers the rename callback for
     * rows whose calendarId is in this set.
     */
    private final Set<CalendarId> checkedIds = Collections.synchronizedSet(new HashSet<CalendarId>());

    /**
     * Non-decreasing item indices where each section begins, or null when there are no sections;
     * the section lookups depend on the ascending order.
     */
    private int[] sectionStarts;
    /**
     * Header item for each entry of sectionStarts, at the same index; returned as the section
     * objects of getSections.
     */
    private CalendarListItem[] sectionItems;

    /**
     * Starts with no sections, so getSections is empty, getSectionForPosition returns 0 and
     * getPositionForSection returns positionOffset until the first refresh completes.
     */
    public CalendarSetListAdapter(Context context) {
        super(context);
        this.parentFragment = null;
        this.loading = false;
        this.reloadPending = false;
        this.sectionStarts = null;
        this.sectionItems = null;
        this.positionOffset = 0;
    }

    /**
     * Gate for the rename long press; membership comes from the profile-passport stray calendars
     * gathered by the last refresh.
     */
    private boolean isChecked(CalendarId calendarId) {
        return this.checkedIds.contains(calendarId);
    }

    /**
     * Replaces the contents rather than the reference, so the final synchronized set keeps its
     * identity.
     */
    private void setCheckedIds(Set<CalendarId> calendarIds) {
        this.checkedIds.clear();
        this.checkedIds.addAll(calendarIds);
    }

    /**
     * Same in-place replacement as setCheckedIds, applied to the ids whose color button is hidden.
     */
    private void setHiddenIds(Set<CalendarId> calendarIds) {
        this.hiddenIds.clear();
        this.hiddenIds.addAll(calendarIds);
    }

    /**
     * Copies the task's lists into arrays. When the two sizes differ both arrays become null,
     * which the section methods treat as having no sections. Fetcher appends a start and a header
     * together, so the sizes normally match.
     */
    private void setSections(List<Integer> sectionStarts, List<CalendarListItem> sectionItems) {
        if(sectionStarts.size() != sectionItems.size()) {
            this.sectionStarts = null;
            this.sectionItems = null;
            return;
        }
        int count = sectionStarts.size();
        this.sectionStarts = new int[count];
        this.sectionItems = new CalendarListItem[count];
        for(int i = 0; i < count; i++) {
            this.sectionStarts[i] = sectionStarts.get(i);
            this.sectionItems[i] = sectionItems.get(i);
        }
    }

    /**
     * Full rebuild. If a task is already running it only marks a pending reload and returns; the
     * running task's completion callback then calls refresh2 again. Otherwise it sets loading
     * before starting, so a second call arriving before completion is deferred.
     */
    @Override
    public void refresh2() {
        if(isLoading()) {
            markReloadPending();
            return;
        }
        markLoading();

        // The target is fixed here from the current source, so a setSource call during the task
        // affects only the next run.
        final CalendarId target = new CalendarId(this.sourceName, this.sourceId);
        // Weak references keep the background task from holding the context or the adapter alive;
        // each callback checks for null before use.
        final WeakReference<Context> contextRef = new WeakReference<>(getContext());
        final WeakReference<CalendarSetListAdapter> adapterRef = new WeakReference<>(this);

        // Builds the item list on a background thread and collects section starts, headers and the
        // two id sets in its own fields; onResult copies them into the adapter together with the
        // items.
        final class Fetcher extends ParallelAsyncTask<Void, Void, List<CalendarListItem>> {

            private final List<Integer> sectionStarts = new ArrayList<>();
            private final List<CalendarListItem> sectionItems = new ArrayList<>();
            private final Set<CalendarId> hiddenIds = new HashSet<>();
            private final Set<CalendarId> checkedIds = new HashSet<>();

            /**
             * Adds a Google section only when logged in and both calendar permissions are granted.
             * The start index is the list size before any Google row, and the header is recorded
             * even when the cursor returns no rows. Each row's checked flag and color come from
             * the set map keyed by the Google entry's id, defaulting to unchecked and 0.
             */
            private void appendGoogleEvents(Context context, CalendarId target, Map<CalendarId, CalendarStyle> checked, List<CalendarListItem> items) {
                if(CalendarEventUtils.isLoggedIn()) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        // Local start of this Google section; both the section record and the
                        // insertion point for the target calendar use it.
                        int count = items.size();
                        sectionStarts.add(count);
                        sectionItems.add(ActionItem.createHeader(context, target, R.string.google_calendar));
                        {
                            // One entity is rebound for every row; its field values are passed
                            // into the new item before the next bindEntity overwrites them.
                            final GcalContract.Calendar entry = new GcalContract.Calendar();
                            TypedCursor<GcalContract.Calendar> cursor = null;
                            try {
                                cursor = CalendarQueries.queryCalendars(context, null);
                                while (cursor != null && cursor.moveToNext()) {
                                    cursor.bindEntity(entry);
                                    final CalendarStyle style = checked.get(new CalendarId(entry));
                                    final CalendarListItem item = CalendarListItem.createGoogle(context, target, entry.rowId, entry.displayName, checkedOf(style), colorOf(style));
                                    // 現在のカレンダーはGoogleセクションの先頭に置く
                                    if (target.number.equals(entry.rowId)) {
                                        // Inserting at the section start pushes the Google rows
                                        // added before it down by one. For example, with the
                                        // section starting at 4 and rows A, B already at 4 and 5,
                                        // the target T goes to 4 and A, B move to 5 and 6.
                                        items.add(count, item);
                                    } else {
                                        items.add(item);
                                    }
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            protected List<CalendarListItem> doInBackground(Void... voids) {
                // Returning null makes onResult clear the adapter and install empty sections, so a
                // missing context or incomplete target empties the list.
                final Context context = contextRef.get();
                if(context == null || target.type == null || target.number == null) {
                    return null;
                }

                // Maps built from the stored set rows: enebledIds holds the calendar-level style
                // per calendar id, and tags maps each calendar id to its tag name and tag style.
                final Map<CalendarId, CalendarStyle> enebledIds = new HashMap<>();
                final Map<CalendarId, Map<String, CalendarStyle>> tags = new HashMap<>();
                {
                    final CalendarSetData set = new CalendarSetData();
                    final CalendarSetDataDao dao = DaoManager.getDao(CalendarSetData.class);
                    // Reads every set row stored for the target calendar; rows are handled by
                    // calendar type in the branches below.
                    final TypedCursor<CalendarSetData> cursor = dao.queryTypedContext(context, dao.getCalendarSetUri(target.type.value(), target.number), null, null, null);
                    try {
                        while (cursor != null && cursor.moveToNext()) {
                            cursor.bindEntity(set);
                            // The id pairs the row's calendar type with its calendar id, the same
                            // shape appendCalendarEntry and the holiday loop use for lookups.
                            final CalendarId id = new CalendarId(set.calendarType, set.calendarId);
                            final CalendarType calendarType = CalendarType.valueOfSelf(set.calendarType);
                            // Types outside DISPLAYABLE are skipped entirely, so they get neither
                            // a calendar style nor tag styles.
                            if(!CompareUtils.containsValue(calendarType, CalendarType.DISPLAYABLE)) {
                                // 未対応のカレンダータイプ
                                continue;
                            } else if(CalendarType.NATIONAL_HOLIDAY.equals(calendarType)) {
                                // 祝日カレンダー
                                enebledIds.put(id, new CalendarStyle(set.checked, set.color));
                            } else if(CalendarType.ROKUYO.equals(calendarType) || CalendarType.OLDCAL.equals(calendarType)
                                    || CalendarType.ISLAMICCAL.equals(calendarType) || CalendarType.WEEKNUM.equals(calendarType)
                                    || CalendarType.MOONAGE.equals(calendarType)) {
                                // 記念日カレンダー
                                enebledIds.put(id, new CalendarStyle(set.checked, set.color));
                            } else {
                                // 通常カレンダー
                                if(!enebledIds.containsKey(id)) {
                                    // For a normal calendar, only the first row seen for an id
                                    // supplies the calendar-level style, while every row adds a
                                    // tag style. Example: rows (X, tag "a") and (X, tag "b") give
                                    // enebledIds[X] from the "a" row and tags[X] = {a, b}.
                                    enebledIds.put(id, new CalendarStyle(set.checked, set.color));
                                }
                                // The finally block stores the map back, which is what registers a
                                // newly created map on the first row for an id.
                                Map<String, CalendarStyle> styles = tags.get(id);
                                try {
                                    if(styles == null) {
                                        styles = new HashMap<>();
                                    }
                                    styles.put(set.tagName, new CalendarStyle(set.tagChecked, set.tagColor));
                                } finally {
                                    tags.put(id, styles);;
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // With the query's five scalar arguments, the four eventTypes entries fill the
                // nine placeholders of the EXISTS queries in order: the first binds to key=? and
                // the other three to IN (?,?,?). types holds only that first entry, for the single
                // key placeholder of the NOT EXISTS queries.
                final List<String> types = new ArrayList<>();
                final List<String> eventTypes = new ArrayList<>();
                {
                    types.add("info:quatefen/calendars#extension/legacy");
                    eventTypes.add("info:quatefen/calendars#extension/legacy");
                    eventTypes.add(EntryType.CALENDAR.value());
                    eventTypes.add(EntryType.TASK.value());
                    eventTypes.add(EntryType.DIARY.value());
                }
                // The converter and calendar DAO are shared by every section below;
                // appendCalendarEntry uses the converter to parse each calendar's tag list.
                final List<CalendarListItem> items = new ArrayList<>();
                final JsonConverter converter = new JsonConverter();
                final CalendarDao dao = DaoManager.getDao(QuatefenContract.Calendar.class);

                int count;

                // 外部カレンダー
                count = items.size();
                // Set when the target app calendar has a provider; such a target is listed at the
                // top of the second section instead of here.
                boolean calendarMode = false;
                // A Google target gets the Google section first; the other Google branch below
                // runs only for non-Google targets, so Google calendars appear at most once.
                if(CalendarEventUtils.isGoogleCalendar(target)) {
                    // googleカレンダー
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        appendGoogleEvents(context, target, enebledIds, items);
                    }
                } else {
                    // Jorteカレンダー
                    final QuatefenContract.Calendar calendar = dao.findById(context, target.number);
                    // A target id with no app calendar row adds nothing here.
                    if (calendar != null) {
                        if (ViewCalendar.providerOf(calendar) != null) {
                            calendarMode = true;
                        }
                        if (!calendarMode) {
                            // The target calendar and its tag rows open the list.
                            appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                        }
                    }
                }
                // Subclass hook; when it returns true an action row joins the first section.
                if(hasExtraSection()) {
                    items.add(ActionItem.createAction(context, target));
                }
                // A header is recorded only if the section gained rows. Example: a provider-backed
                // target with no extra section leaves count 0 equal to the size 0, so no section
                // is added.
                if(count < items.size()) {
                    sectionStarts.add(count);
                    sectionItems.add(ActionItem.createHeader(context, target, R.string.calendar));
                }
                // 公式・カレンダーデータ
                {
                    // Start of the second section, the app calendars whose extended properties
                    // mark them with one of the three entry types.
                    count = items.size();
                    // Single entity rebound by every cursor in this block; appendCalendarEntry
                    // reads its fields immediately.
                    final QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
                    // A provider-backed target is placed first in this section, looked up again by
                    // id.
                    if (calendarMode) {
                        QuatefenContract.Calendar calendarItem = dao.findById(context, target.number);
                        if (calendarItem != null) {
                            appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendarItem);
                        }
                    }
                    {
                        // First of four queries that differ only in the ownership filter and
                        // order. Each excludes national-holiday store calendars and the target
                        // itself. Against false arguments they select mine and main (ascending
                        // referred), mine and not main, then not mine and invited, then not mine
                        // and not invited (each by referred DESC).
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main<>? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), eventTypes),
                                "referred");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    {
                        // Same filter as above with main=?, so this group holds the owned
                        // calendars whose main flag is false, most referred first.
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main=? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), eventTypes),
                                "referred DESC");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    {
                        // Switches to calendars whose mine flag is false; invited<>? keeps those
                        // whose invited flag is not false.
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited<>? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), eventTypes),
                                "referred DESC");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    {
                        // Last group of this section: calendars whose mine and invited flags are
                        // both false.
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited=? AND " +
                                        "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), eventTypes),
                                "referred DESC");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }

                // Same rule as the first section: the header appears only when one of the four
                // queries added rows.
                if (count < items.size()) {
                    sectionStarts.add(count);
                    sectionItems.add(ActionItem.createHeader(context, target, R.string.calendar_quatefen));
                }
                // その他カレンダー
                {
                    // Third section: the same four ownership groups, but for calendars with no
                    // extended property under that key at all.
                    count = items.size();
                    final QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
                    {
                        // Here the six placeholders take the five scalars plus the single entry of
                        // types for key=?.
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main<>? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), types),
                                "referred");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    {
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main=? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), types),
                                "referred DESC");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    {
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited<>? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), types),
                                "referred DESC");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    {
                        final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited=? AND " +
                                        "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)",
                                SqlUtils.toStringArgs(CalendarStoreType.NATIONAL_HOLIDAY.value(), target.type.value(), target.number, SqlUtils.booleanToInt(false), SqlUtils.booleanToInt(false), types),
                                "referred DESC");
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(calendar);
                                appendCalendarEntry(context, target, enebledIds, tags, converter, items, calendar);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }

                // An empty "others" section gets no header.
                if (count < items.size()) {
                    sectionStarts.add(count);
                    sectionItems.add(ActionItem.createHeader(context, target, R.string.calendar_others));
                }
                // googleカレンダー
                if (!CalendarEventUtils.isGoogleCalendar(target)) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        appendGoogleEvents(context, target, enebledIds, items);
                    }
                }

                // The final section is always recorded, and it is never empty because the moon-age
                // row is added unconditionally below.
                count = items.size();
                sectionStarts.add(count);
                sectionItems.add(ActionItem.createHeader(context, target, R.string.calendar_etc));
                // 国民の祝日
                {
                    final QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
                    // All national-holiday store calendars, ordered by name; each row's style is
                    // looked up by its own type and row id in the set map.
                    final TypedCursor<QuatefenContract.Calendar> cursor = dao.queryTypedContext(context, dao.defaultUri(),
                                "type=?",
                                new String[] {CalendarStoreType.NATIONAL_HOLIDAY.value()},
                                "name");
                    try {
                        while (cursor != null && cursor.moveToNext()) {
                            cursor.bindEntity(calendar);
                            final CalendarStyle style = enebledIds.get(new CalendarId(calendar.type, calendar.rowId));
                            items.add(CalendarListItem.createHoliday(context, target, calendar.rowId, calendar.name, checkedOf(style), colorOf(style)));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // 記念日カレンダー
                {
                    // Anniversary calendars use fixed ids; a missing set row gives an unchecked
                    // row with color 0.
                    final CalendarStyle rokuyo = enebledIds.get(CalendarId.rokuyoCalendarId);
                    final CalendarStyle oldcal = enebledIds.get(CalendarId.oldCalendarId);
                    final CalendarStyle islamiccal = enebledIds.get(CalendarId.islamicCalendarId);
                    final CalendarStyle weeknum = enebledIds.get(CalendarId.weekNumCalendarId);
                    final CalendarStyle moonage = enebledIds.get(CalendarId.moonAgeCalendarId);
                    // Row selection depends on locale: rokuyo for Japanese or Korean locales, the
                    // old calendar outside Japan for CJK or English locales, the Islamic calendar
                    // for a wide locale, week numbers outside Japan, and moon age in every case.
                    final boolean isJapan = LocaleUtils.isJapan(context);
                    if(LocaleUtils.isJapaneseOrKoreanLocale()) {
                        // 六曜
                        items.add(CalendarListItem.createRokuyo(context, target, checkedOf(rokuyo), colorOf(rokuyo)));
                    }
                    if(!isJapan && LocaleUtils.isCjkOrEnglishLocale()) {
                        // 干支
                        items.add(CalendarListItem.createOldCal(context, target, checkedOf(oldcal), colorOf(oldcal)));
                    }
                    if(LocaleUtils.isWideLocale(getContext())) {
                        // イスラム暦
                        items.add(CalendarListItem.createIslamicCal(context, target, checkedOf(islamiccal), colorOf(islamiccal)));
                    }
                    if(!isJapan) {
                        // 週番号
                        items.add(CalendarListItem.createWeekNum(context, target, checkedOf(weeknum), colorOf(weeknum)));
                    }
                    // 月齢
                    items.add(CalendarListItem.createMoonAge(context, target, checkedOf(moonage), colorOf(moonage)));
                }
                // 外部カレンダー
                {
                    // Weather-provider stray calendars only fill hiddenIds; they add no rows. The
                    // cursor is closed only if it is still open.
                    TypedCursor<QuatefenContract.StrayCalendar> cursor = null;
                    try {
                        cursor = CalendarQuery.queryStrayCalendars(context, ContentProviderType.WEATHER);
                        final QuatefenContract.StrayCalendar calendar = new QuatefenContract.StrayCalendar();
                        while (cursor != null && cursor.moveToNext()) {
                            cursor.bindEntity(calendar);
                            hiddenIds.add(new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendar.calendarId));
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                {
                    // Profile-passport stray calendars only fill checkedIds, which later enables
                    // the rename long press for those ids.
                    TypedCursor<QuatefenContract.StrayCalendar> cursor = null;
                    try {
                        cursor = CalendarQuery.queryStrayCalendars(context, ContentProviderType.PROFILE_PASSPORT);
                        final QuatefenContract.StrayCalendar calendar = new QuatefenContract.StrayCalendar();
                        while (cursor != null && cursor.moveToNext()) {
                            cursor.bindEntity(calendar);
                            checkedIds.add(new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendar.calendarId));
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                // Section data and id sets stay in the task's fields; onResult hands them to the
                // adapter.
                return items;
            }

            /**
             * Replaces the adapter contents with the result, or leaves it empty when the result is
             * null. It then installs sections and id sets, notifies, and clears loading. Any
             * refresh2 requested during the run starts last, after loading has been cleared.
             */
            @Override
            protected void onResult(List<CalendarListItem> result) {
                super.onResult(result);
                final CalendarSetListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.clear();
                    if (result != null) {
                        adapter.addAll2(result);
                    }
                    adapter.setSections(sectionStarts, sectionItems);
                    adapter.setHiddenIds(hiddenIds);
                    adapter.setCheckedIds(checkedIds);
                    adapter.notifyDataSetChanged();
                    adapter.clearLoading();
                    if (adapter.isReloadPending()) {
                        adapter.clearReloadPending();
                        adapter.refresh2();
                    }
                }
            }

            /**
             * Also clears loading and runs a deferred refresh. The pending flag is cleared before
             * refresh2, so each pending request starts only one new refresh, from whichever
             * callback sees it first.
             */
            @Override
            protected void onPostExecute(List<CalendarListItem> result) {
                super.onPostExecute(result);
                final CalendarSetListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.clearLoading();
                    if (adapter.isReloadPending()) {
                        adapter.clearReloadPending();
                        adapter.refresh2();
                    }
                }
            }
        }
        // Starts the task and returns at once; loading stays true until a completion callback
        // clears it.
        new Fetcher().execute();
    }

    /**
     * A null style, meaning the calendar has no row in the set, yields color 0.
     */
    private static int colorOf(CalendarStyle style) {
        return style == null ? 0 : style.colorCode;
    }

    /**
     * Returns the same value as the one-argument form; the tag map is not consulted.
     */
    private static int colorOf(CalendarStyle style, Map<String, CalendarStyle> tags) {
        return colorOf(style);
    }

    /**
     * Checked flag and color for one calendar or tag. The boxed constructor maps null columns to
     * false and 0, so set rows with empty values still give a usable style.
     */
    private static class CalendarStyle {
        public final boolean checked;
        public final int colorCode;
        public CalendarStyle(boolean checked, int colorCode) {
            this.checked = checked;
            this.colorCode = colorCode;
        }
        public CalendarStyle(Boolean checked, Integer colorCode) {
            this(checked == null ? false : checked, colorCode == null ? 0 : colorCode);
        }
    }

    /**
     * A null style counts as unchecked.
     */
    private static boolean checkedOf(CalendarStyle style) {
        return style != null && style.checked;
    }

    /**
     * Same result as the one-argument form; tags do not affect the calendar-level checked flag.
     */
    private static boolean checkedOf(CalendarStyle style, Map<String, CalendarStyle> tags) {
        return style != null && style.checked;
    }

    /**
     * Adds one calendar row, then one tag row per entry of the calendar's JSON tag array, each
     * styled from tags[id] by tag name. Example: eventTags ["work","home"] gives three rows: the
     * calendar, "work" and "home". A tag without a stored style is unchecked with color 0, and a
     * null parse result adds only the calendar row.
     */
    private static void appendCalendarEntry(Context context, CalendarId target, Map<CalendarId, CalendarStyle> checked, Map<CalendarId, Map<String, CalendarStyle>> tags, JsonConverter converter, List<CalendarListItem> items, QuatefenContract.Calendar calendar) {
        final CalendarId id = new CalendarId(calendar.type, calendar.rowId);
        final CalendarStyle style = checked.get(id);
        final Map<String, CalendarStyle> tagStyles = tags.get(id);
        items.add(CalendarListItem.createCalendar(context, target, calendar.rowId, calendar.type, ViewCalendar.resolveDisplayNameOf(context, calendar), checkedOf(style, tagStyles), colorOf(style, tagStyles)));
        final List<String> list = StringUtils.convertFromJsonType(converter, calendar.eventTags, new TypeReference<ArrayList<String>>() {});
        if (list != null) {
            for (final String entry : list) {
                final CalendarStyle tagStyle = tagStyles == null ? null : tagStyles.get(entry);
                items.add(CalendarListItem.createTag(context, target, calendar.rowId, calendar.type, entry, checkedOf(tagStyle), colorOf(tagStyle)));
            }
        }
    }

    /**
     * Lighter update that keeps the current rows and rewrites only their checked flags and colors
     * from the stored set. Unlike refresh2, a call made while loading is dropped rather than
     * deferred.
     */
    @Override
    public void reload() {
        if(isLoading()) {
            return;
        }
        markLoading();

        final CalendarId target = new CalendarId(this.sourceName, this.sourceId);
        final WeakReference<Context> contextRef = new WeakReference<>(getContext());
        final WeakReference<CalendarSetListAdapter> adapterRef = new WeakReference<>(this);

        final class Fetcher extends ParallelAsyncTask<Void, Void, List<CalendarListItem>> {

            /**
             * Holds the same item objects as the adapter, so the field writes in doInBackground
             * are what notifyDataSetChanged later shows.
             */
            private final List<CalendarListItem> items = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                final CalendarSetListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    this.items.addAll(adapter.getItems());
                }
            }

            @Override
            protected List<CalendarListItem> doInBackground(Void... voids) {
                final Context context = contextRef.get();
                if(context == null || target.type == null || target.number == null) {
                    return null;
                }
                // With no rows there is nothing to update; the completion callbacks still notify
                // and clear loading.
                if(this.items.isEmpty()) {
                    return null;
                }

                // Built exactly as in refresh2, so calendar-level and tag-level styles follow the
                // same first-row and per-tag rules.
                final Map<CalendarId, CalendarStyle> enebledIds = new HashMap<>();
                final Map<CalendarId, Map<String, CalendarStyle>> tags = new HashMap<>();
                {
                    final CalendarSetData set = new CalendarSetData();
                    final CalendarSetDataDao dao = DaoManager.getDao(CalendarSetData.class);
                    final TypedCursor<CalendarSetData> cursor = dao.queryTypedContext(context, dao.getCalendarSetUri(target.type.value(), target.number), null, null, null);
                    try {
                        while (cursor != null && cursor.moveToNext()) {
                            cursor.bindEntity(set);
                            final CalendarId id = new CalendarId(set.calendarType, set.calendarId);
                            final CalendarType calendarType = CalendarType.valueOfSelf(set.calendarType);
                            if(!CompareUtils.containsValue(calendarType, CalendarType.DISPLAYABLE)) {
                                // 未対応のカレンダータイプ
                                continue;
                            } else if(CalendarType.NATIONAL_HOLIDAY.equals(calendarType)) {
                                // 祝日カレンダー
                                enebledIds.put(id, new CalendarStyle(set.checked, set.color));
                            } else if(CalendarType.ROKUYO.equals(calendarType) || CalendarType.OLDCAL.equals(calendarType)
                                    || CalendarType.ISLAMICCAL.equals(calendarType) || CalendarType.WEEKNUM.equals(calendarType)
                                    || CalendarType.MOONAGE.equals(calendarType)) {
                                // 記念日カレンダー
                                enebledIds.put(id, new CalendarStyle(set.checked, set.color));
                            } else {
                                // 通常カレンダー
                                if(!enebledIds.containsKey(id)) {
                                    enebledIds.put(id, new CalendarStyle(set.checked, set.color));
                                }
                                Map<String, CalendarStyle> styles = tags.get(id);
                                try {
                                    if(styles == null) {
                                        styles = new HashMap<>();
                                    }
                                    styles.put(set.tagName, new CalendarStyle(set.tagChecked, set.tagColor));
                                } finally {
                                    tags.put(id, styles);;
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // ALL rows take the calendar-level style, TAG rows take the tag style matching
                // their name, and the fixed kinds and Google rows take the calendar style. Rows of
                // any other kind, such as headers or action rows, keep their values.
                for(final CalendarListItem item : this.items) {
                    final CalendarStyle style = enebledIds.get(item.calendarId);
                    final Map<String, CalendarStyle> tagStyles = tags.get(item.calendarId);
                    if(CalendarListItem.Kind.ALL.equals(item.kind)) {
                        item.checked = checkedOf(style, tagStyles);
                        item.color = colorOf(style, tagStyles);
                    } else if(CalendarListItem.Kind.TAG.equals(item.kind)) {
                        final CalendarStyle tagStyle = tagStyles == null ? null : tagStyles.get(item.name);
                        item.checked = checkedOf(tagStyle);
                        item.color = colorOf(tagStyle);
                    } else if(CalendarListItem.Kind.HOLIDAY.equals(item.kind)) {
                        item.checked = checkedOf(style);
                        item.color = colorOf(style);
                    } else if(CalendarListItem.Kind.OLDCAL.equals(item.kind)) {
                        item.checked = checkedOf(style);
                        item.color = colorOf(style);
                    } else if(CalendarListItem.Kind.ISLAMICCAL.equals(item.kind)) {
                        item.checked = checkedOf(style);
                        item.color = colorOf(style);
                    } else if(CalendarListItem.Kind.ROKUYO.equals(item.kind)) {
                        item.checked = checkedOf(style);
                        item.color = colorOf(style);
                    } else if(CalendarListItem.Kind.WEEKNUM.equals(item.kind)) {
                        item.checked = checkedOf(style);
                        item.color = colorOf(style);
                    } else if(CalendarListItem.Kind.MOONAGE.equals(item.kind)) {
                        item.checked = checkedOf(style);
                        item.color = colorOf(style);
                    } else if(CalendarListItem.Kind.GOOGLE.equals(item.kind)) {
                        item.checked = checkedOf(style);
                        item.color = colorOf(style);
                    }
                }
                return this.items;
            }

            /**
             * Items were already changed in place, so this only notifies; the loading and
             * pending-refresh handling matches refresh2's task.
             */
            @Override
            protected void onResult(List<CalendarListItem> result) {
                super.onResult(result);
                final CalendarSetListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                    adapter.clearLoading();
                    if (adapter.isReloadPending()) {
                        adapter.clearReloadPending();
                        adapter.refresh2();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<CalendarListItem> result) {
                super.onPostExecute(result);
                final CalendarSetListAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.clearLoading();
                    if (adapter.isReloadPending()) {
                        adapter.clearReloadPending();
                        adapter.refresh2();
                    }
                }
            }
        }
        new Fetcher().execute();
    }

    private boolean isLoading() {
        return this.loading;
    }

    private boolean isReloadPending() {
        return this.reloadPending;
    }

    /**
     * Set by each task before it starts and cleared only by its completion callbacks.
     */
    private void markLoading() {
        this.loading = true;
    }

    private void markReloadPending() {
        this.reloadPending = true;
    }

    private void clearLoading() {
        this.loading = false;
    }

    private void clearReloadPending() {
        this.reloadPending = false;
    }

    /**
     * Ids are positions, so an item's id changes whenever rows are inserted above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows in the same section share their header item's hash as header id; a position with no
     * section gets 0.
     */
    @Override
    public long getHeaderId(int position) {
        final CalendarListItem sectionItem = getSectionItem(position);
        return sectionItem == null ? 0L : sectionItem.hashCode();
    }

    /**
     * Reuses the given row view and rebinds every part for the current item, including replacing
     * listeners so a recycled view does not act on an earlier item. Listeners reach the adapter
     * through a weak reference and do nothing once it is gone.
     */
    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        if (view == null) {
            view = getInflater().inflate(R.layout.item_list_calendar_set, null, false);
        }
        final CalendarListItem item = getItem(position);
        final WeakReference<CalendarSetListAdapter> adapterRef = new WeakReference<>(this);

        TextView v;

        v = (TextView) view.findViewById(R.id.name);
        if(v != null) {
            // A null or empty name shows as blank text.
            v.setText(TextUtils.isEmpty(item.name) ? "" : item.name);
        }

        JCheckBox check;

        check = (JCheckBox) view.findViewById(R.id.check);
        if(check != null) {
            check.setChecked(item.checked);
            // Tag rows are indented to 20dp against 6dp for other rows, so tags sit visibly under
            // their calendar.
            final DimensionConverter dimens = new DimensionConverter(getContext());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) check.getLayoutParams();
            if(CalendarListItem.Kind.TAG.equals(item.kind)) {
                params.leftMargin = (int) dimens.dpToPx(20);
            } else {
                params.leftMargin = (int) dimens.dpToPx(6);
            }
            check.setLayoutParams(params);
        }

        JToolbarButton info;

        info = (JToolbarButton) view.findViewById(R.id.detail);
        if(info != null) {
            // The detail button is hidden for anniversary and tag rows. Every other row shows a
            // pinned list icon that asks the parent fragment to show that calendar's event list.
            if(CalendarListItem.Kind.ROKUYO.equals(item.kind) || CalendarListItem.Kind.OLDCAL.equals(item.kind)
                    || CalendarListItem.Kind.ISLAMICCAL.equals(item.kind) || CalendarListItem.Kind.WEEKNUM.equals(item.kind)
                    || CalendarListItem.Kind.MOONAGE.equals(item.kind)) {
                info.setVisibility(View.GONE);
            } else if(CalendarListItem.Kind.TAG.equals(item.kind)) {
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);
                info.setToolbarInfo(new ToolbarItem(ToolbarAction.LIST, R.string.toolbar_list, R.drawable.ic_toolbar_sidelist).setPinned(true));
                // The icon is tinted with the theme's title color at alpha 180.
                info.setIconColor(CalendarColors.withAlpha(ThemeManager.getInstance().getTheme().title_color, 180));
                info.setOnClickListener(null);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CalendarSetListAdapter adapter = adapterRef.get();
                        if(adapter == null) {
                            return;
                        }

                        final Fragment parent = adapter.getParentFragment();
                        if(parent instanceof ActionRequest.RefillEventListener) {
                            final ActionRequest request = new ActionRequest(ActionRequest.RefillAction.SHOW_CALENDAR_EVENT_LIST, item.calendarId);
                            ((ActionRequest.RefillEventListener)parent).onActionEvent(request);
                        }
                    }
                });
            }
        }

        JColorButton lcolor;

        lcolor = (JColorButton) view.findViewById(R.id.color);
        if(lcolor != null) {
            // The color button is hidden for anniversary and holiday rows, app holiday calendars
            // and ids in hiddenIds. Google calendars, when the Google color preference is on, show
            // the provider's color with no click handler.
            if(CalendarListItem.Kind.ROKUYO.equals(item.kind) || CalendarListItem.Kind.OLDCAL.equals(item.kind)
                    || CalendarListItem.Kind.ISLAMICCAL.equals(item.kind) || CalendarListItem.Kind.WEEKNUM.equals(item.kind)
                    || CalendarListItem.Kind.HOLIDAY.equals(item.kind)
                    || CalendarListItem.Kind.MOONAGE.equals(item.kind)) {
                lcolor.setVisibility(View.GONE);
            } else if(CalendarType.QUATEFEN_HOLIDAY.equals(item.calendarId.type)) {
                lcolor.setVisibility(View.GONE);
            } else if(hiddenIds.contains(item.calendarId)) {
                lcolor.setVisibility(View.GONE);
            } else if(CalendarType.GOOGLE_CALENDARS.equals(item.calendarId.type) && GeneralPreferences.getInstance().getBooleanDefault("display_setting_google_calendar_color", false)) {
                ViewCalendar cal = ViewCalendar.fromIdParts(getContext(), CalendarType.GOOGLE_CALENDARS.value(), item.calendarId.number);
                // When no provider color is found, this branch leaves the button's visibility as
                // it was.
                if(cal == null || cal.calendarColor == null) {
                } else {
                    lcolor.setVisibility(View.VISIBLE);
                    lcolor.setColor(cal.calendarColor);
                    lcolor.setOnClickListener(null);
                }
            } else {
                lcolor.setVisibility(View.VISIBLE);
                lcolor.setColorCode(item.color);
                lcolor.setOnClickListener(null);
                // A color tap reports owner, calendar id and current color. The tag name is added
                // only for rows outside the listed kinds, such as tag rows; ActionItem rows report
                // nothing.
                lcolor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CalendarSetListAdapter adapter = adapterRef.get();
                        if(adapter == null) {
                            return;
                        }

                        final Fragment parent = adapter.getParentFragment();
                        if(parent instanceof EventTransferListener) {
                            final EventTransferListener listener = (EventTransferListener) parent;
                            if(item instanceof ActionItem) {
                            } else if(CalendarListItem.Kind.ALL.equals(item.kind)) {
                                listener.onEventTransfer(item.owner, item.calendarId, null, item.color);
                            } else if(CalendarListItem.Kind.ROKUYO.equals(item.kind) || CalendarListItem.Kind.OLDCAL.equals(item.kind)
                                    || CalendarListItem.Kind.ISLAMICCAL.equals(item.kind) || CalendarListItem.Kind.WEEKNUM.equals(item.kind)
                                    || CalendarListItem.Kind.MOONAGE.equals(item.kind)) {
                                listener.onEventTransfer(item.owner, item.calendarId, null, item.color);
                            } else if(CalendarListItem.Kind.HOLIDAY.equals(item.kind)) {
                                listener.onEventTransfer(item.owner, item.calendarId, null, item.color);
                            } else if(CalendarListItem.Kind.GOOGLE.equals(item.kind)) {
                                listener.onEventTransfer(item.owner, item.calendarId, null, item.color);
                            } else {
                                listener.onEventTransfer(item.owner, item.calendarId, item.name, item.color);
                            }
                        }
                    }
                });
            }
        }

        // Tapping a row asks a CalendarMoveCallback parent to set the opposite of the current
        // checked state. The tag name is passed only for tag-like rows, and ActionItem rows do
        // nothing.
        view.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CalendarSetListAdapter adapter = adapterRef.get();
                if(adapter == null) {
                    return;
                }

                final Fragment parent = adapter.getParentFragment();
                if(parent instanceof CalendarMoveCallback) {
                    final CalendarMoveCallback listener = (CalendarMoveCallback) parent;
                    if(item instanceof ActionItem) {
                    } else if(CalendarListItem.Kind.ALL.equals(item.kind)) {
                        listener.onCalendarMoved(item.owner, item.calendarId, null, !item.checked);
                    } else if(CalendarListItem.Kind.ROKUYO.equals(item.kind) || CalendarListItem.Kind.OLDCAL.equals(item.kind)
                            || CalendarListItem.Kind.ISLAMICCAL.equals(item.kind) || CalendarListItem.Kind.WEEKNUM.equals(item.kind)
                            || CalendarListItem.Kind.MOONAGE.equals(item.kind)) {
                        listener.onCalendarMoved(item.owner, item.calendarId, null, !item.checked);
                    } else if(CalendarListItem.Kind.HOLIDAY.equals(item.kind)) {
                        listener.onCalendarMoved(item.owner, item.calendarId, null, !item.checked);
                    } else if(CalendarListItem.Kind.GOOGLE.equals(item.kind)) {
                        listener.onCalendarMoved(item.owner, item.calendarId, null, !item.checked);
                    } else {
                        listener.onCalendarMoved(item.owner, item.calendarId, item.name, !item.checked);
                    }

                    // After the callback the checkbox and item.checked are flipped locally, so the
                    // row updates without waiting for a reload.
                    final JCheckBox check = (JCheckBox) v.findViewById(R.id.check);
                    if(check != null) {
                        check.setChecked(!item.checked);
                    }
                    item.checked = !item.checked;
                }
            }
        });
        // A long press renames when the parent supports it and the id is in checkedIds; otherwise
        // it asks a naming parent. It returns true only when one of these callbacks ran, so the
        // press is otherwise left unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final CalendarSetListAdapter adapter = adapterRef.get();
                if(adapter == null) {
                    return false;
                }

                final Fragment parent = adapter.getParentFragment();
                if(parent instanceof CalendarRenameListener && adapter.isChecked(item.calendarId)) {
                    final CalendarRenameListener listener = (CalendarRenameListener) parent;
                    listener.onCalendarRenamed(item.calendarId, item.name);
                    return true;
                }
                if(parent instanceof CalendarNameCallback) {
                    final CalendarNameCallback listener = (CalendarNameCallback) parent;
                    listener.onCalendarNamed(item.calendarId, item.name);
                    return true;
                }
                return false;
            }
        });
        ContentViewBinder.scaleView(view);
        return view;
    }

    /**
     * Every row reports the same item kind.
     */
    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

    /**
     * The header items act as section objects; with no sections an empty array is returned instead
     * of null.
     */
    @Override
    public Object[] getSections() {
        return sectionItems == null ? new Object[0] : sectionItems;
    }

    /**
     * Clamps the index into range and adds the scroll offset. Example: starts [0,3,10], offset 1,
     * index 5 clamps to 2 and returns 11; with no sections the offset alone is returned.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if(sectionStarts == null || sectionStarts.length == 0) {
            return positionOffset;
        }
        if(sectionIndex >= sectionStarts.length) {
            sectionIndex = sectionStarts.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return sectionStarts[sectionIndex] + positionOffset;
    }

    /**
     * Returns the last section whose start is at or before position minus offset. Example: starts
     * [0,3,10], offset 1, position 5 gives 4, first below 10 at i=2, so section 1. A position
     * below the first start returns -1, which getSectionItem treats as no section.
     */
    @Override
    public int getSectionForPosition(int position) {
        if(sectionStarts == null) {
            return 0;
        }
        for(int i = 0; i < sectionStarts.length; i++) {
            if(position - positionOffset < sectionStarts[i]) {
                return i - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    /**
     * Depends only on whether any sections exist; the position is not examined.
     */
    @Override
    public boolean isEnabledAt(int position) {
        return sectionStarts != null && sectionStarts.length > 0;
    }

    public final Fragment getParentFragment() {
        return this.parentFragment;
    }

    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * Subclasses return true to add an action row to the first section during refresh2.
     */
    protected boolean hasExtraSection() {
        return false;
    }

    /**
     * Maps a list position to its header item, or null when there are no sections or the position
     * falls before the first section.
     */
    public CalendarListItem getSectionItem(int position) {
        final int section = getSectionForPosition(position);
        if(sectionItems == null) {
            return null;
        }
        if(section < 0 || section >= sectionItems.length) {
            return null;
        }
        return sectionItems[section];
    }

    /**
     * Shows the section title from its string resource when set, tagging the view with that
     * resource id; otherwise it uses the name, and a position with no section gets blank text.
     */
    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        final CalendarListItem sectionItem = getSectionItem(position);

        TextView v;

        v = (TextView) view.findViewById(R.id.section_title);
        if (v != null) {
            if (sectionItem == null) {
                v.setText("");
            } else if(sectionItem.nameResId != null) {
                v.setText(sectionItem.nameResId);
                v.setTag(R.id.vtag_string_resource_id, sectionItem.nameResId);
            } else {
                v.setText(TextUtils.isEmpty(sectionItem.name) ? "" : sectionItem.name);
            }
        }
        ContentViewBinder.scaleView(view);
        return view;
    }

    /**
     * The offset is added to section starts by the index methods, so it must match the position of
     * the list's first section.
     */
    @Override
    public void onSectionScrolled(int topPosition) {
        this.positionOffset = topPosition;
    }

    /**
     * Takes effect on the next refresh2 or reload, which build their target from these values when
     * they start.
     */
    public void setSource(String sourceName, Long sourceId) {
        this.sourceName = sourceName;
        this.sourceId = sourceId;
    }

    /** セクションリスト開始位置の内部オフセット */
    private int positionOffset;
}
