/*
 * Builds paged weather-area and weather-calendar searches against the calendar API. Each getter
 * captures the default locale once and returns a PagedFetcher. Its createRequest builds one page's
 * GET with location, default limit and page token, and adds an Accept-Language header derived from
 * that locale. Requests come from WeatherRequestBuilder, which skips a null location and can add a
 * pcid parameter. Every WeatherEndpoint path sits under the calendar API prefix.
 */
package api.client;

import java.io.IOException;
import android.location.Location;
import android.text.TextUtils;

import app.filedownload.PathTemplate;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.util.BuildConfigReader;

import api.model.Calendar2;

import weather.WeatherArea;

import java.util.Locale;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

public class WeatherClient extends CalendarApiClient {

    public PagedFetcher<WeatherArea> getWeatherAreas(final Location location) {
        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage();
        final String country = locale.getCountry();
        // Language and country joined with a hyphen, so ja and JP give "ja-JP". With no country,
        // only the language is used, for example "ja". It is computed once, so a later change of
        // default locale does not affect this fetcher's pages.
        final String acceptLanguages = !TextUtils.isEmpty(country) ? lang + "-" + country : lang;
        PagedFetcher<WeatherArea> fetcher = new PagedFetcher<WeatherArea>(WeatherArea.class, null) {
            @Override
            protected HttpRequest createRequest(String pageToken, String nextPageToken) throws IOException {
                GenericUrl req = newWeatherRequest(WeatherEndpoint.GET_WEATHER_AREAS)
                        .withLocation(location)
                        .withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                        .withPageToken(pageToken)
                        .build();
                HttpRequest call = WeatherClient.this.connection.newCall().buildGetRequest(req);
                // The header is left out when the locale yields an empty string.
                if (!TextUtils.isEmpty(acceptLanguages)) {
                    call.getHeaders().set("Accept-Language", acceptLanguages);
                }
                return call;
            }
        };
        return fetcher;
    }

    public PagedFetcher<Calendar2> getWeatherCalendars(final String pcid, final Location location) {
        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage();
        final String country = locale.getCountry();
        final String acceptLanguages = !TextUtils.isEmpty(country) ? lang + "-" + country : lang;
        PagedFetcher<Calendar2> fetcher = new PagedFetcher<Calendar2>(Calendar2.class, null) {
            @Override
            protected HttpRequest createRequest(String startPageToken, String segmentsPageToken) throws IOException {
                // setPcid comes before withLocation because withLocation is declared to return
                // CalendarApiClient.RequestBuilder, which has no setPcid.
                GenericUrl req = newWeatherRequest(WeatherEndpoint.GET_WEATHER_CALENDARS)
                        .setPcid(pcid)
                        .withLocation(location)
                        .withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                        .withPageToken(startPageToken)
                        .build();
                HttpRequest call = WeatherClient.this.connection.newCall().buildGetRequest(req);
                if (!TextUtils.isEmpty(acceptLanguages)) {
                    call.getHeaders().set("Accept-Language", acceptLanguages);
                }
                return call;
            }
        };
        return fetcher;
    }

    public WeatherClient(TokenStoreContext context, String accessToken) {
        super(context, accessToken);
    }

    /**
     * Base-class endpoints are also built with WeatherRequestBuilder, so they get its
     * null-location handling. Scheme and host always come from the calendar API settings.
     */
    @Override
    public WeatherRequestBuilder newRequest(CalendarApiClient.Endpoint endpoint) {
        return new WeatherRequestBuilder(BuildConfigReader.calendarApiScheme, BuildConfigReader.calendarApiHost,
                endpoint.pathPattern);
    }

    public WeatherRequestBuilder newWeatherRequest(WeatherEndpoint endpoint) {
        return new WeatherRequestBuilder(BuildConfigReader.calendarApiScheme, BuildConfigReader.calendarApiHost,
                endpoint.pathPattern);
    }

    protected static enum WeatherEndpoint {
        // weather
        GET_WEATHER_AREAS("GET", "/v1/search/weather/areas"),
        GET_WEATHER_CALENDARS("GET", "/v1/search/weather/calendars"),

        // search
        GET_SEARCH_EVENTS("GET", "/v1/search/events"),
        GET_SEARCH_EVENTS_IN("GET", "/v1/search/events/in/<case>");

        public final String method;
        public final String pathPattern;

        /**
         * Strips the leading slash and joins the segments onto calendarApiPathPrefix, so every
         * entry shares that prefix.
         */
        private WeatherEndpoint(String method, String pathPattern) {
            this.method = method;
            pathPattern = pathPattern.startsWith("/") ? pathPattern.substring(1) : pathPattern;
            this.pathPattern = PathTemplate.join(BuildConfigReader.calendarApiPathPrefix, pathPattern.split("/"));
        }

        /**
         * Looks for the literal "<param>" in the pattern. For example,
         * GET_SEARCH_EVENTS_IN.hasPathParam("case") is true, while the same call on
         * GET_SEARCH_EVENTS is false.
         */
        public boolean hasPathParam(String param) {
            return pathPattern.indexOf("<" + param + ">") >= 0;
        }
    }

    public class WeatherRequestBuilder extends CalendarApiClient.RequestBuilder {
        protected WeatherRequestBuilder(String scheme, String host, String pathPattern) {
            super(scheme, host, pathPattern);
        }

        /**
         * A null location leaves the request unchanged instead of reaching the base builder.
         */
        @Override
        public CalendarApiClient.RequestBuilder withLocation(Location location) {
            if(location == null) {
                return this;
            }
            return super.withLocation(location);
        }

        /**
         * Adds pcid through the base builder's addParam and returns this builder so chaining keeps
         * the subclass type.
         */
        public WeatherRequestBuilder setPcid(String pcid) {
            addParam("pcid", pcid);
            return this;
        }
    }
}
