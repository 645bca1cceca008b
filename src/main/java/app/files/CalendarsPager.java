package app.files;

import static app.files.CalendarApiClient.Endpoint.GET_CALENDARS;

import api.model.Calendar2;

import app.files.CalendarApiClient.RequestBuilder;

import app.util.BuildConfigReader;

/**
 * Lists calendars. The builder drops whichever token is null or empty, so only one of the two is
 * sent per request.
 */
class CalendarsPager extends CalendarApiClient.PagedFetcher<Calendar2> {
    final CalendarApiClient outer;
    CalendarsPager(CalendarApiClient outer, Class<Calendar2> itemType, String initialToken) {
        outer.super(itemType, initialToken);
        this.outer = outer;
    }

    @Override
    protected p3.m_2 createRequest(String pageToken, String syncToken) {
        // On the first page pageToken is null and the sync token goes out. On later pages the
        // reverse is true.
        RequestBuilder builder = outer.newRequest(GET_CALENDARS)
                .withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                .withPageToken(pageToken)
                .withSyncToken(syncToken);
        p3.e_2 request = builder.build();
        p3.m_2 call = outer.connection.getTransport().b(request);
        return call;
    }
}
