package com.quatefen.open.google.calendar;

import com.quatefen.open.google.calendar.dao.GcalReminderDao;

import app.dao.BaseModel;

import app.dao.annotation.DaoBinding;

/**
 * The data class of each reminder.
 *
 */
@DaoBinding(
        daoClass = GcalReminderDao.class
)
public class GcalContract$Reminder extends BaseModel<GcalContract$Reminder> implements GcalContract$ReminderColumns, Cloneable {
    /**
     * Besides its own reminder fields, a reminder also carries event-style fields such as title,
     * times and recurrence. Nothing here keeps them in step with the event named by eventId.
     */
    public Long reminderId;
    public Long eventId;
    public Integer method;
    public Integer minutes;

    public String title;
    public String description;
    public String location;
    public String organizer;
    public Integer allDay;
    public Long dtStart;
    public Long dtEnd;
    public String timeZone;
    public String rrule;
    public String rdate;
    public Integer hasAlarm;
    public String exrule;
    public String exdate;
    public String originalId;
    public String originalTime;

    public String syncId;
    public String syncData;
    public Long lastSync;
    public Integer flagA;
    public Integer flagB;
    public Integer flagC;
    public Integer flagD;
    public Integer flagE;
    public Integer flagF;

    public String textA;
    public String textB;
    public String textC;
    public String textD;
    public String textE;
    public String textF;
    public String textG;
    public String textH;
    public String textI;
    public String textJ;

    /**
     * Field-by-field copy that includes rowId and the generic flag and text slots, so nothing
     * stored in them is lost. Every field is an immutable value, so the copy shares no mutable
     * state with the original.
     */
    @Override
    public GcalContract$Reminder clone() {
        final GcalContract$Reminder clone = new GcalContract$Reminder();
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
        clone.originalTime = this.originalTime;
        clone.syncId = this.syncId;
        clone.syncData = this.syncData;
        clone.lastSync = this.lastSync;
        clone.flagA = this.flagA;
        clone.flagB = this.flagB;
        clone.flagC = this.flagC;
        clone.flagD = this.flagD;
        clone.flagE = this.flagE;
        clone.flagF = this.flagF;
        clone.textA = this.textA;
        clone.textB = this.textB;
        clone.textC = this.textC;
        clone.textD = this.textD;
        clone.textE = this.textE;
        clone.textF = this.textF;
        clone.textG = this.textG;
        clone.textH = this.textH;
        clone.textI = this.textI;
        clone.textJ = this.textJ;
        return clone;
    }
}
