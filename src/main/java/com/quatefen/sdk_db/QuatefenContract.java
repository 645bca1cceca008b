/*
 * Declares the provider authority, the base content URIs and one nested record type per stored
 * table, each tied to its DAO class through @DaoBinding and built on BaseModel. Each record is a
 * set of public boxed fields, so every value can be null. The no-argument constructor passes true
 * to the boolean one, which then calls initDefaults to fill the few fields that have a starting
 * value; passing false skips that step and leaves every declared field null. clone builds its copy
 * through the no-argument constructor and then assigns every declared field from the source, so
 * defaults set during construction are overwritten, even by null. The Columns interfaces the
 * records implement declare nothing.
 */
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
     * Data URI of the reminder alarm intents; the alarm time is appended to it.
     */
    public static final Uri ALERT_URI = Uri.parse("content://" + authority + "/eventalert");

    /**
     * コントラクトobjectプロバイダー外部リソース削除
     */
    @DaoBinding(daoClass = ExternalResourceDeletionDao.class)
    public static class ExternalResourceDeletion extends BaseModel<ExternalResourceDeletion> implements ExternalResourceDeletionColumns, Cloneable {
        /**
         * All four fields are Strings with no defaults, so a record made with either constructor
         * starts with resourceId, resourceType, deletedAt and deletionKey all null. deletedAt is
         * held as text, not as a Long like the time fields elsewhere in this file, so ordering two
         * records by it depends on how the text is written.
         */
        public String resourceId;
        public String resourceType;
        public String deletedAt;
        public String deletionKey;

        /**
         * clone builds its copies through this constructor, so any default later added to
         * initDefaults is set on each copy before clone overwrites the fields.
         */
        public ExternalResourceDeletion() {
            this(true);
        }

        /**
         * With false nothing runs. Here that changes nothing because initDefaults is empty; the
         * flag starts to matter only once a default is added.
         */
        public ExternalResourceDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so both constructors give the same all-null record. A default added here would be
         * set on every new record and then replaced by clone, because clone assigns every declared
         * field.
         */
        public void initDefaults() {
        }

        @Override
        public ExternalResourceDeletion clone() {
            // The copy is made with the constructor rather than Object.clone, so no
            // CloneNotSupportedException can arise, and the four fields declared here are set by
            // the four assignments that follow.
            final ExternalResourceDeletion object = new ExternalResourceDeletion();
            // Strings are immutable, so sharing the references leaves source and copy independent:
            // assigning a field on one later does not change the other.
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
         * All four fields hold sync ids and the sync account as Strings, whereas
         * CountdownEventInstance and EventInstance hold eventId as a Long.
         */
        public String syncId;
        /**
         * The record holds only text ids and the account, with no numeric row id, so finding the
         * matching local event or calendar has to go through these strings.
         */
        public String syncEventId;
        public String syncCalendarId;
        public String syncAccount;

        /**
         * Delegates with true, so the (empty) defaults step runs for every record built without
         * arguments, including each copy made by clone.
         */
        public CancelledEventDeletion() {
            this(true);
        }

        public CancelledEventDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * No defaults, so a new deletion record has syncId, syncEventId, syncCalendarId and
         * syncAccount all null until the caller fills them.
         */
        public void initDefaults() {
        }

        @Override
        public CancelledEventDeletion clone() {
            // Each of the four declared fields is assigned once below; the assignment order
            // differs from the declaration order, which has no effect because the fields do not
            // depend on each other.
            final CancelledEventDeletion object = new CancelledEventDeletion();
            object.syncAccount = this.syncAccount;
            object.syncId = this.syncId;
            object.syncEventId = this.syncEventId;
            object.syncCalendarId = this.syncCalendarId;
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
         * calendarId here is a String, while Event and CancelledEvent hold calendarId as a Long,
         * so matching this record to an event needs an explicit conversion such as Long.parseLong,
         * which throws NumberFormatException on non-numeric text.
         */
        public String syncAccount;
        public String calendarId;
        public String syncId;

        public EventDeletion() {
            this(true);
        }

        /**
         * With false, the three fields are null; with true they are also null, because
         * initDefaults sets nothing.
         */
        public EventDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty: syncAccount, calendarId and syncId get no starting value.
         */
        public void initDefaults() {
        }

        @Override
        public EventDeletion clone() {
            // Three assignments cover all three declared fields; a new field needs its own line
            // here or every copy will hold whatever the constructor left in it.
            final EventDeletion object = new EventDeletion();
            object.syncId = this.syncId;
            object.syncAccount = this.syncAccount;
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
         * syncAccount is a String, the same type as CalendarInvitation.id.
         */
        public String syncAccount;
        /**
         * Only syncId and syncAccount are kept, so the record carries no local row id of the
         * invitation it stands for.
         */
        public String syncId;

        public CalendarInvitationDeletion() {
            this(true);
        }

        public CalendarInvitationDeletion(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * No defaults; both fields start null.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarInvitationDeletion clone() {
            // Both declared fields are copied. Because the copy comes from the no-argument
            // constructor, a field added later but left out of this list would appear on copies
            // with its initDefaults value, which today means null.
            final CalendarInvitationDeletion object = new CalendarInvitationDeletion();
            object.syncId = this.syncId;
            object.syncAccount = this.syncAccount;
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
         * calendarId is a String here, whereas Calendar keeps its text ids in cid and syncId and
         * most other records use a Long calendarId; converting between the forms is up to the
         * caller.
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

        /**
         * Empty, so calendarId and deletionKey start null.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarDeletion clone() {
            // Copies deletionKey and calendarId; with String fields the copy and source stay
            // independent after later assignments.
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
         * The times come in three forms that this class never derives from one another: endTime
         * and countdownTime as Longs, and beginDay, beginMinute, endDay and endMinute as Integers.
         * There is no begin instant, only day and minute.
         */
        public Long eventId;
        public Integer beginDay;
        public Integer beginMinute;
        public Long endTime;
        public Integer endDay;
        public Integer endMinute;
        /**
         * countdownTime is set independently of endTime; nothing here computes one from the other,
         * so changing endTime leaves countdownTime as it was.
         */
        public Long countdownTime;
        /**
         * eventRowId and eventId are both Longs and both copied, but this class does not require
         * them to agree.
         */
        public Long eventRowId;

        public CountdownEventInstance() {
            this(true);
        }

        public CountdownEventInstance(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * No defaults, so every time field starts null. Arithmetic on a fresh record unboxes null:
         * for example, beginDay + 1 throws NullPointerException until beginDay is set.
         */
        public void initDefaults() {
        }

        @Override
        public CountdownEventInstance clone() {
            // Eight assignments copy all eight declared fields, eventRowId first though it is
            // declared last.
            final CountdownEventInstance object = new CountdownEventInstance();
            object.eventRowId = this.eventRowId;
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
         * Begin and end are each stored twice: beginTime and endTime as Longs, and beginDay with
         * beginMinute and endDay with endMinute as Integers. This class keeps no link between the
         * two forms, so setting beginTime alone leaves beginDay and beginMinute unchanged.
         */
        public Long eventId;
        public Integer beginDay;
        public Integer beginMinute;
        public Long endTime;
        public Integer endDay;
        public Integer endMinute;
        /**
         * Unlike CountdownEventInstance, this record has a beginTime but no countdownTime or
         * eventRowId.
         */
        public Long beginTime;

        public EventInstance() {
            this(true);
        }

        public EventInstance(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so a new instance has all seven fields null; sorting on beginTime must allow for
         * null.
         */
        public void initDefaults() {
        }

        @Override
        public EventInstance clone() {
            // Seven assignments, one per declared field, beginTime first.
            final EventInstance object = new EventInstance();
            object.beginTime = this.beginTime;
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
         * Besides eventId and eventRowId, the alert carries its own begin and end day, minute and
         * endTime values plus alertTime, alertType and alertTitle; nothing in this class refreshes
         * them from an Event.
         */
        public Long eventId;
        public Integer beginDay;
        public Integer beginMinute;
        public Long endTime;
        public Integer endDay;
        public Integer endMinute;
        /**
         * alertTime is a Long and alertType an Integer; neither is checked or defaulted, so both
         * are null until set.
         */
        public Long alertTime;
        public Integer alertType;
        public String alertTitle;
        public Long eventRowId;

        public EventAlert() {
            this(true);
        }

        public EventAlert(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so none of the ten fields has a starting value.
         */
        public void initDefaults() {
        }

        @Override
        public EventAlert clone() {
            // Ten assignments copy every declared field, so a copy keeps the same alertTime and
            // alertTitle as its source.
            final EventAlert object = new EventAlert();
            object.eventRowId = this.eventRowId;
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
         * Linked to its event only through eventRowId.
         */
        public Long eventRowId;
        /**
         * minutes is a boxed Integer with no default, so a reminder built fresh has minutes null
         * and unboxing it, for example in minutes * 60, throws NullPointerException.
         */
        public Integer minutes;
        /**
         * method is free text; nothing here restricts it to a fixed set of values.
         */
        public String method;

        public EventReminder() {
            this(true);
        }

        public EventReminder(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty: eventRowId, minutes and method all start null.
         */
        public void initDefaults() {
        }

        @Override
        public EventReminder clone() {
            // Copies all three fields; Integer and String are immutable, so the copy and source
            // cannot affect each other.
            final EventReminder object = new EventReminder();
            object.method = this.method;
            object.eventRowId = this.eventRowId;
            object.minutes = this.minutes;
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
         * The cancelled instance's original begin is stored as recurringBegin with its offset, and
         * again as recurringBeginDay plus recurringBeginMinute in recurringTimezone.
         */
        public Long calendarId;
        /**
         * recurringTimezone, recurringBeginOffset, recurringBegin, recurringBeginDay and
         * recurringBeginMinute are independent fields, so updating one does not update the others.
         */
        public String recurringTimezone;
        public Integer recurringBeginOffset;
        public Long recurringBegin;
        public Integer recurringBeginDay;
        public Integer recurringBeginMinute;
        /**
         * The sync group matches Event's from syncAccount through syncLastStatus, plus
         * syncCalendarId, and adds syncEventId as a text id beside the Long eventId and
         * calendarId.
         */
        public String syncAccount;
        public String syncId;
        public Long syncCreated;
        public String syncCreatorAccount;
        public String syncCreatorName;
        public String syncCreatorAvatar;
        public String syncCreatorAuthnId;
        public Long syncLastModified;
        public String syncLastModifierAccount;
        public String syncLastModifierName;
        public String syncLastModifierAvatar;
        public String syncLastModifierAuthnId;
        public Boolean syncDirty;
        /**
         * syncFailure accepts any Integer; no code here bounds or changes it apart from
         * initDefaults and clone.
         */
        public Integer syncFailure;
        public String syncLastStatus;
        public String syncEventId;
        public String syncCalendarId;
        public Long eventId;

        /**
         * Unlike the records whose initDefaults is empty, this constructor has an effect: new
         * CancelledEvent() yields syncDirty false and syncFailure 0 instead of null.
         */
        public CancelledEvent() {
            this(true);
        }

        public CancelledEvent(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * A new record starts with syncDirty false and syncFailure 0. Building with false leaves
         * both null, so code that unboxes them must check for null first.
         */
        public void initDefaults() {
            this.syncDirty = false;
            this.syncFailure = 0;
        }

        /**
         * Copies all 24 fields, including syncLastStatus, syncEventId and syncCalendarId, so the
         * copy carries the same sync data as the source.
         */
        @Override
        public CancelledEvent clone() {
            // The copy briefly holds syncDirty false and syncFailure 0 from its constructor; the
            // later assignments of those two fields replace them, so a source with syncFailure 3
            // gives a copy with 3, and a source built with false gives null.
            final CancelledEvent object = new CancelledEvent();
            // eventId is copied first although it is declared last; the order has no effect
            // because each assignment is independent.
            object.eventId = this.eventId;
            object.calendarId = this.calendarId;
            object.recurringTimezone = this.recurringTimezone;
            object.recurringBeginOffset = this.recurringBeginOffset;
            object.recurringBegin = this.recurringBegin;
            object.recurringBeginDay = this.recurringBeginDay;
            object.recurringBeginMinute = this.recurringBeginMinute;
            object.syncAccount = this.syncAccount;
            object.syncId = this.syncId;
            object.syncCreated = this.syncCreated;
            object.syncCreatorAccount = this.syncCreatorAccount;
            object.syncCreatorName = this.syncCreatorName;
            object.syncCreatorAvatar = this.syncCreatorAvatar;
            object.syncCreatorAuthnId = this.syncCreatorAuthnId;
            object.syncLastModified = this.syncLastModified;
            object.syncLastModifierAccount = this.syncLastModifierAccount;
            object.syncLastModifierName = this.syncLastModifierName;
            object.syncLastModifierAvatar = this.syncLastModifierAvatar;
            object.syncLastModifierAuthnId = this.syncLastModifierAuthnId;
            object.syncDirty = this.syncDirty;
            object.syncFailure = this.syncFailure;
            object.syncLastStatus = this.syncLastStatus;
            object.syncEventId = this.syncEventId;
            object.syncCalendarId = this.syncCalendarId;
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
         * tagType is an Integer and tagName a String; nothing here ties tagType to fixed values or
         * keeps tagName unique per eventId, so duplicate tags on one event are not prevented by
         * this class.
         */
        public Integer tagType;
        public String tagName;
        /**
         * The owning event is named by eventId, while EventTag uses eventRowId; the two tag
         * records link to events through different fields.
         */
        public Long eventId;

        public EventHashTag() {
            this(true);
        }

        public EventHashTag(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so tagType, tagName and eventId start null.
         */
        public void initDefaults() {
        }

        @Override
        public EventHashTag clone() {
            // Three assignments cover all three fields, eventId first.
            final EventHashTag object = new EventHashTag();
            object.eventId = this.eventId;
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
         * sequence is a boxed Integer with no default, unlike EventContent, whose initDefaults
         * sets sequence to 0; a new EventTag therefore has sequence null.
         */
        public Integer sequence;
        public String tag;
        /**
         * Linked to its event through eventRowId.
         */
        public Long eventRowId;

        public EventTag() {
            this(true);
        }

        public EventTag(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so sequence, tag and eventRowId start null.
         */
        public void initDefaults() {
        }

        @Override
        public EventTag clone() {
            // Copies all three fields, eventRowId first.
            final EventTag object = new EventTag();
            object.eventRowId = this.eventRowId;
            object.sequence = this.sequence;
            object.tag = this.tag;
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
         * contentId is text; the record is tied to its event through eventRowId and to sync
         * through syncAccount and syncEventId.
         */
        public String contentId;
        public Integer sequence;
        public String type;
        public String value;
        /**
         * value with localValue and verifier with localVerifier come in pairs; nothing in this
         * class compares them, and localDirty is a separate flag that only initDefaults and clone
         * assign here.
         */
        public String localValue;
        public Boolean realUpload;
        public Boolean jphotoThumb;
        public String verifier;
        public String localVerifier;
        public Boolean localDirty;
        /**
         * searchText is free text with no default, so a fresh record has searchText null.
         */
        public String searchText;
        public Boolean externalResourceSave;
        /**
         * batchId has no default and is copied as is.
         */
        public String batchId;
        public String syncAccount;
        public Integer syncFailure;
        public String syncLastStatus;
        public String syncEventId;
        public Long eventRowId;

        /**
         * new EventContent() gets the six defaults; new EventContent(false) leaves all eighteen
         * fields null, including sequence.
         */
        public EventContent() {
            this(true);
        }

        public EventContent(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Sets six fields: sequence to 0, realUpload, jphotoThumb, localDirty and
         * externalResourceSave to false, and syncFailure to 0. The other twelve fields stay null,
         * so a fresh record has sequence 0 but type and value null.
         */
        public void initDefaults() {
            this.sequence = 0;
            this.realUpload = false;
            this.jphotoThumb = false;
            this.localDirty = false;
            this.externalResourceSave = false;
            this.syncFailure = 0;
        }

        @Override
        public EventContent clone() {
            // Copies all 18 declared fields. A source whose sequence is 2 gives a copy whose
            // sequence is 2, not the 0 the constructor set a moment earlier.
            final EventContent object = new EventContent();
            object.eventRowId = this.eventRowId;
            object.contentId = this.contentId;
            object.sequence = this.sequence;
            object.type = this.type;
            object.value = this.value;
            object.localValue = this.localValue;
            object.realUpload = this.realUpload;
            object.jphotoThumb = this.jphotoThumb;
            object.verifier = this.verifier;
            object.localVerifier = this.localVerifier;
            object.localDirty = this.localDirty;
            object.searchText = this.searchText;
            object.externalResourceSave = this.externalResourceSave;
            object.batchId = this.batchId;
            object.syncAccount = this.syncAccount;
            object.syncFailure = this.syncFailure;
            object.syncLastStatus = this.syncLastStatus;
            object.syncEventId = this.syncEventId;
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
         * The calendarId field (column calendar_id) sits between geolLat and extension rather than first
         * or last.
         */
        public String ownerAccount;
        /**
         * Fields are declared interleaved, owner and sync fields alternating with begin and end
         * fields, so declaration order says nothing about grouping; group them by name prefix
         * instead.
         */
        public String alternativeUri;
        public String ownerName;
        public String syncAccount;
        public String ownerAvatar;
        public String syncId;
        public String ownerAuthnId;
        public Long syncCreated;
        public String kind;
        public String syncCreatorAccount;
        /**
         * The begin of an event is held as beginTimezone, beginOffset, begin, and beginDay with
         * beginMinute; the end mirrors this with end-prefixed fields. Nothing here derives one
         * from another, so changing begin alone leaves beginDay and beginMinute at their old
         * values.
         */
        public String beginTimezone;
        public String syncCreatorName;
        public Integer beginOffset;
        public String syncCreatorAvatar;
        public Long begin;
        public String syncCreatorAuthnId;
        public Integer beginDay;
        public Long syncLastModified;
        public Integer beginMinute;
        public String syncLastModifierAccount;
        public String endTimezone;
        public String syncLastModifierName;
        public Integer endOffset;
        public String syncLastModifierAvatar;
        public Long end;
        public String syncLastModifierAuthnId;
        public Integer endDay;
        public Boolean syncDirty;
        public Integer endMinute;
        public Integer syncFailure;
        public String calendarScale;
        public String syncLastStatus;
        /**
         * recurrence is a String and recurrenceEnd a Long; nothing here parses recurrence or
         * checks that recurrenceEnd comes after begin.
         */
        public String recurrence;
        public String syncCalendarId;
        public Long recurrenceEnd;
        public String thirdpartyServiceId;
        /**
         * recurringParentId is a Long while syncRecurringParentId is a String. The
         * recurringParentBegin fields repeat the timezone, offset, instant, day and minute layout
         * of begin.
         */
        public Long recurringParentId;
        public String thirdpartyUserId;
        public String syncRecurringParentId;
        public String thirdpartySyncId;
        public String recurringParentBeginTimezone;
        public String thirdpartyRawData;
        public Integer recurringParentBeginOffset;
        /**
         * commentCount, likeCount and stampCount are Strings, not numbers, so arithmetic on them
         * needs a parse and a null check first.
         */
        public String commentCount;
        public Long recurringParentBegin;
        public String likeCount;
        public Integer recurringParentBeginDay;
        public String stampCount;
        public Integer recurringParentBeginMinute;
        public String stamp;
        public String title;
        public String like;
        public String altTitle;
        /**
         * canCreateComments is a String, not a Boolean, so testing it needs a string comparison;
         * like and stamp are Strings too.
         */
        public String canCreateComments;
        public String location;
        public String summary;
        public Boolean hasContents;
        /**
         * The deco fields keep colors as decoColorId and decoColorArgb text; nothing here parses
         * them, so a malformed ARGB string is stored as given.
         */
        public String decoColorId;
        public String decoColorArgb;
        public String decoIconUrl;
        public String decoMarkText;
        public String decoMarkShape;
        public String decoMarkColorId;
        public Boolean decoMarkColorFill;
        public String decoMarkColorArgbFrame;
        public String decoMarkColorArgbBackground;
        public String decoMarkColorArgbForeground;
        public String decoPhotoUri;
        public String counterColorId;
        /**
         * counterDownSinceAgo is a Long with no default and no range check.
         */
        public Long counterDownSinceAgo;
        /**
         * rating is an Integer with no default and no range check; any int value is accepted.
         */
        public Integer rating;
        public Boolean holiday;
        public Boolean important;
        public Boolean complete;
        public Boolean hasReminders;
        public String type;
        /**
         * geolLon and geolLat are Strings, so the coordinates are not range-checked and comparing
         * them numerically needs a parse.
         */
        public String geolLon;
        public String geolLat;
        /**
         * calendarId is a Long, separate from the String syncCalendarId; the two are set
         * independently and this class does not check that they agree.
         */
        public Long calendarId;
        public String extension;

        public Event() {
            this(true);
        }

        /**
         * Passing false also leaves kind and calendarScale null, so a switch on kind for such a
         * record throws NullPointerException.
         */
        public Event(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * kind starts as "event" and calendarScale as "gregorian". syncDirty, hasContents and
         * holiday to hasReminders start as false, and syncFailure starts as 0. Every other field stays
         * null, including the Boolean decoMarkColorFill.
         */
        public void initDefaults() {
            this.kind = "event";
            this.calendarScale = "gregorian";
            this.hasContents = false;
            this.holiday = false;
            this.important = false;
            this.complete = false;
            this.hasReminders = false;
            this.syncDirty = false;
            this.syncFailure = 0;
        }

        /**
         * Copies every one of the 80 declared fields. The list is not in declaration order. When
         * adding a field, check this list line by line rather than relying on its order.
         */
        @Override
        public Event clone() {
            // The copy first receives the constructor's defaults, for example kind "event"; the
            // kind assignment below then replaces it, so copying a source built with false gives a
            // copy whose kind is null, not "event".
            final Event object = new Event();
            object.calendarId = this.calendarId;
            object.ownerAccount = this.ownerAccount;
            object.ownerName = this.ownerName;
            object.ownerAvatar = this.ownerAvatar;
            object.ownerAuthnId = this.ownerAuthnId;
            object.kind = this.kind;
            object.beginTimezone = this.beginTimezone;
            object.beginOffset = this.beginOffset;
            object.begin = this.begin;
            object.beginDay = this.beginDay;
            object.beginMinute = this.beginMinute;
            object.endTimezone = this.endTimezone;
            object.endOffset = this.endOffset;
            object.end = this.end;
            object.endDay = this.endDay;
            object.endMinute = this.endMinute;
            object.calendarScale = this.calendarScale;
            object.recurrence = this.recurrence;
            object.recurrenceEnd = this.recurrenceEnd;
            object.recurringParentId = this.recurringParentId;
            object.syncRecurringParentId = this.syncRecurringParentId;
            object.recurringParentBeginTimezone = this.recurringParentBeginTimezone;
            object.recurringParentBeginOffset = this.recurringParentBeginOffset;
            object.recurringParentBegin = this.recurringParentBegin;
            object.recurringParentBeginDay = this.recurringParentBeginDay;
            object.recurringParentBeginMinute = this.recurringParentBeginMinute;
            object.title = this.title;
            object.altTitle = this.altTitle;
            object.location = this.location;
            object.summary = this.summary;
            object.hasContents = this.hasContents;
            object.decoColorId = this.decoColorId;
            object.decoColorArgb = this.decoColorArgb;
            object.decoIconUrl = this.decoIconUrl;
            object.decoMarkText = this.decoMarkText;
            object.decoMarkShape = this.decoMarkShape;
            object.decoMarkColorId = this.decoMarkColorId;
            object.decoMarkColorFill = this.decoMarkColorFill;
            object.decoMarkColorArgbFrame = this.decoMarkColorArgbFrame;
            object.decoMarkColorArgbBackground = this.decoMarkColorArgbBackground;
            object.decoMarkColorArgbForeground = this.decoMarkColorArgbForeground;
            object.decoPhotoUri = this.decoPhotoUri;
            object.counterColorId = this.counterColorId;
            object.counterDownSinceAgo = this.counterDownSinceAgo;
            object.rating = this.rating;
            object.holiday = this.holiday;
            object.important = this.important;
            object.complete = this.complete;
            object.hasReminders = this.hasReminders;
            object.type = this.type;
            object.geolLon = this.geolLon;
            object.geolLat = this.geolLat;
            object.extension = this.extension;
            object.alternativeUri = this.alternativeUri;
            object.syncAccount = this.syncAccount;
            object.syncId = this.syncId;
            object.syncCreated = this.syncCreated;
            object.syncCreatorAccount = this.syncCreatorAccount;
            object.syncCreatorName = this.syncCreatorName;
            object.syncCreatorAvatar = this.syncCreatorAvatar;
            object.syncCreatorAuthnId = this.syncCreatorAuthnId;
            object.syncLastModified = this.syncLastModified;
            object.syncLastModifierAccount = this.syncLastModifierAccount;
            object.syncLastModifierName = this.syncLastModifierName;
            object.syncLastModifierAvatar = this.syncLastModifierAvatar;
            object.syncLastModifierAuthnId = this.syncLastModifierAuthnId;
            object.syncDirty = this.syncDirty;
            object.syncFailure = this.syncFailure;
            object.syncLastStatus = this.syncLastStatus;
            object.syncCalendarId = this.syncCalendarId;
            object.thirdpartyServiceId = this.thirdpartyServiceId;
            object.thirdpartyUserId = this.thirdpartyUserId;
            object.thirdpartySyncId = this.thirdpartySyncId;
            object.thirdpartyRawData = this.thirdpartyRawData;
            object.commentCount = this.commentCount;
            object.likeCount = this.likeCount;
            object.stampCount = this.stampCount;
            // The social fields stamp, like and canCreateComments are copied last; all are
            // Strings, so sharing the references leaves source and copy independent.
            object.stamp = this.stamp;
            object.like = this.like;
            object.canCreateComments = this.canCreateComments;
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
         * No field has a default, so a new notification has every field null, including releaseDate
         * and endDateOffset.
         */
        public String value;
        /**
         * status is free text with no default and no fixed set of values enforced here.
         */
        public String status;
        /**
         * releaseDate and endDate each come with a timezone String and an Integer offset beside
         * the Long instant; this class does not check that endDate comes after releaseDate or that
         * an offset matches its timezone.
         */
        public String releaseDateTimezone;
        public Integer releaseDateOffset;
        public Long releaseDate;
        public String endDateTimezone;
        public Integer endDateOffset;
        public Long endDate;
        /**
         * updated and syncVersion are Longs with no default; nothing here increments syncVersion,
         * so changing a field does not bump it.
         */
        public Long updated;
        public String syncId;
        public String syncCalendarId;
        public Long syncVersion;
        /**
         * calendarId is the Long link to a calendar, while syncCalendarId holds a text id; the two
         * are set independently.
         */
        public Long calendarId;

        public Notification() {
            this(true);
        }

        public Notification(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so neither status nor syncVersion gets a starting value.
         */
        public void initDefaults() {
        }

        @Override
        public Notification clone() {
            // Thirteen assignments copy every declared field, calendarId first.
            final Notification object = new Notification();
            object.calendarId = this.calendarId;
            object.value = this.value;
            object.status = this.status;
            object.releaseDateTimezone = this.releaseDateTimezone;
            object.releaseDateOffset = this.releaseDateOffset;
            object.releaseDate = this.releaseDate;
            object.endDateTimezone = this.endDateTimezone;
            object.endDateOffset = this.endDateOffset;
            object.endDate = this.endDate;
            object.updated = this.updated;
            object.syncId = this.syncId;
            object.syncCalendarId = this.syncCalendarId;
            object.syncVersion = this.syncVersion;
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
         * hostAccount is a String here, unlike the Long hostAccount of most other models in this file. The
         * calendar column holds the invited calendar as JSON text.
         */
        public String hostName;
        /**
         * Host, creator and last modifier each come as account, name, avatar and authnId Strings.
         * Unlike Event and CancelledEvent, these fields have no sync prefix, and the flags are
         * dirty, failure and lastStatus rather than the sync-prefixed names.
         */
        public String hostAvatar;
        public String hostAuthnId;
        public String message;
        /**
         * calendar is a single String; nothing here parses or validates it, so a malformed value
         * stays as written.
         */
        public String calendar;
        public String permission;
        /**
         * acceptance is plain text, so no code here checks it against a fixed list; only
         * initDefaults or a caller sets it.
         */
        public String acceptance;
        /**
         * token is a plain String field and is copied by clone like any other field.
         */
        public String token;
        public String syncAccount;
        public String syncId;
        /**
         * lastModified and created are Longs, while every account and name field is a String.
         */
        public Long lastModified;
        public String creatorAccount;
        public String creatorName;
        public String creatorAvatar;
        public String creatorAuthnId;
        public Long created;
        public String lastModifierAccount;
        public String lastModifierName;
        public String lastModifierAvatar;
        public String lastModifierAuthnId;
        public Boolean dirty;
        public Integer failure;
        public String lastStatus;
        public String hostAccount;

        /**
         * Delegates with true, so new CalendarInvitation() starts with the three defaults set
         * rather than null.
         */
        public CalendarInvitation() {
            this(true);
        }

        public CalendarInvitation(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * A new invitation starts with acceptance "none", dirty false and failure 0. All
         * other fields, including hostAccount, stay null.
         */
        public void initDefaults() {
            this.acceptance = "none";
            this.dirty = false;
            this.failure = 0;
        }

        /**
         * Copies all 24 fields, including failure, so the copy reports the same failure as the
         * source.
         */
        @Override
        public CalendarInvitation clone() {
            // A source created with new CalendarInvitation(false) has acceptance null, and so does
            // its copy, even though the copy's constructor first set "none".
            final CalendarInvitation object = new CalendarInvitation();
            object.hostAccount = this.hostAccount;
            object.hostName = this.hostName;
            object.hostAvatar = this.hostAvatar;
            object.hostAuthnId = this.hostAuthnId;
            object.message = this.message;
            object.calendar = this.calendar;
            object.permission = this.permission;
            object.acceptance = this.acceptance;
            object.token = this.token;
            object.syncAccount = this.syncAccount;
            object.syncId = this.syncId;
            object.lastModified = this.lastModified;
            object.creatorAccount = this.creatorAccount;
            object.creatorName = this.creatorName;
            object.creatorAvatar = this.creatorAvatar;
            object.creatorAuthnId = this.creatorAuthnId;
            object.created = this.created;
            object.lastModifierAccount = this.lastModifierAccount;
            object.lastModifierName = this.lastModifierName;
            object.lastModifierAvatar = this.lastModifierAvatar;
            object.lastModifierAuthnId = this.lastModifierAuthnId;
            object.dirty = this.dirty;
            object.failure = this.failure;
            object.lastStatus = this.lastStatus;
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
         * The tag links to a sub-set through subSetId and to a calendar through calendarId, both
         * Longs; the class does not check that this calendarId matches the one on the sub-set.
         */
        public Long subSetId;
        public Long calendarId;
        public String tagName;
        /**
         * tagTime is a Long and tagOrder an Integer; tagOrder is not kept unique or contiguous
         * here, so two tags with the same order are both accepted.
         */
        public Long tagTime;
        public String tagValue;
        public Integer tagOrder;
        /**
         * visible has no default, so a new tag has visible null, unlike Calendar's flags, which
         * initDefaults sets to false; how null is treated is up to the reader.
         */
        public Boolean visible;

        public CalendarSubSetTag() {
            this(true);
        }

        public CalendarSubSetTag(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so all seven fields start null.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarSubSetTag clone() {
            // Copies all seven fields, visible first.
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
         * setId has the same name and type as CalendarSet.setId, a declared Long rather than a row
         * id.
         */
        public Long setId;
        public String subSetName;
        public Long calendarId;
        /**
         * subSetOrder is an Integer with no default and no uniqueness check.
         */
        public Integer subSetOrder;
        /**
         * visible has no default, so a new sub-set has visible null.
         */
        public Boolean visible;

        public CalendarSubSet() {
            this(true);
        }

        public CalendarSubSet(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty: setId, subSetName, calendarId, subSetOrder and visible all start null.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarSubSet clone() {
            // Copies all five fields.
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
         * setId is a declared Long of its own, separate from whatever id BaseModel holds.
         */
        public String setName;
        public Long setId;
        /**
         * visible has no default, so a new set has visible null.
         */
        public Boolean visible;

        public CalendarSet() {
            this(true);
        }

        public CalendarSet(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so setName, setId and visible start null.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarSet clone() {
            // Copies all three fields.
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
         * strayKind is a String, while calendarId is a Long.
         */
        public Long calendarId;
        public String syncCalendarId;
        /**
         * syncStatus is the only field with a default; strayKind, calendarId and syncCalendarId
         * start null.
         */
        public String syncStatus;
        public String strayKind;

        public StrayCalendar() {
            this(true);
        }

        /**
         * With false, syncStatus stays null as well as the other three fields.
         */
        public StrayCalendar(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * A new record starts with syncStatus "subscribing". syncStatus is a plain String, so a misspelled
         * value still compiles.
         */
        public void initDefaults() {
            this.syncStatus = "subscribing";
        }

        @Override
        public StrayCalendar clone() {
            // A copy of a record built with false has syncStatus null, because the "subscribing"
            // set by the copy's constructor is replaced by the source's null.
            final StrayCalendar object = new StrayCalendar();
            object.strayKind = this.strayKind;
            object.calendarId = this.calendarId;
            object.syncCalendarId = this.syncCalendarId;
            object.syncStatus = this.syncStatus;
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
         * calendarId is a Long, while url is a String.
         */
        public String url;
        /**
         * title is stored separately from Calendar.name; nothing here keeps the two in step.
         */
        public String title;
        /**
         * status is plain text, like StrayCalendar.syncStatus, so no code here limits which values
         * are used.
         */
        public String status;
        /**
         * syncData has no default and is copied as is.
         */
        public String syncData;
        public Long calendarId;

        public CalendarSubscription() {
            this(true);
        }

        public CalendarSubscription(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * This is the only default; url, title, syncData and calendarId stay null, so a fresh
         * subscription has a status but no url.
         */
        public void initDefaults() {
            this.status = "preparation";
        }

        @Override
        public CalendarSubscription clone() {
            // Copies all five fields; a source whose status was set to null gives a copy with
            // status null, not "preparation".
            final CalendarSubscription object = new CalendarSubscription();
            object.calendarId = this.calendarId;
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
         * The row id is rowId; cid and syncId are the calendar's ids on the server.
         */
        public String productId;
        /**
         * The thirdpartySyncData1 to thirdpartySyncData10 slots are split in the declarations:
         * data6 to data10 sit up here beside the is-flags, while data1 to data5 are near the end.
         */
        public String thirdpartySyncData6;
        /**
         * The flags are separate Booleans; nothing here keeps isMine, isShared and invited
         * exclusive, so several can be true at once.
         */
        public Boolean isMain;
        public String thirdpartySyncData7;
        public Boolean isOpen;
        public String thirdpartySyncData8;
        public Boolean isMine;
        public String thirdpartySyncData9;
        public Boolean isShared;
        public String thirdpartySyncData10;
        public Boolean invited;
        public Boolean subscribing;
        public Boolean canModify;
        public Boolean canDelete;
        public Boolean canManageAcl;
        public Boolean canCreateEvents;
        public Boolean protectStyle;
        public String ownerAccount;
        public String ownerName;
        public String ownerAvatar;
        public String ownerAuthnId;
        public String name;
        public String summary;
        /**
         * permission is a String; no code here checks it against canModify or the other can-
         * flags.
         */
        public String permission;
        public String beginTimezone;
        public String calendarScale;
        /**
         * eventTags is a single String, separate from the EventTag records; nothing here builds it
         * from them.
         */
        public String eventTags;
        /**
         * referred is a Long with no default.
         */
        public Long referred;
        public String type;
        public String extension;
        public String syncAccount;
        public String syncId;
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
        /**
         * dirty, failure and lastStatus use the unprefixed names of CalendarInvitation rather than
         * the sync-prefixed names of Event.
         */
        public Boolean dirty;
        public Integer failure;
        public String lastStatus;
        /**
         * Three next-sync-token Strings, for invitations, events and cancelled events, are kept on
         * the calendar; each starts null and changes only by assignment.
         */
        public String calendarInvitationNextSyncToken;
        public String eventNextSyncToken;
        public String cancelledEventNextSyncToken;
        public String thirdpartyServiceId;
        public String thirdpartyUserId;
        /**
         * thirdpartySyncEtag and thirdpartySyncLastModified are Strings, so the last-modified
         * value is text, not a Long like lastModified.
         */
        public String thirdpartySyncEtag;
        public String thirdpartySyncLastModified;
        public String thirdpartySyncData1;
        public String thirdpartySyncData2;
        public String thirdpartySyncData3;
        public String thirdpartySyncData4;
        /**
         * cid is declared among the third-party fields.
         */
        public String cid;
        public String thirdpartySyncData5;

        public Calendar() {
            this(true);
        }

        /**
         * With false, even the flags that initDefaults would set to false stay null.
         */
        public Calendar(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * isMain, isOpen, isMine, isShared, invited, subscribing, protectStyle and
         * dirty start as false, and failure starts as 0. canModify, canDelete,
         * canManageAcl and canCreateEvents get no default, so they stay null until set.
         * Unboxing any of them needs a null check.
         */
        public void initDefaults() {
            this.isMain = false;
            this.isOpen = false;
            this.isMine = false;
            this.isShared = false;
            this.invited = false;
            this.subscribing = false;
            this.protectStyle = false;
            this.dirty = false;
            this.failure = 0;
        }

        /**
         * Copies all 58 declared fields, beginning with cid and ending with thirdpartySyncData6 to thirdpartySyncData10.
         * Because the list is not in declaration order, check both lists when adding a field.
         */
        @Override
        public Calendar clone() {
            // The copy gets the nine defaults from construction, then all 58 fields are replaced;
            // a source with failure 2 gives a copy with failure 2, and a source built with false
            // gives failure null.
            final Calendar object = new Calendar();
            object.cid = this.cid;
            object.productId = this.productId;
            object.isMain = this.isMain;
            object.isOpen = this.isOpen;
            object.isMine = this.isMine;
            object.isShared = this.isShared;
            object.invited = this.invited;
            object.subscribing = this.subscribing;
            object.canModify = this.canModify;
            object.canDelete = this.canDelete;
            object.canManageAcl = this.canManageAcl;
            object.canCreateEvents = this.canCreateEvents;
            object.protectStyle = this.protectStyle;
            object.ownerAccount = this.ownerAccount;
            object.ownerName = this.ownerName;
            object.ownerAvatar = this.ownerAvatar;
            object.ownerAuthnId = this.ownerAuthnId;
            object.name = this.name;
            object.summary = this.summary;
            object.permission = this.permission;
            object.beginTimezone = this.beginTimezone;
            object.calendarScale = this.calendarScale;
            object.eventTags = this.eventTags;
            object.referred = this.referred;
            object.type = this.type;
            object.extension = this.extension;
            object.syncAccount = this.syncAccount;
            object.syncId = this.syncId;
            object.created = this.created;
            object.creatorAccount = this.creatorAccount;
            object.creatorName = this.creatorName;
            object.creatorAvatar = this.creatorAvatar;
            object.creatorAuthnId = this.creatorAuthnId;
            object.lastModified = this.lastModified;
            object.lastModifierAccount = this.lastModifierAccount;
            object.lastModifierName = this.lastModifierName;
            object.lastModifierAvatar = this.lastModifierAvatar;
            object.lastModifierAuthnId = this.lastModifierAuthnId;
            object.dirty = this.dirty;
            object.failure = this.failure;
            object.lastStatus = this.lastStatus;
            object.calendarInvitationNextSyncToken = this.calendarInvitationNextSyncToken;
            object.eventNextSyncToken = this.eventNextSyncToken;
            object.cancelledEventNextSyncToken = this.cancelledEventNextSyncToken;
            object.thirdpartyServiceId = this.thirdpartyServiceId;
            object.thirdpartyUserId = this.thirdpartyUserId;
            object.thirdpartySyncEtag = this.thirdpartySyncEtag;
            object.thirdpartySyncLastModified = this.thirdpartySyncLastModified;
            object.thirdpartySyncData1 = this.thirdpartySyncData1;
            object.thirdpartySyncData2 = this.thirdpartySyncData2;
            object.thirdpartySyncData3 = this.thirdpartySyncData3;
            object.thirdpartySyncData4 = this.thirdpartySyncData4;
            object.thirdpartySyncData5 = this.thirdpartySyncData5;
            object.thirdpartySyncData6 = this.thirdpartySyncData6;
            object.thirdpartySyncData7 = this.thirdpartySyncData7;
            object.thirdpartySyncData8 = this.thirdpartySyncData8;
            object.thirdpartySyncData9 = this.thirdpartySyncData9;
            object.thirdpartySyncData10 = this.thirdpartySyncData10;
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
         * contentId is a String, but EventContent.eventId is a Long, so matching the two needs an
         * explicit conversion.
         */
        public String contentId;
        /**
         * propertyName and propertyValue are both Strings; nothing here keeps propertyName unique
         * per contentId, so two records with the same name are both accepted.
         */
        public String propertyName;
        public String propertyValue;
        /**
         * eventId is a Long, while EventContent itself links to its event through eventRowId; this
         * class names the event with eventId and the content with contentId.
         */
        public Long eventId;

        public EventContentExtendedProperty() {
            this(true);
        }

        public EventContentExtendedProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so all four fields start null.
         */
        public void initDefaults() {
        }

        @Override
        public EventContentExtendedProperty clone() {
            // Copies all four fields, eventId first.
            final EventContentExtendedProperty object = new EventContentExtendedProperty();
            object.eventId = this.eventId;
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
         * Holds no field naming the event it belongs to, only a name, a value and eventId.
         */
        public String propertyName;
        /**
         * propertyValue is text; a numeric or Boolean value must be converted by whoever reads it.
         */
        public String propertyValue;
        /**
         * eventId is a Long with no default.
         */
        public Long eventId;

        public EventExtendedProperty() {
            this(true);
        }

        public EventExtendedProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so propertyName, propertyValue and eventId start null.
         */
        public void initDefaults() {
        }

        @Override
        public EventExtendedProperty clone() {
            // Copies all three fields.
            final EventExtendedProperty object = new EventExtendedProperty();
            object.eventId = this.eventId;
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
         * Holds no field naming the calendar it belongs to, only a name, a value and calendarId.
         */
        public String propertyName;
        /**
         * As with events, propertyValue is a String and any conversion is left to the reader.
         */
        public String propertyValue;
        /**
         * calendarId is a Long with no default; nothing here checks that the calendar exists.
         */
        public Long calendarId;

        public CalendarExtendedProperty() {
            this(true);
        }

        public CalendarExtendedProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so all three fields start null.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarExtendedProperty clone() {
            // Copies all three fields, calendarId first.
            final CalendarExtendedProperty object = new CalendarExtendedProperty();
            object.calendarId = this.calendarId;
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
         * Holds just a key and a propertyValue, both Strings, with no field linking it to a
         * calendar; nothing here keeps key unique.
         */
        public String key;
        public String propertyValue;

        public CalendarProperty() {
            this(true);
        }

        public CalendarProperty(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so key and propertyValue start null.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarProperty clone() {
            // Copies both fields.
            final CalendarProperty object = new CalendarProperty();
            object.key = this.key;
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
         * localTimezone is a String and minInstance is a Long. No defaults are set, so maxInstance
         * is null until assigned.
         */
        public String localTimezone;
        /**
         * minInstance and maxInstance are separate Longs; nothing here checks that minInstance is
         * not greater than maxInstance.
         */
        public Long minInstance;
        public Long maxInstance;

        public CalendarMetadata() {
            this(true);
        }

        public CalendarMetadata(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so localTimezone and minInstance are null too.
         */
        public void initDefaults() {
        }

        @Override
        public CalendarMetadata clone() {
            // Copies all three fields.
            final CalendarMetadata object = new CalendarMetadata();
            object.localTimezone = this.localTimezone;
            object.minInstance = this.minInstance;
            object.maxInstance = this.maxInstance;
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
         * accountKey, accountName and accountType are Strings; nothing here makes accountKey
         * unique.
         */
        public String accountKey;
        public String accountName;
        public String accountType;
        public String displayName;
        /**
         * isActive has no default, so a new account has isActive null rather than false.
         */
        public Boolean isActive;
        /**
         * syncState is an Integer with no default and no range check.
         */
        public Integer syncState;
        /**
         * extraData is free text, copied as is.
         */
        public String extraData;

        public ThirdpartyAccount() {
            this(true);
        }

        public ThirdpartyAccount(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so all seven fields start null.
         */
        public void initDefaults() {
        }

        @Override
        public ThirdpartyAccount clone() {
            // Copies all seven fields.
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
         * serviceKey, serviceName and serviceUrl are Strings; serviceUrl is not parsed or
         * validated here.
         */
        public String serviceKey;
        public String serviceName;
        public String serviceUrl;
        /**
         * serviceType is an Integer with no default and no fixed set of values enforced here.
         */
        public Integer serviceType;
        /**
         * accountName has the same name and type as ThirdpartyAccount.accountName, but nothing
         * here links the two records.
         */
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

        /**
         * Empty, so all six fields start null.
         */
        public void initDefaults() {
        }

        @Override
        public CooperationService clone() {
            // Copies all six fields.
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
         * accountKey has the same name and type as ThirdpartyAccount.accountKey; this class does
         * not check that a matching account exists.
         */
        public String accountKey;
        /**
         * visible has no default, so a new account has visible null.
         */
        public Boolean visible;
        /**
         * accountColor is an Integer with no range check, so any int value, negative ones
         * included, is stored as given.
         */
        public Integer accountColor;

        public Account() {
            this(true);
        }

        public Account(boolean initDefaults) {
            if (initDefaults) {
                initDefaults();
            }
        }

        /**
         * Empty, so accountKey, visible and accountColor start null.
         */
        public void initDefaults() {
        }

        @Override
        public Account clone() {
            // Copies all three fields; Boolean and Integer are immutable, so the copy and source
            // cannot affect each other.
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
