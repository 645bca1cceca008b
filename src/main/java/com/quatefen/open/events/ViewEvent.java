/*
 * Holds one calendar event in a Parcelable form for display and editing, together with its tags,
 * contents, reminders and visual decoration. An instance is filled from a stored Event row and its
 * child cursors, from an EventData record, or from a GcalContract instance row. It is written back
 * with toEvent, toContents, toReminders and toTags. A static map keyed by type and id holds
 * instances, and getOrCreate rebuilds an entry only when its sync timestamp no longer matches the
 * row. The nested Decoration groups the color, photo, icon and mark, and it is rebuilt from the
 * row's deco columns and flattened back into them. writeToParcel and the Parcel constructor must
 * read and write the fields in exactly the same order.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import calendar.model.EventKind;
import calendar.model.EventSource;
import calendar.model.MarkerShape;
import calendar.model.NotificationSource;
import calendarsync.CalendarEventUtils;
import app.util.AppUtils;
import app.util.ParcelUtils;
import app.util.StringUtils;
import app.util.TzDateTime;
import app.content.ContentType;
import app.content.QuatefenPhotoItem;
import app.content.TextItem;
import app.content.WeblinkItem;
import app.dao.TypedCursor;
import app.db.args.SqlUtils;
import agreement.PresetIconLoader;
import json.JsonConverter;
import app.event.recur.EventData;

import com.quatefen.agenda.R;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.PresetIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表示用予定
 */
public class ViewEvent extends AbstractViewValue implements Cloneable {
    /**
     * Row id of the event. toContents, toReminders and toTags pass it to each child row they
     * build.
     */
    public Long eventId;
    public Long calendarId;
    public String title;
    public String kind;
    /**
     * Day number of the start. copyFromInstance fills it with the Julian day of the instance start
     * in the event's time zone.
     */
    public Integer beginDay;
    /**
     * Minutes after midnight of the start, for example 14:30 gives 14*60+30 = 870.
     * copyFromInstance assigns it only for events that are not all-day.
     */
    public Integer beginMin;
    public String type;
    /**
     * Starts as FALSE, but each copyFrom method overwrites it with the source value, which may be
     * null. normalize() sets a null back to FALSE.
     */
    public Boolean important = Boolean.FALSE;
    public String geolLon;
    public Integer endDay;
    public Integer endMin;
    /**
     * Only copyFromInstance assigns it, always to null. It is still parcelled, cloned, logged and
     * included in buildContent.
     */
    public String eventStatus;
    /**
     * Recurrence rule text as stored in the source row. It is copied through unchanged and never
     * parsed in this class.
     */
    public String rrule;
    public Long rruleEnd;
    /**
     * Local row id of the recurring parent, taken from recurringParentId. copyFromInstance sets it
     * to null.
     */
    public Long rrulePid;
    /**
     * Sync-side id of the recurring parent. copyFromInstance takes it from originalSyncId.
     */
    public String rrulePBId;
    public String rrulePBTz;
    /**
     * Parent begin as a day and minutes, with the same units as beginDay and beginMin. A null
     * rrulePBMin marks an all-day original.
     */
    public Integer rrulePBDay;
    public Integer rrulePBMin;
    public String location;
    public String summary;
    public String counterColor;
    public Long counterAgo;
    /**
     * Like important, this starts as FALSE but can be overwritten with null. copyFromInstance
     * always sets it to null.
     */
    public Boolean holiday = Boolean.FALSE;
    public Boolean complete = Boolean.FALSE;
    /**
     * Null when the source row has no decoration columns set. resolvePhoto creates it on demand
     * when it finds a photo.
     */
    public Decoration decoration;
    /**
     * The three child lists stay null, not empty, when no rows were read. toEvent derives
     * hasContents and hasReminders from whether these lists are non-empty.
     */
    public ArrayList<ViewTag> tags;
    public ArrayList<ViewContent> contents;
    public ArrayList<ViewReminder> reminders;

    public String altTitle;
    public Integer rating;
    public String extension;
    public String geolLat;
    public String syncId;
    public String syncAccount;
    /**
     * Compared by getOrCreate against the row's syncLastModified to decide whether a cached
     * instance can be returned. toEvent copies it back to the row.
     */
    public Long syncLastModified;
    public String ownerAccount;
    public String ownerName;
    public String ownerAvatar;
    public String ownerAuthnId;
    public String creatorAccount;
    public String creatorName;
    public String creatorAvatar;
    public String creatorAuthnId;

    /** 開始タイムゾーン */
    public String beginTz;
    /** 終了タイムゾーン */
    public String endTz;
    /** 暦法 (calendar_scale) */
    public String calendarScale;

    /** キャッシング用予定 */
    private static final HashMap<String, ViewEvent> eventCache = new HashMap<>();

    /**
     * Stores the event under the key type + "__" + id, replacing any earlier entry with that key.
     * For example, type "a" and id 7 give "a__7", and a null id gives "a__null". The map is
     * guarded by synchronizing on itself.
     */
    public static void cacheEvent(String type, Long id, ViewEvent event) {
        synchronized (eventCache) {
            eventCache.put(type + "__" + id, event);
        }
    }

    public static ViewEvent findCached(String type, Long id) {
        synchronized (eventCache) {
            // The key is built the same way as in cacheEvent, so both methods must keep the same
            // separator to find each other's entries.
            String cacheKey = type + "__" + id;
            // containsKey and get run inside the same lock, so no other thread can change the
            // entry between the two calls. A key stored with a null value also returns null.
            if (eventCache.containsKey(cacheKey)) {
                return eventCache.get(cacheKey);
            }
        }
        return null;
    }

    /**
     * Calls getOrCreate with no child cursors. A freshly built instance therefore has null tags,
     * contents and reminders, because copyFromEventWithChildren returns early when all three
     * cursors are null.
     */
    public static ViewEvent fromEvent(QuatefenContract.Event event) {
        return ViewEvent.getOrCreate(event, null, null, null);
    }

    /**
     * 予定を表すViewEventを取得する。
     * @param event 予定
     * @param tags 予定タグ
     * @param contents コンテンツ情報
     * @param reminders 通知情報
     * @return ビューイベント
     */
    public static ViewEvent getOrCreate(QuatefenContract.Event event, TypedCursor<QuatefenContract.EventTag> tags, TypedCursor<QuatefenContract.EventContent> contents, TypedCursor<QuatefenContract.EventReminder> reminders) {
        // A cached entry is reused only when its syncLastModified is non-null and equal to the
        // row's value. Otherwise a new instance is built and replaces the cached one. The returned
        // object is the cached one, so a caller that changes it changes what later lookups see.
        // clone() gives a separate copy.
        ViewEvent e = findCached(event.type, event.rowId);
        if(e == null || e.syncLastModified == null || !e.syncLastModified.equals(event.syncLastModified)) {
            ViewEvent newEvent = new ViewEvent();
            newEvent.copyFromEventWithChildren(event, tags, contents, reminders);
            cacheEvent(event.type, event.rowId, newEvent);
            e = newEvent;
        }
        return e;
    }

    /** 予定からイベントを作成する */
    public void copyFromEventWithChildren(QuatefenContract.Event event, TypedCursor<QuatefenContract.EventTag> tags, TypedCursor<QuatefenContract.EventContent> contents, TypedCursor<QuatefenContract.EventReminder> reminders) {
        // The scalar fields are copied first. When all three cursors are null the child lists keep
        // whatever they held before. Otherwise each list is reset to null and filled only from its
        // own cursor.
        copyFromEvent(event);
        if(tags == null && contents == null && reminders == null) {
            return;
        }

        // One entity object is rebound for every row, so each ViewTag must take its values in
        // loadFrom before the next row overwrites them.
        QuatefenContract.EventTag tag = new QuatefenContract.EventTag();
        this.tags = null;
        // The cursor is read forward from its current position and is not closed here. An empty or
        // null cursor leaves this.tags null rather than an empty list.
        while (tags != null && tags.moveToNext()) {
            if(this.tags == null) {
                this.tags = new ArrayList<>();
            }
            tags.bindEntity(tag);
            ViewTag viewTag = new ViewTag();
            viewTag.loadFrom(tag);
            this.tags.add(viewTag);
        }
        QuatefenContract.EventContent content = new QuatefenContract.EventContent();
        this.contents = null;
        // Contents follow the same pattern as tags: a reused entity, a list created on the first
        // row, and null when there are no rows.
        while (contents != null && contents.moveToNext()) {
            if(this.contents == null) {
                this.contents = new ArrayList<>();
            }
            contents.bindEntity(content);
            ViewContent viewContent = new ViewContent();
            viewContent.loadFromRecord(content);
            this.contents.add(viewContent);
        }
        QuatefenContract.EventReminder reminder = new QuatefenContract.EventReminder();
        this.reminders = null;
        // Reminders follow the same pattern, built through ViewReminder.loadFrom.
        while (reminders != null && reminders.moveToNext()) {
            if(this.reminders == null) {
                this.reminders = new ArrayList<>();
            }
            reminders.bindEntity(reminder);
            ViewReminder viewReminder = new ViewReminder();
            viewReminder.loadFrom(reminder);
            this.reminders.add(viewReminder);
        }
    }

    /** 予定からイベントを作成する */
    public void copyFromEvent(QuatefenContract.Event event) {
        // Copies every scalar column of the Event row. syncLastModified, eventStatus and the child
        // lists are not touched here.
        this.eventId = event.rowId;
        this.calendarId = event.calendarId;
        this.syncId = event.syncId;
        this.syncAccount = event.syncAccount;
        this.ownerAccount = event.ownerAccount;
        this.ownerName = event.ownerName;
        this.ownerAvatar = event.ownerAvatar;
        this.ownerAuthnId = event.ownerAuthnId;
        this.creatorAccount = event.syncCreatorAccount;
        this.creatorName = event.syncCreatorName;
        this.creatorAvatar = event.syncCreatorAvatar;
        this.creatorAuthnId = event.syncCreatorAuthnId;

        this.kind = event.kind;
        this.calendarScale = event.calendarScale;
        this.beginTz = event.beginTimezone;
        this.beginDay = event.beginDay;
        this.beginMin = event.beginMinute;
        this.title = event.title;
        this.important = event.important;
        this.endTz = event.endTimezone;
        this.endDay = event.endDay;
        this.endMin = event.endMinute;
        this.rrule = event.recurrence;
        this.rruleEnd = event.recurrenceEnd;
        this.rrulePid = event.recurringParentId;
        this.rrulePBId = event.syncRecurringParentId;
        this.rrulePBTz = event.recurringParentBeginTimezone;
        this.rrulePBDay = event.recurringParentBeginDay;
        this.rrulePBMin = event.recurringParentBeginMinute;
        this.location = event.location;
        this.summary = event.summary;
        this.counterColor = event.counterColorId;
        this.counterAgo = event.counterDownSinceAgo;
        this.holiday = event.holiday;
        this.complete = event.complete;
        this.rating = event.rating;
        this.extension = event.extension;
        this.type = event.type;
        this.altTitle = event.altTitle;
        this.geolLon = event.geolLon;
        this.geolLat = event.geolLat;

        // A Decoration is built only when at least one color, photo, icon or mark column is
        // non-empty. Otherwise decoration is cleared to null, so a reused instance drops its old
        // decoration.
        if(hasDecoration(event)) {
            this.decoration = new Decoration();
            this.decoration.colorId = event.decoColorId;
            // The stored hex is prefixed with "#" and parsed by Color.parseColor. For example,
            // "ff336699" becomes the int 0xFF336699. A value that parseColor cannot read throws
            // IllegalArgumentException.
            this.decoration.colorArgb = event.decoColorArgb == null ? null : Color.parseColor("#" + event.decoColorArgb);
            this.decoration.photoUri = event.decoPhotoUri;
            if(this.hasIcon(event)) {
                this.decoration.icon = new EventIcon();
                if(!TextUtils.isEmpty(event.decoIconUrl)) {
                    // The icon key is first looked up among the preset icons. When no preset
                    // matches, the same string is kept as a custom icon name.
                    PresetIcon icon = PresetIconLoader.getInstance().findIconByKey(event.decoIconUrl);
                    if(icon != null) {
                        this.decoration.icon.presetIcon = icon;
                    } else {
                        this.decoration.icon.customIcon = new CustomIcon(event.decoIconUrl);
                    }
                }
            }

            if(this.hasEventMark(event)) {
                this.decoration.mark = new EventMark();
                this.decoration.mark.name = event.decoMarkText;
                // The shape text is mapped through MarkerShape.valueOfSelf, and the result is
                // stored as the mark kind.
                this.decoration.mark.kind = MarkerShape.valueOfSelf(event.decoMarkShape);
                // The color code object exists only when decoMarkColorId is non-empty. Its enabled
                // flag comes from decoMarkColorFill.
                if(!TextUtils.isEmpty(event.decoMarkColorId)) {
                    this.decoration.mark.colorCode = new EventMark.ColorCode();
                    this.decoration.mark.colorCode.code = event.decoMarkColorId;
                    this.decoration.mark.colorCode.enabled = event.decoMarkColorFill;
                }
                // The ARGB object is created when any of the three columns is non-empty. Each slot
                // is then parsed only if its own column is non-null, so the other slots may stay
                // null. Frame goes to red, background to green and foreground to blue.
                if(!TextUtils.isEmpty(event.decoMarkColorArgbFrame)
                        || !TextUtils.isEmpty(event.decoMarkColorArgbBackground)
                        || !TextUtils.isEmpty(event.decoMarkColorArgbForeground)) {
                    this.decoration.mark.colorArgb = new EventMark.ColorArgb();
                    this.decoration.mark.colorArgb.red = event.decoMarkColorArgbFrame == null ? null : Color.parseColor("#" + event.decoMarkColorArgbFrame);
                    this.decoration.mark.colorArgb.green = event.decoMarkColorArgbBackground == null ? null : Color.parseColor("#" + event.decoMarkColorArgbBackground);
                    this.decoration.mark.colorArgb.blue = event.decoMarkColorArgbForeground == null ? null : Color.parseColor("#" + event.decoMarkColorArgbForeground);
                }
            }
        } else {
            this.decoration = null;
        }
    }

    /** 予定からイベントを作成する */
    public void copyFromRecord(EventData event) {
        // Does the same mapping as copyFromEvent, but from an EventData record with its own field
        // names. It also reads the decoration through the *Record checks. calendarScale and
        // syncLastModified are not assigned.
        this.eventId = event.id;
        this.calendarId = event.calendarId;
        this.syncId = event.syncId;
        this.syncAccount = event.syncAccount;
        this.ownerAccount = event.ownerAccount;
        this.ownerName = event.ownerName;
        this.ownerAvatar = event.ownerAvatar;
        this.ownerAuthnId = event.ownerAuthnId;
        this.creatorAccount = event.creatorAccount;
        this.creatorName = event.creatorName;
        this.creatorAvatar = event.creatorAvatar;
        this.creatorAuthnId = event.creatorAuthnId;

        this.kind = event.kind;
        this.beginTz = event.startTimeZone;
        this.beginDay = event.beginDay;
        this.beginMin = event.beginMinute;
        this.title = event.title;
        this.important = event.important;
        this.endTz = event.endTimeZone;
        this.endDay = event.endDay;
        this.endMin = event.endMinute;
        this.rrule = event.recurrenceRule;
        this.rruleEnd = event.rruleEnd;
        this.rrulePid = event.rrulePid;
        this.rrulePBId = event.rrulePBId;
        this.rrulePBTz = event.rrulePBTz;
        this.rrulePBDay = event.rrulePBDay;
        this.rrulePBMin = event.rrulePBMin;
        this.location = event.location;
        this.summary = event.summary;
        this.counterColor = event.counterColor;
        this.counterAgo = event.counterAgo;
        this.holiday = event.holiday;
        this.complete = event.complete;
        this.rating = event.rating;
        this.extension = event.extension;
        this.type = event.type;
        this.altTitle = event.altTitle;
        this.geolLon = event.geolLon;
        this.geolLat = event.geolLat;

        // The decoration rule matches copyFromEvent: it is built when any of colorId, colorArgb,
        // photoUri, iconId or a mark field is non-empty, and set to null otherwise.
        if(hasDecorationRecord(event)) {
            this.decoration = new Decoration();
            this.decoration.colorId = event.colorId;
            this.decoration.colorArgb = event.colorArgb == null ? null : Color.parseColor("#" + event.colorArgb);
            this.decoration.photoUri = event.photoUri;
            if(this.hasIconRecord(event)) {
                this.decoration.icon = new EventIcon();
                if(!TextUtils.isEmpty(event.iconId)) {
                    // Preset lookup comes first, and a custom icon is the fallback, the same as
                    // for the Event row.
                    PresetIcon icon = PresetIconLoader.getInstance().findIconByKey(event.iconId);
                    if(icon != null) {
                        this.decoration.icon.presetIcon = icon;
                    } else {
                        this.decoration.icon.customIcon = new CustomIcon(event.iconId);
                    }
                }
            }

            if(this.hasEventMarkRecord(event)) {
                this.decoration.mark = new EventMark();
                this.decoration.mark.name = event.markName;
                this.decoration.mark.kind = MarkerShape.valueOfSelf(event.markKind);
                if(!TextUtils.isEmpty(event.markColorCode)) {
                    this.decoration.mark.colorCode = new EventMark.ColorCode();
                    this.decoration.mark.colorCode.code = event.markColorCode;
                    this.decoration.mark.colorCode.enabled = event.markColorEnabled;
                }
                // markColorRed, markColorGreen and markColorBlue each go to the matching colorArgb
                // slot after a "#" prefix is added.
                if(!TextUtils.isEmpty(event.markColorRed)
                        || !TextUtils.isEmpty(event.markColorGreen)
                        || !TextUtils.isEmpty(event.markColorBlue)) {
                    this.decoration.mark.colorArgb = new EventMark.ColorArgb();
                    this.decoration.mark.colorArgb.red = event.markColorRed == null ? null : Color.parseColor("#" + event.markColorRed);
                    this.decoration.mark.colorArgb.green = event.markColorGreen == null ? null : Color.parseColor("#" + event.markColorGreen);
                    this.decoration.mark.colorArgb.blue = event.markColorBlue == null ? null : Color.parseColor("#" + event.markColorBlue);
                }
            }
        } else {
            this.decoration = null;
        }
    }

    /**
     * 予定からイベントを作成する
     */
    public void copyFromInstanceWithReminders(GcalContract.InstanceEvent instance, TypedCursor<GcalContract.Reminder> reminders) {
        // Unlike copyFromEventWithChildren, this always replaces reminders with a new list, which
        // is empty when the cursor is null or has no rows.
        copyFromInstance(instance);
        this.reminders = new ArrayList<>();
        while(reminders != null && reminders.moveToNext()) {
            ViewReminder r = new ViewReminder();
            GcalContract.Reminder dest = reminders.readEntity();
            // 通知メソッド
            r.method = NotificationSource.NOTIFICATION.value();
            r.minutes = dest.minutes;
            this.reminders.add(r);
        }
    }

    /** インスタンス予定からこのオブジェクトに転写する */
    public void copyFromInstance(GcalContract.InstanceEvent instance) {
        // Converts one expanded calendar instance into this form. Begin and end are turned from
        // epoch millis into day and minute values in the event's time zone. Flags are read out of
        // the title text, and the columns an instance row lacks are set to null. Call normalize()
        // afterwards if the Boolean flags must not be null.
        this.eventId = instance.eventId;
        this.calendarId = instance.calendarId;

        this.syncId = instance.syncId;
        // An instance row carries no account, owner or creator data, so these are cleared rather
        // than kept from any earlier content.
        this.syncAccount = null;
        this.ownerAccount = null;
        this.ownerName = null;
        this.ownerAvatar = null;
        this.ownerAuthnId = null;
        this.creatorAccount = null;
        this.creatorName = null;
        this.creatorAvatar = null;
        this.creatorAuthnId = null;

        this.kind = null;
        // The begin millis are read in the event's own zone, so beginDay and beginMin are that
        // zone's wall-clock date and time.
        TzDateTime time = new TzDateTime(instance.eventTimezone);
        time.setMillis(instance.instanceBegin);
        time.computeMillis(true);
        this.beginTz = instance.eventTimezone;
        this.beginDay = time.getJulianDay();
        // For all-day instances beginMin is not assigned here, so it keeps whatever value the
        // object already held.
        if(!SqlUtils.nullableIntToBoolean(instance.allDay)) {
            this.beginMin = time.hour * 60 + time.minute;
        }
        // The end millis are placed in the end zone when one is given and then moved back to the
        // event zone. As a result, endDay and endMin are read in the same zone as the begin
        // values.
        if(!TextUtils.isEmpty(instance.endTimezone)) {
            time.changeZone(instance.endTimezone);
        }
        time.setMillis(instance.instanceEnd);
        time.computeMillis(true);
        time.changeZone(instance.eventTimezone);
        this.endDay = time.getJulianDay();
        if(!SqlUtils.nullableIntToBoolean(instance.allDay)) {
            // Timed events keep the end day and minute as they are. For example, an end at 09:15
            // gives endMin 555.
            this.endMin = time.hour * 60 + time.minute;
        } else {
            // 終日予定は終了日を1日戻す
            time.day--;
            // For an all-day instance the end millis fall at the start of the following day. After
            // the decrement, an instance spanning only day J yields endDay J instead of J+1.
            time.computeMillis(true);
            this.endDay = time.getJulianDay();
        }

        // The title is stored with its mark suffix stripped by CalendarEventUtils. The important
        // and complete flags are then read from the unstripped title by the same helper class.
        this.title = CalendarEventUtils.stripMarkSuffix(instance.title);
        this.important = CalendarEventUtils.hasBracketMark(instance.title);
        this.complete = CalendarEventUtils.hasColorMark(instance.title);
        this.eventStatus = null;
        this.rrule = instance.rrule;
        this.rrulePid = null;
        this.rrulePBId = instance.originalSyncId;
        this.rrulePBTz = null;
        // The parent's begin is filled only when lastDate is present. Otherwise rrulePBDay and
        // rrulePBMin keep their earlier values.
        if(instance.lastDate != null) {
            TzDateTime last = new TzDateTime(instance.eventTimezone);
            last.setMillis(instance.lastDate);
            last.computeMillis(true);
            // Julian day of lastDate, read in the event's time zone.
            this.rrulePBDay = last.getJulianDay();
            // An all-day original leaves rrulePBMin null. Otherwise it gets minutes after
            // midnight of lastDate in the event zone.
            this.rrulePBMin = SqlUtils.nullableIntToBoolean(instance.originalAllDay) ? null : (last.hour*60 + last.minute);
        }

        this.location = instance.eventLocation;
        this.summary = instance.description;
        this.counterColor = null;
        this.counterAgo = null;
        // holiday is set to null rather than FALSE, so callers that read it as a primitive should
        // call normalize() first.
        this.holiday = null;
        this.rating = null;
        this.extension = null;
        this.type = null;
        this.altTitle = null;
        this.geolLon = null;
        this.geolLat = null;
    }

    /**
     * Returns true if any of the color id, ARGB, photo, icon or mark columns is non-empty.
     * copyFromEvent uses it to decide whether to build a Decoration at all.
     */
    private boolean hasDecoration(QuatefenContract.Event event) {
        return !TextUtils.isEmpty(event.decoColorId)
                || !TextUtils.isEmpty(event.decoColorArgb)
                || !TextUtils.isEmpty(event.decoPhotoUri)
                || hasIcon(event)
                || hasEventMark(event);
    }

    /**
     * An icon counts as present only when decoIconUrl is non-empty.
     */
    private boolean hasIcon(QuatefenContract.Event event) {
        return !TextUtils.isEmpty(event.decoIconUrl);
    }

    /**
     * Returns true when any of the six mark columns is non-empty. For example, a mark with only a
     * shape still produces an EventMark with a null name.
     */
    private boolean hasEventMark(QuatefenContract.Event event) {
        return !TextUtils.isEmpty(event.decoMarkText)
                || !TextUtils.isEmpty(event.decoMarkShape)
                || !TextUtils.isEmpty(event.decoMarkColorId)
                || !TextUtils.isEmpty(event.decoMarkColorArgbFrame)
                || !TextUtils.isEmpty(event.decoMarkColorArgbBackground)
                || !TextUtils.isEmpty(event.decoMarkColorArgbForeground);
    }

    /**
     * The EventData counterpart of hasDecoration, with the same rule applied to the record's field
     * names.
     */
    private boolean hasDecorationRecord(EventData event) {
        return !TextUtils.isEmpty(event.colorId)
                || !TextUtils.isEmpty(event.colorArgb)
                || !TextUtils.isEmpty(event.photoUri)
                || hasIconRecord(event)
                || hasEventMarkRecord(event);
    }

    /**
     * Returns true only for a non-empty iconId.
     */
    private boolean hasIconRecord(EventData event) {
        return !TextUtils.isEmpty(event.iconId);
    }

    /**
     * Checks the six mark fields of the record, just as hasEventMark checks the Event columns.
     */
    private boolean hasEventMarkRecord(EventData event) {
        return !TextUtils.isEmpty(event.markName)
                || !TextUtils.isEmpty(event.markKind)
                || !TextUtils.isEmpty(event.markColorCode)
                || !TextUtils.isEmpty(event.markColorRed)
                || !TextUtils.isEmpty(event.markColorGreen)
                || !TextUtils.isEmpty(event.markColorBlue);
    }

    /**
     * Copies the record first, then replaces tags from the given list. With a null or empty list,
     * tags keep their previous value.
     */
    public void copyFromRecordWithTags(EventData eventData, List<QuatefenContract.EventTag> cur) {
        this.copyFromRecord(eventData);
        this.assignTags(cur);
    }

    /**
     * Returns how many tags were assigned, 0 when the list is null or empty. In that case
     * this.tags is left untouched. Each ViewTag gets a fresh random token as contentId, so two
     * calls on the same rows produce different ids.
     */
    protected int assignTags(List<QuatefenContract.EventTag> cur) {
        if(cur != null && cur.size() > 0) {
            ArrayList<ViewTag> tagEvents = new ArrayList<>();
            for(QuatefenContract.EventTag tag : cur) {
                ViewTag tagEvent = new ViewTag();
                tagEvent.loadFrom(tag);
                tagEvent.contentId = AppUtils.randomToken();
                tagEvents.add(tagEvent);
            }
            this.tags = tagEvents;
            return tagEvents.size();
        }
        return 0;
    }

    /**
     * Fills the flags left null (for example by copyFromInstance) with their defaults: important,
     * holiday and complete become false.
     */
    public void normalize() {
        if (this.important == null) {
            this.important = Boolean.FALSE;
        }
        if (this.holiday == null) {
            this.holiday = Boolean.FALSE;
        }
        if (this.complete == null) {
            this.complete = Boolean.FALSE;
        }
    }

    /** altTitle に代替名を再解決する */
    public void resolveAltTitle() {
        // Clears altTitle first, so only diary-kind events end up with a value. The contents are
        // scanned in list order, and the first one that yields text wins. A TEXT item gives its
        // text; a WEBLINK gives its appearance text, or its url when that text is empty. For
        // example, [WEBLINK with an empty appearance text and url "u", TEXT "t"] gives "u".
        this.altTitle = null;
        if(!EventKind.DIARY.equals(EventKind.valueOfSelf(this.kind))) {
            return;
        }
        if(contents == null) {
            return;
        }
        for(ViewContent content : this.contents) {
            ContentType type = ContentType.valueOfSelf(content.type);
            if(ContentType.TEXT.equals(type)) {
                // StringUtils.fromJson may return null for content that does not parse, and that
                // content is then skipped.
                TextItem item = StringUtils.fromJson(content.value, TextItem.class);
                if(item != null && !TextUtils.isEmpty(item.text)) {
                    this.altTitle = item.text;
                }
            } else if(ContentType.WEBLINK.equals(type)) {
                WeblinkItem item = StringUtils.fromJson(content.value, WeblinkItem.class);
                if(item != null) {
                    if(item.appearance != null && !TextUtils.isEmpty(item.appearance.text)) {
                        this.altTitle = item.appearance.text;
                    } else if(!TextUtils.isEmpty(item.url)) {
                        this.altTitle = item.url;
                    }
                }
            }
            // The loop stops at the first content that set a non-empty altTitle. Later items are
            // not read.
            if(!TextUtils.isEmpty(this.altTitle)) {
                break;
            }
        }
    }

    /** decorationに概要画像を再解決する */
    public void resolvePhoto() {
        // Clears any existing photoUri, then takes the first content whose type has a photo. The
        // JSON item's uri is preferred, and content.localValue is the fallback. When nothing is
        // found, photoUri stays null.
        if(this.decoration != null) {
            this.decoration.photoUri = null;
        }
        if(contents == null) {
            return;
        }
        for(ViewContent content : this.contents) {
            ContentType type = ContentType.valueOfSelf(content.type);
            if(type != null && type.hasPhoto()) {
                QuatefenPhotoItem item = StringUtils.fromJson(content.value, QuatefenPhotoItem.class);
                String photo;
                if(item != null && !TextUtils.isEmpty(item.uri)) {
                    photo = item.uri;
                } else {
                    photo = content.localValue;
                }
                if(!TextUtils.isEmpty(photo)) {
                    // A Decoration is created only when a photo is actually found, so an event
                    // with no decoration and no photo keeps decoration null.
                    if(this.decoration == null) {
                        this.decoration = new Decoration();
                    }
                    this.decoration.photoUri = photo;
                    break;
                }
            }
        }
    }

    /** このイベントを開始時間にして表す */
    public ViewTime getBeginTime() {
        // Returns null when beginDay is null. A null beginMin is passed through to ViewTime as it
        // is.
        ViewTime t;
        if(this.beginDay != null) {
            t = new ViewTime(this.beginDay, this.beginMin, this.beginTz);
        } else {
            t = null;
        }
        return t;
    }

    /** このオブジェクトからイベントを生成する */
    public QuatefenContract.Event toEvent() {
        // Builds a new Event row from this object. When decoration is null, only the mark columns
        // are set, to null. The other deco columns are not assigned. calendarScale is copied only
        // when non-null, and rrulePBId goes to syncRecurringParentId.
        QuatefenContract.Event dest = new QuatefenContract.Event();
        dest.rowId = this.eventId;
        dest.calendarId = this.calendarId;

        dest.kind = this.kind;
        if (this.calendarScale != null) {
            dest.calendarScale = this.calendarScale;
        }
        dest.beginTimezone = this.beginTz;
        dest.beginDay = this.beginDay;
        dest.beginMinute = this.beginMin;
        dest.title = this.title;
        dest.important = this.important;
        dest.endTimezone = this.endTz;
        dest.endDay = this.endDay;
        dest.endMinute = this.endMin;
        dest.recurrence = this.rrule;
        dest.recurrenceEnd = this.rruleEnd;
        dest.recurringParentId = this.rrulePid;
        dest.recurringParentBeginTimezone = this.rrulePBTz;
        dest.syncRecurringParentId = this.rrulePBId;
        dest.recurringParentBeginDay = this.rrulePBDay;
        dest.recurringParentBeginMinute = this.rrulePBMin;
        dest.location = this.location;
        dest.summary = this.summary;
        dest.counterColorId = this.counterColor;
        dest.counterDownSinceAgo = this.counterAgo;
        dest.holiday = this.holiday;
        dest.complete = this.complete;
        dest.rating = this.rating;
        dest.type = this.type;
        // These flags are derived from the lists. A null list and an empty list both give false.
        dest.hasContents = this.contents != null && this.contents.size() > 0;
        dest.hasReminders = this.reminders != null && this.reminders.size() > 0;
        dest.altTitle = this.altTitle;
        dest.geolLon = this.geolLon;
        dest.geolLat = this.geolLat;
        // The extension is passed as a one-element array to mergeJsonStrings, whose output becomes
        // the stored extension.
        List<String> arr = new ArrayList<>();
        arr.add(this.extension);
        // 判定結果は使用されない
        EventSource.QUATEFEN_EVENTS.equals(EventSource.valueOfSelf(this.type));
        dest.extension = StringUtils.mergeJsonStrings(arr.toArray(new String[arr.size()]));
        // The mark columns are set to null first, so that if the decoration has no mark, or a mark
        // without color parts, those columns are written as null.
        dest.decoMarkText = null;
        dest.decoMarkShape = null;
        dest.decoMarkColorId = null;
        dest.decoMarkColorFill = null;
        dest.decoMarkColorArgbFrame = null;
        dest.decoMarkColorArgbBackground = null;
        dest.decoMarkColorArgbForeground = null;
        if(this.decoration != null) {
            dest.decoColorId = this.decoration.colorId;
            // The ARGB int is written back as lowercase hex without "#". For example, 0xFF336699
            // becomes "ff336699".
            dest.decoColorArgb = this.decoration.colorArgb == null ? null : Integer.toHexString(this.decoration.colorArgb);
            dest.decoPhotoUri = this.decoration.photoUri;
            // A preset icon wins over a custom icon. If the icon holds neither, decoIconUrl is set
            // to null. If there is no icon object, decoIconUrl is not assigned.
            if(this.decoration.icon != null) {
                if(this.decoration.icon.presetIcon != null) {
                    dest.decoIconUrl = this.decoration.icon.presetIcon.name;
                } else if(this.decoration.icon.customIcon != null) {
                    dest.decoIconUrl = this.decoration.icon.customIcon.name;
                } else {
                    dest.decoIconUrl = null;
                }
            }
            if(this.decoration.mark != null) {
                dest.decoMarkText = this.decoration.mark.name;
                dest.decoMarkShape = this.decoration.mark.kind == null ? null : this.decoration.mark.kind.value();
                if(this.decoration.mark.colorCode != null) {
                    dest.decoMarkColorId = this.decoration.mark.colorCode.code;
                    dest.decoMarkColorFill = this.decoration.mark.colorCode.enabled;
                }
                if(this.decoration.mark.colorArgb != null) {
                    // red, green and blue go back to the frame, background and foreground columns,
                    // mirroring the mapping in copyFromEvent.
                    dest.decoMarkColorArgbFrame = this.decoration.mark.colorArgb.red == null ? null : Integer.toHexString(this.decoration.mark.colorArgb.red);
                    dest.decoMarkColorArgbBackground = this.decoration.mark.colorArgb.green == null ? null : Integer.toHexString(this.decoration.mark.colorArgb.green);
                    dest.decoMarkColorArgbForeground = this.decoration.mark.colorArgb.blue == null ? null : Integer.toHexString(this.decoration.mark.colorArgb.blue);
                }
            }
        }
        dest.syncLastModified = this.syncLastModified;
        return dest;
    }

    /** このオブジェクトからイベントコンテンツを生成する */
    public List<QuatefenContract.EventContent> toContents() {
        // Orders are assigned 1-based by list position through pre-increment. For example, three
        // contents get orders 1, 2 and 3. A null list gives an empty result.
        List<QuatefenContract.EventContent> contents = new ArrayList<>();
        if(this.contents != null) {
            int order = 0;
            for (ViewContent c : this.contents) {
                contents.add(c.toEventContent(eventId, ++order));
            }
        }
        return contents;
    }

    /** このオブジェクトからリマインダを生成する */
    public List<QuatefenContract.EventReminder> toReminders() {
        // Each reminder is tied to eventId. No order value is given, and a null list gives an
        // empty result.
        List<QuatefenContract.EventReminder> rem = new ArrayList<>();
        if(this.reminders != null) {
            for (ViewReminder r : this.reminders) {
                QuatefenContract.EventReminder event = r.toEventReminder(eventId);
                rem.add(event);
            }
        }
        return rem;
    }

    /** このオブジェクトからタグを生成する */
    public List<QuatefenContract.EventTag> toTags() {
        // Numbered the same way as toContents, 1-based in list order, with eventId as the owner.
        List<QuatefenContract.EventTag> tagList = new ArrayList<>();
        if(this.tags != null) {
            int order = 0;
            for (ViewTag tag : this.tags) {
                tagList.add(tag.toEventTag(eventId, ++order));
            }
        }
        return tagList;
    }

    /** このイベントを終了時間にして表す */
    public ViewTime getEndTime() {
        // Returns null when endDay is null. Otherwise it pairs endDay, endMin and endTz the same
        // way getBeginTime pairs the begin fields.
        return this.endDay != null ? new ViewTime(this.endDay, this.endMin, this.endTz) : null;
    }

    /** 場所アイテムを検証する */
    public String validateLocation(Context context) {
        // Returns null when the location passes the length check against 1000. Otherwise it
        // returns a localized message with 1000 as its format argument.
        String message = null;
        if (!StringUtils.isEmptyOrWithinLength(this.location, 1000)) {
            message = context.getString(R.string.events__error_location_length, 1000);
        }
        return message;
    }

    /** 概要アイテムを検証する */
    public String validateSummary(Context context) {
        // The summary has the same 1000 limit and the same null-or-message result as
        // validateLocation.
        String message = null;
        if (!StringUtils.isEmptyOrWithinLength(this.summary, 1000)) {
            message = context.getString(R.string.events__error_summary_length, 1000);
        }
        return message;
    }

    /** タイトルを検証する */
    public String validateTitle(Context context) {
        // The title limit is 200. A null return means the title is valid.
        String message = null;
        if (!StringUtils.isEmptyOrWithinLength(this.title, 200)) {
            message = context.getString(R.string.events__error_title_length, 200);
        }
        return message;
    }

    /**
     * Appends the fields' string forms in a fixed order with no separators between them. Any
     * decoration, tags, contents and reminders add their own buildContent output in list order. A
     * field that is reordered, added or dropped here changes the resulting string for every event.
     */
    @Override
    protected StringBuilder buildContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(toLongString(this.eventId));
        sb.append(toLongString(this.calendarId));
        sb.append(nullToEmpty(this.kind));
        sb.append(nullToEmpty(this.beginTz));
        sb.append(toIntegerString(this.beginDay));
        sb.append(toIntegerString(this.beginMin));
        sb.append(nullToEmpty(this.title));
        sb.append(toBooleanString(this.important));
        sb.append(nullToEmpty(this.endTz));
        sb.append(toIntegerString(this.endDay));
        sb.append(toIntegerString(this.endMin));
        sb.append(nullToEmpty(this.eventStatus));
        sb.append(nullToEmpty(this.rrule));
        sb.append(toLongString(this.rruleEnd));
        sb.append(toLongString(this.rrulePid));
        sb.append(nullToEmpty(this.rrulePBTz));
        sb.append(toIntegerString(this.rrulePBDay));
        sb.append(toIntegerString(this.rrulePBMin));
        sb.append(nullToEmpty(this.location));
        sb.append(nullToEmpty(this.summary));
        sb.append(nullToEmpty(this.counterColor));
        sb.append(toLongString(this.counterAgo));
        sb.append(toBooleanString(this.holiday));
        sb.append(toBooleanString(this.complete));
        if(this.decoration != null) {
            sb.append(this.decoration.buildContent());
        }
        if(this.tags != null) {
            for(ViewTag cur : this.tags) {
                sb.append(cur.buildContent());
            }
        }
        if(this.contents != null) {
            for(ViewContent cur : this.contents) {
                sb.append(cur.buildContent());
            }
        }
        if(this.reminders != null) {
            for(ViewReminder cur : this.reminders) {
                sb.append(cur.buildContent());
            }
        }

        sb.append(nullToEmpty(this.altTitle));
        sb.append(toIntegerString(this.rating));
        sb.append(nullToEmpty(this.extension));

        sb.append(nullToEmpty(this.type));
        sb.append(nullToEmpty(this.geolLon));
        sb.append(nullToEmpty(this.geolLat));
        sb.append(nullToEmpty(this.syncId));
        sb.append(nullToEmpty(this.syncAccount));
        sb.append(toLongString(this.syncLastModified));
        sb.append(nullToEmpty(this.ownerAccount));
        sb.append(nullToEmpty(this.ownerName));
        sb.append(nullToEmpty(this.ownerAvatar));
        sb.append(nullToEmpty(this.ownerAuthnId));
        sb.append(nullToEmpty(this.creatorAccount));
        sb.append(nullToEmpty(this.creatorName));
        sb.append(nullToEmpty(this.creatorAvatar));
        sb.append(nullToEmpty(this.creatorAuthnId));
        return sb;
    }

    /**
     * Builds a comma-separated key=value line. Nested values are wrapped in braces or brackets,
     * and null fields are printed as "null".
     */
    @Override
    protected String toLogString() {
        String log = "";
        log += "_id=" + this.eventId;
        log += ", cid=" + this.calendarId;
        log += ", kind=" + this.kind;
        log += ", beginTz=" + this.beginTz;
        log += ", beginDay=" + this.beginDay;
        log += ", beginMin=" + this.beginMin;
        log += ", title=" + this.title;
        log += ", important=" + this.important;
        log += ", endTz=" + this.endTz;
        log += ", endDay=" + this.endDay;
        log += ", endMin=" + this.endMin;
        log += ", cs=" + this.eventStatus;
        log += ", rrule=" + this.rrule;
        log += ", rruleEnd=" + this.rruleEnd;
        log += ", rrulePID=" + this.rrulePid;
        log += ", rrulePBTz=" + this.rrulePBTz;
        log += ", rrulePBD=" + this.rrulePBDay;
        log += ", rrulePBMin=" + this.rrulePBMin;
        log += ", location=" + this.location;
        log += ", summary=" + this.summary;
        log += ", counterColor=" + this.counterColor;
        log += ", counterAgo=" + this.counterAgo;
        log += ", holiday=" + this.holiday;
        log += ", complete=" + this.complete;
        if(this.decoration != null) {
            log += ", decoration={" + this.decoration.toLogString() + "}";
        }
        if(this.tags != null) {
            String tagLog = "";
            int tIdx = 0;
            for(ViewTag tag : this.tags) {
                // A comma is added only before the second and later items, so a one-item list
                // prints with no separator.
                tagLog += (tIdx == 0 ? "" : ",") + tag.toLogString();
                ++tIdx;
            }
            log += ", tags=[" + tagLog + "]";
        }
        if(this.contents != null) {
            String arrLog = "";
            int arrIdx = 0;
            for(ViewContent c : this.contents) {
                arrLog += (arrIdx == 0 ? "" : ",") + c.toLogString();
                ++arrIdx;
            }
            log += ", contents=[" + arrLog + "]";
        }
        if(this.reminders != null) {
            String remLog = "";
            int remIdx = 0;
            for(ViewReminder r : this.reminders) {
                remLog += (remIdx == 0 ? "" : ",") + r.toLogString();
                ++remIdx;
            }
            log += ", reminders=[" + remLog + "]";
        }

        log += ", altTitle=" + this.altTitle;
        log += ", rating=" + this.rating;
        log += ", extension=" + this.extension;
        log += ", type=" + this.type;
        log += ", geolLon=" + this.geolLon;
        log += ", geolLat=" + this.geolLat;
        log += ", _syncId=" + this.syncId;
        log += ", _syncAccount=" + this.syncAccount;
        log += ", _syncLastModified=" + this.syncLastModified;
        log += ", ownerAccount=" + this.ownerAccount;
        log += ", ownerName=" + this.ownerName;
        log += ", ownerAvatar=" + this.ownerAvatar;
        log += ", ownerAuthnId=" + this.ownerAuthnId;
        log += ", creatorAccount=" + this.creatorAccount;
        log += ", creatorName=" + this.creatorName;
        log += ", creatorAvatar=" + this.creatorAvatar;
        log += ", creatorAuthnId=" + this.creatorAuthnId;
        return log;
    }

    /**
     * The scalar fields are copied directly, and decoration is cloned in depth through
     * Decoration.clone. The three lists are new ArrayLists holding the same ViewTag, ViewContent
     * and ViewReminder objects, so changing an item changes it in both copies.
     */
    @Override
    public ViewEvent clone() {
        ViewEvent clone = new ViewEvent();
        clone.eventId = this.eventId;
        clone.calendarId = this.calendarId;
        clone.kind = this.kind;
        clone.beginTz = this.beginTz;
        clone.beginDay = this.beginDay;
        clone.beginMin = this.beginMin;
        clone.title = this.title;
        clone.important = this.important;
        clone.endTz = this.endTz;
        clone.endDay = this.endDay;
        clone.endMin = this.endMin;
        clone.eventStatus = this.eventStatus;
        clone.rrule = this.rrule;
        clone.rruleEnd = this.rruleEnd;
        clone.rrulePid = this.rrulePid;
        clone.rrulePBId = this.rrulePBId;
        clone.rrulePBTz = this.rrulePBTz;
        clone.rrulePBDay = this.rrulePBDay;
        clone.rrulePBMin = this.rrulePBMin;
        clone.location = this.location;
        clone.summary = this.summary;
        clone.counterColor = this.counterColor;
        clone.counterAgo = this.counterAgo;
        clone.holiday = this.holiday;
        clone.complete = this.complete;
        clone.decoration = this.decoration == null ? null : this.decoration.clone();
        clone.tags = this.tags == null ? null : new ArrayList<ViewTag>(this.tags);
        clone.contents = this.contents == null ? null : new ArrayList<ViewContent>(this.contents);
        clone.reminders = this.reminders == null ? null : new ArrayList<ViewReminder>(this.reminders);
        clone.altTitle = this.altTitle;
        clone.rating = this.rating;
        clone.extension = this.extension;
        clone.type = this.type;
        clone.geolLon = this.geolLon;
        clone.geolLat = this.geolLat;
        clone.syncId = this.syncId;
        clone.syncAccount = this.syncAccount;
        clone.syncLastModified = this.syncLastModified;
        clone.calendarScale = this.calendarScale;
        clone.ownerAccount = this.ownerAccount;
        clone.ownerName = this.ownerName;
        clone.ownerAvatar = this.ownerAvatar;
        clone.ownerAuthnId = this.ownerAuthnId;
        clone.creatorAccount = this.creatorAccount;
        clone.creatorName = this.creatorName;
        clone.creatorAvatar = this.creatorAvatar;
        clone.creatorAuthnId = this.creatorAuthnId;
        return clone;
    }

    /** 装飾を表すクラス */
    public static class Decoration extends AbstractViewValue implements Cloneable {
        /**
         * colorId and colorArgb come from separate columns and may both be set. colorArgb holds
         * the parsed int, and photoUri is a URI string.
         */
        public String colorId;
        public Integer colorArgb;
        public String photoUri;
        public EventIcon icon;
        public EventMark mark;

        /**
         * Color id, ARGB and photo are appended as plain text. The icon and mark are appended as
         * JSON produced by a fresh JsonConverter, so any change to their JSON form changes this
         * content.
         */
        @Override
        protected StringBuilder buildContent() {
            StringBuilder sb = new StringBuilder();
            sb.append(nullToEmpty(this.colorId));
            sb.append(toIntegerString(this.colorArgb));
            sb.append(nullToEmpty(this.photoUri));
            JsonConverter json = new JsonConverter();
            sb.append(nullToEmpty(StringUtils.convertToJsonString(json, this.icon)));
            sb.append(nullToEmpty(StringUtils.convertToJsonString(json, this.mark)));
            return sb;
        }

        /**
         * Prints the same five parts as buildContent, labelled, with the icon and mark shown as
         * JSON.
         */
        @Override
        protected String toLogString() {
            String log = "";
            log += "cid=" + this.colorId;
            log += ", argb=" + this.colorArgb;
            log += ", photo=" + this.photoUri;
            JsonConverter json = new JsonConverter();
            log += ", icon=" + StringUtils.convertToJsonString(json, this.icon);
            log += ", mark=" + StringUtils.convertToJsonString(json, this.mark);
            return log;
        }

        /**
         * The icon and mark are cloned through their own clone methods, so the copy does not share
         * them with the original.
         */
        @Override
        public Decoration clone() {
            Decoration clone = new Decoration();
            clone.colorId = this.colorId;
            clone.colorArgb = this.colorArgb;
            clone.photoUri = this.photoUri;
            clone.icon = this.icon == null ? null : this.icon.clone();
            clone.mark = this.mark == null ? null : this.mark.clone();
            return clone;
        }

        /** Parcelable **/

        @Override
        public int describeContents() {
            // Always returns 0.
            return 0;
        }

        /**
         * Writes the fields in this order: color id, ARGB, photo, icon, mark. Decoration(Parcel)
         * reads them back in the same order, so the two must change together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeString(dest, this.colorId);
            ParcelUtils.writeIntegerObject(dest, this.colorArgb);
            ParcelUtils.writeString(dest, this.photoUri);
            ParcelUtils.writeParcelableDefault(dest, this.icon);
            ParcelUtils.writeParcelableDefault(dest, this.mark);
        }

        /**
         * Required by Parcelable. It rebuilds a Decoration through the private Parcel constructor.
         */
        public static final Parcelable.Creator<Decoration> CREATOR
                = new Parcelable.Creator<Decoration>() {

            @Override
            public Decoration createFromParcel(Parcel source) {
                return new Decoration(source);
            }

            @Override
            public Decoration[] newArray(int size) {
                return new Decoration[size];
            }
        };

        /**
         * Builds an empty decoration with every part null. copyFromEvent, copyFromRecord and
         * resolvePhoto use it.
         */
        public Decoration() {}

        /**
         * Reads exactly the sequence writeToParcel wrote. The icon and mark are loaded with their
         * own class loaders.
         */
        private Decoration(Parcel in) {
            this.colorId = ParcelUtils.readString(in);
            this.colorArgb = ParcelUtils.readIntegerObject(in);
            this.photoUri = ParcelUtils.readString(in);
            this.icon = (EventIcon) ParcelUtils.readParcelable(in, EventIcon.class.getClassLoader());
            this.mark = (EventMark) ParcelUtils.readParcelable(in, EventMark.class.getClassLoader());
        }
    }

    /** Parcelable **/

    @Override
    public int describeContents() {
        // Always returns 0.
        return 0;
    }

    /**
     * Writes all fields in one fixed order, which the private Parcel constructor repeats field for
     * field. Each child list is preceded by an int, 0 for null and 1 for present. That keeps a
     * null list distinct from an empty one after the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeLongObject(dest, this.eventId);
        ParcelUtils.writeLongObject(dest, this.calendarId);
        ParcelUtils.writeString(dest, this.kind);
        ParcelUtils.writeString(dest, this.beginTz);
        ParcelUtils.writeIntegerObject(dest, this.beginDay);
        ParcelUtils.writeIntegerObject(dest, this.beginMin);
        ParcelUtils.writeString(dest, this.title);
        ParcelUtils.writeBooleanObject(dest, this.important);
        ParcelUtils.writeString(dest, this.endTz);
        ParcelUtils.writeIntegerObject(dest, this.endDay);
        ParcelUtils.writeIntegerObject(dest, this.endMin);
        ParcelUtils.writeString(dest, this.eventStatus);
        ParcelUtils.writeString(dest, this.rrule);
        ParcelUtils.writeLongObject(dest, this.rruleEnd);
        ParcelUtils.writeLongObject(dest, this.rrulePid);
        ParcelUtils.writeString(dest, this.rrulePBId);
        ParcelUtils.writeString(dest, this.rrulePBTz);
        ParcelUtils.writeIntegerObject(dest, this.rrulePBDay);
        ParcelUtils.writeIntegerObject(dest, this.rrulePBMin);
        ParcelUtils.writeString(dest, this.location);
        ParcelUtils.writeString(dest, this.summary);
        ParcelUtils.writeString(dest, this.counterColor);
        ParcelUtils.writeLongObject(dest, this.counterAgo);
        ParcelUtils.writeBooleanObject(dest, this.holiday);
        ParcelUtils.writeBooleanObject(dest, this.complete);
        ParcelUtils.writeParcelableDefault(dest, this.decoration);
        // The marker is written before the list so the reader knows whether a typed list follows.
        dest.writeInt(this.tags == null ? 0 : 1);
        if(this.tags != null) {
            dest.writeTypedList(this.tags);
        }
        dest.writeInt(this.contents == null ? 0 : 1);
        if(this.contents != null) {
            dest.writeTypedList(this.contents);
        }
        dest.writeInt(this.reminders == null ? 0 : 1);
        if(this.reminders != null) {
            dest.writeTypedList(this.reminders);
        }
        ParcelUtils.writeString(dest, this.altTitle);
        ParcelUtils.writeIntegerObject(dest, this.rating);
        ParcelUtils.writeString(dest, this.extension);
        ParcelUtils.writeString(dest, this.type);
        ParcelUtils.writeString(dest, this.geolLon);
        ParcelUtils.writeString(dest, this.geolLat);
        ParcelUtils.writeString(dest, this.syncId);
        ParcelUtils.writeString(dest, this.syncAccount);
        ParcelUtils.writeLongObject(dest, this.syncLastModified);
        // calendarScale is written after syncLastModified, not beside the other time fields. The
        // reader must keep this exact position.
        ParcelUtils.writeString(dest, this.calendarScale);
        ParcelUtils.writeString(dest, this.ownerAccount);
        ParcelUtils.writeString(dest, this.ownerName);
        ParcelUtils.writeString(dest, this.ownerAvatar);
        ParcelUtils.writeString(dest, this.ownerAuthnId);
        ParcelUtils.writeString(dest, this.creatorAccount);
        ParcelUtils.writeString(dest, this.creatorName);
        ParcelUtils.writeString(dest, this.creatorAvatar);
        ParcelUtils.writeString(dest, this.creatorAuthnId);
    }

    /**
     * Required by Parcelable. It delegates to the private constructor below.
     */
    public static final Parcelable.Creator<ViewEvent> CREATOR
            = new Parcelable.Creator<ViewEvent>() {

        @Override
        public ViewEvent createFromParcel(Parcel source) {
            return new ViewEvent(source);
        }

        @Override
        public ViewEvent[] newArray(int size) {
            return new ViewEvent[size];
        }
    };

    /**
     * Builds an empty event whose three flags are FALSE and every other field is null. The
     * copyFrom methods fill it in.
     */
    public ViewEvent() {
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them. Any mismatch shifts every
     * later field.
     */
    private ViewEvent(Parcel in) {
        this.eventId = ParcelUtils.readLongObject(in);
        this.calendarId = ParcelUtils.readLongObject(in);
        this.kind = ParcelUtils.readString(in);
        this.beginTz = ParcelUtils.readString(in);
        this.beginDay = ParcelUtils.readIntegerObject(in);
        this.beginMin = ParcelUtils.readIntegerObject(in);
        this.title = ParcelUtils.readString(in);
        this.important = ParcelUtils.readBooleanObject(in);
        this.endTz = ParcelUtils.readString(in);
        this.endDay = ParcelUtils.readIntegerObject(in);
        this.endMin = ParcelUtils.readIntegerObject(in);
        this.eventStatus = ParcelUtils.readString(in);
        this.rrule = ParcelUtils.readString(in);
        this.rruleEnd = ParcelUtils.readLongObject(in);
        this.rrulePid = ParcelUtils.readLongObject(in);
        this.rrulePBId = ParcelUtils.readString(in);
        this.rrulePBTz = ParcelUtils.readString(in);
        this.rrulePBDay = ParcelUtils.readIntegerObject(in);
        this.rrulePBMin = ParcelUtils.readIntegerObject(in);
        this.location = ParcelUtils.readString(in);
        this.summary = ParcelUtils.readString(in);
        this.counterColor = ParcelUtils.readString(in);
        this.counterAgo = ParcelUtils.readLongObject(in);
        this.holiday = ParcelUtils.readBooleanObject(in);
        this.complete = ParcelUtils.readBooleanObject(in);
        this.decoration = (Decoration) ParcelUtils.readParcelable(in, Decoration.class.getClassLoader());
        // A 0 marker restores null. Any other value means a typed list was written next and is
        // read through that item type's CREATOR.
        if(in.readInt() == 0) {
            this.tags = null;
        } else {
            this.tags = in.createTypedArrayList(ViewTag.CREATOR);
        }
        if(in.readInt() == 0) {
            this.contents = null;
        } else {
            this.contents = in.createTypedArrayList(ViewContent.CREATOR);
        }
        if(in.readInt() == 0) {
            this.reminders = null;
        } else {
            this.reminders = in.createTypedArrayList(ViewReminder.CREATOR);
        }
        this.altTitle = ParcelUtils.readString(in);
        this.rating = ParcelUtils.readIntegerObject(in);
        this.extension = ParcelUtils.readString(in);
        this.type = ParcelUtils.readString(in);
        this.geolLon = ParcelUtils.readString(in);
        this.geolLat = ParcelUtils.readString(in);
        this.syncId = ParcelUtils.readString(in);
        this.syncAccount = ParcelUtils.readString(in);
        this.syncLastModified = ParcelUtils.readLongObject(in);
        this.calendarScale = ParcelUtils.readString(in);
        this.ownerAccount = ParcelUtils.readString(in);
        this.ownerName = ParcelUtils.readString(in);
        this.ownerAvatar = ParcelUtils.readString(in);
        this.ownerAuthnId = ParcelUtils.readString(in);
        this.creatorAccount = ParcelUtils.readString(in);
        this.creatorName = ParcelUtils.readString(in);
        this.creatorAvatar = ParcelUtils.readString(in);
        this.creatorAuthnId = ParcelUtils.readString(in);
    }
}
