package com.quatefen.sdk_provider;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentUris;
import android.net.Uri;

import com.quatefen.sdk_db.dao.EventDao;

/**
 * Background job that QuatefenContentProvider queues after a local change to events. It tells the
 * observers of the changed event (extra eventId; -1 for many events) off the writer's thread.
 */
public class QuatefenContentProviderHelperService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        long eventId = params.getExtras().getLong("eventId", -1L);
        Uri uri = eventId < 0 ? EventDao.contentUri : ContentUris.withAppendedId(EventDao.contentUri, eventId);
        getContentResolver().notifyChange(uri, null, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
