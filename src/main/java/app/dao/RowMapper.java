/*
 * Turns cursor rows into entities: newEntity makes one, readRow fills it.
 */
package app.dao;

import android.database.Cursor;

public interface RowMapper<T> {

   String[] getColumns();

   void readRow(Cursor cursor, T output);

   T newEntity();

}
