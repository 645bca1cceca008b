package com.quatefen.open.google.calendar;

/**
 *
 * The data class of an event instance joined with its event.
 *
 */
public class GcalContract$InstanceEvent extends GcalContract$Event {
    /**
     * These fields carry an instance prefix because the inherited fields already hold the event's
     * values. The instance's own rowId goes into instanceRowId, since rowId belongs to the event.
     */
    public Long instanceRowId;
    public Long instanceId;
    public Long instanceBegin;
    public Long instanceEnd;
    public Integer instanceStartDay;
    public Integer instanceEndDay;
    public Integer instanceStartMinute;
    public Integer instanceEndMinute;

    /**
     * Needed by clone(), which fills every field itself.
     */
    public GcalContract$InstanceEvent() {
    }

    /**
     * Both arguments must be non-null; each is read directly, so a null argument throws
     * NullPointerException. Nothing checks that the instance belongs to the event.
     */
    public GcalContract$InstanceEvent(GcalContract$Instance instance, GcalContract$Event event) {
        this.instanceRowId = instance.rowId;
        this.instanceId = instance.instanceId;
        this.instanceBegin = instance.beginTime;
        this.instanceEnd = instance.endTime;
        this.instanceStartDay = instance.startDay;
        this.instanceEndDay = instance.endDay;
        this.instanceStartMinute = instance.startMinute;
        this.instanceEndMinute = instance.endMinute;
        // rowId is taken from the event, not from the instance.
        this.rowId = event.rowId;
        this.eventId = event.eventId;
        this.title = event.title;
        this.eventLocation = event.eventLocation;
        this.eventDescription = event.eventDescription;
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
        this.guestsCanInvite = event.guestsCanInvite;
        this.guestsCanSeeGuests = event.guestsCanSeeGuests;
        this.privateFlag = event.privateFlag;
        this.transparency = event.transparency;
        this.eventAccessLevel = event.eventAccessLevel;
        this.status = event.status;
        this.selfStatus = event.selfStatus;
        this.hasAttendees = event.hasAttendees;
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
     * Overrides GcalContract$Event.clone() with a narrower return type. It does not delegate to
     * that method, so it repeats the whole event list and adds the instance fields. A field added
     * to GcalContract$Event must be added here too, or the copy loses it.
     */
    @Override
    public GcalContract$InstanceEvent clone() {
        final GcalContract$InstanceEvent clone = new GcalContract$InstanceEvent();
        clone.instanceRowId = this.instanceRowId;
        clone.instanceId = this.instanceId;
        clone.instanceBegin = this.instanceBegin;
        clone.instanceEnd = this.instanceEnd;
        clone.instanceStartDay = this.instanceStartDay;
        clone.instanceEndDay = this.instanceEndDay;
        clone.instanceStartMinute = this.instanceStartMinute;
        clone.instanceEndMinute = this.instanceEndMinute;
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
