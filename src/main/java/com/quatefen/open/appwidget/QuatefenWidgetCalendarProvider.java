/*
 * Renders the month-calendar home screen widget as a bitmap and pushes it through RemoteViews.
 * onUpdate and onAppWidgetOptionsChanged schedule a job on MyService with the widget ids.
 * handleJob then handles each widget in turn: it reads the widget's settings, works out its pixel
 * size from the widget options, draws the month with MonthViewRenderer, paints a frame, and
 * attaches the image and click intents. The widget EventManager is reset and the fonts are
 * reloaded once per job, before the loop. drawBackgroundImage draws the theme image, clipped to
 * the cell grid, between the icon and the body.
 */
package com.quatefen.open.appwidget;

import app.analytics.AnalyticsHelper;
import app.analytics.DisplayMode;
import app.analytics.FlurryTracker;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.RemoteViews;

import app.cache.ImageSource2;

import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.EventManager;

import app.astro.BitmapCache;
import app.astro.DimensionConverter;

import db.WeekDay;

import display.DisplayMonth;
import display.ScheduleDisplay;

import java.util.Calendar;
import java.util.Map;

import app.job.LooperJobService;

import app.prefs.ThemePreferences;

import app.effect.MonthViewRenderer;

import app.theme.FontManager;
import app.theme.ImageLayer;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.tiles.XYTileSet;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.JobCompat;
import app.util.LocaleUtils;

import app.widget.config.WidgetStyler;

public class QuatefenWidgetCalendarProvider extends QuatefenWidgetProvider {
    /**
     * 月間カレンダーウィジェットを描画するサービス。
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static class MyService extends WidgetStyler {
        public MyService() {
            // The name and the number are passed unchanged to WidgetStyler.
            super("QuatefenWidgetCalendarProvider$MyService", 10);
        }
        /* （非 Javadoc）
         * @see android.app.Service#onCreate()
         */
        @Override
        public void onCreate() {
            super.onCreate();
            AppUtils.installCurrentThreadHandler(this);
        }

        /** （非 Javadoc）
         * @see app.job.LooperJobService#handleJob(android.app.job.JobParameters, app.job.LooperJobService.JobHandle)
         */
        @Override
        protected boolean handleJob(JobParameters job, LooperJobService.JobHandle jobHandle) {
            // Returns true on every path, including when ids, the widget manager, the screen size
            // or the EventManager are missing. An analytics failure is only printed, so it never
            // stops the refresh.
            try {
                AnalyticsHelper.getInstance().sendEvent(QuatefenWidgetCalendarProvider.class.getName(), "widget", "widget_refresh", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            PersistableBundle extras = job.getExtras();
            // AppWidgetManager.EXTRA_APPWIDGET_IDS is the key appWidgetIds, so this reads the ids
            // that onUpdate and onAppWidgetOptionsChanged put into the job.
            int[] widgetIds = extras == null || !extras.containsKey("appWidgetIds") ? null : extras.getIntArray("appWidgetIds");
            if(widgetIds == null || widgetIds.length <= 0) {
                return true;
            }

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            if(appWidgetManager == null) {
                return true;
            }

            // The screen size later caps the bitmap so it is never larger than the display.
            Point screenSize = QuatefenWidgetProvider.getDisplaySize(this);
            if(screenSize == null) {
                return true;
            }

            EventManager eventManager = EventManager.getInstance(EventManager.ManagerType.WIDGET);
            if(eventManager == null) {
                return true;
            }
            // Reset once, so every widget in this job draws from the same freshly reset event
            // state.
            eventManager.reset();

            // フォント設定リロード
            FontManager.getInstance().reload();

            // 処理実行
            for (int widgetId : widgetIds) {
                // ウィジェット設定マップ
                Map<String, String> settings = loadSettings(this, widgetId);

                // ウィジェットサイズ
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
                Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);

                DimensionConverter resolver = ThemeManager.getInstance().getLayout();
                // -1 marks an option the launcher did not supply.
                int maxWidthDp = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
                int maxHeightDp = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
                int minWidthDp = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
                int minHeightDp = options == null ? -1 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);

                // Portrait uses min width and max height. Landscape uses max width and min height,
                // copied into minWidthDp and maxHeightDp so the rest of the loop reads only those
                // two. Missing values fall back to the provider's minWidth and minHeight. For
                // example, landscape with max width 400 and min height 120 draws at 400×120 dp.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if(minWidthDp <= 0) {
                        minWidthDp = info == null ? -1 : info.minWidth;
                    }
                    if(maxHeightDp <= 0) {
                        maxHeightDp = info == null ? -1 : info.minHeight;
                    }
                } else {
                    if(maxWidthDp <= 0) {
                        maxWidthDp = info == null ? -1 : info.minWidth;
                    }
                    if(minHeightDp <= 0) {
                        minHeightDp = info == null ? -1 : info.minHeight;
                    }
                    minWidthDp = maxWidthDp;
                    maxHeightDp = minHeightDp;
                }
                // The widget is skipped, keeping its previous image, when either size is still
                // unknown after the fallbacks.
                if(minWidthDp <= 0 || maxHeightDp <= 0) {
                    continue;
                }
                int width = Math.round(resolver.dpToPx(minWidthDp));
                int height = Math.round(resolver.dpToPx(maxHeightDp));

                // ウィジェットのサイズを画面のサイズに応じてスケーリングする
                float scaleX = (screenSize.x * 1.0f) / width;
                float scaleY = (screenSize.y * 1.0f) / height;
                // The scale only ever shrinks the widget, never enlarges it. Example: a 1080×1920
                // screen and a 1200×600 px widget give scaleX 0.9 and scaleY 3.2, so the scale is
                // 0.9 and the bitmap is 1080×540.
                float scale = Math.min(scaleX, scaleY);
                if(scale < 1.0f) {
                    width = Math.round(width * scale);
                    height = Math.round(height * scale);
                }
                if (BuildConfigReader.debug) {
                    Log.d("agenda_w", "width:" + width + " height:" + height + " scaleX:" + scaleX + " scaleY:" + scaleY);
                }

                final RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_calendar);

                // ビットマップ作成
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Clears the bitmap to transparent, so the corners outside the rounded frame stay
                // see-through.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                // 表示月、表示色セット、テーマの解決
                Calendar date = Calendar.getInstance();
                // The date is pinned to the 1st, so the month shown is the current month plus the
                // setting's offset. Any other display_month value keeps the current month.
                date.set(Calendar.DAY_OF_MONTH, 1);
                if(settings.containsKey("display_month")) {
                    switch (DisplayMonth.valueOfSelf(settings.get("display_month"))) {
                        case ONE_MONTHS_LATER:
                            // 1ヶ月後
                            date.add(Calendar.MONTH, 1);
                            break;
                        case TWO_MONTHS_LATER:
                            // 2ヶ月後
                            date.add(Calendar.MONTH, 2);
                            break;
                        default:
                            // 非対応
                            break;
                    }
                }
                // When a setting is absent, null is passed on to applySettings.
                String colorSet = null;
                if(settings.containsKey("display_colorset")) {
                    colorSet = settings.get("display_colorset");
                }
                String font = null;
                if(settings.containsKey("display_font")) {
                    font = settings.get("display_font");
                }

                // レイアウトの解決
                int padding = (int) resolver.dpToPx(3.0f);
                // The padding is 3 dp on each side, and the calendar gets the bitmap size minus
                // twice the padding.
                int mainWidth = width - padding * 2;
                int mainHeight = height - padding * 2;
                // Reads the saved start_day_of_week, which defaults to the locale's week start. A
                // value that maps to no WeekDay falls back to Sunday.
                WeekDay startDayOfWeek = WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(this).value()));
                if(startDayOfWeek == null) {
                    // 日曜日をデフォルトにする
                    startDayOfWeek = WeekDay.SUNDAY;
                }

                final CalendarItem calendar = new MonthItem(date);

                // レイアウト設定
                MonthLayout layout = new MonthLayout();
                layout.singleRow = true;
                layout.setUniformInsets(padding, padding);
                applySettings(this, layout, mainWidth, mainHeight, colorSet, font);
                layout.setMonthWithWeekStart(calendar.getYear(), calendar.getMonth(), startDayOfWeek);
                // Including the schedule turns on marks, highlight and ranges and does not enlarge
                // the selected day. Excluding it does the reverse. Any other value keeps the
                // layout defaults.
                if(settings.containsKey("display_mode")) {
                    switch (ScheduleDisplay.valueOfSelf(settings.get("display_mode"))) {
                        case INCLUDE_SCHEDULE:
                            //イベント表示する場合
                            layout.enableMarks = true;
                            layout.enableHighlight = true;
                            layout.enableRange = true;
                            layout.enlargeSelected = false;
                            break;
                        case EXCLUDE_SCHEDULE:
                            //イベント表示しない場合
                            layout.enableMarks = false;
                            layout.enableHighlight = false;
                            layout.enableRange = false;
                            layout.enlargeSelected = true;
                            break;
                        default:
                            // 非対応
                            break;
                    }
                }
                if(settings.containsKey("display_alpha")) {
                    try {
                        // セットされる値が0～100の前提で0-255に置き換え
                        int alpha = Math.round(Integer.valueOf(settings.get("display_alpha")) * 255.0f / 100);
                        layout.dayAlpha = alpha;
                        // 0の時は0のまま、0以外の時は0.5倍+32で最大255まで
                        layout.maxAlpha = alpha <= 0 ? 0 : Math.min(255 - (255 - alpha) / 2 + 32, 255);
                    } catch (NumberFormatException e) {
                        // 不正な値は無視する
                    }
                }

                // ビットマップへの描画
                final MonthViewRenderer renderer = new MonthViewRenderer(this, calendar, eventManager.getQueryEngine());
                try {
                    // イベント取得
                    renderer.expandEventCache(layout, false);

                    renderer.drawBadge(canvas, layout);
                    renderer.drawIcon(canvas, layout);
                    drawBackgroundImage(canvas, layout);
                    renderer.drawBody(canvas, layout);
                } catch (InterruptedException e) {
                    // 割り込みは無視する
                }

                // 外枠をヘッダ背景色で塗る
                canvas.save();
                try {
                    // The DIFFERENCE clip limits painting to the padding ring, so the rounded rect
                    // that covers the whole bitmap colors only the border.
                    canvas.clipRect(
                            padding, padding,
                            width - padding, height - padding,
                            Region.Op.DIFFERENCE);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    // The border uses the header background color with the layout's default alpha
                    // applied.
                    paint.setColor(layout.applyDefaultAlpha(layout.colorScheme.calendar_header_back_color));
                    canvas.drawRoundRect(new RectF(0, 0, --width, --height), padding, padding, paint);
                } finally {
                    canvas.restore();
                }

                // ハイライト描画
                // Drawn after the frame so the highlight lies above it.
                renderer.drawHighlight(canvas, layout);

                // 結合
                views.setImageViewBitmap(R.id.image, bitmap);

                // 表示画像の押下処理
                views.setOnClickPendingIntent(R.id.image, QuatefenWidgetProvider.createActivityPendingIntent(this, widgetId));
                // ヘッダスタイル適用
                applyHeaderStyle(views, widgetId, layout.colorScheme);
                // 設定ボタンの押下処理
                views.setOnClickPendingIntent(R.id.setting, createConfigIntent(this, widgetId));

                // 表示更新
                appWidgetManager.updateAppWidget(widgetId, views);
            }
            return true;
        }

        private void drawBackgroundImage(Canvas canvas, MonthLayout layout) {
            // Uses the theme's getYLong image. A layout wider than tall switches to getXLong when
            // it exists. With no image layer, nothing is drawn.
            ThemeController themeController = getCurrentTheme();
            XYTileSet descriptor = themeController.getDefaultColors();
            ImageLayer imageLayer = descriptor == null ? null : descriptor.getYLong();
            if(layout.viewWidth > layout.viewHeight && descriptor != null && descriptor.getXLong() != null) {
                imageLayer = descriptor.getXLong();
            }
            ImageSource2 source = imageLayer == null ? null : ImageSource2.ofFile(imageLayer.getFile(), layout.viewWidth, layout.viewHeight);
            if(source != null) {
                Bitmap bitmap = null;
                try {
                    // The bitmap comes from BitmapCache in RGB_565 and is recycled in the finally
                    // block after drawing.
                    bitmap = BitmapCache.getInstance().getScaledBitmapFor(source, 1.0f, Bitmap.Config.RGB_565);
                    if(bitmap != null && !bitmap.isRecycled()) {
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
                        Matrix matrix = new Matrix();

                        // The image is drawn with dayAlpha, so the display_alpha setting fades it
                        // too.
                        paint.setAlpha(layout.dayAlpha);
                        matrix.reset();

                        float boxW = layout.getCellWidthInner() * layout.columnCount;
                        float boxH = layout.getCellHeightInner() * layout.rowCount;
                        // Using the larger ratio makes the image cover the whole grid. Example: a
                        // 700×500 box and a 1000×1000 bitmap give scale 0.7, an image of 700×700,
                        // and the overflow is cut off by the clip.
                        float scale = Math.max(boxW / bitmap.getWidth(), boxH / bitmap.getHeight());
                        // イメージの拡大縮小
                        int sw = Math.round(bitmap.getWidth() * scale);
                        int sh = Math.round(bitmap.getHeight() * scale);
                        matrix.postScale(scale, scale);

                        // The default offset is the grid's top-left. The alignment flags below
                        // replace it, except when isNoAlign is set.
                        int offsetX = Math.round(layout.offsetX(0.0f));
                        int offsetY = Math.round(layout.getCellY(new CalendarLayout(0, 0)));
                        // isCenterAligned is checked in both chains, so a centered image is
                        // centered on both axes unless a start, right, top or bottom flag comes
                        // first. Right alignment takes boxW − sw, so with boxW 700 and sw 700 it
                        // gives 0.
                        if(!imageLayer.isNoAlign()) {
                            // イメージの基準点
                            if(imageLayer.isStartAligned()) {
                                // 左寄せ
                                offsetX = Math.round(layout.offsetX(0.0f));
                            }
                            else if(imageLayer.isRightAligned()) {
                                // 右寄せ
                                offsetX = Math.round(boxW - sw);
                            }
                            else if(imageLayer.isCenterAligned()) {
                                // 中央
                                offsetX = Math.round((boxW - sw) / 2);
                            }
                            if(imageLayer.isTopAligned()) {
                                // 上寄せ
                                offsetY = Math.round(layout.getCellY(new CalendarLayout(0, 0)));
                            }
                            else if(imageLayer.isBottomAligned()) {
                                // 下寄せ
                                offsetY = Math.round(boxH - sh);
                            }
                            else if(imageLayer.isCenterAligned()) {
                                // 中央
                                offsetY = Math.round(layout.getCellY(new CalendarLayout(0, 0)) + (boxH - sh) / 2);
                            }
                        }
                        canvas.save();
                        try {
                            // Clips to the inner cell grid, so neither the cover overflow nor the
                            // image reaches the header or the padding.
                            canvas.clipRect(
                                    layout.offsetX(0.0f),
                                    layout.getCellY(new CalendarLayout(0, 0)),
                                    layout.offsetX(0.0f) + Math.round(layout.getCellWidthInner() * layout.columnCount),
                                    layout.getCellY(new CalendarLayout(0, 0)) + Math.round(layout.getCellHeightInner() * layout.rowCount)
                                    );
                            // The translate is applied after the scale, so the offsets are in
                            // canvas pixels and are not scaled.
                            matrix.postTranslate(offsetX, offsetY);
                            canvas.drawBitmap(bitmap, matrix, paint);
                        } finally {
                            canvas.restore();
                        }
                    }
                } finally {
                    if(bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
    }

    protected static PendingIntent createConfigIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, WidgetCalendarConfigActivity.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Using widgetId as the request code gives each widget its own PendingIntent, so one
        // widget's config intent never replaces another's widget id extra.
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(
            Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A size change re-renders only the widget whose options changed.
        JobCompat.newBuilder(context, MyService.class, AppPermissionsAndIds.IntentAction.WIDGET_CALENDAR_UPDATE.id)
                .putIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId})
                .scheduleImmediately(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Schedules a render of all the given ids and then sends the widget_add analytics.
        // Analytics errors are only printed.
        JobCompat.newBuilder(context, MyService.class, AppPermissionsAndIds.IntentAction.WIDGET_CALENDAR_UPDATE.id)
                .putIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                .scheduleImmediately(context);

        {
            try {
                FlurryTracker.getInstance().sendEventWithKeyValues("widget_add", new String[][]{{"widgetType", DisplayMode.CALENDAR.value()}});
                AnalyticsHelper.getInstance().sendEvent(QuatefenWidgetCalendarProvider.class.getName(), "widget", "widget_add", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
