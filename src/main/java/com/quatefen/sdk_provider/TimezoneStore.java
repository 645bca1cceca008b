package com.quatefen.sdk_provider;

import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatefen.sdk_db.QuatefenContract.CalendarProperty;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;

import app.dao.provider.DaoManager;

/**
 * The provider's timezone settings, kept as key/value rows of calendar_properties. Each key has
 * one row whose _id is the key's hashCode(), as QuatefenDatabaseHelper writes them, so a write
 * replaces that row.
 */
public class TimezoneStore {

    /** Thrown when the timezone database version could not be stored. */
    public static class VersionUpdateException extends Exception {
        public VersionUpdateException(Throwable cause) {
            super(cause);
        }
    }

    private final SQLiteOpenHelper dbHelper;

    public TimezoneStore(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** "auto" follows the device, "home" keeps the stored zone. */
    public String getTimezoneType() {
        return get("timezoneType");
    }

    /** The zone the event instances were expanded in. */
    public String getInstancesTimezone() {
        return get("timezoneInstances");
    }

    public void setInstancesTimezone(String timezone) {
        put("timezoneInstances", timezone);
    }

    /** The zone the countdown instances are expanded in. */
    public String getCountdownTimezone() {
        return get("timezoneCountdownInstances");
    }

    public String getInternalLocalTimezone() {
        return get("timezoneInternalLocal");
    }

    public void setInternalLocalTimezone(String timezone) {
        put("timezoneInternalLocal", timezone);
    }

    public void setPreviousTimezone(String timezone) {
        put("timezonePrevious", timezone);
    }

    /** Null until a version was stored. */
    public String getTimezoneDatabaseVersion() {
        return get("timezoneDatabaseVersion");
    }

    public void setTimezoneDatabaseVersion(String version) throws VersionUpdateException {
        try {
            put("timezoneDatabaseVersion", version);
        } catch (SQLException e) {
            throw new VersionUpdateException(e);
        }
    }

    /** The access time of the last countdown expansion, or null. */
    public Long getCountdownExpandBegin() {
        String value = get("countdownExpandBegin");
        return value == null ? null : Long.valueOf(value);
    }

    public void setCountdownExpandBegin(long begin) {
        put("countdownExpandBegin", String.valueOf(begin));
    }

    private String get(String key) {
        CalendarPropertyDao dao = DaoManager.getDao(CalendarProperty.class);
        CalendarProperty property = dao.findFirstDb(dbHelper.getReadableDatabase(), "key=?", new String[]{key}, null, null, null);
        return property == null ? null : property.propertyValue;
    }

    /** A null value removes the key, since the value column is NOT NULL. */
    private void put(String key, String value) {
        CalendarPropertyDao dao = DaoManager.getDao(CalendarProperty.class);
        if (value == null) {
            dao.deleteDb(dbHelper.getWritableDatabase(), "key=?", new String[]{key});
            return;
        }
        CalendarProperty property = new CalendarProperty();
        property.rowId = (long) key.hashCode();
        property.key = key;
        property.propertyValue = value;
        if (dao.replaceEntity(dbHelper.getWritableDatabase(), property) == -1L) {
            throw new SQLException("Failed to store calendar property: " + key);
        }
    }
}
