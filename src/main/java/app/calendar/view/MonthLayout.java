/*
 * Holds the geometry, paints and display options for drawing one month as a grid of 7 columns by 6
 * rows, and maps between grid cells, Julian days and pixel positions. One of the init methods
 * feeds initLayout, which sizes cells from the view dimensions and derives padding, paint sizes,
 * line width and how many event lines fit per cell; option fields such as singleRow, hasSpacing,
 * useInnerPadding and enlargeSelected must be set before it runs. setMonth or
 * setMonthWithWeekStart then fixes firstJulianDay, after which julianAt, findCell and the getCell
 * methods turn cells into days and rectangles. A name-to-slot registry backed by dayFlags hands
 * out up to 100 indexes.
 */
package app.calendar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.DimensionConverter;
import app.calendar.view2.DayColorResolver;
import app.calendar.view2.DayEvents;
import app.effect.PaintFactory;
import app.theme.CalendarColorSet;
import app.theme.FontInfo;
import app.theme.ThemeManager;
import app.util.LocaleUtils;
import app.util.TzDateTime;
import db.ImageDisplayMode;
import db.MonthHeaderPosition;
import db.TitleDisplayMode;
import db.WeekDay;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MonthLayout {
    /**
     * Copied into highlightAlpha by the constructor, so a change affects only instances created
     * afterwards.
     */
    public static int defaultHighlightAlpha = 192;
    /**
     * Copied into dayAlpha by the constructor.
     */
    public static int fullTextAlpha = 255;
    public int weekOffset;
    public boolean isJapanese;
    public boolean isChinese;
    public boolean isKorean;
    /**
     * Stroke width for strokePaint in pixels: bottomMarginScale converted from dp when
     * useInnerPadding is on, otherwise zero.
     */
    public float strokeWidth;
    /**
     * Inset in pixels on each side of a cell; the inner width and height subtract it twice. The
     * lineWidth step of initLayout reads the value it holds before initLayout recomputes it
     * further down.
     */
    public float edgePadding;
    public float extraPadding;
    public Paint titlePaint;
    public Paint headerPaint;
    public Paint lunarPaint;
    public Paint weekendPaint;
    public boolean showWeekNumbers;
    public Paint secondaryPaint;
    public boolean hasWeekBar;
    public Paint weekdayPaint;
    public DimensionConverter metrics;
    public Paint backgroundPaint;
    public CalendarColorSet colorScheme;
    public Paint bordersPaint;
    public CalendarColors dateRange;
    public Paint cellPaint;
    public DayColorResolver dayStyler;
    public Paint numberPaint;
    public FontInfo labelFormat;
    /**
     * 0.786 of circleRadius; the day number paint is sized at 0.91 of it.
     */
    public float cellShapeSize;
    public Map<Integer, DayEvents> dayMarkers;
    /**
     * The smaller of 14 dp and half a column width.
     */
    public float circleRadius;
    /** Background image of the main calendar, or null. */
    public String backgroundImage;
    /**
     * Reference size derived from the cell size in initLayout; titlePaint is fitted to it and
     * scaleRatio compares it with 23 dp.
     */
    public float lineWidth;
    /**
     * Julian day of the top-left grid cell; null until setMonth runs, and julianAt returns null
     * while it is.
     */
    public Integer firstJulianDay;
    public Paint rangePaint;
    /**
     * Compared with firstJulianDay by isTodaySelected.
     */
    public Integer selectedJulianDay;
    public Paint todayPaint;
    public int year;
    /**
     * Zero-based, as in Calendar.MONTH.
     */
    public int month;
    /**
     * Height above the rows; set to half the smaller cell dimension only while it is zero, so
     * later initLayout calls keep the first value.
     */
    private float baseSpacing;
    public boolean hasSpacing;
    private float topPadding;
    public Paint strokePaint;
    public float bottomPadding;
    public int borderTop;
    public Float strokeOverride;
    /**
     * Vertical pitch of one row in pixels; getCellY multiplies it by the row.
     */
    public float cellHeight;
    public boolean hasFooter;
    public Integer alphaOverride;
    public float cellWidth;
    public Boolean clickable;
    /**
     * Horizontal pitch of one column: the available width divided by 7.
     */
    public float columnWidth;
    public Float textSizeOverride;
    public float cellInnerHeight;
    public Float fontScale;
    public int rowCount;
    public int columnCount;
    /** Cover image of the main calendar, or null. */
    public String coverImage;
    public int extraRows;
    /** Time zone of the main calendar. */
    public String timeZone;
    public int viewWidth;
    /**
     * "right" forces right-to-left in isRightToLeft; null leaves the decision to the locale.
     */
    public String alignment;
    public int viewHeight;
    /** Image of the main calendar's icon, or null. */
    public String iconImage;
    /** Month header position that the main calendar's style names, or null. */
    public String monthHeaderPosition;
    public int gridWidth;
    public String fontName;
    public int gridHeight;
    public float marginTop = 0.0F;
    public float marginBottom = 0.0F;
    public float insetLeft = 0.0F;
    public float marginRight = 0.0F;
    public float paddingTop = 0.0F;
    public float paddingBottom = 0.0F;
    public float paddingLeft = 0.0F;
    public float paddingRight = 0.0F;
    public float offsetTop = 0.0F;
    public float offsetLeft = 0.0F;
    public boolean useDefaultSpacing = true;
    public boolean highlightWeekend = false;
    public boolean useInnerPadding = false;
    public boolean hasRegularFont = false;
    public boolean showOutline = false;
    public int alpha = 128;
    public boolean lunarVisible = false;
    public float bottomMarginScale = 1.2F;
    public float topMarginScale = 1.2F;
    public float extraSpacing = 5.0F;
    public int arcDegrees = 180;
    public boolean enlargeSelected = false;
    public boolean showLabels = false;
    public boolean usePaddingTop = true;
    public boolean useBaseSpacing = true;
    public boolean showToday = true;
    public boolean singleRow = false;
    public boolean showWeekdays = true;
    /**
     * How many event lines fit under the day number; initLayout recomputes it and the mark tests
     * compare event counts with it.
     */
    public int maxDaysPerCell = 2;
    /**
     * Day number size in dp, recomputed as 16.5 times scaleRatio.
     */
    public float dayTextSize = 16.0F;
    /**
     * Input label size in dp from which textSize is derived.
     */
    public float labelTextSize = 10.0F;
    public float lineSpacing = 1.7F;
    /**
     * Event line text size derived from labelTextSize, the density, scaleFloat and the fitting
     * step of initLayout.
     */
    public float textSize = 10.0F;
    public float lineSpacingAdjusted = 1.7F;
    public boolean cacheable = false;
    public boolean enableMarks = true;
    public boolean enableHighlight = true;
    public boolean enableRange = true;
    public boolean displayWeekNumber = false;
    public boolean displayRokuyo = false;
    public boolean displayOldCal = false;
    public boolean displayIslamicCal = false;
    public boolean displayMoonAge = false;
    /**
     * Together with rangeState, chooses which test applies in shouldShowMark and
     * shouldShowRangeMark.
     */
    public int selectMode = 0;
    public int rangeState = 0;
    public int hoverIndex = 0;
    /**
     * 1 stretches rows to 1.5 times and 2 to twice the square cell height.
     */
    public int scaleMode = 0;
    public boolean enableClick = true;
    protected boolean animating = false;
    public boolean locked = false;
    private final int minTextSize;
    /**
     * lineWidth divided by 23 dp after the enlargeSelected boost; scaleDefault holds the same
     * ratio before it.
     */
    public float scaleRatio;
    private float scaleDefault;
    /**
     * Day number top margin from the font, in pixels, or zero when the font gives none.
     */
    public float titleOffset;
    public float titleOffsetAlt;
    /**
     * Slot usage for the name registry: true marks a taken index.
     */
    public boolean[] dayFlags;
    /**
     * Names mapped to slot indexes; entries are added only through putNameIndex.
     */
    public HashMap<String, Integer> nameToIndex;
    /** First day of the week in Calendar.DAY_OF_WEEK numbering (1 = Sunday); the grid starts on it. */
    public int firstDayOfWeek;
    /** Julian day offset such that (day - weekdayOffset) % 7 is the weekday of day (0 = Sunday). */
    public int weekdayOffset;
    public int maxAlpha;
    /**
     * When set, replaces textAlpha in applyOverrideAlpha.
     */
    public Integer overrideAlpha;
    public int textAlpha;
    public int highlightAlpha;
    public int defaultColor;
    public int dayAlpha;
    public Paint yearPaint;
    public Paint monthPaint;
    public Paint subtitlePaint;
    public Paint headerTextPaint;
    /**
     * Font scale from initLayout, 1 when none is given; it multiplies lineWidth and the label
     * sizes.
     */
    public float scaleFloat;
    public MonthHeaderPosition markerStyle;
    public ImageDisplayMode decorStyle;
    public TitleDisplayMode displayStyle;
    /**
     * Set from an Arabic locale in initLayout; mirrors the columns in getCellX.
     */
    public boolean isRtl;
    /** Whether the day cells are drawn with round corners. */
    public boolean isRightAligned = false;
    /** Whether grid lines are drawn between the cells. */
    public boolean showGridLines = true;
    /** Whether rows outside the month are kept; when false, trailing rows of the next month are dropped. */
    public boolean selectable = true;
    /** Whether the day cells (numbers and events) are drawn at all. */
    public boolean showDays = true;
    /** Whether days without events are left undrawn unless selected. */
    public boolean skipEmptyDays = false;
    /** Whether event data that is being reloaded may still be shown. */
    public boolean loadOption = true;
    /** Text scale from the display settings, or null for the default. */
    public Float scaleFactor;
    /** Whether cells keep their own height instead of being square. */
    public boolean useMinimalLayout = false;
    /** Refill (diary sheet) name of the main calendar's style, or null. */
    public String refill;
    /** Drawable resource of the diary mark. */
    public int diaryMarkResource;

    /**
     * Sets the defaults that have no field initializer. Every paint stays null until initLayout
     * runs, so updateStrokePaint must not be called before it.
     */
    public MonthLayout() {
        minTextSize = 23;
        scaleRatio = 1.0F;
        scaleDefault = 1.0F;
        titleOffset = 0.0F;
        titleOffsetAlt = 0.0F;
        dayFlags = new boolean[100];
        nameToIndex = new HashMap<>();
        firstDayOfWeek = Calendar.SUNDAY;
        weekdayOffset = 0;
        maxAlpha = 255;
        overrideAlpha = null;
        textAlpha = 255;
        highlightAlpha = defaultHighlightAlpha;
        defaultColor = -1;
        dayAlpha = fullTextAlpha;
        yearPaint = null;
        monthPaint = null;
        subtitlePaint = null;
        headerTextPaint = null;
        scaleFloat = 1.0F;
        markerStyle = MonthHeaderPosition.DEFAULT;
        decorStyle = ImageDisplayMode.DEFAULT;
        displayStyle = TitleDisplayMode.DEFAULT;
        isRtl = false;
    }

    // The grid starts on the first day of the week on or before the 1st of the month.
    private Calendar getFirstCellCalendar(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // clear drops the current time, including milliseconds, which the six-argument set does
        // not reset, so the result is exactly midnight of the 1st.
        cal.clear();
        cal.set(year, month, 1, 0, 0, 0);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int targetDay = this.firstDayOfWeek;
        // The grid always moves backwards to the week start. With firstDayOfWeek 1 (Sunday) and
        // the 1st on a Wednesday (4), offset is -3, so three days back. With firstDayOfWeek 2 (Monday) and the
        // 1st on a Sunday (1), offset 1 becomes -6, so six days back. Zero keeps the 1st as the
        // first cell.
        int offset = targetDay - dow;
        if (offset < 0) {
            cal.add(Calendar.DATE, offset);
        }
        if (offset > 0) {
            offset -= 7;
            cal.add(Calendar.DATE, offset);
        }
        return cal;
    }

    /**
     * Takes colors, fonts and both typefaces from the ThemeManager singleton.
     */
    public void initWithDefaults(final Context context, final int viewWidth,
                                 final int viewHeight, final int reserved, final int widthInset,
                                 final int heightInset, final Float fontScale,
                                 final int style) {
        final CalendarColors colors = ThemeManager.getInstance().getPalette();
        final CalendarColorSet scheme = ThemeManager.getInstance().getTheme();
        final FontInfo fontInfo = ThemeManager.getInstance().getFontSet();
        final Typeface typeface = ThemeManager.getInstance().getTypeface();
        final Typeface altTypeface = ThemeManager.getInstance().getAltTypeface();
        this.initLayout(context, colors, scheme, fontInfo, typeface, altTypeface,
                viewWidth, viewHeight, reserved, widthInset, heightInset,
                fontScale, style);
    }

    /**
     * Typefaces come from fontInfo; a null fontInfo passes null typefaces, while initLayout still
     * falls back to a default FontInfo.
     */
    public void initWithTheme(final Context context, final CalendarColors colors,
                              final CalendarColorSet scheme, final FontInfo fontInfo, final int viewWidth,
                              final int viewHeight, final int reserved,
                              final int widthInset, final int heightInset,
                              final Float fontScale, int style) {
        final Typeface typeface = (fontInfo != null) ? fontInfo.getTextTypeface(context) : null;
        final Typeface altTypeface = (fontInfo != null) ? fontInfo.getNumberTypeface(context) : null;
        this.initLayout(context, colors, scheme, fontInfo, typeface, altTypeface, viewWidth,
                viewHeight, reserved, widthInset, heightInset, fontScale,
                style);
    }

    /**
     * Sizes everything from the view and the theme. It reads option fields as inputs, so
     * singleRow, hasSpacing, useInnerPadding, enlargeSelected, labelTextSize, lineSpacing and the
     * margin scales must be set first, and scheme must not be null. Insets of zero or less count
     * as none in the width and in the square-cell height.
     */
    public void initLayout(final Context context, final CalendarColors colors,
                           final CalendarColorSet scheme, final FontInfo fontInfo,
                           final Typeface typeface, final Typeface altTypeface,
                           final int viewWidth, final int viewHeight,
                           final int reserved, final int widthInset,
                           final int heightInset, final Float fontScale,
                           int style) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scaleMode = style;
        this.scaleFloat = (fontScale != null) ? fontScale : 1.0f;
        final FontInfo effectiveFont = (fontInfo != null) ? fontInfo : FontInfo
                .createDefault();
        this.isRtl = LocaleUtils.isArabic(context);
        scheme.initDayColorArrays(context);
        this.dateRange = colors;
        this.colorScheme = scheme;
        this.labelFormat = effectiveFont;
        this.metrics = ThemeManager.getInstance().getLayout();
        final float availableWidth = (widthInset > 0) ? (viewWidth - widthInset)
                : viewWidth;
        // A 700 px view with no inset gives columns of 100 px.
        this.columnWidth = availableWidth / 7f;
        // In single-row mode this height is provisional and is replaced below by the height left
        // after spacing, split over 6 rows.
        if (this.singleRow) {
            final float availableHeight = (heightInset > 0) ? (viewHeight - heightInset)
                    : viewHeight;
            this.cellHeight = availableHeight / 7f;
            this.cellWidth = this.cellHeight;
        } else {
            if (this.hasSpacing) {
                final float availableHeight = (heightInset > 0) ? (viewHeight - heightInset)
                        : viewHeight;
                this.cellHeight = availableHeight / 7f;
                this.cellWidth = this.cellHeight;
            } else {
                this.cellHeight = ((heightInset > 0)
                        ? (viewWidth - heightInset) : viewWidth) / 7f;
                this.cellWidth = this.cellHeight;
            }
            // Only the height stretches and cellWidth stays square: with 100 px cells, mode 1
            // gives rows of 150 and mode 2 rows of 200.
            if (this.scaleMode == 1) {
                this.cellHeight *= 1.5f;
            } else if (this.scaleMode == 2) {
                this.cellHeight *= 2.0f;
            }
        }
        // With 100 px cells: baseSpacing 50 while still unset, cellInnerHeight 68, topPadding 34
        // and bottomPadding 22.1.
        final float minCellDim = Math.min(this.columnWidth, this.cellWidth);
        this.gridWidth = viewWidth;
        this.gridHeight = viewHeight;
        this.columnCount = 7;
        this.rowCount = 6;
        if (this.baseSpacing == 0.0f) {
            this.baseSpacing = 0.5f * minCellDim;
        }
        this.cellInnerHeight = 0.68f * minCellDim;
        this.topPadding = 0.34f * minCellDim;
        this.bottomPadding = this.topPadding * 0.65f;
        // A 700 px tall view with spacing 50, padding 34 and no inset gives (700 - 50 - 34) / 6 ≈
        // 102.7 px rows. This branch honours useBaseSpacing and usePaddingTop through the getters,
        // while the hasSpacing branch uses the raw fields and subtracts heightInset as given.
        if (this.singleRow) {
            this.cellHeight = ((heightInset <= 0)
                    ? ((viewHeight - this.getBaseSpacing() - this.getTopPadding())
                    / this.rowCount)
                    : ((viewHeight - this.getBaseSpacing() - this.getTopPadding()
                    - heightInset) / this.rowCount));
        } else if (this.hasSpacing) {
            if (this.cellHeight != (viewHeight - heightInset - this.baseSpacing
                    - this.topPadding) / 6) {
                this.cellHeight = (viewHeight - heightInset - this.baseSpacing
                        - this.topPadding) / 6;
            }
        }
        this.isJapanese = LocaleUtils.isJapaneseLanguage(context);
        this.isChinese = LocaleUtils.isChinese(context);
        this.isKorean = LocaleUtils.isKorean(context);
        // getDayOfWeekIndex depends on this offset.
        this.weekdayOffset = this.computeWeekStart();
        final DimensionConverter layout = this.metrics;
        // Title and number paints use the number typeface; header and weekday paints use the text
        // typeface.
        this.titlePaint = PaintFactory.createTextPaint(
                layout.dpToPx(24.0f), effectiveFont, altTypeface);
        this.headerPaint = PaintFactory.createSizedTextPaint(
                layout.dpToPx(16.0f), effectiveFont, typeface);
        this.weekdayPaint = PaintFactory.createSizedTextPaint(
                layout.dpToPx(8.0f), effectiveFont, typeface);
        if (this.isRtl) {
            this.weekdayPaint.setTextAlign(Paint.Align.RIGHT);
        }
        this.backgroundPaint = new Paint();
        this.bordersPaint = new Paint();
        this.cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        this.numberPaint = PaintFactory.createAlignedTextPaint(
                layout.dpToPx(9.0f), Paint.Align.CENTER, effectiveFont,
                altTypeface);
        this.lunarPaint = PaintFactory.createSizedAlignedTextPaint(
                layout.dpToPx(9.0f), Paint.Align.RIGHT, effectiveFont, typeface);
        this.weekendPaint = PaintFactory.createAlignedTextPaint(
                layout.dpToPx(9.0f), Paint.Align.RIGHT, effectiveFont,
                altTypeface);
        this.secondaryPaint = PaintFactory.createSizedAlignedTextPaint(
                layout.dpToPx(9.0f), Paint.Align.RIGHT, effectiveFont, typeface);
        // Single-row mode switches off lunar text and labels whatever they were set to before.
        if (this.singleRow) {
            this.lunarVisible = false;
            this.showLabels = false;
        }
        this.monthPaint = PaintFactory.createAntiAliasPaint(true);
        this.yearPaint = PaintFactory.createStrokePaint(
                layout.dpToPx(1.0f), true);
        this.yearPaint.setSubpixelText(true);
        this.headerTextPaint = PaintFactory.createAntiAliasPaint(true);
        this.subtitlePaint = PaintFactory.createStrokePaint(
                layout.dpToPx(1.0f), true);
        this.subtitlePaint.setSubpixelText(true);
        this.rangePaint = PaintFactory.createStrokePaint(1.0f, false);
        this.todayPaint = PaintFactory.createDefaultStrokePaint(2.0f);
        // If 14 dp is 28 px and columns are 100 px wide, the radius is 28, the cell shape 22.0 and
        // the number text about 20.0 px.
        this.circleRadius = Math.min(this.metrics.dpToPx(14.0f),
                this.columnWidth / 2.0f);
        this.cellShapeSize = this.circleRadius * 0.786f;
        this.numberPaint = PaintFactory.createTextPaint(
                this.cellShapeSize * 0.91f, effectiveFont, altTypeface);
        this.numberPaint.setTextAlign(Paint.Align.CENTER);
        this.strokePaint = PaintFactory.createDefaultStrokePaint(1.0f);
        if (effectiveFont != null) {
            if (effectiveFont.dayNumberTopMargin != null) {
                this.titleOffset = this.metrics
                        .dpToPx(effectiveFont.dayNumberTopMargin);
            }
            if (effectiveFont.markTextTopMargin != null) {
                this.titleOffsetAlt = this.metrics
                        .dpToPx(effectiveFont.markTextTopMargin);
            }
        }
        // lineWidth picks among three sizes. With 23 dp = 46 px, a 100 px cell gives 100 / 2.4 ≈
        // 41.7, which is below 46. A 200 px cell gives 200 / 3.2 = 62.5, above 46, and counts as a
        // large cell. A 130 px cell falls between (54.2 and 40.6) and gets 46.
        final float threshold = this.metrics.dpToPx(23.0f);
        boolean largeCell = false;
        if (minCellDim / 2.4f < threshold) {
            this.lineWidth = minCellDim / 2.4f;
        } else if (minCellDim / 3.2f > threshold) {
            this.lineWidth = minCellDim / 3.2f;
            largeCell = true;
        } else {
            this.lineWidth = threshold;
        }
        this.lineWidth = Math.min(this.lineWidth, this.columnWidth);
        // Inner padding shrinks it by the share the edge padding takes; then the 0.9 factor and
        // the font scale apply, so 41.7 becomes 37.5 at scale 1.
        this.lineWidth = this.lineWidth * (this.useInnerPadding ? ((minCellDim - this.edgePadding)
                / minCellDim) : 1.0f) * 0.9f * this.scaleFloat;
        // scaleDefault keeps the ratio before the boost and scaleRatio the one after: 37.5 / 46 ≈
        // 0.82, or about 1.06 once enlargeSelected raises lineWidth to 48.75.
        this.scaleDefault = this.lineWidth / threshold;
        if (this.enlargeSelected) {
            this.lineWidth *= 1.3f;
        }
        this.scaleRatio = this.lineWidth / threshold;
        this.fitTextSizeDefault(this.titlePaint, this.lineWidth);
        this.dayTextSize = this.scaleRatio * 16.5f;
        // Large cells get label text and line spacing four thirds bigger, so 10 becomes 13.3 and
        // 1.7 becomes 2.27.
        if (largeCell) {
            this.textSize = this.labelTextSize * 1.3333334f;
            this.lineSpacingAdjusted = this.lineSpacing * 1.3333334f;
        } else {
            this.textSize = this.labelTextSize;
            this.lineSpacingAdjusted = this.lineSpacing;
        }
        this.textSize *= this.metrics.getDensity() * this.scaleFloat;
        this.lineSpacingAdjusted *= this.metrics.getDensity() * this.scaleFloat;
        // Decides how many event lines fit under the day number. The fractional part of the free
        // height over the line height chooses the rounding; the test uses minCellDim, while the
        // count uses cellHeight. At 3.6 lines the fraction 0.6 is above 0.4, so 4 lines are
        // allowed and text and spacing shrink by 3.6 / 4 × 0.92 ≈ 0.83. At 3.3 lines, 3 lines stay
        // at full size.
        if ((minCellDim - this.metrics.dpToPx(this.dayTextSize))
                / this.metrics
                .dpToPx(this.textSize + this.lineSpacingAdjusted) % 1.0f > 0.4) {
            this.maxDaysPerCell = 1 + (int) ((this.cellHeight
                    - this.metrics.dpToPx(this.dayTextSize)) / this.metrics
                    .dpToPx(this.textSize + this.lineSpacingAdjusted));
            final float ratio = ((this.cellHeight
                    - this.metrics.dpToPx(this.dayTextSize)) / this.metrics
                    .dpToPx(this.textSize + this.lineSpacingAdjusted))
                    / this.maxDaysPerCell;
            this.textSize *= ratio * 0.92f;
            this.lineSpacingAdjusted *= ratio * 0.92f;
        } else {
            this.maxDaysPerCell = (int) ((this.cellHeight
                    - this.metrics.dpToPx(this.dayTextSize)) / this.metrics
                    .dpToPx(this.textSize + this.lineSpacingAdjusted));
        }
        this.weekdayPaint.setTextSize(this.metrics.dpToPx(this.textSize));
        // Inner padding converts topMarginScale, extraSpacing and bottomMarginScale from dp. Views
        // under 300 px in both directions cap the edge padding at 1 px unless hasRegularFont is
        // set.
        if (this.useInnerPadding) {
            this.edgePadding = this.metrics.dpToPx(this.topMarginScale);
            this.extraPadding = this.metrics.dpToPx(this.extraSpacing);
            this.strokeWidth = this.metrics.dpToPx(this.bottomMarginScale);
            if (viewWidth < 300 && viewHeight < 300 && !this.hasRegularFont
                    && this.edgePadding > 1.0f) {
                this.edgePadding = 1.0f;
            }
            this.useDefaultSpacing = false;
        } else {
            // Without inner padding all three paddings are zero and the options that depend on
            // them are switched off.
            this.hasRegularFont = false;
            this.highlightWeekend = false;
            this.edgePadding = 0.0f;
            this.extraPadding = 0.0f;
            this.strokeWidth = 0.0f;
            this.useDefaultSpacing = true;
        }
    }

    /**
     * Reads firstDayOfWeek to place the grid start; year and month are stored as given, the month
     * zero-based.
     */
    public void setMonth(int year, int month) {
        final Calendar first = this.getFirstCellCalendar(year, month);
        this.firstJulianDay = DateTimeUtil.getJulianDayOfCalendar(first);
        this.year = year;
        this.month = month;
    }

    /**
     * firstDayOfWeek must be set before setMonth, which reads it. A null week start falls back to
     * Sunday.
     */
    public void setMonthWithWeekStart(int year, int month, WeekDay weekStart) {
        final WeekDay effectiveStart = (weekStart != null) ? weekStart
                : WeekDay.SUNDAY;
        this.firstDayOfWeek = 1 + effectiveStart.value();
        this.setMonth(year, month);
    }

    /**
     * True for a cell whose date falls in the displayed month; false before setMonth, when
     * julianAt gives null.
     */
    public boolean isSelectedCell(int col, int row) {
        final Integer julian = julianAt(col, row);
        final TzDateTime date = julian != null
                ? new TzDateTime(julian) : null;
        return date != null && isSelectedDate(date);
    }

    /**
     * An explicit alignment wins over the locale: "right" gives true, and any other value gives
     * false even for an Arabic locale.
     */
    public boolean isRightToLeft() {
        if (alignment == null) {
            return isRtl ? true : false;
        }
        if (alignment.equals("right")) {
            return true;
        }
        return false;
    }

    /**
     * Overflow mark outside range mode needs all of rangeState 0, marks enabled, selectMode 0 and
     * more events than maxDaysPerCell. With 3 lines, 4 events show the mark and 3 do not; null or
     * zero counts never do.
     */
    public boolean shouldShowMark(Integer count) {
        return rangeState == 0 && enableMarks
                && (count != null && count != 0)
                && selectMode == 0 && count > maxDaysPerCell;
    }

    /**
     * In range mode (rangeState 1), selectMode 1 marks any nonzero count, while selectMode 0 marks
     * only counts above maxDaysPerCell.
     */
    public boolean shouldShowRangeMark(Integer count) {
        return rangeState == 1 && enableMarks && count != null
                && count != 0
                && (selectMode == 1 || (selectMode == 0 && count > maxDaysPerCell));
    }

    /**
     * Needs the paints from initLayout. The alpha is set after the color because setColor replaces
     * the alpha too.
     */
    public void updateStrokePaint() {
        strokePaint.setColor(titlePaint.getColor());
        strokePaint.setAlpha(alpha);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Looking up a known name also marks its slot taken when the index lies inside dayFlags; an
     * index of 100 or more is returned without marking. Unknown names give null.
     */
    public Integer findNamedIndex(String name) {
        if (nameToIndex.containsKey(name)) {
            final Integer idx = nameToIndex.get(name);
            if (idx != null && idx < dayFlags.length) {
                dayFlags[idx] = true;
            }
            return idx;
        }
        return null;
    }

    /**
     * offsetX, offsetY, offsetCellX and offsetCellY add these values.
     */
    public void setInsets(float left, float top, float right, float bottom) {
        insetLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    // Shrinks the text size until the font ascent fits into the given cell size.
    protected void fitTextSize(Paint paint, float cellSize, float scale) {
        if (cellSize <= 0.0f) return;
        float textSize = cellSize * scale;
        // The ascent may take up to 80% of the cell, or 85% for the system font. A 40 px cell
        // starts at 40 px text and shrinks 5% per pass until the ascent is at most 32 px.
        float threshold = cellSize * 0.8f;
        if (labelFormat != null && labelFormat.isSystemFont())
            threshold = cellSize * 0.85f;
        while (true) {
            paint.setTextSize(textSize);
            if (!(threshold < Math.abs(paint.getFontMetrics().ascent)))
                break;
            textSize *= 0.95f;
        }
    }

    /**
     * Frees every slot without touching nameToIndex, so a known name claims its old index again on
     * its next lookup.
     */
    public void clearDayFlags() {
        for (int i = 0; i < dayFlags.length; i++) {
            dayFlags[i] = false;
        }
    }

    /**
     * Scans rowCount × columnCount cells row by row (42 after initLayout). It returns null when
     * the day lies outside the grid or setMonth has not run.
     */
    public CalendarLayout findCell(int julianDay) {
        for (int j = 0; j < rowCount; j++) {
            for (int i = 0; i < columnCount; i++) {
                final Integer day = julianAt(i, j);
                if (day != null && day.equals(julianDay)) {
                    return new CalendarLayout(i, j);
                }
            }
        }
        return null;
    }

    /**
     * In right-to-left mode the columns are mirrored, so column 0 of 7 lands at 6 column widths.
     * edgePadding moves x inside the cell.
     */
    public float getCellX(CalendarLayout cell) {
        return isRtl
                ? (offsetCellX((columnCount - cell.column - 1) * columnWidth) + edgePadding)
                : (offsetCellX(cell.column * columnWidth) + edgePadding);
    }

    /**
     * Fills the caller's rectangle and returns it, so one RectF can be reused across cells.
     */
    public RectF getCellRect(RectF outRect, CalendarLayout cell) {
        final float x = getCellX(cell);
        final float y = getCellY(cell);
        outRect.set(x, y, getCellWidthInner() + x, getCellHeightInner() + y);
        return outRect;
    }

    /**
     * Rows start below the base spacing and top padding: with 50, 34 and 100 px rows, row 2 sits
     * at 284 before margins and edge padding.
     */
    public float getCellY(CalendarLayout cell) {
        return this
                .offsetCellY(this.getBaseSpacing() + this.getTopPadding() + cell.row
                        * this.cellHeight) + this.edgePadding;
    }

    /**
     * An unknown name claims the first free slot and gets its index, but the name is not stored,
     * so callers need putNameIndex to find it again. With all 100 slots taken, the fallback comes
     * back unchanged.
     */
    public int getOrAssignIndex(String name, int fallback) {
        final Integer existing = findNamedIndex(name);
        if (existing == null) {
            for (int i = 0; i < dayFlags.length; i++) {
                if (!dayFlags[i]) {
                    dayFlags[i] = true;
                    fallback = i;
                    break;
                }
            }
        }
        return null != existing ? existing : fallback;
    }

    /**
     * Keeps the color's RGB and swaps only the alpha; without an override, textAlpha is used.
     */
    public int applyOverrideAlpha(int color) {
        if (overrideAlpha == null) {
            return applyDefaultAlpha(color);
        }
        return Color.argb(overrideAlpha, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * clear leaves the calendar at the epoch, so the result does not depend on the current time.
     * Subtracting the zero-based weekday from its Julian day gives a Sunday, and that day's
     * remainder mod 7 is the offset getDayOfWeekIndex subtracts.
     */
    public int computeWeekStart() {
        final Calendar now = Calendar.getInstance();
        now.clear();
        return (DateTimeUtil.getJulianDayOfCalendar(now) - (now
                .get(Calendar.DAY_OF_WEEK) - 1)) % 7;
    }

    /**
     * No font scale (so 1) and scale mode 0.
     */
    public void init(Context context, int viewWidth, int viewHeight,
                     int reserved, int widthInset, int heightInset) {
        this.initWithDefaults(context, viewWidth, viewHeight, reserved, widthInset,
                heightInset, null, 0);
    }

    /**
     * Insets of -1 count as none.
     */
    public void initWithScale(Context context, int viewWidth, int viewHeight,
                              int reserved, Float fontScale) {
        this.initWithDefaults(context, viewWidth, viewHeight, reserved, -1, -1,
                fontScale, 0);
    }

    public boolean isIslamicCalEnabled(final Context context) {
        return this.displayIslamicCal && LocaleUtils.isWideLocale(context);
    }

    /**
     * Compares only the month, not the year; across the 6-week grid this separates the displayed
     * month from its neighbours.
     */
    public boolean isSelectedDate(final TzDateTime date) {
        return this.month == date.month;
    }

    public boolean isOldCalEnabled() {
        return this.displayOldCal && LocaleUtils.isCjkOrEnglishLocale();
    }

    public boolean isRokuyoEnabled() {
        return this.displayRokuyo && LocaleUtils.isJapaneseOrKoreanLocale();
    }

    public boolean isWeekNumberEnabled() {
        return this.displayWeekNumber;
    }

    public boolean isCjkLanguage() {
        return this.isJapanese || this.isChinese || this.isKorean;
    }

    /**
     * True only when the selected Julian day equals the grid's first cell.
     */
    public boolean isTodaySelected() {
        return this.selectedJulianDay != null
                && this.selectedJulianDay.equals(this.firstJulianDay);
    }

    public void putNameIndex(String name, int index) {
        this.nameToIndex.put(name, index);
    }

    public void setUniformInsets(int inset, int bottom) {
        this.setInsets(inset, bottom, inset, bottom);
    }

    protected void fitTextSizeDefault(Paint paint, float cellSize) {
        fitTextSize(paint, cellSize, 1.0F);
    }

    public int applyDefaultAlpha(int color) {
        return Color.argb(textAlpha, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * The alpha never drops below minAlpha: textAlpha 128 with a minimum of 192 gives 192.
     */
    public int applyMinAlpha(int color, int minAlpha) {
        return Color.argb(Math.max(textAlpha, minAlpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * Row-major: the cell at column 3, row 1 is firstJulianDay + 10. Columns are not bounded, so
     * column 7 of row 0 equals column 0 of row 1.
     */
    public Integer julianAt(int col, int row) {
        return (this.firstJulianDay != null) ? (this.firstJulianDay + (col + row
                * this.columnCount)) : null;
    }

    public Integer julianOfCell(CalendarLayout cell) {
        return julianAt(cell.column, cell.row);
    }

    /**
     * Cell size minus edgePadding on both sides.
     */
    public float getCellHeightInner() {
        return cellHeight - edgePadding * 2.0F;
    }

    public float getCellWidthInner() {
        return columnWidth - edgePadding * 2.0F;
    }

    /**
     * Never thinner than one pixel.
     */
    public float getHairlineWidth() {
        return Math.max(metrics.dpToPx(0.4F), 1.0F);
    }

    public float getBaseSpacing() {
        return useBaseSpacing ? baseSpacing : 0.0F;
    }

    /**
     * Unlike offsetX and offsetY, the cell versions also add offsetLeft and offsetTop, which shift
     * only the cells.
     */
    public float offsetCellX(float x) {
        return x + insetLeft + paddingLeft + offsetLeft;
    }

    public float offsetCellY(float y) {
        return y + marginTop + paddingTop + offsetTop;
    }

    /**
     * Pitch of one event line, the unit initLayout counts maxDaysPerCell in.
     */
    public float getLineHeight() {
        return metrics.dpToPx(textSize + lineSpacingAdjusted);
    }

    /**
     * Java's remainder keeps the sign of day - weekdayOffset, so the result ranges from -6 to 6.
     */
    public int getDayOfWeekIndex(int day) {
        return (day - weekdayOffset) % 7;
    }

    /** The weekday header's band between the top padding and the rows, which start below it. */
    public float getBottomPadding() {
        return getBaseSpacing();
    }

    public float getTopPadding() {
        return usePaddingTop ? topPadding : 0.0F;
    }

    public float offsetX(float x) {
        return x + insetLeft + paddingLeft;
    }

    public float offsetY(float y) {
        return y + marginTop + paddingTop;
    }
}
