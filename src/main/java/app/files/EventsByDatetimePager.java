/*
 * Pages through one calendar's events within a time window for listEventsByDatetime. The first
 * request carries the window bounds, formatted in the system time zone, with the expandRecurrence
 * flag and the limit. Later requests carry only the limit and the page token, so the window is not
 * sent again. The sync token is never read.
 */
package app.files;

import java.io.IOException;
import static app.files.CalendarApiClient.Endpoint.GET_EVENTS_BY_DATETIME;

import android.text.TextUtils;

import api.model.Event;

import app.files.CalendarApiClient.RequestBuilder;

import app.util.BuildConfigReader;
import app.util.TzDateTime;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

class EventsByDatetimePager extends CalendarApiClient.PagedFetcher<Event> {
    final CalendarApiClient outer;
    final String calendarId;
    /**
     * An instant handed to RequestBuilder.withTimeMin, which formats it with
     * DateTimeUtils.formatDate in the zone chosen below.
     */
    final long timeMin;
    final long timeMax;
    final boolean expandRecurrence;

    EventsByDatetimePager(CalendarApiClient outer, Class<Event> itemType,
                                String initialToken,
                                String calendarId, long timeMin, long timeMax, boolean expandRecurrence) {
        outer.super(itemType, initialToken);
        this.outer = outer;
        this.calendarId = calendarId;
        this.timeMin = timeMin;
        this.timeMax = timeMax;
        this.expandRecurrence = expandRecurrence;
    }

    @Override
    protected HttpRequest createRequest(String pageToken, String syncToken) throws IOException {
        RequestBuilder builder = outer.newRequest(GET_EVENTS_BY_DATETIME)
                .withPathParams(calendarId);
        if (TextUtils.isEmpty(pageToken)) {
            // common arguments
            String tz = TzDateTime.getSystemZoneId();
            builder.withTimeMin(timeMin, tz).withTimeMax(timeMax, tz)
                    .withExpandRecurrence(expandRecurrence)
                    .withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit);
        } else {
            builder.withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                    .withPageToken(pageToken);
        }
        GenericUrl request = builder.build();
        return outer.connection.newCall().buildGetRequest(request);
    }
}
