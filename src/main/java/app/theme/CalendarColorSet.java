/*
 * Holds every color the calendar screen draws with, as boxed Integer fields inherited from the SDK
 * ColorSet, plus four seven-slot per-column arrays derived from them. One constructor fills the
 * fields with fixed defaults. The other overlays a given ColorSet onto the values left by the
 * superclass constructor, then fills a subset of the remaining nulls with the same defaults. Both
 * paths end in initDayColorArrays, which must run after the scalar fields are settled, because the
 * arrays hold copies that are not refreshed when a field changes later. Callers read colors
 * through the index accessors, or by field name through reflection.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.lang.reflect.Field;

import app.util.BuildConfigReader;
import app.util.LocaleUtils;

/**
 * カレンダー画面のカラーセット
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarColorSet extends com.quatefen.sdk_common.market.content.ColorSet {

	/**
	 * Read and written by Jackson along with the colors; getColorByName returns null for this name
	 * because the value is a String, not an Integer.
	 */
	@com.fasterxml.jackson.annotation.JsonProperty
	public String name;

	/**
	 * Like name, a public String handled by Jackson; none of the color logic in this class reads
	 * it.
	 */
	@com.fasterxml.jackson.annotation.JsonProperty
	public String version;

	/**
	 * Header background color for each column index 0..6, built only by initDayColorArrays; the
	 * annotation lets Jackson include this private array.
	 */
	@com.fasterxml.jackson.annotation.JsonProperty
	private int[] weekHeaderBackColors;

	/**
	 * Header text colors in the same seven-slot, locale-dependent layout as weekHeaderBackColors.
	 */
	@com.fasterxml.jackson.annotation.JsonProperty
	private int[] weekHeaderTextColors;

	/**
	 * Cell background color for each column; isCellColorChanged compares each entry against
	 * cell_back_color.
	 */
	@com.fasterxml.jackson.annotation.JsonProperty
	private int[] cellBackColors;

	/**
	 * Day number colors for each column, using the same layout and locale rule as the other three
	 * arrays.
	 */
	@com.fasterxml.jackson.annotation.JsonProperty
	private int[] dayNumberColors;


	/**
	 * コンストラクタ
	 * デフォルトカラーセット
	 * @param context
	 */
	public CalendarColorSet(Context context) {
		// The superclass constructor runs first, so initColors overwrites whatever values it left
		// in the shared fields.
		super();
		// initColors assigns the merged colors, so the arrays built at its end unbox only non-null
		// week header, cell and day number fields.
		initColors(context);
	}


	/**
	 * コンストラクタ
	 * 指定のカラーセットをマージする
	 * @param context
	 * @param colorSet 上書き用カラーセット
	 */
	public CalendarColorSet(Context context, com.quatefen.sdk_common.market.content.ColorSet colorSet) {
		// No initColors call comes before the merge, so the "current" side of each pickColor is
		// whatever the superclass constructor left.
		super();
		// A field the override leaves unset can end up null here if fillDefaultColors has no
		// default for it, for example calendar_border_color or footer_back_color.
		mergeColors(context, colorSet);
	}

	/**
	 * カラーセットを指定のカラーセットでマージする
	 * 指定のカラーセットの色を優先し、未設定の場合は現在の色を残す（一部の色は未設定でも上書きする）
	 * @param context
	 * @param overrideColor
	 */
	public void mergeColors(Context context, com.quatefen.sdk_common.market.content.ColorSet overrideColor) {

		// 各色を設定
		this.back_color = pickColor(false, overrideColor.back_color, this.back_color); // 背景色
		// Fields merged with false keep their current value when the override has null; only a
		// non-null override replaces them.
		this.line_color = pickColor(false, overrideColor.line_color, this.line_color); // 区切り線色
		this.link_color = pickColor(false, overrideColor.link_color, this.link_color); // リンク文字色
		this.error_color = pickColor(false, overrideColor.error_color, this.error_color); // エラー文字色
		// The calendar_header colors are merged here, but fillDefaultColors gives them no
		// fallback, so on the merge constructor they stay null unless the override or the
		// superclass supplies them.
		this.calendar_header_text_color = pickColor(false, overrideColor.calendar_header_text_color, this.calendar_header_text_color); // カレンダー：曜日見出し文字色
		this.calendar_header_back_color = pickColor(false, overrideColor.calendar_header_back_color, this.calendar_header_back_color); // カレンダー：曜日見出し背景色
		// With true, the override's value is taken even when it is null, so an override can clear
		// the border color, and nothing restores it afterward.
		this.calendar_border_color = pickColor(true, overrideColor.calendar_border_color, this.calendar_border_color); // カレンダー：罫線の色
		this.week_header_back_color = pickColor(false, overrideColor.week_header_back_color, this.week_header_back_color); // カレンダー週：曜日見出し背景色
		this.week_header_back_color_red = pickColor(false, overrideColor.week_header_back_color_red, this.week_header_back_color_red); // カレンダー週：曜日見出し背景色（赤）
		this.week_header_back_color_blue = pickColor(false, overrideColor.week_header_back_color_blue, this.week_header_back_color_blue); // カレンダー週：曜日見出し背景色（青）
		this.week_header_text_color_base = pickColor(false, overrideColor.week_header_text_color_base, this.week_header_text_color_base); // カレンダー週：曜日見出し文字色（黒）
		this.week_header_text_color_red = pickColor(false, overrideColor.week_header_text_color_red, this.week_header_text_color_red); // カレンダー週：曜日見出し文字色（赤）
		this.week_header_text_color_blue = pickColor(false, overrideColor.week_header_text_color_blue, this.week_header_text_color_blue); // カレンダー週：曜日見出し文字色（青）
		// The cell, week header and day number fields feed the per-column arrays;
		// initDayColorArrays rebuilds those arrays at the end of this method.
		this.cell_back_color = pickColor(false, overrideColor.cell_back_color, this.cell_back_color); // カレンダー：セル背景色
		this.cell_back_color_red = pickColor(false, overrideColor.cell_back_color_red, this.cell_back_color_red); // カレンダー：セル背景色（赤）
		this.cell_back_color_blue = pickColor(false, overrideColor.cell_back_color_blue, this.cell_back_color_blue); // カレンダー：セル背景色（青）
		this.cell_back_color_selected = pickColor(false, overrideColor.cell_back_color_selected, this.cell_back_color_selected); // カレンダー：セル背景色（選択時）

		this.day_number_color_base = pickColor(false, overrideColor.day_number_color_base, this.day_number_color_base); // カレンダー：日付数値文字色（黒）
		this.day_number_color_red = pickColor(false, overrideColor.day_number_color_red, this.day_number_color_red); // カレンダー：日付数値文字色（赤）
		this.day_number_color_blue = pickColor(false, overrideColor.day_number_color_blue, this.day_number_color_blue); // カレンダー：日付数値文字色（青）
		// Both event bar colors pass a null override through, but fillDefaultColors then restores
		// their defaults, so they still end non-null.
		this.bar_event_border_color = pickColor(true, overrideColor.bar_event_border_color, this.bar_event_border_color); // カレンダー：イベントバー境界色
		this.bar_event_fill_color = pickColor(true, overrideColor.bar_event_fill_color, this.bar_event_fill_color); // カレンダー：イベントバー（面色）
		// line_event_color also passes null through, and fillDefaultColors has no fallback for it,
		// so it can end null.
		this.line_event_color = pickColor(true, overrideColor.line_event_color, this.line_event_color); // カレンダー：線イベント背景色
		this.title_color = pickColor(false, overrideColor.title_color, this.title_color); // タイトル文字色
		this.title_color_01 = pickColor(false, overrideColor.title_color_01, this.title_color_01); // タイトル文字色1
		this.title_color_02 = pickColor(false, overrideColor.title_color_02, this.title_color_02); // タイトル文字色2
		this.title_color_03 = pickColor(false, overrideColor.title_color_03, this.title_color_03); // タイトル文字色3
		this.title_color_04 = pickColor(false, overrideColor.title_color_04, this.title_color_04); // タイトル文字色4
		this.title_color_05 = pickColor(false, overrideColor.title_color_05, this.title_color_05); // タイトル文字色5
		this.title_color_06 = pickColor(false, overrideColor.title_color_06, this.title_color_06); // タイトル文字色6
		this.title_color_07 = pickColor(false, overrideColor.title_color_07, this.title_color_07); // タイトル文字色7
		this.title_color_08 = pickColor(false, overrideColor.title_color_08, this.title_color_08); // タイトル文字色8
		this.title_color_09 = pickColor(false, overrideColor.title_color_09, this.title_color_09); // タイトル文字色9
		this.title_color_10 = pickColor(false, overrideColor.title_color_10, this.title_color_10); // タイトル文字色10
		this.title_color_11 = pickColor(false, overrideColor.title_color_11, this.title_color_11); // タイトル文字色11
		this.title_color_12 = pickColor(false, overrideColor.title_color_12, this.title_color_12); // タイトル文字色12
		this.title_color_13 = pickColor(false, overrideColor.title_color_13, this.title_color_13); // タイトル文字色13
		this.title_color_14 = pickColor(false, overrideColor.title_color_14, this.title_color_14); // タイトル文字色14
		this.title_color_15 = pickColor(false, overrideColor.title_color_15, this.title_color_15); // タイトル文字色15
		this.title_color_16 = pickColor(false, overrideColor.title_color_16, this.title_color_16); // タイトル文字色16
		this.title_color_17 = pickColor(false, overrideColor.title_color_17, this.title_color_17); // タイトル文字色17
		this.title_color_18 = pickColor(false, overrideColor.title_color_18, this.title_color_18); // タイトル文字色18
		this.title_color_19 = pickColor(false, overrideColor.title_color_19, this.title_color_19); // タイトル文字色19
		this.title_color_20 = pickColor(false, overrideColor.title_color_20, this.title_color_20); // タイトル文字色20
		this.holiday_title_color = pickColor(false, overrideColor.holiday_title_color, this.holiday_title_color); // 休日カレンダー：日付タイトル文字色
		this.complete_text_color = pickColor(false, overrideColor.complete_text_color, this.complete_text_color); // 完了予定文字色
		this.important_text_color = pickColor(false, overrideColor.important_text_color, this.important_text_color); // 重要予定文字色
		this.today_mark_color = pickColor(false, overrideColor.today_mark_color, this.today_mark_color); // 当日マーク色
		this.diary_mark_color = pickColor(false, overrideColor.diary_mark_color, this.diary_mark_color); // 日記付きマーク色
		this.week_number_text_color = pickColor(false, overrideColor.week_number_text_color, this.week_number_text_color); // 週番号文字色
		this.rokuyo_text_color = pickColor(false, overrideColor.rokuyo_text_color, this.rokuyo_text_color); // 六曜：文字色
		this.oldcal_text_color = pickColor(false, overrideColor.oldcal_text_color, this.oldcal_text_color); // 旧暦：文字色
		this.count_text_color = pickColor(false, overrideColor.count_text_color, this.count_text_color); // イベント数：文字色
		this.section_text_color = pickColor(false, overrideColor.section_text_color, this.section_text_color); // セクション：文字色
		// Merged with the keep-current rule, but neither fillDefaultColors nor initColors assigns
		// this field; its value comes only from the override or the superclass.
		this.section_week_text_color = pickColor(false, overrideColor.section_week_text_color, this.section_week_text_color); // セクション：文字色
		this.section_back_color = pickColor(false, overrideColor.section_back_color, this.section_back_color); // セクション：背景色
		// The section border passes null through and has no fallback in fillDefaultColors.
		this.section_border_color = pickColor(true, overrideColor.section_border_color, this.section_border_color); // セクション：罫線色
		// toolbar_back_color keeps its current value on a null override, but has no fallback in
		// fillDefaultColors, unlike toolbar_text_color.
		this.toolbar_back_color = pickColor(false, overrideColor.toolbar_back_color, this.toolbar_back_color); // ツールバー：背景色
		this.toolbar_text_color = pickColor(false, overrideColor.toolbar_text_color, this.toolbar_text_color); // ツールバー：文字色
		this.header_back_color = pickColor(false, overrideColor.header_back_color, this.header_back_color); // ヘッダー：背景色
		this.header_text_color = pickColor(false, overrideColor.header_text_color, this.header_text_color); // ヘッダー：文字色
		// footer_back_color likewise has no fallback, so under the merge constructor it is null
		// unless the override or the superclass set it.
		this.footer_back_color = pickColor(false, overrideColor.footer_back_color, this.footer_back_color); // フッター：背景色
		// The datalist and list_line colors all pass a null override through, and none of them has
		// a fallback.
		this.datalist_back_color = pickColor(true, overrideColor.datalist_back_color, this.datalist_back_color); // ﾘｽﾄ：背景色
		this.datalist_text_color = pickColor(true, overrideColor.datalist_text_color, this.datalist_text_color); // ﾘｽﾄ：文字色
		this.datalist_line_color = pickColor(true, overrideColor.datalist_line_color, this.datalist_line_color); // ﾘｽﾄ：区切り線色
		this.list_line_color = pickColor(true, overrideColor.list_line_color, this.list_line_color); // 共通：ﾘｽﾄ区切り線色
		// Every button color uses the null-passing rule; afterward fillDefaultColors restores only
		// button_back_color and the text colors of the action, ok and cancel variants.
		this.button_border_color = pickColor(true, overrideColor.button_border_color, this.button_border_color); // ボタン用端枠
		this.button_back_color = pickColor(true, overrideColor.button_back_color, this.button_back_color); // ボタン用背景色(通常)
		this.button_text_color = pickColor(true, overrideColor.button_text_color, this.button_text_color); // ボタン用文字色(通常)
		this.button_back_color_press = pickColor(true, overrideColor.button_back_color_press, this.button_back_color_press); // ボタン用背景色(選択)
		this.button_text_color_press = pickColor(true, overrideColor.button_text_color_press, this.button_text_color_press);
		this.button_border_color_action = pickColor(true, overrideColor.button_border_color_action, this.button_border_color_action); // ボタン用端枠
		this.button_back_color_action = pickColor(true, overrideColor.button_back_color_action, this.button_back_color_action); // ボタン用背景色(通常)
		this.button_text_color_action = pickColor(true, overrideColor.button_text_color_action, this.button_text_color_action); // ボタン用文字色(通常)
		this.button_back_color_press_action = pickColor(true, overrideColor.button_back_color_press_action, this.button_back_color_press_action); // ボタン用背景色(選択)
		this.button_text_color_press_action = pickColor(true, overrideColor.button_text_color_press_action, this.button_text_color_press_action);
		this.button_border_color_ok = pickColor(true, overrideColor.button_border_color_ok, this.button_border_color_ok); // ボタン用端枠
		this.button_back_color_ok = pickColor(true, overrideColor.button_back_color_ok, this.button_back_color_ok); // ボタン用背景色(通常)
		this.button_text_color_ok = pickColor(true, overrideColor.button_text_color_ok, this.button_text_color_ok); // ボタン用文字色(通常)
		this.button_back_color_press_ok = pickColor(true, overrideColor.button_back_color_press_ok, this.button_back_color_press_ok); // ボタン用背景色(選択)
		this.button_text_color_press_ok = pickColor(true, overrideColor.button_text_color_press_ok, this.button_text_color_press_ok);
		this.button_border_color_cancel = pickColor(true, overrideColor.button_border_color_cancel, this.button_border_color_cancel); // ボタン用端枠
		this.button_back_color_cancel = pickColor(true, overrideColor.button_back_color_cancel, this.button_back_color_cancel); // ボタン用背景色(通常)
		this.button_text_color_cancel = pickColor(true, overrideColor.button_text_color_cancel, this.button_text_color_cancel); // ボタン用文字色(通常)
		this.button_back_color_press_cancel = pickColor(true, overrideColor.button_back_color_press_cancel, this.button_back_color_press_cancel); // ボタン用背景色(選択)
		this.button_text_color_press_cancel = pickColor(true, overrideColor.button_text_color_press_cancel, this.button_text_color_press_cancel);

		//空欄を埋める
		fillDefaultColors();
		// This call must follow fillDefaultColors: the arrays unbox the week header, cell and day
		// number fields into int, and a null would throw NullPointerException. Each of those
		// twelve fields gets a fallback there.
		initDayColorArrays(context);
	}

	/**
	 * Assigns a default only to a field that is still null, so any merged value is kept. It covers
	 * a subset of the fields, and each default it assigns equals the value initColors uses for
	 * that field.
	 */
	private void fillDefaultColors() {
		// 各色を設定
		if (this.back_color == null) this.back_color = Color.parseColor("#fffffcfa"); // 背景色
		if (this.line_color == null) this.line_color = Color.parseColor("#ffa0a0a0"); // 区切り線色
		if (this.link_color == null) this.link_color = Color.parseColor("#ff1e1eb4"); // リンク文字色
		if (this.error_color == null) this.error_color = Color.parseColor("#ffc81e1e"); // エラー文字色
		// The six week header fields below are all given fallbacks, so the weekHeader arrays built
		// afterward never unbox a null.
		if (this.week_header_back_color == null) this.week_header_back_color = Color.parseColor("#fffffcfa"); // カレンダー週：曜日見出し背景色
		if (this.week_header_back_color_red == null) this.week_header_back_color_red = Color.parseColor("#ffffe8eb"); // カレンダー週：曜日見出し背景色（赤）
		if (this.week_header_back_color_blue == null) this.week_header_back_color_blue = Color.parseColor("#ffe0f5ff"); // カレンダー週：曜日見出し背景色（青）
		if (this.week_header_text_color_base == null) this.week_header_text_color_base = Color.parseColor("#ff444444"); // カレンダー週：曜日見出し文字色（黒）
		if (this.week_header_text_color_red == null) this.week_header_text_color_red = Color.parseColor("#ffff405c"); // カレンダー週：曜日見出し文字色（赤）
		if (this.week_header_text_color_blue == null) this.week_header_text_color_blue = Color.parseColor("#ff00acf0"); // カレンダー週：曜日見出し文字色（青）
		// The cell background fields get fallbacks for the same reason; cellBackColors and
		// isCellColorChanged depend on them.
		if (this.cell_back_color == null) this.cell_back_color = Color.parseColor("#fffffcfa"); // カレンダー：セル背景色
		if (this.cell_back_color_red == null) this.cell_back_color_red = Color.parseColor("#fffff2f3"); // カレンダー：セル背景色（赤）
		if (this.cell_back_color_blue == null) this.cell_back_color_blue = Color.parseColor("#ffeef8ff"); // カレンダー：セル背景色（青）
		if (this.cell_back_color_selected == null) this.cell_back_color_selected = Color.parseColor("#ffffff8c"); // カレンダー：セル背景色（選択時）

		// The day number fields get fallbacks so that dayNumberColors can be filled.
		if (this.day_number_color_base == null) this.day_number_color_base = Color.parseColor("#ff444444"); // カレンダー：日付数値文字色（黒）
		if (this.day_number_color_red == null) this.day_number_color_red = Color.parseColor("#ffff405c"); // カレンダー：日付数値文字色（赤）
		if (this.day_number_color_blue == null) this.day_number_color_blue = Color.parseColor("#ff00acf0"); // カレンダー：日付数値文字色（青）
		// These two are the only event colors restored here; the merge let a null override clear
		// them.
		if (this.bar_event_border_color == null) this.bar_event_border_color = Color.parseColor("#ff606060"); // カレンダー：イベントバー境界色
		if (this.bar_event_fill_color == null) this.bar_event_fill_color = Color.parseColor("#ffeaeaea"); // カレンダー：イベントバー（面色）
		// The title colors and the mark, count and calendar-system text colors below all use the
		// keep-current merge rule, so these fallbacks apply only when both the override and the
		// current value were null.
		if (this.title_color == null) this.title_color = Color.parseColor("#ff323232"); // タイトル文字色
		if (this.title_color_01 == null) this.title_color_01 = Color.parseColor("#ff323232"); // タイトル文字色1
		if (this.title_color_02 == null) this.title_color_02 = Color.parseColor("#ffd23232"); // タイトル文字色2
		if (this.title_color_03 == null) this.title_color_03 = Color.parseColor("#ffdc1e5a"); // タイトル文字色3
		if (this.title_color_04 == null) this.title_color_04 = Color.parseColor("#ff8c2080"); // タイトル文字色4
		if (this.title_color_05 == null) this.title_color_05 = Color.parseColor("#ff8030b4"); // タイトル文字色5
		if (this.title_color_06 == null) this.title_color_06 = Color.parseColor("#ff306480"); // タイトル文字色6
		if (this.title_color_07 == null) this.title_color_07 = Color.parseColor("#ff2050c8"); // タイトル文字色7
		if (this.title_color_08 == null) this.title_color_08 = Color.parseColor("#ff20a060"); // タイトル文字色8
		if (this.title_color_09 == null) this.title_color_09 = Color.parseColor("#ff787820"); // タイトル文字色9
		if (this.title_color_10 == null) this.title_color_10 = Color.parseColor("#ffdc8030"); // タイトル文字色10
		if (this.title_color_11 == null) this.title_color_11 = Color.parseColor("#ffff6000"); // タイトル文字色11
		if (this.title_color_12 == null) this.title_color_12 = Color.parseColor("#fff06080"); // タイトル文字色12
		if (this.title_color_13 == null) this.title_color_13 = Color.parseColor("#ffb4a000"); // タイトル文字色13
		if (this.title_color_14 == null) this.title_color_14 = Color.parseColor("#fff0d200"); // タイトル文字色14
		if (this.title_color_15 == null) this.title_color_15 = Color.parseColor("#ff20d220"); // タイトル文字色15
		if (this.title_color_16 == null) this.title_color_16 = Color.parseColor("#ff0098dc"); // タイトル文字色16
		if (this.title_color_17 == null) this.title_color_17 = Color.parseColor("#ff002090"); // タイトル文字色17
		if (this.title_color_18 == null) this.title_color_18 = Color.parseColor("#ff004410"); // タイトル文字色18
		if (this.title_color_19 == null) this.title_color_19 = Color.parseColor("#ff900000"); // タイトル文字色19
		if (this.title_color_20 == null) this.title_color_20 = Color.parseColor("#ff707070"); // タイトル文字色20
		if (this.holiday_title_color == null) this.holiday_title_color = Color.parseColor("#ffff3000"); // 休日カレンダー：日付タイトル文字色
		if (this.complete_text_color == null) this.complete_text_color = Color.parseColor("#ffa0a0a0"); // 完了予定文字色
		if (this.important_text_color == null) this.important_text_color = Color.parseColor("#ffff0000"); // 重要予定文字色
		if (this.today_mark_color == null) this.today_mark_color = Color.parseColor("#ffff9898"); // 当日マーク色
		if (this.diary_mark_color == null) this.diary_mark_color = Color.parseColor("#ffffa0a0"); // 日記付きマーク色
		if (this.week_number_text_color == null) this.week_number_text_color = Color.parseColor("#ff007800"); // 週番号文字色
		if (this.rokuyo_text_color == null) this.rokuyo_text_color = Color.parseColor("#ff404040"); // 六曜：文字色
		if (this.oldcal_text_color == null) this.oldcal_text_color = Color.parseColor("#ff404040"); // 旧暦：文字色
		if (this.count_text_color == null) this.count_text_color = Color.parseColor("#ff1e1e1e"); // イベント数：文字色
		// section_back_color and section_text_color get fallbacks here, but section_border_color
		// and section_week_text_color do not.
		if (this.section_text_color == null) this.section_text_color = Color.parseColor("#ff585858"); // セクション：文字色
		if (this.section_back_color == null) this.section_back_color = Color.parseColor("#ffeeece8"); // セクション：背景色
		if (this.toolbar_text_color == null) this.toolbar_text_color = Color.parseColor("#ff585858"); // ツールバー：文字色
		if (this.header_back_color == null) this.header_back_color = Color.parseColor("#ffeeece8"); // ヘッダー：背景色
		if (this.header_text_color == null) this.header_text_color = Color.parseColor("#ff585858"); // ヘッダー：文字色
		// Of the button colors, only this one and the three variant text colors below are
		// restored; borders, pressed colors and the other backgrounds keep the override's null.
		if (this.button_back_color == null) this.button_back_color = Color.parseColor("#fffffcfa"); // ボタン用背景色(通常)
		if (this.button_text_color_action == null) this.button_text_color_action = Color.parseColor("#ffffffff"); // ボタン用文字色(通常)
		if (this.button_text_color_ok == null) this.button_text_color_ok = Color.parseColor("#ffffffff"); // ボタン用文字色(通常)
		if (this.button_text_color_cancel == null) this.button_text_color_cancel = Color.parseColor("#ffffffff"); // ボタン用文字色(通常)
	}

	/**
	 * カレンダー画面に対応する初期カラーをセットする
	 */
	private void initColors(Context context) {
		// 各色を設定
		this.back_color = Color.parseColor("#fffffcfa"); // 背景色
		// Sets every color that mergeColors touches except section_week_text_color. Each literal
		// is in the #AARRGGBB form accepted by Color.parseColor and starts with ff, so every
		// default is fully opaque.
		this.line_color = Color.parseColor("#ffa0a0a0"); // 区切り線色
		this.link_color = Color.parseColor("#ff1e1eb4"); // リンク文字色
		this.error_color = Color.parseColor("#ffc81e1e"); // エラー文字色
		// The calendar_header and calendar_border defaults are set only here; a set built by
		// merging has no fallback for them.
		this.calendar_header_text_color = Color.parseColor("#ff444444"); // カレンダー：曜日見出し文字色
		this.calendar_header_back_color = Color.parseColor("#fffffcfa"); // カレンダー：曜日見出し背景色
		this.calendar_border_color = Color.parseColor("#ffa0a0a0"); // カレンダー：罫線の色
		this.week_header_back_color = Color.parseColor("#fffffcfa"); // カレンダー週：曜日見出し背景色
		this.week_header_back_color_red = Color.parseColor("#ffffe8eb"); // カレンダー週：曜日見出し背景色（赤）
		this.week_header_back_color_blue = Color.parseColor("#ffe0f5ff"); // カレンダー週：曜日見出し背景色（青）
		this.week_header_text_color_base = Color.parseColor("#ff444444"); // カレンダー週：曜日見出し文字色（黒）
		this.week_header_text_color_red = Color.parseColor("#ffff405c"); // カレンダー週：曜日見出し文字色（赤）
		this.week_header_text_color_blue = Color.parseColor("#ff00acf0"); // カレンダー週：曜日見出し文字色（青）
		this.cell_back_color = Color.parseColor("#fffffcfa"); // カレンダー：セル背景色
		this.cell_back_color_red = Color.parseColor("#fffff2f3"); // カレンダー：セル背景色（赤）
		this.cell_back_color_blue = Color.parseColor("#ffeef8ff"); // カレンダー：セル背景色（青）
		this.cell_back_color_selected = Color.parseColor("#ffffff8c"); // カレンダー：セル背景色（選択時）

		this.day_number_color_base = Color.parseColor("#ff444444"); // カレンダー：日付数値文字色（黒）
		this.day_number_color_red = Color.parseColor("#ffff405c"); // カレンダー：日付数値文字色（赤）
		this.day_number_color_blue = Color.parseColor("#ff00acf0"); // カレンダー：日付数値文字色（青）
		this.bar_event_border_color = Color.parseColor("#ff606060"); // カレンダー：イベントバー境界色
		this.bar_event_fill_color = Color.parseColor("#ffeaeaea"); // カレンダー：イベントバー（面色）
		// line_event_color gets its default only on this path; on the merge path a null override
		// clears it for good.
		this.line_event_color = Color.parseColor("#ffeaeaea"); // カレンダー：線イベント背景色
		this.title_color = Color.parseColor("#ff323232"); // タイトル文字色
		this.title_color_01 = Color.parseColor("#ff323232"); // タイトル文字色1
		this.title_color_02 = Color.parseColor("#ffd23232"); // タイトル文字色2
		this.title_color_03 = Color.parseColor("#ffdc1e5a"); // タイトル文字色3
		this.title_color_04 = Color.parseColor("#ff8c2080"); // タイトル文字色4
		this.title_color_05 = Color.parseColor("#ff8030b4"); // タイトル文字色5
		this.title_color_06 = Color.parseColor("#ff306480"); // タイトル文字色6
		this.title_color_07 = Color.parseColor("#ff2050c8"); // タイトル文字色7
		this.title_color_08 = Color.parseColor("#ff20a060"); // タイトル文字色8
		this.title_color_09 = Color.parseColor("#ff787820"); // タイトル文字色9
		this.title_color_10 = Color.parseColor("#ffdc8030"); // タイトル文字色10
		this.title_color_11 = Color.parseColor("#ffff6000"); // タイトル文字色11
		this.title_color_12 = Color.parseColor("#fff06080"); // タイトル文字色12
		this.title_color_13 = Color.parseColor("#ffb4a000"); // タイトル文字色13
		this.title_color_14 = Color.parseColor("#fff0d200"); // タイトル文字色14
		this.title_color_15 = Color.parseColor("#ff20d220"); // タイトル文字色15
		this.title_color_16 = Color.parseColor("#ff0098dc"); // タイトル文字色16
		this.title_color_17 = Color.parseColor("#ff002090"); // タイトル文字色17
		this.title_color_18 = Color.parseColor("#ff004410"); // タイトル文字色18
		this.title_color_19 = Color.parseColor("#ff900000"); // タイトル文字色19
		this.title_color_20 = Color.parseColor("#ff707070"); // タイトル文字色20
		this.holiday_title_color = Color.parseColor("#ffff3000"); // 休日カレンダー：日付タイトル文字色
		this.complete_text_color = Color.parseColor("#ffa0a0a0"); // 完了予定文字色
		this.important_text_color = Color.parseColor("#ffff0000"); // 重要予定文字色
		this.today_mark_color = Color.parseColor("#ffff9898"); // 当日マーク色
		this.diary_mark_color = Color.parseColor("#ffffa0a0"); // 日記付きマーク色
		this.week_number_text_color = Color.parseColor("#ff007800"); // 週番号文字色
		this.rokuyo_text_color = Color.parseColor("#ff404040"); // 六曜：文字色
		this.oldcal_text_color = Color.parseColor("#ff404040"); // 旧暦：文字色
		this.count_text_color = Color.parseColor("#ff1e1e1e"); // イベント数：文字色
		this.section_text_color = Color.parseColor("#ff585858"); // セクション：文字色
		this.section_back_color = Color.parseColor("#ffeeece8"); // セクション：背景色
		// section_border_color is also set only here and not in fillDefaultColors.
		this.section_border_color = Color.parseColor("#ff585858"); // セクション：罫線色
		this.toolbar_back_color = Color.parseColor("#ffeeece8"); // ツールバー：背景色
		this.toolbar_text_color = Color.parseColor("#ff585858"); // ツールバー：文字色
		this.header_back_color = Color.parseColor("#ffeeece8"); // ヘッダー：背景色
		this.header_text_color = Color.parseColor("#ff585858"); // ヘッダー：文字色
		// footer_back_color is set only on this path.
		this.footer_back_color = Color.parseColor("#ffeeece8"); // フッター：背景色
		// These datalist and list_line defaults exist only on this path; a merge with an override
		// that leaves them unset makes them null.
		this.datalist_back_color = Color.parseColor("#fffffcfa"); // ﾘｽﾄ：背景色
		this.datalist_text_color = Color.parseColor("#ff323232"); // ﾘｽﾄ：文字色
		this.datalist_line_color = Color.parseColor("#ffe8e8e8"); // ﾘｽﾄ：区切り線色
		this.list_line_color = Color.parseColor("#ffe8e8e8"); // 共通：ﾘｽﾄ区切り線色
		// Each button group (plain, action, ok, cancel) has five colors: border, background, text,
		// pressed background and pressed text.
		this.button_border_color = Color.parseColor("#ff323232"); // ボタン用端枠
		this.button_back_color = Color.parseColor("#fffffcfa"); // ボタン用背景色(通常)
		this.button_text_color = Color.parseColor("#ff323232"); // ボタン用文字色(通常)
		this.button_back_color_press = Color.parseColor("#ffa0a0a0"); // ボタン用背景色(選択)
		this.button_text_color_press = Color.parseColor("#ff323232"); // ボタン用文字色(選択)
		// The action, ok and cancel groups share a border literal and a text literal; their
		// backgrounds differ, and each pressed text color reuses its group's background color.
		this.button_border_color_action = Color.parseColor("#ffffffff"); // ボタン用端枠
		this.button_back_color_action = Color.parseColor("#ff0050ff"); // ボタン用背景色(通常)
		this.button_text_color_action = Color.parseColor("#ffffffff"); // ボタン用文字色(通常)
		this.button_back_color_press_action = Color.parseColor("#ff6acede"); // ボタン用背景色(選択)
		this.button_text_color_press_action = Color.parseColor("#ff0050ff"); // ボタン用文字色(選択)
		this.button_border_color_ok = Color.parseColor("#ffffffff"); // ボタン用端枠
		this.button_back_color_ok = Color.parseColor("#ffff3a11"); // ボタン用背景色(通常)
		this.button_text_color_ok = Color.parseColor("#ffffffff"); // ボタン用文字色(通常)
		this.button_back_color_press_ok = Color.parseColor("#ffffd9de"); // ボタン用背景色(選択)
		this.button_text_color_press_ok = Color.parseColor("#ffff3a11"); // ボタン用文字色(選択)
		this.button_border_color_cancel = Color.parseColor("#ffffffff"); // ボタン用端枠
		this.button_back_color_cancel = Color.parseColor("#ff505050"); // ボタン用背景色(通常)
		this.button_text_color_cancel = Color.parseColor("#ffffffff"); // ボタン用文字色(通常)
		this.button_back_color_press_cancel = Color.parseColor("#ffdcdcdc"); // ボタン用背景色(選択)
		this.button_text_color_press_cancel = Color.parseColor("#ff505050"); // ボタン用文字色(選択)

		//曜日別の色配列をセット
		initDayColorArrays(context);
	}

	// isAlpha が true の場合は未設定(null)でも上書きする
	final private Integer pickColor(boolean isAlpha, Integer targetColor, Integer mergeColor) {
		// Example: pickColor(true, null, 0xff000000) returns null, so the override clears the
		// color. pickColor(false, null, 0xff000000) returns 0xff000000, keeping the current value.
		// When targetColor is non-null, both modes return it.
		if(isAlpha){
			return targetColor;
		}else{
			// A non-null override always wins; otherwise the current value is kept, even if that
			// is also null.
			return targetColor!=null ? targetColor : mergeColor;
		}
	}


	/**
	 * Looks up a public field with exactly this name, through reflection, and returns its value
	 * only if that value is an Integer. Null or empty input returns null at once.
	 */
	public Integer getColorByName(String name){
		if(TextUtils.isEmpty(name)) return null;
		// getClass returns the runtime type, so public fields of any subclass and of the
		// supertypes are searched too. The private per-column arrays are never found.
		Class clazz = CalendarColorSet.this.getClass();
		try {
			// getField finds only public fields; an inherited color field is reachable by name
			// only if ColorSet declares it public.
			Field f = clazz.getField(name);
			if (f != null) {
				// Field.get boxes a primitive value, so an int field also passes the instanceof
				// check. A field holding null fails it, and the method returns null.
				Object color = f.get(this);
				if(color instanceof Integer){
					return (Integer)color;
				}
			}
		} catch (NoSuchFieldException e) {
			// An unknown name is printed only when BuildConfigReader.DEBUG is set, and then falls
			// through to the null return.
			if(BuildConfigReader.DEBUG) {e.printStackTrace();}
		} catch (IllegalAccessException e) {
			// Handled the same way as a missing field: printed only in debug builds, then null is
			// returned.
			if(BuildConfigReader.DEBUG) {e.printStackTrace();}
		}
		// Null stands for an empty name, a missing field, a non-Integer value or an unset color
		// alike; callers cannot tell these cases apart.
		return null;
	}

	/**
	 * 週表示用の背景色・文字色配列を設定
	 */
	public void initDayColorArrays(Context context){
		// LocaleUtils.isArabic picks the layout. For Arabic, only index 5 gets the red variant and
		// no index gets blue. Otherwise index 0 is red, index 6 is blue and the rest are base. The
		// entries are unboxed copies, so later field changes have no effect until this method runs
		// again.
		if(LocaleUtils.isArabic(context)) {
			// Arabic layout: six base entries, with red at index 5.
			this.weekHeaderBackColors = new int[]{
					this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color_red
					, this.week_header_back_color
			};
		} else {
			// Example with the initColors defaults: index 0 holds #ffffe8eb, indices 1 to 5 hold
			// #fffffcfa, and index 6 holds #ffe0f5ff.
			this.weekHeaderBackColors = new int[]{
					this.week_header_back_color_red
					, this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color
					, this.week_header_back_color_blue
			};
		}
		// Same locale split as the header backgrounds, so slot i means the same column in all four
		// arrays.
		if(LocaleUtils.isArabic(context)) {
			this.weekHeaderTextColors = new int[]{
					this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_red
					, this.week_header_text_color_base
			};
		} else{
			// Red at index 0 and blue at index 6 line up with the red and blue backgrounds above.
			this.weekHeaderTextColors = new int[]{
					this.week_header_text_color_red
					, this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_base
					, this.week_header_text_color_blue
			};
		}

		// The cell backgrounds follow the same slots; isCellColorChanged relies on the red and
		// blue entries sitting where the header arrays place them.
		if(LocaleUtils.isArabic(context)) {
			this.cellBackColors = new int[]{
					this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color_red
					, this.cell_back_color
			};
		} else{
			// With the defaults, index 0 holds #fffff2f3 and index 6 holds #ffeef8ff, both
			// different from the #fffffcfa in the other slots.
			this.cellBackColors = new int[]{
					this.cell_back_color_red
					, this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color
					, this.cell_back_color_blue
			};
		}
		// The day number colors follow the same locale rule, so a column's number color matches
		// its header text color's variant.
		if(LocaleUtils.isArabic(context)) {
			this.dayNumberColors = new int[]{
					this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_red
					, this.day_number_color_base
			};
		} else{
			// Non-Arabic layout: red at index 0, blue at index 6, base elsewhere.
			this.dayNumberColors = new int[]{
					this.day_number_color_red
					, this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_base
					, this.day_number_color_blue
			};
		}

	}

	/**
	 * Valid indices are 0 to 6; any other value throws ArrayIndexOutOfBoundsException. Both
	 * constructors build the array, so it is never null after construction.
	 */
	public int cellBackColorAt(int index){
		return cellBackColors[index];
	}

	/**
	 * Same 0 to 6 range and locale layout as cellBackColorAt.
	 */
	public int weekHeaderBackColorAt(int index){
		return weekHeaderBackColors[index];
	}

	/**
	 * Returns the header text color for the column. It mirrors the background layout, so index 0
	 * is red outside Arabic locales.
	 */
	public int weekHeaderTextColorAt(int index){
		return weekHeaderTextColors[index];
	}

	/**
	 * Returns the day number color for the column, with the same index range and layout.
	 */
	public int dayNumberColorAt(int index){
		return dayNumberColors[index];
	}

	/**
	 * True when the column's cell background differs in value from cell_back_color; the field is
	 * unboxed for the int comparison. With defaults outside Arabic locales, index 0 compares
	 * #fffff2f3 to #fffffcfa and returns true, while index 3 returns false. In Arabic locales only
	 * index 5 returns true. A red or blue variant equal to the base color makes its column return
	 * false.
	 */
	public boolean isCellColorChanged(int index){
		return !(cellBackColorAt(index)==this.cell_back_color);
	}
}
