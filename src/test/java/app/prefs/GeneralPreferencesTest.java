package app.prefs;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_provider.FreshProvider;

import db.CalendarType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralPreferencesTest {

    private GeneralPreferences prefs;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = FreshProvider.start();
        prefs = GeneralPreferences.getInstance();
        prefs.init(RuntimeEnvironment.getApplication());
        prefs.setMainCalendarId(null);
    }

    /** The test deletes the main calendar from the database that later classes share: they get a new one. */
    @After
    public void tearDown() throws Exception {
        ScreenSteps.freshInstall();
        prefs.setMainCalendarId(null);
    }

    @Test
    public void missingMainCalendarIsTakenFromTheDatabaseAndKept() {
        // A new database holds one main calendar, the default local one.
        CalendarId id = prefs.getMainCalendarId();
        assertEquals(CalendarType.QUATEFEN_CALENDARS, id.type);

        // Once found it is stored, so it no longer depends on the row.
        resolver.delete(ContentUris.withAppendedId(CalendarDao.contentUri, id.number), null, null);
        assertEquals(id.number, prefs.getMainCalendarId().number);
    }
}
