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
        this.releaseTimezone = timeZone.getID();
        this.releaseTime = Long.valueOf(DateTimeUtils.parseDate(time.isoDate, true, false, timeZone));
        this.releaseTimezoneOffset = timeZone.getOffset(this.releaseTime);
    }

    /**
     * A null time clears all three end fields together, so a stale end zone or offset is never
     * left behind.
     */
    private void setEndTime(NotificationValue.Time time) throws ParseException {
        if (time == null) {
            this.endTimezone = null;
            this.endTimezoneOffset = null;
            this.endTime = null;
            return;
        }
        final TimeZone timeZone = AuthManager.getInstance().getTimeZone(time.timezone, time.timezoneOffset == null ? null : time.timezoneOffset * 60000);
        this.endTimezone = timeZone.getID();
        this.endTime = Long.valueOf(DateTimeUtils.parseDate(time.isoDate, true, false, timeZone));
        this.endTimezoneOffset = timeZone.getOffset(this.endTime);
    }

    /**
     * remoteId is always reset, so an entity built here carries no remote identity. A null
     * releaseDate fails in setReleaseTime. A ParseException from either date propagates and leaves
     * the builder partly filled.
     */
    public NotificationBuilder fromValue(NotificationValue value, JsonConverter converter) throws ParseException {
        this.remoteId = null;
        this.eventId = converter.toEventId(value);
        setReleaseTime(value.releaseDate);
        setEndTime(value.endDate);
        this.notificationId = value.notificationId;
        this.calendarId = value.calendarId;
        this.version = value.version;
        return this;
    }
}
