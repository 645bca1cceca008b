/*
 * Renders the agenda list widget on the home screen. onUpdate and onAppWidgetOptionsChanged
 * schedule a job on MyService that carries the widget ids. handleJob then reads each widget's
 * stored settings and size, draws a background bitmap, and builds RemoteViews whose list is filled
 * by MyAdapterService through a content URI that encodes every display parameter. Taps on the
 * list, header and container broadcast LAUNCH_APPLICATION_ACTION back to this provider, and
 * onReceive turns that into opening the main activity. The settings button opens
 * WidgetListConfigActivity for that widget.
 */
package com.quatefen.open.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds.IntentAction;
import com.quatefen.open.EventManager;

import appwidget.agenda.AgendaWidgetFactory;
import app.analytics.AnalyticsHelper;
import app.analytics.DisplayMode;
import app.analytics.FlurryTracker;
import app.astro.BitmapCache;
import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.DimensionConverter;
import app.cache.ImageSource2;
import app.calendar.view.MonthLayout;
import app.widget.config.WidgetStyler;
import app.job.LooperJobService;
import app.theme.FontManager;
import app.theme.ImageLayer;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.ThemeStyleSource;
import app.tiles.XYTileSet;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.JobCompat;
import app.util.StringUtils;

import spec.CalendarOptions;

import widgetoptions.DayCount;
import widgetoptions.DayOption;
import widgetoptions.DisplayType;
import types.TextSize;

import java.util.Map;

public class QuatefenWidgetListProvider extends QuatefenWidgetProvider {
	/**
	 * Job service that redraws list widgets; each job carries the widget ids to refresh and runs
	 * on a thread of background priority given to the superclass.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static class MyService extends WidgetStyler {
		public MyService() {
			super("QuatefenWidgetListProvider$MyService", Process.THREAD_PRIORITY_BACKGROUND);
		}

		@Override
		public void onCreate() {
			super.onCreate();
			AppUtils.installCurrentThreadHandler(this);
		}

		/**
		 * Sets R.id.background to a width by height bitmap: the theme's image layer scaled to
		 * cover the whole area and placed by the layer's alignment flags, optionally tinted with
		 * the data list back colour. If there is no layer, or the image cannot be loaded, it falls
		 * back to a 10 by 10 bitmap filled with that colour at the given alpha.
		 */
		private void drawBackground(final RemoteViews views, int width, int height, CalendarColors colors, int alpha) {
			Bitmap backImage = null;
			ThemeController t = getCurrentTheme();
			XYTileSet tile = t.getDefaultColors();
			// The Y layer is the default; the X layer replaces it only when the area is wider than
			// tall and the theme has one.
			ImageLayer layer = tile == null ? null : tile.getYLong();
			if(width > height && tile != null && tile.getXLong() != null) {
				layer = tile.getXLong();
			}
			ImageSource2 src = layer == null ? null : ImageSource2.ofFile(layer.getFile(), width, height);
			if(src != null) {
				Bitmap bitmap = null;
				try {
					// This bitmap is only drawn into backImage, so the finally block below
					// recycles it once drawing is done or has failed.
					bitmap = BitmapCache.getInstance().getScaledBitmapFor(src, 1f, Bitmap.Config.RGB_565);
					if(bitmap != null && !bitmap.isRecycled()) {
						backImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
						Matrix matrix = new Matrix();
						paint.setAlpha(alpha);
						matrix.reset();
						// Uses the larger ratio so the image covers both sides, keeping its
						// aspect. Example: a 400x200 area and an 800x800 image give max(0.5, 0.25)
						// = 0.5, so w = h = 400.
						float scaleX = Math.max(width/(float)bitmap.getWidth(), height/(float)bitmap.getHeight());
						float scaleY = scaleX;
						int w = Math.round(bitmap.getWidth()*scaleX);
						int h = Math.round(bitmap.getHeight()*scaleY);
						matrix.postScale(scaleX, scaleY);
						int x = 0;
						int y = 0;
						// With no alignment, or start and top alignment, x and y stay 0 and any
						// overflow is cut off on the right and bottom. In the example above,
						// centre alignment gives y = round((200 - 400) / 2) = -100, so 100 px is
						// cut from the top and from the bottom.
						if(!layer.isNoAlign()) {
							if (layer.isStartAligned()) {
								// none
							} else if (layer.isRightAligned()) {
								x = width - w;
							} else if (layer.isCenterAligned()) {
								x = Math.round((backImage.getWidth() - w) / 2.0f);
							}

							if (layer.isTopAligned()) {
								// none
							} else if (layer.isBottomAligned()) {
								y = height - h;
							} else if (layer.isCenterAligned()) {
								y = Math.round((backImage.getHeight() - h) / 2.0f);
							}
						}
						Canvas canvas = new Canvas(backImage);
						canvas.save();
						try {
							// The clip keeps a negative offset or an oversized image inside the
							// target bitmap.
							canvas.clipRect(0, 0, width, height);
							matrix.postTranslate(x, y);
							canvas.drawBitmap(bitmap, matrix, paint);
							// 半透明背景
							paint.setAlpha(0);
							// The tint is drawn only when the active source is a ThemeStyleSource
							// whose options set calendarTransparency. setColor also replaces the
							// paint's alpha, so the setAlpha(0) above has no effect on this
							// rectangle.
							if (t.getActiveSource() instanceof ThemeStyleSource) {
								CalendarOptions options = ((ThemeStyleSource) t.getActiveSource()).getProperties();
								if (options != null && options.calendarTransparency != null) {
									// Example: a transparency of 50 gives round(127.5) = 128, and
									// with alpha 255 the tint is drawn at min(255, 128) = 128.
									paint.setColor(CalendarColors.withAlpha(colors.getDatalistBackColor(), Math.min(alpha, Math.round(255f * options.calendarTransparency.floatValue() / 100f) % 256)));
									canvas.drawRect(0, 0, width, height, paint);
								}
							}
						} finally {
							canvas.restore();
						}
					}
				} finally {
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			// The fallback also covers an image that loaded but was recycled before it could be
			// drawn.
			if(backImage == null || backImage.isRecycled()) {
				backImage = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(backImage);
				canvas.drawColor(CalendarColors.withAlpha(colors.getDatalistBackColor(), alpha));
			}
			views.setImageViewBitmap(R.id.background, backImage);
		}

		/**
		 * Refreshes every widget id in the job extras in turn and returns true on every path,
		 * including when there is nothing to do.
		 */
		@Override
		protected boolean handleJob(final JobParameters jobParameters, LooperJobService.JobHandle handle) {
			// Holding the lock on this service means two refresh jobs never draw at the same time.
			synchronized (this) {
				try {
					// An analytics failure is only printed, so it never stops the refresh.
					AnalyticsHelper.getInstance().sendEvent(QuatefenWidgetListProvider.class.getName(), "widget", "widget_refresh", null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				PersistableBundle extras = jobParameters.getExtras();
				// "appWidgetIds" is the value of AppWidgetManager.EXTRA_APPWIDGET_IDS, the key the
				// schedulers in these files use. A job without ids does nothing.
				int[] widgetIds = extras == null || !extras.containsKey("appWidgetIds") ? null : extras.getIntArray("appWidgetIds");
				if (widgetIds != null && widgetIds.length > 0) {
					final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
					// Each of these early returns skips every widget in the job, not just one.
					if (appWidgetManager == null) {
						return true;
					}
					Point point = getDisplaySize(this);
					if (point == null) {
						return true;
					}
					// The event data is reset and the fonts are reloaded once per job, before the
					// loop, so all widgets in the batch render from the same fresh state.
					EventManager manager = EventManager.getInstance(EventManager.ManagerType.WIDGET);
					if (manager == null) {
						return true;
					}
					// 参照データをクリアする
					manager.reset();
					// フォントをリロードする
					FontManager.getInstance().reload();
					if (BuildConfigReader.debug) {
						Log.d("agenda_w", "start refresh. widgetIds=" + StringUtils.toJsonString(widgetIds));
					}
					// ウィジェット毎に描画する
					for (int widgetId : widgetIds) {
						// 設定を参照
						Map<String, String> settings = loadSettings(this, widgetId);
						AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
						final Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
						DimensionConverter dimensionConverter = ThemeManager.getInstance().getDensity();
						// -1 marks a size the host did not report. The checks below replace it
						// with the provider info's minimum size.
						int maxWidth = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
						int maxHeight = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
						int minWidth = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
						int minHeight = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
						// Portrait uses the minimum width and maximum height; landscape uses the
						// maximum width and minimum height. Any value still missing falls back to
						// the provider info.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							if (minWidth <= 0) {
								minWidth = info == null ? -1 : info.minWidth;
							}
							if (maxHeight > 0) {
								minHeight = maxHeight;
							} else {
								minHeight = info == null ? -1 : info.minHeight;
							}
						} else {
							if (maxWidth > 0) {
								minWidth = maxWidth;
							} else {
								minWidth = info == null ? -1 : info.minWidth;
							}
							if (minHeight > 0) {
							} else {
								minHeight = info == null ? -1 : info.minHeight;
							}
						}

						// A widget whose size cannot be found in any source is skipped and keeps
						// its old views.
						if (minWidth > 0 && minHeight > 0) {
							int w = Math.round(dimensionConverter.dpToPx(minWidth));
							int h = Math.round(dimensionConverter.dpToPx(minHeight));
							// The size is only ever reduced, never enlarged, and the aspect ratio
							// is kept. Example: w=1200 and h=600 on a 1080x1920 display give
							// scaleX=0.9 and scaleY=3.2, so the widget becomes 1080x540.
							float scaleX = 1f * point.x / w;
							float scaleY = 1f * point.y / h;
							float scale = Math.min(scaleX, scaleY);
							if (scale < 1f) {
								w = Math.round(w * scale);
								h = Math.round(h * scale);
							}
							if (BuildConfigReader.debug) {
								Log.d("agenda_w", "width:" + w + " height:" + h + " scaleX:" + scaleX + " scaleY:" + scaleY);
							}

							// 開始日を決定
							int day = DateTimeUtil.getTodayJulianDay();
							// The start day is today's Julian day. Only TOMORROW moves it, by one
							// day; any other option keeps today.
							if (settings.containsKey("display_day")) {
								DayOption opt = DayOption.valueOfSelf(settings.get("display_day"));
								switch (opt) {
									case TOMORROW:
										day += 1;
										break;
								}
							}
							// These defaults apply whenever the matching setting key is missing.
							String colorsetId = null;
							String fontId = null;
							int textsize = TextSize.MEDIUM.value();
							DisplayType displayTypes = DisplayType.EVENT;
							int displayDays = DayCount.ONE.value();
							// Here alpha is a percentage from 0 to 100; it is converted to 0–255
							// below for the layout.
							int alpha = 100;

							// カラーセット適用
							if (settings.containsKey("display_colorset")) {
								colorsetId = settings.get("display_colorset");
							}
							// フォント適用
							if (settings.containsKey("display_font")) {
								fontId = settings.get("display_font");
							}
							// テキスト
							if (settings.containsKey("text_size")) {
								textsize = TextSize.valueOfSelf(settings.get("text_size")).value();
							}
							// 表示データ
							if (settings.containsKey("display_types")) {
								displayTypes = DisplayType.valueOfSelf(settings.get("display_types"));
							}
							// 表示日数
							if (settings.containsKey("display_day_count")) {
								displayDays = DayCount.valueOfSelf(settings.get("display_day_count")).value();
							}
							// 透過率
							MonthLayout layout = new MonthLayout();
							layout.singleRow = true;
							applySettings(this, layout, w, h, colorsetId, fontId);
							if (settings.containsKey("display_alpha")) {
								try {
									// Example: "60" gives dayAlpha = round(153.0) = 153 and
									// maxAlpha = min(255 - 102/2 + 32, 255) = 236, using integer
									// halving. "100" gives 255 for both, and "0" gives 0 for both.
									// A value that is not a number is caught by the outermost
									// handler, which resets alpha to 100.
									alpha = Integer.valueOf(settings.get("display_alpha"));
									float percent = 255f * alpha / 100f;
									try {
										int dayAlpha = Math.round(percent);
										try {
											layout.dayAlpha = dayAlpha;
											if (dayAlpha <= 0) {
												layout.maxAlpha = 0;
											} else {
												layout.maxAlpha = Math.min(255 - (255 - dayAlpha) / 2 + 32, 255);
											}
										} catch (NumberFormatException e) {
										}
									} catch (NumberFormatException e) {
									}
								} catch (NumberFormatException e) {
									alpha = 100;
								}
							}
							// 表示更新
							RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_list);

							// 開始日と終了日を決定
							if (!displayTypes.isEvent()) {
								// A list without events asks the factory for zero days.
								displayDays = 0;
							}

							// The background gets layout.dayAlpha on a 0–255 scale, while the URI
							// below carries the percentage in alpha.
							drawBackground(views, w, h, layout.dateRange, layout.dayAlpha);

							Intent intent = new Intent(this, MyAdapterService.class);
							// Intent equality includes the data but not the extras. Putting every
							// parameter in the URI therefore gives each widget, and each settings
							// change, its own adapter intent, so RemoteViewsService builds a fresh
							// AgendaWidgetFactory instead of reusing one made for another widget
							// or for old settings.
							Uri.Builder data = new Uri.Builder()
									.scheme(ContentResolver.SCHEME_CONTENT)
									.authority("com.quatefen.agenda.appwidget")
									.appendPath("schedule")
									.appendQueryParameter("appWidgetId", String.valueOf(widgetId))
									.appendQueryParameter("day", String.valueOf(day))
									.appendQueryParameter("days", String.valueOf(displayDays))
									.appendQueryParameter("count", String.valueOf(100))
									.appendQueryParameter("width", String.valueOf(w))
									.appendQueryParameter("height", String.valueOf(Math.round(dimensionConverter.dpToPx(40))))
									.appendQueryParameter("event", Boolean.toString(displayTypes.isEvent()))
									.appendQueryParameter("task", Boolean.toString(displayTypes.isTask()))
									.appendQueryParameter("important", Boolean.toString(displayTypes.isImportantList()))
									.appendQueryParameter("alpha", String.valueOf(alpha))
									.appendQueryParameter("textsize", String.valueOf(textsize));
							// The colour set and font are sent only when they are set; the factory
							// sees a missing parameter otherwise.
							if (!TextUtils.isEmpty(colorsetId)) {
								data = data.appendQueryParameter("colorset", colorsetId);
							}
							if (!TextUtils.isEmpty(fontId)) {
								data = data.appendQueryParameter("font", fontId);
							}
							intent.setData(data.build());
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							views.setRemoteAdapter(R.id.list, intent);
							// リストビュテンプレート設定
							Intent launchIntentTemplate = new Intent(this, QuatefenWidgetListProvider.class);
							launchIntentTemplate.setAction(LAUNCH_APPLICATION_ACTION);
							launchIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							// PendingIntent matching ignores extras. With request code 0 and
							// FLAG_UPDATE_CURRENT, identical intents would share one
							// PendingIntent, and the last widget's id would overwrite the others;
							// the data built from the intent itself makes each widget's template
							// distinct.
							launchIntentTemplate.setData(Uri.parse(launchIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
							PendingIntent launchTemplate = PendingIntent.getBroadcast(this, 0, launchIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
							views.setPendingIntentTemplate(R.id.list, launchTemplate);
							views.setOnClickPendingIntent(R.id.header, launchTemplate);
							views.setOnClickPendingIntent(R.id.container, launchTemplate);
							applyHeaderStyle(views, widgetId, layout.colorScheme);
							// 設定起動設定
							views.setOnClickPendingIntent(R.id.setting, createConfigPendingIntent(this, widgetId));
							// 適用
							appWidgetManager.updateAppWidget(widgetId, views);
							appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.list);
						}
					}
				}
				return true;
			}
		}
	}
	/**
	 * Supplies the list rows: each bound intent, with the query URI built in handleJob, goes to a
	 * new AgendaWidgetFactory.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static class MyAdapterService extends RemoteViewsService {
		@Override
		public void onCreate() {
			super.onCreate();
			AppUtils.installCurrentThreadHandler(this);
		}

		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent) {
			return new AgendaWidgetFactory(getApplicationContext(), intent);
		}
	}

	/**
	 * The class name prefix keeps this provider's broadcast actions apart from other actions.
	 */
	private static final String ACTION_PREFIX = QuatefenWidgetListProvider.class.getSimpleName() + ".action.";
	private static final String EXTRA_PREFIX = QuatefenWidgetListProvider.class.getSimpleName() + ".extra.";

	/** アプリ起動 */
	public static final String LAUNCH_APPLICATION_ACTION = ACTION_PREFIX + "ACTION_LAUNCH_APPLICATION";

	/**
	 * Opens this widget's settings screen. The widget id is the request code because
	 * PendingIntents that differ only in extras would otherwise be shared between widgets.
	 */
	protected static PendingIntent createConfigPendingIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, WidgetListConfigActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * A resize or other options change redraws only this widget, with the new size read in
	 * handleJob.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		JobCompat.newBuilder(context, MyService.class, IntentAction.WIDGET_LIST_UPDATE.id)
				.putIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId})
				.scheduleImmediately(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// INVALID_APPWIDGET_ID is 0, so the check below ignores launch broadcasts that carry no
		// widget id.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		if(LAUNCH_APPLICATION_ACTION.equals(intent.getAction())) {
			if(appWidgetId != 0) {
				PendingIntent launch = createActivityPendingIntent(context, appWidgetId);
				try {
					// A PendingIntent that fails to send is ignored; the tap then does nothing.
					launch.send();
				} catch(Exception e) {
					// ignore
				}
			}
		} else {
			// All other actions go to AppWidgetProvider, which dispatches them to onUpdate,
			// onDeleted and the other callbacks.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The redraw itself happens later in MyService.handleJob; this only schedules it for the
		// given ids.
		JobCompat.newBuilder(context, MyService.class, IntentAction.WIDGET_LIST_UPDATE.id)
				.putIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
				.scheduleImmediately(context);
		try {
			// The add event is sent on every onUpdate, and a tracking failure is only printed.
			FlurryTracker.getInstance().sendEventWithKeyValues("widget_add", new String[][]{
					{"widgetType", DisplayMode.LIST.value()}
			});
			AnalyticsHelper.getInstance().sendEvent(QuatefenWidgetListProvider.class.getName(), "widget", "widget_add", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
