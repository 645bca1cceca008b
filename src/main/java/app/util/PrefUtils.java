/*
 * Reads and writes values in the app's default SharedPreferences, always through the application
 * context. Ints are stored as strings, and lists and objects as JSON strings. The readers accept
 * both string and native storage for ints and longs and fall back to defaults instead of throwing.
 * Every write commits synchronously and ignores the result.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefUtils {

	/**
	 * Parses the stored string, so "42" gives 42. If the key holds a native int, getString throws
	 * ClassCastException and getInt is used instead. A non-numeric string returns def.
	 */
	public static int getIntPref(Context ctx, String key, int def) {
		int res = def;
		try {
			res = Integer.parseInt(PrefUtils.getPrefs(ctx).getString(key, String.valueOf(def)));
		} catch (ClassCastException e) {
			res = PrefUtils.getPrefs(ctx).getInt(key, def);
		} catch (NumberFormatException e) {
		}
		return res;
	}

	/**
	 * putLongPref stores a native long, so for those keys the ClassCastException path reads it
	 * with getLong.
	 */
	public static long getLongPref(Context ctx, String key, long def) {
		long res = def;
		try {
			res = Long.parseLong(PrefUtils.getPrefs(ctx).getString(key, String.valueOf(def)));
		} catch (ClassCastException e) {
			res = PrefUtils.getPrefs(ctx).getLong(key, def);
		} catch (NumberFormatException e) {
		}
		return res;
	}

	public static boolean getBooleanPref(Context ctx, String key, boolean def) {
		boolean res = def;
		try {
			// Any exception, such as the key holding a string, yields def.
			res = PrefUtils.getPrefs(ctx).getBoolean(key, def);
		} catch (Exception e) {
		}
		return res;
	}

	public static String getStringPref(Context ctx, String key) {
		return getStringPrefOrDefault(ctx, key, "");
	}

	public static String getStringPrefOrDefault(Context ctx, String key, String defaultValue) {
		SharedPreferences prefs = PrefUtils.getPrefs(ctx);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Expects a JSON array string. A missing, empty or unparseable value gives an empty list.
	 */
	public static List<String> getStringListPref(Context ctx, String key) {
		List<String> result = new ArrayList<String>();

		String value = PrefUtils.getStringPref(ctx, key);
		if (!TextUtils.isEmpty(value)) {
			try {
				JSONArray array = new JSONArray(value);
				for (int i = 0; i < array.length(); i++) {
					String v = array.getString(i);
					result.add(v);
				}
			}
			catch (JSONException e) {
			}
		}

		return result;
	}

	/**
	 * Returns null when nothing is stored; otherwise StringUtils decodes the JSON into clazz.
	 */
	public static <T> T getObjectPref(Context ctx, String key, Class<T> clazz) {
		String value = PrefUtils.getStringPref(ctx, key);
		return TextUtils.isEmpty(value) ? null : StringUtils.fromJson(value, clazz);
	}

	public static void putIntPref(Context ctx, String key, int val) {
		getPrefs(ctx).edit().putString(key, String.valueOf(val)).commit();
	}

	public static void putLongPref(Context ctx, String key, long val) {
		getPrefs(ctx).edit().putLong(key, val).commit();
	}

	public static void putBooleanPref(Context ctx, String key, boolean val) {
		getPrefs(ctx).edit().putBoolean(key, val).commit();
	}

	public static void putStringPref(Context ctx, String key, String val) {
		getPrefs(ctx).edit().putString(key, val).commit();
	}

	public static void putStringListPref(Context ctx, String key, List<String> val) {
		JSONArray array = new JSONArray(val);
		putStringPref(ctx, key, array.toString());
	}

	public static void putObjectPref(Context ctx, String key, Object val) {
		getPrefs(ctx).edit().putString(key, StringUtils.toJsonString(val)).commit();
	}

	public static void removePref(Context ctx, String key) {
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Checks the full map from getAll, so a key stored with any type counts.
	 */
	public static boolean containsPref(Context ctx, String key) {
		SharedPreferences prefs = getPrefs(ctx);
		Map<String, ?> prefsMap = prefs.getAll();
		return prefsMap.containsKey(key);
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}
}
