package app.prefs;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.ProviderInfo;

import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDatabaseHelper;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_provider.QuatefenContentProvider;

import db.CalendarType;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralPreferencesTest {

    private GeneralPreferences prefs;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // The database helper is a process-wide singleton; each test starts with a fresh file.
        Field instance = QuatefenDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ProviderInfo info = new ProviderInfo();
        info.authority = QuatefenContract.authority;
        Robolectric.buildContentProvider(QuatefenContentProvider.class).create(info);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        prefs = GeneralPreferences.getInstance();
        prefs.init(RuntimeEnvironment.getApplication());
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
