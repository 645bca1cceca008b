/*
 * Deletes and edits recurring events in two stores. deleteRepeatSchedule and updateRepeatSchedule
 * work on rows with Android calendar-provider columns through GcalEventDao. deleteLocalSchedule
 * and applyEventChange work on the app's own event table through EventPersistence and a batch
 * DataGateway. A chosen list index becomes a RepeatMode through deleteModeForIndex or
 * modifyModeForIndex. SELECTED touches one occurrence, ALL the whole series, and FOLLOWING the
 * chosen occurrence onward. FOLLOWING ends the series with an UNTIL one second before that
 * occurrence.
 */
package agreement;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.text.TextUtils;

import app.calendar.query.EventPersistence;
import app.db.args.SqlUtils;
import app.dao.BatchResult;
import app.dao.DataGateway;
import app.dao.TableDao;
import app.dao.provider.DaoManager;
import app.event.recur.EventData;
import app.gcal.CalendarQueries;
import app.gcal.EventQueries;
import app.gcal.ReminderQueries;
import app.recurrence.RecurrenceSet;
import app.util.TzDateTime;
import calendarsync.CalendarEventUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.google.calendar.dao.GcalReminderDao;
import com.quatefen.sdk_db.QuatefenContract;
import db.CalendarSystem;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.RRule;

import java.text.ParseException;
import java.util.List;

/**
 * 繰り返し予定に対する処理
 */
public class RecurringEventOps {

    /**
     * 繰り返しモード
     */
    public enum RepeatMode {
        /**
         * Codes 0 to 2 let a mode travel as an Integer and come back through valueOfSelf.
         */
        SELECTED(0),
        ALL(1),
        FOLLOWING(2);

        private final Integer code_;

        RepeatMode(Integer code) {
            code_ = code;
        }

        public Integer value() {
            return code_;
        }

        /**
         * Compares with equals, so a null value or any code outside 0 to 2 returns null rather
         * than throwing.
         */
        public static RepeatMode valueOfSelf(Integer value) {
            for (RepeatMode mode : RepeatMode.values()) {
                if (mode.value().equals(value)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * リマインダを挿入する
     * @param context
     * @param eventId イベントID
     * @param reminders リマインダリスト
     */
    private static void insertReminders(Context context, Long eventId, List<GcalContract.Reminder> reminders) {
        // One ContentValues is reused and cleared on each pass, so no column carries over between
        // reminders. Each reminder becomes its own insert under eventId, and an empty list inserts
        // nothing.
        TableDao dao = (GcalReminderDao) DaoManager.getDao(GcalContract.Reminder.class);
        ContentValues values = new ContentValues();
        for (GcalContract.Reminder reminder : reminders) {
            values.clear();
            values.put("event_id", eventId);
            values.put("method", reminder.method);
            values.put("minutes", reminder.minutes);
            dao.insertValuesContext(context, values);
        }
    }

    /**
     * 繰り返し予定を削除する
     * @param context
     * @param eventId イベントID
     * @param instanceId インスタンスID
     * @param mode 繰り返し設定
     * @return 処理結果
     * @throws ParseException
     */
    @SuppressLint("MissingPermission")
    public static boolean deleteRepeatSchedule(Context context, Long eventId, Long instanceId, RepeatMode mode) throws ParseException {

        // A null mode deletes the event row whatever its recurrence. The method then returns true
        // without any check that the row existed.
        if (mode == null) {
            // 単一予定の削除
            EventQueries.deleteEvent(context, eventId);
        } else {

            GcalEventDao dao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
            // Every non-null mode needs the series row. If it is missing, false is returned before
            // any write.
            GcalContract.Event baseEvent = EventQueries.getEvent(context, eventId);
            if (baseEvent == null) {
                return false;
            }

            switch (mode) {
                case SELECTED: {
                    /** 繰り返し予定の選択中インスタンスのみを削除する */
                    // 選択中インスタンス情報
                    GcalContract.InstanceEvent instanceEvent = EventQueries.getInstanceEvent(context, eventId, instanceId);
                    // If the chosen occurrence cannot be found, false is returned and the series
                    // is left untouched.
                    if (instanceEvent == null) {
                        return false;
                    }

                    // One occurrence is deleted by inserting a new row rather than by changing the
                    // series. The new row copies the title, zone, allDay and calendar, takes the
                    // occurrence's begin and end, and is marked cancelled.
                    ContentValues exceptionValues = new ContentValues();
                    Long beginTime = instanceEvent.instanceBegin; // 削除対象の予定インスタンス開始時刻
                    Long endTime = instanceEvent.instanceEnd; // 削除対象の予定インスタンス終了時刻
                    String baseSyncId = instanceEvent.syncId; // 修正もとのsyncId
                    boolean allDay = SqlUtils.nullableIntToBoolean(baseEvent.allDay);

                    exceptionValues.put("title", baseEvent.title);
                    exceptionValues.put("eventTimezone", baseEvent.eventTimezone);
                    exceptionValues.put("allDay", SqlUtils.booleanToInt(allDay));
                    exceptionValues.put("calendar_id", baseEvent.calendarId);
                    exceptionValues.put("dtstart", beginTime);
                    exceptionValues.put("dtend", endTime);
                    // original_sync_id and originalInstanceTime link the row to the series by its
                    // sync id and to the occurrence by its begin. That link is what makes the
                    // cancelled row hide just that one occurrence.
                    exceptionValues.put("original_sync_id", baseSyncId);
                    exceptionValues.put("originalInstanceTime", beginTime);
                    exceptionValues.put("eventStatus", CalendarContract.Events.STATUS_CANCELED); // 繰り返しイベント外し
                    dao.insertValuesContext(context, exceptionValues);
                    break;
                }
                case ALL: {
                    /** 繰り返し予定すべてを全て削除する */
                    EventQueries.deleteEvent(context, baseEvent.rowId);
                    break;
                }
                case FOLLOWING: {
                    /** 繰り返し予定の選択中インスタンス以降を修正する */
                    // 選択中インスタンス情報
                    GcalContract.InstanceEvent eventObject = EventQueries.getInstanceEvent(context, eventId, instanceId);
                    if (eventObject == null) {
                        return false;
                    }
                    // When the chosen occurrence begins at the series' own dtStart, cutting before
                    // it would leave no occurrences, so the whole series is deleted instead.
                    if (baseEvent.dtStart.equals(eventObject.instanceBegin)) {
                        // 選択中インスタンスが先頭なら全て削除
                        EventQueries.deleteEvent(context, baseEvent.rowId);
                        break;
                    }

                    // Builds update values from the loaded series row. Of these, only rrule and
                    // dtend are then replaced.
                    ContentValues combine = dao.fillValues(baseEvent, new ContentValues(), true);

                    // インスタンス時刻までと修正後の繰り返しを組み合わせて修正
                    RecurrenceSet recurrenceSet = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), baseEvent.rrule);
                    RRule rule = (RRule) recurrenceSet.getRule();
                    TzDateTime instance = new TzDateTime(eventObject.eventTimezone);
                    instance.setMillis(eventObject.instanceBegin);
                    instance.second--;
                    instance.computeMillis(true);
                    instance.changeZone("UTC");

                    // DateTimeValueImpl receives month + 1, so the two types number months differently.
                    rule.setUntil(new DateTimeValueImpl(
                            instance.year,
                            instance.month + 1,
                            instance.day,
                            instance.hour,
                            instance.minute,
                            instance.second));
                    // Zeroing the count leaves the UNTIL set above to bound the series. An RRULE
                    // may not carry both COUNT and UNTIL.
                    rule.setCount(0);
                    String rrule = rule.toIcal();
                    // toIcal prefixes the text with "RRULE:", which the rrule column holds
                    // without. For example, "RRULE:FREQ=WEEKLY;BYDAY=MO" becomes
                    // "FREQ=WEEKLY;BYDAY=MO" by dropping six characters.
                    rrule = !TextUtils.isEmpty(rrule) && rrule.startsWith("RRULE:") ? rrule.substring(6) : rrule;
                    combine.put("rrule", rrule);
                    // Clears dtend, since the calendar provider expects a recurring row to carry a
                    // duration rather than an end time.
                    combine.put("dtend", (Long)null);
                    // Sync columns are removed before the write, and the row to update is matched
                    // by the occurrence record's rowId.
                    dao.updateValues(context, CalendarEventUtils.removeSyncColumns(combine), BaseColumns._ID + "=?", SqlUtils.toStringArgs(eventObject.rowId));
                    break;
                }
                default:
                    break;
            }

        }

        // Every path that reaches here, including the default branch, reports true.
        return true;
    }

    /**
     * 予定を削除する
     *
     * @param context
     * @param eventId イベントID
     * @param title タイトル
     * @param hasRepeat 繰り返し設定フラグ
     * @param instanceBeginTime 削除対象の予定インスタンス開始時刻
     * @param mode 繰り返し設定
     * @return 処理結果
     */
    public static boolean deleteLocalSchedule(Context context, Long eventId, String title, Long hasRepeat, Long instanceBeginTime, RepeatMode mode) {

        // With no mode, title and hasRepeat decide the action. An empty title with null hasRepeat
        // deletes the event. A non-empty title with null hasRepeat returns false and changes
        // nothing. Any non-null hasRepeat cancels the recurring event as a whole.
        if (mode == null) {
            // 単一予定の削除
            if (TextUtils.isEmpty(title) && hasRepeat == null) {
                // 繰り返し全削除
                EventPersistence.deleteEvent(context, eventId);
            } else if (hasRepeat == null) {
                return false;
            } else {
                EventPersistence.cancelRecurringEvent(context, eventId);
            }
        } else {
            // SELECTED cancels only the occurrence that begins at instanceBeginTime. FOLLOWING
            // returns false before any write in this store.
            switch (mode) {
                case SELECTED:
                    /** 繰り返し予定の選択中インスタンスのみを削除する */
                    EventPersistence.cancelEventInstance(context, eventId, instanceBeginTime);
                    break;
                case ALL:
                    /** 繰り返し予定すべてを全て削除する */
                    EventPersistence.deleteEvent(context, eventId);
                    break;
                case FOLLOWING:
                    /** 選択中インスタンス以降の削除は未対応 */
                    return false;
                default:
                    break;
            }

        }

        return true;
    }

    /**
     * 繰り返し予定の削除モードを取得する
     *
     * @param which 選択項目
     * @param selectMode 選択項目フラグ
     * @return 繰り返しモード
     */
    public static RepeatMode deleteModeForIndex(int which, boolean selectMode) {
        // With selectMode, the list is select, all, following, so indexes 0, 1 and 2 map to
        // SELECTED, ALL and FOLLOWING. Without it the select item is absent, so 0 and 1 map to ALL
        // and FOLLOWING. Any other index returns null, which deleteRepeatSchedule treats as
        // deleting the single event.
        if (selectMode) {
            if (which == 0) {
                return RepeatMode.SELECTED;
            } else if (which == 1) {
                return RepeatMode.ALL;
            } else if (which == 2) {
                return RepeatMode.FOLLOWING;
            }
        } else {
            if (which == 0) {
                return RepeatMode.ALL;
            } else if (which == 1) {
                return RepeatMode.FOLLOWING;
            }
        }
        return null;
    }

    /**
     * 繰り返し予定の削除ラベルを取得する
     *
     * @param context
     * @param selectMode 選択項目フラグ
     * @return 繰り返しラベル文字配列
     */
    public static String[] deleteRepeatLabels(Context context, boolean selectMode) {
        // The order here matches deleteModeForIndex for the same selectMode, since the chosen
        // label's index is turned into a mode there.
        if (selectMode) {
            return new String[] {
                    context.getString(R.string.events__delete_repeat_schedule_select),
                    context.getString(R.string.events__delete_repeat_schedule_all),
                    context.getString(R.string.events__delete_repeat_schedule_following),
            };
        } else {
            return new String[] {
                    context.getString(R.string.events__delete_repeat_schedule_all),
                    context.getString(R.string.events__delete_repeat_schedule_following),
            };
        }
    }

    /**
     * 繰り返し予定の更新モードを取得する
     *
     * @param which 選択項目
     * @param selectMode 選択項目フラグ
     * @return 繰り返しモード
     */
    public static RepeatMode modifyModeForIndex(int which, boolean selectMode) {
        // Uses the same index mapping as deleteModeForIndex. A null result makes
        // updateRepeatSchedule and applyEventChange run as ALL.
        if (selectMode) {
            if (which == 0) {
                return RepeatMode.SELECTED;
            } else if (which == 1) {
                return RepeatMode.ALL;
            } else if (which == 2) {
                return RepeatMode.FOLLOWING;
            }
        } else {
            if (which == 0) {
                return RepeatMode.ALL;
            } else if (which == 1) {
                return RepeatMode.FOLLOWING;
            }
        }
        return null;
    }

    /**
     * Repeatラベルを取得する
     *
     * @param context
     * @param selectMode 選択項目用フラグ
     * @return Repeatラベル
     */
    public static String[] modifyRepeatLabels(Context context, boolean selectMode) {
        // The labels are listed in the order modifyModeForIndex maps indexes for the same
        // selectMode.
        if (selectMode) {
            return new String[] {
                    context.getString(R.string.events__modify_repeat_schedule_select),
                    context.getString(R.string.events__modify_repeat_schedule_all),
                    context.getString(R.string.events__modify_repeat_schedule_following),
            };
        } else {
            return new String[] {
                    context.getString(R.string.events__modify_repeat_schedule_all),
                    context.getString(R.string.events__modify_repeat_schedule_following),
            };
        }
    }

    /**
     * Repeatラベルを取得する
     *
     * @param context
     * @param selected 選択項目フラグ
     * @return Repeatラベル
     */
    public static String[] deleteRepeatLabelsWithFlag(Context context, boolean selected) {
        // When selected is false, the list keeps select and all and drops following.
        if (selected) {
            return new String[] {
                    context.getString(R.string.events__delete_repeat_schedule_select),
                    context.getString(R.string.events__delete_repeat_schedule_all),
                    context.getString(R.string.events__delete_repeat_schedule_following),
            };
        } else {
            return new String[] {
                    context.getString(R.string.events__delete_repeat_schedule_select),
                    context.getString(R.string.events__delete_repeat_schedule_all),
            };
        }
    }

    /**
     * Repeatラベルを取得する
     *
     * @param context
     * @param selected 選択項目フラグ
     * @return Repeatラベル
     */
    public static String[] modifyRepeatLabelsWithFlag(Context context, boolean selected) {
        // When selected is false, the list keeps select and all and drops following.
        if (selected) {
            return new String[] {
                    context.getString(R.string.events__modify_repeat_schedule_select),
                    context.getString(R.string.events__modify_repeat_schedule_all),
                    context.getString(R.string.events__modify_repeat_schedule_following),
            };
        } else {
            return new String[] {
                    context.getString(R.string.events__modify_repeat_schedule_select),
                    context.getString(R.string.events__modify_repeat_schedule_all),
            };
        }
    }

    /**
     * デフォルト値のRepeatラベルを取得する
     *
     * @param context
     * @return Repeatラベル
     */
    public static String[] deleteRepeatLabelsDefault(Context context) {
        // Returns the two-item select and all list.
        return deleteRepeatLabelsWithFlag(context, false);
    }

    /**
     * デフォルト値のRepeatラベルを取得する
     *
     * @param context
     * @return Repeatラベル
     */
    public static String[] modifyRepeatLabelsDefault(Context context) {
        // Returns the two-item select and all list.
        return modifyRepeatLabelsWithFlag(context, false);
    }

    /**
     * 繰り返し予定を修正する
     *
     * @param context
     * @param eventId イベントID
     * @param instanceId インスタンスID
     * @param editDisabledGoogle 編集不可機能フラグ
     * @param mode 繰り返しモード
     * @return イベントID
     * @throws ParseException
     */
    @SuppressLint("MissingPermission")
    public static Long updateRepeatSchedule(Context context, Long eventId, Long instanceId, boolean editDisabledGoogle, RepeatMode mode) throws ParseException {

        // Ends up holding the id of the row that carries the edit: the new row for SELECTED and
        // FOLLOWING, or the series id for ALL. It is returned as null when a lookup fails.
        Long eventUri = null;

        GcalContract.Event baseEvent = EventQueries.getEvent(context, eventId);
        if (baseEvent == null) {
            return null;
        }

        // primaryEdit records whether the stored title has the bracket mark. buildTitle combines
        // it with editDisabledGoogle into the title written in every mode.
        boolean primaryEdit = CalendarEventUtils.hasBracketMark(baseEvent.title);
        GcalEventDao dao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);

        GcalContract.Calendar calendar = CalendarQueries.getCalendar(context, baseEvent.calendarId);
        // The DAO is given the calendar's account name and type before any write. If the calendar
        // is not found, no account is set here.
        if (calendar != null) {
            dao.setAccount(calendar.accountName, calendar.accountType);
        }

        String title = CalendarEventUtils.buildTitle(baseEvent.title, primaryEdit, editDisabledGoogle);

        // モード未指定時は全て
        switch (mode == null ? RepeatMode.ALL : mode) {
            case SELECTED: {
                /** 繰り返し予定の選択中インスタンスのみを修正する */
                // 選択中インスタンス情報
                GcalContract.InstanceEvent eventObject = EventQueries.getInstanceEvent(context, eventId, instanceId);
                if (eventObject == null) {
                    return null;
                }

                // The new row becomes an exception for one occurrence. It uses the instance's
                // begin and end and the rebuilt title.
                ContentValues flipValues = new ContentValues();
                CalendarEventUtils.removeSyncColumns(flipValues);
                Long beginTime = eventObject.instanceBegin; // 修正先の予定インスタンス開始時刻
                Long endTime = eventObject.instanceEnd; // 修正先の予定インスタンス終了時刻
                String baseSyncId = eventObject.syncId; // 修正もとのsyncId
                boolean allDay = SqlUtils.nullableIntToBoolean(baseEvent.allDay);

                flipValues.put("title", title);
                flipValues.put("eventTimezone", baseEvent.eventTimezone);
                flipValues.put("allDay", SqlUtils.booleanToInt(allDay));
                flipValues.put("calendar_id", baseEvent.calendarId);
                flipValues.put("dtstart", beginTime);
                flipValues.put("dtend", endTime);
                // These two columns link the new row to the series' sync id and to the occurrence
                // begin that it replaces.
                flipValues.put("original_sync_id", baseSyncId);
                flipValues.put("originalInstanceTime", beginTime);

                Uri uri = dao.insertValuesContext(context, flipValues);
                // The new row id is the last segment of the insert URI, so a URI ending in /42
                // gives 42.
                eventUri = Long.parseLong(uri.getLastPathSegment());
                // Reminders are read from the original eventId and copied onto the new row, so the
                // replaced occurrence keeps the same alerts.
                List<GcalContract.Reminder> reminders = ReminderQueries.queryReminders(context, eventId).readAll(true);
                insertReminders(context, eventUri, reminders);
                break;
            }
            case ALL: {
                /** 繰り返し予定すべてを全て修正する */
                ContentValues flipValues = new ContentValues();
                // ALL writes only the rebuilt title to the series row, leaves every other column
                // as stored, and returns the series id.
                flipValues.put("title", title);
                dao.updateValues(context, flipValues, BaseColumns._ID + "=?", SqlUtils.toStringArgs(eventId));
                eventUri = eventId;
                break;
            }
            case FOLLOWING: {
                /** 繰り返し予定の選択中インスタンス以降を修正する */
                // 選択中インスタンス情報
                GcalContract.InstanceEvent eventObject = EventQueries.getInstanceEvent(context, eventId, instanceId);
                if (eventObject == null) {
                    return null;
                }
                // The cut point is the instance's begin, using the same one-second-before-begin
                // UNTIL as in the delete path.
                RecurrenceSet recurrenceSet = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), eventObject.rrule);
                RRule rule = (RRule) recurrenceSet.getRule();
                TzDateTime instance = new TzDateTime(eventObject.eventTimezone);
                instance.setMillis(eventObject.instanceBegin);
                instance.second--;
                instance.computeMillis(true);
                instance.changeZone("UTC");
                rule.setUntil(new DateTimeValueImpl(
                        instance.year,
                        instance.month + 1,
                        instance.day,
                        instance.hour,
                        instance.minute,
                        instance.second));
                rule.setCount(0);
                // The cut rule is written into baseEvent itself, so the update below writes the
                // series' stored columns with only rrule changed.
                baseEvent.rrule = rule.toIcal();
                baseEvent.rrule = !TextUtils.isEmpty(baseEvent.rrule) && baseEvent.rrule.startsWith("RRULE:") ? baseEvent.rrule.substring(6) : baseEvent.rrule;
                // The row to update is matched by the occurrence record's rowId, and sync columns
                // are dropped first.
                dao.updateValues(context, CalendarEventUtils.removeSyncColumns(dao.fillValues(baseEvent, new ContentValues(), true)), BaseColumns._ID + "=?", SqlUtils.toStringArgs(eventObject.rowId));

                // The continuation is cloned from the instance and starts at its begin. _ID is
                // dropped so the insert gets a new id, and dtend is nulled.
                ContentValues flipValues = CalendarEventUtils.removeSyncColumns(dao.fillValues(eventObject, new ContentValues(), true));
                flipValues.remove(BaseColumns._ID);
                flipValues.put("dtstart", eventObject.instanceBegin);
                flipValues.put("dtend", (Long)null);
                // The continuation gets the same title built from the unchanged baseEvent.title
                // and the same flags as at the top.
                flipValues.put("title", CalendarEventUtils.buildTitle(baseEvent.title, primaryEdit, editDisabledGoogle));

                // As in SELECTED, the new id comes from the insert URI, and the series' reminders
                // are copied to the new row.
                Uri uri = dao.insertValuesContext(context, flipValues);
                eventUri = Long.parseLong(uri.getLastPathSegment());
                List<GcalContract.Reminder> reminders = ReminderQueries.queryReminders(context, eventId).readAll(true);
                insertReminders(context, eventUri, reminders);
                break;
            }
            default:
                break;
        }

        return eventUri;
    }

    /**
     * イベントデータを再保存する
     *
     * @param context
     * @param eventData イベントデータ
     * @param repeating 完了フラグ (stored in the event's complete field)
     * @param mode 繰り返し設定
     * @return イベントID
     */
    public static Long applyEventChange(Context context, EventData eventData, boolean repeating, RepeatMode mode) {

        // eventData.id selects the event in the app's table. If that event is not found, nothing
        // is queued and null is returned.
        Long eventId = eventData.id;

        QuatefenContract.Event baseEvent = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
        if (baseEvent == null) {
            return null;
        }

        // The flag is set before the switch, so both SELECTED and ALL write it.
        baseEvent.complete = repeating;
        // Writes are only queued here and run together in applyBatch after the switch. FOLLOWING
        // returns before that point, so it writes nothing.
        DataGateway gateway = DaoManager.newBatchBuilder();

        // モード未指定時は全て
        switch (mode == null ? RepeatMode.ALL : mode) {
            case SELECTED: {
                /** 繰り返し予定の選択中インスタンスのみを修正する */
                // insertEvent
                QuatefenContract.Event flipValues = baseEvent;

                // flipValues is baseEvent itself, not a copy. Clearing id and syncId makes the
                // save insert a new row, linked back through recurringParentId.
                TzDateTime calendar = new TzDateTime(eventData.startTimeZone);
                calendar.setMillis(eventData.beginMillis);
                // startDay is the Julian day of the begin at the start zone's UTC offset. A start
                // minute of 1440 (24*60) or more steps the day back one. For example, startOffset
                // 1500 on Julian day N stores day N-1 with minute 1500.
                int startDay = TzDateTime.getJulianDayWithOffset(eventData.beginMillis, calendar.utcOffset);
                if(eventData.startOffset != null && eventData.startOffset >= 24 * 60) {
                    startDay--;
                }
                // The end zone is assigned before reuse for the end. The end offset is then
                // taken in endTimeZone.
                calendar.zoneId = eventData.endTimeZone;
                calendar.setMillis(eventData.endMillis);
                int endDay = TzDateTime.getJulianDayWithOffset(eventData.endMillis, calendar.utcOffset);
                // Applies the same day-back rule as the start, using endOffset.
                if(eventData.endOffset != null && eventData.endOffset >= 24 * 60) {
                    endDay--;
                }
                flipValues.rowId = null;
                // recurrence is cleared as well, so the inserted row does not repeat on its own.
                flipValues.recurrence = null;
                flipValues.syncId = null;
                flipValues.recurringParentId = eventId;
                flipValues.syncRecurringParentId = eventData.syncId;
                // The recurringParentBegin fields and the begin fields both take the start day,
                // minute and zone computed above.
                flipValues.recurringParentBeginDay = startDay;
                flipValues.recurringParentBeginMinute = eventData.startOffset;
                flipValues.recurringParentBeginTimezone = eventData.startTimeZone;
                flipValues.beginDay = startDay;
                flipValues.beginMinute = eventData.startOffset;
                flipValues.beginTimezone = eventData.startTimeZone;
                // Counters, stamp, like, location and comment permission come from eventData
                // rather than from the loaded row.
                flipValues.likeCount = eventData.likeCount;
                flipValues.commentCount = eventData.commentCount;
                flipValues.stampCount = eventData.stampCount;
                flipValues.stamp = eventData.stamp;
                flipValues.like = eventData.like;
                flipValues.geolLat = eventData.geolLat;
                flipValues.geolLon = eventData.geolLon;
                flipValues.canCreateComments = eventData.canCreateComments;

                // The end fields are replaced only when the row has an end. Otherwise they stay as
                // loaded.
                if(flipValues.end != null) {
                    flipValues.endDay = endDay;
                    flipValues.endMinute = eventData.endOffset;
                    flipValues.endTimezone = eventData.endTimeZone;
                }

                // This is the batch's only operation, so its URI is read back at index 0 below.
                gateway.saveModelFlag(flipValues, false);

                break;
            }
            case ALL: {
                /** 繰り返し予定すべてを全て修正する */
                gateway.updateModelById(baseEvent, eventId);
                break;
            }
            case FOLLOWING: {
                /** 選択中インスタンス以降の修正は未対応 */
                return null;
            }
            default:
                break;
        }

        // Runs the queued operation through the content resolver against the app contract's
        // authority.
        BatchResult result = gateway.applyBatch(context.getContentResolver(), QuatefenContract.authority);

        // For SELECTED, the inserted row id is parsed from the first URI, and a missing result or
        // URI gives -1 and so null. A null mode ran as ALL and takes the else branch, like ALL.
        // That branch returns the original id when the first result is non-null, else null.
        if(RepeatMode.SELECTED.equals(mode)) {
            Uri uri = result == null ? null : result.getUri(0);
            Long lastPathSegment = uri == null ? -1 : ContentUris.parseId(uri);
            eventId = lastPathSegment < 0 ? null : lastPathSegment;
        } else {
            Object subResult = result == null ? null : result.getResult(0);
            eventId = subResult == null ? null : eventData.id;
        }

        return eventId;
    }
}
