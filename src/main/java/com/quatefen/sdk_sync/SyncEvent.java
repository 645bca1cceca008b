package com.quatefen.sdk_sync;

import android.text.TextUtils;
import android.util.Pair;

import com.quatefen.sdk_db.QuatefenContract;

import app.content.ContentType;
import content.PhotoItem;
import app.content.TextItem;
import app.content.WeblinkItem;
import app.dao.annotation.DaoBinding;
import json.JsonConverter;
import com.fasterxml.jackson.databind.JsonNode;
import app.util.AuthManager;
import app.util.DateTimeUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

import api.model.ColorRef;
import api.model.ContentItem;
import api.model.Decoration;
import api.model.DateTimeValue;
import api.model.Event;
import api.model.EventCounter;
import api.model.GeoLocation;
import api.model.Mark;
import api.model.MarkColor;
import api.model.Person;
import api.model.Photo;
import api.model.RecurringParent;
import api.model.Reminder;
import api.model.ThemeColors;

import calendar.model.EventKind;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Maps one local event row to and from the cloud Event model. Related rows live in the four child
 * lists, which are kept in step by the set* methods.
 */
@DaoBinding(daoClass = SyncEventAccessor.EventSyncDao.class)
class SyncEvent extends QuatefenContract.Event {

    private static final String TAG = SyncEvent.class.getSimpleName();

    /**
     * Entries that setContents flags as stale stay in this list. updatePhotoUri skips them.
     */
    public List<SyncEventContent> contents = new ArrayList<SyncEventContent>();

    public List<EventTagBuilder> tags = new ArrayList<EventTagBuilder>();

    public List<EventReminderMapper> reminders = new ArrayList<EventReminderMapper>();

    public List<EventHashTagBuilder> hashTags = new ArrayList<EventHashTagBuilder>();

    /*************************************************************************************
     *
     * from Local to Cloud
     *
     *************************************************************************************/

    private DateTimeValue buildBegin(TzDateTime logicalStartDate) {
        // No startTime means no begin is sent. Any end is still built on its own.
        if (startTime == null) {
            return null;
        }
        // An empty category is replaced by the default time zone id and written back to this object. It is then
        // passed to buildDateTime as the time zone id.
        if (TextUtils.isEmpty(category)) {
            category = AuthManager.getInstance().getDefaultTimeZoneId();
        }
        return buildDateTime(category, startDay, endDay, logicalStartDate);
    }

    private DateTimeValue buildEnd(TzDateTime logicalStartDate) {
        if (endTime == null) {
            return null;
        }
        // An empty rrule is likewise replaced by the default time zone id and written back. It is the time zone
        // id for the end value.
        if (TextUtils.isEmpty(rrule)) {
            rrule = AuthManager.getInstance().getDefaultTimeZoneId();
        }
        // endMinute is the day and beginMinute the minutes. These are the same fields that
        // setBeginEnd fills from the cloud end value.
        return buildDateTime(rrule, endMinute, beginMinute, logicalStartDate);
    }

    /**
     * Always returns null, so recurrenceEnd is never sent.
     */
    private DateTimeValue buildRecurrenceEnd(TzDateTime logicalStartDate) {
        // Not implemented
        return null;
    }

    /**
     * A non-null syncTime marks a recurring child. Its parent begin is rebuilt from the fields
     * that setRecurringBegin stored: url as the zone, status as the day and visibility as the
     * minutes.
     */
    private RecurringParent buildRecurringParent(TzDateTime logicalStartDate) {
        if (syncTime == null) {
            return null;
        }
        RecurringParent recurrent = new RecurringParent();
        recurrent.begin = buildDateTime(url, status, visibility, logicalStartDate);
        recurrent.id = organizer;
        return recurrent;
    }

    /**
     * format is a time zone id for TimeZone.getTimeZone, and an unknown id falls back to GMT.
     * Exactly one of date and datetime is set: date when endDay is null, datetime otherwise.
     */
    private DateTimeValue buildDateTime(String format, Integer startDay, Integer endDay, TzDateTime logicalStartDate) {
        DateTimeValue dt = new DateTimeValue();
        dt.timezone = format;
        if (endDay == null) {
            // Without minutes the value is a plain date.
            dt.datetime = null;
            dt.date = DateTimeUtils.formatDateTime(startDay, endDay, false, TimeZone.getTimeZone(format), logicalStartDate);
        } else {
            // With minutes the value carries a time of day.
            dt.datetime = DateTimeUtils.formatDateTime(startDay, endDay, false, TimeZone.getTimeZone(format), logicalStartDate);
            dt.date = null;
        }
        return dt;
    }

    /**
     * Returns null rather than an empty list when there is nothing to send. Every entry is
     * converted in list order.
     */
    private List<ContentItem> buildContents(JsonConverter converter) {
        if (contents == null || contents.size() == 0) {
            return null;
        }
        List<ContentItem> contentItems = new ArrayList<ContentItem>();
        for (SyncEventContent syncEventContent : contents) {
            ContentItem item = syncEventContent.toContentRecord(new ContentItem(), converter);
            contentItems.add(item);
        }
        return contentItems;
    }

    /**
     * The counter is sent only when downSinceAgo is set. A counterColorId on its own is dropped.
     */
    private EventCounter buildCounter() {
        EventCounter counter = null;
        if (downSinceAgo != null) {
            counter = new EventCounter();
            counter.colorId = counterColorId;
            counter.downSinceAgo = downSinceAgo;
        }
        return counter;
    }

    /**
     * Returns null when every decoration field is empty, so no decoration object is sent. Each
     * nested object is created only when at least one of its own fields has a value.
     */
    private Decoration buildDecoration(JsonConverter converter) {
        if (TextUtils.isEmpty(colorId)
                && TextUtils.isEmpty(colorArgb)
                && TextUtils.isEmpty(iconUrl)
                && TextUtils.isEmpty(markText)
                && TextUtils.isEmpty(markShape)
                && TextUtils.isEmpty(markColorId)
                && markFill == null
                && TextUtils.isEmpty(markFrame)
                && TextUtils.isEmpty(markBackground)
                && TextUtils.isEmpty(markForeground)
                && TextUtils.isEmpty(photoUri)) {
            return null;
        }
        Decoration decoration = new Decoration();
        if (!TextUtils.isEmpty(colorId) || !TextUtils.isEmpty(colorArgb)) {
            decoration.color = new ColorRef();
            decoration.color.id = colorId;
            decoration.color.argb = colorArgb;
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            decoration.iconUrl = iconUrl;
        }
        if (!TextUtils.isEmpty(markText)
                || !TextUtils.isEmpty(markShape)
                || !TextUtils.isEmpty(markColorId)
                || markFill != null
                || !TextUtils.isEmpty(markFrame)
                || !TextUtils.isEmpty(markBackground)
                || !TextUtils.isEmpty(markForeground)) {
            decoration.mark = new Mark();
            decoration.mark.text = markText;
            decoration.mark.shape = markShape;
            if (!TextUtils.isEmpty(markColorId)
                    || markFill != null
                    || !TextUtils.isEmpty(markFrame)
                    || !TextUtils.isEmpty(markBackground)
                    || !TextUtils.isEmpty(markForeground)) {
                decoration.mark.color = new MarkColor();
                decoration.mark.color.id = markColorId;
                // fill is sent only alongside a mark color id, and a null markFill is sent as
                // false.
                if (!TextUtils.isEmpty(decoration.mark.color.id)) {
                    decoration.mark.color.fill = (markFill == null ? false : markFill);
                }
                if (!TextUtils.isEmpty(markFrame)
                        || !TextUtils.isEmpty(markBackground)
                        || !TextUtils.isEmpty(markForeground)) {
                    decoration.mark.color.argb = new ThemeColors();
                    decoration.mark.color.argb.frame = markFrame;
                    decoration.mark.color.argb.background = markBackground;
                    decoration.mark.color.argb.foreground = markForeground;
                }
            }
        }
        if (!TextUtils.isEmpty(photoUri)) {
            decoration.photo = new Photo();
            decoration.photo.uri = photoUri;
        }
        return decoration;
    }

    private JsonNode buildExtension(JsonConverter converter) {
        if (TextUtils.isEmpty(extensionJson)) {
            return null;
        }
        return converter.parse(extensionJson);
    }

    private GeoLocation buildGeolocation() {
        // A location needs both coordinates. With only one, none is sent. distance is never sent.
        if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
            return null;
        }
        GeoLocation geolocation = new GeoLocation();
        geolocation.longitude = longitude;
        geolocation.latitude = latitude;
        geolocation.distance = null;
        return geolocation;
    }

    private List<String> buildHashTags() {
        if (hashTags == null || hashTags.size() == 0) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (EventHashTagBuilder hashTag : hashTags) {
            names.add(hashTag.tagName);
        }
        return names;
    }

    /**
     * Reminders for which copyTo returns null are dropped. The result can be an empty list even
     * when reminders is not empty.
     */
    private List<Reminder> buildReminders() {
        if (reminders == null || reminders.size() == 0) {
            return null;
        }
        List<Reminder> data = new ArrayList<Reminder>();
        for (EventReminderMapper reminder : reminders) {
            Reminder copied = reminder.copyTo(new Reminder());
            if (copied != null) {
                data.add(copied);
            }
        }
        return data;
    }

    private List<String> buildTags() {
        if (tags == null || tags.size() == 0) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (EventTagBuilder tag : tags) {
            names.add(tag.tagName);
        }
        return names;
    }

    /**
     * Minutes come from endDay and beginMinute, the same fields setBeginEnd writes them to. Keep
     * both methods aligned.
     */
    private void fillBeginEnd(Event eventData, TzDateTime logicalStartDate) {
        eventData.begin = buildBegin(logicalStartDate);
        eventData.beginMinutes = endDay;
        eventData.end = buildEnd(logicalStartDate);
        eventData.endMinutes = beginMinute;
    }


    /*************************************************************************************
     *
     * from Cloud to Local
     *
     *************************************************************************************/

    private void setContents(List<ContentItem> items, JsonConverter converter) {
        // Merges cloud items into contents by id. All existing entries are flagged stale first. An
        // entry whose eventId matches an item id is reused and unflagged. Unmatched entries stay
        // in the list as stale. If two local entries share an eventId, only the later one can be
        // reused.
        Map<String, SyncEventContent> contentMap = new HashMap<String, SyncEventContent>();
        int contentType = 1;
        if (contents != null) {
            for (SyncEventContent content : contents) {
                content.stale = true;
                contentMap.put(content.eventId, content);
            }
        }
        if (items != null && items.size() > 0) {
            for (ContentItem item : items) {
                SyncEventContent content = contentMap.get(item.id);
                // An item with no id or an unknown id gets a new entry.
                if (content == null) {
                    content = new SyncEventContent();
                }
                content = content.fromContentRecord(item, converter);
                content.eventRowId = this.rowId;
                content.syncData = this.eventId;
                // contentType is the 1-based position in the cloud order. The third item gets 3.
                content.contentType = contentType++;
                content.stale = false;
                // Reused rows are already in the list. Only entries without a rowId are appended.
                if (content.rowId == null) {
                    this.contents.add(content);
                }
            }
        }
    }

    private void setCounter(EventCounter counter) {
        // A null counter clears both fields.
        if (counter == null) {
            counterColorId = null;
            downSinceAgo   = null;
        } else {
            counterColorId = counter.colorId;
            downSinceAgo = counter.downSinceAgo;
        }
    }

    /**
     * The cloud creator is stored in the owner* fields.
     */
    private void setCreator(Person creator) {
        if (creator == null) {
            ownerAccount = null;
            ownerName = null;
            ownerAvatar = null;
        } else {
            ownerAccount = creator.account;
            ownerName = creator.name;
            ownerAvatar = creator.avatar;
            ownerAuthnId = creator.authnId;
        }
    }

    /**
     * A null decoration clears every decoration field. A decoration without a mark clears all mark
     * fields.
     */
    private void setDecoration(Decoration decoration) {
        if (decoration == null) {
            colorId = null;
            colorArgb = null;
            iconUrl = null;
            markText = null;
            markShape = null;
            markColorId = null;
            markFill = null;
            markFrame = null;
            markBackground = null;
            markForeground = null;
            photoUri = null;
        } else {
            if (decoration.color != null) {
                colorId = decoration.color.id;
                colorArgb = decoration.color.argb;
            }
            iconUrl = decoration.iconUrl;
            if (decoration.mark != null) {
                markText = decoration.mark.text;
                markShape = decoration.mark.shape;
                if (decoration.mark.color != null) {
                    markColorId = decoration.mark.color.id;
                    markFill = decoration.mark.color.fill;
                    if (decoration.mark.color.argb != null) {
                        markFrame = decoration.mark.color.argb.frame;
                        markBackground = decoration.mark.color.argb.background;
                        markForeground = decoration.mark.color.argb.foreground;
                    }
                }
            } else {
                markText = null;
                markShape = null;
                markColorId = null;
                markFill = null;
                markFrame = null;
                markBackground = null;
                markForeground = null;
            }
            if (decoration.photo != null) {
                photoUri = decoration.photo.uri;
            }
        }
    }

    private void setExtension(JsonNode extension, JsonConverter converter) {
        // A JSON null node is treated the same as a missing extension.
        if (extension == null || extension.isNull()) {
            extensionJson = null;
        } else {
            extensionJson = converter.toJson(extension);
        }
    }

    /**
     * Stores begin and end as zone id, Julian day, minutes and zone offset. startTime and endTime
     * are recomputed from these when both values are present.
     */
    private void setBeginEnd(DateTimeValue begin, Integer eventBeginMinuteValue, DateTimeValue end, Integer eventEndMinuteValue) throws ParseException {
        TzDateTime beginDate = null, endDate = null;
        if (begin == null) {
            this.category = null;
            this.priority = null;
            this.startDay = null;
            this.startTime = null;
            this.endDay = null;
        } else {
            beginDate = toDateTime(begin);

            this.category = begin.timezone;
            // The Julian day is taken in the value's own UTC offset, not the device zone.
            this.startDay = TzDateTime.getJulianDayWithOffset(beginDate.getMillis(false), beginDate.utcOffset);
            if (eventBeginMinuteValue != null && eventBeginMinuteValue >= 1440) {
                // Minutes of 1440 or more run past midnight, so the day is moved back by one.
                this.startDay = this.startDay - 1;
            }
            // The begin minutes are kept in endDay. For example, begin on Julian day 2460000 with
            // 1500 minutes gives startDay 2459999 and endDay 1500.
            this.endDay = eventBeginMinuteValue;
            this.startTime = beginDate.getMillis(false);

            TimeZone timeZone = TimeZone.getTimeZone(begin.timezone);
            // The offset is in milliseconds and includes daylight saving at that instant. A +09:00
            // zone gives 32400000.
            this.priority = timeZone.getOffset(beginDate.getMillis(false));
        }
        if (end == null) {
            this.rrule = null;
            this.duration = null;
            this.endTime = null;
            this.beginMinute = null;
        } else {
            endDate = toDateTime(end);

            this.rrule = end.timezone;
            // The end Julian day is stored in endMinute and the end minutes in beginMinute.
            this.endMinute = TzDateTime.getJulianDayWithOffset(endDate.getMillis(false), endDate.utcOffset);
            if (eventEndMinuteValue != null && eventEndMinuteValue >= 1440) {
                // Minutes of 1440 or more run past midnight, so the day is moved back by one.
                this.endMinute = this.endMinute - 1;
            }
            this.beginMinute = eventEndMinuteValue;

            TimeZone timeZone = TimeZone.getTimeZone(end.timezone);
            this.duration = timeZone.getOffset(endDate.getMillis(false));
        }

        // With both ends known, the range from toTimeRange replaces the startTime set above. With
        // only a begin, startTime stays the parsed begin millis.
        if (begin != null && end != null) {
            Pair<Long, Long> timeRange = DateTimeUtils.toTimeRange(this.category, this.startDay, this.endDay, this.rrule, this.endMinute, this.beginMinute);
            this.startTime = timeRange.first;
            this.endTime = timeRange.second;
        }
    }

    private void setGeolocation(GeoLocation geolocation) {
        // Both coordinates must be non-empty, or both fields are cleared.
        if (geolocation == null
                || TextUtils.isEmpty(geolocation.longitude)
                || TextUtils.isEmpty(geolocation.latitude)) {
            this.longitude = null;
            this.latitude = null;
        } else {
            this.longitude = geolocation.longitude;
            this.latitude = geolocation.latitude;
        }
    }

    private void setHashTags(List<String> hashTags) {
        // Rebuilt from scratch on every sync. tagType is the 1-based position in the cloud list.
        this.hashTags.clear();
        if (hashTags != null && hashTags.size() > 0) {
            int tagType = 1;
            for (String hashTag : hashTags) {
                QuatefenContract.EventHashTag tag = new EventHashTagBuilder()
                        .withValue(hashTag);
                tag.tagType = tagType++;
                ((List) this.hashTags).add(tag);
            }
        }
    }

    private void setLastModifier(Person lastModifier) {
        if (lastModifier == null) {
            lastModifierAccount = null;
            lastModifierName = null;
            lastModifierAvatar = null;
        } else {
            lastModifierAccount = lastModifier.account;
            lastModifierName = lastModifier.name;
            lastModifierAvatar = lastModifier.avatar;
            lastModifierAuthnId = lastModifier.authnId;
        }
    }

    /**
     * The cloud owner is stored in title, description, location and startText.
     */
    private void setOwner(Person creator) {
        if (creator == null) {
            title = null;
            description = null;
            location = null;
        } else {
            title = creator.account;
            description = creator.name;
            location = creator.avatar;
            startText = creator.authnId;
        }
    }

    private void setRecurringParent(RecurringParent recurringParent) throws ParseException {
        // A null parent clears created, url, colorIndex, syncTime and visibility.
        if (recurringParent == null) {
            created   = null;
            url       = null;
            colorIndex  = null;
            syncTime    = null;
            visibility  = null;
        } else {
            organizer = recurringParent.id;
            setRecurringBegin(recurringParent.begin);
        }
    }

    /**
     * begin must not be null, because its timezone is read first. status depends on endDay, so
     * setBeginEnd has to run before this.
     */
    private void setRecurringBegin(final DateTimeValue begin) throws ParseException {
        url = begin.timezone;
        TzDateTime beginDate = toDateTime(begin);
        syncTime = beginDate.getMillis(false);
        status = DateTimeUtils.resolveDate(beginDate.year, beginDate.month, beginDate.day, endDay, beginDate.zoneId, beginDate);
        TzDateTime beginDateTime = new TzDateTime(begin.timezone);
        beginDateTime.setMillis(syncTime);
        beginDateTime.computeMillis(false);
        // Minutes of the day in the begin zone. 09:30 gives 570.
        visibility = beginDateTime.hour * 60 + beginDateTime.minute;
        // The offset is in milliseconds at the parent begin instant, including daylight saving.
        colorIndex = TimeZone.getTimeZone(begin.timezone).getOffset(syncTime);
    }

    private void setReminders(List<Reminder> reminders) {
        // Rebuilt from scratch on every sync. Each reminder takes this event's rowId, which is
        // null for an event not yet stored.
        this.reminders.clear();
        if (reminders != null && reminders.size() > 0) {
            for (Reminder reminder : reminders) {
                QuatefenContract.EventReminder eventReminder = new EventReminderMapper().copyFrom(reminder);
                eventReminder.eventRowId = this.rowId;
                ((List) this.reminders).add(eventReminder);
            }
        }
    }

    private void setTags(List<String> tags) {
        // Rebuilt from scratch on every sync. tagType is the 1-based position in the cloud list.
        this.tags.clear();
        if (tags != null && tags.size() > 0) {
            int tagType = 1;
            for (String tag : tags) {
                QuatefenContract.EventTag eventTag = new EventTagBuilder()
                        .withValue(tag);
                eventTag.sequence = tagType++;
                ((List) this.tags).add(eventTag);
            }
        }
    }


    /*************************************************************************************
     *
     * Detail
     *
     *************************************************************************************/

    public static TzDateTime toDateTime(final DateTimeValue value) throws ParseException {
        // Returns null only for a null value.
        if (value == null) {
            return null;
        }
        TzDateTime date = null;

        TimeZone timeZone = TimeZone.getTimeZone(value.timezone);
        date = new TzDateTime(timeZone.getID());

        long millis;
        // date takes priority when both date and datetime are filled.
        if (!TextUtils.isEmpty(value.date)) {
            millis = DateTimeUtils.parseDate(value.date, false, false, timeZone);
        } else if (!TextUtils.isEmpty(value.datetime)) {
            millis = DateTimeUtils.parseDate(value.datetime, true, false, timeZone);
        } else {
            // With neither field filled, this throws IllegalArgumentException rather than
            // ParseException.
            throw new IllegalArgumentException("Invalid datetime");
        }
        date.setMillis(millis);

        return date;
    }

    /**
     * Only diary events get a comment text. The first content with a non-empty text wins. A
     * weblink uses its appearance text before its url.
     */
    public void updateCommentText(JsonConverter converter) {
        // コメントテキストを取得
        this.commentText = null;
        if (!EventKind.DIARY.equals(EventKind.valueOfSelf(this.eventType))) {
            // 日記以外は対象外
            return;
        }
        if (this.contents == null) {
            // コンテンツなし
            return;
        }
        for (QuatefenContract.EventContent eventContent : this.contents) {
            ContentType type = ContentType.valueOfSelf(eventContent.type);
            if (ContentType.TEXT.equals(type)) {
                TextItem textItem = StringUtils.fromJson(eventContent.value, TextItem.class);
                if (textItem != null && !TextUtils.isEmpty(textItem.text)) {
                    this.commentText = textItem.text;
                }
            } else if (ContentType.WEBLINK.equals(type)) {
                WeblinkItem weblinkItem = StringUtils.fromJson(eventContent.value, WeblinkItem.class);
                if (weblinkItem != null) {
                    if (weblinkItem.appearance != null && !TextUtils.isEmpty(weblinkItem.appearance.text)) {
                        this.commentText = weblinkItem.appearance.text;
                    } else if (!TextUtils.isEmpty(weblinkItem.url)) {
                        this.commentText = weblinkItem.url;
                    }
                }
            }
            if (!TextUtils.isEmpty(this.commentText)) {
                // コメントがあれば優先で保持
                break;
            }
        }
    }

    /**
     * Picks the first current photo-capable content with a non-empty uri. If none is found,
     * photoUri keeps the last candidate tried, which may be null or empty.
     */
    public void updatePhotoUri(boolean photoInLocation) {
        // 代表写真を取得
        this.photoUri = null;
        if (this.contents == null) {
            // コンテンツなし
            return;
        }
        for (SyncEventContent eventContent : this.contents) {
            if (eventContent.stale) {
                // 対象外コンテンツ
                continue;
            }
            ContentType type = ContentType.valueOfSelf(eventContent.title);
            if (type == null || !type.hasPhoto()) continue;
            String uri = null;
            PhotoItem photoItem = StringUtils.fromJson(eventContent.description, PhotoItem.class);
            if (photoItem != null && !TextUtils.isEmpty(photoItem.uri)) {
                uri = photoItem.uri;
            } else if (photoInLocation) {
                // Used only when photoInLocation is set and the JSON has no uri.
                uri = eventContent.location;
            }
            this.photoUri = uri;
            if (!TextUtils.isEmpty(this.photoUri)) {
                // 写真があれば優先で保持
                break;
            }
        }
    }

    /*************************************************************************************
     *
     * common
     *
     *************************************************************************************/

    @Override
    public SyncEvent clone() {
        // Copies every column. The child lists are new lists, but their elements are shared with
        // this event, so changing an element such as its stale flag shows up in both.
        SyncEvent clone = new SyncEvent();
        clone.rowId = this.rowId;
        clone.calendarId = this.calendarId;
        clone.title = this.title;
        clone.description = this.description;
        clone.location = this.location;
        clone.startText = this.startText;
        clone.eventType = this.eventType;
        clone.category = this.category;
        clone.priority = this.priority;
        clone.startTime = this.startTime;
        clone.startDay = this.startDay;
        clone.endDay = this.endDay;
        clone.rrule = this.rrule;
        clone.duration = this.duration;
        clone.endTime = this.endTime;
        clone.endMinute = this.endMinute;
        clone.beginMinute = this.beginMinute;
        clone.calendarType = this.calendarType;
        clone.timeZone = this.timeZone;
        clone.dirtyFlag = this.dirtyFlag;
        clone.created = this.created;
        clone.organizer = this.organizer;
        clone.url = this.url;
        clone.colorIndex = this.colorIndex;
        clone.syncTime = this.syncTime;
        clone.status = this.status;
        clone.visibility = this.visibility;
        clone.exrule = this.exrule;
        clone.commentText = this.commentText;
        clone.locationText = this.locationText;
        clone.summary = this.summary;
        clone.subtitle = this.subtitle;
        clone.colorId = this.colorId;
        clone.colorArgb = this.colorArgb;
        clone.iconUrl = this.iconUrl;
        clone.markText = this.markText;
        clone.markShape = this.markShape;
        clone.markColorId = this.markColorId;
        clone.markFill = this.markFill;
        clone.markFrame = this.markFrame;
        clone.markBackground = this.markBackground;
        clone.markForeground = this.markForeground;
        clone.photoUri = this.photoUri;
        clone.counterColorId = this.counterColorId;
        clone.downSinceAgo = this.downSinceAgo;
        clone.rating = this.rating;
        clone.holiday = this.holiday;
        clone.important = this.important;
        clone.completed = this.completed;
        clone.extra = this.extra;
        clone.type = this.type;
        clone.longitude = this.longitude;
        clone.latitude = this.latitude;
        clone.extensionJson = this.extensionJson;
        clone.alternativeUri = this.alternativeUri;
        clone.expansionText = this.expansionText;
        clone.eventId = this.eventId;
        clone.createdAt = this.createdAt;
        clone.ownerAccount = this.ownerAccount;
        clone.ownerName = this.ownerName;
        clone.ownerAvatar = this.ownerAvatar;
        clone.ownerAuthnId = this.ownerAuthnId;
        clone.lastModified = this.lastModified;
        clone.lastModifierAccount = this.lastModifierAccount;
        clone.lastModifierName = this.lastModifierName;
        clone.lastModifierAvatar = this.lastModifierAvatar;
        clone.lastModifierAuthnId = this.lastModifierAuthnId;
        clone.localVersion = this.localVersion;
        clone.remoteVersion = this.remoteVersion;
        clone.syncedAt = this.syncedAt;
        clone.syncState = this.syncState;
        clone.commentCount = this.commentCount;
        clone.likeCount = this.likeCount;
        clone.stamp = this.stamp;
        clone.stampCount = this.stampCount;
        clone.like = this.like;
        clone.canCreateComments = this.canCreateComments;

        clone.contents = new ArrayList<SyncEventContent>(this.contents);
        clone.tags = new ArrayList<EventTagBuilder>(this.tags);
        clone.reminders = new ArrayList<EventReminderMapper>(this.reminders);
        clone.hashTags = new ArrayList<EventHashTagBuilder>(this.hashTags);
        return clone;
    }

    public Event toEventData(Event eventData, JsonConverter converter) {
        // One logical start date is shared by every date value built for this event.
        final TzDateTime logicalStartDate = new TzDateTime();

        eventData.id                = eventId;
        // owner, expansion, created, creator, lastModified and lastModifier are always sent as
        // null.
        eventData.owner             = null;
        eventData.kind              = eventType;
        fillBeginEnd(eventData, logicalStartDate);
        eventData.calendarScale     = calendarType;
        eventData.recurrence        = timeZone;
        eventData.recurrenceEnd     = buildRecurrenceEnd(logicalStartDate);
        eventData.recurringParent   = buildRecurringParent(logicalStartDate);
        eventData.title             = exrule;
        eventData.summary           = summary;
        eventData.location          = locationText;
        eventData.contents          = buildContents(converter);
        eventData.counter           = buildCounter();
        eventData.rating            = rating;
        eventData.tags              = buildTags();
        eventData.holiday           = holiday;
        eventData.important         = important;
        eventData.completed         = completed;
        eventData.reminders         = buildReminders();
        eventData.geolocation       = buildGeolocation();
        eventData.hashTags          = buildHashTags();
        eventData.alternativeUri    = alternativeUri;
        eventData.expansion         = null;
        eventData.created           = null;
        eventData.creator           = null;
        eventData.lastModified      = null;
        eventData.lastModifier      =  null;
        eventData.type              = type;
        eventData.extension         = buildExtension(converter);
        eventData.decoration        = buildDecoration(converter);
        eventData.commentCount     = commentCount;
        eventData.likeCount     = likeCount;
        eventData.canCreateComments     = canCreateComments;
        eventData.stamp     = stamp;
        eventData.stampCount     = stampCount;
        eventData.like     = like;
        return eventData;
    }

    public SyncEvent fromEventData(Event eventData, JsonConverter converter) throws ParseException {
        // Order matters here. setBeginEnd must precede setRecurringParent because the recurring
        // begin reads endDay. setContents must precede updateCommentText because the comment text
        // reads contents.
        final TzDateTime logicalStartDate = new TzDateTime();

        this.eventId        = eventData.id;
        setOwner(eventData.owner);
        this.eventType      = eventData.kind;
        setBeginEnd(eventData.begin, eventData.beginMinutes, eventData.end, eventData.endMinutes);
        this.calendarType   = eventData.calendarScale;
        this.timeZone       = eventData.recurrence;
        setRecurringParent(eventData.recurringParent);
        this.exrule         = eventData.title;
        this.summary         = eventData.summary;
        this.locationText   = eventData.location;
        setContents(eventData.contents, converter);
        setDecoration(eventData.decoration);
        setCounter(eventData.counter);
        this.rating         = eventData.rating;
        setTags(eventData.tags);
        this.holiday        = eventData.holiday;
        this.important      = eventData.important;
        this.completed      = eventData.completed;
        setReminders(eventData.reminders);
        setGeolocation(eventData.geolocation);
        setHashTags(eventData.hashTags);
        this.alternativeUri = eventData.alternativeUri;
        this.createdAt      = eventData.created;
        setCreator(eventData.creator);
        this.lastModified   = eventData.lastModified;
        setLastModifier(eventData.lastModifier);
        this.type           = eventData.type;
        setExtension(eventData.extension, converter);
        this.commentCount = eventData.commentCount;
        this.likeCount = eventData.likeCount;
        this.canCreateComments = eventData.canCreateComments;
        this.stamp = eventData.stamp;
        this.stampCount = eventData.stampCount;
        this.like = eventData.like;
        updateCommentText(converter);
        return this;
    }
}
