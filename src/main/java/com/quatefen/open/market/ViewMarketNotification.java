/*
 * Holds one market notification for display. It is filled from a stored notification row: a JSON
 * payload carries the text, images, provider and optional link action, and the row's own columns
 * carry ids, status, dates and sync keys. The object can be built from that row with
 * fromNotification, copied with clone, and written to and read back from a Parcel. The
 * AbstractViewValue hooks turn it into a content string and a log string. ViewAction is the nested
 * link action, parcelled inside the outer value.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.agenda.R;
import com.quatefen.open.MainFragment;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import calendar.model.ReminderState;
import app.util.BuildConfigReader;
import app.util.ParcelUtils;
import json.JsonConverter;
import types2.LinkType;

/**
 * Jorteマーケットの通知を表現する値
 */
public class ViewMarketNotification extends AbstractViewValue implements Cloneable {

	/**
	 * Link action of a notification: a link type plus its value string, parcelled as the type's
	 * value() string followed by the value.
	 */
	public static class ViewAction extends AbstractViewValue implements Cloneable {

		public LinkType type;

		public String value;

		@Override
		protected StringBuilder buildContent() {
			StringBuilder builder = new StringBuilder();
			builder
				.append(nullToEmpty(this.type.toString()))
				.append(nullToEmpty(this.value));
			return builder;
		}

		@Override
		protected String toLogString() {
			String log = "";
			log += "type=" + this.type.toString();
			log += "value=" + this.value;
			return log;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// A null type is written as a null string and read back through LinkType.valueOfSelf,
			// so this write order must match the private constructor.
			ParcelUtils.writeString(dest, this.type == null ? null : this.type.value());
			ParcelUtils.writeString(dest, this.value);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public ViewAction() {
		}

		private ViewAction(Parcel in) {
			this.type = LinkType.valueOfSelf(ParcelUtils.readString(in));
			this.value = ParcelUtils.readString(in);
		}

		public static final Parcelable.Creator<ViewAction> CREATOR = new Parcelable.Creator<ViewAction>() {
			@Override
			public ViewAction createFromParcel(Parcel in) {
				return new ViewAction(in);
			}

			@Override
			public ViewAction[] newArray(int size) {
				return new ViewAction[size];
			}
		};
	};

	public Long id;

	public Long calendarId;

	public String cid;

	/**
	 * Parsed with ReminderState.valueOfSelf, both from the row's status in fromNotification and
	 * from the parcel.
	 */
	public ReminderState status;

	public Long releaseDate;

	public Long endDate;

	/**
	 * Set by fromNotification only when the JSON payload has an action, or read back from a
	 * parcel.
	 */
	public ViewAction action;

	public String caption;

	public String message;

	public Integer notificationLocation;

	public String iconUrl;

	public String bannerUrl;

	public String providerIcon;

	public String providerId;

	public String providerName;

	public Long updated;

	public String syncId;

	public String syncCalendarId;

	@Override
	protected StringBuilder buildContent() {
		// The fields are joined with no separators, and strings pass through nullToEmpty. The
		// nested action adds its own content string, or nothing when it is absent.
		StringBuilder builder = new StringBuilder();
		
		// Requires status to be set. fromNotification leaves action null when the JSON
		// has no action.
		builder
			.append(toLongString(this.id))
			.append(toLongString(this.calendarId))
			.append(nullToEmpty(this.cid))
			.append(nullToEmpty(this.status.toString()))
			.append(toLongString(this.releaseDate))
			.append(toLongString(this.endDate))
			.append(this.action == null ? "" : nullToEmpty(this.action.buildContent().toString()))
			.append(nullToEmpty(this.caption))
			.append(nullToEmpty(this.syncId))
			.append(nullToEmpty(this.message))
			.append(toIntegerString(this.notificationLocation))
			.append(nullToEmpty(this.iconUrl))
			.append(nullToEmpty(this.bannerUrl))
			.append(nullToEmpty(this.providerIcon))
			.append(nullToEmpty(this.providerId))
			.append(nullToEmpty(this.providerName))
			.append(toLongString(this.updated))
			.append(nullToEmpty(this.syncId))
			.append(nullToEmpty(this.syncCalendarId));
		return builder;
	}

	@Override
	protected String toLogString() {
		String log = "";
		log += "id=" + this.id;
		log += "calendarId=" + this.calendarId;
		log += "cid=" + this.cid;
		// As in buildContent, status must not be null here.
		log += "status=" + this.status.toString();
		log += "releaseDate=" + this.releaseDate;
		log += "endDate=" + this.endDate;
		// An absent action is logged as the text null.
		log += "action=" + (this.action == null ? null : this.action.toLogString());
		log += "caption=" + this.caption;
		log += "message=" + this.message;
		log += "notificationLocation=" + this.notificationLocation;
		log += "iconUrl=" + this.iconUrl;
		log += "bannerUrl=" + this.bannerUrl;
		log += "providerIcon=" + this.providerIcon;
		log += "providerId=" + this.providerId;
		log += "providerName=" + this.providerName;
		log += "_updated=" + this.updated;
		log += "_syncId=" + this.syncId;
		log += "_syncCalendarId=" + this.syncCalendarId;
		return log;
	}

	@Override
	public ViewMarketNotification clone() {
		// Copies field by field, but the clone shares the same ViewAction object, so a change to
		// action.type or action.value through either copy shows in both.
		ViewMarketNotification n = new ViewMarketNotification();

		n.id = this.id;
		n.calendarId = this.calendarId;
		n.cid = this.cid;
		n.status = this.status;
		n.releaseDate = this.releaseDate;
		n.endDate = this.endDate;
		n.action = this.action;
		n.caption = this.caption;
		n.message = this.message;
		n.notificationLocation = this.notificationLocation;
		n.iconUrl = this.iconUrl;
		n.bannerUrl = this.bannerUrl;
		n.providerIcon = this.providerIcon;
		n.providerId = this.providerId;
		n.providerName = this.providerName;
		n.updated = this.updated;
		n.syncId = this.syncId;
		n.syncCalendarId = this.syncCalendarId;
		return n;
	}

	/**
	 * タイトルを取得する
	 * @return タイトル
	 */
	public String getTitle(final Context context) {
		// Example: with cid A1 and provider name Foo, the title is the cid label and " : A1 ",
		// followed by the offer label and " : Foo". With an empty cid only the provider part
		// appears. An empty provider name leaves that part ending in " : ".
		String title = "";
		if (!TextUtils.isEmpty(this.cid)) {
			// タイトル : [CID] [プロバイダ名]
			final StringBuilder cid = new StringBuilder();
			cid.append(context.getString(R.string.cid));
			cid.append(" : ");
			cid.append(TextUtils.isEmpty(this.cid) ? "" : this.cid);
			title += cid.toString() + " ";
		}
		final StringBuilder provider = new StringBuilder();
		provider.append(context.getString(R.string.offer));
		provider.append(" : ");
		provider.append(TextUtils.isEmpty(this.providerName) ? "" : this.providerName);
		title += provider.toString();
		return title;
	}

	/**
	 * Notificationから変換
	 * @param n Notification
	 */
	public void fromNotification(QuatefenContract.Notification n) {
		// A null row leaves every field unchanged. A JSON parse failure is logged only in debug
		// builds and, like a null result, returns before any field is set, so no field is written
		// from a row whose payload could not be read.
		JsonConverter converter = new JsonConverter();
		NotificationValue value = null;
		if (n != null) {
			try {
				value = converter.fromJson(n.value, NotificationValue.class);
			} catch (Exception e) {
				if (BuildConfigReader.DEBUG) {
					Log.e(MainFragment.class.getSimpleName(), "Notification JSON Deserialization Failed", e);
				}
			}
			if (value == null) return;

			// Notification columns carry other fields. rowId holds the id, id the calendar ID, eventId the
			// content, endTime holds updated, iconName the sync
			// ID, soundUri the sync calendar ID, title the status, notifyTime the release date and
			// startTime the end date.
			this.id = n.rowId;
			this.calendarId = n.calendarId;
			this.updated = n.updated;
			this.syncId = n.syncId;
			this.syncCalendarId = n.syncCalendarId;
			this.status = ReminderState.valueOfSelf(n.status);
			this.releaseDate = n.releaseDate;
			this.endDate = n.endDate;

			// With no action in the payload, action keeps whatever value it had before this call
			// instead of being cleared.
			if(value.action != null) {
				this.action = new ViewAction();
				this.action.type = LinkType.valueOfSelf(value.action.type);
				this.action.value = value.action.value;
			}

			this.caption = value.caption;
			this.message = value.message;
			this.notificationLocation = value.notificationLocation;
			this.iconUrl = value.iconUrl;
			this.bannerUrl = value.bannerUrl;
			this.providerIcon = value.providerIcon;
			this.providerId = value.providerId;
			this.providerName = value.providerName;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor field for field. Status is written as its
		// value() string, or null.
		ParcelUtils.writeLongObject(dest, this.id);
		ParcelUtils.writeLongObject(dest, this.calendarId);
		ParcelUtils.writeString(dest, this.cid);
		ParcelUtils.writeString(dest, this.status == null ? null : this.status.value());
		ParcelUtils.writeLongObject(dest, this.releaseDate);
		ParcelUtils.writeLongObject(dest, this.endDate);
		ParcelUtils.writeParcelableDefault(dest, this.action);
		ParcelUtils.writeString(dest, this.caption);
		ParcelUtils.writeString(dest, this.message);
		ParcelUtils.writeIntegerObject(dest, this.notificationLocation);
		ParcelUtils.writeString(dest, this.iconUrl);
		ParcelUtils.writeString(dest, this.bannerUrl);
		ParcelUtils.writeString(dest, this.providerIcon);
		ParcelUtils.writeString(dest, this.providerId);
		ParcelUtils.writeString(dest, this.providerName);
		ParcelUtils.writeLongObject(dest, this.updated);
		ParcelUtils.writeString(dest, this.syncId);
		ParcelUtils.writeString(dest, this.syncCalendarId);
	}

	public ViewMarketNotification() {
	
	}

	private ViewMarketNotification(Parcel in) {
		this.id = ParcelUtils.readLongObject(in);
		this.calendarId = ParcelUtils.readLongObject(in);
		this.cid = ParcelUtils.readString(in);
		// Status is rebuilt from its string with ReminderState.valueOfSelf, mirroring
		// writeToParcel.
		this.status = ReminderState.valueOfSelf(ParcelUtils.readString(in));
		this.releaseDate = ParcelUtils.readLongObject(in);
		this.endDate = ParcelUtils.readLongObject(in);
		// ViewAction's class loader is passed so the nested action can be recreated through its
		// own CREATOR.
		this.action = (ViewAction) ParcelUtils.readParcelable(in, ViewAction.class.getClassLoader());
		this.caption = ParcelUtils.readString(in);
		this.message = ParcelUtils.readString(in);
		this.notificationLocation = ParcelUtils.readIntegerObject(in);
		this.iconUrl = ParcelUtils.readString(in);
		this.bannerUrl = ParcelUtils.readString(in);
		this.providerIcon = ParcelUtils.readString(in);
		this.providerId = ParcelUtils.readString(in);
		this.providerName = ParcelUtils.readString(in);
		this.updated = ParcelUtils.readLongObject(in);
		this.syncId = ParcelUtils.readString(in);
		this.syncCalendarId = ParcelUtils.readString(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Lets Android rebuild single instances and arrays of this type from a Parcel, using the
	 * private constructor.
	 */
	public static final Parcelable.Creator<ViewMarketNotification> CREATOR = new Parcelable.Creator<ViewMarketNotification>() {
		@Override
		public ViewMarketNotification createFromParcel(Parcel in) {
			return new ViewMarketNotification(in);
		}

		@Override
		public ViewMarketNotification[] newArray(int size) {
			return new ViewMarketNotification[size];
		}
	};
}
