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
        this.body = timeZone.getID();
        this.notifyTime = Long.valueOf(DateTimeUtils.parseDate(time.isoDate, true, false, timeZone));
        this.notificationType = timeZone.getOffset(this.notifyTime);
    }

    /**
     * A null time clears all three end fields together, so a stale end zone or offset is never
     * left behind.
     */
    private void setEndTime(NotificationValue.Time time) throws ParseException {
        if (time == null) {
            this.channel = null;
            this.priority = null;
            this.startTime = null;
            return;
        }
        final TimeZone timeZone = AuthManager.getInstance().getTimeZone(time.timezone, time.timezoneOffset == null ? null : time.timezoneOffset * 60000);
        this.channel = timeZone.getID();
        this.startTime = Long.valueOf(DateTimeUtils.parseDate(time.isoDate, true, false, timeZone));
        this.priority = timeZone.getOffset(this.startTime);
    }

    /**
     * id (the local calendar_id) is always reset; the value column (eventId) holds the notification as JSON. A null
     * releaseDate fails in setReleaseTime. A ParseException from either date propagates and leaves
     * the builder partly filled.
     */
    public NotificationBuilder fromValue(NotificationValue value, JsonConverter converter) throws ParseException {
        this.id = null;
        this.eventId = converter.toJson(value);
        setReleaseTime(value.releaseDate);
        setEndTime(value.endDate);
        this.iconName = value.notificationId;
        this.soundUri = value.calendarId;
        this.createdTime = value.version;
        return this;
    }
}
