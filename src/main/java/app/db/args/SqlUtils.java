/*
 * Builds pieces of SQL selection clauses with ? placeholders and turns values into the String[]
 * argument arrays the Android database API takes, with booleans written as 1 and 0. The clause
 * builders append their bound values to a caller's list in placeholder order.
 */
package app.db.args;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for building SQL selection clauses and their arguments.
 *
 */
public class SqlUtils {

	public static int booleanToInt(boolean flag) {
		return flag ? 1 : 0;
	}

	public static String appendCondition(StringBuilder sql, String cond) {
		// An empty or null condition leaves sql unchanged; otherwise the condition is wrapped in
		// parentheses so an OR inside it stays grouped, e.g. "a=1" and "b=2 OR c=3" give "a=1 AND
		// (b=2 OR c=3)".
		if (!TextUtils.isEmpty(cond)) {
			sql.append(" AND (");
			sql.append(cond);
			sql.append(")");
		}
		return sql.toString();
	}

	public static <T> String inClause(String key, T[] values, List<T> args) {
		// No values gives null and adds no arguments; key id with values 4 and 7 gives "id IN
		// (?,?)" and appends 4 and 7 to args.
		if (values == null || values.length == 0) {
			return null;
		}
		StringBuilder placeholder = new StringBuilder();

		for (T val : values) {
			if (placeholder.length() > 0) {
				placeholder.append(","); //$NON-NLS-1$
			}
			placeholder.append("?"); //$NON-NLS-1$
			args.add(val);
		}
		return key + " IN (" + placeholder.toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static String likeClause(String key, String likePattern, char escaper, List<Object> list) {
		// The pattern goes in as a bound argument; only the escape character is quoted inline.
		list.add(likePattern);
		return key + " LIKE ? ESCAPE " + quote(String.valueOf(escaper));
	}

	public static String notLikeClause(String key, String notLikePattern, char escaper, List<Object> list) {
		list.add(notLikePattern);
		return key + " NOT LIKE ? ESCAPE " + quote(String.valueOf(escaper));
	}

	public static String quote(String s) {
		return DatabaseUtils.sqlEscapeString(s);
	}

	public static String[] toStringArray(Object value, Iterable<?> ids) {
		List<String> list = new ArrayList<String>();
		// The single value comes first, ahead of every id.
		list.add(toSqlValue(value));
		for (Object id : ids) {
			list.add(toSqlValue(id));
		}
		String[] stringArray = new String[list.size()];
		return list.toArray(stringArray);
	}

	public static String[] toStringArray(Collection<?> values) {
		int size = values.size();
		String[] stringArray = new String[size];
		Iterator<?> iterator = values.iterator();
		for (int i = 0; i < size; i++) {
			stringArray[i] = toSqlValue(iterator.next());
		}
		return stringArray;
	}

	public static String[] toStringArgs(Object... values) {
		if (values.length == 0) {
			return null;
		}
		final List<String> args = new ArrayList<>();
		for(Object value: values) {
			// One level of Iterable is flattened; a String is not Iterable and stays whole.
			if(value instanceof Iterable<?>) {
				for(Object inValue: (Iterable<?>)value) {
					args.add(toSqlValue(inValue));
				}
			} else {
				args.add(toSqlValue(value));
			}
		}
		return args.toArray(new String[args.size()]);
	}

	private static String toSqlValue(Object value) {
		if (value instanceof Boolean) {
			value = booleanToInt((Boolean) value);
		}
		// A null value becomes the text "null".
		return String.valueOf(value);
	}

	public static String escapeWildcard(String src, char escaper) {
		// The escape character is doubled first, so the escapes added after it are not doubled
		// again; with '!', "50%_!" becomes "50!%!_!!".
		return src.replace(String.valueOf(escaper), String.valueOf(escaper) + escaper)
				.replace("%", escaper + "%")
				.replace("_", escaper + "_");
	}

	public static boolean intToBoolean(int value) {
		return value != 0;
	}

	public static boolean nullableIntToBoolean(Integer value) {
		// A null value reads as false.
		if (value == null) {
			return false;
		} else {
			return intToBoolean(value);
		}
	}
}
