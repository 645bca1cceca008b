/*
 * Checks that the calendar-set DAO, queried through the content provider by service id and
 * calendar id, returns one row that joins a set with its sub-set and that sub-set's tag. Each test
 * starts the provider on a fresh database and inserts rows through the resolver at each DAO's
 * content URI. It then binds the cursor's row into a CalendarSetData and compares its fields with
 * the inserted values.
 */
package com.quatefen.sdk_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.quatefen.sdk_db.dao.CalendarSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetDao;
import com.quatefen.sdk_db.dao.CalendarSubSetTagDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import calendarset.CalendarSetData;

@RunWith(RobolectricTestRunner.class)
public class CalendarSetDataDaoTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = FreshProvider.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the id parsed from the row URI the provider hands back, and fails the test at once
     * on a null URI instead of later inside parseId.
     */
    private long insert(Uri uri, ContentValues values) {
        Uri row = resolver.insert(uri, values);
        assertNotNull(row);
        return ContentUris.parseId(row);
    }

    private long insertSet(String serviceId, long calendarId) {
        ContentValues v = new ContentValues();
        v.put("visible", 1);
        v.put("service_id", serviceId);
        v.put("calendar_id", calendarId);
        return insert(CalendarSetDao.contentUri, v);
    }

    @Test
    public void readsTheSetOfOneCalendarWithItsSubSetAndTag() {
        long setId = insertSet("quatefen/calendars", 7);
        // This second set has the same service but calendar 8, so the count of one below shows
        // that the URI filters by calendar id.
        insertSet("quatefen/calendars", 8);

        ContentValues sub = new ContentValues();
        sub.put("visible", 1);
        sub.put("calendar_set_id", setId);
        sub.put("service_id", "quatefen/calendars");
        sub.put("calendar_id", 3);
        sub.put("color", 0xFF0000);
        long subId = insert(CalendarSubSetDao.contentUri, sub);

        ContentValues tag = new ContentValues();
        tag.put("visible", 0);
        tag.put("calendar_set_id", setId);
        tag.put("calendar_sub_set_id", subId);
        tag.put("service_id", "quatefen/calendars");
        tag.put("calendar_id", 3);
        tag.put("tag", "work");
        tag.put("color", 5);
        insert(CalendarSubSetTagDao.contentUri, tag);

        CalendarSetDataDao dao = DaoManager.getDao(CalendarSetData.class);
        TypedCursor<CalendarSetData> cursor = dao.queryTypedContext(context, dao.getCalendarSetUri("quatefen/calendars", 7L), null, null, null);
        try {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToNext());
            CalendarSetData row = new CalendarSetData();
            cursor.bindEntity(row);
            assertEquals(Long.valueOf(setId), row.rowId);
            assertEquals("quatefen/calendars", row.calendarType);
            assertEquals(Long.valueOf(3), row.calendarId);
            // The sub-set was inserted with visible 1 and the tag with visible 0, so checked reads
            // true and tagChecked false. calendarId is 3, the value the sub-set and tag carry, and
            // not the set's 7.
            assertTrue(row.checked);
            assertEquals(Integer.valueOf(0xFF0000), row.color);
            assertEquals("work", row.tagName);
            assertFalse(row.tagChecked);
            assertEquals(Integer.valueOf(5), row.tagColor);
        } finally {
            cursor.close();
        }
    }
}
