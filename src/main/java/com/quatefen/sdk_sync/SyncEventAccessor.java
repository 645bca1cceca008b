/*
 * Reads and writes calendar events and their child rows (contents, tags, hash tags and reminders)
 * through a SyncResolver for the sync adapter. Small GenericSyncDao subclasses each bind one
 * table's DAO to an account and an entity type. EventSyncDao adds SyncEventRowHandler, so an event
 * read as an entity through it also loads its children by the event's rowId. Write methods queue
 * operations on one DataGateway batch and apply it at their end; writeEvent and saveEvent queue
 * the event before its children. Query methods return open TypedCursors that the caller must
 * close, while single-row lookups close their cursor before returning.
 */
package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;

import api.model.Event;

import app.dao.DataGateway;
import app.dao.RowMapper;
import app.dao.TableDao;
import app.dao.TypedCursor;
import app.dao.provider.ContentExecutor;
import app.dao.provider.DaoException;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_sync.data.dao.GenericSyncDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import util.CollectionUtils;

/**
 * イベントアクセスを行う実装
 * <b>db依存</b>
 */
class SyncEventAccessor {
    /**
     * コンテント専用のDAO
     */
    static class ContentSyncDao extends GenericSyncDao<SyncEventContent, QuatefenContract.EventContent> {
        /**
         * Passes the account and the content table's DAO to GenericSyncDao; newEntity below
         * supplies the empty object that each row is read into.
         */
        ContentSyncDao(final String account) {
            super(account, DaoManager.getDao(QuatefenContract.EventContent.class));
        }

        @Override
        protected SyncEventContent newEntity() {
            return new SyncEventContent();
        }
    }

    /**
     * 識別タグ専用のDAO
     */
    static class TagSyncDao extends GenericSyncDao<EventTagBuilder, QuatefenContract.EventTag> {
        /**
         * Built the same way as ContentSyncDao, for the tag table and EventTagBuilder entities.
         */
        TagSyncDao(final String account) {
            super(account, DaoManager.getDao(QuatefenContract.EventTag.class));
        }

        @Override
        protected EventTagBuilder newEntity() {
            return new EventTagBuilder();
        }
    }

    /**
     * ハッシュタグ専用のDAO
     */
    static class HashTagSyncDao extends GenericSyncDao<EventHashTagBuilder, QuatefenContract.EventHashTag> {
        /**
         * Built the same way, for the hash tag table and EventHashTagBuilder entities.
         */
        HashTagSyncDao(final String account) {
            super(account, DaoManager.getDao(QuatefenContract.EventHashTag.class));
        }

        @Override
        protected EventHashTagBuilder newEntity() {
            return new EventHashTagBuilder();
        }
    }

    /**
     * 削除イベントDao
     */
    static class DeletionSyncDao extends GenericSyncDao<QuatefenContract.EventDeletion, QuatefenContract.EventDeletion> {
        /**
         * Both type arguments are the contract class itself, so deletion rows are read into plain
         * EventDeletion objects with no sync-specific subclass.
         */
        public DeletionSyncDao(String account) {
            super(account, DaoManager.getDao(QuatefenContract.EventDeletion.class));
        }

        @Override
        protected QuatefenContract.EventDeletion newEntity() {
            return new QuatefenContract.EventDeletion();
        }
    }

    /**
     * Unlike the child DAOs, this one takes the whole SyncResolver, because its row handler needs
     * the resolver to run child queries and needs the account for the child DAOs.
     */
    static class EventSyncDao extends GenericSyncDao<SyncEvent, QuatefenContract.Event> {
        public EventSyncDao(final SyncResolver helper) {
            super(helper.getAccount(), DaoManager.getDao(QuatefenContract.Event.class),
                    new SyncEventRowHandler(helper));
        }

        @Override
        protected SyncEvent newEntity() {
            return new SyncEvent();
        }
    }

    /**
     * リマインダー専用のDAO
     */
    static class ReminderSyncDao extends GenericSyncDao<EventReminderMapper, QuatefenContract.EventReminder> {
        public ReminderSyncDao(final String account) {
            super(account, DaoManager.getDao(QuatefenContract.EventReminder.class));
        }

        @Override
        protected EventReminderMapper newEntity() {
            return new EventReminderMapper();
        }
    }

    /**
     * Turns one event row into a SyncEvent with its children. The event columns come from
     * EventDao's row handler, and contents, tags, hash tags and reminders are then each fetched by
     * event_id, so reading N events issues 4N extra queries.
     */
    private static class SyncEventRowHandler implements RowMapper<SyncEvent> {
        /**
         * Holds the resolver passed in, so child queries go through the same SyncResolver as the
         * event query.
         */
        private final ContentExecutor database;
        private final TagSyncDao tagDao;
        private final HashTagSyncDao hashTagDao;
        private final ContentSyncDao contentDao;
        private final ReminderSyncDao reminderDao;

        SyncEventRowHandler(final SyncResolver database) {
            this.database = database;
            // The four child DAOs are built once per handler and reused for every row it reads.
            this.tagDao = new TagSyncDao(database.getAccount());
            this.hashTagDao = new HashTagSyncDao(database.getAccount());
            this.contentDao = new ContentSyncDao(database.getAccount());
            this.reminderDao = new ReminderSyncDao(database.getAccount());
        }

        @Override
        public SyncEvent newEntity() {
            return new SyncEvent();
        }

        @Override
        public String[] getColumns() {
            // Uses the same column list as EventDao's handler, so the cursor carries every column
            // that handler's readRow reads.
            return EventDao.rowHandler.getColumns();
        }

        @Override
        public void readRow(Cursor cursor, SyncEvent target) {
            // カラム解析
            EventDao.rowHandler.readRow(cursor, target);
            // アセット解析
            // The lists are emptied before filling, so a reused target never keeps children
            // from a row read earlier.
            target.contents.clear();
            target.tags.clear();
            target.reminders.clear();
            { // コンテント
                // The column read above must already have filled target.rowId, because it is the
                // event_id argument here; contents come back ordered by sequence.
                TypedCursor<SyncEventContent> collection = contentDao.queryTypedUri(
                        database,
                        contentDao.defaultUri(),
                        "event_id=?", SqlUtils.toStringArgs(target.rowId),
                        "sequence"
                );
                try {
                    target.contents.clear();
                    // The cursor is copied into the list and then closed in finally, so it is
                    // released even if toList throws.
                    target.contents.addAll(collection.toList());
                } finally {
                    collection.close();
                }
            }
            { // タグ
                // Tags are fetched and ordered by sequence in the same way as contents.
                TypedCursor<EventTagBuilder> collection = tagDao.queryTypedUri(
                        database,
                        tagDao.defaultUri(),
                        "event_id=?", SqlUtils.toStringArgs(target.rowId),
                        "sequence"
                );
                try {
                    target.tags.clear();
                    target.tags.addAll(collection.toList());
                } finally {
                    collection.close();
                }
            }
            { // ハッシュタグ
                TypedCursor<EventHashTagBuilder> collection = hashTagDao.queryTypedUri(
                        database,
                        hashTagDao.defaultUri(),
                        "event_id=?", SqlUtils.toStringArgs(target.rowId),
                        "sequence"
                );
                try {
                    target.hashTags.clear();
                    target.hashTags.addAll(collection.toList());
                } finally {
                    collection.close();
                }
            }
            { // リマインダー
                // Reminders are ordered by minutes rather than by sequence.
                TypedCursor<EventReminderMapper> collection = reminderDao.queryTypedUri(
                        database,
                        reminderDao.defaultUri(),
                        "event_id=?", SqlUtils.toStringArgs(target.rowId),
                        "minutes"
                );
                try {
                    target.reminders.clear();
                    target.reminders.addAll(collection.toList());
                } finally {
                    collection.close();
                }
            }
        }
    }

    //--------------------------------------------------------------------
    // イベント取得
    //--------------------------------------------------------------------

    /**
     * ローカルIDによるイベントアクセス
     */
    public static SyncEvent getEvent(final SyncResolver resolver, final long eventId) {
        // The event comes back with its children already loaded by SyncEventRowHandler; each call
        // builds a new EventSyncDao and its four child DAOs.
        SyncEvent event = new EventSyncDao(resolver)
                .findFirstProvider(resolver,
                        "_id=?", SqlUtils.toStringArgs(eventId), null);
        return event;
    }

    /**
     * 外部システムIDによるイベントアクセス
     */
    public static SyncEvent getEventBySyncId(final SyncResolver helper, final String cipheredId, final long calendarId) {
        // Matches on both calendar_id and _sync_id, so the same remote id in another calendar is
        // not returned.
        SyncEvent event = new EventSyncDao(helper)
                .findFirstProvider(helper,
                        "calendar_id=? AND _sync_id=?",
                        SqlUtils.toStringArgs(calendarId, cipheredId), null);
        return event;
    }

    //--------------------------------------------------------------------
    // 内部イベントID取得
    //--------------------------------------------------------------------

    /**
     * 外部システムIDからイベントIDを取得する
     */
    public static Long getEventId(final SyncResolver helper, final String cipheredId, final long calendarId) {
        final TableDao<SyncEvent> dao = new EventSyncDao(helper);
        // Only the first matching row is read, and null is returned both when no row matches and
        // when that row's _id is null.
        Cursor c = dao.queryProviderDefault(helper,
                "calendar_id=? AND _sync_id=?",
                SqlUtils.toStringArgs(calendarId, cipheredId), null
        );
        try {
            if (c.moveToNext()) {
                int idIdx = c.getColumnIndex("_id");
                return c.isNull(idIdx) ? null : c.getLong(idIdx);
            }
            // 該当なし
            return null;
        } finally {
            c.close();
        }
    }

    //--------------------------------------------------------------------
    // イベントのアカウント取得
    //--------------------------------------------------------------------

    /**
     * 対象となるイベントのアカウントを取得する
     */
    public static String getSyncAccount(final ContentExecutor executor, long eventId) {
        // Queries the event URI directly through the executor rather than a DAO and reads only
        // _sync_account; eventId is concatenated into the selection instead of being bound as an
        // argument.
        Cursor c = executor.query(EventDao.contentUri,
                EventDao.rowHandler.getColumns(),
                "_id=" + eventId, null, null
        );
        try {
            // The column index depends only on the projection, so it can be taken before the
            // cursor is moved; null is returned when no row has this id.
            int accountIdx = c.getColumnIndex("_sync_account");
            if (c.moveToFirst()) {
                return c.getString(accountIdx);
            }
            // 該当なし
            return null;
        } finally {
            c.close();
        }
    }

    //--------------------------------------------------------------------
    // 更新系
    //--------------------------------------------------------------------

    /**
     * イベントと連携データのみ、または連携データのみをシンプルに更新する
     */
    public static void updateContents(SyncResolver helper, SyncEvent sourceEvent, Collection<QuatefenContract.EventContent> destContents) {
        //--------  マージ処理  --------
        DataGateway task = DaoManager.newBatchBuilder();

        // Each destination content is cast to SyncEventContent, marked not locally dirty, queued
        // as an update by its rowId, and put in place of the entry with the same rowId in
        // sourceEvent.contents. Example: contents [A(rowId 5), B(rowId 7)] and a destination C
        // with rowId 7 leave the contents as [A, C].
        ContentSyncDao gw = new ContentSyncDao(helper.getAccount());
        for(QuatefenContract.EventContent each : destContents)
        {
            SyncEventContent syncContent = (SyncEventContent) each;
            syncContent.localDirty = false;
            task.attachRelationId(gw, syncContent, syncContent.rowId);
            if(sourceEvent.contents != null) {
                final Long contentId = syncContent.rowId;
                for(int i = 0 ; i < sourceEvent.contents.size(); i ++){
                    if(contentId.equals(sourceEvent.contents.get(i).rowId)){
                        sourceEvent.contents.set(i, syncContent);
                        break;
                    }
                }
            }
        }
        // Called only after the replacement loop, so it runs on the event's merged contents.
        sourceEvent.updatePhotoUri(true);// 写真URI更新
        final EventSyncDao eventGw = new EventSyncDao(helper);
        sourceEvent.syncDirty = Boolean.TRUE;
        // Only _sync_dirty and deco_photo_uri are written for the event, so its other stored
        // columns stay as they are even if sourceEvent differs. Setting syncDirty lets
        // queryDirtyEventsByAccount select the event later.
        task.attachRelationFiltered(
                eventGw,
                sourceEvent,
                CollectionUtils.toSet(new String[]{"_sync_dirty",
                        "deco_photo_uri"
                }),
                sourceEvent.rowId);
        // Applies the queued content and event updates together, without the notify variant used
        // by writeEvent and saveEvent.
        task.applyBatchClient(helper);
    }

    /**
     * イベント書き込み
     *
     * @param helper ContentResolver
     * @param sourceEvent イベント
     */
    public static void writeEvent(final SyncResolver helper, final SyncEvent sourceEvent) {
        // 上書き
        DataGateway task = DaoManager.newBatchBuilder();
        new HashMap<String, String>();

        sourceEvent.updatePhotoUri(true); // 写真URI更新
        final EventSyncDao eventGw = new EventSyncDao(helper);
        // The event is updated by its existing rowId, and the children below reuse that same rowId
        // as their foreign key.
        task.attachRelationId(eventGw, sourceEvent, sourceEvent.rowId);

        final ContentSyncDao contentGw = new ContentSyncDao(helper.getAccount());
        for (final SyncEventContent syncContent : sourceEvent.contents)
        {
            // Children are bound to the event's current rowId and access level before they are
            // written. A content marked deleted needs a rowId for deleteRowById.
            syncContent.eventRowId = sourceEvent.rowId; // 最新の外部キーに上書き
            syncContent.syncAccount = sourceEvent.syncAccount;
            // There are three cases: a stale content is deleted by rowId, a content with no rowId
            // is inserted, and any other content is updated in place.
            if (syncContent.stale) {
                // 削除フラグたっているなら削除
                task.deleteRowById(contentGw, syncContent.rowId);
            } else if (syncContent.rowId == null) {
                // ないなら新規
                task.attachRelation(contentGw, syncContent);
            } else {
                task.attachRelationId(contentGw, syncContent, syncContent.rowId);
            }
        }

        final TagSyncDao tagGw = new TagSyncDao(helper.getAccount());
        // Like deleteRowById for contents, deleteRowsWhere queues a delete of the event's existing
        // tag rows, and every tag in memory is then attached as a new row. Tags are therefore
        // replaced as a whole rather than matched one by one. Reminders below follow the same rule.
        task.deleteRowsWhere(tagGw, "event_id=?", SqlUtils.toStringArgs(sourceEvent.rowId));
        // Each tag takes the event's current rowId before it is inserted again, after the delete
        // queued above.
        for(EventTagBuilder each : sourceEvent.tags)
        {
            each.eventRowId = sourceEvent.rowId; // 最新の外部キーに上書き
            task.attachRelation(tagGw, each);
        }

        final ReminderSyncDao reminderGw = new ReminderSyncDao(helper.getAccount());
        task.deleteRowsWhere(reminderGw, "event_id=?", SqlUtils.toStringArgs(sourceEvent.rowId));
        for(EventReminderMapper each : sourceEvent.reminders)
        {
            each.eventRowId = sourceEvent.rowId; // 最新の外部キーに上書き
            task.attachRelation(reminderGw, each);
        }
        // Applies the whole batch with notification enabled.
        task.applyBatchClientNotify(helper, true);
    }

    /**
     * 更新待ちイベントを一括で取得する
     * @param contentTypes 対象を絞り込むための型種別
     */
    public static TypedCursor<SyncEvent> queryDirtyEvents(final SyncResolver helper, final long calendarId, final String... contentTypes) {
        // A null or empty contentTypes array is rejected with IllegalArgumentException before any
        // query runs.
        if (contentTypes == null || contentTypes.length <= 0) {
            throw new IllegalArgumentException("Require one or more contentTypes");
        }
        final EventSyncDao gw = new EventSyncDao(helper);
        final List<String> args = new ArrayList<String>();
        // Argument order follows the placeholders: calendar_id first, then the local_dirty value,
        // then whatever inClause adds for the type list, since args is turned into an array only
        // after inClause has received it.
        args.add(String.valueOf(calendarId));
        args.add(String.valueOf(SqlUtils.booleanToInt(true)));
        // Selects this calendar's events that own at least one content row with local_dirty set, a
        // non-null local_value and one of the given types; because of the IN subquery, an event
        // with several such contents appears once. The caller must close the cursor.
        TypedCursor<SyncEvent> cursor = gw.queryTypedUri(
                helper,
                gw.defaultUri(),
                "calendar_id=? AND _id IN (SELECT event_id FROM event_contents WHERE local_dirty=? AND local_value IS NOT NULL AND "
                        + SqlUtils.inClause("event_contents.type", contentTypes, args) +
                        ")",
                args.toArray(new String[args.size()]), null
        );
        return cursor;
    }

    /**
     * 外部システム名でクエリしつつ削除イベントを一括で取得する
     */
    public static TypedCursor<QuatefenContract.EventDeletion> queryEventDeletions(final SyncResolver helper, final String accountId, final String calendarSyncId) {
        // Returns deletion records for this calendar sync id whose account is accountId or null;
        // the filter uses accountId, while the DAO's account comes from the helper. The cursor is
        // left open for the caller.
        final DeletionSyncDao gw = new DeletionSyncDao(helper.getAccount());
        TypedCursor<QuatefenContract.EventDeletion> cursor = gw.queryTypedUri(
                helper,
                gw.defaultUri(),
                "_sync_calendar_id=? AND (_sync_account=? OR _sync_account IS NULL)",
                SqlUtils.toStringArgs(calendarSyncId, accountId), null
        );
        return cursor;
    }

    /**
     * 外部システム名でクエリしつつダーティーフラグの立ったイベントを一括で取得する
     */
    public static TypedCursor<SyncEvent> queryDirtyEventsByAccount(final SyncResolver helper, final String accountId, final Long calendarId) {
        final EventSyncDao gw = new EventSyncDao(helper);
        // Returns sync-dirty events of one calendar that belong to accountId or to no account. A
        // row with a recurring_parent_id is included only when its _sync_recurring_parent_id is
        // also set, and rows without a parent are always included.
        TypedCursor<SyncEvent> cursor = gw.queryTypedUri(
                helper,
                gw.defaultUri(),
                "calendar_id = ? AND _sync_dirty = ? AND "
                        + "(_sync_account IS NULL OR _sync_account = ?)"
                        + " AND (recurring_parent_id IS NULL"
                        + " OR (recurring_parent_id IS NOT NULL AND _sync_recurring_parent_id IS NOT NULL))",
                SqlUtils.toStringArgs(calendarId, Boolean.TRUE, accountId), null
        );
        return cursor;
    }

    /**
     * 外部システム名, 失敗イベントをクエリしつつダーティーフラグの立ったイベントを一括で取得する
     */
    public static TypedCursor<SyncEvent> queryFailedDirtyEvents(final SyncResolver helper, final String accountId, final Long calendarId) {
        final EventSyncDao gw = new EventSyncDao(helper);
        // Uses the same filter as queryDirtyEventsByAccount plus a failure test, and the two 0
        // arguments bind the _sync_failure comparisons. Rows with _sync_failure null or 0 pass,
        // and rows with a higher value pass only when _sync_last_status is not 400, 403 or 404.
        // Example: failure 2 with status 500 is returned, but failure 2 with status 404 is not.
        TypedCursor<SyncEvent> cursor = gw.queryTypedUri(
                helper,
                gw.defaultUri(),
                "calendar_id = ? AND _sync_dirty = ? AND "
                        + "(_sync_account IS NULL OR _sync_account = ?)"
                        + " AND (recurring_parent_id IS NULL"
                        + " OR (recurring_parent_id IS NOT NULL AND _sync_recurring_parent_id IS NOT NULL))"
                        + " AND ((_sync_failure IS NULL OR _sync_failure = ?) OR ("
                        + "_sync_failure > ?"
                        + " AND _sync_last_status NOT IN (?,?,?)"
                        + "))",
                SqlUtils.toStringArgs(calendarId, Boolean.TRUE, accountId,
                        0, 0,
                        400,
                        403,
                        404), null
        );
        return cursor;
    }
    
    /**
     * イベントも含め、全ての中身を書き込むことでデータ一式を更新する
     * @param helper ContentResolver
     * @param sourceEvent イベント
     */
    public static void saveEvent(final SyncResolver helper, final SyncEvent sourceEvent) {
        // 上書き
        DataGateway task = DaoManager.newBatchBuilder();
        sourceEvent.updatePhotoUri(true);// 写真URI更新

        // 自身の更新
        EventSyncDao gw = new EventSyncDao(helper);
        // The event is queued before any child, so it is the first operation in the batch; the
        // back-reference maps below pair event_id with 0, that first position.
        task.attachRelationFlag(gw, sourceEvent, true);

        // 子の更新
        ContentValues contentBackReferences = new ContentValues();
        // New contents get their event_id through these values instead of from sourceEvent.rowId,
        // which may still be null here.
        contentBackReferences.put("event_id", 0);
        ContentSyncDao contentDao = new ContentSyncDao(helper.getAccount());
        for (SyncEventContent each : sourceEvent.contents) {
            // Uses the same three-way split as writeEvent: stale contents are deleted, contents
            // with a null rowId are inserted, and the rest are updated by rowId.
            if(each.stale) {
                task.deleteRowById(contentDao, each.rowId);
            }else if(each.rowId == null) {
                task.attachRelationValues(contentDao, each, contentBackReferences);
            }else {
                task.attachRelationId(contentDao, each, each.rowId);
            }
        }

        ContentValues tagBackReferences = new ContentValues();
        tagBackReferences.put("event_id", 0);
        TagSyncDao tagDao = new TagSyncDao(helper.getAccount());
        // The delete of old tag rows is queued only when the event already has a rowId; every tag
        // is then inserted again with the back-referenced event_id, so tags are replaced as a
        // whole.
        if(sourceEvent.rowId != null) {
            task.deleteRowsWhere(tagDao, "event_id=" + sourceEvent.rowId, null);
        }
        for(EventTagBuilder each : sourceEvent.tags)
        {
            task.attachRelationValues(tagDao, each, tagBackReferences);
        }

        ContentValues reminderBackReferences = new ContentValues();
        reminderBackReferences.put("event_id", 0);
        ReminderSyncDao reminderDao = new ReminderSyncDao(helper.getAccount());
        // Reminders follow the same delete-then-insert rule as the tags above.
        if(sourceEvent.rowId != null) {
            task.deleteRowsWhere(reminderDao, "event_id=" + sourceEvent.rowId, null);
        }
        for(EventReminderMapper each : sourceEvent.reminders)
        {
            task.attachRelationValues(reminderDao, each, reminderBackReferences);
        }
        task.applyBatchClientNotify(helper, true);
    }

    /**
     * イベント削除
     */
    public static void deleteEvent(final SyncResolver helper, final String accountId, final String cipheredId)
    {
        final GenericSyncDao<SyncEvent, QuatefenContract.Event> gw = new EventSyncDao(helper);
        // Deletes by _sync_id for accountId or for rows with no account; calendar_id is not part
        // of the filter, so matching rows in every calendar are removed.
        gw.deleteProvider(helper, gw.defaultUri(),
                "_sync_id=? AND (_sync_account=? OR _sync_account IS NULL)",
                SqlUtils.toStringArgs(cipheredId, accountId)
        );
    }

    /**
     * イベント削除
     */
    public static void deleteEventById(final SyncResolver helper, Long eventId, String message) {
        final GenericSyncDao<SyncEvent, QuatefenContract.Event> gw = new EventSyncDao(helper);
        // Hands the id and message to the event DAO's markSyncFailure; no delete call is made in
        // this method.
        gw.markSyncFailure(helper, eventId, message);
    }

    /**
     * イベント削除履歴を削除
     */
    public static void deleteEventDeletions(final SyncResolver helper, final String cipheredId)
    {
        final TableDao<QuatefenContract.EventDeletion> dao = new DeletionSyncDao(helper.getAccount());
        // Removes deletion records by _sync_id alone, with no account or calendar filter.
        dao.deleteProviderDefault(helper,
                "_sync_id=?",
                SqlUtils.toStringArgs(cipheredId)
        );
    }



    /**
     * システムIDと必須項目を更新する
     */
    public static void updateSyncFields(SyncResolver helper, long eventId, Event api, String syncId) {
        final TableDao<SyncEvent> dao = new EventSyncDao(helper);
        // 上書きはオーナーと同期情報だけとする
        ContentValues values = new ContentValues();
        // api.owner, api.creator and api.lastModifier are dereferenced directly, so each of them
        // must be non-null.
        values.put("owner_account", api.owner.account);
        values.put("owner_name", api.owner.name);
        values.put("owner_avatar", api.owner.avatar);
        values.put("owner_authn_id", api.owner.authnId);

        // The account comes from the resolver, not from api.
        values.put("_sync_account", helper.getAccount());
        values.put("_sync_id", api.id);
        values.put("_sync_created", api.created);
        values.put("_sync_creator_account", api.creator.account);
        values.put("_sync_creator_name", api.creator.name);
        values.put("_sync_creator_avatar", api.creator.avatar);
        values.put("_sync_creator_authn_id", api.creator.authnId);
        values.put("_sync_last_modified", api.lastModified);
        values.put("_sync_last_modifier_account", api.lastModifier.account);
        values.put("_sync_last_modifier_name", api.lastModifier.name);
        values.put("_sync_last_modifier_avatar", api.lastModifier.avatar);
        values.put("_sync_last_modifier_authn_id", api.lastModifier.authnId);
        // Clearing _sync_dirty means queryDirtyEventsByAccount no longer returns this event after
        // the update.
        values.put("_sync_dirty", SqlUtils.booleanToInt(false));
        // Updates only the row with this local eventId and leaves its other columns unchanged.
        dao.updateProvider(helper,
                values,
                "_id=?", SqlUtils.toStringArgs(eventId));
    }

}
