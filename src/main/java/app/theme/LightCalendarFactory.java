package app.theme;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import app.util.BuildConfigReader;
import app.util.StringUtils;
import com.quatefen.sdk_db.QuatefenContract;
import db.CalendarStoreType;

/**
 * 軽量カレンダー
 */
public class LightCalendarFactory {
	
	private static final String TAG = "a0";
	
	public LightCalendarFactory() {
	}
	
	/**
	 * Returns the "style" node parsed from the calendar's url, but only for calendars stored as
	 * QUATEFEN_CALENDARS with a non-empty url. A JSON null "style" counts as absent, so callers only
	 * ever see null or a real node.
	 */
	private static JsonNode findStyle(QuatefenContract.Calendar calendar) {
		JsonNode style = null;
		if(calendar != null && CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(calendar.type)) && !TextUtils.isEmpty(calendar.extension)) {
			JsonNode tree = StringUtils.parseTree(calendar.extension);
			if (tree != null) {
				style = tree.get("style");
				if(style != null && style.isNull()) {
					// nullノードは非サポート
					style = null;
				}
			}
		}
		return style;
	}
	
	/**
	 * The style is only checked for presence, and the theme is built from the calendar itself.
	 * Returns null when there is no usable style.
	 */
	public FontProvider toLightCalendar(Context context, QuatefenContract.Calendar calendar, FileProvider downloadDir){
		JsonNode style = findStyle(calendar);
		if (style != null) {
			return new CalendarTheme(context, downloadDir, calendar).markFlagged();
		}
		
		if (BuildConfigReader.debug) {
			Log.d(TAG, "fromCalendarToLight is failed to generate.");
		}
		return null;
	}

	public ThemeStyleSource createRenderer(Context context, ThemeInfo theme, FileProvider downloader) {
		return new CalendarColorSetTheme(context, theme, downloader);
	}
}
