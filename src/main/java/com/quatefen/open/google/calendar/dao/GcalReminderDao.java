/*
 * Converts rows of the calendar provider's reminders URI to and from GcalContract.Reminder objects
 * for an account-scoped data layer. Cursor reads through ReminderRowHandler cover only the four
 * columns in reminderProjection. mergeValues, fillValues and fillValuesFiltered handle 39 column
 * keys: _ID plus 38 others, ten of them SYNC_DATA1 to SYNC_DATA10. Those three methods pair each
 * entity field with the same column key. A change to one pairing therefore needs the same change
 * in all three, or a fill followed by a merge stops copying that field.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.quatefen.open.google.calendar.GcalContract;

import java.util.Set;

import app.dao.RowMapper;
import app.sync.account.AccountUriProvider;

public class GcalReminderDao extends AccountUriProvider<GcalContract.Reminder> {
    /**
     * Base location for both getBaseUri and uriForId.
     */
    public static final Uri reminderUri = CalendarContract.Reminders.CONTENT_URI;

    /**
     * Only four columns are queried, and readRow reads them by index 0 to 3 in this order, so
     * reordering entries changes which field gets which value. The many other keys handled by
     * mergeValues and the fill methods are never requested through this projection.
     */
    public static final String[] reminderProjection = {
            CalendarContract.Reminders._ID,
            CalendarContract.Reminders.EVENT_ID,
            CalendarContract.Reminders.METHOD,
            CalendarContract.Reminders.MINUTES,
    };

    /** RowMapper */
    public static final ReminderRowHandler rowHandler = new ReminderRowHandler();

    /** RowMapper for reminders */
    public static class ReminderRowHandler implements RowMapper<GcalContract.Reminder> {
        /**
         * Sets only rowId, eventId, method and minutes; every other field of the entity keeps
         * whatever value it had before the call. It holds no state, so the one static rowHandler
         * can be used for every cursor.
         */
        @Override
        public void readRow(Cursor cursor, GcalContract.Reminder entity) {
            // isNull is checked first because getLong and getInt return primitives, so a null
            // column could not otherwise come through as null.
            entity.rowId = (cursor.isNull(0) ? null : cursor.getLong(0));
            entity.eventId = (cursor.isNull(1) ? null : cursor.getLong(1));
            // METHOD and MINUTES are read as int and boxed to Integer, unlike the two id columns,
            // which are read as long.
            entity.method = (cursor.isNull(2) ? null : cursor.getInt(2));
            entity.minutes = (cursor.isNull(3) ? null : cursor.getInt(3));
        }

        /**
         * Returns the same array as buildProjection, so the mapper and the DAO ask for the same
         * columns.
         */
        @Override
        public String[] getColumns() {
            return reminderProjection;
        }

        /**
         * A fresh, empty entity; readRow then fills its four read fields.
         */
        @Override
        public GcalContract.Reminder newEntity() {
            return new GcalContract.Reminder();
        }
    }

    @Override
    protected Uri getBaseUri() {
        return reminderUri;
    }

    /**
     * Returns null; rows are reached only through the URI from getBaseUri.
     */
    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String[] buildProjection() {
        return reminderProjection;
    }

    /**
     * Updates the given entity in place and returns that same object. Each of the 39 keys is
     * tested with containsKey, so an absent key leaves its field alone, while a key stored with a
     * null value sets the field to null. No two keys write the same field, so the order of the
     * checks does not change the result.
     */
    @Override
    public GcalContract.Reminder mergeValues(GcalContract.Reminder entity, ContentValues values) {
        // _ID here is copied whenever present, even as null, unlike fillValues, which never writes
        // a null _ID.
        if (values.containsKey(CalendarContract.Reminders._ID)) {
            entity.rowId = values.getAsLong(CalendarContract.Reminders._ID);
        }
        // reminderId is filled only by this method; readRow never sets it because the column is
        // not in reminderProjection.
        if (values.containsKey(CalendarContract.Reminders.CALENDAR_ID)) {
            entity.reminderId = values.getAsLong(CalendarContract.Reminders.CALENDAR_ID);
        }
        if (values.containsKey(CalendarContract.Reminders.EVENT_ID)) {
            entity.eventId = values.getAsLong(CalendarContract.Reminders.EVENT_ID);
        }
        if (values.containsKey(CalendarContract.Reminders.METHOD)) {
            // getAsInteger narrows any Number with intValue, so a Long of 4294967297 stored under
            // METHOD becomes 1 here.
            entity.method = values.getAsInteger(CalendarContract.Reminders.METHOD);
        }
        if (values.containsKey(CalendarContract.Reminders.MINUTES)) {
            entity.minutes = values.getAsInteger(CalendarContract.Reminders.MINUTES);
        }
        // getAsString returns toString of whatever is stored, so a Long 7 under this key arrives
        // as the text "7".
        if (values.containsKey(CalendarContract.Reminders.ORGANIZER)) {
            entity.title = values.getAsString(CalendarContract.Reminders.ORGANIZER);
        }
        if (values.containsKey(CalendarContract.Reminders.TITLE)) {
            entity.description = values.getAsString(CalendarContract.Reminders.TITLE);
        }
        if (values.containsKey(CalendarContract.Reminders.EVENT_LOCATION)) {
            entity.location = values.getAsString(CalendarContract.Reminders.EVENT_LOCATION);
        }
        if (values.containsKey(CalendarContract.Reminders.DESCRIPTION)) {
            entity.organizer = values.getAsString(CalendarContract.Reminders.DESCRIPTION);
        }
        if (values.containsKey(CalendarContract.Reminders.EVENT_COLOR)) {
            // Read as Integer; a stored Long is narrowed the same way as for METHOD.
            entity.allDay = values.getAsInteger(CalendarContract.Reminders.EVENT_COLOR);
        }
        // getAsLong accepts any Number and parses a numeric String, so "1700" becomes 1700; a
        // String that does not parse yields null.
        if (values.containsKey(CalendarContract.Reminders.DTSTART)) {
            entity.dtStart = values.getAsLong(CalendarContract.Reminders.DTSTART);
        }
        if (values.containsKey(CalendarContract.Reminders.DTEND)) {
            entity.dtEnd = values.getAsLong(CalendarContract.Reminders.DTEND);
        }
        if (values.containsKey(CalendarContract.Reminders.EVENT_TIMEZONE)) {
            entity.timeZone = values.getAsString(CalendarContract.Reminders.EVENT_TIMEZONE);
        }
        if (values.containsKey(CalendarContract.Reminders.EVENT_END_TIMEZONE)) {
            entity.rrule = values.getAsString(CalendarContract.Reminders.EVENT_END_TIMEZONE);
        }
        if (values.containsKey(CalendarContract.Reminders.DURATION)) {
            entity.rdate = values.getAsString(CalendarContract.Reminders.DURATION);
        }
        // Integer fields like this one follow the same narrowing rule as METHOD.
        if (values.containsKey(CalendarContract.Reminders.ALL_DAY)) {
            entity.hasAlarm = values.getAsInteger(CalendarContract.Reminders.ALL_DAY);
        }
        if (values.containsKey(CalendarContract.Reminders.RRULE)) {
            entity.exrule = values.getAsString(CalendarContract.Reminders.RRULE);
        }
        if (values.containsKey(CalendarContract.Reminders.RDATE)) {
            entity.exdate = values.getAsString(CalendarContract.Reminders.RDATE);
        }
        if (values.containsKey(CalendarContract.Reminders.EXRULE)) {
            entity.originalId = values.getAsString(CalendarContract.Reminders.EXRULE);
        }
        if (values.containsKey(CalendarContract.Reminders.EXDATE)) {
            entity.exdateValue = values.getAsString(CalendarContract.Reminders.EXDATE);
        }
        if (values.containsKey(CalendarContract.Reminders.ORIGINAL_ID)) {
            entity.syncId = values.getAsString(CalendarContract.Reminders.ORIGINAL_ID);
        }
        if (values.containsKey(CalendarContract.Reminders.ORIGINAL_SYNC_ID)) {
            entity.syncData = values.getAsString(CalendarContract.Reminders.ORIGINAL_SYNC_ID);
        }
        // Read with getAsLong, the same conversion used for DTSTART and DTEND.
        if (values.containsKey(CalendarContract.Reminders.ORIGINAL_INSTANCE_TIME)) {
            entity.lastSync = values.getAsLong(CalendarContract.Reminders.ORIGINAL_INSTANCE_TIME);
        }
        if (values.containsKey(CalendarContract.Reminders.ORIGINAL_ALL_DAY)) {
            entity.originalAllDay = values.getAsInteger(CalendarContract.Reminders.ORIGINAL_ALL_DAY);
        }
        // The remaining int-valued keys down to GUESTS_CAN_SEE_GUESTS each use getAsInteger with
        // the same containsKey rule.
        if (values.containsKey(CalendarContract.Reminders.ACCESS_LEVEL)) {
            entity.accessLevel = values.getAsInteger(CalendarContract.Reminders.ACCESS_LEVEL);
        }
        if (values.containsKey(CalendarContract.Reminders.AVAILABILITY)) {
            entity.availability = values.getAsInteger(CalendarContract.Reminders.AVAILABILITY);
        }
        if (values.containsKey(CalendarContract.Reminders.GUESTS_CAN_MODIFY)) {
            entity.guestsCanModify = values.getAsInteger(CalendarContract.Reminders.GUESTS_CAN_MODIFY);
        }
        if (values.containsKey(CalendarContract.Reminders.GUESTS_CAN_INVITE_OTHERS)) {
            entity.guestsCanInviteOthers = values.getAsInteger(CalendarContract.Reminders.GUESTS_CAN_INVITE_OTHERS);
        }
        if (values.containsKey(CalendarContract.Reminders.GUESTS_CAN_SEE_GUESTS)) {
            entity.guestsCanSeeGuests = values.getAsInteger(CalendarContract.Reminders.GUESTS_CAN_SEE_GUESTS);
        }
        // SYNC_DATA1 through SYNC_DATA10 are ten string columns, each copied to the matching
        // syncData field with getAsString.
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA1)) {
            entity.syncData1 = values.getAsString(CalendarContract.Reminders.SYNC_DATA1);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA2)) {
            entity.syncData2 = values.getAsString(CalendarContract.Reminders.SYNC_DATA2);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA3)) {
            entity.syncData3 = values.getAsString(CalendarContract.Reminders.SYNC_DATA3);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA4)) {
            entity.syncData4 = values.getAsString(CalendarContract.Reminders.SYNC_DATA4);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA5)) {
            entity.syncData5 = values.getAsString(CalendarContract.Reminders.SYNC_DATA5);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA6)) {
            entity.syncData6 = values.getAsString(CalendarContract.Reminders.SYNC_DATA6);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA7)) {
            entity.syncData7 = values.getAsString(CalendarContract.Reminders.SYNC_DATA7);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA8)) {
            entity.syncData8 = values.getAsString(CalendarContract.Reminders.SYNC_DATA8);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA9)) {
            entity.syncData9 = values.getAsString(CalendarContract.Reminders.SYNC_DATA9);
        }
        if (values.containsKey(CalendarContract.Reminders.SYNC_DATA10)) {
            entity.syncData10 = values.getAsString(CalendarContract.Reminders.SYNC_DATA10);
        }
        return entity;
    }

    /**
     * Writes into the caller's values and returns that same object; entries already there are kept
     * unless one of these keys overwrites them. With skipNulls false all 38 columns other than _ID
     * are written, null fields as explicit nulls; with skipNulls true only non-null fields are
     * written, which suits a partial update.
     */
    @Override
    public ContentValues fillValues(GcalContract.Reminder source, ContentValues values, boolean skipNulls) {
        // _ID is put only when rowId is non-null, independent of skipNulls, so the output never
        // holds a null _ID.
        if (source.rowId != null) {
            values.put(CalendarContract.Reminders._ID, source.rowId);
        }
        // With skipNulls false a null reminderId still produces a CALENDAR_ID entry, holding null.
        if (!skipNulls || source.reminderId != null) {
            values.put(CalendarContract.Reminders.CALENDAR_ID, source.reminderId);
        }
        if (!skipNulls || source.eventId != null) {
            values.put(CalendarContract.Reminders.EVENT_ID, source.eventId);
        }
        if (!skipNulls || source.method != null) {
            // The put overload is chosen by the field's static type, so Integer fields store
            // Integer values and Long fields store Long values.
            values.put(CalendarContract.Reminders.METHOD, source.method);
        }
        if (!skipNulls || source.minutes != null) {
            values.put(CalendarContract.Reminders.MINUTES, source.minutes);
        }
        if (!skipNulls || source.title != null) {
            // String fields use put(String, String); a null field with skipNulls false is stored
            // as a null string entry.
            values.put(CalendarContract.Reminders.ORGANIZER, source.title);
        }
        if (!skipNulls || source.description != null) {
            values.put(CalendarContract.Reminders.TITLE, source.description);
        }
        if (!skipNulls || source.location != null) {
            values.put(CalendarContract.Reminders.EVENT_LOCATION, source.location);
        }
        if (!skipNulls || source.organizer != null) {
            values.put(CalendarContract.Reminders.DESCRIPTION, source.organizer);
        }
        if (!skipNulls || source.allDay != null) {
            values.put(CalendarContract.Reminders.EVENT_COLOR, source.allDay);
        }
        if (!skipNulls || source.dtStart != null) {
            // Each remaining column follows the same test: written when skipNulls is false or the
            // field is non-null.
            values.put(CalendarContract.Reminders.DTSTART, source.dtStart);
        }
        if (!skipNulls || source.dtEnd != null) {
            values.put(CalendarContract.Reminders.DTEND, source.dtEnd);
        }
        if (!skipNulls || source.timeZone != null) {
            values.put(CalendarContract.Reminders.EVENT_TIMEZONE, source.timeZone);
        }
        if (!skipNulls || source.rrule != null) {
            values.put(CalendarContract.Reminders.EVENT_END_TIMEZONE, source.rrule);
        }
        if (!skipNulls || source.rdate != null) {
            values.put(CalendarContract.Reminders.DURATION, source.rdate);
        }
        if (!skipNulls || source.hasAlarm != null) {
            values.put(CalendarContract.Reminders.ALL_DAY, source.hasAlarm);
        }
        if (!skipNulls || source.exrule != null) {
            values.put(CalendarContract.Reminders.RRULE, source.exrule);
        }
        if (!skipNulls || source.exdate != null) {
            values.put(CalendarContract.Reminders.RDATE, source.exdate);
        }
        if (!skipNulls || source.originalId != null) {
            values.put(CalendarContract.Reminders.EXRULE, source.originalId);
        }
        if (!skipNulls || source.exdateValue != null) {
            values.put(CalendarContract.Reminders.EXDATE, source.exdateValue);
        }
        if (!skipNulls || source.syncId != null) {
            values.put(CalendarContract.Reminders.ORIGINAL_ID, source.syncId);
        }
        if (!skipNulls || source.syncData != null) {
            values.put(CalendarContract.Reminders.ORIGINAL_SYNC_ID, source.syncData);
        }
        if (!skipNulls || source.lastSync != null) {
            values.put(CalendarContract.Reminders.ORIGINAL_INSTANCE_TIME, source.lastSync);
        }
        if (!skipNulls || source.originalAllDay != null) {
            values.put(CalendarContract.Reminders.ORIGINAL_ALL_DAY, source.originalAllDay);
        }
        if (!skipNulls || source.accessLevel != null) {
            values.put(CalendarContract.Reminders.ACCESS_LEVEL, source.accessLevel);
        }
        if (!skipNulls || source.availability != null) {
            values.put(CalendarContract.Reminders.AVAILABILITY, source.availability);
        }
        if (!skipNulls || source.guestsCanModify != null) {
            values.put(CalendarContract.Reminders.GUESTS_CAN_MODIFY, source.guestsCanModify);
        }
        if (!skipNulls || source.guestsCanInviteOthers != null) {
            values.put(CalendarContract.Reminders.GUESTS_CAN_INVITE_OTHERS, source.guestsCanInviteOthers);
        }
        if (!skipNulls || source.guestsCanSeeGuests != null) {
            values.put(CalendarContract.Reminders.GUESTS_CAN_SEE_GUESTS, source.guestsCanSeeGuests);
        }
        // The ten SYNC_DATA columns are written in numeric order, matching the order mergeValues
        // reads them.
        if (!skipNulls || source.syncData1 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA1, source.syncData1);
        }
        if (!skipNulls || source.syncData2 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA2, source.syncData2);
        }
        if (!skipNulls || source.syncData3 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA3, source.syncData3);
        }
        if (!skipNulls || source.syncData4 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA4, source.syncData4);
        }
        if (!skipNulls || source.syncData5 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA5, source.syncData5);
        }
        if (!skipNulls || source.syncData6 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA6, source.syncData6);
        }
        if (!skipNulls || source.syncData7 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA7, source.syncData7);
        }
        if (!skipNulls || source.syncData8 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA8, source.syncData8);
        }
        if (!skipNulls || source.syncData9 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA9, source.syncData9);
        }
        if (!skipNulls || source.syncData10 != null) {
            values.put(CalendarContract.Reminders.SYNC_DATA10, source.syncData10);
        }
        // Returns the same object that was passed in, now holding the written keys.
        return values;
    }

    /**
     * Applies the fillValues rules and then the filter, joined with &&, so a column is written
     * only if it passes both tests. A null filter allows all 39 keys; an empty set allows none.
     * Example: filter {MINUTES} with skipNulls true writes MINUTES only if minutes is non-null,
     * and nothing else.
     */
    @Override
    public ContentValues fillValuesFiltered(GcalContract.Reminder source, ContentValues values, boolean skipNulls, Set<String> filter) {
        // As in fillValues, _ID needs a non-null rowId, and also has to pass the filter.
        if (source.rowId != null && (filter == null || filter.contains(CalendarContract.Reminders._ID))) {
            values.put(CalendarContract.Reminders._ID, source.rowId);
        }
        // The filter is matched against the column constant, not the field name, so callers must
        // pass keys such as CALENDAR_ID.
        if ((!skipNulls || source.reminderId != null) && (filter == null || filter.contains(CalendarContract.Reminders.CALENDAR_ID))) {
            values.put(CalendarContract.Reminders.CALENDAR_ID, source.reminderId);
        }
        if ((!skipNulls || source.eventId != null) && (filter == null || filter.contains(CalendarContract.Reminders.EVENT_ID))) {
            values.put(CalendarContract.Reminders.EVENT_ID, source.eventId);
        }
        if ((!skipNulls || source.method != null) && (filter == null || filter.contains(CalendarContract.Reminders.METHOD))) {
            values.put(CalendarContract.Reminders.METHOD, source.method);
        }
        // With skipNulls false and the key allowed, a null minutes is written as an explicit null,
        // clearing the column on update.
        if ((!skipNulls || source.minutes != null) && (filter == null || filter.contains(CalendarContract.Reminders.MINUTES))) {
            values.put(CalendarContract.Reminders.MINUTES, source.minutes);
        }
        if ((!skipNulls || source.title != null) && (filter == null || filter.contains(CalendarContract.Reminders.ORGANIZER))) {
            values.put(CalendarContract.Reminders.ORGANIZER, source.title);
        }
        if ((!skipNulls || source.description != null) && (filter == null || filter.contains(CalendarContract.Reminders.TITLE))) {
            values.put(CalendarContract.Reminders.TITLE, source.description);
        }
        if ((!skipNulls || source.location != null) && (filter == null || filter.contains(CalendarContract.Reminders.EVENT_LOCATION))) {
            values.put(CalendarContract.Reminders.EVENT_LOCATION, source.location);
        }
        if ((!skipNulls || source.organizer != null) && (filter == null || filter.contains(CalendarContract.Reminders.DESCRIPTION))) {
            values.put(CalendarContract.Reminders.DESCRIPTION, source.organizer);
        }
        if ((!skipNulls || source.allDay != null) && (filter == null || filter.contains(CalendarContract.Reminders.EVENT_COLOR))) {
            values.put(CalendarContract.Reminders.EVENT_COLOR, source.allDay);
        }
        if ((!skipNulls || source.dtStart != null) && (filter == null || filter.contains(CalendarContract.Reminders.DTSTART))) {
            values.put(CalendarContract.Reminders.DTSTART, source.dtStart);
        }
        if ((!skipNulls || source.dtEnd != null) && (filter == null || filter.contains(CalendarContract.Reminders.DTEND))) {
            values.put(CalendarContract.Reminders.DTEND, source.dtEnd);
        }
        if ((!skipNulls || source.timeZone != null) && (filter == null || filter.contains(CalendarContract.Reminders.EVENT_TIMEZONE))) {
            values.put(CalendarContract.Reminders.EVENT_TIMEZONE, source.timeZone);
        }
        if ((!skipNulls || source.rrule != null) && (filter == null || filter.contains(CalendarContract.Reminders.EVENT_END_TIMEZONE))) {
            values.put(CalendarContract.Reminders.EVENT_END_TIMEZONE, source.rrule);
        }
        if ((!skipNulls || source.rdate != null) && (filter == null || filter.contains(CalendarContract.Reminders.DURATION))) {
            values.put(CalendarContract.Reminders.DURATION, source.rdate);
        }
        if ((!skipNulls || source.hasAlarm != null) && (filter == null || filter.contains(CalendarContract.Reminders.ALL_DAY))) {
            values.put(CalendarContract.Reminders.ALL_DAY, source.hasAlarm);
        }
        if ((!skipNulls || source.exrule != null) && (filter == null || filter.contains(CalendarContract.Reminders.RRULE))) {
            values.put(CalendarContract.Reminders.RRULE, source.exrule);
        }
        if ((!skipNulls || source.exdate != null) && (filter == null || filter.contains(CalendarContract.Reminders.RDATE))) {
            values.put(CalendarContract.Reminders.RDATE, source.exdate);
        }
        if ((!skipNulls || source.originalId != null) && (filter == null || filter.contains(CalendarContract.Reminders.EXRULE))) {
            values.put(CalendarContract.Reminders.EXRULE, source.originalId);
        }
        if ((!skipNulls || source.exdateValue != null) && (filter == null || filter.contains(CalendarContract.Reminders.EXDATE))) {
            values.put(CalendarContract.Reminders.EXDATE, source.exdateValue);
        }
        if ((!skipNulls || source.syncId != null) && (filter == null || filter.contains(CalendarContract.Reminders.ORIGINAL_ID))) {
            values.put(CalendarContract.Reminders.ORIGINAL_ID, source.syncId);
        }
        if ((!skipNulls || source.syncData != null) && (filter == null || filter.contains(CalendarContract.Reminders.ORIGINAL_SYNC_ID))) {
            values.put(CalendarContract.Reminders.ORIGINAL_SYNC_ID, source.syncData);
        }
        if ((!skipNulls || source.lastSync != null) && (filter == null || filter.contains(CalendarContract.Reminders.ORIGINAL_INSTANCE_TIME))) {
            values.put(CalendarContract.Reminders.ORIGINAL_INSTANCE_TIME, source.lastSync);
        }
        if ((!skipNulls || source.originalAllDay != null) && (filter == null || filter.contains(CalendarContract.Reminders.ORIGINAL_ALL_DAY))) {
            values.put(CalendarContract.Reminders.ORIGINAL_ALL_DAY, source.originalAllDay);
        }
        if ((!skipNulls || source.accessLevel != null) && (filter == null || filter.contains(CalendarContract.Reminders.ACCESS_LEVEL))) {
            values.put(CalendarContract.Reminders.ACCESS_LEVEL, source.accessLevel);
        }
        if ((!skipNulls || source.availability != null) && (filter == null || filter.contains(CalendarContract.Reminders.AVAILABILITY))) {
            values.put(CalendarContract.Reminders.AVAILABILITY, source.availability);
        }
        if ((!skipNulls || source.guestsCanModify != null) && (filter == null || filter.contains(CalendarContract.Reminders.GUESTS_CAN_MODIFY))) {
            values.put(CalendarContract.Reminders.GUESTS_CAN_MODIFY, source.guestsCanModify);
        }
        if ((!skipNulls || source.guestsCanInviteOthers != null) && (filter == null || filter.contains(CalendarContract.Reminders.GUESTS_CAN_INVITE_OTHERS))) {
            values.put(CalendarContract.Reminders.GUESTS_CAN_INVITE_OTHERS, source.guestsCanInviteOthers);
        }
        if ((!skipNulls || source.guestsCanSeeGuests != null) && (filter == null || filter.contains(CalendarContract.Reminders.GUESTS_CAN_SEE_GUESTS))) {
            values.put(CalendarContract.Reminders.GUESTS_CAN_SEE_GUESTS, source.guestsCanSeeGuests);
        }
        // Each SYNC_DATA key must be listed in the filter separately; there is no group entry that
        // allows all ten.
        if ((!skipNulls || source.syncData1 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA1))) {
            values.put(CalendarContract.Reminders.SYNC_DATA1, source.syncData1);
        }
        if ((!skipNulls || source.syncData2 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA2))) {
            values.put(CalendarContract.Reminders.SYNC_DATA2, source.syncData2);
        }
        if ((!skipNulls || source.syncData3 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA3))) {
            values.put(CalendarContract.Reminders.SYNC_DATA3, source.syncData3);
        }
        if ((!skipNulls || source.syncData4 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA4))) {
            values.put(CalendarContract.Reminders.SYNC_DATA4, source.syncData4);
        }
        if ((!skipNulls || source.syncData5 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA5))) {
            values.put(CalendarContract.Reminders.SYNC_DATA5, source.syncData5);
        }
        if ((!skipNulls || source.syncData6 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA6))) {
            values.put(CalendarContract.Reminders.SYNC_DATA6, source.syncData6);
        }
        if ((!skipNulls || source.syncData7 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA7))) {
            values.put(CalendarContract.Reminders.SYNC_DATA7, source.syncData7);
        }
        if ((!skipNulls || source.syncData8 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA8))) {
            values.put(CalendarContract.Reminders.SYNC_DATA8, source.syncData8);
        }
        if ((!skipNulls || source.syncData9 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA9))) {
            values.put(CalendarContract.Reminders.SYNC_DATA9, source.syncData9);
        }
        if ((!skipNulls || source.syncData10 != null) && (filter == null || filter.contains(CalendarContract.Reminders.SYNC_DATA10))) {
            values.put(CalendarContract.Reminders.SYNC_DATA10, source.syncData10);
        }
        // Returns the caller's values, unchanged when nothing passed both tests.
        return values;
    }

    /**
     * Returns the single shared rowHandler rather than building a mapper per call.
     */
    @Override
    public RowMapper<GcalContract.Reminder> createMapper() {
        return rowHandler;
    }

    /**
     * ContentUris.withAppendedId adds the id as the final path segment, so id 42 gives the
     * reminders content URI followed by /42.
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(reminderUri, id);
    }
}
