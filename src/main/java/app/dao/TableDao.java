/*
 * Base for per-table data access: a subclass supplies the table name, projection, row mapper and
 * value conversion, and the methods here run queries, inserts, updates and deletes against a
 * SQLiteDatabase directly, through a Context's ContentResolver, or through a ContentExecutor.
 * Every query uses the projection fixed at construction and can be wrapped in a TypedCursor that
 * turns rows into entities through the mapper. Entity writes first convert the object to
 * ContentValues via fillValues or fillValuesFiltered. The Context and executor paths that need a
 * URI call defaultUri or uriForId, which throw unless a subclass overrides them.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import app.dao.provider.ContentExecutor;

import java.util.Set;

public abstract class TableDao<T> {

   /**
    * Built once by createMapper in the constructor; every typed query wraps its cursor with it.
    */
   private final RowMapper<T> mapper;
   private final String tableName;
   /**
    * Column list from buildProjection, passed to every query so all reads return the same columns.
    */
   private final String[] projection;


   /**
    * Reads the table name, projection and mapper from the subclass hooks in that order, and fails
    * when createMapper returns null so typed queries never get a null mapper.
    */
   public TableDao() {
      this.tableName = getTableName();
      this.projection = buildProjection();
      this.mapper = createMapper();
      if (this.mapper == null) {
         throw new IllegalStateException("handle is null");
      }
   }


   public abstract T mergeValues(T data, ContentValues values);


   /**
    * Like queryTypedDbFull but also takes a LIMIT clause, going through queryDbFull.
    */
   public TypedCursor<T> queryTypedDb(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy,
                                      String having, String sortOrder, String limit) {
      return TypedCursor.wrap(queryDbFull(db, selection, selectionArgs, groupBy, having, sortOrder, limit), mapper);
   }


   /**
    * Converts an entity with includeNulls passed as false, by filling a fresh ContentValues
    * through toValuesInto.
    */
   public ContentValues toValues(T data) {
      return toValuesInto(data, new ContentValues());
   }


   /**
    * Passes includeNulls as true, unlike toValues, and hands the column set on to
    * fillValuesFiltered.
    */
   public ContentValues toValuesFiltered(T data, Set<String> columns) {
      return fillValuesFiltered(data, new ContentValues(), true, columns);
   }


   /**
    * Lets the caller choose includeNulls, which toValues fixes at false.
    */
   public ContentValues toValuesOpt(T data, boolean includeNulls) {
      return fillValues(data, new ContentValues(), includeNulls);
   }


   /**
    * ContentResolver.query may return null; the typed wrappers replace that with an empty cursor.
    */
   public Cursor queryUri(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
      return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
   }

   /**
    * Runs the builder's UPDATE and returns the number of rows changed; UpdateBuilder.executeWith
    * calls it. The reference taken on the database keeps it from being finally closed while the
    * statement exists, and the nested finally blocks close the statement before releasing that
    * reference, even when compiling or executing throws.
    */
   int executeUpdate(SQLiteDatabase db, UpdateBuilder<T> builder) {
      db.acquireReference();
      try {
         SQLiteStatement stmt = builder.compileStatement(db);
         try {
            return stmt.executeUpdateDelete();
         } finally {
            stmt.close();
         }
      } finally {
         db.releaseReference();
      }
   }

   /**
    * Returns the first row of the default URI query as an entity, or null when nothing matches;
    * the cursor is closed on every path, including when readEntity throws.
    */
   public T findFirst(Context context, String selection, String[] selectionArgs, String sortOrder) {
      TypedCursor<T> cursor = queryTypedContext(context, defaultUri(), selection, selectionArgs, sortOrder);
      try {
         if (cursor.moveToFirst()) {
            return cursor.readEntity();
         }

         return null;
      } finally {
         cursor.close();
      }
   }

   /**
    * Same first-row-or-null pattern against the database; no LIMIT is applied, so the query may
    * fetch all matches even though only the first is read.
    */
   public T findFirstDb(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
      TypedCursor<T> cursor = queryTypedDbFull(db, selection, selectionArgs, groupBy, having, sortOrder);
      try {
         if (cursor.moveToFirst()) {
            return cursor.readEntity();
         }

         return null;
      } finally {
         cursor.close();
      }
   }

   /**
    * Same as findFirst but queries the default URI through the executor.
    */
   public T findFirstProvider(ContentExecutor executor, String selection, String[] selectionArgs, String sortOrder) {
      TypedCursor<T> cursor = queryTypedUri(executor, defaultUri(), selection, selectionArgs, sortOrder);
      try {
         if (cursor.moveToFirst()) {
            return cursor.readEntity();
         }

         return null;
      } finally {
         cursor.close();
      }
   }

   /**
    * Looks the row up through uriForId, so it throws UnsupportedOperationException unless the
    * subclass overrides uriForId.
    */
   public T findById(Context context, long id) {
      TypedCursor<T> cursor = queryTypedById(context, id);
      try {
         if (cursor.moveToFirst()) {
            return cursor.readEntity();
         }

         return null;
      } finally {
         cursor.close();
      }
   }

   /**
    * Selects by the _id column through queryByIdDb and returns null when no row has that id.
    */
   public T findByIdDb(SQLiteDatabase db, long id) {
      TypedCursor<T> cursor = queryTypedDbById(db, id);
      try {
         if (cursor.moveToFirst()) {
            return cursor.readEntity();
         }

         return null;
      } finally {
         cursor.close();
      }
   }


   /**
    * Runs init with the arguments before the table name, projection and mapper are read, so a
    * subclass can store values those hooks depend on.
    */
   protected TableDao(Object... args) {
      init(args);
      this.tableName = getTableName();
      this.projection = buildProjection();
      this.mapper = createMapper();
      if (this.mapper == null) {
         throw new IllegalStateException("handle is null");
      }
   }

   public abstract RowMapper<T> createMapper();

   public abstract String[] buildProjection();

   public abstract String getTableName();

   public abstract ContentValues fillValues(T data, ContentValues values, boolean includeNulls);

   public abstract ContentValues fillValuesFiltered(T data, ContentValues values, boolean includeNulls, Set<String> among);

   /**
    * Throws unless overridden; each Context or executor method here that takes no explicit URI
    * calls it.
    */
   public Uri defaultUri() {
      throw new UnsupportedOperationException();
   }

   /**
    * Throws unless overridden; queryById, queryTypedById and findById call it.
    */
   public Uri uriForId(long id) {
      throw new UnsupportedOperationException();
   }


   /**
    * Does nothing by default; the varargs constructor calls it before any subclass hook.
    */
   protected void init(Object[] args) {
   }


   public Cursor queryCursorDefault(Context context, String selection, String[] selectionArgs, String sortOrder) {
      return queryUri(context, defaultUri(), selection, selectionArgs, sortOrder);
   }

   /**
    * groupBy, having and sortOrder pass straight to SQLiteDatabase.query, and a null leaves that
    * clause out.
    */
   public Cursor queryDb(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
      return db.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);
   }

   public Cursor queryDbFull(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String having,
                             String sortOrder, String limit){
      return db.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
   }

   public Cursor queryProvider(ContentExecutor exec, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
      return exec.query(uri, projection, selection, selectionArgs, sortOrder);
   }

   public Cursor queryProviderDefault(ContentExecutor exec, String selection, String[] selectionArgs, String sortOrder) {
      return queryProvider(exec, defaultUri(), selection, selectionArgs, sortOrder);
   }

   public Cursor queryById(Context context, long id) {
      return queryUri(context, uriForId(id), null, null, null);
   }

   /**
    * Binds the id as a string argument, e.g. id 42 gives selection _id=? with argument "42".
    */
   public Cursor queryByIdDb(SQLiteDatabase db, long id) {
      return queryDb(db, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
   }


   /**
    * insertOrThrow raises SQLException on failure instead of returning -1, so a returned value is
    * the new row id.
    */
   public long insertValues(SQLiteDatabase db, ContentValues values) {
      return db.insertOrThrow(tableName, null, values);
   }

   public long insertEntity(SQLiteDatabase db, T obj) {
      return insertValues(db, toValues(obj));
   }

   /**
    * SQLiteDatabase.replace removes a row that conflicts on a unique constraint before inserting,
    * and returns -1 on error rather than throwing.
    */
   public long replaceEntity(SQLiteDatabase db, T obj) {
      return db.replace(tableName, null, toValues(obj));
   }


   /**
    * Inserts under defaultUri and returns the URI the provider gives back for the new row.
    */
   public Uri insertValuesContext(Context context, ContentValues values) {
      return context.getContentResolver().insert(defaultUri(), values);
   }

   public Uri insertEntityContext(Context context, T obj) {
      return insertValuesContext(context, toValues(obj));
   }


   public Uri insertValuesProvider(ContentExecutor exec, ContentValues values) {
      return exec.insert(defaultUri(), values);
   }

   public Uri insertEntityProvider(ContentExecutor exec, T obj) {
      return insertValuesProvider(exec, toValues(obj));
   }


   /**
    * Updates rows under defaultUri that match the selection and returns the count the resolver
    * reports.
    */
   public int updateValues(Context context, ContentValues values, String selection, String[] selectionArgs) {
      return context.getContentResolver().update(defaultUri(), values, selection, selectionArgs);
   }

   public int updateEntity(Context context, T obj, String selection, String[] selectionArgs) {
      return updateValues(context, toValues(obj), selection, selectionArgs);
   }

   /**
    * Uses toValuesFiltered, which passes includeNulls true, where updateEntity uses toValues with
    * false.
    */
   public int updateEntityFiltered(Context context, T obj, Set<String> among, String selection, String[] selectionArgs) {
      return updateValues(context, toValuesFiltered(obj, among), selection, selectionArgs);
   }


   /**
    * Returns the number of rows changed; a null selection updates every row of the table.
    */
   public int updateDb(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
      return db.update(tableName, values, selection, selectionArgs);
   }

   public int updateEntityDb(SQLiteDatabase db, T obj, String selection, String[] selectionArgs) {
      return updateDb(db, toValues(obj), selection, selectionArgs);
   }


   public int updateProvider(ContentExecutor exec, ContentValues values, String selection, String[] selectionArgs) {
      return exec.update(defaultUri(), values, selection, selectionArgs);
   }

   public int updateEntityProvider(ContentExecutor exec, T obj, String selection, String[] selectionArgs) {
      return updateProvider(exec, toValues(obj), selection, selectionArgs);
   }

   public int updateEntityProviderFiltered(ContentExecutor exec, T obj, Set<String> among, String selection, String[] selectionArgs) {
      return updateProvider(exec, toValuesFiltered(obj, among), selection, selectionArgs);
   }


   /**
    * Returns the number of rows deleted; a null selection deletes every row of the table.
    */
   public int deleteDb(SQLiteDatabase db, String selection, String selectionArgs[]) {
      return db.delete(tableName, selection, selectionArgs);
   }


   /**
    * Unlike deleteProviderDefault, the caller picks the URI.
    */
   public int deleteProvider(ContentExecutor exec, Uri uri, String selection, String[] selectionArgs) {
      return exec.delete(uri, selection, selectionArgs);
   }

   public int deleteProviderDefault(ContentExecutor exec, String selection, String[] selectionArgs) {
      return exec.delete(defaultUri(), selection, selectionArgs);
   }

   public int deleteUri(Context context, Uri uri, String selection, String[] selectionArgs) {
      return context.getContentResolver().delete(uri, selection, selectionArgs);
   }

   public int deleteDefault(Context context, String selection, String[] selectionArgs) {
      return deleteUri(context, defaultUri(), selection, selectionArgs);
   }


   /**
    * The builder compiles its UPDATE against this table's name; run it with executeWith.
    */
   public UpdateBuilder<T> newBuilder() {
      return new UpdateBuilder<T>(this);
   }


   /**
    * Wrapping turns a null resolver result into an empty cursor with the mapper's columns.
    */
   public TypedCursor<T> queryTypedContext(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
      return TypedCursor.wrap(queryUri(context, uri, selection, selectionArgs, sortOrder), mapper);
   }

   public TypedCursor<T> queryTypedDefault(Context context, String selection, String[] selectionArgs, String sortOrder) {
      return TypedCursor.wrap(queryUri(context, defaultUri(), selection, selectionArgs, sortOrder), mapper);
   }

   public TypedCursor<T> queryTypedDbFull(SQLiteDatabase db, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
      return TypedCursor.wrap(queryDb(db, selection, selectionArgs, groupBy, having, sortOrder), mapper);
   }

   public TypedCursor<T> queryTypedProviderDefault(ContentExecutor exec, String selection, String[] selectionArgs, String sortOrder) {
      return queryTypedUri(exec, defaultUri(), selection, selectionArgs, sortOrder);
   }


   public TypedCursor<T> queryTypedUri(ContentExecutor exec, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
      return TypedCursor.wrap(queryProvider(exec, uri, selection, selectionArgs, sortOrder), mapper);
   }

   public TypedCursor<T> queryTypedById(Context context, long id) {
      return TypedCursor.wrap(queryById(context, id), mapper);
   }

   public TypedCursor<T> queryTypedDbById(SQLiteDatabase db, long id) {
      return TypedCursor.wrap(queryByIdDb(db, id), mapper);
   }


   /**
    * Fills the caller's ContentValues rather than a new one, with includeNulls false; toValues
    * calls it with a fresh instance.
    */
   public ContentValues toValuesInto(T data, ContentValues values) {
      return fillValues(data, values, false);
   }


}
