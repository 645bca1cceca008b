/*
 * Robolectric test that the agenda list built for a day other than today starts with a header for
 * that day.
 */
package agendalist;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.astro.DateTimeUtil;
import app.util.TzDateTime;
import com.quatefen.agenda.R;

@RunWith(RobolectricTestRunner.class)
public class AgendaListBuilderTest {

    /** The header of a chosen day other than today names that day, as its rows are that day's. */
    @Test
    public void aChosenDaysHeaderNamesThatDay() {
        Context context = RuntimeEnvironment.getApplication();
        // Today's Julian day plus one, so the chosen day can never be today.
        int tomorrow = DateTimeUtil.getTodayJulianDay() + 1;
        AgendaListBuilder builder = new AgendaListBuilder(context);
        builder.setSelectedDay(tomorrow);
        // The first item built is cast to HeaderListItem, so a list that starts with anything else
        // fails with a cast error.
        HeaderListItem header = (HeaderListItem) builder.buildList().get(0);
        assertEquals(Integer.valueOf(tomorrow), header.day);
        // The title is the topics_and_date string filled in with the long date of the chosen day.
        assertEquals(context.getString(R.string.topics_and_date, DateTimeUtil.formatDateLongOf(context, new TzDateTime(tomorrow))), header.title);
    }
}
