/*
 * Provides older time helpers: one formats numbers with a new DecimalFormat on each call, and the
 * others reduce times to minutes after midnight.
 */
package app.util;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 時刻フォーマット関連の旧ユーティリティ
 */
public class LegacyTimeFormat {
	
	@Deprecated
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	@Deprecated
	private static StringBuilder timeBuffer = new StringBuilder("00:00");
	
	@Deprecated
	private static char zeroChar = '0';
	
	@Deprecated
	private static StringBuilder zeroBuffer = new StringBuilder("00");
	
	@Deprecated
	static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	@Deprecated
	static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	

	/**
	 * An invalid pattern makes DecimalFormat throw IllegalArgumentException.
	 */
	public static String formatNumber(Number num, String format) {
		return new DecimalFormat(format).format(num);
	}
	
	/**
	 * ミリ秒をもとに0:00からの経過分を取得する
	 * @param millis　ミリ秒
	 * @return 経過分
	 */
	@Deprecated
	public static synchronized int minutesOfDay(Long millis) {
		// Reads hours and minutes in the JVM default zone; 10:15 gives 615.
		Date date = new Date(millis);
		return date.getHours()*60 + date.getMinutes();
	}
	
	/**
	 * Timeオブジェクトを0:00からの経過分に変換する
	 * @param time 時刻
	 * @return 経過分
	 */
	@Deprecated
	public static synchronized int minutesOfDayFromTime(Time time) {
		// Uses only hour and minute, so seconds are dropped.
		return time.hour*60 + time.minute;
	}

}
