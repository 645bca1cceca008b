package com.quatefen.sdk_provider;

import android.database.sqlite.SQLiteOpenHelper;

import com.quatefen.sdk_db.QuatefenContract.CalendarMetadata;
import com.quatefen.sdk_db.dao.CalendarMetadataDao;

import app.dao.provider.DaoManager;

/**
 * The range that event_instances holds, kept as the single row (_id 1) of calendar_metadatas.
 */
public class InstanceMetadataStore {

    private static final long ROW_ID = 1L;

    private final SQLiteOpenHelper dbHelper;

    public InstanceMetadataStore(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** Never null: with no stored range, all fields are null. */
    public CalendarMetadata getMetadata() {
        CalendarMetadataDao dao = DaoManager.getDao(CalendarMetadata.class);
        CalendarMetadata metadata = dao.findByIdDb(dbHelper.getReadableDatabase(), ROW_ID);
        return metadata != null ? metadata : new CalendarMetadata();
    }

    public void setInstanceRange(String timezone, long minInstance, long maxInstance) {
        CalendarMetadata metadata = new CalendarMetadata();
        metadata.rowId = ROW_ID;
        metadata.localTimezone = timezone;
        metadata.minInstance = minInstance;
        metadata.maxInstance = maxInstance;
        CalendarMetadataDao dao = DaoManager.getDao(CalendarMetadata.class);
        dao.replaceEntity(dbHelper.getWritableDatabase(), metadata);
    }

    /** Forgets the range, so the next instance query expands from scratch. */
    public void clearInstanceRange() {
        CalendarMetadataDao dao = DaoManager.getDao(CalendarMetadata.class);
        dao.deleteDb(dbHelper.getWritableDatabase(), null, null);
    }
}
