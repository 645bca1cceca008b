package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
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

    private long insertMainCalendar() {
        ContentValues values = new ContentValues();
        values.put("name", "Mine");
        values.put("main", 1);
        values.put("type", CalendarType.QUATEFEN_CALENDARS.value());
        values.put("events_timezone", "UTC");
        values.put("events_calendar_scale", "gregorian");
        return ContentUris.parseId(resolver.insert(CalendarDao.contentUri, values));
    }

    @Test
    public void storedMainCalendarReadsBack() {
        prefs.setMainCalendarId(new CalendarId(CalendarType.QUATEFEN_CALENDARS, 42L));
        CalendarId id = prefs.getMainCalendarId();
        assertEquals(CalendarType.QUATEFEN_CALENDARS, id.type);
        assertEquals(Long.valueOf(42L), id.number);
    }

    @Test
    public void missingMainCalendarIsTakenFromTheDatabaseAndKept() {
        assertNull(prefs.getMainCalendarId());

        long rowId = insertMainCalendar();
        assertEquals(Long.valueOf(rowId), prefs.getMainCalendarId().number);

        // Once found it is stored, so it no longer depends on the row.
        resolver.delete(ContentUris.withAppendedId(CalendarDao.contentUri, rowId), null, null);
        assertEquals(Long.valueOf(rowId), prefs.getMainCalendarId().number);
    }
}
