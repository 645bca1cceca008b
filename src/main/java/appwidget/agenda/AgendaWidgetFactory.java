/*
 * Supplies rows to an Android collection app widget that shows an agenda, as RemoteViews built
 * from a content provider's events, tasks and header rows. The constructor parses widget settings
 * once, from the intent's data-URI query parameters and extras. onDataSetChanged loads the rows
 * and records which list positions fall under the important and task headers. getViewAt then picks
 * a header, blank or event rendering for each row, and renderEventItem reads those position
 * ranges. Every piece of text is first measured with a null canvas and then drawn into a bitmap of
 * exactly that size, so RemoteViews only ever receives images.
 */
package appwidget.agenda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.quatefen.agenda.R;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.sdk_db.event.EventDataDao;

import app.theme.CalendarColorSet;
import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.DimensionConverter;
import app.astro.EventDisplayUtils;

import app.calendar.view.MonthLayout;

import app.effect.PaintFactory;

import app.widget.config.WidgetStyler;

import calendar2.CellRenderer;

import calendar.model.EventKind;

import app.event.recur.EventData;

import app.util.BuildConfigReader;
import app.util.TzDateTime;

import widgetoptions.DisplayType;
import types.ItemSize;

import android.util.Range;

public class AgendaWidgetFactory extends BaseRemoteFactory<EventData> {
	private static final String TAG = AgendaWidgetFactory.class.getSimpleName();
	/**
	 * Data URI of the launching intent; its query parameters carry every widget setting and are
	 * read again on each data refresh.
	 */
	private final Uri uri;
	private final int appWidgetId;
	/**
	 * Julian day used as the reference day for date labels. It is fixed at construction, while
	 * onDataSetChanged recomputes its own day for the query.
	 */
	private final int day;
	private final int width, height;
	/**
	 * Size multiplier, never below 1, applied to all font sizes on top of
	 * ItemSize.getScale(textSize).
	 */
	private final float scale;
	private final int textSize;
	/**
	 * Opacity as a percentage; createRenderConfig converts it to a 0-255 value.
	 */
	private final int alpha;
	private final String colorSet;
	private final String font;
	private final Bundle configBundle;
	/**
	 * Inclusive range of list positions holding the rows under an important header, or null. It is
	 * rebuilt by onDataSetChanged.
	 */
	private Range<Integer> firstHeaderRange;
	/**
	 * Inclusive range of list positions holding the rows under a task header, or null.
	 */
	private Range<Integer> taskHeaderRange;
	public AgendaWidgetFactory(final Context c, final Intent intent) {
		super(c);
		firstHeaderRange = null;
		taskHeaderRange = null;
		Bundle ex = intent == null ? null : intent.getExtras();
		uri = intent == null ? null : intent.getData();
		// Without the widget id extra the id falls back to 0, and it is only used in debug
		// logging.
		if(ex != null && ex.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)){
			appWidgetId = ex.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		} else {
			appWidgetId = 0;
		}
		Set<String> pars = uri == null ? null : uri.getQueryParameterNames();
		// A missing day parameter means today's Julian day. A non-numeric value for this or any
		// numeric parameter below makes valueOf throw out of the constructor.
		day = (pars == null || !pars.contains("day") ?  DateTimeUtil.getTodayJulianDay() :
			Integer.valueOf(uri.getQueryParameter("day")));
		width = pars == null || !pars.contains("width") ? 0 : Integer.valueOf(uri.getQueryParameter("width"));
		height = pars == null || !pars.contains("height") ? 0 : Integer.valueOf(uri.getQueryParameter("height"));
		// Scales below 1 are clamped, so a parameter of 0.8 yields 1.
		scale = pars == null || !pars.contains("scale") ? 1f : Math.max(1, Float.valueOf(uri.getQueryParameter("scale")));
		// Both textsize and alpha default to 1 when absent.
		textSize = pars == null || !pars.contains("textsize") ? 1 : Integer.valueOf(uri.getQueryParameter("textsize"));
		alpha = pars == null || !pars.contains("alpha") ? 1 : Integer.valueOf(uri.getQueryParameter("alpha"));
		colorSet = pars == null || !pars.contains("colorset") ? null : uri.getQueryParameter("colorset");
		font = pars == null || !pars.contains("font") ? null : uri.getQueryParameter("font");
		if(BuildConfigReader.debug)Log.d(TAG, "intent:" + intent + " ex:" + ex + " wid:" + appWidgetId + " day:" + day);
		// Labels and flags keyed by CellAttribute names; renderEventItem and buildDateText read
		// them back by the same names.
		Bundle config = new Bundle();
		config.putString(CellRenderer.CellAttribute.MONTH_CHAR.name(), c.getString(R.string.month_char));
		config.putString(CellRenderer.CellAttribute.DAY_CHAR.name(), c.getString(R.string.day_char));
		config.putString(CellRenderer.CellAttribute.EMPTY_TITLE.name(), c.getString(R.string.no_title));
		config.putBoolean(CellRenderer.CellAttribute.DARK_BG_COLOR.name(), false);
		config.putBoolean(CellRenderer.CellAttribute.WITH_DATE.name(), true);
		this.configBundle = config;
	}

	/**
	 * Wraps text over several lines by repeatedly asking breakText how many characters fit in
	 * maxWidth, drawing each slice one text size further down. It returns the number of lines, and
	 * with a null canvas it only counts them, so callers can size a bitmap before drawing. The
	 * loop ends when the text is used up or nothing fits (breakText returns 0), or once the
	 * advanced height exceeds maxHeight. For example, with text size 20 and maxHeight 50, it stops
	 * after the third line at offset 60 and returns 3.
	 */
	public static int drawWrappedText(Canvas canvas, Paint paint, float x, float y, float maxWidth, float maxHeight, String text) {
		int n = 0;
		float defLineStrlen = paint.getTextSize();
		float drawHeight = y;
		int leng = Integer.MAX_VALUE;
		int offset = 0;
		String lineStr = "";
		while (leng != 0) {
			leng = paint.breakText(text.substring(offset), true, maxWidth, null);
			if (leng != 0) {
				lineStr = text.substring(offset, offset + leng);
				if(canvas != null)canvas.drawText(lineStr, x, drawHeight, paint);
				n++;
				offset += leng;
				drawHeight += defLineStrlen;
			}
			if ((drawHeight - y) > maxHeight) {
				break;
			}
		}
		return n;
	}
	
	/**
	 * Draws only the longest prefix of text that fits maxWidth and returns that prefix's measured
	 * width, or 0 when not even one character fits. A null canvas measures without drawing.
	 */
	public static float drawSingleLine(Canvas canvas, Paint paint, float x, float y, float maxWidth, String text) {
		String lineStr = "";
		int leng = 0;
		leng = paint.breakText(text, true, maxWidth, null);
		if (leng != 0) {
			lineStr = text.substring(0, leng);
			if(canvas != null)canvas.drawText(lineStr, x, y, paint);
			return paint.measureText(lineStr);
		}
		return 0;
	}

	/**
	 * Used for blank rows: a transparent 1-pixel-wide bitmap of the same 40dp-based height as an
	 * event row is set as the background, and every content view is hidden.
	 */
	protected void hideItemViews(Context c, RemoteViews dst, MonthLayout config, int i, EventData src) {
		DimensionConverter conv = new DimensionConverter(c);
		float fontPx = conv.dpToPx(13 * ItemSize.getScale(textSize) * scale * 1.25f);
		float dayBackHeight = conv.dpToPx(40 * ItemSize.getScale(textSize));
		Bitmap back = Bitmap.createBitmap(1, (int)dayBackHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		canvas.drawColor(Color.TRANSPARENT);
		dst.setImageViewBitmap(R.id.background, back);
		dst.setImageViewResource(R.id.image, R.drawable.transparent_rectangle);
		dst.setViewVisibility(R.id.image, View.GONE);
		dst.setImageViewResource(R.id.icon, R.drawable.transparent_rectangle);
		dst.setViewVisibility(R.id.icon, View.GONE);
		dst.setImageViewBitmap(R.id.countdown, null);
		dst.setViewVisibility(R.id.countdown, View.GONE);
		dst.setImageViewBitmap(R.id.title, null);
		dst.setViewVisibility(R.id.title, View.GONE);
		dst.setImageViewBitmap(R.id.location, null);
		dst.setViewVisibility(R.id.location, View.GONE);
	}

	/**
	 * Renders one event row: picture or icon, an optional countdown label, the wrapped title, and
	 * a wrapped line of date plus location. Each text part is measured first, then drawn into a
	 * bitmap of that size.
	 */
	protected void renderEventItem(Context c, RemoteViews dst, MonthLayout config, int i, EventData src) {
		DimensionConverter conv = new DimensionConverter(c);
		// Title size in sp before conversion; the countdown and title bitmaps are lineHeight (1.25
		// times the font) tall per line.
		float defFontSizeSp = 13 * ItemSize.getScale(textSize) * scale;
		float fontPx = conv.dpToPx(defFontSizeSp);
		float lineHeight = conv.dpToPx(defFontSizeSp * 1.25f);
		
		float dayBackHeight = conv.dpToPx(40 * ItemSize.getScale(textSize));

		// 背景
		Bitmap back = Bitmap.createBitmap(1, (int)dayBackHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		canvas.drawColor(Color.TRANSPARENT);
		dst.setImageViewBitmap(R.id.background, back);
		
		// A photo, when present, is requested through the data provider as a 48dp square RGB_565
		// image.
		Uri imageUri = !TextUtils.isEmpty(src.photoUri) ?
			QuatefenWidgetDataProvider.buildImageUri(Uri.parse(src.photoUri), null, Math.round(conv.dpToPx(48)), Math.round(conv.dpToPx(48)), Bitmap.Config.RGB_565) :
			null;
		boolean showImage = false, showIcon = false;
		if(imageUri != null) {
			dst.setImageViewUri(R.id.image, imageUri);
			dst.setViewVisibility(R.id.image, View.VISIBLE);
			showImage = true;
		} else {
			dst.setImageViewResource(R.id.image, R.drawable.transparent_rectangle);
			dst.setViewVisibility(R.id.image, View.GONE);
		}
		Uri iconUri = null;
		// An icon is only tried without a photo. A mark URI is preferred, and a plain icon URI is
		// the fallback when no mark is built.
		if(!showImage) {
			// （画像がない場合）アイコンを描画
			iconUri = QuatefenWidgetDataProvider.buildMarkUri(src, Math.round(conv.dpToPx(40)), Math.round(conv.dpToPx(40)), Bitmap.Config.ARGB_8888);
			if(iconUri == null) {
				iconUri = QuatefenWidgetDataProvider.buildIconUri(src, Math.round(conv.dpToPx(40)), Math.round(conv.dpToPx(40)), Bitmap.Config.RGB_565);
			}
		}
		if(iconUri != null) {
			dst.setImageViewUri(R.id.icon, iconUri);
			dst.setViewVisibility(R.id.icon, View.VISIBLE);
			showIcon = true;
		} else {
			dst.setImageViewResource(R.id.icon, R.drawable.transparent_rectangle);
			dst.setViewVisibility(R.id.icon, View.GONE);
		}

		// カウントダウン
		CharSequence countdown = null;
		// Only events with counterAgo set get a relative countdown label, tinted with the current
		// theme's colour named by counterColor.
		if(src.counterAgo != null) {
			String timezone = TzDateTime.getSystemZoneId();
			long now = System.currentTimeMillis();
			TzDateTime time = new TzDateTime(timezone);
			CalendarColorSet colorSet = ThemeManager.getInstance().getTheme();
			countdown = DateTimeUtil.buildRelativeLabel(c, 30.0f, src.beginMillis, src.beginDay, src.beginMinute,
					src.endMillis, src.endDay, src.endMinute,
					src.counterAgo, colorSet.getColorByName(src.counterColor), now, time
					);
		}
		float countdownWidth = 0;
			
		// アイコン、あるいは画像が存在する場合の▼
		int spaceWidth = (showIcon || showImage ? (int)conv.dpToPx(40) : 0);
		int countDownWidth = width - spaceWidth;

		final float dayX = 0;
		final float noteX = dayX;
		int mainWidth = width;
		int itemColor = config.dayStyler.resolveEventTitleColor(src, false);
		if(!TextUtils.isEmpty(countdown)) {
			Paint noteFont = PaintFactory.createContextTextPaint(c, fontPx, config.labelFormat);
			noteFont.setColor(itemColor);
			countdownWidth =
					Math.max(drawSingleLine(null, noteFont, dayX, fontPx, countDownWidth, (countdown != null ? countdown.toString() : "")), 1);
			back =
					Bitmap.createBitmap((int)countdownWidth, (int)lineHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(back);
			drawSingleLine(canvas, noteFont, dayX, fontPx, countdownWidth, (countdown != null ? countdown.toString() : ""));
			dst.setImageViewBitmap(R.id.countdown, back);
			dst.setViewVisibility(R.id.countdown, View.VISIBLE);
		} else {
			dst.setImageViewBitmap(R.id.countdown, null);
			dst.setViewVisibility(R.id.countdown, View.GONE);
		}
			
		// アイコン、あるいは画像が存在する場合の▼
		if(showIcon || showImage) {
			mainWidth -= (int)conv.dpToPx(40);
		}
		// What is left after the picture or icon and the countdown goes to title and notes. For
		// example, if 40dp converts to 120px, then width 400 with a 90px countdown leaves 190px.
		mainWidth -= (int)countdownWidth;

		Range<Integer> first = firstHeaderRange;
		Range<Integer> task = taskHeaderRange;

		// Rows inside the important or task header ranges get the extended date text: start is
		// passed as both hasAdditionalTime and withUnit.
		boolean start = (first != null && first.contains(new Integer(i))) || (task != null && task.contains(new Integer(i)));
		String dayStr = buildDateText(c, configBundle, src, start, start);
		
		// 予定名
		CharSequence title = EventDisplayUtils.getDisplayTitle(src, (showIcon || showImage ? "" :
			configBundle.getString(CellRenderer.CellAttribute.EMPTY_TITLE.name())));
		// 予定通知メモ
		String notes = src.location;

		if(title != null && !TextUtils.isEmpty(title.toString())) {
			Paint titleFont = PaintFactory.createContextTextPaint(c, fontPx, config.labelFormat);
			titleFont.setColor(itemColor);
			// The first pass counts lines without drawing. maxHeight is given as mainWidth, so
			// wrapping stops once the lines' height passes the row's width.
			int line = drawWrappedText(null, titleFont, dayX, fontPx, mainWidth, mainWidth, title.toString());
			back =
				Bitmap.createBitmap(mainWidth, (int)(Math.floor(line * lineHeight)), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(back);
			line = drawWrappedText(canvas, titleFont, dayX, fontPx, mainWidth, mainWidth, title.toString());
			dst.setViewVisibility(R.id.title, View.VISIBLE);
			dst.setImageViewBitmap(R.id.title, back);
		} else {
			dst.setImageViewBitmap(R.id.title, null);
			dst.setViewVisibility(R.id.title, View.GONE);
		}
		// The location is appended to the date text after a space, or used alone when the date
		// text is empty.
		if(dayStr != null && !TextUtils.isEmpty(dayStr)) {
			if(notes != null && !TextUtils.isEmpty(notes.toString())) {
				dayStr = dayStr + " " + notes;
			}
		} else {
			dayStr = notes;
		}
		// Notes use 94% of the title size, 1.2 times that for each line's height, and alpha 180 to
		// dim them against the title colour.
		float noteFontSizeSp = 0.94f * defFontSizeSp;
		float noteHeight = conv.dpToPx(1.2f * noteFontSizeSp);
		if(dayStr != null && !TextUtils.isEmpty(dayStr.toString())) {
			float noteFontPx = conv.dpToPx(noteFontSizeSp);
			Paint noteFont = PaintFactory.createContextTextPaint(c, noteFontPx, config.labelFormat);
			noteFont.setColor(itemColor);
			noteFont.setAlpha(180);
			int line =
					drawWrappedText(null, noteFont, noteX, noteFontPx, mainWidth, mainWidth, dayStr.toString());
			back =
					Bitmap.createBitmap(mainWidth, (int)(Math.floor(noteHeight * line)), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(back);
			line = drawWrappedText(canvas, noteFont, noteX, noteFontPx, mainWidth, mainWidth, dayStr.toString());
			dst.setViewVisibility(R.id.location, View.VISIBLE);
			dst.setImageViewBitmap(R.id.location, back);
		} else {
			dst.setImageViewBitmap(R.id.location, null);
			dst.setViewVisibility(R.id.location, View.GONE);
		}
	}

	/**
	 * Renders a header row. The row kind chooses the text: an event header shows the formatted day
	 * plus a relative-day note, while task and important headers show a fixed label with no note.
	 */
	protected void renderHeader(Context c, RemoteViews dst, MonthLayout config, int i, EventData src) {
		int day = src.beginDay;
		DisplayType type = DisplayType.EVENT;
		// The task kind is checked last, so a row both important and of task kind is treated as a
		// task header.
		if(src.important)type = DisplayType.IMPORTANT;
		if(EventKind.TASK.value().equals(src.kind))type = DisplayType.TASK;

		int width = this.width;
		
		// Headers use 12sp scaled text; layoutHeight (1.35 times the font) sets both the
		// background strip and the label bitmaps.
		float fontSize = 12 * ItemSize.getScale(textSize) * scale;
		float fontPx = config.metrics.dpToPx(fontSize);
		float layoutHeight = config.metrics.dpToPx(fontSize * 1.35f);
		
		// A 1-pixel-wide strip filled with the scheme's header background colour at dayAlpha.
		Bitmap back = Bitmap.createBitmap(1, Math.round(layoutHeight), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		canvas.drawColor(CalendarColors.withAlpha(config.colorScheme.header_back_color, config.dayAlpha));
		dst.setImageViewBitmap(R.id.header_background, back);

		if(type.isEvent()) {
			// 日付を描画
			String dayChar = DateTimeUtil.formatJulianDay(c, day);
			CharSequence relDayChar = DateTimeUtil.getRelativeDayLabel(c, day);

			if(!TextUtils.isEmpty(dayChar)) {
				Paint dayFont = PaintFactory.createContextTextPaint(c, fontPx, config.labelFormat);
				dayFont.setColor(config.colorScheme.header_text_color);
				// Labels are limited to the widget width and kept at least 1 pixel wide for
				// createBitmap.
				int dayWidth = (int)Math.max(drawSingleLine(null, dayFont, 0, fontPx, width, (dayChar)), 1);
				back =
						Bitmap.createBitmap(dayWidth, (int)layoutHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(back);
				drawSingleLine(canvas, dayFont, 0, fontPx, width, (dayChar));
				dst.setImageViewBitmap(R.id.header_title, back);
				dst.setViewVisibility(R.id.header_title, View.VISIBLE);
			} else {
				dst.setImageViewBitmap(R.id.header_title, null);
				dst.setViewVisibility(R.id.header_title, View.GONE);
			}
			if(!TextUtils.isEmpty(relDayChar.toString())) {
				Paint noteFont = PaintFactory.createContextTextPaint(c, fontPx, config.labelFormat);
				noteFont.setColor(config.colorScheme.header_text_color);
				int textWidth = (int)Math.max(drawSingleLine(null, noteFont, 0, fontPx, width, relDayChar.toString()), 1);
				back =
						Bitmap.createBitmap(textWidth, (int)layoutHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(back);
				drawSingleLine(canvas, noteFont, 0, fontPx, width, relDayChar.toString());
				dst.setImageViewBitmap(R.id.header_note, back);
				dst.setViewVisibility(R.id.header_note, View.VISIBLE);
			} else {
				dst.setImageViewBitmap(R.id.header_note, null);
				dst.setViewVisibility(R.id.header_note, View.GONE);
			}
		} else if(type.isTask()) {
			String dayChar = c.getString(R.string.task);
			Paint dayFont = PaintFactory.createContextTextPaint(c, fontPx, config.labelFormat);
			dayFont.setColor(config.colorScheme.header_text_color);
			int dayWidth = (int)Math.max(drawSingleLine(null, dayFont, 0, fontPx, width, (dayChar)), 1);
			back =
					Bitmap.createBitmap(dayWidth, (int)layoutHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(back);
			drawSingleLine(canvas, dayFont, 0, fontPx, width, (dayChar));
			dst.setImageViewBitmap(R.id.header_title, back);
			dst.setViewVisibility(R.id.header_title, View.VISIBLE);
			dst.setImageViewBitmap(R.id.header_note, null);
			dst.setViewVisibility(R.id.header_note, View.GONE);
		} else if(type.isImportantList()) {
			String dayChar = c.getString(R.string.important);
			Paint dayFont = PaintFactory.createContextTextPaint(c, fontPx, config.labelFormat);
			dayFont.setColor(config.colorScheme.header_text_color);
			int dayWidth = (int)Math.max(drawSingleLine(null, dayFont, 0, fontPx, width, (dayChar)), 1);
			back =
					Bitmap.createBitmap(dayWidth, (int)layoutHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(back);
			drawSingleLine(canvas, dayFont, 0, fontPx, width, (dayChar));
			dst.setImageViewBitmap(R.id.header_title, back);
			dst.setViewVisibility(R.id.header_title, View.VISIBLE);
			dst.setImageViewBitmap(R.id.header_note, null);
			dst.setViewVisibility(R.id.header_note, View.GONE);
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public RemoteViews getLoadingView() {
		RemoteViews views = new RemoteViews(getContext().getPackageName(), R.layout.appwidget_list_loading);
		DimensionConverter conv = new DimensionConverter(getContext());
		float fontPx = conv.dpToPx(40 * ItemSize.getScale(textSize));
		Bitmap back = Bitmap.createBitmap(1, (int)fontPx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		canvas.drawColor(Color.TRANSPARENT);
		views.setImageViewBitmap(R.id.height, back);
		return views;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews views = null;
		Context ctx = getContext();
		EventData src = getItem(position);
		if(ctx == null || src == null)return null;
		try {
			// Styling is rebuilt for every row from the constructor's settings.
			MonthLayout renderConfig = createRenderConfig(ctx, width, height);
			
			if(src.rowId != null && src.rowId == -3) {// ヘッダー
				views = new RemoteViews(ctx.getPackageName(), R.layout.appwidget_list_header);
				renderHeader(ctx, views, renderConfig, position, src);
			} else if(src.rowId != null && src.rowId == -1) {// 空
				views = new RemoteViews(ctx.getPackageName(), R.layout.appwidget_item_list_item);
				hideItemViews(ctx, views, renderConfig, position, src);
			} else {// 予定
				views = new RemoteViews(ctx.getPackageName(), R.layout.appwidget_item_list_item);
				renderEventItem(ctx, views, renderConfig, position, src);
			}

			// ライン
			Bitmap renderedBitmap =
				Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(renderedBitmap);
			bitmapCanvas.drawColor(CalendarColors.withAlpha(renderConfig.colorScheme.list_line_color, renderConfig.maxAlpha));
			views.setImageViewBitmap(R.id.divider, renderedBitmap);

			// The row's position travels as the "Position" extra of the fill-in intent, merged
			// into the list click intent.
			Intent fillInIntent = new Intent();
			fillInIntent.putExtra("Position", position);
			views.setOnClickFillInIntent(R.id.list_row, fillInIntent);
		} catch (Exception e) {
			if(BuildConfigReader.debug)Log.e("AppWidget", "Failed to set remote views", e);
		}
		return views;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts are used: the header layout and the item layout shared by event and blank
		// rows.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Builds an event's date/time text relative to the reference day. The simple format applies
	 * unless the event repeats with an end date and spans several days, or extra time is
	 * requested. For example, a bounded repeating event from day 100 to day 101 gets the full
	 * format; the same event on a single day gets the simple one unless it lies under an important
	 * or task header.
	 */
	protected String buildDateText(final Context context, final Bundle config, final EventData event,
		final boolean hasAdditionalTime, final boolean withUnit) {
		boolean isRepeating = event.repeatStart != null;
		boolean isFinLimit = event.repeatUntil != null;
		int day = this.day;
		boolean simpleFormat = !(isRepeating && isFinLimit && event.beginDay.intValue() != event.endDay.intValue())
			&& !hasAdditionalTime;
		return DateTimeUtil.formatEventTimeRange(context, event.beginDay, event.beginMinute,
			event.startTimeZone, event.endDay, event.endMinute, event.endTimeZone, config.getString(CellRenderer.CellAttribute.MONTH_CHAR.name()),
			config.getString(CellRenderer.CellAttribute.DAY_CHAR.name()),
			event.kind, day < 0 ? null : day, simpleFormat, withUnit, day < 0 ? System.currentTimeMillis() : DateTimeUtil.getTimeForJulianDay(day).toMillis(false));
	}


	/**
	 * レンダリングの設定値を作成します。
	 * @param context  利用するコンテキスト
	 * @return  レンダリングの設定値
	 */
	protected MonthLayout createRenderConfig(final Context context, final int width, final int height) {
		MonthLayout config = new MonthLayout();
		WidgetStyler.applySettings(context, config, width, height, colorSet, font);
		// Turns percentage alpha into 0-255 and derives maxAlpha, which covers half the gap to 255
		// and adds 32, capped at 255. For example, alpha 50 gives dayAlpha round(127.5)=128, then
		// 255-(127/2)+32 = 255-63+32 = 224. Alpha 100 caps at 255, and alpha 0 gives 0 for both.
		config.singleRow = true;
		// アイコンの透明度
		try {
			config.dayAlpha = Math.round(alpha * 255F / 100F);
			config.maxAlpha = config.dayAlpha <= 0 ? 0 : Math.min(255 - (255 - config.dayAlpha) / 2 + 32, 255);
		} catch (NumberFormatException e) {
		}
		return config;
	}

	@Override
	public synchronized void onDataSetChanged() {
		List<EventData> list = new ArrayList<EventData>();
		if(BuildConfigReader.debug)Log.d(TAG, "onDataSetChanged : " + appWidgetId + " : " +day);
		
		Cursor providerCursor = null;
		// Ranges are cleared first, so a failed load leaves no stale ranges, only those set before
		// the failure.
		firstHeaderRange = null;
		taskHeaderRange = null;
		try{
			Uri uri = this.uri;
			Set<String> pars = uri == null ? null : uri.getQueryParameterNames();
			// The query recomputes today when no day is given, unlike the day field fixed at
			// construction. Defaults are 1 day, 100 rows, events on, tasks and important items
			// off.
			int day = pars == null || !pars.contains("day") ? DateTimeUtil.getTodayJulianDay() :
				Integer.valueOf(uri.getQueryParameter("day"));
			int days = pars == null || !pars.contains("days") ? 1 :
				Integer.valueOf(uri.getQueryParameter("days"));
			int count = pars == null || !pars.contains("count") ? 100 :
				Integer.valueOf(uri.getQueryParameter("count"));
			boolean isEventEnabled = pars == null || !pars.contains("event") ? true :
				Boolean.valueOf(uri.getQueryParameter("event"));
			boolean isTaskEnabled = pars == null || !pars.contains("task") ? false :
				Boolean.valueOf(uri.getQueryParameter("task"));
			boolean isImportantEnabled = pars == null || !pars.contains("important") ? false :
				Boolean.valueOf(uri.getQueryParameter("important"));
			
			uri = QuatefenWidgetDataProvider.buildEventsUri(day, days, count, isEventEnabled,  isTaskEnabled,
					isImportantEnabled, EventKind.SCHEDULE, EventKind.EVENT, EventKind.TASK);
			providerCursor = getContext().getApplicationContext().getContentResolver().query(
					uri, null, null, null, null);
			int added = 0;
			Integer importantHeaderPosition = null;
			Integer taskHeaderPosition = null;
			while(providerCursor != null && providerCursor.moveToNext()){
				EventData row = new EventData();
				EventDataDao.eventRowHandler.readRow(providerCursor, row);
				if(row.rowId != null && row.rowId == -3) {
					if(row.important) {
						// An important or task header opens a section starting at the next
						// position (added + 1).
						importantHeaderPosition = Integer.valueOf(added + 1);
					} else if(EventKind.TASK.value().equals(row.kind)) {
						taskHeaderPosition = Integer.valueOf(added + 1);
					} else {
						if(importantHeaderPosition != null) {
							this.firstHeaderRange = 
								importantHeaderPosition < added ? Range.create(importantHeaderPosition, added - 1) : null;
							importantHeaderPosition = null;
						}
						if(taskHeaderPosition != null) {
							this.taskHeaderRange = 
								taskHeaderPosition < added ? Range.create(taskHeaderPosition, added - 1) : null;
							taskHeaderPosition = null;
						}
					}
				}
				list.add(row);
				added ++;
			}
			// Sections still open when the rows run out end at the last row. A task header does
			// not close an open important section.
			if(importantHeaderPosition != null) {
				this.firstHeaderRange = 
					importantHeaderPosition < added ? Range.create(importantHeaderPosition, added - 1) : null;
			}
			if(taskHeaderPosition != null) {
				this.taskHeaderRange = 
					taskHeaderPosition < added ? Range.create(taskHeaderPosition, added - 1) : null;
			}
			updateCache();
			// Items are replaced only after the whole cursor was read, so on failure the previous
			// items stay.
			setItems(list);
		} catch(Exception e) {
			if(BuildConfigReader.debug)Log.w(TAG, "Failed to load events.", e);
		} finally {
			// The cursor is closed on every path, including failure.
			if(providerCursor != null && !providerCursor.isClosed()){
				providerCursor.close();
			}
		}
		
	}

}
