/*
 * Pages through the user's calendars for CalendarApiClient.listCalendars, building each GET with
 * the default limit and whichever token nextIterator supplies.
 */
package app.files;

import java.io.IOException;
import static app.files.CalendarApiClient.Endpoint.GET_CALENDARS;

import api.model.Calendar2;

import app.files.CalendarApiClient.RequestBuilder;

import app.util.BuildConfigReader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

class CalendarsPager extends CalendarApiClient.PagedFetcher<Calendar2> {
    final CalendarApiClient outer;
    CalendarsPager(CalendarApiClient outer, Class<Calendar2> itemType, String initialToken) {
        // outer.super binds this subclass to the client instance, because PagedFetcher is an inner
        // class of CalendarApiClient.
        outer.super(itemType, initialToken);
        this.outer = outer;
    }

    @Override
    protected HttpRequest createRequest(String pageToken, String syncToken) throws IOException {
        // Both tokens can be chained, because the builder drops null or empty ones. The first
        // request carries only the sync token, and later requests only the page token.
        RequestBuilder builder = outer.newRequest(GET_CALENDARS)
                .withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                .withPageToken(pageToken)
                .withSyncToken(syncToken);
        GenericUrl request = builder.build();
        return outer.connection.newCall().buildGetRequest(request);
    }
}
