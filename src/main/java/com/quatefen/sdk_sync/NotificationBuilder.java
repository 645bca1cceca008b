package com.quatefen.sdk_sync;

import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_db.QuatefenContract;

import java.text.ParseException;
import java.util.TimeZone;

import app.util.AuthManager;
import app.util.DateTimeUtils;
import json.JsonConverter;

/**
 * Builds a Notification entity from a NotificationValue.
 */
class NotificationBuilder extends QuatefenContract.Notification {
    /**
     * time must be non-null, unlike setEndTime. The offset is taken at the parsed instant, so it
     * includes any daylight saving in effect then, in milliseconds.
     */
    private void setReleaseTime(NotificationValue.Time time) throws ParseException {
        TimeZone timeZone;
        timeZone = AuthManager.getInstance().getTimeZone(time.timezone, time.timezoneOffset == null ? null : time.timezoneOffset * 60000);
        this.releaseDateTimezone = timeZone.getID();
        this.releaseDate = Long.valueOf(DateTimeUtils.parseDate(time.isoDate, true, false, timeZone));
        this.releaseDateOffset = timeZone.getOffset(this.releaseDate);
    }

    /**
     * A null time clears all three end fields together, so a stale end zone or offset is never
     * left behind.
     */
    private void setEndTime(NotificationValue.Time time) throws ParseException {
        if (time == null) {
            this.endDateTimezone = null;
            this.endDateOffset = null;
            this.endDate = null;
            return;
        }
        final TimeZone timeZone = AuthManager.getInstance().getTimeZone(time.timezone, time.timezoneOffset == null ? null : time.timezoneOffset * 60000);
        this.endDateTimezone = timeZone.getID();
        this.endDate = Long.valueOf(DateTimeUtils.parseDate(time.isoDate, true, false, timeZone));
        this.endDateOffset = timeZone.getOffset(this.endDate);
    }

    /**
     * id (the local calendar_id) is always reset; the value column (eventId) holds the notification as JSON. A null
     * releaseDate fails in setReleaseTime. A ParseException from either date propagates and leaves
     * the builder partly filled.
     */
    public NotificationBuilder fromValue(NotificationValue value, JsonConverter converter) throws ParseException {
        this.calendarId = null;
        this.value = converter.toJson(value);
        setReleaseTime(value.releaseDate);
        setEndTime(value.endDate);
        this.syncId = value.notificationId;
        this.syncCalendarId = value.calendarId;
        this.syncVersion = value.version;
        return this;
    }
}
