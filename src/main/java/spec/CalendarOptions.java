package spec;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A theme package's basic calendar settings (the "properties" object of its content JSON).
 * Every field is optional: null means the theme leaves that setting to the app. Transparencies
 * are percentages (0-100).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CalendarOptions {
    /** Preferences the user may not change while the theme is on (ResetTarget values). */
    public List<String> fixedPreferences;
    /** Screen width in pixels that the theme's images are drawn for. */
    public Integer targetPixels;
    /** Colour mode of the system icons (ColorMode value). */
    public String sysiconType;

    public Boolean calendarBorderLine;
    public Boolean cellSplit;
    public Boolean cellSplitBorderLine;
    public Boolean cellRound;
    public Boolean cellNoEventTrans;
    /** First day of the week (Calendar.SUNDAY ...). */
    public Integer startWeek;
    public Integer barItem;
    public Boolean barReverse;

    public Float lineTransparency;
    public Float weekTitleTransparency;
    public Float calendarTransparency;
    public Float sectionTransparency;
    public Float buttonTransparency;

    public Boolean dispEngInKanjiYM;
    public Boolean dispEngInKanjiW;
    public Boolean calendarMargin;
    public Float titleTextSizeRatio;
    public Integer iconSizeLevel;
    public Boolean displayPresentMonthOnly;
    /** The text font the theme names. */
    public app.options.FontSetting textFont;
}
