/*
 * Fetches calendars near a location for getGeoWeatherCalendars. Each GET carries the default limit
 * and the location's coordinates, plus an Accept-Language header when the tag is non-empty.
 */
package app.files;

import java.io.IOException;
import static app.files.CalendarApiClient.Endpoint.GET_GEO_WEATHER_CALENDARS;

import android.location.Location;
import android.text.TextUtils;

import api.model.Calendar2;

import app.util.BuildConfigReader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

class GeoWeatherPager extends CalendarApiClient.PagedFetcher<Calendar2> {
    final CalendarApiClient outer;
    final Location location;
    final String languageTag;
    GeoWeatherPager(CalendarApiClient outer, Class<Calendar2> itemType, String initialToken, Location location, String languageTag) {
        outer.super(itemType, initialToken);
        this.outer = outer;
        this.location = location;
        this.languageTag = languageTag;
    }

    @Override
    protected HttpRequest createRequest(String pageToken, String syncToken) throws IOException {
        // Neither token argument is read, so every call builds the same request.
        GenericUrl httpRequest = outer.newRequest(GET_GEO_WEATHER_CALENDARS)
                .withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                .withLocation(location)
                .build();
        HttpRequest call = outer.connection.newCall().buildGetRequest(httpRequest);
        // The tag goes into the request headers, not into the query string; an empty tag sends no
        // header.
        if (!TextUtils.isEmpty(languageTag)) {
            call.getHeaders().set("Accept-Language", languageTag);
        }
        return call;
    }
}
