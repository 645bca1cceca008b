/*
 * Defines plain row holders for calendars, events, event instances, reminders and extended
 * properties, plus InstanceEvent, a flat view of one instance joined with its event; each of the
 * five row classes names a DAO class through @DaoBinding. Every holder exposes public boxed fields
 * and a clone() that builds a fresh object with new and assigns the fields one by one, sharing the
 * String and boxed-number references. InstanceEvent's two-argument constructor merges an Instance
 * and an Event: the event's rowId becomes the object's own rowId, and the instance's rowId moves
 * to instanceRowId. The field lists in Event.clone(), the InstanceEvent constructor and
 * InstanceEvent.clone() repeat one another, so a column added to Event has to be added in all
 * three. The classes share no state, and no call order is needed.
 */
package com.quatefen.open.google.calendar;

import com.quatefen.open.google.calendar.dao.GcalCalendarDao;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.google.calendar.dao.GcalExtendedPropertiesDao;
import com.quatefen.open.google.calendar.dao.GcalInstanceDao;
import com.quatefen.open.google.calendar.dao.GcalReminderDao;
import app.dao.BaseModel;
import app.dao.annotation.DaoBinding;

/**
 * Models of the device calendar provider (android.provider.CalendarContract) rows that the
 * Google calendar DAOs read and write.
 */
public final class GcalContract {
    /**
     * Marker interface for the columns of the calendar table.
     *
     */
    public interface CalendarColumns {}

    /**
     *
     * The data class of each calendar.
     *
     */
    @DaoBinding(
            daoClass = GcalCalendarDao.class
    )
    public static class Calendar extends BaseModel<Calendar> implements CalendarColumns, Cloneable {
        /**
         * Copied in clone() after url rather than in declaration order, so when checking that the
         * copy list is complete, search it by name rather than by position.
         */
        public String idString;
        public String name;
        public String displayName;
        /**
         * Boxed like every numeric column here, so a column that was never set stays null, and
         * clone() carries that null over; unboxing it into an int would throw
         * NullPointerException.
         */
        public Integer accessLevel;
        public Integer syncEvents;
        public String accountName;
        public String accountType;
        public Integer calendarColor;
        public String syncId;
        public Integer dirty;
        public String ownerAccount;
        public Integer maxReminders;
        public String allowedReminders;
        public Integer canModifyTimeZone;
        public Integer canOrganizerRespond;
        public Integer canPartiallyUpdate;
        public String calendarLocation;
        public String calendarTimeZone;
        public Integer visible;
        public Integer deletedFlag;
        public Integer hidden;
        public String etag;
        public String url;
        public String rawHref;
        /**
         * Six spare String slots that clone() copies just like the named columns; nothing in this
         * class reads or interprets them.
         */
        public String extra1;
        public String extra2;
        public String extra3;
        public String extra4;
        public String extra5;
        public String extra6;

        /**
         * Builds the copy with new Calendar() and assigns rowId plus each declared field, so
         * Object.clone() is never called, and it neither throws CloneNotSupportedException nor
         * depends on the Cloneable marker. Of the inherited state, only rowId is copied. For
         * example, after c2 = c1.clone() and then c2.name = "x", c1.name keeps its old value,
         * because only c2's reference was replaced.
         */
        @Override
        public Calendar clone() {
            final Calendar clone = new Calendar();
            // rowId comes from BaseModel; copying it gives the copy the same row id as the
            // original instead of leaving it null.
            clone.rowId = this.rowId;
            clone.name = this.name;
            clone.displayName = this.displayName;
            clone.accessLevel = this.accessLevel;
            clone.syncEvents = this.syncEvents;
            clone.accountName = this.accountName;
            clone.accountType = this.accountType;
            clone.calendarColor = this.calendarColor;
            clone.syncId = this.syncId;
            clone.dirty = this.dirty;
            clone.ownerAccount = this.ownerAccount;
            clone.maxReminders = this.maxReminders;
            clone.allowedReminders = this.allowedReminders;
            clone.canModifyTimeZone = this.canModifyTimeZone;
            clone.canOrganizerRespond = this.canOrganizerRespond;
            clone.canPartiallyUpdate = this.canPartiallyUpdate;
            clone.calendarLocation = this.calendarLocation;
            clone.calendarTimeZone = this.calendarTimeZone;
            clone.visible = this.visible;
            clone.deletedFlag = this.deletedFlag;
            clone.hidden = this.hidden;
            clone.etag = this.etag;
            clone.url = this.url;
            // idString is assigned here, out of its declaration order; it is still copied, so no
            // extra line is needed for it.
            clone.idString = this.idString;
            clone.rawHref = this.rawHref;
            clone.extra1 = this.extra1;
            clone.extra2 = this.extra2;
            clone.extra3 = this.extra3;
            clone.extra4 = this.extra4;
            clone.extra5 = this.extra5;
            clone.extra6 = this.extra6;
            return clone;
        }
    }

    /**
     * Marker interface for the columns of the event table.
     *
     */
    public interface EventColumns {}

    /**
     *
     * The data class of each event.
     *
     */
    @DaoBinding(
            daoClass = GcalEventDao.class
    )
    public static class Event extends BaseModel<Event> implements EventColumns, Cloneable {
        /**
         * Numeric fields are boxed, so any of them may be null; clone() and the
         * InstanceEvent constructor pass nulls through unchanged.
         */
        public Long eventId;
        /**
         * Text columns are copied by reference; since String is immutable, the copy and the
         * original can never disagree on a value that neither of them reassigned.
         */
        public String title;
        public String eventLocation;
        public String description;
        public String organizer;
        public Integer allDay;
        /**
         * Start and end are stored as plain Long values; nothing in this class derives dtEnd from
         * duration or checks that start comes before end, so both are copied exactly as they are
         * found.
         */
        public Long dtStart;
        public Long dtEnd;
        public String eventTimezone;
        public String endTimezone;
        public String duration;
        public Integer hasAlarm;
        /**
         * The recurrence columns are held as raw text and never parsed here, so a malformed rule
         * passes through clone() and the InstanceEvent constructor unchanged.
         */
        public String rrule;
        public String rdate;
        public String exrule;
        public String exdate;
        public Integer hasAttendeeData;
        public String originalId;
        public String originalInstance;
        public Long lastDate;
        public Integer hasExtendedProperties;
        public Integer guestsCanModify;
        public Integer guestsCanInviteOthers;
        public Integer guestsCanSeeGuests;
        public Integer privateFlag;
        public Integer availability;
        public Integer accessLevel;
        public Integer eventStatus;
        public Integer selfStatus;
        public Integer hasAttendees;
        /**
         * A Long that links to a calendar row; no code in this class compares it with any
         * Calendar.rowId.
         */
        public Long calendarId;
        public Integer eventColor;
        public String originalSyncId;
        public Long originalInstanceTime;
        public Integer originalAllDay;
        public Integer dirty;
        public String syncId;
        /**
         * Ten free text slots that are carried through clone() and both InstanceEvent copy paths
         * like the named columns; their order in each list is customData1 to customData10.
         */
        public String customData1;
        public String customData2;
        public String customData3;
        public String customData4;
        public String customData5;
        public String customData6;
        public String customData7;
        public String customData8;
        public String customData9;
        public String customData10;

        /**
         * A field-by-field copy rather than super.clone(). Strings and boxed numbers are immutable, so
         * sharing their references still gives an independent copy: assigning a field on one object
         * never changes the other. InstanceEvent repeats this same list in its
         * constructor and its clone(), so a field added here has to be added in both places as well.
         */
        @Override
        public Event clone() {
            // Because the copy is built with new Event(), a subclass that did not override clone()
            // would get a plain Event back and lose its own fields; InstanceEvent overrides the
            // method and so keeps its instance fields.
            final Event clone = new Event();
            // Copying rowId first keeps the copy pointing at the same stored row as the original.
            clone.rowId = this.rowId;
            clone.eventId = this.eventId;
            clone.title = this.title;
            clone.eventLocation = this.eventLocation;
            clone.description = this.description;
            clone.organizer = this.organizer;
            clone.allDay = this.allDay;
            clone.dtStart = this.dtStart;
            clone.dtEnd = this.dtEnd;
            clone.eventTimezone = this.eventTimezone;
            clone.endTimezone = this.endTimezone;
            clone.duration = this.duration;
            clone.hasAlarm = this.hasAlarm;
            clone.rrule = this.rrule;
            clone.rdate = this.rdate;
            clone.exrule = this.exrule;
            clone.exdate = this.exdate;
            clone.hasAttendeeData = this.hasAttendeeData;
            clone.originalId = this.originalId;
            clone.originalInstance = this.originalInstance;
            clone.lastDate = this.lastDate;
            clone.hasExtendedProperties = this.hasExtendedProperties;
            clone.guestsCanModify = this.guestsCanModify;
            clone.guestsCanInviteOthers = this.guestsCanInviteOthers;
            clone.guestsCanSeeGuests = this.guestsCanSeeGuests;
            clone.privateFlag = this.privateFlag;
            clone.availability = this.availability;
            clone.accessLevel = this.accessLevel;
            clone.eventStatus = this.eventStatus;
            clone.selfStatus = this.selfStatus;
            clone.hasAttendees = this.hasAttendees;
            clone.calendarId = this.calendarId;
            clone.eventColor = this.eventColor;
            clone.originalSyncId = this.originalSyncId;
            clone.originalInstanceTime = this.originalInstanceTime;
            clone.originalAllDay = this.originalAllDay;
            clone.dirty = this.dirty;
            clone.syncId = this.syncId;
            clone.customData1 = this.customData1;
            clone.customData2 = this.customData2;
            clone.customData3 = this.customData3;
            clone.customData4 = this.customData4;
            clone.customData5 = this.customData5;
            clone.customData6 = this.customData6;
            clone.customData7 = this.customData7;
            clone.customData8 = this.customData8;
            clone.customData9 = this.customData9;
            clone.customData10 = this.customData10;
            return clone;
        }
    }

    /**
     *
     * The data class of an event instance joined with its event.
     *
     */
    public static class InstanceEvent extends Event {
        /**
         * Holds the Instance's rowId, because the inherited rowId is filled with the Event's rowId
         * by the two-argument constructor.
         */
        public Long instanceRowId;
        public Long instanceId;
        /**
         * Filled from Instance.beginTime and Instance.endTime; the names differ, so a search for
         * beginTime alone will not find this copy.
         */
        public Long instanceBegin;
        public Long instanceEnd;
        /**
         * Day and minute pairs taken straight from the Instance; they are not recomputed from
         * instanceBegin or instanceEnd, so they agree only if the source Instance agreed.
         */
        public Integer instanceStartDay;
        public Integer instanceEndDay;
        public Integer instanceStartMinute;
        public Integer instanceEndMinute;

        /**
         * Leaves every field declared here and in Event null; clone() starts from this constructor
         * and then assigns each field itself.
         */
        public InstanceEvent() {
        }

        /**
         * Neither argument may be null, since both are dereferenced at once and a null throws
         * NullPointerException. The pairing is taken as given: no field of instance is compared
         * with event.eventId or event.rowId. References are copied rather than kept, so
         * reassigning a field on instance or event afterwards does not reach this object.
         */
        public InstanceEvent(Instance instance, Event event) {
            // The instance's own rowId goes into instanceRowId, so the inherited rowId is free to
            // hold the event's.
            this.instanceRowId = instance.rowId;
            this.instanceId = instance.instanceId;
            this.instanceBegin = instance.beginTime;
            this.instanceEnd = instance.endTime;
            this.instanceStartDay = instance.startDay;
            this.instanceEndDay = instance.endDay;
            this.instanceStartMinute = instance.startMinute;
            this.instanceEndMinute = instance.endMinute;
            // rowId here is the Event's, so the object's rowId names the event row; the instance
            // row can be reached only through instanceRowId.
            this.rowId = event.rowId;
            // From here on, the assignments follow the same order as Event.clone(), which makes it
            // easy to compare the two lists side by side when a column is added.
            this.eventId = event.eventId;
            this.title = event.title;
            this.eventLocation = event.eventLocation;
            this.description = event.description;
            this.organizer = event.organizer;
            this.allDay = event.allDay;
            this.dtStart = event.dtStart;
            this.dtEnd = event.dtEnd;
            this.eventTimezone = event.eventTimezone;
            this.endTimezone = event.endTimezone;
            this.duration = event.duration;
            this.hasAlarm = event.hasAlarm;
            this.rrule = event.rrule;
            this.rdate = event.rdate;
            this.exrule = event.exrule;
            this.exdate = event.exdate;
            this.hasAttendeeData = event.hasAttendeeData;
            this.originalId = event.originalId;
            this.originalInstance = event.originalInstance;
            this.lastDate = event.lastDate;
            this.hasExtendedProperties = event.hasExtendedProperties;
            this.guestsCanModify = event.guestsCanModify;
            this.guestsCanInviteOthers = event.guestsCanInviteOthers;
            this.guestsCanSeeGuests = event.guestsCanSeeGuests;
            this.privateFlag = event.privateFlag;
            this.availability = event.availability;
            this.accessLevel = event.accessLevel;
            this.eventStatus = event.eventStatus;
            this.selfStatus = event.selfStatus;
            this.hasAttendees = event.hasAttendees;
            this.calendarId = event.calendarId;
            this.eventColor = event.eventColor;
            this.originalSyncId = event.originalSyncId;
            this.originalInstanceTime = event.originalInstanceTime;
            this.originalAllDay = event.originalAllDay;
            this.dirty = event.dirty;
            this.syncId = event.syncId;
            this.customData1 = event.customData1;
            this.customData2 = event.customData2;
            this.customData3 = event.customData3;
            this.customData4 = event.customData4;
            this.customData5 = event.customData5;
            this.customData6 = event.customData6;
            this.customData7 = event.customData7;
            this.customData8 = event.customData8;
            this.customData9 = event.customData9;
            this.customData10 = event.customData10;
        }

        /**
         * Overrides Event.clone() with a narrower return type. It does not delegate to
         * that method, so it repeats the whole event list and adds the instance fields. A field added
         * to Event must be added here too, or the copy loses it.
         */
        @Override
        public InstanceEvent clone() {
            // Uses the no-argument constructor and then assigns every field, so the runtime type
            // stays InstanceEvent and the eight instance fields survive the copy.
            final InstanceEvent clone = new InstanceEvent();
            // The instance fields come first, so that the event block below can be matched line
            // for line against Event.clone().
            clone.instanceRowId = this.instanceRowId;
            clone.instanceId = this.instanceId;
            clone.instanceBegin = this.instanceBegin;
            clone.instanceEnd = this.instanceEnd;
            clone.instanceStartDay = this.instanceStartDay;
            clone.instanceEndDay = this.instanceEndDay;
            clone.instanceStartMinute = this.instanceStartMinute;
            clone.instanceEndMinute = this.instanceEndMinute;
            // Copies the event's rowId, not the instance's, which keeps the same split as the
            // two-argument constructor.
            clone.rowId = this.rowId;
            clone.eventId = this.eventId;
            clone.title = this.title;
            clone.eventLocation = this.eventLocation;
            clone.description = this.description;
            clone.organizer = this.organizer;
            clone.allDay = this.allDay;
            clone.dtStart = this.dtStart;
            clone.dtEnd = this.dtEnd;
            clone.eventTimezone = this.eventTimezone;
            clone.endTimezone = this.endTimezone;
            clone.duration = this.duration;
            clone.hasAlarm = this.hasAlarm;
            clone.rrule = this.rrule;
            clone.rdate = this.rdate;
            clone.exrule = this.exrule;
            clone.exdate = this.exdate;
            clone.hasAttendeeData = this.hasAttendeeData;
            clone.originalId = this.originalId;
            clone.originalInstance = this.originalInstance;
            clone.lastDate = this.lastDate;
            clone.hasExtendedProperties = this.hasExtendedProperties;
            clone.guestsCanModify = this.guestsCanModify;
            clone.guestsCanInviteOthers = this.guestsCanInviteOthers;
            clone.guestsCanSeeGuests = this.guestsCanSeeGuests;
            clone.privateFlag = this.privateFlag;
            clone.availability = this.availability;
            clone.accessLevel = this.accessLevel;
            clone.eventStatus = this.eventStatus;
            clone.selfStatus = this.selfStatus;
            clone.hasAttendees = this.hasAttendees;
            clone.calendarId = this.calendarId;
            clone.eventColor = this.eventColor;
            clone.originalSyncId = this.originalSyncId;
            clone.originalInstanceTime = this.originalInstanceTime;
            clone.originalAllDay = this.originalAllDay;
            clone.dirty = this.dirty;
            clone.syncId = this.syncId;
            clone.customData1 = this.customData1;
            clone.customData2 = this.customData2;
            clone.customData3 = this.customData3;
            clone.customData4 = this.customData4;
            clone.customData5 = this.customData5;
            clone.customData6 = this.customData6;
            clone.customData7 = this.customData7;
            clone.customData8 = this.customData8;
            clone.customData9 = this.customData9;
            clone.customData10 = this.customData10;
            return clone;
        }
    }

    /**
     * Marker interface for the columns of the instance table.
     *
     */
    public interface InstanceColumns {}

    /**
     *
     * The data class of each event instance.
     *
     */
    @DaoBinding(
            daoClass = GcalInstanceDao.class
    )
    public static class Instance extends BaseModel<Instance> implements InstanceColumns, Cloneable {
        /**
         * Read by the InstanceEvent constructor as instanceId; renaming this field means renaming
         * that read too, or the constructor no longer compiles.
         */
        public Long instanceId;
        /**
         * Mapped to instanceBegin and instanceEnd on InstanceEvent; Instance.clone() copies them
         * under their own names.
         */
        public Long beginTime;
        public Long endTime;
        /**
         * Boxed Integers, so a missing value stays null both in clone() and in the InstanceEvent
         * that is built from this object.
         */
        public Integer startDay;
        public Integer endDay;
        public Integer startMinute;
        public Integer endMinute;

        /**
         * Copies rowId and every time field one by one. InstanceEvent reads these same
         * fields in its constructor, so keep the two in step when adding one.
         */
        @Override
        public Instance clone() {
            // Built with new Instance() rather than super.clone(), so the inherited Cloneable
            // marker plays no part in making the copy.
            final Instance clone = new Instance();
            clone.rowId = this.rowId;
            clone.instanceId = this.instanceId;
            clone.beginTime = this.beginTime;
            clone.endTime = this.endTime;
            clone.startDay = this.startDay;
            clone.endDay = this.endDay;
            clone.startMinute = this.startMinute;
            clone.endMinute = this.endMinute;
            return clone;
        }
    }

    /**
     * Marker interface for the columns of the reminder table.
     *
     */
    public interface ReminderColumns {}

    /**
     * The data class of each reminder.
     *
     */
    @DaoBinding(
            daoClass = GcalReminderDao.class
    )
    public static class Reminder extends BaseModel<Reminder> implements ReminderColumns, Cloneable {
        /**
         * eventId is a plain Long with no link to an Event object; clone() copies the number and
         * nothing else.
         */
        public Long reminderId;
        public Long eventId;
        public Integer method;
        public Integer minutes;

        /**
         * A separate set of event-style columns kept directly on the reminder; they are copied
         * here without reference to any Event, so changing an Event does not touch them.
         */
        public String title;
        public String description;
        public String location;
        public String organizer;
        public Integer allDay;
        public Long dtStart;
        public Long dtEnd;
        /**
         * A single time zone column, unlike Event, which has both eventTimezone and endTimezone.
         */
        public String timeZone;
        public String rrule;
        public String rdate;
        public Integer hasAlarm;
        public String exrule;
        public String exdate;
        public String originalId;
        /**
         * A text column next to exdate; clone() copies both of them independently.
         */
        public String exdateValue;

        public String syncId;
        public String syncData;
        /**
         * Boxed Long, so an unset sync time stays null rather than 0 through clone().
         */
        public Long lastSync;
        public Integer originalAllDay;
        public Integer accessLevel;
        public Integer availability;
        public Integer guestsCanModify;
        public Integer guestsCanInviteOthers;
        public Integer guestsCanSeeGuests;

        /**
         * Ten free text slots, copied in order by clone() after the named sync columns.
         */
        public String syncData1;
        public String syncData2;
        public String syncData3;
        public String syncData4;
        public String syncData5;
        public String syncData6;
        public String syncData7;
        public String syncData8;
        public String syncData9;
        public String syncData10;

        /**
         * Builds the copy with new Reminder() and assigns rowId plus every declared field in
         * declaration order, so a new field should be added both above and at the matching place
         * in this list.
         */
        @Override
        public Reminder clone() {
            // No exception can come from Object.clone() here, which is why the method declares no
            // throws clause.
            final Reminder clone = new Reminder();
            clone.rowId = this.rowId;
            clone.reminderId = this.reminderId;
            clone.eventId = this.eventId;
            clone.method = this.method;
            clone.minutes = this.minutes;
            clone.title = this.title;
            clone.description = this.description;
            clone.location = this.location;
            clone.organizer = this.organizer;
            clone.allDay = this.allDay;
            clone.dtStart = this.dtStart;
            clone.dtEnd = this.dtEnd;
            clone.timeZone = this.timeZone;
            clone.rrule = this.rrule;
            clone.rdate = this.rdate;
            clone.hasAlarm = this.hasAlarm;
            clone.exrule = this.exrule;
            clone.exdate = this.exdate;
            clone.originalId = this.originalId;
            clone.exdateValue = this.exdateValue;
            clone.syncId = this.syncId;
            clone.syncData = this.syncData;
            clone.lastSync = this.lastSync;
            clone.originalAllDay = this.originalAllDay;
            clone.accessLevel = this.accessLevel;
            clone.availability = this.availability;
            clone.guestsCanModify = this.guestsCanModify;
            clone.guestsCanInviteOthers = this.guestsCanInviteOthers;
            clone.guestsCanSeeGuests = this.guestsCanSeeGuests;
            clone.syncData1 = this.syncData1;
            clone.syncData2 = this.syncData2;
            clone.syncData3 = this.syncData3;
            clone.syncData4 = this.syncData4;
            clone.syncData5 = this.syncData5;
            clone.syncData6 = this.syncData6;
            clone.syncData7 = this.syncData7;
            clone.syncData8 = this.syncData8;
            clone.syncData9 = this.syncData9;
            clone.syncData10 = this.syncData10;
            return clone;
        }
    }

    /**
     * Marker interface for the columns of the extended properties table.
     *
     */
    public interface ExtendedPropertiesColumns {}

    /**
     * The data class of each extended property.
     *
     */
    @DaoBinding(
            daoClass = GcalExtendedPropertiesDao.class
    )
    public static class ExtendedProperties extends BaseModel<ExtendedProperties> implements ExtendedPropertiesColumns, Cloneable  {
        /**
         * The one link back to an event row; it is not checked against any Event here, and a null
         * passes through clone().
         */
        public Long eventId;
        /**
         * A name and value pair kept as plain text; clone() shares the String references, which is
         * enough because strings cannot be changed in place.
         */
        public String propertyName;
        public String propertyValue;

        /**
         * Copies rowId and the three declared fields into a new ExtendedProperties; of the
         * inherited state, only rowId is copied.
         */
        @Override
        public ExtendedProperties clone() {
            final ExtendedProperties clone = new ExtendedProperties();
            clone.rowId = this.rowId;
            clone.eventId = this.eventId;
            clone.propertyName = this.propertyName;
            clone.propertyValue = this.propertyValue;
            return clone;
        }
    }
}
