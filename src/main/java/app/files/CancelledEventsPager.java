/*
 * Pages through the cancelled recurrence instances of one calendar for listCancelledEvents. Each
 * GET has the calendar ID in its path, the default limit, and either the sync token or the page
 * token.
 */
package app.files;

import java.io.IOException;
import static app.files.CalendarApiClient.Endpoint.GET_CANCELLED_EVENTS;

import android.text.TextUtils;

import api.model.EventInstance;

import app.files.CalendarApiClient.RequestBuilder;

import app.util.BuildConfigReader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

class CancelledEventsPager extends CalendarApiClient.PagedFetcher<EventInstance> {
    final CalendarApiClient outer;
    final String calendarId;
    CancelledEventsPager(CalendarApiClient outer, Class<EventInstance> itemType, String initialToken, String calendarId) {
        outer.super(itemType, initialToken);
        this.outer = outer;
        this.calendarId = calendarId;
    }

    @Override
    protected HttpRequest createRequest(String pageToken, String syncToken) throws IOException {
        RequestBuilder builder = outer.newRequest(GET_CANCELLED_EVENTS)
                .withPathParams(calendarId);
        // An empty page token marks the first request, so the sync token goes out. Later requests
        // send only the page token, and the limit is set either way.
        if (TextUtils.isEmpty(pageToken)) {
            builder.withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                    .withSyncToken(syncToken);
        } else {
            builder.withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                    .withPageToken(pageToken);
        }
        GenericUrl request = builder.build();
        return outer.connection.newCall().buildGetRequest(request);
    }
}
