package com.quatefen.sdk_db;

import android.net.Uri;

import com.quatefen.sdk_db.dao.AccountDao;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarDeletionDao;
import com.quatefen.sdk_db.dao.CalendarExtendedPropertyDao;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_db.dao.CalendarInvitationDeletionDao;
import com.quatefen.sdk_db.dao.CalendarMetadataDao;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;
import com.quatefen.sdk_db.dao.CalendarSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetTagDao;
import com.quatefen.sdk_db.dao.CalendarSubscriptionDao;
import com.quatefen.sdk_db.dao.CancelledEventDao;
import com.quatefen.sdk_db.dao.CancelledEventDeletionDao;
import com.quatefen.sdk_db.dao.CooperationServiceDao;
import com.quatefen.sdk_db.dao.CountdownEventInstanceDao;
import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventContentExtendedPropertyDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.EventDeletionDao;
import com.quatefen.sdk_db.dao.EventExtendedPropertyDao;
import com.quatefen.sdk_db.dao.EventHashTagDao;
import com.quatefen.sdk_db.dao.EventInstanceDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;
import com.quatefen.sdk_db.dao.ExternalResourceDeletionDao;
import com.quatefen.sdk_db.dao.NotificationDao;
import com.quatefen.sdk_db.dao.StrayCalendarDao;
import com.quatefen.sdk_db.dao.ThirdpartyAccountDao;

import app.dao.annotation.DaoBinding;
import app.util.BuildConfigReader;
import app.dao.BaseModel;

/**
 * Jorteの全Contractコントラクトインターフェースです。
 *
 */
public class QuatefenContract {

    /**
     * Jorteプロバイダーオーソリティ
     */
    public static final String authority = BuildConfigReader.providerAuthorityQuatefen;
    /**
     * Jorteプロバイダーオーソリティコンテントユリ
     */
    public static final Uri contentUri = Uri.parse("content://" + authority);

    /**
     * コントラクトobjectプロバイダー外部リソース削除
     */
    @DaoBinding(daoClass = ExternalResourceDeletionDao.class)
    public static class ExternalResourceDeletion extends BaseModel<ExternalResourceDeletion> implements ExternalResourceDeletionColumns, Cloneable {
        /**
         * Every field is a String and starts as null. initDefaults assigns nothing here, so a new
         * instance has all four fields null.
         */
        public String resourceId;
        public String resourceType;
        public String deletedAt;
        public String deletionKey;

        /**
         * Equivalent to passing true. initDefaults runs, but it changes nothing for this class.
         */
        public ExternalResourceDeletion() {
            this(true);
        }

        /**
         * Passing false skips initDefaults. Here both paths give the same object, but in models
         * whose initDefaults assigns values, false leaves those fields null, so unset values can
         * be told apart from defaults.
         */
        public ExternalResourceDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Assigns nothing, so calling it again on an existing instance leaves every field as it
         * was.
         */
        public void initDefaults() {
        }

        /**
         * Builds the copy through the no-arg constructor rather than Object.clone, so initDefaults
         * runs on the copy first and every field is then overwritten. A field added to this class
         * needs its own copy line here; without one, the copy keeps that field's default, which is
         * null here.
         */
        @Override
        public ExternalResourceDeletion clone() {
            final ExternalResourceDeletion object = new ExternalResourceDeletion();
            // The copy order differs from the declaration order. Each assignment is independent,
            // so the order has no effect.
            object.deletionKey = this.deletionKey;
            object.resourceId = this.resourceId;
            object.resourceType = this.resourceType;
            object.deletedAt = this.deletedAt;
            return object;
        }
    }

    /**
     * コントラクトProviderExternalResourceDeletionColumns
     */
    public interface ExternalResourceDeletionColumns {
    }

    /**
     * コントラクトobjectプロバイダーキャンセルイベント削除
     */
    @DaoBinding(daoClass = CancelledEventDeletionDao.class)
    public static class CancelledEventDeletion extends BaseModel<CancelledEventDeletion> implements CancelledEventDeletionColumns, Cloneable {
        /**
         * eventId and calendarId are both Strings here, whereas CountdownEventInstance and
         * EventInstance hold eventId as a Long.
         */
        public String eventId;
        public String calendarId;
        public String deletedAt;
        public String deletionKey;

        public CancelledEventDeletion() {
            this(true);
        }

        public CancelledEventDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all four fields, following the same rules as ExternalResourceDeletion.clone.
         */
        @Override
        public CancelledEventDeletion clone() {
            final CancelledEventDeletion object = new CancelledEventDeletion();
            object.deletionKey = this.deletionKey;
            object.eventId = this.eventId;
            object.calendarId = this.calendarId;
            object.deletedAt = this.deletedAt;
            return object;
        }
    }

    /**
     * コントラクトProviderCancelledEventDeletionColumns
     */
    public interface CancelledEventDeletionColumns {
    }

    /**
     * コントラクトobjectプロバイダーイベント削除
     */
    @DaoBinding(daoClass = EventDeletionDao.class)
    public static class EventDeletion extends BaseModel<EventDeletion> implements EventDeletionColumns, Cloneable {
        /**
         * Unlike CancelledEventDeletion, this class has no deletedAt field.
         */
        public String eventId;
        public String calendarId;
        public String deletionKey;

        public EventDeletion() {
            this(true);
        }

        public EventDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public EventDeletion clone() {
            final EventDeletion object = new EventDeletion();
            object.deletionKey = this.deletionKey;
            object.eventId = this.eventId;
            object.calendarId = this.calendarId;
            return object;
        }
    }

    /**
     * コントラクトプロバイダーEventDeletionColumns
     */
    public interface EventDeletionColumns {
    }

    /**
     * カレンダーのコントラクトobjectプロバイダー招待状削除
     */
    @DaoBinding(daoClass = CalendarInvitationDeletionDao.class)
    public static class CalendarInvitationDeletion extends BaseModel<CalendarInvitationDeletion> implements CalendarInvitationDeletionColumns, Cloneable {
        /**
         * invitationId is a String, the same type as CalendarInvitation.id.
         */
        public String invitationId;
        public String deletionKey;

        public CalendarInvitationDeletion() {
            this(true);
        }

        public CalendarInvitationDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        @Override
        public CalendarInvitationDeletion clone() {
            // Copies both fields.
            final CalendarInvitationDeletion object = new CalendarInvitationDeletion();
            object.deletionKey = this.deletionKey;
            object.invitationId = this.invitationId;
            return object;
        }
    }

    /**
     * コントラクトProviderカレンダーInvitationDeletionColumns
     */
    public interface CalendarInvitationDeletionColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダー削除
     */
    @DaoBinding(daoClass = CalendarDeletionDao.class)
    public static class CalendarDeletion extends BaseModel<CalendarDeletion> implements CalendarDeletionColumns, Cloneable {
        /**
         * calendarId is a String here, while CalendarSubSet, CalendarSubSetTag and StrayCalendar
         * use a Long and CalendarMetadata uses a Long localCalendarId. Converting between them
         * needs explicit parsing.
         */
        public String calendarId;
        public String deletionKey;

        public CalendarDeletion() {
            this(true);
        }

        public CalendarDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        @Override
        public CalendarDeletion clone() {
            // Copies both fields.
            final CalendarDeletion object = new CalendarDeletion();
            object.deletionKey = this.deletionKey;
            object.calendarId = this.calendarId;
            return object;
        }
    }

    /**
     * コントラクトProviderCalendarDeletionColumns
     */
    public interface CalendarDeletionColumns {
    }

    /**
     * カウントダウンイベントコントラクトobjectプロバイダーインスタンス
     */
    @DaoBinding(daoClass = CountdownEventInstanceDao.class)
    public static class CountdownEventInstance extends BaseModel<CountdownEventInstance> implements CountdownEventInstanceColumns, Cloneable {
        /**
         * Holds the same time fields as EventInstance plus countdownTime. All fields are boxed, so
         * a missing value is null, and unboxing it into a primitive throws NullPointerException.
         */
        public Long eventId;
        public Integer beginDay;
        public Integer beginMinute;
        public Long endTime;
        public Integer endDay;
        public Integer endMinute;
        public Long countdownTime;
        public Long id;

        public CountdownEventInstance() {
            this(true);
        }

        public CountdownEventInstance(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all eight fields, including countdownTime.
         */
        @Override
        public CountdownEventInstance clone() {
            final CountdownEventInstance object = new CountdownEventInstance();
            object.id = this.id;
            object.eventId = this.eventId;
            object.beginDay = this.beginDay;
            object.beginMinute = this.beginMinute;
            object.endTime = this.endTime;
            object.endDay = this.endDay;
            object.endMinute = this.endMinute;
            object.countdownTime = this.countdownTime;
            return object;
        }
    }

    /**
     * コントラクトprovider CountdownEventInstanceColumns
     */
    public interface CountdownEventInstanceColumns {
    }

    /**
     * コントラクトobjectプロバイダーイベントインスタンス
     */
    @DaoBinding(daoClass = EventInstanceDao.class)
    public static class EventInstance extends BaseModel<EventInstance> implements EventInstanceColumns, Cloneable {
        /**
         * Begin is split into beginDay and beginMinute. End is held both as endTime and as endDay
         * plus endMinute, and nothing in this class keeps the two end forms consistent.
         */
        public Long eventId;
        public Integer beginDay;
        public Integer beginMinute;
        public Long endTime;
        public Integer endDay;
        public Integer endMinute;
        public Long id;

        public EventInstance() {
            this(true);
        }

        public EventInstance(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all seven fields. Long and Integer are immutable, so the copy shares no mutable
         * state.
         */
        @Override
        public EventInstance clone() {
            final EventInstance object = new EventInstance();
            object.id = this.id;
            object.eventId = this.eventId;
            object.beginDay = this.beginDay;
            object.beginMinute = this.beginMinute;
            object.endTime = this.endTime;
            object.endDay = this.endDay;
            object.endMinute = this.endMinute;
            return object;
        }
    }

    /**
     * コントラクトProviderイベントInstanceColumns
     */
    public interface EventInstanceColumns {
    }

    /**
     * コントラクトobjectプロバイダーイベントアラート
     */
    @DaoBinding(daoClass = EventAlertDao.class)
    public static class EventAlert extends BaseModel<EventAlert> implements EventAlertColumns, Cloneable {
        /**
         * Holds the EventInstance time fields plus alertTime, alertType and alertTitle.
         */
        public Long eventId;
        public Integer beginDay;
        public Integer beginMinute;
        public Long endTime;
        public Integer endDay;
        public Integer endMinute;
        public Long alertTime;
        public Integer alertType;
        public String alertTitle;
        public Long id;

        public EventAlert() {
            this(true);
        }

        public EventAlert(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all ten fields.
         */
        @Override
        public EventAlert clone() {
            final EventAlert object = new EventAlert();
            object.id = this.id;
            object.eventId = this.eventId;
            object.beginDay = this.beginDay;
            object.beginMinute = this.beginMinute;
            object.endTime = this.endTime;
            object.endDay = this.endDay;
            object.endMinute = this.endMinute;
            object.alertTime = this.alertTime;
            object.alertType = this.alertType;
            object.alertTitle = this.alertTitle;
            return object;
        }
    }

    /**
     * コントラクトProviderイベントAlertColumns
     */
    public interface EventAlertColumns {
    }

    /**
     * コントラクトobjectプロバイダーイベントリマインダー
     */
    @DaoBinding(daoClass = EventReminderDao.class)
    public static class EventReminder extends BaseModel<EventReminder> implements EventReminderColumns, Cloneable {
        /**
         * eventId is a String here, but a Long in EventInstance and EventAlert. reminderMinutes
         * has no default and is null until set.
         */
        public String eventId;
        public Integer reminderMinutes;
        public Long id;

        public EventReminder() {
            this(true);
        }

        public EventReminder(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public EventReminder clone() {
            final EventReminder object = new EventReminder();
            object.id = this.id;
            object.eventId = this.eventId;
            object.reminderMinutes = this.reminderMinutes;
            return object;
        }
    }

    /**
     * コントラクトProviderイベントReminderColumns
     */
    public interface EventReminderColumns {
    }

    /**
     * コントラクトobjectプロバイダーキャンセルイベント
     */
    @DaoBinding(daoClass = CancelledEventDao.class)
    public static class CancelledEvent extends BaseModel<CancelledEvent> implements CancelledEventColumns, Cloneable {
        /**
         * Begin is stored as beginDay plus beginTime, while end is stored as endDay plus
         * endMinute. This differs from EventInstance, which stores begin as beginDay plus
         * beginMinute.
         */
        public Long eventId;
        public String title;
        public Integer beginDay;
        public Long beginTime;
        public Integer endDay;
        public Integer endMinute;
        public String description;
        public String location;
        public Long lastModified;
        public String timeZone;
        public String rrule;
        public String rdate;
        public String exrule;
        public Long originalTime;
        public String originalInstance;
        public String organizer;
        public String accessLevel;
        public String extra1;
        public Boolean isDeleted;
        public Integer status;
        public String syncData;
        public String customData;
        public String extraData;
        public Long id;

        public CancelledEvent() {
            this(true);
        }

        public CancelledEvent(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * A new record starts with isDeleted false and status 0. Building with false leaves both
         * null, so code that unboxes them must check for null first.
         */
        public void initDefaults() {
            this.isDeleted = false;
            this.status = 0;
        }

        /**
         * Copies all 24 fields, including syncData, customData and extraData, so the copy carries
         * the same sync and custom data as the source.
         */
        @Override
        public CancelledEvent clone() {
            final CancelledEvent object = new CancelledEvent();
            object.id = this.id;
            object.eventId = this.eventId;
            object.title = this.title;
            object.beginDay = this.beginDay;
            object.beginTime = this.beginTime;
            object.endDay = this.endDay;
            object.endMinute = this.endMinute;
            object.description = this.description;
            object.location = this.location;
            object.lastModified = this.lastModified;
            object.timeZone = this.timeZone;
            object.rrule = this.rrule;
            object.rdate = this.rdate;
            object.exrule = this.exrule;
            object.originalTime = this.originalTime;
            object.originalInstance = this.originalInstance;
            object.organizer = this.organizer;
            object.accessLevel = this.accessLevel;
            object.extra1 = this.extra1;
            object.isDeleted = this.isDeleted;
            object.status = this.status;
            object.syncData = this.syncData;
            object.customData = this.customData;
            object.extraData = this.extraData;
            return object;
        }
    }

    /**
     * コントラクトProviderCancelledイベントColumns
     */
    public interface CancelledEventColumns {
    }

    /**
     * コントラクトobjectプロバイダーイベントハッシュタグ
     */
    @DaoBinding(daoClass = EventHashTagDao.class)
    public static class EventHashTag extends BaseModel<EventHashTag> implements EventHashTagColumns, Cloneable {
        /**
         * Has the same fields as EventTag, but the two are separate types with different DAO
         * bindings, so one cannot be passed where the other is expected.
         */
        public Integer tagType;
        public String tagName;
        public Long id;

        public EventHashTag() {
            this(true);
        }

        public EventHashTag(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public EventHashTag clone() {
            final EventHashTag object = new EventHashTag();
            object.id = this.id;
            object.tagType = this.tagType;
            object.tagName = this.tagName;
            return object;
        }
    }

    /**
     * ProviderEventHashTagColumnsのコントラクト
     */
    public interface EventHashTagColumns {
    }

    /**
     * コントラクトobjectプロバイダーイベントタグ
     */
    @DaoBinding(daoClass = EventTagDao.class)
    public static class EventTag extends BaseModel<EventTag> implements EventTagColumns, Cloneable {
        /**
         * Has the same fields as EventHashTag, but as a separate type it cannot stand in for it.
         */
        public Integer tagType;
        public String tagName;
        public Long id;

        public EventTag() {
            this(true);
        }

        public EventTag(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public EventTag clone() {
            final EventTag object = new EventTag();
            object.id = this.id;
            object.tagType = this.tagType;
            object.tagName = this.tagName;
            return object;
        }
    }

    /**
     * コントラクトProviderEventTagColumns
     */
    public interface EventTagColumns {
    }

    /**
     * コントラクトobjectイベントプロバイダーコンテンツ
     */
    @DaoBinding(daoClass = EventContentDao.class)
    public static class EventContent extends BaseModel<EventContent> implements EventContentColumns, Cloneable {
        /**
         * eventId is a String here, while EventInstance, EventAlert and CountdownEventInstance
         * hold eventId as Long.
         */
        public String eventId;
        public Integer contentType;
        public String title;
        public String description;
        public String location;
        public Boolean allDay;
        public Boolean hasAlarm;
        public String rrule;
        public String rdate;
        public Boolean isOrganizer;
        public String exrule;
        public Boolean hasAttendees;
        public String timeZone;
        public String accessLevel;
        public Integer status;
        public String organizer;
        public String syncData;
        public Long id;

        public EventContent() {
            this(true);
        }

        public EventContent(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * contentType and status start as 0, and allDay, hasAlarm, isOrganizer and hasAttendees
         * start as false. The String fields and id stay null.
         */
        public void initDefaults() {
            this.contentType = 0;
            this.allDay = false;
            this.hasAlarm = false;
            this.isOrganizer = false;
            this.hasAttendees = false;
            this.status = 0;
        }

        /**
         * Copies all 18 fields. The Boolean and Integer wrappers are immutable, so sharing them
         * leaves the copy independent.
         */
        @Override
        public EventContent clone() {
            final EventContent object = new EventContent();
            object.id = this.id;
            object.eventId = this.eventId;
            object.contentType = this.contentType;
            object.title = this.title;
            object.description = this.description;
            object.location = this.location;
            object.allDay = this.allDay;
            object.hasAlarm = this.hasAlarm;
            object.rrule = this.rrule;
            object.rdate = this.rdate;
            object.isOrganizer = this.isOrganizer;
            object.exrule = this.exrule;
            object.hasAttendees = this.hasAttendees;
            object.timeZone = this.timeZone;
            object.accessLevel = this.accessLevel;
            object.status = this.status;
            object.organizer = this.organizer;
            object.syncData = this.syncData;
            return object;
        }
    }

    /**
     * コントラクトProviderイベントContentColumns
     */
    public interface EventContentColumns {
    }

    /**
     * コントラクトobjectプロバイダーイベント
     */
    @DaoBinding(daoClass = EventDao.class)
    public static class Event extends BaseModel<Event> implements EventColumns, Cloneable {
        /**
         * Named fields alternate with extra1 to extra54 in declaration order. The id field sits
         * between extra53 and extra54 rather than first or last.
         */
        public String title;
        public String extra1;
        public String description;
        public String extra2;
        public String location;
        public String extra3;
        public String startText;
        public Long extra4;
        public String eventType;
        public String extra5;
        public String category;
        public String extra6;
        public Integer priority;
        public String extra7;
        public Long startTime;
        public String extra8;
        public Integer startDay;
        public Long extra9;
        public Integer endDay;
        public String extra10;
        public String rrule;
        public String extra11;
        public Integer duration;
        public String extra12;
        public Long endTime;
        public String extra13;
        public Integer endMinute;
        public Boolean extra14;
        public Integer beginMinute;
        public Integer extra15;
        public String calendarType;
        public String extra16;
        public String timeZone;
        public String extra17;
        public Long extra18;
        public String extra19;
        public Long created;
        public String extra20;
        public String organizer;
        public String extra21;
        public String url;
        public String extra22;
        public Integer colorIndex;
        public String extra23;
        public Long syncTime;
        public String extra24;
        public Integer status;
        public String extra25;
        public Integer visibility;
        public String extra26;
        public String exrule;
        public String extra27;
        public String extra28;
        public String extra29;
        public String extra30;
        public String extra31;
        public Boolean extra32;
        public String extra33;
        public String extra34;
        public String extra35;
        public String extra36;
        public String extra37;
        public String extra38;
        public Boolean extra39;
        public String extra40;
        public String extra41;
        public String extra42;
        public String extra43;
        public String extra44;
        public Long extra45;
        public Integer extra46;
        public Boolean extra47;
        public Boolean extra48;
        public Boolean extra49;
        public Boolean extra50;
        public String extra51;
        public String extra52;
        public String extra53;
        public Long id;
        public String extra54;

        public Event() {
            this(true);
        }

        public Event(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * eventType starts as "event" and calendarType as "gregorian". extra14, extra32 and
         * extra47 to extra50 start as false, and extra15 starts as 0. Every other field stays
         * null, including the Booleans extra39 and the Long extras.
         */
        public void initDefaults() {
            this.eventType = "event";
            this.calendarType = "gregorian";
            this.extra32 = false;
            this.extra47 = false;
            this.extra48 = false;
            this.extra49 = false;
            this.extra50 = false;
            this.extra14 = false;
            this.extra15 = 0;
        }

        /**
         * Copies every one of the 80 declared fields. The list is not in numeric order: extra18
         * and extra28 sit among the named fields, and extra1 to extra17 come after extra54. When
         * adding a field, check this list line by line rather than relying on its order.
         */
        @Override
        public Event clone() {
            final Event object = new Event();
            object.id = this.id;
            object.title = this.title;
            object.description = this.description;
            object.location = this.location;
            object.startText = this.startText;
            object.eventType = this.eventType;
            object.category = this.category;
            object.priority = this.priority;
            object.startTime = this.startTime;
            object.startDay = this.startDay;
            object.endDay = this.endDay;
            object.rrule = this.rrule;
            object.duration = this.duration;
            object.endTime = this.endTime;
            object.endMinute = this.endMinute;
            object.beginMinute = this.beginMinute;
            object.calendarType = this.calendarType;
            object.timeZone = this.timeZone;
            object.extra18 = this.extra18;
            object.created = this.created;
            object.organizer = this.organizer;
            object.url = this.url;
            object.colorIndex = this.colorIndex;
            object.syncTime = this.syncTime;
            object.status = this.status;
            object.visibility = this.visibility;
            object.exrule = this.exrule;
            object.extra28 = this.extra28;
            object.extra30 = this.extra30;
            object.extra31 = this.extra31;
            object.extra32 = this.extra32;
            object.extra33 = this.extra33;
            object.extra34 = this.extra34;
            object.extra35 = this.extra35;
            object.extra36 = this.extra36;
            object.extra37 = this.extra37;
            object.extra38 = this.extra38;
            object.extra39 = this.extra39;
            object.extra40 = this.extra40;
            object.extra41 = this.extra41;
            object.extra42 = this.extra42;
            object.extra43 = this.extra43;
            object.extra44 = this.extra44;
            object.extra45 = this.extra45;
            object.extra46 = this.extra46;
            object.extra47 = this.extra47;
            object.extra48 = this.extra48;
            object.extra49 = this.extra49;
            object.extra50 = this.extra50;
            object.extra51 = this.extra51;
            object.extra52 = this.extra52;
            object.extra53 = this.extra53;
            object.extra54 = this.extra54;
            object.extra1 = this.extra1;
            object.extra2 = this.extra2;
            object.extra3 = this.extra3;
            object.extra4 = this.extra4;
            object.extra5 = this.extra5;
            object.extra6 = this.extra6;
            object.extra7 = this.extra7;
            object.extra8 = this.extra8;
            object.extra9 = this.extra9;
            object.extra10 = this.extra10;
            object.extra11 = this.extra11;
            object.extra12 = this.extra12;
            object.extra13 = this.extra13;
            object.extra14 = this.extra14;
            object.extra15 = this.extra15;
            object.extra16 = this.extra16;
            object.extra17 = this.extra17;
            object.extra19 = this.extra19;
            object.extra20 = this.extra20;
            object.extra21 = this.extra21;
            object.extra22 = this.extra22;
            object.extra23 = this.extra23;
            object.extra24 = this.extra24;
            object.extra25 = this.extra25;
            object.extra26 = this.extra26;
            object.extra27 = this.extra27;
            object.extra29 = this.extra29;
            return object;
        }
    }

    /**
     * コントラクトprovider Events Columns
     */
    public interface EventColumns {
    }

    /**
     * コントラクトobjectプロバイダー通知
     */
    @DaoBinding(daoClass = NotificationDao.class)
    public static class Notification extends BaseModel<Notification> implements NotificationColumns, Cloneable {
        /**
         * No field has a default, so a new notification has every field null, including notifyTime
         * and priority.
         */
        public String eventId;
        public String title;
        public String body;
        public Integer notificationType;
        public Long notifyTime;
        public String channel;
        public Integer priority;
        public Long startTime;
        public Long endTime;
        public String iconName;
        public String soundUri;
        public Long createdTime;
        public Long id;

        public Notification() {
            this(true);
        }

        public Notification(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all 13 fields.
         */
        @Override
        public Notification clone() {
            final Notification object = new Notification();
            object.id = this.id;
            object.eventId = this.eventId;
            object.title = this.title;
            object.body = this.body;
            object.notificationType = this.notificationType;
            object.notifyTime = this.notifyTime;
            object.channel = this.channel;
            object.priority = this.priority;
            object.startTime = this.startTime;
            object.endTime = this.endTime;
            object.iconName = this.iconName;
            object.soundUri = this.soundUri;
            object.createdTime = this.createdTime;
            return object;
        }
    }

    /**
     * コントラクトProviderNotificationColumns
     */
    public interface NotificationColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダーの招待状
     */
    @DaoBinding(daoClass = CalendarInvitationDao.class)
    public static class CalendarInvitation extends BaseModel<CalendarInvitation> implements CalendarInvitationColumns, Cloneable {
        /**
         * id is a String here, unlike the Long id of most other models in this file. Both
         * email/name and inviteeEmail/inviteeName are present as separate fields.
         */
        public String eventId;
        public String email;
        public String name;
        public String role;
        public String status;
        public String type;
        public String responseMode;
        public String calendarId;
        public String inviteeName;
        public String inviteeEmail;
        public Long lastModified;
        public String comment;
        public String accessLevel;
        public String syncData;
        public String organizer;
        public Long sentTime;
        public String url;
        public String extra1;
        public String timeZone;
        public String extraData;
        public Boolean isDeleted;
        public Integer version;
        public String note;
        public String id;

        public CalendarInvitation() {
            this(true);
        }

        public CalendarInvitation(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * A new invitation starts with responseMode "none", isDeleted false and version 0. All
         * other fields, including id, stay null.
         */
        public void initDefaults() {
            this.responseMode = "none";
            this.isDeleted = false;
            this.version = 0;
        }

        /**
         * Copies all 24 fields, including version, so the copy reports the same version as the
         * source.
         */
        @Override
        public CalendarInvitation clone() {
            final CalendarInvitation object = new CalendarInvitation();
            object.id = this.id;
            object.eventId = this.eventId;
            object.email = this.email;
            object.name = this.name;
            object.role = this.role;
            object.status = this.status;
            object.type = this.type;
            object.responseMode = this.responseMode;
            object.calendarId = this.calendarId;
            object.inviteeName = this.inviteeName;
            object.inviteeEmail = this.inviteeEmail;
            object.lastModified = this.lastModified;
            object.comment = this.comment;
            object.accessLevel = this.accessLevel;
            object.syncData = this.syncData;
            object.organizer = this.organizer;
            object.sentTime = this.sentTime;
            object.url = this.url;
            object.extra1 = this.extra1;
            object.timeZone = this.timeZone;
            object.extraData = this.extraData;
            object.isDeleted = this.isDeleted;
            object.version = this.version;
            object.note = this.note;
            return object;
        }
    }

    /**
     * コントラクトProviderCalendarInvitationColumns
     */
    public interface CalendarInvitationColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダーサブセットタグ
     */
    @DaoBinding(daoClass = CalendarSubSetTagDao.class)
    public static class CalendarSubSetTag extends BaseModel<CalendarSubSetTag> implements CalendarSubSetTagColumns, Cloneable {
        /**
         * Has no id field. subSetId and calendarId are Long, unlike the String calendarId in
         * CalendarDeletion.
         */
        public Long subSetId;
        public Long calendarId;
        public String tagName;
        public Long tagTime;
        public String tagValue;
        public Integer tagOrder;
        public Boolean visible;

        public CalendarSubSetTag() {
            this(true);
        }

        public CalendarSubSetTag(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * visible is copied first and is not defaulted, so a copy of an instance that never set it
         * is also null.
         */
        @Override
        public CalendarSubSetTag clone() {
            final CalendarSubSetTag object = new CalendarSubSetTag();
            object.visible = this.visible;
            object.subSetId = this.subSetId;
            object.calendarId = this.calendarId;
            object.tagName = this.tagName;
            object.tagTime = this.tagTime;
            object.tagValue = this.tagValue;
            object.tagOrder = this.tagOrder;
            return object;
        }
    }

    /**
     * コントラクトProviderCalendarsubsettagColumns
     */
    public interface CalendarSubSetTagColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダーサブセット
     */
    @DaoBinding(daoClass = CalendarSubSetDao.class)
    public static class CalendarSubSet extends BaseModel<CalendarSubSet> implements CalendarSubSetColumns, Cloneable {
        /**
         * setId is a Long, the same type as CalendarSet.setId. visible has no default and stays
         * null until set.
         */
        public Long setId;
        public String subSetName;
        public Long calendarId;
        public Integer subSetOrder;
        public Boolean visible;

        public CalendarSubSet() {
            this(true);
        }

        public CalendarSubSet(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all five fields.
         */
        @Override
        public CalendarSubSet clone() {
            final CalendarSubSet object = new CalendarSubSet();
            object.visible = this.visible;
            object.setId = this.setId;
            object.subSetName = this.subSetName;
            object.calendarId = this.calendarId;
            object.subSetOrder = this.subSetOrder;
            return object;
        }
    }

    /**
     * コントラクトProviderCalendarsubSetColumns
     */
    public interface CalendarSubSetColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダーセット
     */
    @DaoBinding(daoClass = CalendarSetDao.class)
    public static class CalendarSet extends BaseModel<CalendarSet> implements CalendarSetColumns, Cloneable {
        /**
         * visible has no default here, unlike Calendar, whose initDefaults sets visible to false.
         */
        public String setName;
        public Long setId;
        public Boolean visible;

        public CalendarSet() {
            this(true);
        }

        public CalendarSet(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public CalendarSet clone() {
            final CalendarSet object = new CalendarSet();
            object.visible = this.visible;
            object.setName = this.setName;
            object.setId = this.setId;
            return object;
        }
    }

    /**
     * コントラクトプロバイダーCalendarSetColumns
     */
    public interface CalendarSetColumns {
    }

    /**
     * コントラクトobjectプロバイダーの迷走カレンダー
     */
    @DaoBinding(daoClass = StrayCalendarDao.class)
    public static class StrayCalendar extends BaseModel<StrayCalendar> implements StrayCalendarColumns, Cloneable {
        /**
         * id is a String, while calendarId is a Long.
         */
        public Long calendarId;
        public String accountName;
        public String status;
        public String id;

        public StrayCalendar() {
            this(true);
        }

        public StrayCalendar(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * A new record starts with status "subscribing". status is a plain String, so a misspelled
         * value still compiles.
         */
        public void initDefaults() {
            this.status = "subscribing";
        }

        @Override
        public StrayCalendar clone() {
            final StrayCalendar object = new StrayCalendar();
            object.id = this.id;
            object.calendarId = this.calendarId;
            object.accountName = this.accountName;
            object.status = this.status;
            return object;
        }
    }

    /**
     * ProviderStraycalendarColumnsのコントラクト
     */
    public interface StrayCalendarColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダーサブスクリプション
     */
    @DaoBinding(daoClass = CalendarSubscriptionDao.class)
    public static class CalendarSubscription extends BaseModel<CalendarSubscription> implements CalendarSubscriptionColumns, Cloneable {
        /**
         * id is a Long, while url is a String.
         */
        public String url;
        public String title;
        public String status;
        public String syncData;
        public Long id;

        public CalendarSubscription() {
            this(true);
        }

        public CalendarSubscription(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * A new subscription starts with status "preparation". Other status values are plain
         * Strings and are not checked here.
         */
        public void initDefaults() {
            this.status = "preparation";
        }

        @Override
        public CalendarSubscription clone() {
            final CalendarSubscription object = new CalendarSubscription();
            object.id = this.id;
            object.url = this.url;
            object.title = this.title;
            object.status = this.status;
            object.syncData = this.syncData;
            return object;
        }
    }

    /**
     * コントラクトProviderカレンダーSubscriptionColumns
     */
    public interface CalendarSubscriptionColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダー
     */
    @DaoBinding(daoClass = CalendarDao.class)
    public static class Calendar extends BaseModel<Calendar> implements CalendarColumns, Cloneable {
        /**
         * The class has no id field, and syncId is the only field named as an identifier. Named
         * fields alternate with extra1 to extra32, and the names say nothing about what the extras
         * hold.
         */
        public String name;
        public String extra1;
        public Boolean visible;
        public String extra2;
        public Boolean syncEvents;
        public String extra3;
        public Boolean canModify;
        public String extra4;
        public Boolean canOrganize;
        public String extra5;
        public Boolean canRespond;
        public Boolean canEditTimeZone;
        public Boolean canPartiallyUpdate;
        public Boolean canInvite;
        public Boolean canAddReminders;
        public Boolean canModifyTimeZone;
        public Boolean isPrimary;
        public String displayName;
        public String accountName;
        public String accountType;
        public String ownerAccount;
        public String timeZone;
        public String extra6;
        public String colorKey;
        public String accessLevel;
        public String syncState;
        public String description;
        public Long lastSyncTime;
        public String location;
        public String url;
        public String sortOrder;
        public String extra7;
        public Long extra8;
        public String extra9;
        public String extra10;
        public String extra11;
        public String extra12;
        public Long extra13;
        public String extra14;
        public String extra15;
        public String extra16;
        public String extra17;
        public Boolean extra18;
        public Integer extra19;
        public String extra20;
        public String extra21;
        public String extra22;
        public String extra23;
        public String extra24;
        public String extra25;
        public String extra26;
        public String extra27;
        public String extra28;
        public String extra29;
        public String extra30;
        public String extra31;
        public String syncId;
        public String extra32;

        public Calendar() {
            this(true);
        }

        public Calendar(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * visible, syncEvents, canModify, canOrganize, canRespond, canEditTimeZone, isPrimary and
         * extra18 start as false, and extra19 starts as 0. canPartiallyUpdate, canInvite,
         * canAddReminders and canModifyTimeZone get no default, so they stay null until set.
         * Unboxing any of them needs a null check.
         */
        public void initDefaults() {
            this.visible = false;
            this.syncEvents = false;
            this.canModify = false;
            this.canOrganize = false;
            this.canRespond = false;
            this.canEditTimeZone = false;
            this.isPrimary = false;
            this.extra18 = false;
            this.extra19 = 0;
        }

        /**
         * Copies all 58 declared fields, beginning with syncId and ending with extra1 to extra5.
         * Because the list is not in declaration order, check both lists when adding a field.
         */
        @Override
        public Calendar clone() {
            final Calendar object = new Calendar();
            object.syncId = this.syncId;
            object.name = this.name;
            object.visible = this.visible;
            object.syncEvents = this.syncEvents;
            object.canModify = this.canModify;
            object.canOrganize = this.canOrganize;
            object.canRespond = this.canRespond;
            object.canEditTimeZone = this.canEditTimeZone;
            object.canPartiallyUpdate = this.canPartiallyUpdate;
            object.canInvite = this.canInvite;
            object.canAddReminders = this.canAddReminders;
            object.canModifyTimeZone = this.canModifyTimeZone;
            object.isPrimary = this.isPrimary;
            object.displayName = this.displayName;
            object.accountName = this.accountName;
            object.accountType = this.accountType;
            object.ownerAccount = this.ownerAccount;
            object.timeZone = this.timeZone;
            object.extra6 = this.extra6;
            object.colorKey = this.colorKey;
            object.accessLevel = this.accessLevel;
            object.syncState = this.syncState;
            object.description = this.description;
            object.lastSyncTime = this.lastSyncTime;
            object.location = this.location;
            object.url = this.url;
            object.sortOrder = this.sortOrder;
            object.extra7 = this.extra7;
            object.extra8 = this.extra8;
            object.extra9 = this.extra9;
            object.extra10 = this.extra10;
            object.extra11 = this.extra11;
            object.extra12 = this.extra12;
            object.extra13 = this.extra13;
            object.extra14 = this.extra14;
            object.extra15 = this.extra15;
            object.extra16 = this.extra16;
            object.extra17 = this.extra17;
            object.extra18 = this.extra18;
            object.extra19 = this.extra19;
            object.extra20 = this.extra20;
            object.extra21 = this.extra21;
            object.extra22 = this.extra22;
            object.extra23 = this.extra23;
            object.extra24 = this.extra24;
            object.extra25 = this.extra25;
            object.extra26 = this.extra26;
            object.extra27 = this.extra27;
            object.extra28 = this.extra28;
            object.extra29 = this.extra29;
            object.extra30 = this.extra30;
            object.extra31 = this.extra31;
            object.extra32 = this.extra32;
            object.extra1 = this.extra1;
            object.extra2 = this.extra2;
            object.extra3 = this.extra3;
            object.extra4 = this.extra4;
            object.extra5 = this.extra5;
            return object;
        }
    }

    /**
     * コントラクトProviderカレンダーColumns
     */
    public interface CalendarColumns {
    }

    /**
     * コントラクトオブジェクトプロパティーイベントコンテンツの拡張
     */
    @DaoBinding(daoClass = EventContentExtendedPropertyDao.class)
    public static class EventContentExtendedProperty extends BaseModel<EventContentExtendedProperty> implements EventContentExtendedPropertyColumns, Cloneable {
        /**
         * contentId is a String, but EventContent.id is a Long, so matching the two needs an
         * explicit conversion.
         */
        public String contentId;
        /**
         * Name and value are both Strings, so a typed value must be converted to text before it is
         * stored here.
         */
        public String propertyName;
        public String propertyValue;
        public Long id;

        public EventContentExtendedProperty() {
            this(true);
        }

        public EventContentExtendedProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        @Override
        public EventContentExtendedProperty clone() {
            final EventContentExtendedProperty object = new EventContentExtendedProperty();
            object.id = this.id;
            object.contentId = this.contentId;
            object.propertyName = this.propertyName;
            object.propertyValue = this.propertyValue;
            return object;
        }
    }

    /**
     * ContractProviderExtendedPropertyColumns for event contents.
     */
    public interface EventContentExtendedPropertyColumns {
    }

    /**
     * コントラクトオブジェクトプロパティーイベントの拡張
     */
    @DaoBinding(daoClass = EventExtendedPropertyDao.class)
    public static class EventExtendedProperty extends BaseModel<EventExtendedProperty> implements EventExtendedPropertyColumns, Cloneable {
        /**
         * Holds no field naming the event it belongs to, only a name, a value and id.
         */
        public String propertyName;
        public String propertyValue;
        public Long id;

        public EventExtendedProperty() {
            this(true);
        }

        public EventExtendedProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public EventExtendedProperty clone() {
            final EventExtendedProperty object = new EventExtendedProperty();
            object.id = this.id;
            object.propertyName = this.propertyName;
            object.propertyValue = this.propertyValue;
            return object;
        }
    }

    /**
     * ContractProviderExtendedPropertyColumns for events.
     */
    public interface EventExtendedPropertyColumns {
    }

    /**
     * コントラクトオブジェクトプロパティーカレンダーの拡張
     */
    @DaoBinding(daoClass = CalendarExtendedPropertyDao.class)
    public static class CalendarExtendedProperty extends BaseModel<CalendarExtendedProperty> implements CalendarExtendedPropertyColumns, Cloneable {
        /**
         * Holds no field naming the calendar it belongs to, only a name, a value and id.
         */
        public String propertyName;
        public String propertyValue;
        public Long id;

        public CalendarExtendedProperty() {
            this(true);
        }

        public CalendarExtendedProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public CalendarExtendedProperty clone() {
            final CalendarExtendedProperty object = new CalendarExtendedProperty();
            object.id = this.id;
            object.propertyName = this.propertyName;
            object.propertyValue = this.propertyValue;
            return object;
        }
    }

    /**
     * ContractProviderExtendedPropertyColumns for calendars.
     */
    public interface CalendarExtendedPropertyColumns {
    }

    /**
     * コントラクトオブジェクトプロバイダーカレンダープロパティ
     */
    @DaoBinding(daoClass = CalendarPropertyDao.class)
    public static class CalendarProperty extends BaseModel<CalendarProperty> implements CalendarPropertyColumns, Cloneable {
        /**
         * Has a value but no property name field, unlike the extended property models.
         */
        public String syncId;
        public String propertyValue;

        public CalendarProperty() {
            this(true);
        }

        public CalendarProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies both fields.
         */
        @Override
        public CalendarProperty clone() {
            final CalendarProperty object = new CalendarProperty();
            object.syncId = this.syncId;
            object.propertyValue = this.propertyValue;
            return object;
        }
    }

    /**
     * コントラクトProviderCalendarPropertyColumns
     */
    public interface CalendarPropertyColumns {
    }

    /**
     * コントラクトobjectプロバイダーカレンダーメタデータ
     */
    @DaoBinding(daoClass = CalendarMetadataDao.class)
    public static class CalendarMetadata extends BaseModel<CalendarMetadata> implements CalendarMetadataColumns, Cloneable {
        /**
         * syncId is a String and localCalendarId is a Long. No defaults are set, so lastSyncTime
         * is null until assigned.
         */
        public String syncId;
        public Long localCalendarId;
        public Long lastSyncTime;

        public CalendarMetadata() {
            this(true);
        }

        public CalendarMetadata(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public CalendarMetadata clone() {
            final CalendarMetadata object = new CalendarMetadata();
            object.syncId = this.syncId;
            object.localCalendarId = this.localCalendarId;
            object.lastSyncTime = this.lastSyncTime;
            return object;
        }
    }

    /**
     * コントラクトProviderカレンダーMetadataColumns
     */
    public interface CalendarMetadataColumns {
    }

    /**
     * コントラクトObjectProviderサードパーティアカウント
     */
    @DaoBinding(daoClass = ThirdpartyAccountDao.class)
    public static class ThirdpartyAccount extends BaseModel<ThirdpartyAccount> implements ThirdpartyAccountColumns, Cloneable {
        /**
         * isActive and syncState get no default. syncState is an Integer here but a String in
         * Calendar.
         */
        public String accountKey;
        public String accountName;
        public String accountType;
        public String displayName;
        public Boolean isActive;
        public Integer syncState;
        public String extraData;

        public ThirdpartyAccount() {
            this(true);
        }

        public ThirdpartyAccount(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all seven fields.
         */
        @Override
        public ThirdpartyAccount clone() {
            final ThirdpartyAccount object = new ThirdpartyAccount();
            object.accountKey = this.accountKey;
            object.accountName = this.accountName;
            object.accountType = this.accountType;
            object.displayName = this.displayName;
            object.isActive = this.isActive;
            object.syncState = this.syncState;
            object.extraData = this.extraData;
            return object;
        }
    }

    /**
     * コントラクトProviderThirdPartyAccountColumns
     */
    public interface ThirdpartyAccountColumns {
    }


    /**
     * コントラクトObjectProviderCooperationサービス
     */
    @DaoBinding(daoClass = CooperationServiceDao.class)
    public static class CooperationService extends BaseModel<CooperationService> implements CooperationServiceColumns, Cloneable {
        /**
         * serviceType is the only numeric field, and it is null until set.
         */
        public String serviceKey;
        public String serviceName;
        public String serviceUrl;
        public Integer serviceType;
        public String accountName;
        public String serviceData;

        public CooperationService() {
            this(true);
        }

        public CooperationService(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all six fields.
         */
        @Override
        public CooperationService clone() {
            final CooperationService object = new CooperationService();
            object.serviceKey = this.serviceKey;
            object.serviceName = this.serviceName;
            object.serviceUrl = this.serviceUrl;
            object.serviceType = this.serviceType;
            object.accountName = this.accountName;
            object.serviceData = this.serviceData;
            return object;
        }
    }

    /**
     * ContractProviderCooperationServiceColumns
     */
    public interface CooperationServiceColumns {
    }

    /**
     * コントラクトObjectProviderアカウント
     */
    @DaoBinding(daoClass = AccountDao.class)
    public static class Account extends BaseModel<Account> implements AccountColumns, Cloneable {
        /**
         * visible and accountColor have no default. accountColor is a boxed Integer, so an unset
         * color is null rather than 0.
         */
        public String accountKey;
        public Boolean visible;
        public Integer accountColor;

        public Account() {
            this(true);
        }

        public Account(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        public void initDefaults() {
        }

        /**
         * Copies all three fields.
         */
        @Override
        public Account clone() {
            final Account object = new Account();
            object.accountKey = this.accountKey;
            object.visible = this.visible;
            object.accountColor = this.accountColor;
            return object;
        }
    }

    /**
     * ContractProviderAccountColumns
     */
    public interface AccountColumns {
    }
}
