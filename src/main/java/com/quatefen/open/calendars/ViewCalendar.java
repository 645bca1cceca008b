/*
 * Holds one calendar's details for the view layer. It can be filled from a Google calendar row, a
 * local Quatefen calendar row or a remote Calendar2, and toQuatefenCalendar writes it back as a
 * Quatefen row. Static helpers answer existence checks through two 64-entry LRU caches, resolve
 * provider and theme data from a type plus extension JSON, and build display names with a source
 * suffix. The deprecated factories share one 100-entry cache keyed by CalendarId.toKeyString(), so
 * callers can receive the same instance. Instances can be cloned and sent through a Parcel, and
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quatefen.open.calendars;

import android.content.Context;
import android.database.CursorWrapper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.LruCache;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import agreement.DefaultCalendarHelper;
import app.calendar.query.CalendarQuery;
import app.dao.provider.DaoManager;
import access.permission.AccessRole;
import calendarsync.CalendarEventUtils;
import app.util.ParcelUtils;
import app.util.StringUtils;

import db.CalendarStoreType;
import db.CalendarSystem;
import db.CalendarType;
import db.EntryType;
import db.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

import api.model.Calendar2;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * カレンダーの詳細情報を保持するView用クラス
 */
public class ViewCalendar extends AbstractViewValue implements Cloneable {
	/**
	 * Row id of the local or Google calendar this was copied from; copyFromRemote sets it to null
	 * because a remote calendar has no local row yet.
	 */
	public Long calendarId;
	public String name;
	/**
	 * For Google calendars this holds the row's account type, not a description.
	 */
	public String summary;
	public String beginTimezone;
	public String calendarScale;
	/**
	 * Parsed from the row's JSON string in copyFromQuatefen and serialized back to JSON in
	 * toQuatefenCalendar.
	 */
	public ArrayList<String> eventTags;
	public String type;
	/**
	 * Raw extension JSON; quatefenExtension is parsed from it only when type is the
	 * QUATEFEN_CALENDARS store type.
	 */
	public String extension;
	public ViewQuatefenCalendarExt quatefenExtension;
	/**
	 * Taken from the row's syncId, or from the remote calendar's id in copyFromRemote.
	 */
	public String syncId;
	/** Account the calendar is synced under (its _sync_account); null for remote and Google calendars. */
	public String accountName;
	public String cid;
	public String productId;
	/**
	 * For Google calendars this is filled from the row's account name.
	 */
	public String ownerAccount;
	public String ownerName;
	public String ownerAvatar;
	public String ownerAuthnId;
	public String permission;
	/**
	 * copyFromQuatefen and copyFromRemote turn a null source value into false for this flag and
	 * the five after it, so after those copies they are never null.
	 */
	public Boolean isMain;
	public Boolean isOpen;
	public Boolean isMine;
	public Boolean isShared;
	public Boolean invited;
	public Boolean subscribing;
	/**
	 * Unlike the flags above, the can* permissions keep null, so null, false and true are three
	 * distinct states.
	 */
	public Boolean canModify;
	public Boolean canDelete;
	public Boolean canManageAcl;
	@Deprecated
	public Boolean canCreateEvents;
	public Long created;
	public String creatorAccount;
	public String creatorName;
	public String creatorAvatar;
	public String creatorAuthnId;
	public Long lastModified;
	public String lastModifierAccount;
	public String lastModifierName;
	public String lastModifierAvatar;
	public String lastModifierAuthnId;
	public Long referred;
	/**
	 * Set only by copyFromGoogle, clone and the Parcel constructor; the Quatefen and remote copies
	 * leave it unchanged.
	 */
	public Integer calendarColor;

	/**
	 * Cached result of lookupProvider for type and extension; it is not copied by clone or
	 * parceled, so each new instance resolves it again on first use.
	 */
	private EntryType provider;
	/**
	 * Resolved once on first call; changing type or extension afterwards does not recompute it.
	 * When lookupProvider returns null nothing is cached, so every call looks it up again.
	 */
	public EntryType getProvider() {
		if(this.provider == null){
			// The second check inside the lock stops a thread that waited here from resolving the
			// provider a second time.
			synchronized (this) {
				if(this.provider == null){
					this.provider = lookupProvider(type, extension);
				}
			}
		}
		return this.provider;
	}

	/**
	 * Subscription-existence results keyed by calendar id; false is cached as well as true, and
	 * only LRU eviction removes an entry, since clearCache does not touch this cache.
	 */
	private static final LruCache<String, Boolean> existsCache = new LruCache<>(64);
	/**
	 * Same as existsCache but keyed by sync id and filled by hasCalendarByKey, so the two lookups
	 * never share entries.
	 */
	private static final LruCache<String, Boolean> existsByKeyCache = new LruCache<>(64);

	/**
	 * 与えられたカレンダーIDにカレンダーが存在するかどうかを返す。
	 * @param context
	 * @param type カレンダータイプ
	 * @param calendarId カレンダーID
	 * @return 存在する場合はtrue
	 */
	public static boolean hasCalendarById(Context context, String type, String calendarId) {
		// An empty or null id returns false without reaching the type check or any cache.
		if(TextUtils.isEmpty(calendarId)){
			return false;
		}
		CalendarType calendarType = CalendarType.valueOfSelf(type);
		// Types that are unknown or not Quatefen always return false and never touch the cache.
		if(calendarType != null && calendarType.isQuatefen()) {
			// Unlocked fast path; LruCache synchronizes its own get and put, so this read is
			// consistent on its own.
			Boolean exists = existsCache.get(calendarId);
			if(exists != null){
				return exists;
			}
			// Locking the cache makes concurrent misses for any id wait, so one query runs at a
			// time and the re-read below picks up a result stored while this thread waited.
			synchronized (existsCache) {
				exists = existsCache.get(calendarId);
				if(exists != null){
					return exists;
				}
				CursorWrapper cursor = null;
				try {
					cursor = CalendarQuery.querySubscriptions(context, calendarId);
					// True as soon as the subscriptions query yields at least one row; a null
					// cursor counts as not found and is cached as false.
					exists = cursor != null && cursor.moveToNext();
					existsCache.put(calendarId, exists);
					return exists;
				} finally {
					if(cursor != null){
						cursor.close();
					}
				}
			}
		}
		return false;
	}

	/**
	 * 与えられたキーのカレンダーが存在するかどうかを返す。
	 * @param context
	 * @param type カレンダータイプ
	 * @param key カレンダーのキー
	 * @return 存在する場合はtrue
	 */
	public static boolean hasCalendarByKey(Context context, String type, String key) {
		// An empty or null key returns false immediately.
		if(TextUtils.isEmpty(key)){
			return false;
		}
		CalendarType calendarType = CalendarType.valueOfSelf(type);
		// As in hasCalendarById, only a known Quatefen type reaches the cache or the database.
		if(calendarType != null && calendarType.isQuatefen()) {
			Boolean exists = existsByKeyCache.get(key);
			if(exists != null){
				return exists;
			}
			synchronized (existsByKeyCache) {
				exists = existsByKeyCache.get(key);
				if(exists != null){
					return exists;
				}
				CursorWrapper cursor = null;
				try {
					// Existence here means the stray-calendars query by sync id finds at least one
					// row.
					cursor = CalendarQuery.queryStrayCalendarsBySyncId(context, key);
					exists = cursor != null && cursor.moveToNext();
					existsByKeyCache.put(key, exists);
					return exists;
				} finally {
					if(cursor != null){
						cursor.close();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Holds the ViewCalendar objects handed out by the deprecated factories; callers receive the
	 * cached object itself, so edits to it are seen by later lookups unless they clone first.
	 */
	@Deprecated
	private static final LruCache<String, ViewCalendar> calendarCache = new LruCache<String, ViewCalendar>(100);

	@Deprecated
	public static void clearCache(){
		synchronized (calendarCache) {
			calendarCache.evictAll();
		}
	}

	@Deprecated
	public static ViewCalendar fromCalendarId(Context context, CalendarId calendarId) {
		// A null id returns null; ids that are neither Google nor local also return null and are
		// not cached.
		if (calendarId == null) {
			return null;
		}
		String key = calendarId.toKeyString();
		ViewCalendar calendar = calendarCache.get(key);
		// A row that is not found is not cached, so the next call for the same id queries the
		// database again.
		if (calendar == null) {
			synchronized (calendarCache) {
				calendar = calendarCache.get(key);
				if (calendar == null) {
					if (calendarId.isGoogleCalendar()) {
						// The id's number is used as the Google row id.
						GcalContract.Calendar googleCalendar = DaoManager.getDao(GcalContract.Calendar.class).findById(context, calendarId.number);
						if (googleCalendar != null) {
							calendar = new ViewCalendar();
							calendar.copyFromGoogle(googleCalendar);
							calendarCache.put(key, calendar);
						}
					} else if (calendarId.isLocalCalendar()) {
						QuatefenContract.Calendar localCalendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId.number);
						if (localCalendar != null) {
							calendar = new ViewCalendar();
							calendar.copyFromQuatefen(localCalendar);
							calendarCache.put(key, calendar);
						}
					}
				}
			}
		}
		return calendar;
	}

	@Deprecated
	public static ViewCalendar fromIdParts(Context context, String calendarServiceCode, Long calendarDeviceId) {
		// Both parts are required; either one missing returns null without any lookup.
		if(TextUtils.isEmpty(calendarServiceCode) || calendarDeviceId == null){
			return null;
		}
		return fromCalendarId(context, new CalendarId(calendarServiceCode, calendarDeviceId));
	}

	@Deprecated
	public static ViewCalendar fromGoogleCalendar(GcalContract.Calendar googleCalendar) {
		if(googleCalendar == null){
			return null;
		}
		String key = new CalendarId(googleCalendar).toKeyString();
		ViewCalendar calendar = calendarCache.get(key);
		// A hit is returned without comparing it to the passed row, so changes to the Google row
		// are not seen until clearCache or eviction.
		if(calendar == null){
			synchronized (calendarCache) {
				// Inside the lock the entry is rebuilt and replaced without a second lookup, so
				// threads that race on a miss each store a fresh copy and the last one stays.
				calendar = new ViewCalendar();
				calendar.copyFromGoogle(googleCalendar);
				calendarCache.put(key, calendar);
			}
		}
		return calendar;
	}

	@Deprecated
	public static ViewCalendar fromQuatefenCalendar(QuatefenContract.Calendar quatefenCalendar) {
		if(quatefenCalendar == null){
			return null;
		}
		String key = new CalendarId(quatefenCalendar).toKeyString();
		ViewCalendar calendar = calendarCache.get(key);
		// The cached object is reused only when both lastModified values are non-null and equal.
		// For example, cached 1000 and row 1000 reuse it, while row 2000 or a null lastModified
		// rebuilds it and replaces the entry.
		if(calendar != null && calendar.lastModified != null && calendar.lastModified.equals(quatefenCalendar.lastModified)){
			return calendar;
		}
		synchronized (calendarCache) {
			calendar = new ViewCalendar();
			calendar.copyFromQuatefen(quatefenCalendar);
			calendarCache.put(key, calendar);
		}
		return calendar;
	}

	/**
	 * Sets only the fields below; the Quatefen-only fields, flags and audit data keep their
	 * current values, which are null on the fresh instances the factories pass in.
	 */
	private void copyFromGoogle(GcalContract.Calendar googleCalendar) {
		this.calendarId = googleCalendar.rowId;
		this.syncId = googleCalendar.syncId;
		this.ownerAccount = googleCalendar.accountName;
		this.name = googleCalendar.displayName;
		// The Google account type is stored in summary.
		this.summary = googleCalendar.accountType;
		this.beginTimezone = googleCalendar.calendarTimeZone;
		// Google calendars are always given the Gregorian scale.
		this.calendarScale = CalendarSystem.GREGORIAN.value();
		// An access level with no matching role leaves permission null.
		AccessRole role =  CalendarEventUtils.accessRoleFromCode(googleCalendar.accessLevel);
		this.permission = role == null ? null : role.value();
		this.type = CalendarType.GOOGLE_CALENDARS.value();
		this.calendarColor = googleCalendar.calendarColor;
	}

	/**
	 * Copies every row field except calendarColor; accountName comes from the row's sync account.
	 */
	private void copyFromQuatefen(QuatefenContract.Calendar quatefenCalendar) {
		this.calendarId = quatefenCalendar.rowId;
		this.syncId = quatefenCalendar.syncId;
		this.accountName = quatefenCalendar.syncAccount;
		this.cid = quatefenCalendar.cid;
		this.productId = quatefenCalendar.productId;
		this.isMain = quatefenCalendar.isMain == null ? false : quatefenCalendar.isMain;
		this.isOpen = quatefenCalendar.isOpen == null ? false : quatefenCalendar.isOpen;
		this.isMine = quatefenCalendar.isMine == null ? false : quatefenCalendar.isMine;
		this.isShared = quatefenCalendar.isShared == null ? false : quatefenCalendar.isShared;
		this.invited = quatefenCalendar.invited == null ? false : quatefenCalendar.invited;
		this.subscribing = quatefenCalendar.subscribing == null ? false : quatefenCalendar.subscribing;
		this.canModify = quatefenCalendar.canModify;
		this.canDelete = quatefenCalendar.canDelete;
		this.canManageAcl = quatefenCalendar.canManageAcl;
		this.canCreateEvents = quatefenCalendar.canCreateEvents;
		this.ownerAccount = quatefenCalendar.ownerAccount;
		this.ownerName = quatefenCalendar.ownerName;
		this.ownerAvatar = quatefenCalendar.ownerAvatar;
		this.ownerAuthnId = quatefenCalendar.ownerAuthnId;
		this.name = quatefenCalendar.name;
		this.summary = quatefenCalendar.summary;
		this.permission = quatefenCalendar.permission;
		this.beginTimezone = quatefenCalendar.beginTimezone;
		this.calendarScale = quatefenCalendar.calendarScale;
		// eventTags is parsed from the row's JSON text into a list.
		this.eventTags = StringUtils.fromJsonType(quatefenCalendar.eventTags, new TypeReference<ArrayList<String>>() {});
		this.type = quatefenCalendar.type;
		this.extension = quatefenCalendar.extension;
		// Reset first so that a previous extension object cannot survive. It is rebuilt only for
		// the QUATEFEN_CALENDARS store type with a non-empty extension.
		this.quatefenExtension = null;
		if(CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(this.type))) {
			if(!TextUtils.isEmpty(quatefenCalendar.extension)){
				this.quatefenExtension = new ViewQuatefenCalendarExt();
				this.quatefenExtension.loadFromJson(quatefenCalendar.extension);
			}
		}
		this.created = quatefenCalendar.created;
		this.creatorAccount = quatefenCalendar.creatorAccount;
		this.creatorName = quatefenCalendar.creatorName;
		this.creatorAvatar = quatefenCalendar.creatorAvatar;
		this.creatorAuthnId = quatefenCalendar.creatorAuthnId;
		this.lastModified = quatefenCalendar.lastModified;
		this.lastModifierAccount = quatefenCalendar.lastModifierAccount;
		this.lastModifierName = quatefenCalendar.lastModifierName;
		this.lastModifierAvatar = quatefenCalendar.lastModifierAvatar;
		this.lastModifierAuthnId = quatefenCalendar.lastModifierAuthnId;
		this.referred = quatefenCalendar.referred;
	}

	/**
	 * A null calendar gives null; otherwise the result depends only on the row's type and
	 * extension.
	 */
	public static EntryType providerOf(QuatefenContract.Calendar calendar) {
		return calendar == null ? null : lookupProvider(calendar.type, calendar.extension);
	}

	/**
	 * The id argument is not used; the result is the same as lookupProvider(type, ext).
	 */
	public static EntryType providerFor(String type, Long id, String ext) {
		return lookupProvider(type, ext);
	}

	/**
	 * Single point through which every provider lookup in this class passes, including
	 * getProvider.
	 */
	public static EntryType lookupProvider(String type, String ext) {
		return DefaultCalendarHelper.resolveCalendarType(type, ext);
	}

	/**
	 * A null calendar gives null; otherwise resolveProvider reads the row's type and extension.
	 */
	public static ThemeSettings.Provider providerInfoOf(QuatefenContract.Calendar calendar) {
		return calendar == null ? null : resolveProvider(calendar.type, calendar.extension);
	}

	public static ThemeSettings.Provider resolveProvider(String type, String ext) {
		// valueOfSelf can give null for an unknown type; calling equals on the constants keeps
		// that case null-safe and lets it fall through to the final null.
		CalendarStoreType storeType = CalendarStoreType.valueOfSelf(type);
		if(CalendarStoreType.QUATEFEN_CALENDARS.equals(storeType)) {
			// Only QUATEFEN_CALENDARS extensions are parsed as ThemeSettings. An empty extension or
			// any other store type gives null.
			ThemeSettings themeSettings = TextUtils.isEmpty(ext) ? null : StringUtils.fromJson(ext, ThemeSettings.class);
			return themeSettings == null ? null : themeSettings.provider;
		} else if(CalendarStoreType.QUATEFEN_HOLIDAY.equals(storeType)) {
			return null;
		}
		return null;
	}

	/**
	 * Passes subscribing as the isIndividual flag and the lazily resolved provider, so a
	 * subscribed calendar without a provider gets no suffix.
	 */
	public String getDisplayName(Context context, boolean needSuffix) {
		return buildDisplayName(context, needSuffix, syncId, name, type, subscribing, getProvider());
	}

	/**
	 * A null row gives an empty string; otherwise the suffix is always requested.
	 */
	public static String resolveDisplayNameOf(Context context, QuatefenContract.Calendar calendar) {
		if(calendar == null){
			return "";
		}
		return buildDisplayName(context, true, calendar.syncId, calendar.name, calendar.type, calendar.subscribing, providerOf(calendar));
	}

	/**
	 * Every path that finds no row, and any id that is neither Google nor local, returns an empty
	 * string.
	 */
	public static String resolveDisplayName(Context context, CalendarId calendar) {
		if(calendar == null){
			return "";
		} else if(calendar.isGoogleCalendar()) {
			GcalContract.Calendar googleCalendar = DaoManager.getDao(GcalContract.Calendar.class).findById(context, calendar.number);
			if(googleCalendar == null){
				return "";
			}
			// The Google branch reads the row's name field, whereas copyFromGoogle reads
			// displayName, and it passes no provider and false for isIndividual.
			return buildDisplayName(context, true, googleCalendar.syncId, googleCalendar.name, CalendarType.GOOGLE_CALENDARS.value(), false, null);
		} else if(calendar.isLocalCalendar()) {
			QuatefenContract.Calendar quatefenCalendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendar.number);
			if(quatefenCalendar == null){
				return "";
			}
			return buildDisplayName(context, true, quatefenCalendar.syncId, quatefenCalendar.name, quatefenCalendar.type, quatefenCalendar.subscribing, providerOf(quatefenCalendar));
		}
		return "";
	}

	/**
	 * Returns "" rather than null when name is empty. With a null context, or for a type that is
	 * not Quatefen, the name comes back unchanged and without a fallback.
	 */
	public static String buildDisplayName(Context context, boolean needSuffix, String syncId, String name, String type, Boolean isIndividual, EntryType provider) {
		if(TextUtils.isEmpty(name)){
			name = "";
		}
		if(context == null){
			return name;
		}
		CalendarType calendarType = CalendarType.valueOfSelf(type);
		if(calendarType == null || !calendarType.isQuatefen()){
		} else {
			// Three cases are checked in order: a provider adds the Quatefen suffix, else an
			// individual calendar gets only the fallback name, else the agenda suffix is used. For
			// example, "Work" with needSuffix true, no provider and isIndividual false becomes
			// "Work (<agenda>)".
			if(provider != null) {
				if(TextUtils.isEmpty(name)) {
					// An empty Quatefen name falls back to the generic calendar label before any
					// suffix is added.
					name = context.getString(R.string.calendar);
				}
				// The suffix is also added when needSuffix is false if the name equals the "my
				// calendar" label. For example, needSuffix=false with that label still yields
				// "<label> (<quatefen>)", so default calendars from different sources stay
				// distinguishable.
				if(needSuffix || context.getString(R.string.quatefen_res_my_calendar).equals(name)) {
					name += " (" + context.getString(R.string.quatefen) + ")";
				}
			} else if(isIndividual != null && isIndividual){
				if(TextUtils.isEmpty(name)) {
					name = context.getString(R.string.calendar);
				}
			} else {
				if(TextUtils.isEmpty(name)) {
					name = context.getString(R.string.calendar);
				}
				// Same suffix rule as the provider branch, but with the agenda label instead of
				// the Quatefen label.
				if(needSuffix || context.getString(R.string.quatefen_res_my_calendar).equals(name)) {
					name += " (" + context.getString(R.string.agenda) + ")";
				}
			}
		}
		return name;
	}

	/**
	 * リモートのカレンダー情報からカレンダー詳細を設定する。
	 * @param calendar
	 */
	public void copyFromRemote(Calendar2 calendar) {
		// Remote data has no local row id, so calendarId is cleared; accountName and calendarColor
		// are left unchanged.
		this.calendarId = null;
		this.syncId = calendar.id;
		this.cid = calendar.cid;
		this.productId = calendar.productId;
		this.isMain = calendar.isMain == null ? false : calendar.isMain;
		this.isOpen = calendar.isOpen == null ? false : calendar.isOpen;
		this.isMine = calendar.isMine == null ? false : calendar.isMine;
		this.isShared = calendar.isShared == null ? false : calendar.isShared;
		this.invited = calendar.invited == null ? false : calendar.invited;
		this.subscribing = calendar.subscribing == null ? false : calendar.subscribing;
		// The can* permissions keep null as null, just like the local copy.
		this.canModify = calendar.canModify == null ? null : calendar.canModify;
		this.canDelete = calendar.canDelete == null ? null : calendar.canDelete;
		this.canManageAcl = calendar.canManageAcl == null ? null : calendar.canManageAcl;
		this.canCreateEvents = calendar.canCreateEvents == null ? null : calendar.canCreateEvents;
		// A missing owner object clears all four owner fields; creator and lastModifier below
		// follow the same rule.
		this.ownerAccount = calendar.owner == null ? null : calendar.owner.account;
		this.ownerName = calendar.owner == null ? null : calendar.owner.name;
		this.ownerAvatar = calendar.owner == null ? null : calendar.owner.avatar;
		this.ownerAuthnId = calendar.owner == null ? null : calendar.owner.authnId;
		this.name = calendar.name;
		this.summary = calendar.summary;
		this.permission = calendar.permission;
		// Time zone and scale come from the nested events object and become null when it is
		// absent.
		this.beginTimezone = calendar.events == null ? null : calendar.events.timezone;
		this.calendarScale = calendar.events == null ? null : calendar.events.calendarScale;
		// eventTags is copied into a new list, so later changes to the remote list do not reach
		// this object.
		this.eventTags = calendar.eventTags == null ? null : new ArrayList<String>(calendar.eventTags);
		this.type = calendar.type;
		// The extension is stored as JSON and then parsed back into quatefenExtension below, so both
		// stay in step.
		this.extension = StringUtils.toJsonString(calendar.extension);
		// Cleared first so that an extension parsed earlier cannot survive when the new type or
		// extension does not qualify.
		this.quatefenExtension = null;
		if(CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(this.type))) {
			if(!TextUtils.isEmpty(this.extension)){
				this.quatefenExtension = new ViewQuatefenCalendarExt();
				this.quatefenExtension.loadFromJson(this.extension);
			}
		}
		this.created = calendar.created;
		this.creatorAccount = calendar.creator == null ? null : calendar.creator.account;
		this.creatorName = calendar.creator == null ? null : calendar.creator.name;
		this.creatorAvatar = calendar.creator == null ? null : calendar.creator.avatar;
		this.creatorAuthnId = calendar.creator == null ? null : calendar.creator.authnId;
		this.lastModified = calendar.lastModified;
		this.lastModifierAccount = calendar.lastModifier == null ? null : calendar.lastModifier.account;
		this.lastModifierName = calendar.lastModifier == null ? null : calendar.lastModifier.name;
		this.lastModifierAvatar = calendar.lastModifier == null ? null : calendar.lastModifier.avatar;
		this.lastModifierAuthnId = calendar.lastModifier == null ? null : calendar.lastModifier.authnId;
		this.referred = calendar.referred;
	}

	/**
	 * Builds a new row from these fields; syncId, accountName and calendarColor are not written,
	 * and rowId is null after copyFromRemote.
	 */
	public QuatefenContract.Calendar toQuatefenCalendar(){
		QuatefenContract.Calendar quatefenCalendar = new QuatefenContract.Calendar();
		quatefenCalendar.rowId = this.calendarId;
		quatefenCalendar.cid = this.cid;
		quatefenCalendar.productId = this.productId;
		quatefenCalendar.isMain = this.isMain;
		quatefenCalendar.isOpen = this.isOpen;
		quatefenCalendar.isMine = this.isMine;
		quatefenCalendar.isShared = this.isShared;
		quatefenCalendar.invited = this.invited;
		quatefenCalendar.subscribing = this.subscribing;
		quatefenCalendar.canModify = this.canModify;
		quatefenCalendar.canDelete = this.canDelete;
		quatefenCalendar.canManageAcl = this.canManageAcl;
		quatefenCalendar.canCreateEvents = this.canCreateEvents;
		quatefenCalendar.ownerAccount = this.ownerAccount;
		quatefenCalendar.ownerName = this.ownerName;
		quatefenCalendar.ownerAvatar = this.ownerAvatar;
		quatefenCalendar.ownerAuthnId = this.ownerAuthnId;
		quatefenCalendar.name = this.name;
		quatefenCalendar.summary = this.summary;
		quatefenCalendar.permission = this.permission;
		quatefenCalendar.beginTimezone = this.beginTimezone;
		quatefenCalendar.calendarScale = this.calendarScale;
		// The list goes back to JSON text, mirroring the parse in copyFromQuatefen.
		quatefenCalendar.eventTags = StringUtils.toJsonString(this.eventTags);
		quatefenCalendar.type = this.type;
		// The raw extension goes first and the serialized quatefenExtension second, so
		// mergeJsonStrings receives them in that order. For QUATEFEN_CALENDARS the second entry is
		// null when quatefenExtension is null.
		List<String> exts = new ArrayList<>();
		exts.add(this.extension);
		// For other store types the array holds only the raw extension.
		if(CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(this.type))) {
			exts.add(this.quatefenExtension == null ? null : this.quatefenExtension.toJson());
		}
		quatefenCalendar.extension = StringUtils.mergeJsonStrings(exts.toArray(new String[exts.size()]));
		return quatefenCalendar;
	}

	/**
	 * Returns null when the name is valid, otherwise a localized error message; the empty check
	 * runs first, so an empty name gets the missing-name message.
	 */
	public String validateName(Context context) {
		if(StringUtils.isEmpty(this.name)){
			return context.getString(R.string.calendars__error_name_missing);
		}
		// Passed as the format argument too, so the message shows the same limit the check uses.
		int limit = 200;
		if(!StringUtils.isEmptyOrWithinLength(this.name, limit)){
			return context.getString(R.string.calendars__error_name_length, limit);
		}
		return null;
	}

	/**
	 * Only length is checked, so an empty or null summary is valid; the limit of 1000 also appears
	 * in the message.
	 */
	public String validateSummary(Context context) {
		int limit = 1000;
		if(!StringUtils.isEmptyOrWithinLength(this.summary, limit)){
			return context.getString(R.string.calendars__error_summary_length, limit);
		}
		return null;
	}

	@Override
	protected StringBuilder buildContent() {
		StringBuilder b = new StringBuilder();
		b.append(toLongString(this.calendarId));
		b.append(nullToEmpty(this.name));
		b.append(nullToEmpty(this.summary));
		b.append(nullToEmpty(this.beginTimezone));
		b.append(nullToEmpty(this.calendarScale));
		// A null tag list appends nothing, and each null tag appends an empty string.
		if(this.eventTags != null) {
			for (String tag : this.eventTags) {
				b.append(nullToEmpty(tag));
			}
		}
		b.append(nullToEmpty(this.type));
		b.append(nullToEmpty(this.extension));
		if(this.quatefenExtension != null) {
			b.append(this.quatefenExtension.buildContent());
		}
		b.append(nullToEmpty(this.syncId));
		b.append(nullToEmpty(this.cid));
		b.append(nullToEmpty(this.productId));
		b.append(nullToEmpty(this.ownerAccount));
		b.append(nullToEmpty(this.ownerName));
		b.append(nullToEmpty(this.ownerAvatar));
		b.append(nullToEmpty(this.ownerAuthnId));
		b.append(nullToEmpty(this.permission));
		b.append(toBooleanString(this.isMain));
		b.append(toBooleanString(this.isOpen));
		b.append(toBooleanString(this.isMine));
		b.append(toBooleanString(this.isShared));
		b.append(toBooleanString(this.invited));
		b.append(toBooleanString(this.subscribing));
		b.append(toBooleanString(this.canModify));
		b.append(toBooleanString(this.canDelete));
		b.append(toBooleanString(this.canManageAcl));
		b.append(toBooleanString(this.canCreateEvents));
		b.append(toLongString(this.created));
		b.append(nullToEmpty(this.creatorAccount));
		b.append(nullToEmpty(this.creatorName));
		b.append(nullToEmpty(this.creatorAvatar));
		b.append(nullToEmpty(this.creatorAuthnId));
		b.append(toLongString(this.lastModified));
		b.append(nullToEmpty(this.lastModifierAccount));
		b.append(nullToEmpty(this.lastModifierName));
		b.append(nullToEmpty(this.lastModifierAvatar));
		b.append(nullToEmpty(this.lastModifierAuthnId));
		b.append(toLongString(this.referred));
		b.append(toIntegerString(this.calendarColor));
		return b;
	}

	@Override
	protected String toLogString()
	{
		// Gives a readable field list for logs; accountName is left out, and the quatefenExtension
		// part appears only when it is set.
		String ret = "calendarId=" + this.calendarId;
		ret += ", name=" + this.name;
		ret += ", summary=" + this.summary;
		ret += ", beginTimezone=" + this.beginTimezone;
		ret += ", calendarScale=" + this.calendarScale;
		if(this.eventTags != null) {
			// The first tag gets no leading comma, so ["a", "b"] gives ", eventTags=[a,b]"; a null
			// list omits the entry.
			int i = 0;
			String tags = "";
			for (String tag : this.eventTags) {
				tags += (i++ == 0 ? "" : ",") + tag;
			}
			ret += ", eventTags=[" + tags + "]";
		}
		ret += ", type=" + this.type;
		ret += ", extension=" + this.extension;
		if(this.quatefenExtension != null) {
			ret += ", quatefenExtension={" + this.quatefenExtension.toLogString() + "}";
		}
		ret += ", _syncId=" + this.syncId;
		ret += ", cid=" + this.cid;
		ret += ", productId=" + this.productId;
		ret += ", ownerAccount=" + this.ownerAccount;
		ret += ", ownerName=" + this.ownerName;
		ret += ", ownerAvatar=" + this.ownerAvatar;
		ret += ", ownerAuthnId=" + this.ownerAuthnId;
		ret += ", permission=" + this.permission;
		ret += ", isMain=" + this.isMain;
		ret += ", isOpen=" + this.isOpen;
		ret += ", isMine=" + this.isMine;
		ret += ", isShared=" + this.isShared;
		ret += ", invited=" + this.invited;
		ret += ", subscribing=" + this.subscribing;
		ret += ", canModify=" + this.canModify;
		ret += ", canDelete=" + this.canDelete;
		ret += ", canManageAcl=" + this.canManageAcl;
		ret += ", canCreateEvents=" + this.canCreateEvents;
		ret += ", created=" + this.created;
		ret += ", creatorAccount=" + this.creatorAccount;
		ret += ", creatorName=" + this.creatorName;
		ret += ", creatorAvatar=" + this.creatorAvatar;
		ret += ", creatorAuthnId=" + this.creatorAuthnId;
		ret += ", lastModified=" + this.lastModified;
		ret += ", lastModifierAccount=" + this.lastModifierAccount;
		ret += ", lastModifierName=" + this.lastModifierName;
		ret += ", lastModifierAvatar=" + this.lastModifierAvatar;
		ret += ", lastModifierAuthnId=" + this.lastModifierAuthnId;
		ret += ", referred=" + this.referred;
		ret += ", calendarColor=" + this.calendarColor;
		return ret;
	}

	@Override
	public ViewCalendar clone()
	{
		// Builds a new instance by hand; the provider cache is not copied and is resolved again on
		// first getProvider.
		ViewCalendar o = new ViewCalendar();
		o.calendarId = this.calendarId;
		o.name = this.name;
		o.summary = this.summary;
		o.beginTimezone = this.beginTimezone;
		o.calendarScale = this.calendarScale;
		// The tag list and quatefenExtension get new objects, so edits to them stay with the
		// clone; every other field is an immutable String or boxed value and is copied by
		// reference.
		o.eventTags = this.eventTags == null ? null : new ArrayList<String>(this.eventTags);
		o.type = this.type;
		o.extension = this.extension;
		o.quatefenExtension = this.quatefenExtension == null ? null : this.quatefenExtension.clone();
		o.syncId = this.syncId;
		o.accountName = this.accountName;
		o.cid = this.cid;
		o.productId = this.productId;
		o.ownerAccount = this.ownerAccount;
		o.ownerName = this.ownerName;
		o.ownerAvatar = this.ownerAvatar;
		o.ownerAuthnId = this.ownerAuthnId;
		o.permission = this.permission;
		o.isMain = this.isMain;
		o.isOpen = this.isOpen;
		o.isMine = this.isMine;
		o.isShared = this.isShared;
		o.invited = this.invited;
		o.subscribing = this.subscribing;
		o.canModify = this.canModify;
		o.canDelete = this.canDelete;
		o.canManageAcl = this.canManageAcl;
		o.canCreateEvents = this.canCreateEvents;
		o.created = this.created;
		o.creatorAccount = this.creatorAccount;
		o.creatorName = this.creatorName;
		o.creatorAvatar = this.creatorAvatar;
		o.creatorAuthnId = this.creatorAuthnId;
		o.lastModified = this.lastModified;
		o.lastModifierAccount = this.lastModifierAccount;
		o.lastModifierName = this.lastModifierName;
		o.lastModifierAvatar = this.lastModifierAvatar;
		o.lastModifierAuthnId = this.lastModifierAuthnId;
		o.referred = this.referred;
		o.calendarColor = this.calendarColor;
		return o;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the exact order the Parcel constructor reads them; any field added
		// here must go in the same position there.
		ParcelUtils.writeLongObject(dest, this.calendarId);
		ParcelUtils.writeString(dest, this.name);
		ParcelUtils.writeString(dest, this.summary);
		ParcelUtils.writeString(dest, this.beginTimezone);
		ParcelUtils.writeString(dest, this.calendarScale);
		ParcelUtils.writeStringList(dest, this.eventTags);
		ParcelUtils.writeString(dest, this.type);
		ParcelUtils.writeString(dest, this.extension);
		// The extension object is written as a nested Parcelable and read back with its own class
		// loader.
		ParcelUtils.writeParcelableDefault(dest, this.quatefenExtension);
		ParcelUtils.writeString(dest, this.syncId);
		ParcelUtils.writeString(dest, this.accountName);
		ParcelUtils.writeString(dest, this.cid);
		ParcelUtils.writeString(dest, this.productId);
		ParcelUtils.writeString(dest, this.ownerAccount);
		ParcelUtils.writeString(dest, this.ownerName);
		ParcelUtils.writeString(dest, this.ownerAvatar);
		ParcelUtils.writeString(dest, this.ownerAuthnId);
		ParcelUtils.writeString(dest, this.permission);
		ParcelUtils.writeBooleanObject(dest, this.isMain);
		ParcelUtils.writeBooleanObject(dest, this.isOpen);
		ParcelUtils.writeBooleanObject(dest, this.isMine);
		ParcelUtils.writeBooleanObject(dest, this.isShared);
		ParcelUtils.writeBooleanObject(dest, this.invited);
		ParcelUtils.writeBooleanObject(dest, this.subscribing);
		ParcelUtils.writeBooleanObject(dest, this.canModify);
		ParcelUtils.writeBooleanObject(dest, this.canDelete);
		ParcelUtils.writeBooleanObject(dest, this.canManageAcl);
		ParcelUtils.writeBooleanObject(dest, this.canCreateEvents);
		ParcelUtils.writeLongObject(dest, this.created);
		ParcelUtils.writeString(dest, this.creatorAccount);
		ParcelUtils.writeString(dest, this.creatorName);
		ParcelUtils.writeString(dest, this.creatorAvatar);
		ParcelUtils.writeString(dest, this.creatorAuthnId);
		ParcelUtils.writeLongObject(dest, this.lastModified);
		ParcelUtils.writeString(dest, this.lastModifierAccount);
		ParcelUtils.writeString(dest, this.lastModifierName);
		ParcelUtils.writeString(dest, this.lastModifierAvatar);
		ParcelUtils.writeString(dest, this.lastModifierAuthnId);
		ParcelUtils.writeLongObject(dest, this.referred);
		ParcelUtils.writeIntegerObject(dest, this.calendarColor);
	}

	/**
	 * Leaves every field null; the factories and the copy methods fill it afterwards.
	 */
	public ViewCalendar() {}

	/**
	 * Reads in the same order as writeToParcel; a mismatch would shift every later field.
	 */
	private ViewCalendar(Parcel in) {
		this.calendarId = ParcelUtils.readLongObject(in);
		this.name = ParcelUtils.readString(in);
		this.summary = ParcelUtils.readString(in);
		this.beginTimezone = ParcelUtils.readString(in);
		this.calendarScale = ParcelUtils.readString(in);
		this.eventTags = ParcelUtils.readStringList(in);
		this.type = ParcelUtils.readString(in);
		this.extension = ParcelUtils.readString(in);
		this.quatefenExtension = (ViewQuatefenCalendarExt) ParcelUtils.readParcelable(in, ViewQuatefenCalendarExt.class.getClassLoader());
		this.syncId = ParcelUtils.readString(in);
		this.accountName = ParcelUtils.readString(in);
		this.cid = ParcelUtils.readString(in);
		this.productId = ParcelUtils.readString(in);
		this.ownerAccount = ParcelUtils.readString(in);
		this.ownerName = ParcelUtils.readString(in);
		this.ownerAvatar = ParcelUtils.readString(in);
		this.ownerAuthnId = ParcelUtils.readString(in);
		this.permission = ParcelUtils.readString(in);
		this.isMain = ParcelUtils.readBooleanObject(in);
		this.isOpen = ParcelUtils.readBooleanObject(in);
		this.isMine = ParcelUtils.readBooleanObject(in);
		this.isShared = ParcelUtils.readBooleanObject(in);
		this.invited = ParcelUtils.readBooleanObject(in);
		this.subscribing = ParcelUtils.readBooleanObject(in);
		this.canModify = ParcelUtils.readBooleanObject(in);
		this.canDelete = ParcelUtils.readBooleanObject(in);
		this.canManageAcl = ParcelUtils.readBooleanObject(in);
		this.canCreateEvents = ParcelUtils.readBooleanObject(in);
		this.created = ParcelUtils.readLongObject(in);
		this.creatorAccount = ParcelUtils.readString(in);
		this.creatorName = ParcelUtils.readString(in);
		this.creatorAvatar = ParcelUtils.readString(in);
		this.creatorAuthnId = ParcelUtils.readString(in);
		this.lastModified = ParcelUtils.readLongObject(in);
		this.lastModifierAccount = ParcelUtils.readString(in);
		this.lastModifierName = ParcelUtils.readString(in);
		this.lastModifierAvatar = ParcelUtils.readString(in);
		this.lastModifierAuthnId = ParcelUtils.readString(in);
		this.referred = ParcelUtils.readLongObject(in);
		this.calendarColor = ParcelUtils.readIntegerObject(in);
	}

	/**
	 * Android uses this to rebuild instances from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<ViewCalendar> CREATOR
	= new Parcelable.Creator<ViewCalendar>() {
		@Override
		public ViewCalendar createFromParcel(Parcel in) {
			return new ViewCalendar(in);
		}

		@Override
		public ViewCalendar[] newArray(int size) {
			// Returns an array of nulls of the requested size, as Parcelable.Creator requires.
			return new ViewCalendar[size];
		}
	};
}
