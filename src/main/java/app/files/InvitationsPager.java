/*
 * Pages through invitations for listInvitations, building each GET with the default limit and the
 * single token nextIterator supplies.
 */
package app.files;

import java.io.IOException;
import static app.files.CalendarApiClient.Endpoint.GET_INVITATIONS;

import api.model.CalendarInvitation;

import app.files.CalendarApiClient.RequestBuilder;

import app.util.BuildConfigReader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

class InvitationsPager extends CalendarApiClient.PagedFetcher<CalendarInvitation> {
    final CalendarApiClient outer;
    InvitationsPager(CalendarApiClient outer, Class<CalendarInvitation> itemType, String initialToken) {
        outer.super(itemType, initialToken);
        this.outer = outer;
    }

    @Override
    protected HttpRequest createRequest(String pageToken, String syncToken) throws IOException {
        // Both tokens are chained because empty ones are dropped: the sync token goes on the first
        // request, and the page token on later ones.
        RequestBuilder builder = outer.newRequest(GET_INVITATIONS)
                .withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                .withPageToken(pageToken)
                .withSyncToken(syncToken);
        GenericUrl request = builder.build();
        return outer.connection.newCall().buildGetRequest(request);
    }
}
