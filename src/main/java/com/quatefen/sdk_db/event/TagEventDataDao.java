package com.quatefen.sdk_db.event;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.util.BuildConfigReader;

/**
 * Reads event instances joined with their tags (the provider's tageventinstance URIs); rows map to
 * EventData as in EventDataDao.
 */
public class TagEventDataDao extends EventDataDao {

    /**
     * Tagged event instances on the days start..end, e.g. (start, end) gives
     * .../tageventinstance/whenbyday/start/end.
     */
    @NonNull
    public Uri tagEventsUri(int start, int end) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(BuildConfigReader.providerAuthority).appendPath("tageventinstance")
                .appendPath("whenbyday").appendPath(String.valueOf(start)).appendPath(String.valueOf(end)).build();
    }
}
