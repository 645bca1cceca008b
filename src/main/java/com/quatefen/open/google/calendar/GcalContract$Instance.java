package com.quatefen.open.google.calendar;

import com.quatefen.open.google.calendar.dao.GcalInstanceDao;

import app.dao.BaseModel;

import app.dao.annotation.DaoBinding;

/**
 *
 * The data class of each event instance.
 *
 */
@DaoBinding(
        daoClass = GcalInstanceDao.class
)
public class GcalContract$Instance extends BaseModel<GcalContract$Instance> implements GcalContract$InstanceColumns, Cloneable {
    public Long instanceId;
    public Long beginTime;
    public Long endTime;
    public Integer startDay;
    public Integer endDay;
    public Integer startMinute;
    public Integer endMinute;

    /**
     * Copies rowId and every time field one by one. GcalContract$InstanceEvent reads these same
     * fields in its constructor, so keep the two in step when adding one.
     */
    @Override
    public GcalContract$Instance clone() {
        final GcalContract$Instance clone = new GcalContract$Instance();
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
