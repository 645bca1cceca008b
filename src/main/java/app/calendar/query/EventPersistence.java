/*
 * Writes, cancels and deletes calendar events through the Quatefen content provider, and keeps the
 * on-disk photo files of event contents in step with the database rows. Each write is collected in
 * a DataGateway batch and applied once to the provider authority, so the position of an operation
 * in the batch decides which result holds a new row id. Saving compares the incoming tags,
 * reminders and contents with the stored ones and rewrites only what changed. It then copies
 * outside photo files into the event's resource directory and records their new location in a
 * second batch. Deleting and saving both finish by removing local files of contents that lost
 * their row, then any resource directories left empty.
 */
package app.calendar.query;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import agreement.ContentStorage;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.dao.BatchResult;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.filedownload.FileUtil;
import app.util.AppUtils;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.TzDateTime;

import calendar.model.EventKind;


/**
 * Holder of static methods with no instance state; the only shared field is the log tag.
 */
public class EventPersistence {
    /**
     * Tag for the debug-only Log.d calls below; nothing is logged unless BuildConfigReader.DEBUG
     * is true.
     */
    private static final String logTag;

    static {
        logTag = "e";
    }

    /**
     * Reads the event's content rows in "sequence" order and keeps only those that
     * ContentStorage.isQuatefenPhoto accepts, then deletes the event row in its own one-operation
     * batch. The read comes first so the returned list reflects the rows as they were before the
     * delete. Returns (deleted, photos): deleted is false only when apply returns null, and the
     * photo list is returned whatever the delete outcome.
     */
    private static Pair<Boolean, List<QuatefenContract.EventContent>> collectLocalContents(Context context, long eventId) {
        // Keyed by contentId, so rows sharing a contentId collapse to the last one read.
        Map<String, QuatefenContract.EventContent> localContents = new HashMap<>();
        TypedCursor<QuatefenContract.EventContent> cursor = null;
        try {
            EventContentDao eventContentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
            cursor = eventContentDao.queryTypedContext(context, eventContentDao.defaultUri(), "event_id=?", SqlUtils.toStringArgs(eventId), "sequence");
            // A null cursor is treated like an empty result and gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                QuatefenContract.EventContent content = cursor.readEntity();
                if (ContentStorage.isQuatefenPhoto(content)) {
                    localContents.put(content.contentId, content);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DataGateway gateway = DaoManager.createGateway();
        // The batch holds a single delete of the Event row, matched by _id.
        gateway.deleteWhere(QuatefenContract.Event.class, "_id=?", SqlUtils.toStringArgs(eventId));
        BatchResult result = gateway.apply(context.getContentResolver(), QuatefenContract.authority);
        boolean deleted = true;
        if (result == null) {
            deleted = false;
        }
        return new Pair<>(deleted, new ArrayList<>(localContents.values()));
    }

    /**
     * Deletes the event row, then removes from disk each photo file it referenced, evicts each
     * from FileBitmapCache, and finally removes parent directories that ended up empty. A failure
     * on one file or directory is logged in debug builds and skipped. A failure in the query or
     * the row delete is logged and rethrown.
     */
    public static void deleteEvent(Context context, long eventId) {
        try {
            Pair<Boolean, List<QuatefenContract.EventContent>> collected = collectLocalContents(context, eventId);
            if (collected != null && collected.second != null) {
                Set<String> uniqueSet = new HashSet<>();
                for (QuatefenContract.EventContent eventContent : collected.second) {
                    try {
                        // localValue holds a URI string. An empty value skips the content;
                        // otherwise the URI's path names the file to remove.
                        Uri uri = TextUtils.isEmpty(eventContent.localValue) ? null : Uri.parse(eventContent.localValue);
                        File file = uri == null ? null : new File(uri.getPath());
                        if (file != null && file.exists()) {
                            file.delete();
                            FileBitmapCache.getInstance().removeCache(context, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(file));
                            // Parent directories go into a set, so each distinct directory is
                            // checked once even when several photos share it.
                            uniqueSet.add(file.getParentFile().getAbsolutePath());
                        }
                    } catch (Throwable error) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(logTag, String.format("Failed to resource delete. (%s)", eventContent.localValue), error);
                        }
                    }
                }
                // Remove the resource directories that became empty
                Iterator<String> iter = uniqueSet.iterator();
                while (iter.hasNext()) {
                    String resourceDir = iter.next();
                    try {
                        File directory = new File(resourceDir);
                        if (directory.exists() && directory.isDirectory()) {
                            String[] list = directory.list();
                            // list() returns null when the path cannot be listed; that case is
                            // treated like an empty directory and the delete is attempted.
                            if (list == null || list.length <= 0) {
                                directory.delete();
                            }
                        }
                    } catch (Throwable error) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(logTag, String.format("Failed to resource directory delete. (%s)", resourceDir), error);
                        }
                    }
                }
            }
        } catch (Throwable error) {
            if (BuildConfigReader.DEBUG) {
                Log.d(logTag, "Failed to delete.", error);
            }
            // Rethrown unchanged; the try body throws only unchecked exceptions, so no throws
            // clause is needed.
            throw error;
        }
    }

    /**
     * Turns one stored occurrence of a recurring event into a cancellation. The occurrence row is
     * deleted and a CancelledEvent pointing at the recurring parent is inserted, both in one
     * batch. Throws IllegalStateException when the row is absent or has no recurringParentBegin.
     * Returns the new CancelledEvent row id, or -1 when the batch yields no URI.
     */
    public static long cancelRecurringEvent(Context context, long eventId) {
        QuatefenContract.Event event = DaoManager.getDao(QuatefenContract.Event.class).findFirst(context, "_id=?", SqlUtils.toStringArgs(eventId), null);
        if (event == null) {
            throw new IllegalStateException(String.format("Expect recurring event not found: %d", Long.valueOf(eventId)));
        } else if (event.recurringParentBegin == null) {
            throw new IllegalStateException(String.format("Event was not expect recurring event: %d", Long.valueOf(eventId)));
        } else {
            // Falls back to the recurring parent begin zone and offset when the begin zone or offset is null.
            if (event.beginTimezone == null || event.beginOffset == null) {
                AuthManager.getInstance().getTimeZone(event.recurringParentBeginTimezone, event.recurringParentBeginOffset);
            } else {
                AuthManager.getInstance().getTimeZone(event.beginTimezone, event.beginOffset);
            }
            QuatefenContract.CancelledEvent cancelledEvent = new QuatefenContract.CancelledEvent();
            // The cancellation belongs to the parent series (recurringParentId), not to the
            // occurrence row being deleted.
            cancelledEvent.eventId = event.recurringParentId;
            cancelledEvent.calendarId = event.calendarId;
            // The assignment inside the constructor argument both stores the parent's begin zone
            // on the cancellation and builds the TzDateTime in that zone.
            TzDateTime tzDateTime = new TzDateTime(cancelledEvent.recurringTimezone = event.recurringParentBeginTimezone);
            tzDateTime.setMillis(event.recurringParentBegin);
            // The Julian day uses the offset in effect after setMillis, so the day is local to
            // that zone.
            int julianDay = TzDateTime.getJulianDayWithOffset(event.recurringParentBegin, tzDateTime.utcOffset);
            Integer num = event.recurringParentBeginMinute;
            // A minute value of 1440 or more (24:00) ends on the previous day
            cancelledEvent.recurringBeginDay = (num == null || num.intValue() < 1440) ? julianDay : julianDay - 1;
            cancelledEvent.recurringBeginMinute = event.recurringParentBeginMinute;
            DataGateway gateway = DaoManager.createGateway();
            // Operation 0 is the delete and operation 1 the insert, which is why the new row's URI
            // is read from index 1 below.
            gateway.deleteWhere(QuatefenContract.Event.class, "_id=?", SqlUtils.toStringArgs(eventId));
            gateway.insert(cancelledEvent);
            BatchResult result = gateway.apply(context.getContentResolver(), QuatefenContract.authority);
            Uri uri = result == null ? null : result.getUri(1);
            if (uri == null) {
                return -1L;
            }
            // parseId reads the trailing numeric segment of the returned URI as the row id.
            return ContentUris.parseId(uri);
        }
    }

    /**
     * Marks one instance of a recurring event as cancelled without deleting any row: a single
     * CancelledEvent is inserted for the given event. It uses the event's own begin zone and begin
     * minute, together with the start time of the instance. The event is loaded by id and its
     * fields are read directly. Returns the new row id, or -1 when the batch yields no URI.
     */
    public static long cancelEventInstance(Context context, Long eventId, long instanceTime) {
        QuatefenContract.Event event = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
        QuatefenContract.CancelledEvent cancelledEvent = new QuatefenContract.CancelledEvent();
        cancelledEvent.eventId = eventId;
        cancelledEvent.calendarId = event.calendarId;
        // Same in-argument assignment as in cancelRecurringEvent, but the zone is the event's own
        // beginTimezone, since here the event itself is the series.
        TzDateTime tzDateTime = new TzDateTime(cancelledEvent.recurringTimezone = event.beginTimezone);
        tzDateTime.setMillis(instanceTime);
        // The day comes from instanceTime, the occurrence being cancelled, not from the event's
        // begin.
        int julianDay = TzDateTime.getJulianDayWithOffset(instanceTime, tzDateTime.utcOffset);
        Integer num = event.beginMinute;
        // A minute value of 1440 or more (24:00) ends on the previous day
        cancelledEvent.recurringBeginDay = (num == null || num.intValue() < 1440) ? julianDay : julianDay - 1;
        cancelledEvent.recurringBeginMinute = event.beginMinute;
        // The event's sync identifiers are carried over onto the cancellation row.
        cancelledEvent.syncEventId = event.syncId;
        cancelledEvent.syncCalendarId = event.syncCalendarId;
        DataGateway gateway = DaoManager.createGateway();
        gateway.insert(cancelledEvent);
        BatchResult result = gateway.apply(context.getContentResolver(), QuatefenContract.authority);
        // The insert is the only operation, so its URI is at index 0.
        Uri uri = result == null ? null : result.getUri(0);
        if (uri == null) {
            return -1L;
        }
        return ContentUris.parseId(uri);
    }

    /**
     * Returns the diary-kind event with the latest begin, with ties broken on begin_minute, or
     * null when no such event exists. Only the first row of the sorted cursor is read.
     */
    public static QuatefenContract.Event getLatestDiaryEvent(Context context) {
        EventDao eventDao = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
        TypedCursor<QuatefenContract.Event> cursor = null;
        try {
            // Rows with a null begin are excluded in SQL, so undated diary entries are never
            // returned.
            cursor = eventDao.queryTypedDefault(context, "begin IS NOT NULL AND kind=?", SqlUtils.toStringArgs(EventKind.DIARY.value()), "begin DESC, begin_minute DESC");
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }
            return cursor.readEntity();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creates (eventId null) or updates an event with its tags, contents and reminders.
     * writeEventData does the database work and returns the saved id plus the contents whose rows
     * were removed. This method then deletes those contents' local files, evicts them from
     * FileBitmapCache and removes directories left empty, as deleteEvent does. Returns the saved
     * id, or null when the write reported failure; in that case no files are removed.
     */
    public static Long saveEvent(Context context, Long eventId, QuatefenContract.Event event, List<QuatefenContract.EventTag> tags, List<QuatefenContract.EventContent> contents, List<QuatefenContract.EventReminder> reminders) {
        try {
            Pair<Long, List<QuatefenContract.EventContent>> written = writeEventData(context, eventId, event, tags, contents, reminders);
            Long savedId = null;
            // Unlike deleteEvent, every removed content with an existing local file is deleted
            // here, not only photos.
            if (!(written == null || written.second == null)) {
                Set<String> uniqueSet = new HashSet<>();
                for (QuatefenContract.EventContent eventContent : written.second) {
                    try {
                        Uri uri = TextUtils.isEmpty(eventContent.localValue) ? null : Uri.parse(eventContent.localValue);
                        File file = uri == null ? null : new File(uri.getPath());
                        if (file != null && file.exists()) {
                            file.delete();
                            FileBitmapCache.getInstance().removeCache(context, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(file));
                            uniqueSet.add(file.getParentFile().getAbsolutePath());
                        }
                    } catch (Throwable error) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(logTag, String.format("Failed to resource delete. (%s)", eventContent.localValue), error);
                        }
                    }
                }
                // Remove the resource directories that became empty
                Iterator<String> iter = uniqueSet.iterator();
                while (iter.hasNext()) {
                    String resourceDir = iter.next();
                    try {
                        File directory = new File(resourceDir);
                        if (directory.exists() && directory.isDirectory()) {
                            String[] entries = directory.list();
                            if (entries == null || entries.length <= 0) {
                                directory.delete();
                            }
                        }
                    } catch (Throwable error) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(logTag, String.format("Failed to resource directory delete. (%s)", resourceDir), error);
                        }
                    }
                }
            }
            // written is null when the batch produced no usable id, so savedId stays null.
            if (written != null) {
                savedId = written.first;
            }
            return savedId;
        } catch (Throwable error) {
            if (BuildConfigReader.DEBUG) {
                Log.d(logTag, "Failed to save.", error);
            }
            // Errors, including checked ones passed up through sneakyThrow, reach the caller after
            // debug logging.
            throw error;
        }
    }

    /**
     * Builds one batch whose operation 0 is always the event insert or update, followed by tag,
     * reminder and content operations, then applies it. When eventId is given, stored rows are
     * loaded first. Unchanged tags and reminders are then left alone, and contents are split into
     * inserts, updates and deletes by contentId. After a successful apply, photos whose localValue
     * lies outside the external resource directory are copied into it, and a second batch points
     * their rows at the copies. Returns null when the first batch fails, otherwise the saved id
     * with the contents that were dropped.
     */
    private static Pair<Long, List<QuatefenContract.EventContent>> writeEventData(Context context, Long eventId, QuatefenContract.Event event, List<QuatefenContract.EventTag> tags, List<QuatefenContract.EventContent> contents, List<QuatefenContract.EventReminder> reminders) {
        try {
            boolean tagsModified;
            boolean tagsEqual;
            // Kept for building the destination path of copied files.
            Long calendarId = event.calendarId;
            // File-URI prefix of the resource directory; a localValue that starts with it is
            // already in place and is not copied.
            String baseUri = Uri.fromFile(ContentStorage.getExternalResourceDir(context)).toString();
            // Maps contentId to the stored rowId; only the keys are used, to tell updates from
            // inserts.
            Map existingContentIds = new HashMap();
            Map<String, QuatefenContract.EventContent> pendingMoves = new HashMap<>();
            // Starts as all stored contents. Each incoming contentId is removed from it below, so
            // what remains are the contents dropped by this save.
            Map<String, QuatefenContract.EventContent> removedContents = new HashMap<>();
            List<QuatefenContract.EventTag> existingTags = new ArrayList<>();
            List<QuatefenContract.EventReminder> existingReminders = new ArrayList<>();
            Map<String, String> movedValues = new HashMap<>();
            // For a new event nothing is stored, so these collections stay empty and everything
            // given is inserted.
            if (eventId != null) {
                TypedCursor<QuatefenContract.EventContent> contentCursor = null;
                TypedCursor<QuatefenContract.EventTag> tagCursor = null;
                TypedCursor<QuatefenContract.EventReminder> reminderCursor = null;
                try {
                    EventContentDao contentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
                    contentCursor = contentDao.queryTypedContext(context, contentDao.defaultUri(), "event_id=?", SqlUtils.toStringArgs(eventId), "sequence");
                    while (contentCursor != null && contentCursor.moveToNext()) {
                        QuatefenContract.EventContent eventContent = contentCursor.readEntity();
                        existingContentIds.put(eventContent.contentId, eventContent.rowId);
                        removedContents.put(eventContent.contentId, eventContent);
                    }
                    EventTagDao tagDao = (EventTagDao) DaoManager.getDao(QuatefenContract.EventTag.class);
                    tagCursor = tagDao.queryTypedContext(context, tagDao.defaultUri(), "event_id=?", new String[]{String.valueOf(eventId)}, "sequence");
                    while (tagCursor != null && tagCursor.moveToNext()) {
                        existingTags.add(tagCursor.readEntity());
                    }
                    EventReminderDao reminderDao = (EventReminderDao) DaoManager.getDao(QuatefenContract.EventReminder.class);
                    reminderCursor = reminderDao.queryTypedContext(context, reminderDao.defaultUri(), "event_id=?", new String[]{String.valueOf(eventId)}, "method,minutes");
                    while (reminderCursor != null && reminderCursor.moveToNext()) {
                        existingReminders.add(reminderCursor.readEntity());
                    }
                } finally {
                    if (contentCursor != null) {
                        contentCursor.close();
                    }
                    if (tagCursor != null) {
                        tagCursor.close();
                    }
                    if (reminderCursor != null) {
                        reminderCursor.close();
                    }
                }
            }
            DataGateway gateway = DaoManager.createGateway();
            // Must stay first in the batch: the back-references and the id lookups after apply
            // rely on index 0.
            if (eventId == null) {
                gateway.insert(event);
            } else {
                gateway.update(event, eventId);
            }
            // For a new event, "event_id" is a back-reference to the event inserted first in the batch
            ContentValues contentValues = new ContentValues();
            // A null tag list counts as empty, so passing null for an existing event that has tags
            // deletes them all.
            int tagCount = tags != null ? tags.size() : 0;
            int existingTagCount = existingTags.size();
            if (tagCount == 0 && existingTagCount == 0) {
                tagsModified = false;
            } else if (tagCount == existingTagCount) {
                int i = 0;
                while (true) {
                    if (i >= tagCount) {
                        tagsEqual = true;
                        break;
                    }
                    QuatefenContract.EventTag eventTag = tags.get(i);
                    QuatefenContract.EventTag existingTag = existingTags.get(i);
                    if (!eventTag.tag.equals(existingTag.tag)) {
                        tagsEqual = false;
                        break;
                    }
                    i++;
                }
                tagsModified = !tagsEqual;
            } else {
                tagsModified = true;
            }
            if (tagsModified) {
                // A rewrite deletes every stored tag and reinserts the list; a new event has
                // nothing to delete.
                if (eventId != null) {
                    gateway.deleteWhere(QuatefenContract.EventTag.class, "event_id=?", SqlUtils.toStringArgs(eventId));
                }
                int sequence = 0;
                for (int j = 0; j < tagCount; j++) {
                    QuatefenContract.EventTag eventTag = tags.get(j);
                    // rowId is cleared so the provider assigns a new one; the caller's tag objects
                    // are changed in place.
                    eventTag.rowId = null;
                    if (eventId == null) {
                        contentValues.clear();
                        contentValues.put("event_id", (Integer) 0);
                        // Sequence numbers start at 1 and follow list order.
                        sequence++;
                        eventTag.sequence = sequence;
                        gateway.insertWithBackReference(eventTag, contentValues);
                    } else {
                        eventTag.eventRowId = eventId;
                        sequence++;
                        eventTag.sequence = sequence;
                        gateway.insert(eventTag);
                    }
                }
            } else if (BuildConfigReader.DEBUG) {
                Log.d(logTag, "tags not modified. Skip tags save");
            }
            // A null reminder list counts as empty. Stored reminders are read ordered by method
            // and minutes, but the comparison below ignores order.
            int reminderCount = reminders != null ? reminders.size() : 0;
            int existingReminderCount = existingReminders.size();
            // Starts true, so a count mismatch, or a stored key with no match, leaves it true.
            boolean remindersModified = true;
            if (reminderCount == 0 && existingReminderCount == 0) {
                remindersModified = false;
            } else if (reminderCount == existingReminderCount) {
                // Reminders compare without regard to order, through a list of keys built from
                // method, eventRowId and minutes. With equal counts, the reminders
                // count as unchanged when every stored key takes out an equal key of the new list.
                // Duplicates count, so new [A, B] against stored [A, A] counts as changed.
                ArrayList reminderKeys = new ArrayList();
                Iterator<QuatefenContract.EventReminder> it = reminders.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    QuatefenContract.EventReminder next = it.next();
                    reminderKeys.add(next.method + "/" + next.eventRowId + "/" + next.minutes);
                }
                Iterator<QuatefenContract.EventReminder> existingIt = existingReminders.iterator();
                while (true) {
                    if (existingIt.hasNext()) {
                        QuatefenContract.EventReminder existing = existingIt.next();
                        // remove(Object) takes out only one matching key. A false result means
                        // this stored reminder has no counterpart, and the loop stops with
                        // remindersModified still true.
                        if (!reminderKeys.remove(existing.method + "/" + existing.eventRowId + "/" + existing.minutes)) {
                            break;
                        }
                    } else {
                        // Reached only when every stored key was matched; with equal counts the
                        // new key list is then fully used up.
                        remindersModified = false;
                        break;
                    }
                }
            }
            if (remindersModified) {
                if (eventId != null) {
                    gateway.deleteWhere(QuatefenContract.EventReminder.class, "event_id=?", SqlUtils.toStringArgs(eventId));
                }
                for (int k = 0; k < reminderCount; k++) {
                    QuatefenContract.EventReminder eventReminder = reminders.get(k);
                    // As with tags, a rewrite removes every stored reminder and inserts the new
                    // list with fresh row ids.
                    eventReminder.rowId = null;
                    if (eventId == null) {
                        contentValues.clear();
                        contentValues.put("event_id", (Integer) 0);
                        gateway.insertWithBackReference(eventReminder, contentValues);
                    } else {
                        eventReminder.eventRowId = eventId;
                        gateway.insert(eventReminder);
                    }
                }
            } else if (BuildConfigReader.DEBUG) {
                Log.d(logTag, "reminders not modified. Skip reminders save");
            }
            int sequence = 0;
            // contents must be non-null; an empty list removes every stored content.
            for (QuatefenContract.EventContent eventContent : contents) {
                // The batch works on a clone, but sequence and eventRowId are also written back to
                // the caller's object. The original, not the clone, is the one kept in
                // pendingMoves.
                QuatefenContract.EventContent clone = eventContent.clone();
                removedContents.remove(clone.contentId);
                // Local resources outside the content directory are moved there after saving
                if (ContentStorage.isQuatefenPhoto(clone) && !TextUtils.isEmpty(clone.localValue) && !clone.localValue.startsWith(baseUri)) {
                    // Keyed by contentId, so a later duplicate contentId replaces the earlier
                    // entry.
                    pendingMoves.put(clone.contentId, eventContent);
                }
                if (eventId == null) {
                    contentValues.clear();
                    contentValues.put("event_id", (Integer) 0);
                    sequence++;
                    eventContent.sequence = clone.sequence = sequence;
                    gateway.insertWithBackReference(clone, contentValues);
                } else if (!existingContentIds.containsKey(clone.contentId)) {
                    clone.eventRowId = eventId;
                    eventContent.eventRowId = eventId;
                    sequence++;
                    eventContent.sequence = clone.sequence = sequence;
                    gateway.insert(clone);
                } else {
                    clone.eventRowId = eventId;
                    eventContent.eventRowId = eventId;
                    sequence++;
                    eventContent.sequence = clone.sequence = sequence;
                    // Stored rows are updated only in sequence, type, value and search_text;
                    // local_value stays as stored and is changed later only for copied photos.
                    gateway.updateFieldsWhere(clone, new HashSet<>(Arrays.asList("sequence", "type", "value", "search_text")), "event_id=? AND content_id=?", SqlUtils.toStringArgs(eventId, clone.contentId));
                }
            }
            for (QuatefenContract.EventContent removed : removedContents.values()) {
                // Rows still in removedContents are deleted here, and they are also returned so
                // the caller can remove their files.
                gateway.delete(removed);
            }
            BatchResult result = gateway.apply(context.getContentResolver(), QuatefenContract.authority);
            Long savedId = eventId;
            if (eventId == null) {
                // For an insert, the URI of operation 0 carries the new id; a missing URI maps to
                // -1 and then to null.
                Uri insertedUri = result == null ? null : result.getUri(0);
                savedId = Long.valueOf(insertedUri == null ? -1 : ContentUris.parseId(insertedUri));
                if (savedId.longValue() < 0) {
                    savedId = null;
                }
            } else if ((result == null ? null : result.getResult(0)) == null) {
                savedId = null;
            }
            if (savedId == null) {
                // Returning null here skips the file copies, and the caller then deletes no files
                // either.
                return null;
            }
            try {
                // Runs only after the rows exist, because the destination path needs savedId.
                for (String contentId : pendingMoves.keySet()) {
                    QuatefenContract.EventContent pending = pendingMoves.get(contentId);
                    // Checked again on the original object, whose localValue is the one recorded
                    // when it was queued.
                    if (!TextUtils.isEmpty(pending.localValue) && !pending.localValue.startsWith(baseUri)) {
                        File file = new File(Uri.parse(pending.localValue).getPath());
                        // The destination is derived from the calendar id, the saved event id and
                        // the contentId, so each content maps to one fixed file per event.
                        File destination = ContentStorage.getEventResourceFile(context, calendarId, savedId, contentId);
                        if (!destination.getParentFile().exists()) {
                            destination.getParentFile().mkdirs();
                        }
                        // The picked file is copied, so it stays where it is; a content link (no
                        // file) is read through the content resolver instead. A copy failure is
                        // reported as an IOException carrying both paths.
                        if (!FileUtil.copyFile(file, destination)) {
                            try (InputStream stream = context.getContentResolver().openInputStream(Uri.parse(pending.localValue))) {
                                FileUtil.writeStreamToFile(stream, destination);
                            } catch (IOException unused) {
                                // No cause is attached; the message carries only the two paths.
                                throw new IOException(String.format("Failed to copy image resources. '%s' to '%s'", file.getAbsolutePath(), destination.getAbsolutePath()));
                            }
                        }
                        if (BuildConfigReader.DEBUG) {
                            Log.d(logTag, String.format("Copied image resources. '%s' to '%s'", file.getAbsolutePath(), destination.getAbsolutePath()));
                        }
                        // Collected for the follow-up batch; until that batch runs, the database
                        // still holds the old localValue.
                        movedValues.put(contentId, Uri.fromFile(destination).toString());
                        // Evicted so that a bitmap cached earlier for a file at the same
                        // destination is not shown.
                        FileBitmapCache.getInstance().removeCache(context, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(destination));
                    }
                }
            } catch (Throwable error) {
                // A newly inserted event is removed again when its resources cannot be stored
                if (eventId == null) {
                    // A separate batch is needed because the first one is already applied. An
                    // update of an existing event is not undone, and its rows keep the values just
                    // written.
                    DataGateway rollback = DaoManager.createGateway();
                    rollback.deleteWhere(QuatefenContract.Event.class, "_id=?", SqlUtils.toStringArgs(savedId));
                    rollback.apply(context.getContentResolver(), QuatefenContract.authority);
                }
                throw error;
            }
            // Second batch, built only when at least one file was copied; it runs apart from the
            // first batch, which is already applied by then.
            if (movedValues.size() > 0) {
                DataGateway updater = DaoManager.createGateway();
                for (Map.Entry<String, String> entry : movedValues.entrySet()) {
                    QuatefenContract.EventContent moved = new QuatefenContract.EventContent();
                    moved.localValue = entry.getValue();
                    moved.localDirty = Boolean.TRUE;
                    // Each changed local_value comes with a fresh random token, and local_dirty is
                    // set to TRUE.
                    moved.localVerifier = AppUtils.randomToken();
                    // Rows are matched by event_id and content_id, which identify a content row
                    // whether it was just inserted or updated.
                    updater.updateFieldsWhere(moved, new HashSet<>(Arrays.asList("local_value", "local_dirty", "local_verifier")), "event_id=? AND content_id=?", SqlUtils.toStringArgs(savedId, entry.getKey()));
                }
                updater.apply(context.getContentResolver(), QuatefenContract.authority);
            }
            // removedContents holds the stored contents missing from the new list, for the
            // caller's file cleanup.
            return new Pair<>(savedId, new ArrayList<>(removedContents.values()));
        } catch (Throwable error) {
            // Rethrows whatever was caught, checked or not, without wrapping; the throw keyword
            // only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(error);
        }
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is, and no
        // RuntimeException is ever returned.
        throw (T) thrown;
    }
}
