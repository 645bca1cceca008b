/*
 * Converts a cancelled instance of a recurring event between the API model EventInstance and the
 * provider row this class extends. readFrom copies the instance's IDs, start and audit fields into
 * the row, splitting the start into zone, epoch millis, Julian day, minute of day and zone offset.
 * writeTo rebuilds the start from the stored zone, day and minute, and sends back only IDs and
 * start. A null minute of day is the shared marker for an all-day start: applyStart sets it for
 * date-only values, and buildDateTime reads it to choose a date over a datetime.
 */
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
	 * Fills exactly one of date and datetime, chosen by startMinute: null gives a date-only value
	 * for an all-day start and any number gives a datetime. Both come from the same formatDateTime
	 * call on the stored day and minute in the given zone.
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
		// The start is rebuilt only from the stored zone, day and minute; recurringBegin and the
		// stored offset are not read.
		TzDateTime dateTime = new TzDateTime();
		return buildDateTime(this.recurringTimezone, this.recurringBeginDay, this.recurringBeginMinute, dateTime);
	}

	/**
	 * A null begin clears every begin field. A datetime takes precedence over a date. A date-only
	 * value leaves endMinute null, marking all-day, which is the same rule buildDateTime reads
	 * back.
	 */
	private void applyStart(DateTimeValue begin) throws ParseException {
		if (begin == null) {
			this.recurringTimezone = null;
			this.recurringBeginOffset = null;
			this.recurringBegin = null;
			this.recurringBeginDay = null;
			this.recurringBeginMinute = null;
		} else {
			this.recurringTimezone = begin.timezone;
			if (!TextUtils.isEmpty(begin.datetime)) {
				TzDateTime dateTime = parseDateTime(begin);
				long millis = dateTime.getMillis(false);
				// endDay is the Julian day in the event's own offset. endMinute counts minutes
				// from local midnight, so 14:30 gives 14*60+30 = 870.
				this.recurringBeginDay = TzDateTime.getJulianDayWithOffset(millis, dateTime.utcOffset);
				this.recurringBegin = millis;
				this.recurringBeginMinute = (dateTime.hour * 60) + dateTime.minute;
			} else if (!TextUtils.isEmpty(begin.date)) {
				TzDateTime dateTime = parseDateTime(begin);
				long millis = dateTime.getMillis(false);
				// Day and millis are still stored for a date-only start; only the minute is left
				// null.
				this.recurringBeginDay = TzDateTime.getJulianDayWithOffset(millis, dateTime.utcOffset);
				this.recurringBegin = millis;
				this.recurringBeginMinute = null;
			}
			// The offset is the zone's offset from UTC at the begin instant in milliseconds, so
			// daylight saving is included; for example, Asia/Tokyo gives 32400000. When begin has
			// a zone but neither datetime nor date, both branches above are skipped and this reads
			// the recurringBegin left from before.
			this.recurringBeginOffset = TimeZone.getTimeZone(begin.timezone).getOffset(this.recurringBegin);
		}
	}

	/**
	 * A null person clears all four creator fields, so no creator from an earlier read survives.
	 */
	private void applyCreator(Person creator) {
		if(creator == null) {
			this.syncCreatorAccount = null;
			this.syncCreatorName = null;
			this.syncCreatorAvatar = null;
			this.syncCreatorAuthnId = null;
		} else {
			this.syncCreatorAccount = creator.account;
			this.syncCreatorName = creator.name;
			this.syncCreatorAvatar = creator.avatar;
			this.syncCreatorAuthnId = creator.authnId;
		}
	}

	/**
	 * Same rule as applyCreator, applied to the last-modifier fields.
	 */
	private void applyLastModifier(Person lastModifier) {
		if(lastModifier == null) {
			this.syncLastModifierAccount = null;
			this.syncLastModifierName = null;
			this.syncLastModifierAvatar = null;
			this.syncLastModifierAuthnId = null;
		} else {
			this.syncLastModifierAccount = lastModifier.account;
			this.syncLastModifierName = lastModifier.name;
			this.syncLastModifierAvatar = lastModifier.avatar;
			this.syncLastModifierAuthnId = lastModifier.authnId;
		}
	}

	/**
	 * Returns null for null input. A datetime is checked before a date, as applyStart reads them,
	 * and a value with neither throws IllegalArgumentException. An unrecognised zone ID becomes
	 * GMT, as TimeZone.getTimeZone does.
	 */
	public static TzDateTime parseDateTime(DateTimeValue value) throws ParseException {
		if(value == null) {
			return null;
		}
		TimeZone timezone = TimeZone.getTimeZone(value.timezone);
		TzDateTime dateTime = new TzDateTime(timezone.getID());
		if(!TextUtils.isEmpty(value.datetime)) {
			dateTime.setMillis(DateTimeUtils.parseDate(value.datetime, true, false, timezone));
		} else if(!TextUtils.isEmpty(value.date)) {
			dateTime.setMillis(DateTimeUtils.parseDate(value.date, false, false, timezone));
		} else {
			throw new IllegalArgumentException("Invalid datetime");
		}
		return dateTime;
	}

	@Override
	public SyncCancelledEvent clone() {
		// Builds the copy field by field on a new instance rather than through Object.clone, so
		// any inherited field not listed here keeps its default in the copy.
		SyncCancelledEvent cancelledEvent = new SyncCancelledEvent();
		cancelledEvent.calendarId = calendarId;
		cancelledEvent.eventId = eventId;
		cancelledEvent.recurringTimezone = recurringTimezone;
		cancelledEvent.recurringBeginOffset = recurringBeginOffset;
		cancelledEvent.recurringBegin = recurringBegin;
		cancelledEvent.recurringBeginDay = recurringBeginDay;
		cancelledEvent.recurringBeginMinute = recurringBeginMinute;
		cancelledEvent.syncAccount = syncAccount;
		cancelledEvent.syncId = syncId;
		cancelledEvent.syncCreated = syncCreated;
		cancelledEvent.syncCreatorAccount = syncCreatorAccount;
		cancelledEvent.syncCreatorName = syncCreatorName;
		cancelledEvent.syncCreatorAvatar = syncCreatorAvatar;
		cancelledEvent.syncCreatorAuthnId = syncCreatorAuthnId;
		cancelledEvent.syncLastModified = syncLastModified;
		cancelledEvent.syncLastModifierAccount = syncLastModifierAccount;
		cancelledEvent.syncLastModifierName = syncLastModifierName;
		cancelledEvent.syncLastModifierAvatar = syncLastModifierAvatar;
		cancelledEvent.syncLastModifierAuthnId = syncLastModifierAuthnId;
		cancelledEvent.syncDirty = syncDirty;
		cancelledEvent.syncFailure = syncFailure;
		cancelledEvent.syncCalendarId = syncCalendarId;
		cancelledEvent.syncEventId = syncEventId;
		cancelledEvent.syncLastStatus = syncLastStatus;
		return cancelledEvent;
	}

	/**
	 * イベントインスタンスへ書き込む
	 * @param event イベントインスタンス
	 * @return 引数のイベントインスタンスを返します
	 */
	public EventInstance writeTo(EventInstance event) {

		// id等
		event.id = syncId;
		event.recurringEventId = syncEventId;
		// Created, creator, lastModified and lastModifier are cleared on the event below even
		// though this row holds them, so the returned event carries only IDs and start.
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
		this.syncId = event.id;
		this.syncEventId = event.recurringEventId;
		// If applyStart throws ParseException, syncId and syncEventId are already replaced, while
		// the created, creator and last-modifier fields keep their old values.
		this.applyStart(event.begin);
		this.syncCreated = event.created;
		this.applyCreator(event.creator);
		this.syncLastModified = event.lastModified;
		this.applyLastModifier(event.lastModifier);
		return this;
	}
}
