/*
 * Event data extended with reminder minutes, alarm time and status, mapped through
 * AlertEventDataDao.
 */
package app.event.recur;

import com.quatefen.sdk_db.event.AlertEventDataDao;

import app.dao.annotation.DaoBinding;

@DaoBinding(daoClass = AlertEventDataDao.class)
public class AlertEventData extends EventData {
    public Integer reminderMinutes;

    public Long alarmTime;

    public String status;
}
