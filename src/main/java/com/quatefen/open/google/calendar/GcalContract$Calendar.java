package com.quatefen.open.google.calendar;

import com.quatefen.open.google.calendar.dao.GcalCalendarDao;

import app.dao.BaseModel;

import app.dao.annotation.DaoBinding;

/**
 *
 * The data class of each calendar.
 *
 */
@DaoBinding(
        daoClass = GcalCalendarDao.class
)
public class GcalContract$Calendar extends BaseModel<GcalContract$Calendar> implements GcalContract$CalendarColumns, Cloneable {
    /**
     * Numeric fields are boxed, so any of them may be null; clone() passes nulls through
     * unchanged.
     */
    public String idString;
    public String displayName;
    public String ownerAccount;
    public Integer accessLevel;
    public Integer syncEvents;
    public String color;
    public String timeZone;
    public Integer visible;
    public String location;
    public Integer selected;
    public String syncData;
    public Integer primary;
    public String description;
    public Integer canModify;
    public Integer canEdit;
    public Integer canShare;
    public String summary;
    public String name;
    public Integer deleted;
    public Integer hidden;
    public String etag;
    public String url;
    public String rawHref;
    public String extra1;
    public String extra2;
    public String extra3;
    public String extra4;
    public String extra5;
    public String extra6;

    /**
     * Builds the copy field by field instead of calling super.clone(), so no
     * CloneNotSupportedException can arise. Every field must be listed here; a field added to the
     * class but not here stays null in the copy.
     */
    @Override
    public GcalContract$Calendar clone() {
        final GcalContract$Calendar clone = new GcalContract$Calendar();
        // rowId comes from BaseModel and is kept, so the copy identifies the same stored row as
        // the original.
        clone.rowId = this.rowId;
        clone.displayName = this.displayName;
        clone.ownerAccount = this.ownerAccount;
        clone.accessLevel = this.accessLevel;
        clone.syncEvents = this.syncEvents;
        clone.color = this.color;
        clone.timeZone = this.timeZone;
        clone.visible = this.visible;
        clone.location = this.location;
        clone.selected = this.selected;
        clone.syncData = this.syncData;
        clone.primary = this.primary;
        clone.description = this.description;
        clone.canModify = this.canModify;
        clone.canEdit = this.canEdit;
        clone.canShare = this.canShare;
        clone.summary = this.summary;
        clone.name = this.name;
        clone.deleted = this.deleted;
        clone.hidden = this.hidden;
        clone.etag = this.etag;
        clone.url = this.url;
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
