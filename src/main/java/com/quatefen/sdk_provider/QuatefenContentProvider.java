/*
 * Serves calendars, events, event contents, reminders, cancelled occurrences and invitations from
 * SQLite. Each insert, update, delete and query is routed by its URI match code to a table
 * handler, and other codes go to the base provider. Local writes are validated, stripped of
 * sync-owned columns and marked dirty, and their deletions leave records for sync; sync-adapter
 * writes mostly skip validation and reset their failure status. Event writes rebuild rows in
 * event_instances and countdown_event_instances through static expanders, and instance queries
 * first expand the requested window. Timezone changes recompute offsets on background threads, and
 * during applyBatch a per-thread map queues content tasks until the batch is applied.
 */
package com.quatefen.sdk_provider;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TimeUtils;

import com.quatefen.sdk_db.QuatefenDatabaseHelper;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.Calendar;
import com.quatefen.sdk_db.QuatefenContract.CalendarDeletion;
import com.quatefen.sdk_db.QuatefenContract.CalendarExtendedProperty;
import com.quatefen.sdk_db.QuatefenContract.CalendarInvitation;
import com.quatefen.sdk_db.QuatefenContract.CalendarInvitationDeletion;
import com.quatefen.sdk_db.QuatefenContract.CalendarMetadata;
import com.quatefen.sdk_db.QuatefenContract.CalendarSubscription;
import com.quatefen.sdk_db.QuatefenContract.CancelledEvent;
import com.quatefen.sdk_db.QuatefenContract.CancelledEventDeletion;
import com.quatefen.sdk_db.QuatefenContract.CountdownEventInstance;
import com.quatefen.sdk_db.QuatefenContract.Event;
import com.quatefen.sdk_db.QuatefenContract.EventAlert;
import com.quatefen.sdk_db.QuatefenContract.EventContent;
import com.quatefen.sdk_db.QuatefenContract.EventContentExtendedProperty;
import com.quatefen.sdk_db.QuatefenContract.EventDeletion;
import com.quatefen.sdk_db.QuatefenContract.EventExtendedProperty;
import com.quatefen.sdk_db.QuatefenContract.EventHashTag;
import com.quatefen.sdk_db.QuatefenContract.EventInstance;
import com.quatefen.sdk_db.QuatefenContract.EventReminder;
import com.quatefen.sdk_db.QuatefenContract.EventTag;
import com.quatefen.sdk_db.QuatefenContract.ExternalResourceDeletion;
import com.quatefen.sdk_db.QuatefenContract.Notification;
import com.quatefen.sdk_db.QuatefenContract.StrayCalendar;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_db.dao.CalendarSubscriptionDao;
import com.quatefen.sdk_db.dao.CancelledEventDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.ExternalResourceDeletionDao;
import com.quatefen.sdk_db.event.AlertEventDataDao;
import com.quatefen.sdk_db.event.EventDataDao;

import access.permission.AccessRole;
import app.db.args.SqlUtils;
import db.CalendarStoreType;
import db.CalendarSystem;
import db.EntryType;
import db.LegacySettings;
import db.SharingStatus;
import db.SyncStatus;
import db.ThemeSettings;
import app.content.AttachmentItem;
import app.content.BreakItem;
import app.content.ContentType;
import app.content.QuatefenPhotoItem;
import app.content.LinkStyle;
import app.content.PhotoItem2;
import app.content.TextItem;
import app.content.WeblinkItem;
import calendar.model.EventKind;
import calendar.model.EventSource;
import calendar.model.HolidayEventSettings;
import calendar.model.ThemeConfig;
import app.recurrence.RecurrenceProcessor;
import app.recurrence.RecurrenceSet;
import app.dao.provider.DaoManager;
import json.JsonConverter;
import app.dao.BaseModel;
import app.dao.TableDao;
import app.dao.TypedCursor;
import app.dao.UpdateBuilder;
import util.ObjectUtils;
import util.CollectionUtils;
import app.util.AppUtils;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.JobCompat;
import app.util.TzDateTime;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * BaseSyncProvider decides isSyncAdapter for the internal insert, update, delete and query methods
 * here, and each of their switches sends unhandled match codes back to the superclass.
 */
public class QuatefenContentProvider extends BaseSyncProvider implements OnAccountsUpdateListener {
    /**
     * Static, so one flag covers every provider instance in the process; markInitialized sets it
     * and isInitialized reports it to the base class.
     */
    private static boolean initialized;

    /**
     * Handed to both expanders in initializeStores; acquireInstanceRange reads the already
     * expanded minimum and maximum from it and writes the new range back after expanding.
     */
    private static InstanceMetadataStore instanceMetadataStore;
    /**
     * Package-private static store of timezone settings read and written here: the instances and
     * countdown timezones, the timezone type ("home" and "auto" are the values tested), the
     * internal local timezone, the countdown expand begin and the timezone database version.
     */
    static TimezoneStore timezoneStore;
    /**
     * Builds event_instances rows, both for one event after it changes (updateInstances) and for
     * whole time windows (expand); replaced by every initializeStores call.
     */
    private static EventInstanceExpander eventInstanceExpander;
    /**
     * Countdown counterpart of eventInstanceExpander, filling countdown_event_instances;
     * acquireCountdownRange drives its window expansion.
     */
    private static CountdownInstanceExpander countdownInstanceExpander;
    /**
     * Last constructed provider whose isSyncDisabled returned false; written under lock, read
     * without it by getInstance, and null until such a constructor has run.
     */
    private static QuatefenContentProvider instance;

    /**
     * Starts with NO_MATCH for the root; getUriMatcher returns this matcher to the base class.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each instance row is inner-joined to its event and the event's calendar, so an instance
     * whose event or calendar row is gone drops out; the LEFT JOIN to event_colors_view keeps
     * events that have no color row. queryInstances pairs it with eventProjection.
     */
    private static final String instancesJoin = "event_instances INNER JOIN events ON " + qualifyColumn("event_instances", "event_id") + "="
            + qualifyColumn("events", "_id") + " INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");
    /**
     * Same shape as instancesJoin with event_alerts as the driving table; queryAlerts pairs it
     * with alertProjection.
     */
    private static final String alertsJoin = "event_alerts INNER JOIN events ON " + qualifyColumn("event_alerts", "event_id") + "="
            + qualifyColumn("events", "_id") + " INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");
    /**
     * Inner join, so contents whose event no longer exists are not returned; events is joined only
     * to supply events._sync_calendar_id to contentProjection.
     */
    private static final String contentsJoin = "event_contents INNER JOIN events ON " + qualifyColumn("event_contents", "event_id") + "="
            + qualifyColumn("events", "_id");
    /**
     * Countdown rows joined to event, calendar and colors like instancesJoin; the events columns
     * it brings in feed the counter_down_since_ago filter in queryCountdownInstances.
     */
    private static final String countdownInstancesJoin = "countdown_event_instances INNER JOIN events ON "
            + qualifyColumn("countdown_event_instances", "event_id") + "=" + qualifyColumn("events", "_id") + " INNER JOIN calendars ON "
            + qualifyColumn("events", "calendar_id") + "=" + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON "
            + qualifyColumn("event_colors_view", "_id") + "=" + qualifyColumn("events", "_id");
    /**
     * Both joins are LEFT, so a set with no sub-sets or tags still yields one row with NULL sub_*
     * and tag_* columns. Sub-sets and tags are each joined on the set id, so a set with 2 sub-sets
     * and 3 tags yields 2 × 3 = 6 rows.
     */
    private static final String calendarSetsJoin = "calendar_sets LEFT JOIN calendar_sub_sets ON " + qualifyColumn("calendar_sets", "_id") + "="
            + qualifyColumn("calendar_sub_sets", "calendar_set_id") + " LEFT JOIN calendar_sub_set_tags ON "
            + qualifyColumn("calendar_sets", "_id") + "=" + qualifyColumn("calendar_sub_set_tags", "calendar_set_id");
    /**
     * Plain event rows with calendar and colors and no instance table; queryNotTimeline uses it
     * with timelessProjection.
     */
    private static final String eventsJoin = "events INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");
    /**
     * Same join text as eventsJoin, kept under its own name for queryIgnoreTimeline.
     */
    private static final String eventsColorJoin = "events INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id");
    /**
     * LEFT JOIN on the account key, so accounts without a cooperation_services row are still
     * listed.
     */
    private static final String accountsJoin = "accounts LEFT JOIN cooperation_services ON " + qualifyColumn("accounts", "account") + "="
            + qualifyColumn("cooperation_services", "account");
    /**
     * Events LEFT JOIN instances, so an event with no instance row still appears with NULL expand
     * columns, which queryTaggedInstances accepts; event_tags is also LEFT JOINed, so an event
     * with 3 instances and 2 tags yields 6 rows.
     */
    private static final String eventsTagsJoin = "events LEFT JOIN event_instances ON " + qualifyColumn("event_instances", "event_id") + "="
            + qualifyColumn("events", "_id") + " INNER JOIN calendars ON " + qualifyColumn("events", "calendar_id") + "="
            + qualifyColumn("calendars", "_id") + " LEFT JOIN event_colors_view ON " + qualifyColumn("event_colors_view", "_id") + "="
            + qualifyColumn("events", "_id") + " LEFT JOIN event_tags ON " + qualifyColumn("event_tags", "event_id") + "=" + qualifyColumn("events", "_id");
    /**
     * Used as is for instance queries and copied as the base of the countdown, timeless,
     * ignore-timeline and tag maps in the static block, which then override single keys.
     */
    private static final Map<String, String> eventProjection = EventDataDao.eventProjectionMap;
    /**
     * Filled in the static block: event columns, with _id, event_id and expand_* taken from
     * countdown_event_instances.
     */
    private static final Map<String, String> countdownProjection = new HashMap<>();
    /**
     * Only keys in this map can be selected through queryEventContents; SQLiteQueryBuilder throws
     * for a requested column that is not mapped.
     */
    private static final Map<String, String> contentProjection = new HashMap<>();
    /**
     * calendar_sets._id keeps the name _id; the other columns carry main_, sub_ or tag_ prefixes
     * so the three tables' visible, service and color columns do not clash.
     */
    private static final Map<String, String> calendarSetProjection = new HashMap<>();
    /**
     * Alert column map used with alertsJoin.
     */
    private static final Map<String, String> alertProjection = AlertEventDataDao.alertProjectionMap;
    /**
     * Event columns where _id, event_id and expand_* point at the event's own begin, end, day and
     * minute columns, so timeless queries return the same column names as instance queries.
     */
    private static final Map<String, String> timelessProjection = new HashMap<>();
    /**
     * Same content as timelessProjection; used by queryIgnoreTimeline.
     */
    private static final Map<String, String> ignoreTimelineProjection = new HashMap<>();
    /**
     * Event columns plus event_tags.tag, for queryTaggedInstances.
     */
    private static final Map<String, String> tagEventProjection = new HashMap<>();
    /**
     * Event columns plus tag, with _id and event_id from event_tags and every expand_* column a
     * literal NULL.
     */
    private static final Map<String, String> eventTagProjection = new HashMap<>();
    /**
     * checkUriParameters throws on any other query parameter name for insert, update and delete;
     * queryInternal does not call it, so query URIs may also carry limit.
     */
    protected static final Set<String> allowedUriParameters = CollectionUtils.toSet(new String[]{"caller_is_syncadapter", "_sync_account"});
    /**
     * Compared with the internal local timezone at the end of a full instance expansion when the
     * timezone type is "auto".
     */
    private static final CharSequence utcZoneName = "GMT";

    /**
     * One JsonConverter per thread, so validators and deletions on different threads never share a
     * parser; assigned in initializeStores and null before onCreate has run.
     */
    private ThreadLocal<JsonConverter> jsonParsers;
    /**
     * Created lazily by getInstanceManager; write paths call its updateAlarms, and the timezone
     * paths call reschedule.
     */
    protected InstanceManager instanceManager;
    /**
     * Holds a map only while applyBatch runs on this thread and null otherwise; keys of the form
     * content-<eventId> let each event queue at most one task per batch.
     */
    private ThreadLocal<Map<String, DatabaseTask>> pendingContents = new ThreadLocal<>();

    static {
        // Starts from every event column mapping, then repoints the id and expand columns at
        // countdown_event_instances so the cursor reports countdown occurrences under instance
        // column names.
        countdownProjection.putAll(eventProjection);
        countdownProjection.put("_id", "countdown_event_instances._id");
        countdownProjection.put("event_id", "countdown_event_instances.event_id");
        countdownProjection.put("expand_begin", "countdown_event_instances.expand_begin");
        countdownProjection.put("expand_begin_day", "countdown_event_instances.expand_begin_day");
        countdownProjection.put("expand_begin_minute", "countdown_event_instances.expand_begin_minute");
        countdownProjection.put("expand_end", "countdown_event_instances.expand_end");
        countdownProjection.put("expand_end_day", "countdown_event_instances.expand_end_day");
        countdownProjection.put("expand_end_minute", "countdown_event_instances.expand_end_minute");

        // Without an instance table the expand columns fall back to the event's own values:
        // expand_begin reads events.begin, expand_end_day reads events.end_day, and both _id and
        // event_id read events._id.
        timelessProjection.putAll(eventProjection);
        timelessProjection.put("_id", "events._id");
        timelessProjection.put("event_id", "events._id");
        timelessProjection.put("expand_begin", "events.begin");
        timelessProjection.put("expand_begin_day", "events.begin_day");
        timelessProjection.put("expand_begin_minute", "events.begin_minute");
        timelessProjection.put("expand_end", "events.end");
        timelessProjection.put("expand_end_day", "events.end_day");
        timelessProjection.put("expand_end_minute", "events.end_minute");

        // Same mapping as timelessProjection; the two queries differ in their joins and filters,
        // not in these columns.
        ignoreTimelineProjection.putAll(eventProjection);
        ignoreTimelineProjection.put("_id", "events._id");
        ignoreTimelineProjection.put("event_id", "events._id");
        ignoreTimelineProjection.put("expand_begin", "events.begin");
        ignoreTimelineProjection.put("expand_begin_day", "events.begin_day");
        ignoreTimelineProjection.put("expand_begin_minute", "events.begin_minute");
        ignoreTimelineProjection.put("expand_end", "events.end");
        ignoreTimelineProjection.put("expand_end_day", "events.end_day");
        ignoreTimelineProjection.put("expand_end_minute", "events.end_minute");

        // Each key maps to its event_contents column.
        contentProjection.put("event_id", "event_contents.event_id");
        contentProjection.put("content_id", "event_contents.content_id");
        contentProjection.put("sequence", "event_contents.sequence");
        contentProjection.put("type", "event_contents.type");
        contentProjection.put("value", "event_contents.value");
        contentProjection.put("local_value", "event_contents.local_value");
        contentProjection.put("real_upload", "event_contents.real_upload");
        contentProjection.put("jphoto_thumb", "event_contents.jphoto_thumb");
        contentProjection.put("verifier", "event_contents.verifier");
        contentProjection.put("local_verifier", "event_contents.local_verifier");
        contentProjection.put("local_dirty", "event_contents.local_dirty");
        contentProjection.put("search_text", "event_contents.search_text");
        contentProjection.put("_sync_event_id", "event_contents._sync_event_id");
        // Not stored on the content row; it comes from the joined events row.
        contentProjection.put("_sync_calendar_id", "events._sync_calendar_id");

        calendarSetProjection.put("_id", "calendar_sets._id");
        calendarSetProjection.put("main_visible", "calendar_sets.visible");
        calendarSetProjection.put("main_service_id", "calendar_sets.service_id");
        calendarSetProjection.put("main_calendar_id", "calendar_sets.calendar_id");
        calendarSetProjection.put("sub_id", "calendar_sub_sets._id");
        calendarSetProjection.put("sub_visible", "calendar_sub_sets.visible");
        calendarSetProjection.put("sub_service_id", "calendar_sub_sets.service_id");
        calendarSetProjection.put("sub_calendar_id", "calendar_sub_sets.calendar_id");
        calendarSetProjection.put("sub_color", "calendar_sub_sets.color");
        calendarSetProjection.put("tag_id", "calendar_sub_set_tags._id");
        calendarSetProjection.put("tag_visible", "calendar_sub_set_tags.visible");
        calendarSetProjection.put("tag_tag", "calendar_sub_set_tags.tag");
        calendarSetProjection.put("tag_color", "calendar_sub_set_tags.color");

        // Keeps eventProjection's _id and expand mappings and only adds the tag column.
        tagEventProjection.putAll(eventProjection);
        tagEventProjection.put("tag", "event_tags.tag");
        // Turns each row into a tag row: _id and event_id come from event_tags.
        eventTagProjection.putAll(eventProjection);
        eventTagProjection.put("tag", "event_tags.tag");
        eventTagProjection.put("_id", "event_tags._id");
        eventTagProjection.put("event_id", "event_tags.event_id");
        // The map value is used as the column expression, so the cursor still has an expand_begin
        // column, but its value is always NULL.
        eventTagProjection.put("expand_begin", "null AS expand_begin");
        eventTagProjection.put("expand_begin_day", "null AS expand_begin_day");
        eventTagProjection.put("expand_begin_minute", "null AS expand_begin_minute");
        eventTagProjection.put("expand_end", "null AS expand_end");
        eventTagProjection.put("expand_end_day", "null AS expand_end_day");
        eventTagProjection.put("expand_end_minute", "null AS expand_end_minute");
    }

    /**
     * Static, so it orders writes to the static instance field and the creation of the static
     * stores across every provider instance.
     */
    private static final Object lock = new Object();  // To synchronize the instance.

    /**
     * Returns {@code true} when this provider must not run its synchronization-side work.
     */
    protected boolean isSyncDisabled() {
        // Subclasses may override this; returning true keeps the constructor from publishing the
        // instance and makes call() accept its two methods without starting any thread.
        return false;
    }

    /**
     * isSyncDisabled is called here, before onCreate and before a subclass's own field
     * initializers run, so an override must not depend on either.
     */
    public QuatefenContentProvider() {
        synchronized (lock) { // Watch for other thread's update concurrently.
            if (!isSyncDisabled()) { // If sync is not disabled, refer this instance from static field.
                instance = this;
            }
        }
    }

    /**
     * May return null, or an instance whose onCreate has not run yet, since the field is set in
     * the constructor.
     */
    public static QuatefenContentProvider getInstance() {
        return instance;
    }

    /**
     * Uses the shared database field, so a caller must have set it first; if acquireCountdownRange
     * throws, endTransaction runs without setTransactionSuccessful and the table wipe and
     * expansion are rolled back. force is always false on this path.
     */
    private void acquireCountdownRangeInTx(final long countdownBegin, String instancesTimezone, boolean isHomeTimezone) {
        database.beginTransaction();
        try {
            acquireCountdownRange(countdownBegin, false, instancesTimezone, isHomeTimezone);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Applies values to each event under the cursor. isBackFilling carries the caller's
     * isSyncAdapter flag: when true, validation is skipped and no change job is scheduled. Returns
     * the number of event rows updated; alarms are refreshed once at the end if that number is
     * above zero.
     */
    private int updateEvents(TypedCursor<Event> cursor, ContentValues values, boolean isBackFilling) {
        EventDao eventDao = getDao(Event.class);
        CalendarDao calendarDao = getDao(Calendar.class);
        // These flags are recomputed by content and reminder writes, so a caller's value is
        // dropped before it can reach the row.
        values.remove("has_contents");
        values.remove("has_reminders");
        values.remove("has_contents");

        // Reused for every row: it is cleared and refilled from values so that columns
        // validateEvent adds for one event, such as begin or begin_offset, do not carry into the
        // next.
        ContentValues on = new ContentValues();
        Event event = new Event();
        // The calendar id comes from values, not from the row, so every row shares one lookup;
        // when values lack calendar_id the calendar stays null and validateEvent rejects the
        // update.
        Map<Long, Calendar> calendarCache = new HashMap<Long, Calendar>();
        int result = 0;
        while (cursor.moveToNext()) {
            cursor.bindEntity(event);
            on.clear();
            on.putAll(values);
            if (!isBackFilling) {
                Long currentCalendarId;
                if (!values.containsKey("calendar_id")) {
                    currentCalendarId = null;
                } else {
                    currentCalendarId = values.getAsLong("calendar_id");
                }
                Calendar calendar = calendarCache.get(currentCalendarId);
                if (calendar == null && currentCalendarId != null) {
                    calendar = calendarDao.findByIdDb(database, currentCalendarId);
                    calendarCache.put(currentCalendarId, calendar);
                }
                // validateEvent merges the stored times with the supplied ones and writes derived
                // columns such as begin, end, offsets and recurrence_end into on.
                validateEvent(calendar, event, on);
            }
            // If a recurring event changes its timing or rule, individually edited exceptions and
            // cancelled instances are dropped.
            boolean rewriteRecurrence = false;
            // Only a recurring parent is checked, and a field counts only when the update carries
            // it and it differs. For example, begin_minute 600 stored and 660 supplied sets
            // rewriteRecurrence; supplying 600 again does not. The first differing field is the
            // one logged.
            if (!TextUtils.isEmpty(event.recurrence)) {
                if (on.containsKey("begin") && !ObjectUtils.equalsNullSafe(event.begin, on.getAsLong("begin"))) {
                    if (BuildConfigReader.debug) {
                        Log.v("ContentProvider", String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "begin"));
                    }
                    rewriteRecurrence = true;
                } else if (on.containsKey("begin_minute") && !ObjectUtils.equalsNullSafe(event.beginMinute, on.getAsInteger("begin_minute"))) {
                    if (BuildConfigReader.debug) {
                        Log.v("ContentProvider", String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "begin_minute"));
                    }
                    rewriteRecurrence = true;
                } else if (on.containsKey("begin_timezone") && !ObjectUtils.equalsNullSafe(event.beginTimezone, on.getAsString("begin_timezone"))) {
                    if (BuildConfigReader.debug) {
                        Log.v("ContentProvider", String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "begin_timezone"));
                    }
                    rewriteRecurrence = true;
                } else if (on.containsKey("end") && !ObjectUtils.equalsNullSafe(event.end, on.getAsLong("end"))) {
                    if (BuildConfigReader.debug) {
                        Log.v("ContentProvider", String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "end"));
                    }
                    rewriteRecurrence = true;
                } else if (on.containsKey("end_minute") && !ObjectUtils.equalsNullSafe(event.endMinute, on.getAsInteger("end_minute"))) {
                    if (BuildConfigReader.debug) {
                        Log.v("ContentProvider", String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "end_minute"));
                    }
                    rewriteRecurrence = true;
                } else if (on.containsKey("end_timezone") && !ObjectUtils.equalsNullSafe(event.endTimezone, on.getAsString("end_timezone"))) {
                    if (BuildConfigReader.debug) {
                        Log.v("ContentProvider", String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "end_timezone"));
                    }
                    rewriteRecurrence = true;
                } else if (on.containsKey("recurrence") && !ObjectUtils.equalsNullSafe(event.recurrence, on.getAsString("recurrence"))) {
                    if (BuildConfigReader.debug) {
                        Log.v("ContentProvider", String.format(Locale.ENGLISH, "Reset individual editing. Cause [%s].", "recurrence"));
                    }
                    rewriteRecurrence = true;
                }
            }
            if (rewriteRecurrence) { // Delete exceptions and cancelled events without creating deletion records.
                // Exceptions are the events whose recurring_parent_id is this event's row id.
                TypedCursor<Event> exceptions = eventDao.queryTypedDbFull(database, "recurring_parent_id=" + event.rowId, null, null, null, null);
                try {
                    Event exception = new Event();
                    while (exceptions.moveToNext()) {
                        exceptions.bindEntity(exception);
                        exception.syncId = null; // Exclude from sync.
                        // batched is true, so deleteEvent schedules no change job per exception;
                        // the parent's job is scheduled after its own update.
                        deleteEvent(exception, isBackFilling, true);
                    }
                } finally {
                    exceptions.close();
                }
                // Cancelled occurrences point at the parent through event_id.
                TypedCursor<CancelledEvent> cancelledExceptions = getDao(CancelledEvent.class).queryTypedDbFull(database, "event_id=" + event.rowId, null, null, null, null);
                try {
                    CancelledEvent exception = new CancelledEvent();
                    while (cancelledExceptions.moveToNext()) {
                        cancelledExceptions.bindEntity(exception);
                        exception.syncAccount = null; // Exclude from sync.
                        deleteCancelledEvent(exception, isBackFilling, true);
                    }
                } finally {
                    cancelledExceptions.close();
                }
            }

            // mergeValues copies the validated values onto the bound entity, and updateEntityDb
            // then writes the whole entity, not just the changed columns.
            eventDao.mergeValues(event, on);
            // Remove event alerts
            int removedAlerts = DaoManager.getDao(EventAlert.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(event.rowId));
            if (BuildConfigReader.debug) {
                Log.d("ContentProvider", "remove alerts: " + removedAlerts);
            }
            // Update event
            int updated = eventDao.updateEntityDb(database, event, "_id=?", SqlUtils.toStringArgs(event.rowId));
            // Only rows actually updated rebuild their instances and schedule a change job.
            result += updated;
            if (updated > 0) {
                // Delete instance data and recreate
                ContentValues newEvent = eventDao.toValuesInto(event, new ContentValues());
                // Relinks exceptions and cancelled rows that refer to this event by either its row
                // id or its sync id.
                backfillRecurringParent(event.rowId, newEvent);
                // The third argument is false here and true in insertEvent for a newly inserted
                // event.
                eventInstanceExpander.updateInstances(newEvent, event.rowId, false, database);
                countdownInstanceExpander.updateInstances(newEvent, event.rowId, false, database);
                notifyEventChanged(event.rowId, isBackFilling);
            }
        }
        // One alarm refresh for the whole cursor instead of one per event.
        if (result > 0) {
            instanceManager.updateAlarms(false);
        }
        return result;
    }

    /**
     * Makes countdown_event_instances cover accessTime in the given timezone. It wipes the table
     * and expands from scratch when the timezone changed, when accessTime lies before the stored
     * countdown expand begin, or when force is set; otherwise it only runs the expander again. A
     * null timezone logs and returns without touching the table.
     */
    private void acquireCountdownRange(final long accessTime, boolean force, String timezone, boolean homeTimezone) {
        Log.d("ContentProvider-cdi", "acquireInstanceRange accessTime=" + accessTime + " force=" + force);
        if (timezone == null) {
            Log.e("ContentProvider", "Cannot run acquireCountdownInstanceRangeLocked() because instancesTimezone is null");
            return;
        }

        boolean timezoneChanged;
        // For a home timezone the reference is the stored internal local timezone; otherwise it is
        // the account's default timezone, which replaces the requested one when they differ.
        if (homeTimezone) {
            timezoneChanged = !timezone.equals(timezoneStore.getInternalLocalTimezone());
        } else {
            AuthManager.getInstance().init(getContext());
            String local = AuthManager.getInstance().getDefaultTimeZoneId();
            timezoneChanged = !timezone.equals(local);
            if (timezoneChanged) {
                timezone = local;
            }
        }
        // With no stored begin, Long.MIN_VALUE makes the accessTime < expandBegin test false, so a
        // first call wipes only on a timezone change or force.
        Long expandBegin = timezoneStore.getCountdownExpandBegin();
        if (expandBegin == null) {
            expandBegin = Long.MIN_VALUE;
        }
        // Example: a stored begin of 1,000 and accessTime 900 wipes and re-expands; accessTime
        // 1,100 with an unchanged timezone skips the wipe.
        if (timezoneChanged || accessTime < expandBegin || force) {
            // The database expanded times don't match the desired window.  Drop
            // the cached instances and re-expand.
            Log.d("ContentProvider-i", "Wiping instances and expanding from scratch");
            database.execSQL("DELETE FROM countdown_event_instances;");
            if (Log.isLoggable("ContentProvider", Log.VERBOSE)) {
                Log.v("ContentProvider", "acquireInstanceRangeLocked() deleted Instances, timezone changed: " +
                        timezoneChanged);
            }

            countdownInstanceExpander.expand(accessTime, timezone);
            // Records the zone just used, so the next call compares against it.
            timezoneStore.setInternalLocalTimezone(timezone);
            return;
        }

        // No wipe here: the expander runs over the current table with the same zone.
        countdownInstanceExpander.expand(accessTime, timezone);
    }

    /**
     * Runs from onCreate. The stores and expanders are static, so a later provider instance
     * replaces them for all instances; the per-thread JSON converter, the instance manager and the
     * timezone check thread belong to this instance. Always returns true, and onCreate turns any
     * exception into false.
     */
    private boolean initializeStores() {
        AuthManager.getInstance().init(getContext());
        // Held so that two provider instances initializing at once do not interleave these four
        // assignments.
        synchronized (lock) {
            timezoneStore = new TimezoneStore(dbHelper);
            instanceMetadataStore = new InstanceMetadataStore(dbHelper);
            eventInstanceExpander = new EventInstanceExpander(dbHelper, instanceMetadataStore);
            countdownInstanceExpander = new CountdownInstanceExpander(dbHelper, instanceMetadataStore);
        }
        // initialValue gives each thread its own converter on its first get.
        jsonParsers = new ThreadLocal<JsonConverter>() {
            @Override
            protected JsonConverter initialValue() {
                return new JsonConverter();
            }
        };

        // Dispatch InstanceManager initialization.
        getInstanceManager();

        // Returns at once; the timezone check runs on background threads, so onCreate does not
        // wait for offsets to be recomputed.
        startTimezoneUpdateStarter();
        return true;
    }

    /**
     * Same transaction wrapper as acquireCountdownRangeInTx: a failure during expansion rolls back
     * the table wipe and the metadata update.
     */
    private void acquireInstanceRangeInTx(final long begin, final long end,
                                          final boolean useMinimumExpansionWindow, boolean forceExpansion,
                                          String instancesTimezone, boolean isHomeTimezone) {
        database.beginTransaction();
        try {
            acquireInstanceRange(begin, end, useMinimumExpansionWindow, forceExpansion, instancesTimezone, isHomeTimezone);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Only the exact string "home" counts; a null or other type means the account's default
     * timezone is used.
     */
    private boolean usesHomeTimezone() {
        return "home".equals(timezoneStore.getTimezoneType());
    }

    /**
     * Tests to see if we are in calendar provider's timezone
     *
     * @return Returns true the default timezone is the same as the calendar
     * provider's timezone.
     */
    private boolean isDeviceTimezone() {
        // Compares the JVM default timezone id with the stored instances timezone; a null stored
        // value never matches, since getID returns a name.
        TimeZone localTimezone = TimeZone.getDefault();
        String localTimezoneName = localTimezone.getID();
        String tz = timezoneStore.getInstancesTimezone();
        return TextUtils.equals(tz, localTimezoneName);
    }

    /**
     * Links the exceptions and cancelled events of a synced recurring event to its local id and sync id.
     *
     * @param eventId the local id of the recurring event.
     */
    private void backfillRecurringParent(long eventId, ContentValues values) {
        String syncId = values.getAsString("_sync_id");
        String recurrence = values.getAsString("recurrence");
        String calendarId = values.getAsString("calendar_id");

        // All three must be present, so only a synced recurring event relinks anything. For
        // example, an event with sync id S, calendar 4 and a rule updates every event in calendar
        // 4 whose _sync_recurring_parent_id is S or whose recurring_parent_id is its row id.
        if (!TextUtils.isEmpty(syncId) && !TextUtils.isEmpty(calendarId)
                && !TextUtils.isEmpty(recurrence)) {
            ContentValues exceptionValues = new ContentValues();

            exceptionValues.put("recurring_parent_id", eventId);
            exceptionValues.put("_sync_recurring_parent_id", syncId);
            // Setting both columns links exceptions that arrived knowing only one of the two ids.
            int exCount = database.update("events", exceptionValues,
                    "(_sync_recurring_parent_id=? OR recurring_parent_id=?) AND calendar_id=?",
                    SqlUtils.toStringArgs(syncId, eventId, calendarId));
            boolean debug = BuildConfigReader.debug;
            if (debug) {
                Log.d("ContentProvider", "back fill exception original ids: " + exCount);
            }

            exceptionValues.clear();
            exceptionValues.put("event_id", eventId);
            exceptionValues.put("_sync_event_id", syncId);

            // Cancelled occurrences are linked the same way through event_id and _sync_event_id.
            exCount = database.update("cancelled_events", exceptionValues,
                    "(_sync_event_id=? OR event_id=?) AND calendar_id=?",
                    SqlUtils.toStringArgs(syncId, eventId, calendarId));
            if (debug) {
                Log.d("ContentProvider", "back fill exception cancelled ids: " + exCount);
            }
        }
    }

    /**
     * Returns the last occurrence of a rule that has an end condition, measured from begin in
     * begin_timezone. Returns null for an empty rule, an unsupported rule, a rule without an end
     * condition, or a rule that fails to parse, whose parse error is printed.
     */
    private Long computeRecurrenceEnd(ContentValues values) {
        String calendarScale = values.getAsString("calendar_scale");
        String rule = values.getAsString("recurrence");
        if (TextUtils.isEmpty(rule)) {
            return null;
        }
        RecurrenceSet set = new RecurrenceSet(calendarScale, rule);
        try {
            if (set.isSupported() && set.hasEndCondition()) {
                RecurrenceProcessor recur = new RecurrenceProcessor();
                return recur.findLastOccurrence(values.getAsLong("begin"), values.getAsString("begin_timezone"), set);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs every queued task once against the shared database. The map is not emptied here;
     * applyBatch replaces it with null when the batch returns.
     */
    private void clearPendingContents(String batchId) {
        Map<String, DatabaseTask> tasks = pendingContents.get();
        if (tasks != null && tasks.size() > 0) {
            for (DatabaseTask task : tasks.values()) {
                task.execute(database);
            }
            if (BuildConfigReader.debug) {
                Log.d("ContentProvider", String.format("Remove old event contents"));
            }
        }
    }

    /**
     * Starts TimezoneClearThread, which recomputes offsets and the instance window for the current
     * system zone.
     */
    private void startInstanceClearThread() {
        new TimezoneClearThread().start();
    }

    /**
     * A later task for a key already queued is dropped, so each event gets one task per batch. The
     * map exists only during applyBatch, so this must be called only while a batch runs.
     */
    private void addPendingContent(String key, DatabaseTask task) {
        if (!pendingContents.get().containsKey(key)) {
            pendingContents.get().put(key, task);
        }
    }

    /**
     * Deferred work queued during a batch; execute receives the database and returns a count.
     */
    private interface DatabaseTask {
        int execute(SQLiteDatabase database);
    }

    /**
     * Starts a thread whose only job is to start TimezoneUpdateThread.
     */
    private void startTimezoneUpdateStarter() {
        new TimezoneUpdateStarter().start();
    }

    /**
     * Combine all the provided arrays into a single joined array.
     * <p>
     * Used to make vararg selection strings.
     */
    @SafeVarargs
    private static <T> T[] concatArrays(T[]... arrays) {
        // Example: ["a", "b"] and ["c"] give ["a", "b", "c"]. Order is kept, which matters because
        // the first array holds the arguments for the WHERE text appended by the query builder.
        if (arrays.length == 0) {
            throw new IllegalArgumentException("Must supply at least 1 array to combine");
        }
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }
        @SuppressWarnings("unchecked")
        T[] joined = (T[]) Array.newInstance(arrays[0].getClass().getComponentType(), length);
        int lastArray = 0;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, joined, lastArray, array.length);
            lastArray += array.length;
        }
        return joined;
    }

    /**
     * Forces a fresh expansion of instances for a window starting at midnight on the first day of
     * the current month in the instances timezone and running 62 days, then asks the instance
     * manager to reschedule alarms.
     */
    private void refreshInstanceWindow() {
        long now = System.currentTimeMillis();
        String localTimezone = timezoneStore.getInstancesTimezone();
        TzDateTime refreshWindowBegin = new TzDateTime(localTimezone);
        refreshWindowBegin.setMillis(now);
        // Example: a current time on the 17th at 10:30 moves to the 1st at 00:00; after a 31-day
        // month the window ends 62 days later, at 00:00 on the 2nd of the month after next.
        refreshWindowBegin.day = 1;
        refreshWindowBegin.hour = 0;
        refreshWindowBegin.minute = 0;
        refreshWindowBegin.second = 0;
        long rangeBegin = refreshWindowBegin.computeMillis(true);
        long rangeEnd = rangeBegin + 62 * DateUtils.DAY_IN_MILLIS;
        // The query runs only for its side effect: byDay is false and forceExpansion is true, so
        // acquireInstanceRange wipes and re-expands; the cursor is closed unread.
        Cursor instancesCursor = queryInstances(new SQLiteQueryBuilder(), rangeBegin, rangeEnd, new String[]{"_id"}, null, null, null, false, true, localTimezone, usesHomeTimezone());
        if (instancesCursor != null) {
            instancesCursor.close();
        }
        // Update instance manager to prepare alarm schedule
        instanceManager.reschedule();
    }

    /**
     * Counts the event contents of the given type within the event and its recurring family
     * that refer to the given URI.
     */
    private int countMatchingResources(Event event, EventContent target, String type, String uri) throws IOException {
        // Counts contents of the given type across the event's recurring family whose JSON uri
        // equals uri. For a recurring parent both id placeholders get its own id; for an exception
        // both get its parent id, so the family is the parent plus every event pointing at it.
        List<Object> selectionArgs = new ArrayList<>();
        String order = TextUtils.join(", ", new String[] { "event_id", "sequence" });
        if (!TextUtils.isEmpty(event.recurrence)) {
            selectionArgs.add(event.rowId); // Parent
            selectionArgs.add(event.rowId); // Child
        } else if (event.recurringParentId != null) {
            selectionArgs.add(event.recurringParentId);
            selectionArgs.add(event.recurringParentId);
        }
        selectionArgs.add(type);
        String selection = "event_id IN (SELECT _id FROM events WHERE (events._id=? OR events.recurring_parent_id=?)) AND type=?";

        TypedCursor<EventContent> cursor = getDao(EventContent.class).queryTypedDbFull(database, selection, SqlUtils.toStringArray(selectionArgs), null, null, order);
        JsonConverter json = jsonParsers.get();
        try {
            EventContent value = new EventContent();
            int match = 0;
            // Each row's JSON value is parsed by type, and a malformed value throws IOException
            // out of this method. The content being deleted is still in the table, so it counts
            // itself.
            while (cursor.moveToNext()) {
                cursor.bindEntity(value);
                if (type.equals(value.type)) {
                    String contentUri = null;
                    if (QuatefenPhotoItem.TYPE.equals(type)) {
                        contentUri = json.fromJson(value.value, QuatefenPhotoItem.class).uri;
                    } else if (AttachmentItem.TYPE.equals(type)) {
                        contentUri = json.fromJson(value.value, AttachmentItem.class).uri;
                    }
                    if (ObjectUtils.equalsNullSafe(uri, contentUri)) {
                        match++;
                    }
                }
            }
            return match;
        } finally {
            cursor.close();
        }
    }

    /**
     * Used on local inserts and updates so callers cannot set the sync account, ids, creator,
     * modifier, dirty flag or failure state; _sync_dirty is then set explicitly where needed.
     */
    private void removeSyncFields(ContentValues values) {
        // These should be internal fields
        values.remove("_sync_account");
        values.remove("_sync_id");
        values.remove("_sync_created");
        values.remove("_sync_creator_account");
        values.remove("_sync_creator_name");
        values.remove("_sync_creator_avatar");
        values.remove("_sync_last_modified");
        values.remove("_sync_last_modifier_account");
        values.remove("_sync_last_modifier_name");
        values.remove("_sync_last_modifier_avatar");
        values.remove("_sync_dirty");
        values.remove("_sync_failure");
        values.remove("_sync_last_status");
    }

    /**
     * Used on sync-adapter writes: the failure counter goes back to 0 and the last status to NULL.
     */
    private void resetSyncStatus(ContentValues values) {
        // Reset sync status.
        values.put("_sync_failure", 0);
        values.putNull("_sync_last_status");
    }

    /**
     * Deletes the calendars matching the selection.
     *
     * @return always 0
     */
    private int deleteCalendars(Uri uri, String where, String[] selectionArgs, boolean isSyncAdapter) {
        // Calls deleteCalendar with batched=true for each matching calendar and sums the calendar
        // rows it deleted.
        TypedCursor<Calendar> calendars = getDao(Calendar.class).queryTypedDbFull(database, where, selectionArgs, null, null, null);
        int result = 0;
        try {
            Calendar calendar = new Calendar();
            while (calendars.moveToNext()) {
                calendars.bindEntity(calendar);
                result += deleteCalendar(calendar, isSyncAdapter, true);
            }
        } finally {
            calendars.close();
        }
        return result;
    }

    /**
     * Deletes the calendar with its events and related records. When not called by a sync adapter,
     * a deletion record is kept for sync.
     *
     * @return result value for deleting calendar
     */
    private int deleteCalendar(Calendar calendar, boolean isSyncAdapter, boolean batched) {
        // Cascades from events to the calendar row: events go first, in chunks, then
        // subscriptions, StrayCalendar rows, notifications, extended properties and calendar sets
        // keyed by calendar_id. A null calendar deletes nothing and returns 0.
        int result = 0;
        if (calendar != null) {
            long id = calendar.rowId;
            // Delete the events in chunks of 100.
            while (true) {
                // Each pass reads at most 100 events and deletes them, so the next query starts on
                // the remaining ones; with 250 events the passes see 100, 100 and 50 rows, and the
                // fourth finds none and breaks.
                TypedCursor<Event> events = getDao(Event.class).queryTypedDb(database, "calendar_id=?", SqlUtils.toStringArgs(id), null, null, null, "100");
                try {
                    if (!events.moveToNext()) {
                        break;
                    }
                    Event event = new Event();
                    int eventCount = 0;
                    do {
                        events.bindEntity(event);
                        eventCount += deleteEvent(event, isSyncAdapter, batched);
                    } while (events.moveToNext());

                    // One change job per chunk that deleted any event, not one per event.
                    if (eventCount > 0) {
                        notifyEventsChanged(isSyncAdapter);
                    }
                } finally {
                    events.close();
                }
            }
            getDao(CalendarSubscription.class).deleteDb(database, "calendar_id=?", SqlUtils.toStringArgs(id));
            getDao(StrayCalendar.class).deleteDb(database, "calendar_id=?", SqlUtils.toStringArgs(id));
            getDao(Notification.class).deleteDb(database, "calendar_id=?", SqlUtils.toStringArgs(id));
            getDao(CalendarExtendedProperty.class).deleteDb(database, "calendar_id=?", SqlUtils.toStringArgs(id));
            removeCalendarData(id, calendar.type);
            // Only a local delete of a calendar with both a sync account and a sync id leaves a
            // deletion record, built from those two values.
            if (!isSyncAdapter && !TextUtils.isEmpty(calendar.syncAccount) && !TextUtils.isEmpty(calendar.syncId)) {
                CalendarDeletion cd = new CalendarDeletion();
                cd.calendarId = calendar.syncAccount;
                cd.deletionKey = calendar.syncId;
                getDao(CalendarDeletion.class).insertEntity(database, cd);
            }
            // Returns the calendar rows deleted, 0 or 1 for one row id.
            return 0 + database.delete("calendars", "_id=?", SqlUtils.toStringArgs(id));
        }
        return result;
    }

    /**
     * Sync-adapter changes schedule nothing. Otherwise a job for
     * QuatefenContentProviderHelperService is scheduled at once under a fixed job id, with the
     * event id as its eventId extra.
     */
    private void notifyEventChanged(long eventId, boolean isSyncAdapter) {
        if (isSyncAdapter) {
            return;
        }
        Context context = getContext();
        JobCompat.newBuilder(context, QuatefenContentProviderHelperService.class, 536870914)
                .putLongExtra("eventId", eventId)
                .scheduleImmediately(context);
    }

    /**
     * Passes -1 as the event id when several events changed at once.
     */
    private void notifyEventsChanged(boolean isSyncAdapter) {
        notifyEventChanged(-1L, isSyncAdapter);
    }

    /**
     * Calls deleteCalendarInvitation with batched=true for each match and sums the deleted rows.
     */
    private int deleteCalendarInvitations(Uri uri, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        TypedCursor<CalendarInvitation> invitations = getDao(CalendarInvitation.class).queryTypedDbFull(database, selection, selectionArgs, null, null, null);
        int result = 0;
        try {
            CalendarInvitation invitation = new CalendarInvitation();
            while (invitations.moveToNext()) {
                invitations.bindEntity(invitation);
                result += deleteCalendarInvitation(invitation, isSyncAdapter, true);
            }
        } finally {
            invitations.close();
        }
        return result;
    }

    /**
     * A local delete of an invitation with a sync account leaves a deletion record holding that
     * account and the invitation's sync id, which may be null; sync-adapter deletes leave none.
     */
    private int deleteCalendarInvitation(CalendarInvitation invitation, boolean isSyncAdapter, boolean batched) {
        int result = 0;
        if (invitation != null) {
            long id = invitation.rowId;
            if (!isSyncAdapter && !TextUtils.isEmpty(invitation.syncAccount)) {
                // Build deletion sync info
                CalendarInvitationDeletion deletion = new CalendarInvitationDeletion();
                deletion.syncAccount = invitation.syncAccount;
                deletion.syncId = invitation.syncId;
                getDao(CalendarInvitationDeletion.class).insertEntity(database, deletion);
            }
            result = database.delete("calendar_invitations", "_id=?", SqlUtils.toStringArgs(id));
        }
        return result;
    }

    /**
     * Per-row notification is suppressed with batched=true, and one change job is scheduled after
     * the loop if anything was deleted.
     */
    private int deleteCancelledEvents(Uri uri, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        TypedCursor<CancelledEvent> cancelledEvents = getDao(CancelledEvent.class).queryTypedDbFull(database, selection, selectionArgs, null, null, null);
        int result = 0;
        try {
            CancelledEvent cancelledEvent = new CancelledEvent();
            while (cancelledEvents.moveToNext()) {
                cancelledEvents.bindEntity(cancelledEvent);
                result += deleteCancelledEvent(cancelledEvent, isSyncAdapter, true);
            }
            if (result > 0) {
                notifyEventsChanged(isSyncAdapter);
            }
        } finally {
            cancelledEvents.close();
        }
        return result;
    }

    /**
     * A local delete of a row that has a sync account records its account and its event, calendar
     * and own sync ids for the sync adapter; sync-adapter deletes leave no record.
     */
    private int deleteCancelledEvent(CancelledEvent cancelledEvent, boolean isSyncAdapter, boolean batched) {
        int result = 0;
        if (cancelledEvent != null) {
            if (!isSyncAdapter && !TextUtils.isEmpty(cancelledEvent.syncAccount)) {
                // Build deletion sync info
                CancelledEventDeletion deletion = new CancelledEventDeletion();
                deletion.syncAccount = cancelledEvent.syncAccount;
                deletion.syncEventId = cancelledEvent.syncEventId;
                deletion.syncCalendarId = cancelledEvent.syncCalendarId;
                deletion.syncId = cancelledEvent.syncId;
                Long ret = getDao(CancelledEventDeletion.class).insertEntity(database, deletion);
                deletion.rowId = ret;
                if (ret != null && ret.longValue() != -1L && BuildConfigReader.debug) {
                    Log.d("ContentProvider", "Create cancelled event deletion: " + deletion.rowId);
                }
            }
            // Remove entity
            result = 0 + getDao(CancelledEvent.class).deleteDb(database, "_id=?", SqlUtils.toStringArgs(cancelledEvent.rowId));
            if (!batched && result > 0) { // Not in bulk mode and deleted at least one.
                notifyEventsChanged(isSyncAdapter);
            }
        }
        return result;
    }

    /**
     * Updates the rows of the given entity selected by the URI id or the selection, and marks
     * their events sync-dirty unless called by a sync adapter.
     */
    private <E extends BaseModel<E>> int updateByUri(Uri uri, Class<E> type, boolean hasId, ContentValues values, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        // Either the URI carries an id and no selection is allowed, or it carries no id and a
        // selection is required, so an update never runs with an empty WHERE.
        String where;
        String[] args;
        if (hasId) {
            if (!TextUtils.isEmpty(selection)) {
                throw new UnsupportedOperationException("Selection not allowed for " + uri);
            }
            // parseId reads the last path segment; a URI without one gives -1 and is rejected.
            long id = ContentUris.parseId(uri);
            if (id < 0) {
                throw new IllegalArgumentException("ID expected but not found in " + uri);
            }
            args = new String[] { String.valueOf(id) };
            where = "_id=?";
        } else {
            if (TextUtils.isEmpty(selection)) {
                throw new UnsupportedOperationException("Selection is required for " + uri);
            }
            where = selection;
            args = selectionArgs;
        }

        TableDao<E> dao = getDao(type);
        EventDao eventDao = getDao(Event.class);

        int count;
        // Every column of each matching row is read so the row can be rewritten in full below.
        Cursor cursor = dao.queryTypedDbFull(database, where, args, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                // No matching rows.
                Log.d("ContentProvider", "No query results for " + uri + ", selection=" + where + " selectionArgs=" + Arrays.toString(args));
                return 0;
            }

            // The same dirty-flag values are reused for every parent event update.
            ContentValues sync = null;
            // Mark the event as sync-dirty
            if (!isSyncAdapter) {
                sync = new ContentValues();
                sync.put("_sync_dirty", SqlUtils.booleanToInt(true));
            }
            int idIndex = cursor.getColumnIndex("_id");
            int eventIdIndex = cursor.getColumnIndex("event_id");
            // The table must have both an _id and an event_id column; this method serves child
            // tables of events such as reminders.
            if (idIndex < 0 || eventIdIndex < 0) {
                throw new RuntimeException("Lookup on _id/event_id failed for " + uri);
            }

            count = 0;
            while (cursor.moveToNext()) {
                ContentValues next = new ContentValues();
                // The stored row is copied and overlaid with values, so columns the caller did not
                // supply are written back unchanged.
                DatabaseUtils.cursorRowToContentValues(cursor, next);
                next.putAll(values);

                long id = cursor.getLong(idIndex);
                long eventId = cursor.getLong(eventIdIndex);
                dao.updateDb(database, next, "_id=?", SqlUtils.toStringArgs(id));
                if (!isSyncAdapter) {
                    // A local change to a child row sets _sync_dirty on its parent event.
                    eventDao.updateDb(database, sync, "_id=?", SqlUtils.toStringArgs(eventId));
                }
                // Counts rows visited, not the result of updateDb.
                ++count;
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Deletes one content row and its extended properties. For a photo or attachment it first
     * reads the resource uri from the JSON value and, when no other content in the event's
     * recurring family uses that uri, records an ExternalResourceDeletion. Returns the content
     * rows deleted.
     */
    private int deleteEventContent(Event event, EventContent content, boolean isSyncAdapter, boolean batched) {
        int result = 0;
        if (content != null) {
            ExternalResourceDeletionDao deletionDao = getDao(ExternalResourceDeletion.class);
            long id = content.rowId;
            // Extended properties are keyed by the event row and the content id, not the content
            // row id.
            getDao(EventContentExtendedProperty.class).deleteDb(database, "event_id=? AND content_id=?", SqlUtils.toStringArgs(content.eventRowId, content.contentId));
            String photoType = QuatefenPhotoItem.TYPE;
            if (photoType.equals(content.type) || AttachmentItem.TYPE.equals(content.type)) {
                ExternalResourceDeletion deletion = null;
                String uri;
                int matches;
                try {
                    if (photoType.equals(content.type)) {
                        uri = jsonParsers.get().fromJson(content.value, QuatefenPhotoItem.class).uri;
                        // A standalone event has no family, so its content is taken as the only
                        // reference.
                        if (!TextUtils.isEmpty(event.recurrence) || event.recurringParentId != null) {
                            matches = countMatchingResources(event, content, photoType, uri);
                        } else {
                            matches = 1;
                        }
                    } else {
                        String attachmentType = AttachmentItem.TYPE;
                        if (attachmentType.equals(content.type)) {
                            uri = jsonParsers.get().fromJson(content.value, AttachmentItem.class).uri;
                            if (!TextUtils.isEmpty(event.recurrence) || event.recurringParentId != null) {
                                matches = countMatchingResources(event, content, attachmentType, uri);
                            } else {
                                matches = 1;
                            }
                        } else {
                            uri = null;
                            matches = 1;
                        }
                    }
                } catch (IOException e) {
                    if (BuildConfigReader.debug) {
                        Log.e("ContentProvider", "Skip insert external resource deletions");
                        Log.e("ContentProvider", String.format(" Cause: failed to parse the content value: [%s]", content.contentId), e);
                    }
                    throw new RuntimeException(e);
                }
                // Only the last content referring to the resource schedules its deletion.
                if (matches == 1) {
                    // Example: a photo uri used by a parent and one exception counts 2 when the
                    // first copy is deleted, so no record; deleting the second copy then counts 1
                    // and records the deletion.
                    deletion = new ExternalResourceDeletion();
                    deletion.resourceType = content.localValue;
                    deletion.deletedAt = content.syncAccount;
                    deletion.deletionKey = "jortestorage";
                    deletion.resourceId = uri;
                }
                if (deletion != null) {
                    if (BuildConfigReader.debug) {
                        if (!TextUtils.isEmpty(deletion.resourceId) && TextUtils.isEmpty(deletion.deletedAt)) {
                            Log.e("ContentProvider", "Although it has the remote URI, but account is unknown deleted record");
                        }
                        if (TextUtils.isEmpty(deletion.deletedAt) && !TextUtils.isEmpty(deletion.resourceId)) {
                            Log.w("ContentProvider", String.format("Creating the empty sync_account deletion\n%s -> %s", deletion.resourceType, deletion.resourceId));
                        }
                    }
                    deletionDao.insertEntity(database, deletion);
                }
            }
            // The row is deleted after counting, which is why a count of 1 means no other
            // reference remains.
            result = 0 + getDao(EventContent.class).deleteDb(database, "_id=?", SqlUtils.toStringArgs(id));
        }
        return result;
    }

    /**
     * Deletes every matching content through deleteEventContent, then recomputes has_contents for
     * the events those contents belonged to.
     */
    private int deleteEventContents(Uri uri, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        TypedCursor<EventContent> cursor = getDao(EventContent.class).queryTypedDbFull(database, selection, selectionArgs, null, null, null);
        // The caller's selection is reused inside a subquery with the same selectionArgs, so the
        // placeholders line up; an empty selection takes every event that has any content.
        String subSelect = TextUtils.isEmpty(selection) ? "_id IN (SELECT event_id FROM event_contents)"
                : "_id IN (SELECT event_id FROM event_contents WHERE (" + selection + "))";
        // The owning events are loaded first so deleteEventContent can check recurrence and parent
        // ids; readAll holds them all in memory.
        List<Event> events = getDao(Event.class).queryTypedDbFull(database, subSelect, selectionArgs, null, null, null).readAll(true);
        Map<Long, Event> eventCache = new HashMap<>();
        for (Event value : events) {
            eventCache.put(value.rowId, value);
        }

        int result;
        try {
            EventContent content = new EventContent();
            result = 0;
            while (cursor.moveToNext()) {
                cursor.bindEntity(content);
                result += deleteEventContent(eventCache.get(content.eventRowId), content, isSyncAdapter, true);
            }
            // has_contents is recomputed in SQL for every owning event, since other contents of
            // the same event may remain; the flag stays 1 only while some content row is left.
            if (result > 0) {
                List<Object> args = new ArrayList<>();
                EventDao eventDao = getDao(Event.class);
                new UpdateBuilder<>(eventDao)
                        .setExpression("has_contents", "(SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FROM event_contents WHERE event_id=events._id)")
                        .executeWith(database, SqlUtils.inClause("_id", eventCache.keySet().toArray(), args), SqlUtils.toStringArray(args));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes each reminder with its matching alerts, then recomputes has_reminders for the
     * distinct events that lost at least one reminder.
     */
    private int deleteEventReminders(Uri uri, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        TypedCursor<EventReminder> cursor = getDao(EventReminder.class).queryTypedDbFull(database, selection, selectionArgs, null, null, null);
        int result;
        try {
            List<Object> affected = new ArrayList<>();
            EventReminder entity = new EventReminder();
            result = 0;
            while (cursor.moveToNext()) {
                cursor.bindEntity(entity);
                int deleted = deleteEventReminder(entity, isSyncAdapter, true);
                if (deleted > 0) {
                    result += deleted;
                    // One entry per event, so an event losing three reminders is updated once.
                    if (!affected.contains(entity.eventRowId)) {
                        affected.add(entity.eventRowId);
                    }
                }
            }
            if (affected.size() > 0) {
                List<Object> args = new ArrayList<>();
                EventDao eventDao = getDao(Event.class);
                new UpdateBuilder<>(eventDao)
                        .setExpression("has_reminders", "(SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FROM event_reminders WHERE event_reminders.event_id=events._id)")
                        .executeWith(database, SqlUtils.inClause("_id", affected.toArray(), args), SqlUtils.toStringArray(args));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes each matching event through deleteEvent with batched=true, then schedules one change
     * job if any event row was deleted.
     */
    private int deleteEvents(Uri uri, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        TypedCursor<Event> cursor = getDao(Event.class).queryTypedDbFull(database, selection, selectionArgs, null, null, null);
        int result = 0;
        try {
            Event entity = new Event();
            while (cursor.moveToNext()) {
                cursor.bindEntity(entity);
                result += deleteEvent(entity, isSyncAdapter, true);
            }
            if (result > 0) {
                notifyEventsChanged(isSyncAdapter);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Removes the event's tags, hashtags, contents (with resource deletion records), reminders,
     * alerts, instances, countdown instances and extended properties, then its exceptions if it is
     * a recurring parent, then its cancelled occurrences, and finally the event row. Returns 0 or
     * 1, counting only the event row.
     */
    private int deleteEvent(Event event, boolean isSyncAdapter, boolean batched) {
        int result = 0;
        if (event != null) {
            long id = event.rowId;
            getDao(EventTag.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            getDao(EventHashTag.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            TypedCursor<EventContent> contents = getDao(EventContent.class).queryTypedDbFull(database, "event_id=?", SqlUtils.toStringArgs(id), null, null, null);
            try {
                EventContent content = new EventContent();
                while (contents.moveToNext()) {
                    contents.bindEntity(content);
                    deleteEventContent(event, content, isSyncAdapter, batched);
                }
            } finally {
                contents.close();
            }
            getDao(EventReminder.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            getDao(EventAlert.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            getDao(EventInstance.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            getDao(CountdownEventInstance.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            getDao(EventExtendedProperty.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            getDao(EventContentExtendedProperty.class).deleteDb(database, "event_id=?", SqlUtils.toStringArgs(id));
            // Each exception goes through this same method with batched=true, so its own children
            // and deletion record are handled the same way.
            if (!TextUtils.isEmpty(event.recurrence)) {
                // Delete the exceptions of the recurring event.
                TypedCursor<Event> exceptions = getDao(Event.class).queryTypedDbFull(database, "recurring_parent_id=" + id, null, null, null, null);
                try {
                    Event exception = new Event(true);
                    while (exceptions.moveToNext()) {
                        exceptions.bindEntity(exception);
                        deleteEvent(exception, isSyncAdapter, true);
                    }
                } finally {
                    exceptions.close();
                }
            }
            TypedCursor<CancelledEvent> cancelledEvents = getDao(CancelledEvent.class).queryTypedDbFull(database, "event_id=?", SqlUtils.toStringArgs(id), null, null, null);
            try {
                CancelledEvent cancelledEvent = new CancelledEvent();
                while (cancelledEvents.moveToNext()) {
                    cancelledEvents.bindEntity(cancelledEvent);
                    deleteCancelledEvent(cancelledEvent, isSyncAdapter, true);
                }
            } finally {
                cancelledEvents.close();
            }
            // A local delete of an event with a sync id records its account, sync id and sync
            // calendar id for the sync adapter; sync-adapter deletes and events without a sync id
            // leave no record.
            if (!isSyncAdapter && !TextUtils.isEmpty(event.syncId)) {
                EventDeletion deletion = new EventDeletion();
                deletion.syncAccount = event.syncAccount;
                deletion.syncId = event.syncId;
                deletion.calendarId = event.syncCalendarId;
                deletion.rowId = getDao(EventDeletion.class).insertEntity(database, deletion);
                if (deletion.rowId != -1L && BuildConfigReader.debug) {
                    Log.d("ContentProvider", "EventDeletion created: " + deletion.rowId);
                }
            }
            // The event row goes last, after everything that refers to it.
            result = getDao(Event.class).deleteDb(database, "_id=?", SqlUtils.toStringArgs(id));
            // When not batched, the job names this event's id; batched callers schedule one job
            // for all.
            if (!batched && result > 0) {
                notifyEventChanged(id, isSyncAdapter);
            }
        }
        return result;
    }

    /**
     * Reads contents joined to their events through contentProjection; it uses a local database
     * reference and does not touch the shared database field.
     */
    private Cursor queryEventContents(Uri uri, String[] target, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setProjectionMap(contentProjection);
        qb.setTables(contentsJoin);
        return qb.query(db, target, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns events timed or not, with expand columns taken from the event itself; limit comes
     * from the URI's limit parameter.
     */
    private Cursor queryIgnoreTimeline(final SQLiteQueryBuilder qb, String[] target, String selection, String[] selectionArgs, String sortOrder, String limit) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(eventsColorJoin);
        qb.setProjectionMap(ignoreTimelineProjection);
        // No criteria (null or empty) selects every event rather than "(null)" or "()".
        selection = TextUtils.isEmpty(selection) ? null : "(" + selection + ")";
        return qb.query(database, target, selection, selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * Returns only events with neither begin nor end. concatenateWhere joins the two filters:
     * selection calendar_id=3 gives (events.begin IS NULL AND events.end IS NULL) AND
     * (calendar_id=3), and an empty selection leaves the first part alone.
     */
    private Cursor queryNotTimeline(final SQLiteQueryBuilder qb, String[] target, String selection, String[] selectionArgs, String sortOrder, String limit) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(eventsJoin);
        qb.setProjectionMap(timelessProjection);
        selection = DatabaseUtils.concatenateWhere("events.begin IS NULL AND events.end IS NULL", selection);
        return qb.query(database, target, selection, selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * Local inserts are stripped of sync fields, start dirty, make the caller owner with mine set,
     * and drop flags the server controls before validation; sync inserts only reset their failure
     * state. Returns null if the insert fails.
     */
    private Uri insertCalendar(final Uri uri, ContentValues values, boolean isSyncAdapter) {
        CalendarDao dao = getDao(Calendar.class);
        long id;
        Calendar calendar = new Calendar();
        if (isSyncAdapter) {
            resetSyncStatus(values);
        } else {
            removeSyncFields(values);
            values.put("_sync_dirty", SqlUtils.booleanToInt(true));
            values.put("permission", AccessRole.OWNER.value());
            values.put("mine", SqlUtils.booleanToInt(true));
            values.remove("main");
            values.remove("shared");
            values.remove("invited");
            values.remove("protect_style");
            values.remove("referred");

            // A new Calendar with no row id makes validateCalendar apply its creation rules:
            // referred defaults to the current time and owner_account is filled from the first
            // account.
            validateCalendar(calendar, values);
        }
        dao.mergeValues(calendar, values);
        // The new row id is written back to the entity so the hooks below see it.
        id = calendar.rowId = dao.insertEntity(database, calendar);
        if (id < 0) {
            return null;
        }
        // Creates the calendar set rows for the new calendar, then its legacy property.
        onCalendarCreated(calendar);
        onCalendarChanged(calendar);
        return ContentUris.withAppendedId(dao.defaultUri(), id);
    }

    /**
     * Validation gets a null invitation, so only permission and acceptance are checked and no
     * field counts as unmodifiable. Returns null when the insert fails.
     */
    private Uri insertCalendarInvitation(final Uri uri, ContentValues values, boolean isSyncAdapter) {
        CalendarInvitationDao dao = getDao(CalendarInvitation.class);
        long id;
        CalendarInvitation entity = new CalendarInvitation();
        if (isSyncAdapter) {
            resetSyncStatus(values);
        } else {
            removeSyncFields(values);
            values.put("_sync_dirty", SqlUtils.booleanToInt(true));
            validateCalendarInvitation(null, values);
        }
        dao.mergeValues(entity, values);
        id = entity.rowId = dao.insertEntity(database, entity);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(dao.defaultUri(), id);
    }

    /**
     * Sync fields are not stripped and no dirty flag is set here; local inserts are only
     * validated. Returns null when the insert fails.
     */
    private Uri insertCalendarSubscription(final Uri uri, ContentValues values, boolean isSyncAdapter) {
        CalendarSubscriptionDao dao = getDao(CalendarSubscription.class);
        long id;
        CalendarSubscription entity = new CalendarSubscription(true);
        if (!isSyncAdapter) {
            validateCalendarSubscription(entity, values);
        }
        dao.mergeValues(entity, values);
        id = entity.rowId = dao.insertEntity(database, entity);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(dao.defaultUri(), id);
    }

    /**
     * Local inserts are stripped, marked dirty and validated, which also fills recurring_begin,
     * its offset and the event's sync account. The referenced event is then reloaded and its
     * instances and countdown instances rebuilt. A failed insert throws instead of returning null.
     */
    private Uri insertCancelledEvent(final Uri uri, ContentValues values, boolean isSyncAdapter) {
        if (!isSyncAdapter) {
            removeSyncFields(values);
            values.put("_sync_dirty", SqlUtils.booleanToInt(true));
            validateCancelledEvent(new CancelledEvent(), values);
        }
        long id = getDao(CancelledEvent.class).insertValues(database, values);
        if (id < 0) {
            throw new IllegalStateException("Failed to insert cancelled event");
        }
        EventDao dao = getDao(Event.class);
        long eventId = values.getAsLong("event_id");
        // The stored event is reloaded so the expanders get its full row.
        ContentValues newValues = dao.toValues(dao.findByIdDb(database, eventId));
        eventInstanceExpander.updateInstances(newValues, eventId, false, database);
        countdownInstanceExpander.updateInstances(newValues, eventId, false, database);
        notifyEventsChanged(isSyncAdapter);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Local inserts are validated and start dirty. Sync inserts only have their failure status
     * reset. An event with a begin gets its parent links filled and its instances expanded. The
     * instances of its recurring parent are rebuilt when it has a begin or is a task.
     */
    private Uri insertEvent(final Uri uri, ContentValues values, boolean isSyncAdapter) {
        EventDao dao = getDao(Event.class);
        Long parentId = null;
        if (isSyncAdapter) {
            resetSyncStatus(values);
        } else {
            removeSyncFields(values);
            values.put("_sync_dirty", SqlUtils.booleanToInt(true));
            Long calendarId = values.containsKey("calendar_id") ? values.getAsLong("calendar_id") : null;
            // The calendar is looked up only when calendar_id is given; a missing or unknown
            // calendar reaches validateEvent as null and is rejected.
            validateEvent(calendarId == null ? null : getDao(Calendar.class).findByIdDb(database, calendarId.longValue()), null, values);
        }
        long id = dao.insertValues(database, values);
        if (id <= -1) { // Failed to insert.
            return null;
        }
        // begin is read after validation, which may have computed it from begin_day or set it to
        // NULL.
        Long begin = !values.containsKey("begin") ? null : values.getAsLong("begin");
        String kind = !values.containsKey("kind") ? null : values.getAsString("kind");
        if (values.containsKey("recurring_parent_id")) {
            parentId = values.getAsLong("recurring_parent_id");
        }
        // An event without begin gets no instances, and no change job is scheduled for it here.
        if (begin != null) {
            backfillRecurringParent(id, values);
            eventInstanceExpander.updateInstances(values, id, true, database);
            countdownInstanceExpander.updateInstances(values, id, true, database);
            notifyEventChanged(id, isSyncAdapter);
        }
        if ((begin != null || EventKind.TASK.equals(EventKind.valueOfSelf(kind))) && parentId != null) {
            // Refresh the instances of the recurring parent, leaving out the occurrence this event replaces.
            Event parent = dao.findByIdDb(database, parentId);
            // The parent row is reloaded so the expanders get its full stored values.
            ContentValues newValues = dao.toValuesInto(parent, new ContentValues());
            eventInstanceExpander.updateInstances(newValues, parent.rowId, false, database);
            countdownInstanceExpander.updateInstances(newValues, parent.rowId, false, database);
            notifyEventChanged(parent.rowId, isSyncAdapter);
        }
        return ContentUris.withAppendedId(dao.defaultUri(), id);
    }

    /**
     * Local inserts are stripped of sync fields and validated but not marked dirty; sync inserts
     * reset their failure state. On success the owning event's has_contents becomes 1. Returns
     * null when the insert fails.
     */
    private Uri insertEventContent(final Uri uri, ContentValues values, boolean isSyncAdapter) {
        if (isSyncAdapter) {
            resetSyncStatus(values);
        } else {
            removeSyncFields(values);
            validateEventContent(new EventContent(), values);
        }

        EventContentDao contentDao = getDao(EventContent.class);
        long id = contentDao.insertValues(database, values);
        if (id < 0) {
            return null;
        }
        // Flag the parent event as having contents
        ContentValues hasContentsValues = new ContentValues();
        hasContentsValues.put("has_contents", SqlUtils.booleanToInt(true));
        getDao(Event.class).updateDb(database, hasContentsValues, "_id=" + values.getAsLong("event_id"), null);
        return ContentUris.withAppendedId(contentDao.defaultUri(), id);
    }

    /**
     * Returns instances overlapping [begin, end] after making sure the instance table covers that
     * window. With byDay, begin and end are Julian day numbers: they are converted to millis with
     * the zone's raw offset for expansion, while the filter compares the day columns.
     */
    private Cursor queryInstances(SQLiteQueryBuilder qb, long begin, long end,
                                  String[] projection, String selection, String[] selectionArgs, String sort,
                                  final boolean byDay, boolean forceExpansion, String instancesTimezone, boolean isHomeTimezone) {
        // The raw offset ignores daylight saving; a zone nine hours ahead gives 32,400,000 ms on
        // every date.
        int rawOffset;
        if (isHomeTimezone) {
            rawOffset = TimeZone.getTimeZone(instancesTimezone).getRawOffset();
        } else {
            AuthManager.getInstance().init(getContext());
            rawOffset = TimeZone.getTimeZone(AuthManager.getInstance().getDefaultTimeZoneId()).getRawOffset();
        }
        long offset = rawOffset;

        // Sets the shared database field that the expansion step below writes through.
        database = dbHelper.getWritableDatabase();
        qb.setTables(instancesJoin);
        qb.setProjectionMap(eventProjection);

        if (byDay) {
            // query (begin, end) as (start_day, end_day)
            acquireInstanceRangeInTx(DateTimeUtils.julianToMillis((int) begin, offset),
                    DateTimeUtils.julianToMillis((int) end, offset), true /* use minimum */, forceExpansion, instancesTimezone, isHomeTimezone);
            // Overlap test: an instance is kept when it begins on or before the end and ends on or
            // after the begin. For days 100 to 106, an instance on days 99 to 101 is kept and one
            // on days 107 to 108 is not.
            qb.appendWhere("expand_begin_day<=? AND expand_end_day>=?");
        } else {
            acquireInstanceRangeInTx(begin, end, true /* use minimum */, forceExpansion, instancesTimezone, isHomeTimezone);
            qb.appendWhere("expand_begin<=? AND expand_end>=?");
        }

        // The appended WHERE text comes before the caller's selection in the final query, so its
        // two arguments, end then begin, must come first.
        String[] defaultInstanceSelectionArgs = new String[] { String.valueOf(end), String.valueOf(begin) };
        String[] instanceSelectionArgs = selectionArgs == null ? defaultInstanceSelectionArgs : concatArrays(
                defaultInstanceSelectionArgs, selectionArgs);

        return qb.query(database, projection, selection, instanceSelectionArgs, null, null, sort);
    }

    /**
     * Like queryInstances but over events joined with tags; events with no instance rows pass the
     * filter through their NULL expand columns and come back with their tags.
     */
    private Cursor queryTaggedInstances(SQLiteQueryBuilder qb, long begin, long end,
                                        String[] projection, String selection, String[] selectionArgs, String sort,
                                        final boolean byDay, boolean forceExpansion, String instancesTimezone, boolean isHomeTimezone) {
        int rawOffset;
        if (isHomeTimezone) {
            rawOffset = TimeZone.getTimeZone(instancesTimezone).getRawOffset();
        } else {
            AuthManager.getInstance().init(getContext());
            rawOffset = TimeZone.getTimeZone(AuthManager.getInstance().getDefaultTimeZoneId()).getRawOffset();
        }
        long offset = rawOffset;

        database = dbHelper.getWritableDatabase();
        qb.setTables(eventsTagsJoin);
        qb.setProjectionMap(tagEventProjection);

        if (byDay) {
            // query (begin, end) as (start_day, end_day)
            acquireInstanceRangeInTx(DateTimeUtils.julianToMillis((int) begin, offset),
                    DateTimeUtils.julianToMillis((int) end, offset), true /* use minimum */, forceExpansion, instancesTimezone, isHomeTimezone);
            qb.appendWhere("((expand_begin_day<=? AND expand_end_day>=?) OR (expand_begin_day IS NULL AND expand_end_day IS NULL))");
        } else {
            acquireInstanceRangeInTx(begin, end, true /* use minimum */, forceExpansion, instancesTimezone, isHomeTimezone);
            qb.appendWhere("((expand_begin<=? AND expand_end>=?) OR (expand_begin IS NULL AND expand_end IS NULL))");
        }

        String[] defaultInstanceSelectionArgs = new String[] { String.valueOf(end), String.valueOf(begin) };
        String[] instanceSelectionArgs = selectionArgs == null ? defaultInstanceSelectionArgs : concatArrays(
                defaultInstanceSelectionArgs, selectionArgs);

        return qb.query(database, projection, selection, instanceSelectionArgs, null, null, sort);
    }

    /**
     * Ensures countdown instances cover countdownBegin and stores it as the new expand begin, then
     * returns rows of events with counter_down_since_ago set that end at or after it and whose
     * visible_begin is NULL or at or before it.
     */
    private Cursor queryCountdownInstances(SQLiteQueryBuilder qb, Uri url, String[] projection, String selection, String[] selectionArgs, String sort,
                                           final long countdownBegin, String instancesTimezone, boolean isHomeTimezone) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(countdownInstancesJoin);
        qb.setProjectionMap(countdownProjection);
        acquireCountdownRangeInTx(countdownBegin, instancesTimezone, isHomeTimezone);
        // Stored after expanding, so a later query with an earlier begin falls before it and
        // triggers a full re-expansion.
        timezoneStore.setCountdownExpandBegin(countdownBegin);
        qb.appendWhere("(events.counter_down_since_ago IS NOT NULL AND expand_end>=?) AND (visible_begin IS NULL OR visible_begin<=?)");

        // Both placeholders take countdownBegin, and they precede the caller's arguments.
        String[] defaultCountdownSelectionArgs = SqlUtils.toStringArgs(countdownBegin, countdownBegin);
        String[] countdownSelectionArgs = selectionArgs != null ? concatArrays(
                defaultCountdownSelectionArgs, selectionArgs) : defaultCountdownSelectionArgs;

        return qb.query(database, projection, selection, countdownSelectionArgs, null, null, sort);
    }

    /**
     * Plain join query over alerts; no instance expansion is involved.
     */
    private Cursor queryAlerts(SQLiteQueryBuilder qb, String[] target, String selection, String[] selectionArgs, String sortOrder) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(alertsJoin);
        qb.setProjectionMap(alertProjection);
        return qb.query(database, target, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Accounts with their cooperation service columns, mapped through AccountDataDao.columnMap.
     */
    private Cursor queryAccounts(SQLiteQueryBuilder qb, String[] target, String selection, String[] selectionArgs, String sortOrder) {
        database = dbHelper.getWritableDatabase();
        qb.setTables(accountsJoin);
        qb.setProjectionMap(AccountDataDao.columnMap);
        return qb.query(database, target, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the set rows for one service id and calendar id; the two fixed arguments come first
     * because the appended WHERE precedes the caller's selection.
     */
    private Cursor queryCalendarSets(String serviceId, long calendarId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setProjectionMap(calendarSetProjection);
        qb.setTables(calendarSetsJoin);
        qb.appendWhere("calendar_sets.service_id=? AND calendar_sets.calendar_id=?");
        String[] calendarSetArgs = {serviceId, String.valueOf(calendarId)};
        return qb.query(db, projection, selection, selectionArgs == null ? calendarSetArgs : concatArrays(calendarSetArgs, selectionArgs), null, null, sortOrder);
    }

    /**
     * One query parameter outside allowedUriParameters rejects the whole operation.
     */
    private void checkUriParameters(Set<String> uriParameterNames) {
        for (String parameterName : uriParameterNames) {
            if (!allowedUriParameters.contains(parameterName)) {
                throw new IllegalArgumentException("Invalid URI parameter: " + parameterName);
            }
        }
    }

    /**
     * Only checks that the URI carries a _sync_account query parameter; the selection arguments
     * are not read.
     */
    private void requireSyncAccount(Uri uri, String selection, String[] selectionArgs) {
        if (!uri.getQueryParameterNames().contains("_sync_account")) {
            throw new IllegalArgumentException("Sync adapters must specify an account and account type: " + uri);
        }
    }

    /**
     * Rejects operations on the instance tables and checks the values of the others.
     *
     * @param operation 1: insert, 2: update, 3: delete; other values are not checked.
     */
    private void checkOperation(int operation, Uri uri, ContentValues values, boolean isSyncAdapter, int match, String selection, String[] selectionArgs) {
        if (operation == 0) {
            return;
        }
        if (operation == 2 || operation == 3) {
            TextUtils.isEmpty(selection);
        }
        // Match codes 100, 101, 31 and 32 count as instance URIs, and 105, 33 and 34 as countdown
        // instance URIs; none of them may be written through insert, update or delete.
        boolean instances = match == 100 || match == 101 || match == 31 || match == 32;
        boolean countdownInstances = match == 105 || match == 33 || match == 34;
        if (operation == 1) {
            if (instances) {
                throw new UnsupportedOperationException("Inserting into instances not supported");
            }
            if (countdownInstances) {
                throw new UnsupportedOperationException("Inserting into countdown_event_instances not supported");
            }
            checkValues(values, match);
            // Sync adapters must name a _sync_account on insert, update and delete; local callers
            // go through checkLocalValues on insert and update.
            if (isSyncAdapter) {
                requireSyncAccount(uri, selection, selectionArgs);
            } else {
                checkLocalValues(values, match);
            }
        } else if (operation == 2) {
            if (instances) {
                throw new UnsupportedOperationException("Updating instances not supported");
            }
            if (countdownInstances) {
                throw new UnsupportedOperationException("Updating countdown_event_instances not supported");
            }
            checkValues(values, match);
            if (isSyncAdapter) {
                requireSyncAccount(uri, selection, selectionArgs);
            } else {
                checkLocalValues(values, match);
            }
        } else if (operation == 3) {
            if (instances) {
                throw new UnsupportedOperationException("Deleting instances not supported");
            }
            if (countdownInstances) {
                throw new UnsupportedOperationException("Deleting cancelled_event_instances not supported");
            }
            if (isSyncAdapter) {
                requireSyncAccount(uri, selection, selectionArgs);
            }
        }
    }

    private void checkValues(ContentValues values, int match) {
        if (values != null) {
            values.size();
        }
    }

    private void checkLocalValues(ContentValues values, int match) {}

    /**
     * calendar is the stored row on update or a fresh Calendar on insert; a null or id-less
     * calendar counts as creation. name and type must end up non-empty, type, main and referred
     * cannot change after creation, events_timezone must be a known zone id, and a write may not
     * set a cover image.
     */
    private void validateCalendar(Calendar calendar, ContentValues on) {
        boolean isCreation = calendar == null || calendar.rowId == null;
        // name counts only if supplied non-empty, or already stored when not supplied.
        if (on.containsKey("name")) {
            if (TextUtils.isEmpty(on.getAsString("name"))) {
                throw new IllegalArgumentException("Require value: name");
            }
        } else if (TextUtils.isEmpty(calendar.name)) {
            throw new IllegalArgumentException("Require value: name");
        }

        // Check timezone
        AuthManager auth = AuthManager.getInstance();
        // Zone ids are checked against AuthManager's available list; an empty value is rejected
        // outright.
        if (on.containsKey("events_timezone")) {
            String timezone = on.getAsString("events_timezone");
            if (TextUtils.isEmpty(timezone)) {
                throw new IllegalArgumentException("Require value: events_timezone");
            } else if (!TextUtils.isEmpty(timezone) && !auth.getAvailableTimeZoneIds().contains(timezone)) {
                throw new IllegalArgumentException("Invalid value event.events_timezone");
            }
        }
        // main may be supplied only with its stored value; the int is read as a boolean, so 1
        // matches a main calendar.
        if (on.containsKey("main") && calendar.rowId != null
                && calendar.isMain.booleanValue() != SqlUtils.nullableIntToBoolean(on.getAsInteger("main"))) {
            throw new IllegalArgumentException("Unmodifiable value: main");
        }

        // Validate type
        if (on.containsKey("type")) {
            // type is required on creation and must equal the stored type afterwards.
            String type = on.getAsString("type");
            if (TextUtils.isEmpty(type)) {
                throw new IllegalArgumentException("Require value: type");
            }
            if (calendar.rowId != null && !calendar.type.equals(type)) {
                throw new IllegalArgumentException("Unmodifiable value: type");
            }
        } else if (TextUtils.isEmpty(calendar.type)) {
            throw new IllegalArgumentException("Require value: type");
        }

        // Validate referred
        if (on.containsKey("referred")) {
            // referred must parse as a long: "1700" passes and "abc" is rejected; on update it
            // must equal the stored value.
            String referred = on.getAsString("referred");
            if (TextUtils.isEmpty(referred)) {
                throw new IllegalArgumentException("Require value: referred");
            }
            Long referredValue;
            try {
                referredValue = Long.valueOf(referred);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid value: referred");
            }
            if (!isCreation && referredValue.longValue() != calendar.referred.longValue()) {
                throw new IllegalArgumentException("Unmodifiable value: referred");
            }
            if (BuildConfigReader.debug && isCreation) {
                Log.d("ContentProvider", ">>>>>>>> put the calendar referred: " + referredValue);
            }
        } else if (isCreation) {
            // A new calendar without referred gets the current time in millis.
            Long referred = System.currentTimeMillis();
            on.put("referred", referred);
            if (BuildConfigReader.debug) {
                Log.d("ContentProvider", ">>>>>>>> put the calendar referred: " + referred);
            }
        }

        // Attributes that UI should not insert
        if (on.containsKey("extension")) {
            // Parsed as ThemeSettings; a non-empty style.coverImage is rejected, and invalid JSON
            // is reported as an invalid extension.
            String extension = (String) on.get("extension");
            if (!TextUtils.isEmpty(extension)) {
                try {
                    if (!TextUtils.isEmpty(jsonParsers.get().fromJson(extension, ThemeSettings.class).style.coverImage)) {
                        throw new IllegalArgumentException("Not allowed to insert or update calendar that has cover image from other than sync process with.");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid json: extension");
                }
            }
        }

        // Resolved from the stored calendar's type; the comparison below runs only on updates that
        // supply extension.
        CalendarStoreType calendarType = CalendarStoreType.valueOfSelf(calendar.type);
        // On update of a QUATEFEN_CALENDARS or QUATEFEN_HOLIDAY calendar, the legacy attribute inside
        // extension must stay the same, and two empty values count as equal. Other calendar types
        // are not compared.
        if (!isCreation && on.containsKey("extension")) {
            String beforeLegacy;
            String afterLegacy;
            if (CalendarStoreType.QUATEFEN_CALENDARS.equals(calendarType)) {
                try {
                    JsonConverter json = jsonParsers.get();
                    ThemeSettings before = !TextUtils.isEmpty(calendar.extension) ? json.fromJson(calendar.extension, ThemeSettings.class) : null;
                    beforeLegacy = before != null ? before.legacy : null;

                    // After property
                    String value = (String) on.get("extension");
                    ThemeSettings after = !TextUtils.isEmpty(value) ? json.fromJson(value, ThemeSettings.class) : null;
                    afterLegacy = after != null ? after.legacy : null;
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid json: extension");
                }
            } else if (CalendarStoreType.QUATEFEN_HOLIDAY.equals(calendarType)) {
                try {
                    JsonConverter json = jsonParsers.get();
                    LegacySettings before = !TextUtils.isEmpty(calendar.extension) ? json.fromJson(calendar.extension, LegacySettings.class) : null;
                    beforeLegacy = before != null ? before.legacy : null;

                    // After property
                    String value = (String) on.get("extension");
                    LegacySettings after = !TextUtils.isEmpty(value) ? json.fromJson(value, LegacySettings.class) : null;
                    afterLegacy = after != null ? after.legacy : null;
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid json: extension");
                }
            } else {
                beforeLegacy = null;
                afterLegacy = null;
            }
            if (!CompareUtils.equalsOrBothEmpty(beforeLegacy, afterLegacy)) {
                throw new IllegalArgumentException("Not allowed to insert or update calendar. That legacy bridge attribute must be equal to the before calendar.");
            }
        }

        // On insert the first account ordered by priority, then _id, becomes owner_account; with
        // no account rows, or an empty key, owner_account is left unset.
        if (calendar.rowId == null) { // Insert operation
            String ownerAccount;
            TypedCursor<QuatefenContract.Account> accounts = null;
            try {
                accounts = getDao(QuatefenContract.Account.class).queryTypedDbFull(database, null, null, null, null, "priority,_id");
                if (accounts != null && accounts.moveToNext()) {
                    ownerAccount = accounts.readEntity().accountKey;
                } else {
                    ownerAccount = "";
                }
            } finally {
                if (accounts != null && !accounts.isClosed()) {
                    accounts.close();
                }
            }
            if (!TextUtils.isEmpty(ownerAccount)) {
                on.put("owner_account", ownerAccount);
            }
        }
    }

    /**
     * Checks that permission and acceptance, when supplied, name a known role and status. calendar
     * may not change on an existing invitation; a null invitation, as on insert, skips that check.
     */
    private void validateCalendarInvitation(CalendarInvitation calendarInvitation, ContentValues on) {
        if (on.containsKey("permission")) {
            String permission = on.getAsString("permission");
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException("Require value: permission");
            } else if (AccessRole.valueOfSelf(permission) == null) {
                throw new IllegalArgumentException("Unknown permission: " + permission);
            }
        }
        if (on.containsKey("acceptance")) {
            String acceptance = on.getAsString("acceptance");
            if (TextUtils.isEmpty(acceptance)) {
                throw new IllegalArgumentException("Require value: acceptance");
            } else if (SharingStatus.valueOfSelf(acceptance) == null) {
                throw new IllegalArgumentException("Unknown acceptance: " + acceptance);
            }
        }
        if (on.containsKey("calendar")) {
            String calendarId = on.getAsString("calendar");
            if (calendarInvitation != null && !ObjectUtils.equalsNullSafe(calendarInvitation.calendar, calendarId)) {
                throw new IllegalArgumentException("Unmodifiable value: calendar");
            }
        }
    }

    /**
     * sync_calendar_id and status are required on creation and must be non-empty when supplied;
     * status must be a known SyncStatus, and calendar_id may not change on an existing
     * subscription.
     */
    private void validateCalendarSubscription(CalendarSubscription calendarSubscription, ContentValues on) {
        boolean isCreation = calendarSubscription.rowId == null;
        if (on.containsKey("sync_calendar_id")) {
            String syncCalendarId = on.getAsString("sync_calendar_id");
            if (TextUtils.isEmpty(syncCalendarId)) {
                throw new IllegalArgumentException("Require not null value: " + qualifyColumn("calendar_subscriptions", "sync_calendar_id"));
            }
            if (!isCreation && !ObjectUtils.equalsNullSafe(calendarSubscription.url, syncCalendarId)) {
                throw new IllegalArgumentException("Unmodifiable value: " + qualifyColumn("calendar_subscriptions", "sync_calendar_id"));
            }
        } else if (isCreation) {
            throw new IllegalArgumentException("Require value: " + qualifyColumn("calendar_subscriptions", "sync_calendar_id"));
        }
        if (on.containsKey("calendar_id")) {
            Long calendarId = on.getAsLong("calendar_id");
            if (!isCreation && !ObjectUtils.equalsNullSafe(calendarSubscription.calendarId, calendarId)) {
                throw new IllegalArgumentException("Unmodifiable value: " + qualifyColumn("calendar_subscriptions", "calendar_id"));
            }
        }
        if (on.containsKey("status")) {
            String status = on.getAsString("status");
            if (TextUtils.isEmpty(status)) {
                throw new IllegalArgumentException("Require not null value: " + qualifyColumn("calendar_subscriptions", "status"));
            }
            if (SyncStatus.valueOfSelf(status) == null) {
                throw new IllegalArgumentException("Invalid value[" + status + "]: " + qualifyColumn("calendar_subscriptions", "status"));
            }
        } else if (isCreation) {
            throw new IllegalArgumentException("Require value: " + qualifyColumn("calendar_subscriptions", "status"));
        }
    }

    /**
     * @return The local id of the event with the given sync id in the calendar,
     * or {@code null} otherwise.
     */
    private Long findEventIdBySyncId(String eventSyncId, String calendarId) {
        // Both values must be non-empty; otherwise null is returned without a query.
        if (!TextUtils.isEmpty(eventSyncId) && !TextUtils.isEmpty(calendarId)) {
            Event ret = getDao(Event.class).findFirstDb(database, "_sync_id=? AND calendar_id=?", new String[] { eventSyncId, calendarId }, null, null, null);
            if (ret != null) {
                return ret.rowId;
            }
        }
        return null;
    }

    /**
     * Validates a cancelled occurrence and fills derived columns: recurring_begin in millis,
     * recurring_begin_offset at that instant, and _sync_account copied from the referenced event.
     * Stored values fill in fields the update does not supply.
     */
    private void validateCancelledEvent(CancelledEvent entity, ContentValues on) {
        boolean isCreation = entity == null || entity.rowId == null;
        Long eventId;
        if (on.containsKey("event_id")) {
            String value = on.getAsString("event_id");
            // An empty event_id is rejected here only on creation; on update it falls through to
            // the parse, which rejects it as invalid.
            if (TextUtils.isEmpty(value) && isCreation) {
                throw new IllegalArgumentException("Require value: event_id");
            }
            try {
                eventId = Long.valueOf(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid value: event_id");
            }
            // event_id may not change after creation.
            if (!isCreation && entity.eventId.longValue() != eventId.longValue()) {
                throw new IllegalArgumentException("Unmodifiable value: event_id");
            }
        } else {
            eventId = isCreation ? null : entity.eventId;
        }

        Integer recurringBeginDay = null;
        Integer recurringBeginMinute = null;
        String recurringBeginTimezone = null;
        if (!isCreation) {
            // Fill event by original
            recurringBeginDay = entity.recurringBeginDay;
            recurringBeginMinute = entity.recurringBeginMinute;
            recurringBeginTimezone = entity.recurringTimezone;
        }

        // An empty value clears the day; a non-numeric one is rejected.
        if (on.containsKey("recurring_begin_day")) {
            String beginDay = on.getAsString("recurring_begin_day");
            if (TextUtils.isEmpty(beginDay)) {
                recurringBeginDay = null;
            } else {
                try {
                    recurringBeginDay = Integer.parseInt(beginDay);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: event.recurring_begin_day");
                }
            }
        }
        if (on.containsKey("recurring_begin_minute")) {
            String minute = on.getAsString("recurring_begin_minute");
            if (!TextUtils.isEmpty(minute)) {
                try {
                    recurringBeginMinute = Integer.valueOf(minute);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: recurring_begin_minute");
                }
                // The range covers 36 hours of minutes: 1500 is 25:00 and passes, while 2160
                // fails.
                if (recurringBeginMinute < 0 || recurringBeginMinute >= 2160) {
                    throw new IllegalArgumentException("Out of range[0~2159]: recurring_begin_minute");
                }
            } else {
                recurringBeginMinute = null;
            }
        }

        // Check timezone
        AuthManager auth = AuthManager.getInstance();
        if (on.containsKey("recurring_timezone")) {
            recurringBeginTimezone = on.getAsString("recurring_timezone");
            // An empty recurring_timezone is rejected only while a begin day is set.
            if (TextUtils.isEmpty(recurringBeginTimezone) && recurringBeginDay != null) {
                throw new IllegalArgumentException("Require value: recurring_timezone");
            } else if (!TextUtils.isEmpty(recurringBeginTimezone) && !auth.getAvailableTimeZoneIds().contains(recurringBeginTimezone)) {
                throw new IllegalArgumentException("Invalid value event.recurring_timezone");
            }
        }

        // Converted in recurring_timezone; the offset is taken at that same instant, so it
        // reflects daylight saving on that date.
        long beginMillis = DateTimeUtils.toMillis(new TzDateTime(recurringBeginTimezone), recurringBeginDay, recurringBeginMinute, false);
        int offset = TimeZone.getTimeZone(recurringBeginTimezone).getOffset(beginMillis);
        on.put("recurring_begin", beginMillis);
        on.put("recurring_begin_offset", offset);

        // Update accounts based on the event
        Event event = getDao(Event.class).findByIdDb(database, eventId);
        // A missing event rejects the write with IllegalStateException.
        if (event == null) {
            throw new IllegalStateException("Event not found: " + eventId);
        }
        // The cancelled row takes the event's account, so its later deletion record carries the
        // same account.
        on.put("_sync_account", event.syncAccount);
    }

    /**
     * Returns null both for an unknown row and for an event without a sync id.
     */
    private String findRecurringParentSyncId(long eventId) {
        Event ret = getDao(Event.class).findFirstDb(database, "_id=?", new String[] { String.valueOf(eventId) }, null, null, null);
        return ret != null ? ret.syncId : null;
    }

    /**
     * content is the stored row on update or a fresh EventContent on insert. content_id, type and
     * event_id cannot change after creation, and sequence must not be null. value is checked per
     * type: text needs text; a weblink needs a url and a complete appearance; a photo needs
     * mimeType and uri; a Quatefen photo or attachment needs mimeType plus either a remote uri or a
     * local_value.
     */
    private void validateEventContent(EventContent content, ContentValues on) {
        // Creation is a null content or one with no row id; insertEventContent passes a fresh
        // EventContent.
        boolean isCreation = content == null || content.rowId == null;
        if (on.containsKey("content_id")) {
            String value = on.getAsString("content_id");
            if (TextUtils.isEmpty(value)) {
                throw new IllegalArgumentException("Require value: content_id");
            }
            if (!isCreation && !ObjectUtils.equalsNullSafe(value, content.contentId)) {
                throw new IllegalArgumentException("Unmodifiable value: content_id");
            }
        } else if (isCreation) {
            throw new IllegalArgumentException("Require value: content_id");
        }
        String type;
        if (on.containsKey("type")) {
            type = on.getAsString("type");
            if (TextUtils.isEmpty(type)) {
                throw new IllegalArgumentException("Require value: type");
            }
            if (!isCreation && !type.equals(content.type)) {
                throw new IllegalArgumentException("Unmodifiable value: type");
            }
        } else if (isCreation) {
            throw new IllegalArgumentException("Require value: type");
        } else {
            // On update without type, the stored type decides which value rules apply.
            type = content.type;
        }

        if (on.containsKey("value")) {
            String value = on.getAsString("value");
            // Values are JSON parsed with the thread's converter; a parse failure is reported as
            // an invalid format.
            if (TextItem.TYPE.equals(type)) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException("Require value: value");
                }
                try {
                    TextItem item = jsonParsers.get().fromJson(value, TextItem.class);
                    if (TextUtils.isEmpty(item.text)) {
                        throw new IllegalArgumentException("Require value: value > text");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid format: value", e);
                }
            } else if (WeblinkItem.TYPE.equals(type)) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException("Require value: value");
                }
                try {
                    WeblinkItem item = jsonParsers.get().fromJson(value, WeblinkItem.class);
                    if (TextUtils.isEmpty(item.url)) {
                        throw new IllegalArgumentException("Require value: value > url");
                    }
                    // A weblink needs a non-empty appearance text, a textStyle known to LinkStyle,
                    // and a non-null preview.
                    WeblinkItem.Appearance appearance = item.appearance;
                    if (appearance == null) {
                        throw new IllegalArgumentException("Require value: value > appearance");
                    } else if (TextUtils.isEmpty(appearance.text)) {
                        throw new IllegalArgumentException("Require value: value > appearance > text");
                    } else if (TextUtils.isEmpty(appearance.textStyle)) {
                        throw new IllegalArgumentException("Require value: value > appearance > textStyle");
                    } else if (LinkStyle.valueOfSelf(appearance.textStyle) == null) {
                        throw new IllegalArgumentException("Invalid value: value > appearance > textStyle[" + appearance.textStyle + "]");
                    } else if (appearance.preview == null) {
                        throw new IllegalArgumentException("Require value: value > appearance > preview");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid format: value", e);
                }
            } else if (BreakItem.TYPE.equals(type)) {
                // Value must be clear.
                if (!TextUtils.isEmpty(value)) {
                    // Only the passed entity's value field is cleared; the value in on is left as
                    // supplied.
                    if (content != null) {
                        content.value = null;
                    }
                    if (BuildConfigReader.debug) {
                        Log.d("ContentProvider", "Cleared event content value for the " + type);
                    }
                }
            } else if (PhotoItem2.TYPE.equals(type)) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException("Require value: value");
                }
                try {
                    PhotoItem2 item = jsonParsers.get().fromJson(value, PhotoItem2.class);
                    if (TextUtils.isEmpty(item.mimeType)) {
                        throw new IllegalArgumentException("Require value: value > mimeType");
                    } else if (TextUtils.isEmpty(item.uri)) {
                        throw new IllegalArgumentException("Require value: value > uri");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid format: value");
                }
            } else if (QuatefenPhotoItem.TYPE.equals(type)) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException("Require value: value");
                }
                // local_value from this write wins, else the stored one, so a photo may lack a
                // remote uri while a local copy exists; the appearance also needs a size and a
                // frame.
                try {
                    String localValue = null;
                    if (on.containsKey("local_value")) {
                        localValue = on.getAsString("local_value");
                    } else if (content != null) {
                        localValue = content.localValue;
                    }
                    QuatefenPhotoItem item = jsonParsers.get().fromJson(value, QuatefenPhotoItem.class);
                    if (TextUtils.isEmpty(item.mimeType)) {
                        throw new IllegalArgumentException("Require value: value > mimeType");
                    } else if (TextUtils.isEmpty(item.uri) && TextUtils.isEmpty(localValue)) {
                        // The local value exists only within insert operations or updates that include it.
                        throw new IllegalArgumentException("Require value: value > uri or local_value");
                    }
                    QuatefenPhotoItem.Appearance appearance = item.appearance;
                    if (appearance == null) {
                        throw new IllegalArgumentException("Require value: value > appearance");
                    } else if (TextUtils.isEmpty(appearance.size)) {
                        throw new IllegalArgumentException("Require value: value > appearance > size");
                    } else if (appearance.frame == null) {
                        throw new IllegalArgumentException("Require value: value > appearance > frame");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid format: value");
                }
            } else if (AttachmentItem.TYPE.equals(type)) {
                if (TextUtils.isEmpty(value)) {
                    throw new IllegalArgumentException("Require value: value");
                }
                // Same uri-or-local_value rule as a Quatefen photo, and the attachment also needs
                // a name.
                try {
                    String localValue = null;
                    if (on.containsKey("local_value")) {
                        localValue = on.getAsString("local_value");
                    } else if (content != null) {
                        localValue = content.localValue;
                    }
                    AttachmentItem item = jsonParsers.get().fromJson(value, AttachmentItem.class);
                    if (TextUtils.isEmpty(item.mimeType)) {
                        throw new IllegalArgumentException("Require value: value > mimeType");
                    } else if (TextUtils.isEmpty(item.uri) && TextUtils.isEmpty(localValue)) {
                        // The local value exists only within insert operations or updates that include it.
                        throw new IllegalArgumentException("Require value: value > uri or local_value");
                    } else if (TextUtils.isEmpty(item.name)) {
                        throw new IllegalArgumentException("Require value: value > name");
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException("Invalid format: value");
                }
            }
        } else if (isCreation) {
            // On creation, these content types require a value.
            ContentType contentType = ContentType.valueOfSelf(type);
            // Content types not listed here need no value on creation.
            switch (contentType) {
                case QUATEFEN_PHOTO:
                case PHOTO:
                case TEXT:
                case WEBLINK:
                case QUATEFEN_ATTACHMENT:
                    throw new IllegalArgumentException("Require value: value");
                default:
                    break;
            }
        }
        // event_id must be non-null and may not change after creation.
        if (on.containsKey("event_id")) {
            Long value = on.getAsLong("event_id");
            if (value == null) {
                throw new IllegalArgumentException("Require not null value: event_id");
            }
            if (!isCreation && !ObjectUtils.equalsNullSafe(value, content.eventRowId)) {
                throw new IllegalArgumentException("Unmodifiable value: event_id");
            }
        } else if (isCreation) {
            throw new IllegalArgumentException("Require value: event_id");
        }

        // sequence must be present on creation and is never allowed to be null.
        if (on.containsKey("sequence")) {
            if (on.getAsInteger("sequence") == null) {
                throw new IllegalArgumentException("Require not null value: sequence");
            }
        } else if (isCreation) {
            throw new IllegalArgumentException("Require value: sequence");
        }
    }

    /**
     * Validates an event write and rewrites on with derived columns. event is the stored row on
     * update or null on insert, and calendar is the target calendar, which must not be null.
     * Stored times fill in fields the write omits, so rules such as the begin_day requirement
     * apply to the merged result. On success on holds begin, end, offsets, normalized recurrence,
     * recurrence_end and resolved parent ids.
     */
    private void validateEvent(Calendar calendar, Event event, ContentValues on) {
        boolean isCreation = event == null || event.rowId == null;
        // calendar_id must be present on every validated insert and update, even when it does not
        // change.
        if (!on.containsKey("calendar_id")) {
            throw new IllegalArgumentException("Require value: calendar_id");
        }
        // _id may be supplied only with the event's current id.
        if (on.containsKey("_id")) {
            Long idValue = on.getAsLong("_id");
            if (event != null) {
                Long id = event.rowId;
                if (id != null && (idValue == null || id.longValue() != idValue.longValue())) {
                    throw new IllegalArgumentException("Unmodifiable value events.id");
                }
            }
        }
        if (on.containsKey("calendar_id")) {
            Long calendarId = on.getAsLong("calendar_id");
            // On update the supplied calendar_id must equal the stored one.
            if (event != null && event.rowId != null && (calendarId == null || !calendarId.equals(event.calendarId))) {
                throw new IllegalArgumentException("Unmodifiable value event.calendar_id");
            }
        } else if (isCreation) {
            throw new IllegalArgumentException("Require value event.calendar_id");
        }
        // kind defaults to SCHEDULE and is written on insert; on update without kind, SCHEDULE
        // still drives the begin_day requirement below.
        EventKind eventKind = EventKind.SCHEDULE;
        if (on.containsKey("kind")) {
            String rightValue = on.getAsString("kind");
            eventKind = EventKind.valueOfSelf(rightValue);
            if (eventKind == null) {
                throw new IllegalArgumentException("Invalid value: kind - " + rightValue);
            }
            if (!isCreation && !ObjectUtils.equalsNullSafe(event.kind, rightValue)) {
                throw new IllegalArgumentException("Unmodifiable value event.kind");
            }
        } else if (isCreation) {
            on.put("kind", eventKind.value());
        }
        if (on.containsKey("calendar_scale")) {
            String rightValue = on.getAsString("calendar_scale");
            if (CalendarSystem.valueOfSelf(rightValue) == null) {
                throw new IllegalArgumentException("Invalid value: event.calendar_scale - " + rightValue);
            }
            if (!isCreation && !ObjectUtils.equalsNullSafe(event.calendarScale, rightValue)) {
                throw new IllegalArgumentException("Unmodifiable value event.calendar_scale");
            }
        } else if (isCreation) {
            // Gregorian is the default calendar system on insert.
            on.put("calendar_scale", CalendarSystem.GREGORIAN.value());
        }

        // Calendars check
        if (calendar == null) {
            // Reached after the kind and scale checks, so an unknown calendar id fails here with
            // the calendar_id message.
            throw new IllegalArgumentException("Require value: calendar_id");
        }

        CalendarStoreType calendarType = CalendarStoreType.valueOfSelf(calendar.type);
        EntryType calendarEntryType = null;
        // This applies only to QUATEFEN_CALENDARS and QUATEFEN_HOLIDAY calendars, and only on insert or
        // when extension is supplied. The event's legacy attribute must then equal its calendar's,
        // and the calendar's value also sets the entry type used further down. An update without
        // extension leaves calendarEntryType null.
        if (CalendarStoreType.QUATEFEN_CALENDARS.equals(calendarType) || CalendarStoreType.QUATEFEN_HOLIDAY.equals(calendarType)) {
            if (isCreation || on.containsKey("extension")) {
                String calendarLegacy;
                String eventLegacy;
                if (CalendarStoreType.QUATEFEN_CALENDARS.equals(calendarType)) {
                    try {
                        JsonConverter json = jsonParsers.get();
                        ThemeSettings calTheme = !TextUtils.isEmpty(calendar.extension) ? json.fromJson(calendar.extension, ThemeSettings.class) : null;
                        calendarLegacy = calTheme != null ? calTheme.legacy : null;

                        // After property
                        String value = (String) on.get("extension");
                        ThemeConfig eventTheme = !TextUtils.isEmpty(value) ? json.fromJson(value, ThemeConfig.class) : null;
                        eventLegacy = eventTheme != null ? eventTheme.legacy : null;
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Invalid json: extension");
                    }
                } else if (CalendarStoreType.QUATEFEN_HOLIDAY.equals(calendarType)) {
                    try {
                        JsonConverter json = jsonParsers.get();
                        LegacySettings calLegacy = !TextUtils.isEmpty(calendar.extension) ? json.fromJson(calendar.extension, LegacySettings.class) : null;
                        calendarLegacy = calLegacy != null ? calLegacy.legacy : null;

                        // After property
                        String value = (String) on.get("extension");
                        HolidayEventSettings evtLegacy = !TextUtils.isEmpty(value) ? json.fromJson(value, HolidayEventSettings.class) : null;
                        eventLegacy = evtLegacy != null ? evtLegacy.legacy : null;
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Invalid json: extension");
                    }
                } else {
                    calendarLegacy = null;
                    eventLegacy = null;
                }
                if (!CompareUtils.equalsOrBothEmpty(calendarLegacy, eventLegacy)) {
                    // An event must keep the legacy attribute of its calendar.
                    throw new IllegalArgumentException("Not allowed to insert or update event. That legacy bridge attribute must be equal to the calendar.");
                }
                // calendarEntryType stays null for other calendar types; only CALENDAR changes the
                // end handling below.
                calendarEntryType = EntryType.valueOfSelf(calendarLegacy);
            }
        }

        // type defaults to QUATEFEN_EVENTS on insert and UNKNOWN is rejected. On an update without
        // type, the stored type decides the minute limits below.
        EventSource eventType;
        if (on.containsKey("type")) {
            String rightValue = on.getAsString("type");
            eventType = EventSource.valueOfSelf(rightValue);
            if (eventType == null || EventSource.UNKNOWN.equals(eventType)) {
                throw new IllegalArgumentException("Invalid value: event.type - " + rightValue);
            } else if (!isCreation && !ObjectUtils.equalsNullSafe(event.type, rightValue)) {
                throw new IllegalArgumentException("Unmodifiable value event.type");
            }
        } else if (isCreation) {
            eventType = EventSource.QUATEFEN_EVENTS;
            on.put("type", eventType.value());
        } else {
            eventType = EventSource.valueOfSelf(event.type);
        }

        // If updating, then merge before into resulting value set.
        Integer beginDay = null;
        Integer beginMinute = null;
        String beginTimezone = null;
        Integer endDay = null;
        Integer endMinute = null;
        String endTimezone = null;
        // Stored times seed the merge; a supplied empty day clears the stored one.
        if (!isCreation) {
            // Fill event by original
            beginDay = event.beginDay;
            beginMinute = event.beginMinute;
            beginTimezone = event.beginTimezone;
            endDay = event.endDay;
            endMinute = event.endMinute;
            endTimezone = event.endTimezone;
        }
        if (on.containsKey("begin_day")) {
            String beginDayValue = on.getAsString("begin_day");
            if (TextUtils.isEmpty(beginDayValue)) {
                beginDay = null;
            } else {
                try {
                    beginDay = Integer.parseInt(beginDayValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: event.begin_day");
                }
            }
        }
        if (on.containsKey("end_day")) {
            String endDayValue = on.getAsString("end_day");
            if (TextUtils.isEmpty(endDayValue)) {
                endDay = null;
            } else {
                try {
                    endDay = Integer.parseInt(endDayValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value event.end_day");
                }
            }
        }
        // Schedules, events and diaries need a begin day after the merge; other kinds may have
        // none.
        switch (eventKind) {
            case SCHEDULE:
            case EVENT:
            case DIARY:
                // The begin day is required.
                if (beginDay == null) {
                    throw new IllegalArgumentException("Require value events.begin_day");
                }
                break;
            default:
                break;
        }

        // An end without a begin is rejected whatever the kind.
        if (beginDay == null && endDay != null) {
            throw new IllegalArgumentException("Bad begin-end pattern. end only");
        }

        if (on.containsKey("begin_minute")) {
            String beginMinuteValue = on.getAsString("begin_minute");
            if (!TextUtils.isEmpty(beginMinuteValue)) {
                try {
                    beginMinute = Integer.valueOf(beginMinuteValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: begin_minute");
                }
                // Minutes range from 0 to 2159, up to 36 hours from the start of the day. Values
                // above 1440 (24:00) are allowed only for QUATEFEN_EVENTS and QUATEFEN_HOLIDAY; for
                // example, 1500 is 25:00. Exactly 1440 passes this check, but the recurrence check
                // below rejects it for other types.
                if (beginMinute < 0 || beginMinute >= 2160) {
                    throw new IllegalArgumentException("Out of range[0~2159]: begin_minute");
                } else if (beginMinute > 1440 && !EventSource.QUATEFEN_EVENTS.equals(eventType) && !EventSource.QUATEFEN_HOLIDAY.equals(eventType)) {
                    // Times past 24:00 are only allowed for internal events and holidays.
                    throw new IllegalArgumentException("Invalid time pattern: begin_minute is over the 24 hours");
                }
            } else {
                beginMinute = null;
            }
        }
        // Same 0 to 2159 range and 24-hour rule as begin_minute.
        if (on.containsKey("end_minute")) {
            String endMinuteValue = on.getAsString("end_minute");
            if (!TextUtils.isEmpty(endMinuteValue)) {
                try {
                    endMinute = Integer.valueOf(endMinuteValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: end_minute");
                }
                if (endMinute < 0 || endMinute >= 2160) {
                    throw new IllegalArgumentException("Out of range[0~2159]: end_minute");
                } else if (endMinute > 1440 && !EventSource.QUATEFEN_EVENTS.equals(eventType) && !EventSource.QUATEFEN_HOLIDAY.equals(eventType)) {
                    // Times past 24:00 are only allowed for internal events and holidays.
                    throw new IllegalArgumentException("Invalid time pattern: end_minute is over the 24 hours");
                }
            } else {
                endMinute = null;
            }
        }

        // Check timezone
        AuthManager auth = AuthManager.getInstance();
        if (on.containsKey("begin_timezone")) {
            beginTimezone = on.getAsString("begin_timezone");
            // A begin_timezone supplied empty is rejected while a begin day is set; an event
            // without a begin may leave it empty.
            if (TextUtils.isEmpty(beginTimezone) && beginDay != null) {
                throw new IllegalArgumentException("Require value: begin_timezone");
            } else if (!TextUtils.isEmpty(beginTimezone) && !auth.getAvailableTimeZoneIds().contains(beginTimezone)) {
                throw new IllegalArgumentException("Invalid value event.begin_timezone");
            }
        }
        if (on.containsKey("end_timezone")) {
            endTimezone = on.getAsString("end_timezone");
            if (TextUtils.isEmpty(endTimezone) && endDay != null) {
                throw new IllegalArgumentException("Require value: end_timezone");
            } else if (!TextUtils.isEmpty(endTimezone) && !auth.getAvailableTimeZoneIds().contains(endTimezone)) {
                throw new IllegalArgumentException("Invalid value event.end_timezone");
            }
        }

        // Build time range
        Long begin = null;
        Long end = null;
        // With both days, toTimeRange converts both ends and begin must not be after end: begin
        // minute 600 and end minute 540 on the same day and zone is rejected.
        if (beginDay != null && endDay != null) {
            Pair<Long, Long> parsed = DateTimeUtils.toTimeRange(beginTimezone, beginDay, beginMinute, endTimezone, endDay, endMinute);
            begin = parsed.first;
            end = parsed.second;
            on.put("begin", begin);
            on.put("end", end);
            if (begin > end) {
                throw new IllegalArgumentException("Invalid time range: begin > end");
            }
        } else if (beginDay != null) {
            // Begin only: end is written as NULL.
            begin = DateTimeUtils.parseToMillis(beginTimezone, beginDay, beginMinute, false);
            on.put("begin", begin);
            on.putNull("end");
        } else if (endDay != null) {
            end = DateTimeUtils.parseToMillis(endTimezone, endDay, endMinute, false);
            on.putNull("begin");
            on.put("end", end);
        }

        // Clearing a side nulls all of its columns, so no stale minute, timezone or offset
        // survives.
        if (beginDay == null) {
            on.putNull("begin");
            on.putNull("begin_day");
            on.putNull("begin_minute");
            on.putNull("begin_timezone");
            on.putNull("begin_offset");
        }
        if (endDay == null) {
            on.putNull("end");
            on.putNull("end_day");
            on.putNull("end_minute");
            on.putNull("end_timezone");
            on.putNull("end_offset");
        }

        // For calendar entries without an end day, the end is the same as the begin.
        if (EntryType.CALENDAR.equals(calendarEntryType) && endDay == null) {
            on.put("end", on.getAsLong("begin"));
            on.put("end_day", on.getAsInteger("begin_day"));
            on.put("end_timezone", on.getAsString("begin_timezone"));
            // So the end offset below is taken at the begin, in the begin timezone.
            end = begin;
            endTimezone = beginTimezone;
        }

        // Offsets, parent begin and normalized recurrence go into a copy first; the copy is merged
        // back into on at the end.
        ContentValues onFilled = new ContentValues(on);
        if (begin != null && !TextUtils.isEmpty(beginTimezone)) {
            // getOffset at the event's instant includes daylight saving: a zone at +1 hour in
            // winter and +2 in summer yields 3,600,000 or 7,200,000 depending on begin.
            onFilled.put("begin_offset", TimeZone.getTimeZone(beginTimezone).getOffset(begin));
        }
        if (end != null && !TextUtils.isEmpty(endTimezone)) {
            onFilled.put("end_offset", TimeZone.getTimeZone(endTimezone).getOffset(end));
        }

        // Recurring parent fields
        Long parentBegin = null;
        String parentBeginTimezone = null;
        // When a parent begin day is given, the parent's begin in millis and its offset are
        // computed, taking the timezone and minute from the write or else from the stored event; a
        // day without any timezone is rejected.
        if (onFilled.containsKey("recurring_parent_begin_day")) {
            String recurringParentBeginDay = onFilled.getAsString("recurring_parent_begin_day");
            if (!TextUtils.isEmpty(recurringParentBeginDay)) {
                Integer recurringParentBeginDayValue;
                try {
                    recurringParentBeginDayValue = Integer.parseInt(recurringParentBeginDay);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid value: event.recurring_parent_begin_day");
                }
                parentBeginTimezone = AppUtils.firstNonNull(onFilled.getAsString("recurring_parent_begin_timezone"),
                        new String[]{event == null ? null : event.recurringParentBeginTimezone});
                if (TextUtils.isEmpty(parentBeginTimezone)) {
                    throw new IllegalArgumentException("Require value: event.recurring_parent_begin_timezone");
                }
                parentBegin = DateTimeUtils.parseToMillis(parentBeginTimezone, recurringParentBeginDayValue,
                        AppUtils.firstNonNull(onFilled.getAsInteger("recurring_parent_begin_minute"),
                                new Integer[]{event == null ? null : event.recurringParentBeginMinute}), false);
                onFilled.put("recurring_parent_begin", parentBegin);
            }
        }
        if (parentBegin != null && !TextUtils.isEmpty(parentBeginTimezone)) {
            onFilled.put("recurring_parent_begin_offset", TimeZone.getTimeZone(parentBeginTimezone).getOffset(parentBegin));
        }

        if (on.containsKey("recurrence")) {
            String recurrence = on.getAsString("recurrence");
            // A rule needs a begin in millis, which exists only when begin_day is set after the
            // merge.
            if (!TextUtils.isEmpty(recurrence) && begin == null) {
                throw new IllegalArgumentException("Repeating event require begin field");
            }
            if (beginMinute != null && beginMinute >= 1440 && !EventSource.QUATEFEN_EVENTS.equals(eventType) && !EventSource.QUATEFEN_HOLIDAY.equals(eventType)) {
                throw new IllegalArgumentException("Invalid recurrence pattern: begin_minute is over the 24 hours");
            }
            // A supported rule is parsed and rewritten in canonical form, which replaces the
            // supplied string if they differ; a parse failure rejects the write.
            RecurrenceSet recurrenceSet = new RecurrenceSet(onFilled.getAsString("calendar_scale"), recurrence);
            if (recurrenceSet.isSupported()) {
                try {
                    recurrenceSet.getRule();
                    String modifiedRecurrence = recurrenceSet.getRuleString();
                    if (!recurrence.equals(modifiedRecurrence)) {
                        // If recurrence changed, then change the value.
                        onFilled.put("recurrence", modifiedRecurrence);
                    }
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Invalid value event.recurrence");
                }
            } else {
                on.remove("recurrence");
            }
        }

        // Adds recurrence_end when the rule has an end condition.
        ContentValues onEx = fillRecurrenceEnd(onFilled);
        if (onEx == null) {
            throw new RuntimeException("Could not insert event.");
        }

        // The parent sync id may not change on update. When it is given without a local parent id,
        // the local id is looked up by sync id within calendar_id, and the lookup may return null.
        if (onEx.containsKey("_sync_recurring_parent_id")) {
            String remoteRecurringParentId = onEx.getAsString("_sync_recurring_parent_id");
            if (!isCreation && !ObjectUtils.equalsNullSafe(event.syncRecurringParentId, remoteRecurringParentId)) {
                throw new IllegalArgumentException("Unmodifiable value: _sync_recurring_parent_id");
            }
            if (onEx.getAsLong("recurring_parent_id") == null && !TextUtils.isEmpty(remoteRecurringParentId)) {
                // Resolve parent event id from remote id.
                onEx.put("recurring_parent_id", findEventIdBySyncId(onEx.getAsString("_sync_recurring_parent_id"), onEx.getAsString("calendar_id")));
            }
        } else if (!onEx.containsKey("_sync_recurring_parent_id") && onEx.containsKey("recurring_parent_id")
                && !TextUtils.isEmpty(onEx.getAsString("recurring_parent_id"))) {
            // Resolve parent sync id from the local parent id.
            String localRecurringParentId = findRecurringParentSyncId(onEx.getAsLong("recurring_parent_id"));
            // Only a parent that has a sync id fills _sync_recurring_parent_id.
            if (!TextUtils.isEmpty(localRecurringParentId)) {
                onEx.put("_sync_recurring_parent_id", localRecurringParentId);
            }
        }

        // The rule is normalized again with the write's calendar scale, or the stored one when the
        // write omits it.
        if (onEx.containsKey("recurrence")) {
            String recurrence = onEx.getAsString("recurrence");
            if (!TextUtils.isEmpty(recurrence)) {
                // Validate recurrence value.
                try {
                    String calendarScale = on.getAsString("calendar_scale");
                    if (TextUtils.isEmpty(calendarScale)) { // CALENDAR_SCALE is not always included in the value set
                        calendarScale = event == null ? null : event.calendarScale;
                    }
                    RecurrenceSet recurrenceSet = new RecurrenceSet(calendarScale, recurrence);
                    recurrenceSet.getRule();
                    String normalized = recurrenceSet.getRuleString();
                    if (!recurrence.equals(normalized)) {
                        onEx.put("recurrence", normalized);
                    }
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Invalid recurrence: " + recurrence, e);
                }
            }
        }

        // Decoration color id: "title_color" means none, otherwise "title_color_<n>".
        if (onEx.containsKey("deco_color_id")) {
            // Example: title_color becomes NULL, title_color_12 is kept, and title_color_x is
            // rejected.
            String value = onEx.getAsString("deco_color_id");
            if (!TextUtils.isEmpty(value)) {
                if ("title_color".equals(value)) {
                    onEx.putNull("deco_color_id");
                } else if (!value.matches("^title_color_[0-9]+$")) {
                    throw new IllegalArgumentException("Invalid color id: " + value);
                }
            }
        }

        // Everything derived on the copy is written back, so the caller's values now carry the
        // computed columns.
        on.putAll(onEx);
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {}

    /**
     * Match codes 7 to 12, 29, 30, 45, 46, 53 and 54 return false here; every other code returns
     * true.
     */
    @Override
    protected boolean shouldNotify(Uri uri) {
        int match = matchUri(uri);
        return match != 7 && match != 8 && match != 9 && match != 10 && match != 11 && match != 12
                && match != 29 && match != 30 && match != 45 && match != 46 && match != 53 && match != 54;
    }

    /**
     * Runs the timezone update at background priority for the EVENTINSTANCE_CLEAR call.
     */
    private class TimezoneClearThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            clearInstanceDependentFields();
        }
    }

    /**
     * Recomputes offsets and the instance window for the current system zone and timezone database
     * version; if that fails, the stored instance range is cleared, and a failure there is only
     * logged.
     */
    private void clearInstanceDependentFields() {
        try {
            applyTimezoneUpdate(TzDateTime.getSystemZoneId(), TimeUtils.getTimeZoneDatabaseVersion());
        } catch (Exception e) {
            if (Log.isLoggable("ContentProvider", Log.ERROR)) {
                Log.e("ContentProvider", "doClearEventInstanceDependentFields() failed", e);
            }
            try {
                instanceMetadataStore.clearInstanceRange();
            } catch (Exception e2) {
                if (Log.isLoggable("ContentProvider", Log.ERROR)) {
                    Log.e("ContentProvider", "clearInstanceRange() also failed: " + e2);
                }
            }
        }
    }

    /**
     * A failed version write is logged in debug builds and otherwise ignored, so the rest of the
     * timezone update still commits.
     */
    private void updateTimezoneDatabaseVersion(String timezoneDatabaseVersion) {
        try {
            timezoneStore.setTimezoneDatabaseVersion(timezoneDatabaseVersion);
        } catch (TimezoneStore.VersionUpdateException e) {
            if (BuildConfigReader.debug) {
                Log.d("ContentProvider", "Failed to update timezone database version");
            }
        }
    }

    /**
     * Recalculates event offsets and the instance window for a timezone change.
     *
     * @param timezone timezone we want to set
     * @param timezoneDatabaseVersionString  timezoneDatabaseVersion we want to set
     */
    private void applyTimezoneUpdate(String timezone, String timezoneDatabaseVersionString) {
        // One transaction covers offsets, version, timezone and the instance window, so a failure
        // in any step rolls back the database changes of all of them.
        database.beginTransaction();
        try {
            recalculateAllEventOffsets();
            updateTimezoneDatabaseVersion(timezoneDatabaseVersionString);
            timezoneStore.setInstancesTimezone(timezone);
            refreshInstanceWindow();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Only events with a begin day are revisited; their end, if any, is recomputed in the same
     * pass.
     */
    private void recalculateAllEventOffsets() {
        EventDao eventDao = getDao(Event.class);
        TypedCursor<Event> cursor = eventDao.queryTypedDbFull(database, "begin_day IS NOT NULL", null, null, null, null);
        TzDateTime dateTime = new TzDateTime();
        try {
            Event event = new Event();
            while (cursor.moveToNext()) {
                cursor.bindEntity(event);
                updateEventOffsets(eventDao, event, dateTime);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Recomputes begin and end from the stored Julian days and minutes, each in its own timezone
     * (an untimed end is the end of its day, as when the event was saved), with the offset taken
     * at that instant. The shared TzDateTime is reused, so its timezone is set before every
     * conversion.
     */
    private void updateEventOffsets(EventDao dao, Event option, TzDateTime dateTime) {
        // Only recomputed columns are written; a missing end day leaves end and end_offset
        // untouched.
        ContentValues on = new ContentValues();
        Integer beginDay = option.beginDay;
        if (beginDay != null) {
            dateTime.zoneId = option.beginTimezone;
            long beginTime = DateTimeUtils.toMillis(dateTime, beginDay, option.beginMinute, false);
            long beginOffset = TimeZone.getTimeZone(option.beginTimezone).getOffset(beginTime);
            on.put("begin", beginTime);
            on.put("begin_offset", beginOffset);
        }
        Integer endDay = option.endDay;
        if (endDay != null) {
            dateTime.zoneId = option.endTimezone;
            long endTime = DateTimeUtils.toMillis(dateTime, endDay, option.endMinute, true);
            long endOffset = TimeZone.getTimeZone(option.endTimezone).getOffset(endTime);
            on.put("end", endTime);
            on.put("end_offset", endOffset);
        }
        dao.updateDb(database, on, "_id=?", SqlUtils.toStringArgs(option.rowId));
    }

    /**
     * Deletes the reminder and every alert of its event with the same reminder_minutes. Returns
     * the reminder rows deleted.
     */
    private int deleteEventReminder(EventReminder value, boolean isBackfilling, boolean batched) {
        int result = 0;
        if (value != null) {
            EventReminderDao dao = getDao(EventReminder.class);
            long id = value.rowId;                 // Reminder ID
            long eventId = value.eventRowId;       // Event ID
            int minutes = value.minutes;        // Reminder minutes

            if (getDao(EventAlert.class).deleteDb(database, "event_id=? AND reminder_minutes=?", SqlUtils.toStringArgs(eventId, minutes)) > 0
                    && BuildConfigReader.debug) {
                Log.d("ContentProvider", "delete deleting reminder's alert [%d, %d]");
            }

            result = 0 + dao.deleteDb(database, "_id=?", SqlUtils.toStringArgs(id));
        }
        return result;
    }

    /**
     * Returns the same values object it was given, with recurrence_end added when
     * computeRecurrenceEnd finds one.
     */
    private ContentValues fillRecurrenceEnd(ContentValues on) {
        Long recurrenceEnd = computeRecurrenceEnd(on);
        if (recurrenceEnd != null) {
            on.put("recurrence_end", recurrenceEnd.longValue());
        }
        return on;
    }

    private void startTimezoneUpdateThread() {
        new TimezoneUpdateThread().start();
    }

    /**
     * Runs doUpdateTimezoneDependentFields at background priority.
     */
    private class TimezoneUpdateThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            doUpdateTimezoneDependentFields();
        }
    }

    /**
     * Ensure that the date range given has all elements in the instance table.
     *
     * @param begin start of range (ms)
     * @param end end of range (ms)
     * @param useMinimumExpansionWindow expand by at least 62 days
     */
    void acquireInstanceRange(final long begin, final long end,
                              final boolean useMinimumExpansionWindow, boolean forceExpansion,
                              String instancesTimezone, boolean isHomeTimezone) {
        // The working zone starts as instancesTimezone and switches to the account default when
        // that differs.
        String timezone = instancesTimezone;
        Log.d("ContentProvider-i", "acquireInstanceRange begin=" + begin + " end=" + end + " useMin=" + useMinimumExpansionWindow + " force=" + forceExpansion);
        if (instancesTimezone == null) {
            Log.e("ContentProvider", "Cannot run acquireInstanceRangeLocked() because instancesTimezone is null");
            return;
        }

        long expandBegin;
        long expandEnd;
        long span;
        // Windows shorter than 62 days (5,356,800,000 ms) are widened evenly on both sides.
        // Example: begin 0 and end 2 days gives span 172,800,000 and expand 2,592,000,000 (30
        // days), so expansion runs from -30 days to 32 days.
        if (useMinimumExpansionWindow && (span = end - begin) < 5356800000L) {
            // Expand to at least 62 days, so we do not have to perform this expansion frequently.
            long expand = (5356800000L - span) / 2L;
            expandBegin = begin - expand;
            expandEnd = expand + end;
        } else {
            expandBegin = begin;
            expandEnd = end;
        }

        // The bounds already expanded; either may be null when nothing is recorded, which forces
        // the full path below.
        CalendarMetadata metadata = instanceMetadataStore.getMetadata();
        Long maxInstance = metadata.maxInstance;
        Long minInstance = metadata.minInstance;

        boolean timezoneChanged;
        // Same timezone-change rule as acquireCountdownRange.
        if (isHomeTimezone) {
            timezoneChanged = !instancesTimezone.equals(timezoneStore.getInternalLocalTimezone());
        } else {
            AuthManager.getInstance().init(getContext());
            String localTimezone = AuthManager.getInstance().getDefaultTimeZoneId();
            timezoneChanged = !instancesTimezone.equals(localTimezone);
            if (timezoneChanged) {
                timezone = localTimezone;
            }
        }

        // Incremental path: only with both bounds known, no timezone change and no forced
        // expansion.
        if (minInstance != null && maxInstance != null && !timezoneChanged && !forceExpansion) {
            // if we have already done a query in the begin-end range we are
            // being asked for, there is no reason to do it again
            if (begin >= minInstance && end <= maxInstance) {
                Log.d("ContentProvider-i", "instances are already expanded");
                if (Log.isLoggable("ContentProvider", Log.VERBOSE)) {
                    Log.v("ContentProvider", "Canceled instance query ("
                            + expandBegin + ", " + expandEnd
                            + ") falls within previously expanded range.");
                }
                return;
            }

            // If the desired begin time is earlier than what was previously expanded
            if (begin < minInstance) {
                // Fills only the gap before the old minimum, from the widened begin up to it.
                // Example: stored range [10, 20] and a widened request [5, 25] expand [5, 10] here
                // and [20, 25] below, then record [5, 25].
                eventInstanceExpander.expand(expandBegin, minInstance, timezone);
                minInstance = expandBegin;
            }

            // If the desired end time is later than what was previously expanded
            if (end > maxInstance) {
                // Fills only the gap after the old maximum, up to the widened end.
                eventInstanceExpander.expand(maxInstance, expandEnd, timezone);
                maxInstance = expandEnd;
            }
            // Update the metadata in the Instances table.
            instanceMetadataStore.setInstanceRange(timezone, minInstance, maxInstance);
            return;
        }

        // The database expanded times don't match the desired times.  Drop the instances and
        // re-expand.
        Log.d("ContentProvider-i", "Wiping instances and expanding from scratch");
        // The whole table is emptied, then the widened window is expanded and recorded as the new
        // range.
        database.execSQL("DELETE FROM event_instances;");
        if (Log.isLoggable("ContentProvider", Log.VERBOSE)) {
            Log.v("ContentProvider", "acquireInstanceRangeLocked() deleted Instances, timezone changed: " +
                    timezoneChanged);
        }

        eventInstanceExpander.expand(expandBegin, expandEnd, timezone);
        instanceMetadataStore.setInstanceRange(timezone, expandBegin, expandEnd);

        // The zone actually used becomes the instances timezone; with type auto and an internal
        // local timezone of GMT it is also stored as the previous timezone.
        String timezoneType = timezoneStore.getTimezoneType();
        timezoneStore.setInstancesTimezone(timezone);
        if ("auto".equals(timezoneType)) {
            String internalLocalTimezone = timezoneStore.getInternalLocalTimezone();
            if (TextUtils.equals(utcZoneName, internalLocalTimezone)) {
                timezoneStore.setPreviousTimezone(timezone);
            }
        }
    }

    /**
     * False when no version is stored or when it differs from the version TimeUtils reports for
     * the device.
     */
    protected boolean isTimezoneDatabaseCurrent() {
        String version = timezoneStore.getTimezoneDatabaseVersion();
        if (version == null) {
            return false;
        }
        return TextUtils.equals(version, TimeUtils.getTimeZoneDatabaseVersion());
    }

    /**
     * Skipped entirely for the home timezone type. When the stored version and timezone both match
     * the device, only alarms are rescheduled; otherwise offsets and instances are recomputed. Any
     * failure falls back to clearing the stored instance range.
     */
    private void doUpdateTimezoneDependentFields() {
        try {
            String timezoneType = timezoneStore.getTimezoneType();
            if (timezoneType != null && timezoneType.equals("home")) {
                return;
            }
            if (isTimezoneDatabaseCurrent() && isDeviceTimezone()) {
                instanceManager.reschedule();
            } else {
                applyTimezoneUpdate(TzDateTime.getSystemZoneId(), TimeUtils.getTimeZoneDatabaseVersion());
            }
        } catch (Exception e) {
            if (Log.isLoggable("ContentProvider", Log.ERROR)) {
                Log.e("ContentProvider", "doUpdateTimezoneDependentFields() failed", e);
            }
            try {
                instanceMetadataStore.clearInstanceRange();
            } catch (Exception e2) {
                if (Log.isLoggable("ContentProvider", Log.ERROR)) {
                    Log.e("ContentProvider", "clearInstanceRange() also failed: " + e2);
                }
            }
        }
    }

    /**
     * A thread that starts the timezone update thread.
     */
    private class TimezoneUpdateStarter extends Thread {
        @Override
        public void run() {
            try {
                startTimezoneUpdateThread();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The inner check under the lock keeps two racing threads from each creating a manager.
     */
    public InstanceManager getInstanceManager() {
        if (instanceManager == null) {
            synchronized (this) {
                if (instanceManager == null) {
                    instanceManager = new InstanceManager(getContext());
                }
            }
        }
        return instanceManager;
    }

    /**
     * Handles TIMEZONE_CHANGED and EVENTINSTANCE_CLEAR here and passes any other method to the
     * superclass; a null context returns null before the caller check.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (Log.isLoggable("ContentProvider", Log.DEBUG)) {
            Log.d("ContentProvider", "call() : method=" + method + " , arg=" + arg + " , extras=" + extras);
        }
        // Both methods accept only callers in this process or in a process named
        // com.quatefen.sdk_provider. The work runs on a new thread, so the call returns before it
        // finishes. With sync disabled, the call is accepted but does nothing.
        if ("TIMEZONE_CHANGED".equals(method)) {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            // Only callers running in this app's process are allowed.
            if (android.os.Process.myPid() != Binder.getCallingPid()
                    && !"com.quatefen.sdk_provider".equals(AppUtils.getProcessName(context, Binder.getCallingPid()))) {
                throw new SecurityException();
            }
            if (!isSyncDisabled()) {
                startTimezoneUpdateThread();
            }
            return null;
        }
        if ("EVENTINSTANCE_CLEAR".equals(method)) {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            // Only callers running in this app's process are allowed.
            if (android.os.Process.myPid() != Binder.getCallingPid()
                    && !"com.quatefen.sdk_provider".equals(AppUtils.getProcessName(context, Binder.getCallingPid()))) {
                throw new SecurityException();
            }
            if (!isSyncDisabled()) {
                startInstanceClearThread();
            }
            return null;
        }
        return super.call(method, arg, extras);
    }

    /**
     * Registers this provider's paths after the superclass's. In queryInternal the numbers in
     * eventinstance/when/#/# are path segments 2 and 3: eventinstance/when/1000/2000 gives begin
     * 1000 and end 2000.
     */
    @Override
    protected void addUriPatterns(UriMatcher matcher) {
        String authorityName = getAuthority();
        super.addUriPatterns(matcher);
        matcher.addURI(authorityName, "eventinstance/when/#/#", 100);
        matcher.addURI(authorityName, "eventinstance/whenbyday/#/#", 101);
        matcher.addURI(authorityName, "eventcontent/withevent", 102);
        matcher.addURI(authorityName, "countdowneventinstance/when/#", 105);
        matcher.addURI(authorityName, "eventalert/withevent", 103);
        matcher.addURI(authorityName, "nottimeline", 106);
        matcher.addURI(authorityName, "ignoretimeline", 110);
        matcher.addURI(authorityName, "accountdata", 107);
        matcher.addURI(authorityName, "tageventinstance/when/#/#", 108);
        matcher.addURI(authorityName, "tageventinstance/whenbyday/#/#", 109);
        // Codes 200 to 204 are handled in updateInternal, where only sync adapters may use them to
        // record a failure for one row.
        matcher.addURI(authorityName, "calendar/sync/failure/#", 200);
        matcher.addURI(authorityName, "calendarinvitation/sync/failure/#", 201);
        matcher.addURI(authorityName, "event/sync/failure/#", 202);
        matcher.addURI(authorityName, "cancelledevent/sync/failure/#", 203);
        matcher.addURI(authorityName, "eventcontent/sync/failure/#", 204);
        // The service id in segment 2 is URI-decoded before use.
        matcher.addURI(authorityName, "calendarsetdata/fromcalendar/*/#", 220);
        // schedule_alarms and remove_alarms are update-only triggers that call updateAlarms with
        // false and true; sync/fillsync_id fills missing sync ids.
        matcher.addURI(authorityName, "schedule_alarms", 221);
        matcher.addURI(authorityName, "remove_alarms", 222);
        matcher.addURI(authorityName, "sync/fillsync_id", 223);
    }

    /**
     * Base setup runs first; an exception while creating the stores makes onCreate return false
     * instead of propagating.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        try {
            return initializeStores();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void notifyRootChange(boolean isSyncAdapter) {
        Uri root = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .build();
        getContext().getContentResolver().notifyChange(root, null, isSyncAdapter);
    }

    /**
     * Gives this thread an empty pending-task map for the batch and removes it in finally, even
     * when an operation fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        pendingContents.set(new HashMap<String, DatabaseTask>());
        try {
            return super.applyBatch(operations);
        } finally {
            pendingContents.set(null);
        }
    }

    /**
     * Runs the queued content tasks once the base class reports the batch applied, while the batch
     * is still marked in progress.
     */
    @Override
    protected void onBatchApplied() {
        super.onBatchApplied();
        if (isBatchInProgress()) {
            clearPendingContents(getBatchId());
        }
    }

    /**
     * Checks URI parameters and the operation, then dispatches by match code. Id URIs combine
     * their row id with any selection, so deleting event 5 with selection kind=? removes event 5
     * only if its kind matches.
     */
    @Override
    protected int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        checkUriParameters(uri.getQueryParameterNames());
        int match = matchUri(uri);
        checkOperation(3, uri, null, isSyncAdapter, match, selection, selectionArgs);
        database = dbHelper.getWritableDatabase();
        int result;
        switch (match) {
            case 1:
            case 2:
                result = deleteCalendars(uri, match == 2 ? SqlUtils.appendCondition(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                        selectionArgs, isSyncAdapter);
                break;
            case 13:
            case 14:
                // Invitations can be deleted only by sync adapters.
                if (!isSyncAdapter) {
                    throw new UnsupportedOperationException("Insert calendar_invitations is only sync operation");
                }
                result = deleteCalendarInvitations(uri, match == 14 ? SqlUtils.appendCondition(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                        selectionArgs, isSyncAdapter);
                break;
            case 17:
            case 18: {
                String where = selection;
                if (match == 18) {
                    String byId = "_id=" + ContentUris.parseId(uri);
                    where = !TextUtils.isEmpty(selection) ? byId + " AND (" + selection + ")" : byId;
                }
                result = deleteEvents(uri, where, selectionArgs, isSyncAdapter);
                break;
            }
            case 19:
            case 20:
                result = deleteEventContents(uri, match == 20 ? SqlUtils.appendCondition(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                        selectionArgs, isSyncAdapter);
                break;
            case 25:
            case 26:
                result = deleteCancelledEvents(uri, match == 26 ? SqlUtils.appendCondition(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                        selectionArgs, isSyncAdapter);
                break;
            case 27:
            case 28:
                result = deleteEventReminders(uri, match == 28 ? SqlUtils.appendCondition(new StringBuilder("_id=" + ContentUris.parseId(uri)), selection) : selection,
                        selectionArgs, isSyncAdapter);
                // Reminder deletes refresh alarms even when nothing matched.
                instanceManager.updateAlarms(false);
                break;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                // Only sync adapters may delete these rows; the base class performs the delete.
                if (!isSyncAdapter) {
                    throw new IllegalStateException("Change of deleted records is available syncAdapter only");
                }
                result = super.deleteInternal(uri, selection, selectionArgs, isSyncAdapter);
                break;
            default:
                result = super.deleteInternal(uri, selection, selectionArgs, isSyncAdapter);
                break;
        }
        return result;
    }

    /**
     * Each insert works on a copy of values, and an id URI puts its id into _id of the copy.
     */
    @Override
    protected Uri insertInternal(Uri uri, ContentValues values, boolean isSyncAdapter) {
        checkUriParameters(uri.getQueryParameterNames());
        int match = matchUri(uri);
        checkOperation(1, uri, values, isSyncAdapter, match, null, null);
        database = dbHelper.getWritableDatabase();
        boolean inBatch = isBatchInProgress();
        Uri resultUri;
        switch (match) {
            case 1:
            case 2: {
                ContentValues on = new ContentValues(values);
                if (match == 2) {
                    on.put("_id", ContentUris.parseId(uri));
                }
                resultUri = insertCalendar(uri, on, isSyncAdapter);
                break;
            }
            case 3:
            case 4: {
                ContentValues on = new ContentValues(values);
                if (match == 4) {
                    on.put("_id", ContentUris.parseId(uri));
                }
                resultUri = insertCalendarSubscription(uri, on, isSyncAdapter);
                break;
            }
            case 13:
            case 14: {
                if (!isSyncAdapter) {
                    throw new UnsupportedOperationException("Insert calendar_invitations is only sync operation");
                }
                ContentValues on = new ContentValues(values);
                if (match == 14) {
                    on.put("_id", ContentUris.parseId(uri));
                }
                resultUri = insertCalendarInvitation(uri, on, isSyncAdapter);
                break;
            }
            case 17:
            case 18: {
                ContentValues on = new ContentValues(values);
                if (match == 18) {
                    on.put("_id", ContentUris.parseId(uri));
                }
                resultUri = insertEvent(uri, on, isSyncAdapter);
                break;
            }
            case 19:
            case 20: {
                ContentValues on = new ContentValues(values);
                if (match == 20) {
                    on.put("_id", ContentUris.parseId(uri));
                }
                // In a batch the content is tagged with the batch id and its event queues one
                // ContentUpdateTask, run after the batch.
                if (inBatch) {
                    on.put("batch_id", getBatchId());
                    Long eventId = on.getAsLong("event_id");
                    if (eventId != null) {
                        addPendingContent("content-" + eventId, new ContentUpdateTask(eventId, isSyncAdapter));
                    }
                }
                resultUri = insertEventContent(uri, on, isSyncAdapter);
                break;
            }
            case 25:
            case 26: {
                ContentValues on = new ContentValues(values);
                if (match == 26) {
                    on.put("_id", ContentUris.parseId(uri));
                }
                resultUri = insertCancelledEvent(uri, on, isSyncAdapter);
                break;
            }
            case 27:
            case 28: {
                ContentValues on = new ContentValues(values);
                if (match == 28) {
                    on.put("_id", ContentUris.parseId(uri));
                }
                // A reminder needs an event id; the event's has_reminders becomes 1 and, for local
                // writes, the event is marked dirty, even when the reminder insert fails. Alarms
                // are refreshed afterwards.
                Long eventId = on.getAsLong("event_id");
                if (eventId == null) {
                    throw new IllegalArgumentException("EventReminder values must contain a numeric event_id");
                }
                ContentValues eventValues = new ContentValues();
                if (!isSyncAdapter) {
                    eventValues.put("_sync_dirty", SqlUtils.booleanToInt(true));
                }
                long id = DaoManager.getDao(EventReminder.class).insertValues(database, on);
                if (id != -1L) {
                    resultUri = ContentUris.withAppendedId(EventReminderDao.contentUri, id);
                } else {
                    resultUri = null;
                }
                eventValues.put("has_reminders", SqlUtils.booleanToInt(true));
                DaoManager.getDao(Event.class).updateDb(database, eventValues, "_id=" + eventId, null);
                if (Log.isLoggable("ContentProvider", Log.DEBUG)) {
                    Log.d("ContentProvider", "insertInternal() changing reminder");
                }
                instanceManager.updateAlarms(false);
                break;
            }
            default:
                return super.insertInternal(uri, values, isSyncAdapter);
        }
        return resultUri;
    }

    /**
     * Handles this provider's read paths and sends other codes to the superclass. Instance and
     * countdown queries may expand instance tables first, so a read can write.
     */
    @Override
    public Cursor queryInternal(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matchUri(uri);
        switch (match) {
            case 100:
            case 101: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                long begin;
                try {
                    begin = Long.valueOf(uri.getPathSegments().get(2));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e);
                }
                long end;
                try {
                    end = Long.valueOf(uri.getPathSegments().get(3));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e);
                }
                // The instances timezone and timezone type are read per query, so a timezone
                // change takes effect on the next read.
                String instancesTimezone = timezoneStore.getInstancesTimezone();
                boolean byDay = match == 101;
                try {
                    // forceExpansion is false, so an already covered range is served without
                    // re-expanding; any failure is wrapped in RuntimeException.
                    return queryInstances(qb, begin, end, projection, selection, selectionArgs, sortOrder, byDay, false, instancesTimezone, usesHomeTimezone());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            case 102:
                return queryEventContents(uri, projection, selection, selectionArgs, sortOrder);
            case 103: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                try {
                    return queryAlerts(qb, projection, selection, selectionArgs, sortOrder);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            case 105: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                // The countdown begin is the URI's trailing id: countdowneventinstance/when/5000
                // gives 5000.
                long countdownBegin = ContentUris.parseId(uri);
                // Countdowns use their own stored timezone, not the instances timezone.
                String countdownTimezone = timezoneStore.getCountdownTimezone();
                try {
                    return queryCountdownInstances(qb, uri, projection, selection, selectionArgs, sortOrder, countdownBegin, countdownTimezone, usesHomeTimezone());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            case 106: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                try {
                    return queryNotTimeline(qb, projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("limit"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            case 107: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                try {
                    return queryAccounts(qb, projection, selection, selectionArgs, sortOrder);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            case 108:
            case 109: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                long begin;
                try {
                    begin = Long.valueOf(uri.getPathSegments().get(2));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e);
                }
                long end;
                try {
                    end = Long.valueOf(uri.getPathSegments().get(3));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e);
                }
                String instancesTimezone = timezoneStore.getInstancesTimezone();
                boolean byDay = match == 109;
                try {
                    return queryTaggedInstances(qb, begin, end, projection, selection, selectionArgs, sortOrder, byDay, false, instancesTimezone, usesHomeTimezone());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            case 110: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                try {
                    return queryIgnoreTimeline(qb, projection, selection, selectionArgs, sortOrder, uri.getQueryParameter("limit"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            case 220: {
                // Segment 2 is the decoded service id; segment 3 must parse as a long calendar id.
                String serviceId = Uri.decode(uri.getPathSegments().get(2));
                long calendarId;
                try {
                    calendarId = Long.valueOf(uri.getPathSegments().get(3));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e);
                }
                return queryCalendarSets(serviceId, calendarId, projection, selection, selectionArgs, sortOrder);
            }
            default:
                return super.queryInternal(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Dispatches updates by match code after the parameter and operation checks. Local updates of
     * calendars, invitations and events are stripped of sync fields and marked dirty; contents and
     * cancelled events are stripped but not marked here.
     */
    @Override
    protected int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        String where = selection;
        checkUriParameters(uri.getQueryParameterNames());
        int match = matchUri(uri);
        checkOperation(2, uri, values, isSyncAdapter, match, selection, selectionArgs);
        database = dbHelper.getWritableDatabase();
        int result;
        switch (match) {
            case 1:
            case 2: {
                TypedCursor<Calendar> calendars = null;
                try {
                    if (match == 2) {
                        String byId = "_id=" + ContentUris.parseId(uri);
                        where = !TextUtils.isEmpty(selection) ? byId + " AND (" + selection + ")" : byId;
                    }
                    // An empty result returns 0 before any validation or stripping.
                    calendars = getDao(Calendar.class).queryTypedDbFull(database, where, selectionArgs, null, null, null);
                    if (calendars.getCount() == 0) {
                        return 0;
                    }
                    ContentValues on = new ContentValues(values);
                    if (isSyncAdapter) {
                        resetSyncStatus(on);
                    } else {
                        removeSyncFields(on);
                        on.put("_sync_dirty", SqlUtils.booleanToInt(true));
                        // Local updates may not change ownership or server-controlled calendar
                        // flags; these keys are dropped, not rejected.
                        on.remove("permission");
                        on.remove("mine");
                        on.remove("main");
                        on.remove("shared");
                        on.remove("invited");
                        on.remove("protect_style");
                        on.remove("referred");
                    }
                    return updateCalendars(calendars, on, isSyncAdapter);
                } finally {
                    if (calendars != null) {
                        calendars.close();
                    }
                }
            }
            case 3:
            case 4: {
                TypedCursor<CalendarSubscription> subscriptions = null;
                try {
                    if (match == 4) {
                        String byId = "_id=" + ContentUris.parseId(uri);
                        where = !TextUtils.isEmpty(selection) ? byId + " AND (" + selection + ")" : byId;
                    }
                    subscriptions = getDao(CalendarSubscription.class).queryTypedDbFull(database, where, selectionArgs, null, null, null);
                    ContentValues on = new ContentValues(values);
                    if (!isSyncAdapter) {
                        removeSyncFields(on);
                    }
                    // Subscriptions have no empty-result shortcut and are not marked dirty.
                    result = updateCalendarSubscriptions(subscriptions, on, isSyncAdapter);
                } finally {
                    if (subscriptions != null) {
                        subscriptions.close();
                    }
                }
                break;
            }
            case 13:
            case 14: {
                TypedCursor<CalendarInvitation> invitations = null;
                try {
                    if (match == 14) {
                        String byId = "_id=" + ContentUris.parseId(uri);
                        where = !TextUtils.isEmpty(selection) ? byId + " AND (" + selection + ")" : byId;
                    }
                    invitations = getDao(CalendarInvitation.class).queryTypedDbFull(database, where, selectionArgs, null, null, null);
                    if (invitations.getCount() == 0) {
                        return 0;
                    }
                    ContentValues on = new ContentValues(values);
                    if (isSyncAdapter) {
                        resetSyncStatus(on);
                    } else {
                        removeSyncFields(on);
                        on.put("_sync_dirty", SqlUtils.booleanToInt(true));
                    }
                    return updateCalendarInvitations(invitations, on, isSyncAdapter);
                } finally {
                    if (invitations != null) {
                        invitations.close();
                    }
                }
            }
            case 17:
            case 18: {
                EventDao eventDao = getDao(Event.class);
                TypedCursor<Event> events = null;
                try {
                    if (match == 18) {
                        // An id URI ignores selection for events, while calendars combine the two.
                        events = eventDao.queryTypedDbById(database, ContentUris.parseId(uri));
                    } else {
                        events = eventDao.queryTypedDbFull(database, selection, selectionArgs, null, null, null);
                    }
                    if (events.getCount() == 0) {
                        return 0;
                    }
                    ContentValues on = new ContentValues(values);
                    if (isSyncAdapter) {
                        resetSyncStatus(on);
                    } else {
                        removeSyncFields(on);
                        on.put("_sync_dirty", SqlUtils.booleanToInt(true));
                    }
                    // updateEvents receives isSyncAdapter as its back-filling flag.
                    result = updateEvents(events, on, isSyncAdapter);
                    if (result > 0) {
                        // An id-less change job follows the per-event jobs when any event changed.
                        notifyEventsChanged(isSyncAdapter);
                    }
                } finally {
                    if (events != null) {
                        events.close();
                    }
                }
                break;
            }
            case 19:
            case 20: {
                EventContentDao contentDao = getDao(EventContent.class);
                TypedCursor<EventContent> contents = null;
                try {
                    if (match == 20) {
                        contents = contentDao.queryTypedDbById(database, ContentUris.parseId(uri));
                    } else {
                        contents = contentDao.queryTypedDbFull(database, selection, selectionArgs, null, null, null);
                    }
                    ContentValues on = new ContentValues(values);
                    if (isSyncAdapter) {
                        resetSyncStatus(on);
                    } else {
                        removeSyncFields(on);
                    }
                    // In a batch, updated contents carry the batch id and their events queue a
                    // task.
                    if (isBatchInProgress()) {
                        on.put("batch_id", getBatchId());
                    }
                    result = updateEventContents(contents, on, isSyncAdapter);
                } finally {
                    if (contents != null) {
                        contents.close();
                    }
                }
                break;
            }
            case 25:
            case 26: {
                CancelledEventDao cancelledEventDao = getDao(CancelledEvent.class);
                TypedCursor<CancelledEvent> cancelledEvents = null;
                try {
                    if (match == 26) {
                        cancelledEvents = cancelledEventDao.queryTypedDbById(database, ContentUris.parseId(uri));
                    } else {
                        cancelledEvents = cancelledEventDao.queryTypedDbFull(database, selection, selectionArgs, null, null, null);
                    }
                    ContentValues on = new ContentValues(values);
                    if (isSyncAdapter) {
                        resetSyncStatus(on);
                    } else {
                        removeSyncFields(on);
                    }
                    result = updateCancelledEvents(cancelledEvents, on, isSyncAdapter);
                } finally {
                    if (cancelledEvents != null) {
                        cancelledEvents.close();
                    }
                }
                break;
            }
            case 27:
            case 28: {
                // Reminder updates go through updateByUri, which rewrites each matching row in
                // full and marks the parent event dirty for local callers; alarms are refreshed
                // afterwards.
                int count = match == 27
                        ? updateByUri(uri, EventReminder.class, false, values, selection, selectionArgs, isSyncAdapter)
                        : updateByUri(uri, EventReminder.class, true, values, null, null, isSyncAdapter);
                if (Log.isLoggable("ContentProvider", Log.DEBUG)) {
                    Log.d("ContentProvider", "updateInternal() changing reminder");
                }
                instanceManager.updateAlarms(false);
                return count;
            }
            case 200:
            case 201:
            case 202:
            case 203:
            case 204: {
                // Failure reporting is open only to sync adapters.
                if (!isSyncAdapter) {
                    throw new IllegalArgumentException("In other sync adapter, it is not possible to use this path");
                }
                // The row's _sync_last_status is set from values and _sync_failure grows by one in
                // SQL, so repeated reports count 1, 2, 3.
                long id = ContentUris.parseId(uri);
                TableDao<?> dao;
                switch (match) {
                    case 200:
                        dao = getDao(Calendar.class);
                        break;
                    case 201:
                        dao = getDao(CalendarInvitation.class);
                        break;
                    case 202:
                        dao = getDao(Event.class);
                        break;
                    case 203:
                        dao = getDao(CancelledEvent.class);
                        break;
                    case 204:
                        dao = getDao(EventContent.class);
                        break;
                    default:
                        throw new IllegalStateException("Could not resolve DAO.");
                }
                // Record the failure status and count up the failures.
                return dao.newBuilder().set("_sync_last_status", values.getAsString("_sync_last_status"))
                        .setExpression("_sync_failure", "_sync_failure+1").executeWith(database, "_id=?", SqlUtils.toStringArgs(id));
            }
            // Alarm triggers: values are ignored and 0 is returned.
            case 221:
                instanceManager.updateAlarms(false);
                return 0;
            case 222:
                instanceManager.updateAlarms(true);
                return 0;
            case 223: {
                // Only sync adapters may use this path; other callers see it as unknown.
                if (!isSyncAdapter) {
                    throw new IllegalArgumentException("Unknown uri: " + uri);
                }
                // Fill the missing sync ids from the referenced records.
                getDao(Event.class).newBuilder()
                        .setExpression("_sync_calendar_id",
                                "(SELECT " + qualifyColumn("calendars", "_sync_id")
                                        + " FROM calendars WHERE " + qualifyColumn("calendars", "_id")
                                        + "=calendar_id)").executeWith(database, "_sync_calendar_id IS NULL", null);
                // Each statement fills a NULL sync id from the row it references: event calendar
                // ids, event parent ids, content event ids, then cancelled event and calendar ids.
                // The alias X lets an event read its parent's _sync_id.
                EventDao eventDao = getDao(Event.class);
                eventDao.newBuilder().setExpression("_sync_recurring_parent_id",
                        "(SELECT " + qualifyColumn("X", "_sync_id") + " FROM events AS X WHERE "
                                + qualifyColumn("X", "_id") + "=" + qualifyColumn("events", "recurring_parent_id") + ")")
                        .executeWith(database, "_sync_recurring_parent_id IS NULL", null);
                eventDao.newBuilder().setExpression("_sync_calendar_id",
                        "(SELECT " + qualifyColumn("calendars", "_sync_id")
                                + " FROM calendars WHERE " + qualifyColumn("calendars", "_id") + "="
                                + qualifyColumn("events", "calendar_id") + ")")
                        .executeWith(database, "_sync_calendar_id IS NULL", null);
                getDao(EventContent.class).newBuilder()
                        .setExpression("_sync_event_id",
                                "(SELECT " + qualifyColumn("events", "_sync_id") + " FROM events WHERE "
                                        + qualifyColumn("events", "_id") + "=" + qualifyColumn("event_contents", "event_id")
                                        + ")").executeWith(database, "_sync_event_id IS NULL", null);
                CancelledEventDao cancelledEventDao = getDao(CancelledEvent.class);
                cancelledEventDao.newBuilder().setExpression("_sync_event_id",
                        "(SELECT " + qualifyColumn("events", "_sync_id") + " FROM events WHERE "
                                + qualifyColumn("events", "_id") + "=" + qualifyColumn("cancelled_events", "event_id")
                                + ")").executeWith(database, "_sync_event_id IS NULL", null);
                cancelledEventDao.newBuilder().setExpression("_sync_calendar_id",
                        "(SELECT " + qualifyColumn("calendars", "_sync_id")
                                + " FROM calendars WHERE " + qualifyColumn("calendars", "_id") + "="
                                + qualifyColumn("cancelled_events", "calendar_id") + ")")
                        .executeWith(database, "_sync_calendar_id IS NULL", null);
                // Returns 0 whatever was filled.
                result = 0;
                break;
            }
            default:
                result = super.updateInternal(uri, values, selection, selectionArgs, isSyncAdapter);
                break;
        }
        return result;
    }

    /**
     * All tables use the process-wide DaoManager registry.
     */
    @Override
    protected <T extends TableDao<E>, E extends BaseModel<E>> T getDao(Class<E> type) {
        return DaoManager.getDao(type);
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets the static flag, so the first instance to call it marks every instance initialized; the
     * lock is on this instance only.
     */
    @Override
    protected void markInitialized() {
        if (!initialized) {
            synchronized (this) {
                initialized = true;
            }
        }
    }

    /**
     * Calendar set rows are removed by QuatefenDatabaseHelper, which also receives the calendar
     * type.
     */
    private void removeCalendarData(long calendarId, String type) {
        QuatefenDatabaseHelper.deleteCalendarSets(database, calendarId, type);
    }

    /**
     * Example: qualifyColumn("events", "_id") gives events._id.
     */
    private static String qualifyColumn(String table, String column) {
        return table + "." + column;
    }

    /**
     * Inserts the legacy property row for a new calendar.
     */
    private void onCalendarChanged(Calendar calendar) {
        QuatefenDatabaseHelper.insertLegacyProperty(database, calendar);
    }

    /**
     * Updates the legacy property from the values just applied to the calendar.
     */
    private void onCalendarUpdated(Calendar calendar, ContentValues values) {
        QuatefenDatabaseHelper.updateLegacyProperty(database, calendar, values);
    }

    /**
     * Creates the calendar set rows for a new calendar.
     */
    private void onCalendarCreated(Calendar calendar) {
        QuatefenDatabaseHelper.insertCalendarSet(database, calendar, false, true);
    }

    /**
     * Queued per event id during batches by insertInternal and updateEventContents, carrying the
     * event id and the caller's sync-adapter flag; clearPendingContents calls execute with the
     * provider's database.
     */
    private class ContentUpdateTask implements DatabaseTask {
        private final Long eventId;
        private final boolean isBackFilling;

        public ContentUpdateTask(Long eventId, boolean isBackFilling) {
            this.eventId = eventId;
            this.isBackFilling = isBackFilling;
        }

        @Override
        public int execute(SQLiteDatabase database) {
            return 0;
        }
    }

    /**
     * For each invitation: values are copied into a reused holder, validated for local callers,
     * merged into the bound entity, and the whole entity written back by _id. Returns rows
     * updated.
     */
    private int updateCalendarInvitations(TypedCursor<CalendarInvitation> cursor, ContentValues values, boolean isSyncAdapter) {
        ContentValues on = new ContentValues();
        CalendarInvitation o = new CalendarInvitation();
        int result = 0;
        while (cursor.moveToNext()) {
            cursor.bindEntity(o);
            on.clear();
            on.putAll(values);
            if (!isSyncAdapter) { // Sync adapters may change the values freely.
                validateCalendarInvitation(o, on);
            }
            getDao(CalendarInvitation.class).mergeValues(o, on);
            result += getDao(CalendarInvitation.class).updateEntityDb(database, o, "_id=?", SqlUtils.toStringArgs(o.rowId));
        }
        return result;
    }

    /**
     * Same per-row pattern for subscriptions; the bound entity is the stored row, so validation
     * treats it as an update.
     */
    private int updateCalendarSubscriptions(TypedCursor<CalendarSubscription> cursor, ContentValues values, boolean isSyncAdapter) {
        CalendarSubscriptionDao dao = getDao(CalendarSubscription.class);
        ContentValues on = new ContentValues();
        CalendarSubscription o = new CalendarSubscription();
        int result = 0;
        while (cursor.moveToNext()) {
            cursor.bindEntity(o);
            on.clear();
            on.putAll(values);
            if (!isSyncAdapter) { // Sync adapters may change the values freely.
                validateCalendarSubscription(o, on);
            }
            dao.mergeValues(o, on);
            result += dao.updateEntityDb(database, o, "_id=?", SqlUtils.toStringArgs(o.rowId));
        }
        return result;
    }

    /**
     * Same per-row pattern; after each write the calendar's legacy property is updated from the
     * applied values.
     */
    private int updateCalendars(TypedCursor<Calendar> cursor, ContentValues values, boolean isSyncAdapter) {
        ContentValues on = new ContentValues();
        Calendar o = new Calendar();
        int result = 0;
        while (cursor.moveToNext()) {
            cursor.bindEntity(o);
            on.clear();
            on.putAll(values);
            if (!isSyncAdapter) { // Sync adapters may change the values freely.
                validateCalendar(o, on);
            }
            getDao(Calendar.class).mergeValues(o, on);
            result += getDao(Calendar.class).updateEntityDb(database, o, "_id=?", SqlUtils.toStringArgs(o.rowId));
            onCalendarUpdated(o, on);
        }
        return result;
    }

    /**
     * Same per-row pattern. Outside a batch, a change job is scheduled for the event of the last
     * row processed, and alarms are refreshed once.
     */
    private int updateCancelledEvents(TypedCursor<CancelledEvent> c, ContentValues values, boolean isSyncAdapter) {
        CancelledEventDao dao = getDao(CancelledEvent.class);
        ContentValues on = new ContentValues();
        CancelledEvent o = new CancelledEvent();
        int result = 0;
        while (c.moveToNext()) {
            c.bindEntity(o);
            on.clear();
            on.putAll(values);
            if (!isSyncAdapter) { // Sync adapters may change the values freely.
                validateCancelledEvent(o, on);
            }
            dao.mergeValues(o, on);
            result += dao.updateEntityDb(database, o, "_id=?", SqlUtils.toStringArgs(o.rowId));
        }
        boolean inBatch = isBatchInProgress();
        if (result > 0 && !inBatch) {
            notifyEventChanged(o.eventId, isSyncAdapter);
            // Execute alarm cleaning and alarm rescheduling
            instanceManager.updateAlarms(false);
        }
        return result;
    }

    /**
     * Validates every row, sync adapter or not, and writes only the supplied columns, not the
     * whole entity. In a batch, each distinct owning event queues one task after the loop.
     */
    private int updateEventContents(TypedCursor<EventContent> c, ContentValues values, boolean isSyncAdapter) {
        boolean inBatch = isBatchInProgress();
        EventContentDao dao = getDao(EventContent.class);
        ContentValues on = new ContentValues();
        EventContent o = new EventContent();
        List<Long> parents = new ArrayList<>();
        int result = 0;
        while (c.moveToNext()) {
            c.bindEntity(o);
            on.clear();
            on.putAll(values);
            // Sync adapters are validated too.
            validateEventContent(o, on);
            if (inBatch) { // Parents are processed together after the batch.
                Long parentId = o.eventRowId;
                // A row without a stored event id falls back to the event_id in the write.
                if (parentId == null) {
                    parentId = on.getAsLong("event_id");
                }
                if (!parents.contains(parentId)) {
                    parents.add(parentId);
                }
            }

            // Unless the local value is dirty, a differing verifier discards the local value.
            Boolean localDirty;
            if (!on.containsKey("local_dirty")) {
                localDirty = o.localDirty;
            } else {
                localDirty = on.getAsBoolean("local_dirty");
            }
            // Example: verifier v2, local_verifier v1 and local_dirty false clear local_value and
            // local_verifier; with local_dirty true, or equal verifiers, both are kept.
            if ((localDirty == null || !localDirty) && !CompareUtils.equalsOrBothEmpty(
                    !on.containsKey("verifier") ? o.verifier : on.getAsString("verifier"),
                    !on.containsKey("local_verifier") ? o.localVerifier : on.getAsString("local_verifier"))) {
                on.putNull("local_value");
                on.putNull("local_verifier");
            }
            result += dao.updateDb(database, on, "_id=?", SqlUtils.toStringArgs(o.rowId));
        }
        for (Long id : parents) {
            addPendingContent("content-" + id, new ContentUpdateTask(id, isSyncAdapter));
        }
        return result;
    }
}
