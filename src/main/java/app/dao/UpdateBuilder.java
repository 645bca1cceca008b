/*
 * Builds and runs one SQL UPDATE on a TableDao's table. set and setExpression record columns in
 * call order with their bind values; executeWith stores the WHERE clause and arguments and hands
 * the builder to the table, which calls compileStatement and executes it.
 */
package app.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateBuilder<T> {

   private final TableDao<T> table;
   private final List<String> columns;
   private final Map<String, String> columnExpressions;
   private final List<Object> bindArgs;

   private String whereClause;
   private String[] whereArgs;
   private String lastSql;

   public <D extends TableDao<T>> UpdateBuilder(D table) {
      this.table = table;
      columns = new ArrayList<String>();
      columnExpressions = new HashMap<String, String>();
      bindArgs = new ArrayList<Object>();
   }

   /**
    * Floats and doubles bind as doubles, other numbers as longs, strings as text, byte arrays as
    * blobs, and null as SQL NULL.
    */
   private void bindArg(SQLiteStatement stmt, int index, Object arg) {
      if (arg == null) {
         stmt.bindNull(index);
      } else if (arg instanceof String) {
         stmt.bindString(index, (String) arg);
      } else if (arg instanceof byte[]) {
         stmt.bindBlob(index, (byte[]) arg);
      } else if (arg instanceof Double || arg instanceof Float) {
         stmt.bindDouble(index, ((Number) arg).doubleValue());
      } else if (arg instanceof Number) {
         stmt.bindLong(index, ((Number) arg).longValue());
      }
   }

   /**
    * Columns added with setExpression use their expression text; the rest use a plain placeholder.
    */
   private String expressionFor(String column) {
      if (columnExpressions.containsKey(column)) {
         return columnExpressions.get(column);
      }

      return "?";
   }

   /**
    * For set("a", 1), setExpression("b", "b + ?", 2) and WHERE id=? with argument "5", this builds
    * UPDATE t SET a = ?, b = b + ? WHERE id=? and binds 1, 2, "5" to positions 1 to 3.
    */
   public SQLiteStatement compileStatement(SQLiteDatabase db) {
      StringBuilder buffer = new StringBuilder("UPDATE ");
      buffer.append(table.getTableName());
      buffer.append(" SET ");
      for (String column : columns) {
         buffer.append(column).append(" = ").append(expressionFor(column)).append(", ");
      }
      // Removes the trailing comma and space left by the loop.
      buffer.setLength(buffer.length() - 2);
      // A null or empty clause adds no WHERE, so the update covers every row.
      if (!TextUtils.isEmpty(whereClause)) {
         buffer.append(" WHERE " + whereClause);
      }
      String sql = buffer.toString();
      lastSql = sql;
      SQLiteStatement statement = db.compileStatement(sql);
      // Bind positions start at 1; i carries on from the SET values into the WHERE arguments.
      int i = 1;
      for (Object arg : bindArgs) {
         bindArg(statement, i, arg);
         i++;
      }
      if (whereArgs != null) {
         for (String arg : whereArgs) {
            if (arg == null) {
               statement.bindNull(i);
               i++;
            } else {
               statement.bindString(i, arg);
               i++;
            }
         }
      }

      return statement;
   }

   /**
    * 设置WHERE条件后编译并执行UPDATE语句
    */
   public int executeWith(SQLiteDatabase db, String selection, String[] args) {
      this.whereClause = selection;
      this.whereArgs = args;
      return table.executeUpdate(db, this);
   }

   /**
    * 增加SET子句，同一个字段重复赋值会抛出IllegalStateException
    */
   public UpdateBuilder<T> set(String column, Object value) {
      // set and setExpression check the same list, so a column can be assigned only once across
      // both.
      if (columns.contains(column)) {
         throw new IllegalStateException("Contains column name: " + column);
      }
      columns.add(column);
      bindArgs.add(value);

      return this;
   }

   /**
    * 增加SET子句的语句表达式，表达式代替?写入SQL，args按顺序绑定到表达式中的参数
    */
   public UpdateBuilder<T> setExpression(String column, String valueExpr, Object... args) {
      if (columns.contains(column)) {
         throw new IllegalStateException("Contains column name: " + column);
      }
      columns.add(column);
      columnExpressions.put(column, valueExpr);
      bindArgs.addAll(Arrays.asList(args));

      return this;
   }
}
