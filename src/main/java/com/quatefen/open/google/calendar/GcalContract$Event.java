package com.quatefen.open.google.calendar;

import com.quatefen.open.google.calendar.dao.GcalEventDao;

import app.dao.BaseModel;

import app.dao.annotation.DaoBinding;

/**
 *
 * The data class of each event.
 *
 */
@DaoBinding(
        daoClass = GcalEventDao.class
)
public class GcalContract$Event extends BaseModel<GcalContract$Event> implements GcalContract$EventColumns, Cloneable {
    /**
     * Numeric fields are boxed, so any of them may be null; clone() and the
     * GcalContract$InstanceEvent constructor pass nulls through unchanged.
     */
    public Long eventId;
    public String title;
    public String eventLocation;
    public String eventDescription;
    public String organizer;
    public Integer allDay;
    public Long dtStart;
    public Long dtEnd;
    public String eventTimezone;
    public String endTimezone;
    public String duration;
    public Integer hasAlarm;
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
    public Integer guestsCanInvite;
    public Integer guestsCanSeeGuests;
    public Integer privateFlag;
    public Integer transparency;
    public Integer eventAccessLevel;
    public Integer status;
    public Integer selfStatus;
    public Integer hasAttendees;
    public String syncId;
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
     * never changes the other. GcalContract$InstanceEvent repeats this same list in its
     * constructor and its clone(), so a field added here has to be added in both places as well.
     */
    @Override
    public GcalContract$Event clone() {
        final GcalContract$Event clone = new GcalContract$Event();
        // Keeping rowId means the copy identifies the same row as the original.
        clone.rowId = this.rowId;
        clone.eventId = this.eventId;
        clone.title = this.title;
        clone.eventLocation = this.eventLocation;
        clone.eventDescription = this.eventDescription;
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
        clone.guestsCanInvite = this.guestsCanInvite;
        clone.guestsCanSeeGuests = this.guestsCanSeeGuests;
        clone.privateFlag = this.privateFlag;
        clone.transparency = this.transparency;
        clone.eventAccessLevel = this.eventAccessLevel;
        clone.status = this.status;
        clone.selfStatus = this.selfStatus;
        clone.hasAttendees = this.hasAttendees;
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
