/*
 * Wraps a cursor so each row can be read as an entity through a RowMapper. wrap swaps a null
 * cursor for an empty MatrixCursor with the mapper's columns, so callers always get a usable
 * cursor. readEntity builds one entity from the current row, and fillCollection, readAll and
 * toList loop over every row with it.
 */
package app.dao;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TypedCursor<T> extends CursorWrapper {

   private Cursor mInner;
   private RowMapper<T> mHandler;

   private TypedCursor(Cursor inner, RowMapper<T> handler) {
      super(inner);
      if (inner == null) {
         throw new IllegalArgumentException("Require cursor");
      }
      if (handler == null) {
         throw new IllegalArgumentException("Require handler");
      }
      this.mInner = inner;
      this.mHandler = handler;
   }

   public static <T> TypedCursor<T> wrap(Cursor inner, RowMapper<T> handler) {
      if (inner == null) {
         if (handler == null) {
            throw new IllegalArgumentException("Require handler");
         }
         inner = new MatrixCursor(handler.getColumns());
      }

      return new TypedCursor<T>(inner, handler);
   }

   /**
    * Rewinds to before the first row and reads every row, leaving the cursor past the last one;
    * returns how many were added, 0 for an empty cursor.
    */
   public int fillCollection(Collection<T> collection) {
      int result = 0;
      if (getCount() == 0) {
         return result;
      }
      moveToPosition(-1);
      while (moveToNext()) {
         collection.add(readEntity());
         result++;
      }

      return result;
   }

   /**
    * Closes only when asked; toList passes false, so the caller keeps the cursor open.
    */
   public List<T> readAll(boolean closeCursor) {
      List<T> list = new ArrayList<T>();
      fillCollection(list);
      if (closeCursor) {
         close();
      }

      return list;
   }

   public T readEntity() {
      T store = mHandler.newEntity();
      mHandler.readRow(mInner, store);
      return store;
   }

   public List<T> toList() {
      return readAll(false);
   }

   public void bindEntity(T entity) {
      mHandler.readRow(this, entity);
   }

}
