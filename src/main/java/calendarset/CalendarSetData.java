package calendarset;

import app.dao.BaseModel;
import app.dao.annotation.DaoBinding;
import com.quatefen.sdk_provider.CalendarSetDataDao;

/**
 * One row of a calendar set joined with its sub sets and their tags, as the provider serves it at
 * calendarsetdata/fromcalendar/{service id}/{calendar id}. rowId is the set's own id.
 */
@DaoBinding(daoClass = CalendarSetDataDao.class)
public class CalendarSetData extends BaseModel<CalendarSetData> {
    /** The set's own visibility, service id and calendar id (main_*). */
    public Boolean visible;
    public String setType;
    public Long setCalendarId;
    /** The sub set: one calendar shown in the set (sub_*). */
    public Long subSetId;
    public Boolean checked;
    public String calendarType;
    public Long calendarId;
    public Integer color;
    /** A tag of the calendar (tag_*). */
    public Long tagId;
    public Boolean tagChecked;
    public String tagName;
    public Integer tagColor;
}
