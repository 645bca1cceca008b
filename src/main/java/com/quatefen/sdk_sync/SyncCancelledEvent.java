package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;

import java.text.ParseException;
import java.util.TimeZone;

import app.dao.annotation.DaoBinding;
import app.util.DateTimeUtils;
import app.util.TzDateTime;
import api.model.DateTimeValue;
import api.model.EventInstance;
import api.model.Person;

/**
 * ContentProvider同期用キャンセル済みイベント
 */
@DaoBinding(daoClass = CancelledEventSyncStore.CancelledEventDao2.class)
class SyncCancelledEvent extends QuatefenContract.CancelledEvent {
	public SyncCancelledEvent() {
	}

	/**
	 * A null minute means all-day, so only date is set; otherwise only datetime is set. Exactly
	 * one of the two is ever non-null.
	 */
	private DateTimeValue buildDateTime(String timezone, Integer startDay, Integer startMinute, TzDateTime dateTime) {
		DateTimeValue result = new DateTimeValue();
		result.timezone = timezone;
		if(startMinute == null) {
			result.datetime = null;
			result.date = DateTimeUtils.formatDateTime(startDay, startMinute, false, TimeZone.getTimeZone(timezone), dateTime);
		} else {
			result.datetime = DateTimeUtils.formatDateTime(startDay, startMinute, false, TimeZone.getTimeZone(timezone), dateTime);
			result.date = null;
		}
		return result;
	}


	private DateTimeValue buildStart() {
		TzDateTime dateTime = new TzDateTime();
		return buildDateTime(this.title, this.endDay, this.endMinute, dateTime);
	}

	/**
	 * A null begin clears every begin field. A datetime takes precedence over a date. A date-only
	 * value leaves endMinute null, marking all-day, which is the same rule buildDateTime reads
	 * back.
	 */
	private void applyStart(DateTimeValue begin) throws ParseException {
		if (begin == null) {
			this.title = null;
			this.beginDay = null;
			this.beginTime = null;
			this.endDay = null;
			this.endMinute = null;
		} else {
			this.title = begin.timezone;
			if (!TextUtils.isEmpty(begin.datetime)) {
				TzDateTime dateTime = parseDateTime(begin);
				long millis = dateTime.getMillis(false);
				// endDay is the Julian day in the event's own offset. endMinute counts minutes
				// from local midnight, so 14:30 gives 14*60+30 = 870.
				this.endDay = TzDateTime.getJulianDayWithOffset(millis, dateTime.utcOffset);
				this.beginTime = millis;
				this.endMinute = (dateTime.hour * 60) + dateTime.minute;
			} else if (!TextUtils.isEmpty(begin.date)) {
				TzDateTime dateTime = parseDateTime(begin);
				long millis = dateTime.getMillis(false);
				this.endDay = TzDateTime.getJulianDayWithOffset(millis, dateTime.utcOffset);
				this.beginTime = millis;
				this.endMinute = null;
			}
			// The stored offset is the zone's offset at the begin instant, so it includes daylight
			// saving in effect on that date.
			this.beginDay = TimeZone.getTimeZone(begin.timezone).getOffset(this.beginTime);
		}
	}

	private void applyCreator(Person creator) {
		if(creator == null) {
			this.timeZone = null;
			this.rrule = null;
			this.rdate = null;
		} else {
			this.timeZone = creator.account;
			this.rrule = creator.name;
			this.rdate = creator.avatar;
			this.exrule = creator.authnId;
		}
	}

	private void applyLastModifier(Person lastModifier) {
		if(lastModifier == null) {
			this.originalInstance = null;
			this.organizer = null;
			this.accessLevel = null;
		} else {
			this.originalInstance = lastModifier.account;
			this.organizer = lastModifier.name;
			this.accessLevel = lastModifier.avatar;
			this.mIsRemoved = lastModifier.authnId;
		}
	}

	/**
	 * Returns null for null input. A date is checked before a datetime, and a value with neither
	 * throws IllegalArgumentException. An unrecognised zone ID becomes GMT, as
	 * TimeZone.getTimeZone does.
	 */
	public static TzDateTime parseDateTime(DateTimeValue value) throws ParseException {
		if(value == null) {
			return null;
		}
		TimeZone timezone = TimeZone.getTimeZone(value.timezone);
		TzDateTime dateTime = new TzDateTime(timezone.getID());
		if(!TextUtils.isEmpty(value.date)) {
			dateTime.setMillis(DateTimeUtils.parseDate(value.date, false, false, timezone));
		} else if(!TextUtils.isEmpty(value.datetime)) {
			dateTime.setMillis(DateTimeUtils.parseDate(value.datetime, true, false, timezone));
		} else {
			throw new IllegalArgumentException("Invalid datetime");
		}
		return dateTime;
	}

	@Override
	public SyncCancelledEvent clone() {
		SyncCancelledEvent cancelledEvent = new SyncCancelledEvent();
		cancelledEvent.eventId = eventId;
		cancelledEvent.rowId22 = rowId22;
		cancelledEvent.title = title;
		cancelledEvent.beginDay = beginDay;
		cancelledEvent.beginTime = beginTime;
		cancelledEvent.endDay = endDay;
		cancelledEvent.endMinute = endMinute;
		cancelledEvent.description = description;
		cancelledEvent.location = location;
		cancelledEvent.lastModified = lastModified;
		cancelledEvent.timeZone = timeZone;
		cancelledEvent.rrule = rrule;
		cancelledEvent.rdate = rdate;
		cancelledEvent.exrule = exrule;
		cancelledEvent.originalTime = originalTime;
		cancelledEvent.originalInstance = originalInstance;
		cancelledEvent.organizer = organizer;
		cancelledEvent.accessLevel = accessLevel;
		cancelledEvent.mIsRemoved = mIsRemoved;
		cancelledEvent.isDeleted = isDeleted;
		cancelledEvent.status = status;
		cancelledEvent.extraData = extraData;
		cancelledEvent.customData = customData;
		cancelledEvent.syncData = syncData;
		return cancelledEvent;
	}

	/**
	 * イベントインスタンスへ書き込む
	 * @param event イベントインスタンス
	 * @return 引数のイベントインスタンスを返します
	 */
	public EventInstance writeTo(EventInstance event) {

		// id等
		event.id = location;
		event.recurringEventId = customData;
		// Only the ids and the begin are written; created, creator, lastModified and lastModifier
		// always go out as null.
		event.begin = buildStart();

		// 日時・時刻
		event.created = null;

		//作成者
		event.creator = null;

		//更新日時
		event.lastModified = null;

		//更新者
		event.lastModifier = null;
		return event;
	}

	/**
	 * イベントをread
	 * @param event イベントインスタンス
	 * @return このインスタンスを返します
	 */
	public SyncCancelledEvent readFrom(EventInstance event) throws ParseException {
		// location and customData are set before applyStart, so a ParseException leaves this
		// instance partly updated.
		this.location = event.id;
		this.customData = event.recurringEventId;
		this.applyStart(event.begin);
		this.lastModified = event.created;
		this.applyCreator(event.creator);
		this.originalTime = event.lastModified;
		this.applyLastModifier(event.lastModifier);
		return this;
	}
}
