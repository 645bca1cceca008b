/*
 * Clears the database helper's singleton through reflection so a new helper opens on the test
 * application, then stores an event built by merging column values into a blank Event and reads it
 * back by id. It checks that toValues returns each stored column unchanged.
 */
package com.quatefen.sdk_db.dao;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.quatefen.sdk_db.QuatefenContract.Event;
import com.quatefen.sdk_db.QuatefenDatabaseHelper;

import app.dao.provider.DaoManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDaoTest {

    @Test
    public void insertedEventReadsBackField() throws Exception {
        // The helper keeps one instance per process, so clearing the static field makes
        // getInstance build a new one instead of reusing a helper from an earlier test.
        Field instance = QuatefenDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SQLiteDatabase db = QuatefenDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        EventDao dao = DaoManager.getDao(Event.class);

        ContentValues values = new ContentValues();
        values.put("calendar_id", 7L);
        values.put("title", "Dentist");
        values.put("begin", 1704877200000L);
        values.put("begin_timezone", "Asia/Tokyo");
        values.put("recurrence", "FREQ=WEEKLY");
        // insertEntity returns the new row id, which findByIdDb then looks up.
        long id = dao.insertEntity(db, dao.mergeValues(new Event(), values));

        Event read = dao.findByIdDb(db, id);
        ContentValues back = dao.toValues(read);
        assertEquals(Long.valueOf(7L), back.getAsLong("calendar_id"));
        assertEquals("Dentist", back.getAsString("title"));
        assertEquals(Long.valueOf(1704877200000L), back.getAsLong("begin"));
        assertEquals("Asia/Tokyo", back.getAsString("begin_timezone"));
        assertEquals("FREQ=WEEKLY", back.getAsString("recurrence"));
    }
}
