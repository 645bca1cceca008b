/*
 * SyncEvent maps one local event row, made of the inherited QuatefenContract.Event columns plus
 * four child lists, to and from the cloud api Event model. toEventData fills a cloud Event through
 * private build* helpers that turn flat columns into nested objects, and one logicalStartDate is
 * shared by every date build. fromEventData goes the other way through set* helpers that flatten
 * nested values into columns and rebuild the child lists, then derives altTitle. setBeginEnd must
 * run before setRecurringParent, because setRecurringBegin reads beginMinute. updatePhotoUri
 * relies on the stale flags that setContents leaves on contents.
 */
package com.quatefen.sdk_sync;

import android.text.TextUtils;
import android.util.Pair;

import com.quatefen.sdk_db.QuatefenContract;

import app.content.ContentType;
import app.content.QuatefenPhotoItem;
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
 * The DAO class named here is the one bound to this row type; the four list fields below belong to
 * this subclass, not to the inherited contract columns.
 */
@DaoBinding(daoClass = SyncEventAccessor.EventSyncDao.class)
class SyncEvent extends QuatefenContract.Event {

    private static final String TAG = SyncEvent.class.getSimpleName();

    /**
     * Content rows of this event. setContents flags every existing entry stale and unflags or
     * appends the ones the cloud still sends. buildContents sends every entry whatever its flag,
     * while updatePhotoUri skips stale ones.
     */
    public List<SyncEventContent> contents = new ArrayList<SyncEventContent>();

    /**
     * setTags clears and refills this list with sequence 1, 2, 3… in cloud order, and buildTags
     * sends each entry's tag value back.
     */
    public List<EventTagBuilder> tags = new ArrayList<EventTagBuilder>();

    /**
     * setReminders clears and refills this list with this event's rowId on each entry;
     * buildReminders drops any entry whose copyTo returns null.
     */
    public List<EventReminderMapper> reminders = new ArrayList<EventReminderMapper>();

    /**
     * setHashTags clears and refills this list with tagType numbered from 1; buildHashTags sends
     * each entry's tagName.
     */
    public List<EventHashTagBuilder> hashTags = new ArrayList<EventHashTagBuilder>();

    /*************************************************************************************
     *
     * from Local to Cloud
     *
     *************************************************************************************/

    private DateTimeValue buildBegin(TzDateTime logicalStartDate) {
        // No begin means no begin is sent. Any end is still built on its own.
        if (begin == null) {
            // fillBeginEnd still copies beginMinute into beginMinutes, so the minutes can be sent
            // without a begin value.
            return null;
        }
        // An empty beginTimezone is replaced by the default time zone id and written back to this object. It is then
        // passed to buildDateTime as the time zone id.
        if (TextUtils.isEmpty(beginTimezone)) {
            beginTimezone = AuthManager.getInstance().getDefaultTimeZoneId();
        }
        // The day and minute columns go to buildDateTime, which sends a date when beginMinute is
        // null and a datetime otherwise.
        return buildDateTime(beginTimezone, beginDay, beginMinute, logicalStartDate);
    }

    /**
     * Same steps as buildBegin for the end columns; it is gated on the end millis column, not on
     * endDay.
     */
    private DateTimeValue buildEnd(TzDateTime logicalStartDate) {
        if (end == null) {
            return null;
        }
        // An empty endTimezone is likewise replaced by the default time zone id and written back. It is the time zone
        // id for the end value.
        if (TextUtils.isEmpty(endTimezone)) {
            endTimezone = AuthManager.getInstance().getDefaultTimeZoneId();
        }
        // endDay is the day and endMinute the minutes. These are the same fields that
        // setBeginEnd fills from the cloud end value.
        return buildDateTime(endTimezone, endDay, endMinute, logicalStartDate);
    }

    private DateTimeValue buildRecurrenceEnd(TzDateTime logicalStartDate) {
        // Not implemented
        return null;
    }

    /**
     * A non-null recurringParentBegin marks a recurring child. Its parent begin is rebuilt from the fields
     * that setRecurringBegin stored: recurringParentBeginTimezone as the zone, recurringParentBeginDay as the day and recurringParentBeginMinute as the
     * minutes.
     */
    private RecurringParent buildRecurringParent(TzDateTime logicalStartDate) {
        if (recurringParentBegin == null) {
            return null;
        }
        RecurringParent recurrent = new RecurringParent();
        recurrent.begin = buildDateTime(recurringParentBeginTimezone, recurringParentBeginDay, recurringParentBeginMinute, logicalStartDate);
        // The id sent is syncRecurringParentId, the cloud id that setRecurringParent stores, not
        // the local recurringParentId.
        recurrent.id = syncRecurringParentId;
        return recurrent;
    }

    /**
     * format is a time zone id for TimeZone.getTimeZone, and an unknown id falls back to GMT.
     * Exactly one of date and datetime is set: date when beginMinute is null, datetime otherwise.
     */
    private DateTimeValue buildDateTime(String format, Integer beginDay, Integer beginMinute, TzDateTime logicalStartDate) {
        // The zone id is set on the value before formatting, so the timezone field and the zone
        // used for the text always match.
        DateTimeValue dt = new DateTimeValue();
        dt.timezone = format;
        if (beginMinute == null) {
            // Without minutes the value is a plain date.
            dt.datetime = null;
            // beginMinute is null in this branch, so formatDateTime gets a null minute and
            // logicalStartDate exactly as the datetime branch does.
            dt.date = DateTimeUtils.formatDateTime(beginDay, beginMinute, false, TimeZone.getTimeZone(format), logicalStartDate);
        } else {
            // With minutes the value carries a time of day.
            dt.datetime = DateTimeUtils.formatDateTime(beginDay, beginMinute, false, TimeZone.getTimeZone(format), logicalStartDate);
            dt.date = null;
        }
        return dt;
    }

    /**
     * Null and empty lists both give null, so an event without content sends no contents field at
     * all. Each item comes from SyncEventContent.toContentRecord, which can add a verifier to
     * dirty photo or attachment values.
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
     * The counter is sent only when counterDownSinceAgo is set. A counterColorId on its own is dropped.
     */
    private EventCounter buildCounter() {
        // For example, counterDownSinceAgo set with counterColorId null still sends a counter
        // whose colorId is null.
        EventCounter counter = null;
        if (counterDownSinceAgo != null) {
            counter = new EventCounter();
            counter.colorId = counterColorId;
            counter.downSinceAgo = counterDownSinceAgo;
        }
        return counter;
    }

    /**
     * A decoration is sent only if at least one deco column is set. Each nested object (color,
     * mark, mark color, theme colors, photo) is created only when one of its own columns is
     * non-empty, so the cloud never receives empty shells.
     */
    private Decoration buildDecoration(JsonConverter converter) {
        if (TextUtils.isEmpty(decoColorId)
                && TextUtils.isEmpty(decoColorArgb)
                && TextUtils.isEmpty(decoIconUrl)
                && TextUtils.isEmpty(decoMarkText)
                && TextUtils.isEmpty(decoMarkShape)
                && TextUtils.isEmpty(decoMarkColorId)
                && decoMarkColorFill == null
                && TextUtils.isEmpty(decoMarkColorArgbFrame)
                && TextUtils.isEmpty(decoMarkColorArgbBackground)
                && TextUtils.isEmpty(decoMarkColorArgbForeground)
                && TextUtils.isEmpty(decoPhotoUri)) {
            return null;
        }
        Decoration decoration = new Decoration();
        // Either id or argb is enough to create the color, and the other is copied as it is, even
        // if null or empty.
        if (!TextUtils.isEmpty(decoColorId) || !TextUtils.isEmpty(decoColorArgb)) {
            decoration.color = new ColorRef();
            decoration.color.id = decoColorId;
            decoration.color.argb = decoColorArgb;
        }
        if (!TextUtils.isEmpty(decoIconUrl)) {
            decoration.iconUrl = decoIconUrl;
        }
        // A mark is created when its text, its shape or any mark color column is set. A color-only
        // mark is sent with null text and shape.
        if (!TextUtils.isEmpty(decoMarkText)
                || !TextUtils.isEmpty(decoMarkShape)
                || !TextUtils.isEmpty(decoMarkColorId)
                || decoMarkColorFill != null
                || !TextUtils.isEmpty(decoMarkColorArgbFrame)
                || !TextUtils.isEmpty(decoMarkColorArgbBackground)
                || !TextUtils.isEmpty(decoMarkColorArgbForeground)) {
            decoration.mark = new Mark();
            decoration.mark.text = decoMarkText;
            decoration.mark.shape = decoMarkShape;
            // A mark color is created when any of id, fill or the three argb columns is set.
            if (!TextUtils.isEmpty(decoMarkColorId)
                    || decoMarkColorFill != null
                    || !TextUtils.isEmpty(decoMarkColorArgbFrame)
                    || !TextUtils.isEmpty(decoMarkColorArgbBackground)
                    || !TextUtils.isEmpty(decoMarkColorArgbForeground)) {
                decoration.mark.color = new MarkColor();
                decoration.mark.color.id = decoMarkColorId;
                // fill is sent only next to a non-empty id, and a null fill then becomes false.
                // With id "x" and fill null the cloud gets fill false. With no id and fill true
                // the MarkColor is created but its fill is left unset.
                if (!TextUtils.isEmpty(decoration.mark.color.id)) {
                    decoration.mark.color.fill = (decoMarkColorFill == null ? false : decoMarkColorFill);
                }
                // The three theme colors travel together: one non-empty value creates the object,
                // and the other two are copied even if null.
                if (!TextUtils.isEmpty(decoMarkColorArgbFrame)
                        || !TextUtils.isEmpty(decoMarkColorArgbBackground)
                        || !TextUtils.isEmpty(decoMarkColorArgbForeground)) {
                    decoration.mark.color.argb = new ThemeColors();
                    decoration.mark.color.argb.frame = decoMarkColorArgbFrame;
                    decoration.mark.color.argb.background = decoMarkColorArgbBackground;
                    decoration.mark.color.argb.foreground = decoMarkColorArgbForeground;
                }
            }
        }
        if (!TextUtils.isEmpty(decoPhotoUri)) {
            decoration.photo = new Photo();
            decoration.photo.uri = decoPhotoUri;
        }
        return decoration;
    }

    /**
     * The extension is stored locally as JSON text and sent as a parsed node; setExtension turns
     * the node back into text.
     */
    private JsonNode buildExtension(JsonConverter converter) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        return converter.parse(extension);
    }

    /**
     * A location needs both longitude and latitude. With one missing nothing is sent, which
     * matches how setGeolocation clears both columns.
     */
    private GeoLocation buildGeolocation() {
        if (TextUtils.isEmpty(geolLon) || TextUtils.isEmpty(geolLat)) {
            return null;
        }
        GeoLocation geolocation = new GeoLocation();
        geolocation.longitude = geolLon;
        geolocation.latitude = geolLat;
        // distance is always sent as null; no column holds it.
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
     * A reminder that copyTo turns into null is left out. If every copy is null, an empty list is
     * sent rather than null.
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
            names.add(tag.tag);
        }
        return names;
    }

    /**
     * Minutes come from beginMinute and endMinute, the same fields setBeginEnd writes them to. Keep
     * both methods aligned.
     */
    private void fillBeginEnd(Event eventData, TzDateTime logicalStartDate) {
        // Begin and end use the same logicalStartDate that toEventData created, so both are
        // formatted against one reference instant.
        eventData.begin = buildBegin(logicalStartDate);
        eventData.beginMinutes = beginMinute;
        eventData.end = buildEnd(logicalStartDate);
        eventData.endMinutes = endMinute;
    }


    /*************************************************************************************
     *
     * from Cloud to Local
     *
     *************************************************************************************/

    private void setContents(List<ContentItem> items, JsonConverter converter) {
        // Existing contents are indexed by contentId, and every one is flagged stale first. An
        // incoming item with a matching id updates that entry in place and clears its flag.
        // Entries the cloud no longer sends stay in the list still flagged stale. If two entries
        // share a contentId, the later one wins in the map.
        Map<String, SyncEventContent> contentMap = new HashMap<String, SyncEventContent>();
        // The counter starts at 1 and becomes each item's sequence in cloud order, so the third
        // item gets sequence 3 whether it is new or matched.
        int contentType = 1;
        if (contents != null) {
            for (SyncEventContent content : contents) {
                content.stale = true;
                contentMap.put(content.contentId, content);
            }
        }
        if (items != null && items.size() > 0) {
            for (ContentItem item : items) {
                SyncEventContent content = contentMap.get(item.id);
                if (content == null) {
                    content = new SyncEventContent();
                }
                // fromContentRecord returns the same instance it was called on, so a matched entry
                // is updated where it sits in the list.
                content = content.fromContentRecord(item, converter);
                content.eventRowId = this.rowId;
                content.syncEventId = this.syncId;
                content.sequence = contentType++;
                content.stale = false;
                // A new entry has no rowId yet and is appended. A matched entry with a rowId is
                // already in the list and is not added again.
                if (content.rowId == null) {
                    this.contents.add(content);
                }
            }
        }
    }

    /**
     * A missing counter clears both columns, so a counter removed in the cloud does not survive
     * locally.
     */
    private void setCounter(EventCounter counter) {
        if (counter == null) {
            counterColorId = null;
            counterDownSinceAgo   = null;
        } else {
            counterColorId = counter.colorId;
            counterDownSinceAgo = counter.downSinceAgo;
        }
    }

    /**
     * Copies the creator Person into the syncCreator* columns. A null creator clears account, name
     * and avatar.
     */
    private void setCreator(Person creator) {
        if (creator == null) {
            syncCreatorAccount = null;
            syncCreatorName = null;
            syncCreatorAvatar = null;
        } else {
            syncCreatorAccount = creator.account;
            syncCreatorName = creator.name;
            syncCreatorAvatar = creator.avatar;
            syncCreatorAuthnId = creator.authnId;
        }
    }

    /**
     * A null decoration clears every deco column. Otherwise a null mark clears all mark columns,
     * while a null color, mark color, theme colors or photo leaves those columns as they were
     * before this call.
     */
    private void setDecoration(Decoration decoration) {
        if (decoration == null) {
            decoColorId = null;
            decoColorArgb = null;
            decoIconUrl = null;
            decoMarkText = null;
            decoMarkShape = null;
            decoMarkColorId = null;
            decoMarkColorFill = null;
            decoMarkColorArgbFrame = null;
            decoMarkColorArgbBackground = null;
            decoMarkColorArgbForeground = null;
            decoPhotoUri = null;
        } else {
            if (decoration.color != null) {
                decoColorId = decoration.color.id;
                decoColorArgb = decoration.color.argb;
            }
            decoIconUrl = decoration.iconUrl;
            if (decoration.mark != null) {
                decoMarkText = decoration.mark.text;
                decoMarkShape = decoration.mark.shape;
                if (decoration.mark.color != null) {
                    decoMarkColorId = decoration.mark.color.id;
                    // fill is copied as it is, so a cloud fill of null stays null here;
                    // buildDecoration later sends it as false when a mark color id is present.
                    decoMarkColorFill = decoration.mark.color.fill;
                    if (decoration.mark.color.argb != null) {
                        decoMarkColorArgbFrame = decoration.mark.color.argb.frame;
                        decoMarkColorArgbBackground = decoration.mark.color.argb.background;
                        decoMarkColorArgbForeground = decoration.mark.color.argb.foreground;
                    }
                }
            } else {
                decoMarkText = null;
                decoMarkShape = null;
                decoMarkColorId = null;
                decoMarkColorFill = null;
                decoMarkColorArgbFrame = null;
                decoMarkColorArgbBackground = null;
                decoMarkColorArgbForeground = null;
            }
            if (decoration.photo != null) {
                decoPhotoUri = decoration.photo.uri;
            }
        }
    }

    /**
     * A JSON null node counts as missing, so the column holds null rather than the text null.
     */
    private void setExtension(JsonNode extension, JsonConverter converter) {
        if (extension == null || extension.isNull()) {
            this.extension = null;
        } else {
            this.extension = converter.toJson(extension);
        }
    }

    /**
     * Stores begin and end as zone id, Julian day, minutes and zone offset. begin and end
     * are recomputed from these when both values are present.
     */
    private void setBeginEnd(DateTimeValue begin, Integer eventBeginMinuteValue, DateTimeValue end, Integer eventEndMinuteValue) throws ParseException {
        TzDateTime beginDate = null, endDate = null;
        if (begin == null) {
            this.beginTimezone = null;
            this.beginOffset = null;
            this.beginDay = null;
            this.begin = null;
            this.beginMinute = null;
        } else {
            // toDateTime throws IllegalArgumentException when both date and datetime are empty,
            // and ParseException when the text cannot be parsed.
            beginDate = toDateTime(begin);

            this.beginTimezone = begin.timezone;
            // The Julian day is worked out from the parsed millis and the utcOffset that
            // TzDateTime holds for that instant, so it is the local calendar day in the value's
            // zone.
            this.beginDay = TzDateTime.getJulianDayWithOffset(beginDate.getMillis(false), beginDate.utcOffset);
            if (eventBeginMinuteValue != null && eventBeginMinuteValue >= 1440) {
                // Minutes of 1440 or more run past midnight, so the day is moved back by one.
                this.beginDay = this.beginDay - 1;
            }
            // The begin minutes are kept in beginMinute. For example, begin on Julian day 2460000 with
            // 1500 minutes gives beginDay 2459999 and beginMinute 1500.
            this.beginMinute = eventBeginMinuteValue;
            // This begin is provisional when an end is also present; the range computed at the
            // bottom replaces it then.
            this.begin = beginDate.getMillis(false);

            TimeZone timeZone = TimeZone.getTimeZone(begin.timezone);
            // TimeZone.getOffset for an instant includes daylight saving, so beginOffset is the
            // full offset in milliseconds in force at begin.
            this.beginOffset = timeZone.getOffset(beginDate.getMillis(false));
        }
        if (end == null) {
            this.endTimezone = null;
            this.endOffset = null;
            this.end = null;
            this.endMinute = null;
        } else {
            endDate = toDateTime(end);

            this.endTimezone = end.timezone;
            // The end Julian day is stored in endDay and the end minutes in endMinute.
            this.endDay = TzDateTime.getJulianDayWithOffset(endDate.getMillis(false), endDate.utcOffset);
            if (eventEndMinuteValue != null && eventEndMinuteValue >= 1440) {
                // Minutes of 1440 or more run past midnight, so the day is moved back by one.
                this.endDay = this.endDay - 1;
            }
            this.endMinute = eventEndMinuteValue;
            this.end = endDate.getMillis(false);

            TimeZone timeZone = TimeZone.getTimeZone(end.timezone);
            // endOffset is the end zone's full offset at the end instant, which can differ from
            // beginOffset across a daylight saving change or with a different zone.
            this.endOffset = timeZone.getOffset(endDate.getMillis(false));
        }

        // With both ends known, the range from toTimeRange replaces the begin set above. With
        // only a begin, begin stays the parsed begin millis.
        if (begin != null && end != null) {
            // The range is rebuilt from zone, day and minute columns after the day adjustments
            // above, so it reflects the stored day and minute values rather than the raw parsed
            // instants.
            Pair<Long, Long> timeRange = DateTimeUtils.toTimeRange(this.beginTimezone, this.beginDay, this.beginMinute, this.endTimezone, this.endDay, this.endMinute);
            this.begin = timeRange.first;
            this.end = timeRange.second;
        }
    }

    /**
     * Both coordinates must be non-empty to be kept; with either one missing both columns are
     * cleared.
     */
    private void setGeolocation(GeoLocation geolocation) {
        if (geolocation == null
                || TextUtils.isEmpty(geolocation.longitude)
                || TextUtils.isEmpty(geolocation.latitude)) {
            this.geolLon = null;
            this.geolLat = null;
        } else {
            this.geolLon = geolocation.longitude;
            this.geolLat = geolocation.latitude;
        }
    }

    /**
     * The list is always cleared first, so a null or empty cloud list leaves no hash tags.
     */
    private void setHashTags(List<String> hashTags) {
        this.hashTags.clear();
        if (hashTags != null && hashTags.size() > 0) {
            int tagType = 1;
            for (String hashTag : hashTags) {
                QuatefenContract.EventHashTag tag = new EventHashTagBuilder()
                        .withValue(hashTag);
                // tagType counts up from 1 in cloud order; for the tags "a" and "b" the entries
                // get 1 and 2.
                tag.tagType = tagType++;
                ((List) this.hashTags).add(tag);
            }
        }
    }

    /**
     * Copies the last modifier Person into the syncLastModifier* columns. A null modifier clears
     * account, name and avatar.
     */
    private void setLastModifier(Person lastModifier) {
        if (lastModifier == null) {
            syncLastModifierAccount = null;
            syncLastModifierName = null;
            syncLastModifierAvatar = null;
        } else {
            syncLastModifierAccount = lastModifier.account;
            syncLastModifierName = lastModifier.name;
            syncLastModifierAvatar = lastModifier.avatar;
            syncLastModifierAuthnId = lastModifier.authnId;
        }
    }

    /**
     * Copies the owner Person into the owner* columns. A null value clears account, name and
     * avatar.
     */
    private void setOwner(Person creator) {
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

    private void setRecurringParent(RecurringParent recurringParent) throws ParseException {
        // With no parent the local parent id and every parent begin column except the day are
        // cleared.
        if (recurringParent == null) {
            recurringParentId   = null;
            recurringParentBeginTimezone       = null;
            recurringParentBeginOffset  = null;
            recurringParentBegin    = null;
            recurringParentBeginMinute  = null;
        } else {
            // The cloud id goes to syncRecurringParentId, which buildRecurringParent sends back.
            // setRecurringBegin can throw ParseException from toDateTime.
            syncRecurringParentId = recurringParent.id;
            setRecurringBegin(recurringParent.begin);
        }
    }

    /**
     * begin must not be null, because its timezone is read first. recurringParentBeginDay depends on beginMinute, so
     * setBeginEnd has to run before this.
     */
    private void setRecurringBegin(final DateTimeValue begin) throws ParseException {
        recurringParentBeginTimezone = begin.timezone;
        TzDateTime beginDate = toDateTime(begin);
        // The parent begin is kept as epoch millis from the parsed value.
        recurringParentBegin = beginDate.getMillis(false);
        // resolveDate combines the parent's calendar date with this event's beginMinute, not the
        // parent's own time of day.
        recurringParentBeginDay = DateTimeUtils.resolveDate(beginDate.year, beginDate.month, beginDate.day, beginMinute, beginDate.zoneId, beginDate);
        TzDateTime beginDateTime = new TzDateTime(begin.timezone);
        beginDateTime.setMillis(recurringParentBegin);
        // The millis are turned back into wall clock fields in the parent's zone before the
        // minutes are read.
        beginDateTime.computeMillis(false);
        // Minutes since local midnight: a parent beginning at 09:30 gives 9 * 60 + 30 = 570.
        recurringParentBeginMinute = beginDateTime.hour * 60 + beginDateTime.minute;
        // The offset is the parent zone's full offset, daylight saving included, at the parent
        // begin instant.
        recurringParentBeginOffset = TimeZone.getTimeZone(begin.timezone).getOffset(recurringParentBegin);
    }

    private void setReminders(List<Reminder> reminders) {
        this.reminders.clear();
        if (reminders != null && reminders.size() > 0) {
            for (Reminder reminder : reminders) {
                QuatefenContract.EventReminder eventReminder = new EventReminderMapper().copyFrom(reminder);
                // Each reminder gets this event's rowId, which is still null for an event without
                // a local row yet.
                eventReminder.eventRowId = this.rowId;
                ((List) this.reminders).add(eventReminder);
            }
        }
    }

    private void setTags(List<String> tags) {
        // The list is always cleared, so a null or empty cloud list leaves no tags.
        this.tags.clear();
        if (tags != null && tags.size() > 0) {
            int tagType = 1;
            for (String tag : tags) {
                QuatefenContract.EventTag eventTag = new EventTagBuilder()
                        .withValue(tag);
                // Tags are numbered in cloud order from 1, so the order can be rebuilt from
                // sequence.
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
        if (value == null) {
            return null;
        }
        TzDateTime date = null;

        TimeZone timeZone = TimeZone.getTimeZone(value.timezone);
        // The TzDateTime uses the resolved zone's id, so an unknown id gives a GMT date rather
        // than the id that was sent.
        date = new TzDateTime(timeZone.getID());

        long millis;
        // date wins over datetime: when both are set, the value is parsed as a plain date.
        if (!TextUtils.isEmpty(value.date)) {
            millis = DateTimeUtils.parseDate(value.date, false, false, timeZone);
        } else if (!TextUtils.isEmpty(value.datetime)) {
            millis = DateTimeUtils.parseDate(value.datetime, true, false, timeZone);
        } else {
            // This is unchecked, unlike the ParseException that callers declare, so it passes
            // through their throws clauses.
            throw new IllegalArgumentException("Invalid datetime");
        }
        date.setMillis(millis);

        return date;
    }

    /**
     * Sets altTitle from the first content that yields non-empty text. Text content gives its
     * text, and weblink content gives its appearance text, or failing that its url. Stale contents
     * are not skipped. For contents [photo, weblink with url only, text "hi"], altTitle becomes
     * the url. Events that are not diaries, or that have no contents, end with altTitle null.
     */
    public void updateCommentText(JsonConverter converter) {
        // コメントテキストを取得
        this.altTitle = null;
        if (!EventKind.DIARY.equals(EventKind.valueOfSelf(this.kind))) {
            // 日記以外は対象外
            return;
        }
        if (this.contents == null) {
            // コンテンツなし
            return;
        }
        for (QuatefenContract.EventContent eventContent : this.contents) {
            // Content types other than TEXT and WEBLINK, and a null type, fall through without
            // changing altTitle.
            ContentType type = ContentType.valueOfSelf(eventContent.type);
            if (ContentType.TEXT.equals(type)) {
                TextItem textItem = StringUtils.fromJson(eventContent.value, TextItem.class);
                if (textItem != null && !TextUtils.isEmpty(textItem.text)) {
                    this.altTitle = textItem.text;
                }
            } else if (ContentType.WEBLINK.equals(type)) {
                WeblinkItem weblinkItem = StringUtils.fromJson(eventContent.value, WeblinkItem.class);
                if (weblinkItem != null) {
                    if (weblinkItem.appearance != null && !TextUtils.isEmpty(weblinkItem.appearance.text)) {
                        this.altTitle = weblinkItem.appearance.text;
                    } else if (!TextUtils.isEmpty(weblinkItem.url)) {
                        this.altTitle = weblinkItem.url;
                    }
                }
            }
            if (!TextUtils.isEmpty(this.altTitle)) {
                // コメントがあれば優先で保持
                break;
            }
        }
    }

    /**
     * Sets decoPhotoUri from the first non-stale, photo-bearing content that gives a non-empty
     * uri. The uri comes from the parsed value, or from localValue when photoInLocation is true
     * and the parsed uri is empty.
     */
    public void updatePhotoUri(boolean photoInLocation) {
        // 代表写真を取得
        this.decoPhotoUri = null;
        if (this.contents == null) {
            // コンテンツなし
            return;
        }
        for (SyncEventContent eventContent : this.contents) {
            if (eventContent.stale) {
                // 対象外コンテンツ
                continue;
            }
            ContentType type = ContentType.valueOfSelf(eventContent.type);
            if (type == null || !type.hasPhoto()) continue;
            String uri = null;
            QuatefenPhotoItem photoItem = StringUtils.fromJson(eventContent.value, QuatefenPhotoItem.class);
            if (photoItem != null && !TextUtils.isEmpty(photoItem.uri)) {
                uri = photoItem.uri;
            } else if (photoInLocation) {
                uri = eventContent.localValue;
            }
            // The value is assigned even when empty, so the field holds the last tried uri until a
            // non-empty one stops the loop; with no match it ends null or empty.
            this.decoPhotoUri = uri;
            if (!TextUtils.isEmpty(this.decoPhotoUri)) {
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
        SyncEvent clone = new SyncEvent();
        clone.rowId = this.rowId;
        clone.calendarId = this.calendarId;
        clone.ownerAccount = this.ownerAccount;
        clone.ownerName = this.ownerName;
        clone.ownerAvatar = this.ownerAvatar;
        clone.ownerAuthnId = this.ownerAuthnId;
        clone.kind = this.kind;
        clone.beginTimezone = this.beginTimezone;
        clone.beginOffset = this.beginOffset;
        clone.begin = this.begin;
        clone.beginDay = this.beginDay;
        clone.beginMinute = this.beginMinute;
        clone.endTimezone = this.endTimezone;
        clone.endOffset = this.endOffset;
        clone.end = this.end;
        clone.endDay = this.endDay;
        clone.endMinute = this.endMinute;
        clone.calendarScale = this.calendarScale;
        clone.recurrence = this.recurrence;
        clone.recurrenceEnd = this.recurrenceEnd;
        clone.recurringParentId = this.recurringParentId;
        clone.syncRecurringParentId = this.syncRecurringParentId;
        clone.recurringParentBeginTimezone = this.recurringParentBeginTimezone;
        clone.recurringParentBeginOffset = this.recurringParentBeginOffset;
        clone.recurringParentBegin = this.recurringParentBegin;
        clone.recurringParentBeginDay = this.recurringParentBeginDay;
        clone.recurringParentBeginMinute = this.recurringParentBeginMinute;
        clone.title = this.title;
        clone.altTitle = this.altTitle;
        clone.location = this.location;
        clone.summary = this.summary;
        clone.hasContents = this.hasContents;
        clone.decoColorId = this.decoColorId;
        clone.decoColorArgb = this.decoColorArgb;
        clone.decoIconUrl = this.decoIconUrl;
        clone.decoMarkText = this.decoMarkText;
        clone.decoMarkShape = this.decoMarkShape;
        clone.decoMarkColorId = this.decoMarkColorId;
        clone.decoMarkColorFill = this.decoMarkColorFill;
        clone.decoMarkColorArgbFrame = this.decoMarkColorArgbFrame;
        clone.decoMarkColorArgbBackground = this.decoMarkColorArgbBackground;
        clone.decoMarkColorArgbForeground = this.decoMarkColorArgbForeground;
        clone.decoPhotoUri = this.decoPhotoUri;
        clone.counterColorId = this.counterColorId;
        clone.counterDownSinceAgo = this.counterDownSinceAgo;
        clone.rating = this.rating;
        clone.holiday = this.holiday;
        clone.important = this.important;
        clone.complete = this.complete;
        clone.hasReminders = this.hasReminders;
        clone.type = this.type;
        clone.geolLon = this.geolLon;
        clone.geolLat = this.geolLat;
        clone.extension = this.extension;
        clone.alternativeUri = this.alternativeUri;
        clone.syncAccount = this.syncAccount;
        clone.syncId = this.syncId;
        clone.syncCreated = this.syncCreated;
        clone.syncCreatorAccount = this.syncCreatorAccount;
        clone.syncCreatorName = this.syncCreatorName;
        clone.syncCreatorAvatar = this.syncCreatorAvatar;
        clone.syncCreatorAuthnId = this.syncCreatorAuthnId;
        clone.syncLastModified = this.syncLastModified;
        clone.syncLastModifierAccount = this.syncLastModifierAccount;
        clone.syncLastModifierName = this.syncLastModifierName;
        clone.syncLastModifierAvatar = this.syncLastModifierAvatar;
        clone.syncLastModifierAuthnId = this.syncLastModifierAuthnId;
        clone.syncDirty = this.syncDirty;
        clone.syncFailure = this.syncFailure;
        clone.syncLastStatus = this.syncLastStatus;
        clone.syncCalendarId = this.syncCalendarId;
        clone.commentCount = this.commentCount;
        clone.likeCount = this.likeCount;
        clone.stamp = this.stamp;
        clone.stampCount = this.stampCount;
        clone.like = this.like;
        clone.canCreateComments = this.canCreateComments;

        // These copy constructors copy the element references only; the content, tag, reminder and
        // hash tag objects are shared with the clone.
        clone.contents = new ArrayList<SyncEventContent>(this.contents);
        clone.tags = new ArrayList<EventTagBuilder>(this.tags);
        clone.reminders = new ArrayList<EventReminderMapper>(this.reminders);
        clone.hashTags = new ArrayList<EventHashTagBuilder>(this.hashTags);
        return clone;
    }

    /**
     * Fills the given cloud Event from this row and returns that same object. Owner, expansion,
     * created, creator, lastModified and lastModifier are always set to null here. One
     * logicalStartDate is created per call and used for begin, end, recurrence end and recurring
     * parent.
     */
    public Event toEventData(Event eventData, JsonConverter converter) {
        final TzDateTime logicalStartDate = new TzDateTime();

        eventData.id                = syncId;
        eventData.owner             = null;
        eventData.kind              = kind;
        fillBeginEnd(eventData, logicalStartDate);
        eventData.calendarScale     = calendarScale;
        eventData.recurrence        = recurrence;
        eventData.recurrenceEnd     = buildRecurrenceEnd(logicalStartDate);
        eventData.recurringParent   = buildRecurringParent(logicalStartDate);
        eventData.title             = title;
        eventData.summary           = summary;
        eventData.location          = location;
        eventData.contents          = buildContents(converter);
        eventData.counter           = buildCounter();
        eventData.rating            = rating;
        eventData.tags              = buildTags();
        eventData.holiday           = holiday;
        eventData.important         = important;
        eventData.completed         = complete;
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
        // These counters are stored as text. Integer.valueOf turns "3" into 3 and throws
        // NumberFormatException for text that is not a number.
        eventData.commentCount     = commentCount == null ? null : Integer.valueOf(commentCount);
        eventData.likeCount     = likeCount == null ? null : Integer.valueOf(likeCount);
        // Boolean.valueOf gives true only for "true" in any letter case; any other text becomes
        // false.
        eventData.canCreateComments     = canCreateComments == null ? null : Boolean.valueOf(canCreateComments);
        eventData.stamp     = stamp;
        eventData.stampCount     = stampCount == null ? null : Integer.valueOf(stampCount);
        eventData.like     = like;
        return eventData;
    }

    /**
     * Writes the cloud Event into this row and returns this. setBeginEnd runs before
     * setRecurringParent so that beginMinute is current when the parent begin is resolved.
     * updateCommentText runs last so that it reads the merged contents. A ParseException leaves
     * the fields already written changed.
     */
    public SyncEvent fromEventData(Event eventData, JsonConverter converter) throws ParseException {
        final TzDateTime logicalStartDate = new TzDateTime();

        this.syncId        = eventData.id;
        setOwner(eventData.owner);
        this.kind      = eventData.kind;
        setBeginEnd(eventData.begin, eventData.beginMinutes, eventData.end, eventData.endMinutes);
        this.calendarScale   = eventData.calendarScale;
        this.recurrence      = eventData.recurrence;
        setRecurringParent(eventData.recurringParent);
        this.title         = eventData.title;
        this.summary         = eventData.summary;
        this.location   = eventData.location;
        setContents(eventData.contents, converter);
        setDecoration(eventData.decoration);
        setCounter(eventData.counter);
        this.rating         = eventData.rating;
        setTags(eventData.tags);
        this.holiday        = eventData.holiday;
        this.important      = eventData.important;
        this.complete      = eventData.completed;
        setReminders(eventData.reminders);
        setGeolocation(eventData.geolocation);
        setHashTags(eventData.hashTags);
        this.alternativeUri = eventData.alternativeUri;
        this.syncCreated      = eventData.created;
        setCreator(eventData.creator);
        this.syncLastModified   = eventData.lastModified;
        setLastModifier(eventData.lastModifier);
        this.type           = eventData.type;
        setExtension(eventData.extension, converter);
        // Counters are stored as their decimal text: 3 becomes "3", and null stays null.
        this.commentCount = eventData.commentCount == null ? null : String.valueOf(eventData.commentCount);
        this.likeCount = eventData.likeCount == null ? null : String.valueOf(eventData.likeCount);
        // A Boolean is stored as "true" or "false", the text that toEventData reads back through
        // Boolean.valueOf.
        this.canCreateComments = eventData.canCreateComments == null ? null : String.valueOf(eventData.canCreateComments);
        this.stamp = eventData.stamp;
        this.stampCount = eventData.stampCount == null ? null : String.valueOf(eventData.stampCount);
        this.like = eventData.like == null ? null : String.valueOf(eventData.like);
        updateCommentText(converter);
        return this;
    }
}
