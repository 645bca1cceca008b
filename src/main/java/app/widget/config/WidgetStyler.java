/*
 * Base job service for drawing widgets. Its static applySettings configures a MonthLayout from a
 * per-widget color set and font, the enabled special calendars, the user's calendar preferences
 * and the theme's alpha. loadSettings reads a widget's stored settings into a map.
 * applyHeaderStyle paints the settings header of a RemoteViews with theme colors. The name and
 * delay given to the constructor go to LooperJobService.
 */
package app.widget.config;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.open.define.CalendarId;

import app.astro.CalendarColors;
import app.calendar.view.MonthLayout;
import app.calendar.view2.DayColorResolver;
import app.dao.provider.DaoManager;
import app.job.LooperJobService;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import app.theme.CalendarColorSet;
import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.FontInfo;
import app.theme.FontManager;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.LocaleUtils;
import db.WeekDay;
import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;
import types.VisibilityMode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class WidgetStyler extends LooperJobService {
    public static void applySettings(Context context, MonthLayout view, int monthIndex, int maxCount, String colorSet, String font) {
        ThemeController controller = ThemeManager.getInstance().getController();
        CalendarColorSet theme = controller.getTheme();
        // An empty or unknown color-set key keeps the controller's current theme; the font below
        // follows the same rule.
        if (!TextUtils.isEmpty(colorSet)) {
            ColorSetEntry colorSetEntry = ColorSetRegistry.getInstance().findById(colorSet);
            if (colorSetEntry != null) {
                theme = colorSetEntry.loadTheme(context);
            }
        }
        FontInfo fontInfo = controller.getFontSet();
        if (!TextUtils.isEmpty(font)) {
            FontInfo fontEntry = FontManager.getInstance().findByKey(font);
            if (fontEntry != null) {
                fontInfo = fontEntry;
            }
        }

        view.initWithTheme(context, new DayColorResolver(controller, theme), theme,
                fontInfo, monthIndex, maxCount, 0, -1, -1, null, 0);
        // Replaces the resolver passed to initWithTheme with one built on view.colorScheme as set
        // by that call. The same instance is assigned to both dateRange and dayStyler.
        view.dateRange = view.dayStyler = new DayColorResolver(controller, view.colorScheme);

        // Event display
        Map<CalendarFilter, Set<CalendarInfo>> events = EventManager.getInstance(EventManager.ManagerType.WIDGET).getEvents(context);
        // With no event map, all five extra-calendar overlays are turned off.
        if (events == null) {
            view.displayRokuyo = false;
            view.displayOldCal = false;
            view.displayIslamicCal = false;
            view.displayWeekNumber = false;
            view.displayMoonAge = false;
        } else {
            Set<CalendarInfo> calendarInfos = events.get(CalendarId.rokuyoCalendarId.toKeyPair());
            // Each overlay is on only when its calendar has at least one entry and, for the first
            // three, the locale check passes.
            view.displayRokuyo = calendarInfos != null && calendarInfos.size() > 0 && LocaleUtils.isJapaneseOrKoreanLocale();
            calendarInfos = events.get(CalendarId.oldCalendarId.toKeyPair());
            view.displayOldCal = calendarInfos != null && calendarInfos.size() > 0 && LocaleUtils.isCjkOrEnglishLocale();
            calendarInfos = events.get(CalendarId.islamicCalendarId.toKeyPair());
            view.displayIslamicCal = calendarInfos != null && calendarInfos.size() > 0 && LocaleUtils.isWideLocale(context);
            calendarInfos = events.get(CalendarId.weekNumCalendarId.toKeyPair());
            view.displayWeekNumber = calendarInfos != null && calendarInfos.size() > 0;
            calendarInfos = events.get(CalendarId.moonAgeCalendarId.toKeyPair());
            view.displayMoonAge = calendarInfos != null && calendarInfos.size() > 0;
        }

        // Calendar settings
        view.enableMarks = GeneralPreferences.getInstance().getBooleanDefault("show_event_detail_on_calendar", false);
        WeekDay weekStart = WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault(
                "start_day_of_week", LocaleUtils.getWeekStart(context).value()));
        // Calendar.SUNDAY is 1, so a WeekDay value of 0 gives Calendar.SUNDAY and 1 gives
        // Calendar.MONDAY. A stored value that maps to no WeekDay uses SUNDAY.
        view.firstDayOfWeek = Calendar.SUNDAY + (weekStart == null ? WeekDay.SUNDAY : weekStart).value();
        view.selectMode = GeneralPreferences.getInstance().getIntDefault(
                "display_setting_event_count_view_mode", 0);
        view.rangeState = GeneralPreferences.getInstance().getIntDefault(
                "display_setting_event_count_view_type", 1);
        view.hoverIndex = GeneralPreferences.getInstance().getIntDefault(
                "display_setting_event_color_type", 0);
        view.scaleMode = GeneralPreferences.getInstance().getIntDefault(
                "display_setting_calendar_cell_height", 0);
        // showWeekNumbers is left untouched unless the preference exists; when it exists, the
        // stored flag is inverted.
        if (GeneralPreferences.getInstance().containsDefault("display_setting_calendar_out_of_month")) {
            view.showWeekNumbers = !GeneralPreferences.getInstance().getBooleanDefault(
                    "display_setting_calendar_out_of_month", true);
        }
        view.enlargeSelected = !view.enableMarks;
        VisibilityMode visibilityMode = VisibilityMode.valueOfSelf(GeneralPreferences.getInstance().getIntDefault("display_setting_calendar_attach_icon",
                -1));
        // A missing or unknown stored mode (the default of -1 included) is treated as AUTO, which
        // follows enableMarks.
        switch (visibilityMode == null ? VisibilityMode.AUTO : visibilityMode) {
            case AUTO:
                view.enableHighlight = view.enableMarks;
                break;
            case SHOW:
                view.enableHighlight = true;
                break;
            case HIDE:
                view.enableHighlight = false;
                break;
        }
        view.enableRange = view.enableMarks;
        // Alpha settings from the theme
        Integer defaultId = controller.getDefaultId();
        if (defaultId != null) {
            view.dayAlpha = defaultId;
            // Integer division applies here. For example, 100 gives min(255 - 77 + 32, 255) = 210.
            // Zero or a negative id gives 0.
            view.maxAlpha = defaultId > 0 ? Math.min(255 - (255 - defaultId) / 2 + 32, 255) : 0;
            view.overrideAlpha = defaultId;
        }
    }

    /**
     * Same query as WidgetSettingsFragment.loadWidgetSettings, but returns an empty map before
     * querying when the provider builds no uri.
     */
    protected Map<String, String> loadSettings(Context context, int widgetId) {
        Map<String, String> settings = new HashMap<String, String>();
        Uri settingsUri = QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.SettingsAction.READ, widgetId, null);
        if (settingsUri == null) return settings;

        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        Cursor cursor = null;
        try {
            InternalContract.WidgetSetting row = new InternalContract.WidgetSetting();
            cursor = context.getContentResolver().query(
                    settingsUri, dao.buildProjection(),
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                WidgetSettingDao.ROW_HANDLER.readRow(cursor, row);
                settings.put(row.layoutName, row.settingValue);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return settings;
    }

    protected void applyHeaderStyle(RemoteViews remote, int appWidgetId, CalendarColorSet calendarColorSet) {
        // A null color set falls back to the default theme. button_back_color, when set, replaces
        // back_color as the header fill.
        if (calendarColorSet == null) calendarColorSet = ThemeManager.getInstance().getDefaultTheme();
        Integer color = calendarColorSet.back_color;
        Integer buttonColor = calendarColorSet.button_back_color;
        if (buttonColor != null) {
            color = buttonColor;
        }
        // A 10x10 RGB_565 bitmap filled with one color serves as the header background image.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        remote.setImageViewBitmap(R.id.setting_background, bitmap);

        remote.setImageViewResource(R.id.setting_icon, R.drawable.ic_toolbar_settings);
        // ORing in 0xFF000000 makes the title color fully opaque before withAlpha applies alpha
        // 160.
        remote.setInt(R.id.setting_icon, "setColorFilter", CalendarColors.withAlpha((0xFF000000 | calendarColorSet.title_color), 160));
    }

    protected WidgetStyler(String name, int delayMillis) {
        super(name, delayMillis);
    }

    protected ThemeController getCurrentTheme() {
        return ThemeManager.getInstance().getController();
    }
}
