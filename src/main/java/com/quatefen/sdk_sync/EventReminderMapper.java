/*
 * Copies a reminder's method and minutes from the API reminder model into the inherited database
 * entity and back out again. The annotation names the reminder sync dao as this class's dao.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_db.QuatefenContract;

import api.model.Reminder;
import app.dao.annotation.DaoBinding;

/**
 * EventReminder mapper.
 */
@DaoBinding(daoClass= SyncEventAccessor.ReminderSyncDao.class)
class EventReminderMapper extends QuatefenContract.EventReminder {
    public EventReminderMapper copyFrom(Reminder source) {
        this.method = source.method;
        this.minutes = source.minutes;
        return this;
    }
    /**
     * Overwrites only method and minutes on dest and returns that same object.
     */
    public Reminder copyTo(Reminder dest) {
        dest.method = method;
        dest.minutes = minutes;
        return dest;
    }
}
