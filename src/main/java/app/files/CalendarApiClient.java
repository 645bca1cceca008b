/*
 * Sends calendar, event, sharing, comment and lookup calls to a calendar REST service over an HTTP
 * connection built from a token, and turns the replies into model objects. Each public operation
 * picks an Endpoint, fills its placeholders and query parameters through a RequestBuilder from
 * newRequest, builds the call on connection and parses the reply with the shared JSON mapper. Most
 * writes go through a private do* method that takes a trial number and calls itself with trial + 1
 * when shouldRetry accepts the failure, so the retry loop is recursion that starts at trial 1.
 * List operations return a PagedFetcher subclass that asks for one page per nextIterator call: the
 * sync token goes on the first request and the previous page's page token on later ones. Replies
 * are decoded with the charset from their media type, or UTF-8 if none is named. A device ID from
 * the server is kept in stored preferences through config.
 */
package app.files;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import api.model.AccessRule;
import api.model.Calendar2;
import api.model.CalendarInvitation;
import api.model.CalendarPermission;
import api.model.Event;
import api.model.EventInstance;
import api.model.Font;
import api.model.HolidayCalendar;
import api.model.Person;
import api.model.Review;

import app.filedownload.PathTemplate;
import app.paging.ItemPage;
import app.paging.PagingIterator;

import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.DateTimeUtils;
import app.util.PrefUtils;

import lombok.SneakyThrows;

import com.google.api.client.http.HttpResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponseException;
import json.JsonConverter;

/**
 * Calendar API client.
 */
public class CalendarApiClient {
    /**
     * Tag for every Log call in this class; each of those calls runs only when
     * BuildConfigReader.debug is set.
     */
    private static final String TAG = "j";

    /**
     * One mapper for every instance and for the static parse and body helpers, so any setting on
     * it applies to all requests and responses alike.
     */
    protected static final JsonConverter mapper = createMapper();

    /**
     * Context for the HTTP connection and stored preferences.
     */
    protected final TokenStoreContext config;

    /**
     * The HTTP transport to use for sending requests to the server.
     */
    public final TokenAuthHttp connection;


    /**
     * Used for request bodies, and for responses whose media type names no charset.
     */
    public final static Charset UTF8 = Charset.forName("utf-8");

    /**
     * Content type for JSON bodies; buildBody encodes the text with this type's own charset
     * parameter, so the declared and actual encodings are the same.
     */
    protected static final HttpMediaType JSON_TYPE = new HttpMediaType("application/json").setCharsetParameter(UTF8);

    /**
     * Content type for plain text bodies, used to send the invitation action string.
     */
    protected static final HttpMediaType TEXT_TYPE = new HttpMediaType("text/plain").setCharsetParameter(UTF8);

    /**
     * Every other constructor ends here. config is also where getDeviceId stores the device ID.
     */
    public CalendarApiClient(TokenStoreContext config, TokenAuthHttp connection) {
        this.config = config;
        this.connection = connection;
    }

    /**
     * Creates a TokenAuthHttp from the same config and the token, so the client and its connection
     * share one context.
     */
    public CalendarApiClient(TokenStoreContext config, String token) {
        this(config, new TokenAuthHttp(config, token));
    }

    /**
     * Chains to the token constructor, then sets writeTimeout on the connection it just created.
     */
    public CalendarApiClient(TokenStoreContext config, String token, int writeTimeout) {
        this(config, token);
        this.connection.writeTimeout = writeTimeout;
    }

    /**
     * Chains through the three-argument constructor, so all three timeouts are set on the same
     * connection object.
     */
    public CalendarApiClient(TokenStoreContext config, String token, int writeTimeout, int connectTimeout, int readTimeout) {
        this(config, token, writeTimeout);
        this.connection.connectTimeout = connectTimeout;
        this.connection.readTimeout = readTimeout;
    }

    /**
     * インスタンス生成.
     *
     * @return インスタンス
     */
    public static JsonConverter createMapper() {
        // The static mapper field is initialized from this method.
        return new JsonConverter();
    }

    /**
     * APIエンドポイントに対しメソッドとパスの対応を指定
     */
    public enum Endpoint {
        // calendars
        POST_CALENDAR("POST", "/v1/calendars"),
        PUT_CALENDAR("PUT", "/v1/calendars/<calendarId>"),
        DELETE_CALENDAR("DELETE", "/v1/calendars/<calendarId>"),
        GET_CALENDAR("GET", "/v1/calendars/<calendarId>"),
        GET_CALENDARS("GET", "/v1/calendars"),
        /**
         * Acl
         */
        PUT_ACL("PUT", "/v1/calendars/<calendarId>/acl"),
        DELETE_ACL("DELETE", "/v1/calendars/<calendarId>/acl/<aclId>"),
        GET_ACLS("GET", "/v1/calendars/<calendarId>/acl"),
        /**
         * Invitation
         */
        POST_INVITATION("POST", "/v1/calendars/<calendarId>/invitations"),
        GET_INVITATION("GET", "/v1/invitations/<token>"),
        GET_INVITATIONS("GET", "/v1/invitations"),
        PUT_INVITATION_ACCEPTANCE("PUT", "/v1/invitations/-/<id>/acceptances"),
        // devices
        POST_DEVICE("POST", "/v1/devices"),
        DELETE_DEVICE("DELETE", "/v1/devices/<deviceId>"),
        // events
        POST_EVENT("POST", "/v1/calendars/<calendarId>/events"),
        PUT_EVENT("PUT", "/v1/calendars/<calendarId>/events/<eventId>"),
        DELETE_EVENT("DELETE", "/v1/calendars/<calendarId>/events/<eventId>"),
        GET_EVENT("GET", "/v1/calendars/<calendarId>/events/<eventId>"),
        GET_EVENTS_BY_DATETIME("GET", "/v1/calendars/<calendarId>/events/-/by-datetime"),
        GET_EVENTS_OF_UNDECIDED("GET", "/v1/calendars/<calendarId>/events/-/undecided"),
        GET_EVENTS("GET", "/v1/calendars/<calendarId>/events"),
        POST_CANCELLED_EVENT("POST", "/v1/calendars/<calendarId>/events/<eventId>/cancelled-events"),
        DELETE_CANCELLED_EVENT("DELETE", "/v1/calendars/<calendarId>/events/<eventId>/cancelled-events/<cancelledEventId>"),
        GET_CANCELLED_EVENTS("GET", "/v1/calendars/<calendarId>/cancelled-events"),
        GET_COUNTDOWNS("GET", "/v1/calendars/<calendarId>/countdown"),
        // event reviews
        POST_LIKE("POST", "/v1/calendars/<calendarId>/events/<eventId>/likes"),
        POST_STAMP("POST", "/v1/calendars/<calendarId>/events/<eventId>/stamps"),
        POST_COMMENT("POST", "/v1/calendars/<calendarId>/events/<eventId>/comments"),
        PUT_COMMENT("PUT", "/v1/calendars/<calendarId>/events/<eventId>/comments/<commentId>"),
        DELETE_COMMENT("DELETE", "/v1/calendars/<calendarId>/events/<eventId>/comments/<commentId>"),
        GET_COMMENTS("GET", "/v1/calendars/<calendarId>/events/<eventId>/comments"),
        // subscriptions
        PUT_SUBSCRIPTION("PUT", "/v1/subscriptions/calendars/<calendarId>"),
        DELETE_SUBSCRIPTION("DELETE", "/v1/subscriptions/calendars/<calendarId>"),
        // systems
        GET_NATIONAL_HOLIDAYS("GET", "/v1/national-holidays"),
        // color sets
        POST_COLOR_SET("POST", "/v1/color-sets"),
        PUT_COLOR_SET("PUT", "/v1/color-sets/<colorSetId>"),
        DELETE_COLOR_SET("DELETE", "/v1/color-sets/<colorSetId>"),
        GET_COLOR_SETS("GET", "/v1/color-sets"),
        GET_COLOR_SET("GET", "/v1/color-sets/<colorSetId>"),
        /**
         * Presets Fonts
         */
        GET_PRESET_FONTS("GET", "/v1/fonts/presets"),

        GET_PRESET_FONT_SAMPLE("GET", "/v1/fonts/presets/<fontId>/sample"),

        /**
         * calendar images
         */
        _PRIVATE_PUT_CALENDAR_ICON("PUT", "/v1/calendars/<calendarId>/icon-image"),
        _PRIVATE_PUT_CALENDAR_COVER("PUT", "/v1/calendars/<calendarId>/cover-image"),
        _PRIVATE_PUT_CALENDAR_BACKGROUND("PUT", "/v1/calendars/<calendarId>/background-image"),
        _PRIVATE_PUT_CALENDAR_THEME("PUT", "/v1/calendars/<calendarId>/theme"),
        /**
         * account
         */
        _PRIVATE_GET_USER_BY_ACCOUNT("GET", "/v1/user/by-account/<account>"),
        _PRIVATE_GET_USER_BY_QUATEFEN_ID("GET", "/v1/user/by-jorteid/<quatefenId>"),

        _PRIVATE_PUT_CALENDAR_SELECTION("PUT", "/v1/calendars/<calendarId>/selections"),

        /**
         * event search (with hash tags)
         */
        GET_HASH_TAG_EVENTS("GET", "/v1/search/hash-tag/events"),
        GET_HASH_TAG_CANCELLED_EVENTS("GET", "/v1/search/hash-tag/cancelled-events"),
        GET_HASH_TAG_EVENTS_BY_DATETIME("GET", "/v1/search/hash-tag/events/-/by-datetime"),
        GET_HASH_TAG_EVENTS_OF_UNDECIDED("GET", "/v1/search/hash-tag/events/-/undecided"),
        GET_HASH_TAG_EVENT("GET", "/v1/search/hash-tag/events/<eventId>"),
        GET_HASH_TAG_COUNTDOWN("GET", "/v1/search/hash-tag/countdown"),
        // comments
        GET_HASH_TAG_COMMENT("GET", "/v1/search/hash-tag/events/<eventId>/comments"),
        POST_HASH_TAG_COMMENT("POST", "/v1/search/hash-tag/events/<eventId>/comments"),
        PUT_HASH_TAG_COMMENT("PUT", "/v1/search/hash-tag/events/<eventId>/comments/<commentId>"),
        DELETE_HASH_TAG_COMMENT("DELETE", "/v1/search/hash-tag/events/<eventId>/comments/<commentId>"),

        /**
         * Geo
         */
        GET_GEO_WEATHER_CALENDARS("GET", "/v1/search/geo/weather-calendars"),
        ;

        public final String method;

        public final String pathPattern;

        /**
         * Each pattern loses its leading slash, is split on "/" and is passed with
         * BuildConfigReader.calendarApiPathPrefix to PathTemplate.join. The result is the template
         * that RequestBuilder fills. A placeholder such as <calendarId> contains no slash, so it
         * stays a whole segment after the split.
         */
        Endpoint(String method, String pathPattern) {
            this.method = method;
            // Without this, split("/") on "/v1/calendars" yields "", "v1", "calendars", and the
            // empty first segment would go to the join.
            if (pathPattern.startsWith("/")) pathPattern = pathPattern.substring(1);
            this.pathPattern = PathTemplate.join(BuildConfigReader.calendarApiPathPrefix, pathPattern.split("/"));
        }

        /**
         * Searches the joined pattern for the text "<name>". For PUT_EVENT,
         * hasPathParam("eventId") is true and hasPathParam("commentId") is false.
         */
        public boolean hasPathParam(String paramName) {
            return pathPattern.indexOf("<" + paramName + ">") >= 0;
        }
    }

    /**
     * Builder for calendar API endpoint.
     */
    public class RequestBuilder {
        /**
         * newRequest passes BuildConfigReader.calendarApiScheme into this field, and build hands
         * it to setScheme.
         */
        private final String host;
        /**
         * newRequest passes BuildConfigReader.calendarApiHost into this field, and build hands it
         * to setHost.
         */
        private final String version;
        /**
         * The unfilled pattern; it is kept only so the "Unmatch parameters" message can show what
         * was expected.
         */
        private final String pathTemplate;
        /**
         * Starts equal to the template; withPathParams swaps in the filled copy, and build reads
         * it.
         */
        private String path;
        private String token;
        /**
         * Query parameters for the URL. addParam uses put, so a repeated name keeps only the last
         * value.
         */
        private final Map<String, String> params = new HashMap<String, String>();

        /**
         * pathTemplate and path both start as the endpoint's full joined pattern.
         */
        protected RequestBuilder(String host, String version, String path) {
            this.host = host;
            this.version = version;
            this.pathTemplate = this.path = path;
        }

        /**
         * Build into HTTP request.
         */
        public GenericUrl build() {
            // Rejects a path that still holds any placeholder, splits the path on "/" into the
            // URL's path parts and copies the query parameters onto the URL.
            GenericUrl request = new GenericUrl();
            request.setScheme(host);
            request.setHost(version);
            // The regex matches when a "<" is followed later by a ">" with at least one other
            // character between them. For a path ending in "calendars/<calendarId>", the
            // replaceAll keeps only "<calendarId>", which names the missing parameter in the
            // exception.
            if (path.matches("^[^<]*<[^>]+>.*$")) {
                String param = path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                throw new IllegalStateException("Require path parameter: "+param);
            }
            // Each "/"-separated segment of the filled path becomes one path part of the URL.
            request.setPathParts(Arrays.asList(path.split("/")));
            if (params.size() > 0) {
                request.putAll(params);
            }
            this.token = AuthManager.getInstance().getDefaultTimeZoneId();
            return request;
        }

        /**
         * Set path parameters.
         */
        public RequestBuilder withPathParams(String ... params) {
            // Fills placeholders left to right: each argument replaces the text from the first "<"
            // to the first ">" in the current path. For a path ending in
            // "calendars/<calendarId>/events/<eventId>" with arguments "c1", "e9", the result ends
            // in "calendars/c1/events/e9". More arguments than placeholders throws "Unmatch
            // parameters"; fewer throws "Parameter is not enough". In both cases this.path stays
            // unchanged.
            String path = this.path;
            for (String param : params) {
                // The search always starts at the beginning, which finds the right placeholder
                // because every earlier one has already been replaced. An argument that itself
                // contains "<" would be taken for the next placeholder.
                int i = path.indexOf("<");
                if (i < 0) {
                    throw new IllegalArgumentException("Unmatch parameters: " + pathTemplate + " - " + TextUtils.join(", ", params));
                }
                // j is the first ">" anywhere in the path. In these patterns each ">" comes right
                // after its own "<", so i and j bracket one placeholder.
                int j = path.indexOf(">");
                path = path.substring(0, i) + param + path.substring(j + 1);
            }
            if (path.indexOf('<') >= 0) {
                throw new IllegalArgumentException("Parameter is not enough");
            }
            // Stored only after both checks pass. Once set, the path holds no "<", so a second
            // call with any argument throws.
            this.path = path;

            return this;
        }

        /**
         * Add parameter.
         */
        protected void addParam(String name, String value) {
            params.put(name, value);
        }

        /**
         * Sent as a decimal string. Callers here pass
         * BuildConfigReader.cloudServiceDefaultFetchLimit or a limit given by their own caller.
         */
        public RequestBuilder withLimit(int limit) {
            addParam("limit", String.valueOf(limit));
            return this;
        }

        /**
         * Sends the zone ID as tzMin and the instant formatted in that zone as timeMin, with
         * trimTimeSuffix cutting off its last five characters. TimeZone.getTimeZone returns GMT
         * for an ID it does not recognize, so an unknown tz formats the time in GMT while still
         * sending the unknown ID.
         */
        public RequestBuilder withTimeMin(long timeMin, String tz) {
            addParam("tzMin", tz);
            addParam("timeMin", trimTimeSuffix(DateTimeUtils.formatDate(timeMin, false, TimeZone.getTimeZone(tz))));
            return this;
        }

        /**
         * Same as withTimeMin, under the names tzMax and timeMax.
         */
        public RequestBuilder withTimeMax(long timeMax, String tz) {
            addParam("tzMax", tz);
            addParam("timeMax", trimTimeSuffix(DateTimeUtils.formatDate(timeMax, false, TimeZone.getTimeZone(tz))));
            return this;
        }

        /**
         * Locale.ENGLISH makes the decimal separator a dot whatever the device locale; 35.5
         * becomes "35.50000000".
         */
        public RequestBuilder withLatitude(double latitude) {
            addParam("latitude", String.format(Locale.ENGLISH, "%.8f", latitude));
            return this;
        }

        /**
         * Same eight-decimal, dot-separated format as withLatitude.
         */
        public RequestBuilder withLongitude(double longitude) {
            addParam("longitude", String.format(Locale.ENGLISH, "%.8f", longitude));
            return this;
        }

        /**
         * A null or empty token adds nothing. Callers can therefore chain this without checking
         * the token first, as CalendarsPager does.
         */
        public RequestBuilder withSyncToken(String token) {
            if (!TextUtils.isEmpty(token)) {
                addParam("nextSyncToken", token);
            }
            return this;
        }

        /**
         * Sent under the name nextPageToken; a null or empty token adds nothing.
         */
        public RequestBuilder withPageToken(String token) {
            if (!TextUtils.isEmpty(token)) {
                addParam("nextPageToken", token);
            }
            return this;
        }

        /**
         * Sends only the language code and drops the country, so a locale of en_US sends "en".
         */
        public RequestBuilder withLanguage(Locale locale) {
            addParam("lang", locale.getLanguage());
            return this;
        }

        public RequestBuilder withSampleWidth(int width) {
            addParam("sampleWidth", String.valueOf(width));
            return this;
        }

        public RequestBuilder withExpandRecurrence(boolean expandRecurrence) {
            addParam("expandRecurrence", String.valueOf(expandRecurrence));
            return this;
        }

        /**
         * location must not be null; both coordinates are read from it and formatted by the two
         * setters above.
         */
        public RequestBuilder withLocation(Location location) {
            withLongitude(location.getLongitude());
            withLatitude(location.getLatitude());
            return this;
        }

        /**
         * Removes the last five characters. Null, and strings of five characters or fewer, come
         * back unchanged; a 25-character string comes back with its first 20.
         */
        private String trimTimeSuffix(String datetime) {
            return datetime != null && datetime.length() > 5 ? datetime.substring(0, datetime.length() - 5) : datetime;
        }
    }

    /**
     * Fetches server pages lazily: nextIterator is handed the previous page, or null before the
     * first, and asks the subclass's createRequest for the next GET. Each subclass only decides
     * which query parameters go on the request.
     */
    public abstract class PagedFetcher<E> extends PagingIterator<ItemPage<E>, E> {
        /**
         * Tells each ItemPage which class to parse the items into.
         */
        private Class<E> itemType;
        /**
         * Sync token sent only with the first request.
         */
        private String initialToken;
        /**
         * Overwritten with each page's sync token, so after the last page it holds that page's
         * value.
         */
        private String nextToken;
        /**
         * Response behind the current page. It stays open because that page reads from its content
         * stream, and it is disconnected on the next nextIterator call.
         */
        private HttpResponse lastResponse;
        /**
         * Counts pages actually built; calls that end on a 204 or on a missing page token do not
         * add to it.
         */
        private int pageCount;
        protected PagedFetcher(Class<E> itemType, String initialToken) {
            super(itemType);
            this.itemType = itemType;
            this.initialToken = initialToken;

            this.lastResponse = null;
            this.pageCount = 0;
        }

        /**
         * nextIterator passes at most one non-null token: the sync token on the first call, or the
         * previous page's page token on later ones.
         */
        protected abstract HttpRequest createRequest(String pageToken, String syncToken) throws IOException;

        /**
         * Returns null to end iteration. This happens when the previous page had no page token, or
         * when lastResponse.getStatusCode() is 204.
         */
        @Override
        @SneakyThrows
        protected ItemPage<E> nextIterator(ItemPage<E> iterator) {
            // The previous response is closed when the next page is requested or iteration ends, so
            // the page built from it stays open until then.
            if (this.lastResponse != null) {
                this.lastResponse.disconnect();
            }
            // A previous page without a page token was the last one. lastResponse, already
            // disconnected above, is cleared so the next call does not disconnect it again.
            if (iterator != null && iterator.getPageToken() == null) {
                this.lastResponse = null;
                return null;
            }
            String pageToken = null;
            String syncToken = null;
            // First request: only the sync token given to the constructor is sent, and it may be
            // null.
            if (iterator == null) {
                syncToken = initialToken;
            } else {
                pageToken = iterator.getPageToken();
            }

            // One attempt with no retry. @SneakyThrows lets a checked IOException from execute
            // leave nextIterator without being declared.
            this.lastResponse = createRequest(pageToken, syncToken).execute();
            // A 204 from getStatusCode() ends the iteration without building a page.
            if (this.lastResponse.getStatusCode() == 204) {
                // No contents
                this.lastResponse.disconnect();
                this.lastResponse = null;
                return null;
            }

            // Uses the charset from the response's media type, or UTF-8 if none is named.
            Charset charset = getResponseCharset(this.lastResponse);
            Reader reader = new InputStreamReader(this.lastResponse.getContent(), charset);
            ItemPage<E> page = new ItemPage<E>(reader, itemType);
            // Updated on every page, which is why getNextToken reports the sync token of the
            // newest page.
            this.nextToken = page.getSyncToken();
            pageCount ++;
            return page;
        }

        /**
         * Null until a page has been parsed, and null after that if the newest page had no sync
         * token.
         */
        public String getNextToken() {
            return nextToken;
        }

        public int getPageCount() {
            return pageCount;
        }
    }

    /**
     * Builds a language tag from the default locale: language "ja" with country "JP" gives
     * "ja-JP", and a locale with no country gives just "ja". GeoWeatherPager sends the tag as
     * Accept-Language. No sync token is passed.
     */
    public PagedFetcher<Calendar2> getGeoWeatherCalendars(Location location) {
        Locale locale = Locale.getDefault();
        String languageTag = locale.getLanguage();
        if (!TextUtils.isEmpty(locale.getCountry())) {
            languageTag += "-" + locale.getCountry();
        }

        return new GeoWeatherPager(this, Calendar2.class, null, location, languageTag);
    }


    /**
     * Creates a calendar; when main is set, main=true is added as a query parameter. A 403 with
     * BOOK_COUNT_LIMITATION leaves as HttpErrorException before the retry check. An exclusion
     * failure is retried while trial is 5 or less, so the POST is sent at most six times.
     */
    @SneakyThrows
    private Calendar2 doPostCalendar(Calendar2 calendar, final boolean main, int trial) throws HttpErrorException, HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.POST_CALENDAR).build();
        // Set on the already built URL; GenericUrl treats an unknown key like this as a query
        // parameter.
        if (main) {
            httpRequest.set("main", "true");
        }

        HttpContent requestBody = toJsonBody(calendar);
        HttpRequest httpCall = connection.newCall().buildPostRequest(httpRequest, requestBody);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                // The finally disconnects the response whether or not parsing succeeds.
                return parseResponse(httpResponse, Calendar2.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            // Runs first, so a book-limit 403 leaves as HttpErrorException and not as the original
            // exception.
            throwIfBookLimit(e);
            if (shouldRetry(e, trial, 5)) {
                return doPostCalendar(calendar, main, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Insert user's calendar (as current session user.)
     *
     * @param calendar Calendar entry to create
     */
    public Calendar2 createCalendar(Calendar2 calendar) throws HttpErrorException, HttpResponseException {
        // The main query flag is taken from the calendar object itself.
        return doPostCalendar(calendar, calendar.isMain, 1);
    }

    /**
     * Updates a calendar. The rules match doPostCalendar: the book-limit check comes first, and
     * exclusion failures are retried up to six sends in all. A final 404 is logged in debug builds
     * with its trial number before being rethrown.
     */
    @SneakyThrows
    private Calendar2 doPutCalendar(String calendarId, Calendar2 calendar, int trial) throws HttpErrorException, HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.PUT_CALENDAR).withPathParams(calendarId).build();

        HttpContent requestBody = toJsonBody(calendar);
        HttpRequest httpCall = connection.newCall().buildPutRequest(httpRequest, requestBody);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, Calendar2.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            throwIfBookLimit(e);
            if (shouldRetry(e, trial, 5)) {
                return doPutCalendar(calendarId, calendar, trial + 1);
            }
            // Reached only once shouldRetry has declined, so a 404 is never retried. It is only
            // logged here.
            if (e.getStatusCode() == 404 && BuildConfigReader.debug) {
                Log.e(TAG, String.format("calendar not found(trial=%d): %s", trial, calendarId));
            }
            throw e;
        }
    }

    /**
     * Update user's calendar for current session user.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param calendar Calendar entry to update
     */
    public Calendar2 updateCalendar(String calendarId, Calendar2 calendar) throws HttpErrorException, HttpResponseException {
        return doPutCalendar(calendarId, calendar, 1);
    }

    /**
     * Deletes a calendar. There is no book-limit check here; only exclusion failures are retried,
     * while trial is 5 or less.
     */
    @SneakyThrows
    private void doDeleteCalendar(String calendarId, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.DELETE_CALENDAR).withPathParams(calendarId).build();

        HttpRequest httpCall = connection.newCall().buildDeleteRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            // The empty try exists only so the finally disconnects the response. Success means
            // execute returned without throwing.
            try {
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                // Whatever the retry returns or throws becomes this call's result. The return
                // keeps this frame from rethrowing e after a successful retry.
                doDeleteCalendar(calendarId, trial + 1);
                return;
            }
            if (e.getStatusCode() == 404 && BuildConfigReader.debug) {
                Log.e(TAG, String.format("calendar not found(trial=%d): %s", trial, calendarId));
            }
            throw e;
        }
    }

    /**
     * Delete user's calendar for current session user.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     */
    public void deleteCalendar(String calendarId) throws HttpResponseException {
        doDeleteCalendar(calendarId, 1);
    }

    /**
     * Replaces the calendar's access rule and returns the rule the server echoes back. Exclusion
     * failures are retried while trial is 3 or less.
     */
    @SneakyThrows
    private AccessRule doPutAcl(String calendarId, AccessRule accessRule, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.PUT_ACL).withPathParams(calendarId).build();

        HttpContent requestBody = toJsonBody(accessRule);
        HttpRequest httpCall = connection.newCall().buildPutRequest(httpRequest, requestBody);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, AccessRule.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return doPutAcl(calendarId, accessRule, trial + 1);
            }
            throw e;
        }
    }
    /**
     * Fills <calendarId> and then <aclId>, in argument order. Retried like doPutAcl.
     */
    @SneakyThrows
    private void doDeleteAcl(String calendarId, String aclId, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.DELETE_ACL).withPathParams(calendarId, aclId).build();

        HttpRequest httpCall = connection.newCall().buildDeleteRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                doDeleteAcl(calendarId, aclId, trial + 1);
                return;
            }
            throw e;
        }
    }
    /**
     * Fetches every rule in a single response, with no paging. Exclusion failures are retried
     * while trial is 3 or less.
     */
    @SneakyThrows
    private List<AccessRule> doGetAcls(String calendarId, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.GET_ACLS)
                .withPathParams(calendarId)
                .build();

        HttpRequest httpCall = connection.newCall().buildGetRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                // The TypeReference keeps the element type of List<AccessRule> for the mapper,
                // which a plain class literal cannot do because of erasure.
                return parseResponseType(httpResponse, new TypeReference<List<AccessRule>>(){});
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return doGetAcls(calendarId, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Update Access-Control for the calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param accessRule ACL entry to create
     */
    public AccessRule updateAcl(String calendarId, AccessRule accessRule) throws HttpResponseException {
        return doPutAcl(calendarId, accessRule, 1);
    }

    /**
     * Delete Access-Control for the calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param userId The ID of the user who is controlled. Required parameter.
     */
    public void deleteAcl(String calendarId, String userId) throws HttpResponseException {
        // userId fills the <aclId> placeholder of DELETE_ACL.
        doDeleteAcl(calendarId, userId, 1);
    }

    /**
     * List Access-Controls for the calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     */
    public List<AccessRule> listAcls(String calendarId) throws HttpResponseException {
        return doGetAcls(calendarId, 1);
    }

    /**
     * Respond to a calendar sharing invitation.
     */
    public enum InvitationAction {
        ACCEPT("accept"),
        REFUSE("refuse"),
        ;
        /**
         * The wire string sent as the text/plain body of the acceptance PUT.
         */
        private final String text;
        InvitationAction(String text) {
            this.text = text;
        }
        public String value() {
            return text;
        }
        /**
         * Reverse lookup by wire string. An unknown or null target returns null, where
         * Enum.valueOf would throw.
         */
        public static InvitationAction valueOfSelf(String target) {
            for (InvitationAction e : InvitationAction.values()) {
                if (e.text.equals(target)) return e;
            }
            return null;
        }
    }

    /**
     * Returns the response body as raw text, with no JSON parsing. Exclusion failures are retried
     * while trial is 3 or less.
     */
    @SneakyThrows
    private String doPostInvitation(String calendarId, CalendarPermission permission, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.POST_INVITATION).withPathParams(calendarId).build();
        HttpContent requestBody = toJsonBody(permission);
        HttpRequest httpCall = connection.newCall().buildPostRequest(httpRequest, requestBody);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return httpResponse.parseAsString();
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return doPostInvitation(calendarId, permission, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Sends the action string as a text/plain body. A 404 on REFUSE counts as success and returns
     * quietly. A 404 on ACCEPT goes on to shouldRetry, which declines it, and is rethrown.
     */
    @SneakyThrows
    private void doPutInvitationAcceptance(String invitationId, InvitationAction action, int trial) {
        GenericUrl httpRequest = newRequest(Endpoint.PUT_INVITATION_ACCEPTANCE).withPathParams(invitationId).build();
        HttpContent requestBody = toTextBody(action.value());
        HttpRequest httpCall = connection.newCall().buildPutRequest(httpRequest, requestBody);
        try {

            HttpResponse httpResponse = httpCall.execute();
            try {
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404 && InvitationAction.REFUSE.equals(action)) {
                return;
            }
            if (shouldRetry(e, trial, 3)) {
                doPutInvitationAcceptance(invitationId, action, trial + 1);
                return;
            }
            throw e;
        }
    }

    /**
     * Create an invitation to the calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param permission Invitation entry to create
     */
    public String createInvitation(String calendarId, CalendarPermission permission) throws HttpResponseException {
        return doPostInvitation(calendarId, permission, 1);
    }

    /**
     * Respond to a calendar sharing invitation.
     */
    public void respondToInvitation(String token, final InvitationAction action) throws IOException {
        // token fills the <id> placeholder of the acceptance path.
        doPutInvitationAcceptance(token, action, 1);
    }

    /**
     * Looks the invitation up by the token placed in the path. Exclusion failures are retried
     * while trial is 3 or less.
     */
    @SneakyThrows
    private CalendarInvitation doGetInvitation(String token, int trial) {
        GenericUrl httpRequest = newRequest(Endpoint.GET_INVITATION).withPathParams(token).build();

        HttpRequest httpCall = connection.newCall().buildGetRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, CalendarInvitation.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return doGetInvitation(token, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Get invitation details for the token.
     *
     * @param token invitation ID
     */
    public CalendarInvitation getInvitation(String token) {
        return doGetInvitation(token, 1);
    }

    /**
     * Returns invitations.
     */
    public PagedFetcher<CalendarInvitation> listInvitations(String syncToken) {
        // Nothing is fetched until iteration starts; syncToken goes only on the first page
        // request.
        return new InvitationsPager(this, CalendarInvitation.class, syncToken);
    }

    /**
     * Returns calendars.
     */
    public PagedFetcher<Calendar2> listCalendars(String syncToken) {
        // Same lazy paging as listInvitations: syncToken goes only on the first request.
        return new CalendarsPager(this, Calendar2.class, syncToken);
    }

    /**
     * Returns true when the DELETE succeeds and false when e.getStatusCode() is 404. Any other failure is
     * thrown once retries are used up.
     */
    @SneakyThrows
    private boolean doDeleteSubscription(String calendarId, int trial) {
        GenericUrl httpRequest = newRequest(Endpoint.DELETE_SUBSCRIPTION).withPathParams(calendarId).build();

        HttpRequest httpCall = connection.newCall().buildDeleteRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                // The return value is computed before the finally runs, so the response is
                // disconnected before the caller sees true.
                return true;
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            // Checked before the retry test, so a 404 returns false at once and is never retried.
            if (e.getStatusCode() == 404) {
                return false;
            }
            if (shouldRetry(e, trial, 3)) {
                return doDeleteSubscription(calendarId, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Unsubscribe the shared calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @return true if succeeded, false if not subscribed.
     */
    public boolean deleteSubscription(String calendarId) {
        return doDeleteSubscription(calendarId, 1);
    }

    /**
     * Subscribes with a body-less PUT; a normal response returns true.
     */
    @SneakyThrows
    private boolean doPutSubscription(String calendarId, int trial) {
        GenericUrl httpRequest = newRequest(Endpoint.PUT_SUBSCRIPTION).withPathParams(calendarId).build();

        // A null content argument means the PUT is sent with no body.
        HttpRequest httpCall = connection.newCall().buildPutRequest(httpRequest, null);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return true;
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            // A 201 or a 404 from e.getStatusCode() ends the call at once without retrying. Every other value
            // goes through the normal retry check.
            switch (e.getStatusCode()) {
                case 201:
                    return true;
                case 404:
                    return false;
                default:
                    if (shouldRetry(e, trial, 3)) {
                        return doPutSubscription(calendarId, trial + 1);
                    }
                    throw e;
            }
        }
    }

    /**
     * Subscribe the shared calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     */
    public boolean subscribe(String calendarId) {
        return doPutSubscription(calendarId, 1);
    }

    /**
     * Returns events on the specified calendar.
     */
    public PagedFetcher<Event> listEventsByDatetime(String calendarId, long timeMin, long timeMax, boolean expandRecurrence) {
        // No sync token is passed. The time window and expandRecurrence go only on the first
        // request, as EventsByDatetimePager builds it.
        return new EventsByDatetimePager(this, Event.class, null, calendarId, timeMin, timeMax, expandRecurrence);
    }

    /**
     * Returns events on the specified calendar.
     */
    public PagedFetcher<Event> listEvents(String calendarId, String syncToken)  {
        // syncToken goes on the first request; later pages use the page tokens the server returns.
        return new EventsPager(this, Event.class, syncToken, calendarId);
    }

    /**
     * Returns the event on the specified calendar by the event ID.
     */
    @SneakyThrows
    public Event getEvent(String calendarId, String eventId) {
        // One attempt with no retry and no 404 handling; any HTTP failure leaves through
        // @SneakyThrows.
        GenericUrl request = newRequest(Endpoint.GET_EVENT).withPathParams(calendarId, eventId).build();
        HttpResponse response = connection.newCall().buildGetRequest(request).execute();
        try {
            return parseResponse(response, Event.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * Creates an event and returns the server's copy. It is public, unlike the other do* methods.
     * Exclusion failures are retried while trial is 5 or less, so it sends at most six times;
     * there is no book-limit check.
     */
    @SneakyThrows
    public Event doPostEvent(String calendarId, Event event, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.POST_EVENT).withPathParams(calendarId).build();

        HttpContent requestBody = toJsonBody(event);
        HttpRequest httpCall = connection.newCall().buildPostRequest(httpRequest, requestBody);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, Event.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                return doPostEvent(calendarId, event, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Creates an event on the specified calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param event Event entry to create
     */
    public Event createEvent(String calendarId, Event event) throws HttpResponseException {
        return doPostEvent(calendarId, event, 1);
    }

    /**
     * Posts an instance under a recurring event and parses the reply as an EventInstance. Retried
     * while trial is 5 or less.
     */
    @SneakyThrows
    private EventInstance doPostCancelledEvent(String calendarId, String eventId, EventInstance event, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.POST_CANCELLED_EVENT).withPathParams(calendarId, eventId).build();

        HttpContent requestBody = toJsonBody(event);
        HttpRequest httpCall = connection.newCall().buildPostRequest(httpRequest, requestBody);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, EventInstance.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                return doPostCancelledEvent(calendarId, eventId, event, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Creates an exception instance of an recurrence event on the specified calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The recurrence event ID.
     * @param event An instance entry to create
     */
    public EventInstance createCancelledEvent(String calendarId, String eventId, EventInstance event) throws HttpResponseException {
        return doPostCancelledEvent(calendarId, eventId, event, 1);
    }

    /**
     * Fills the calendar, event and instance IDs, in that order. Exclusion failures are retried
     * while trial is 3 or less.
     */
    @SneakyThrows
    private void doDeleteCancelledEvent(String calendarId, String eventId, String cancelledEventId, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.DELETE_CANCELLED_EVENT).withPathParams(calendarId, eventId, cancelledEventId).build();

        HttpRequest httpCall = connection.newCall().buildDeleteRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                doDeleteCancelledEvent(calendarId, eventId, cancelledEventId, trial + 1);
                return;
            }
            throw e;
        }
    }

    /**
     * Delete a exception instance of the recurring event.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The recurrence event ID.
     * @param cancelledEventId The exception instance event ID.
     */
    public void deleteCancelledEvent(String calendarId, String eventId, String cancelledEventId) throws HttpResponseException {
        doDeleteCancelledEvent(calendarId, eventId, cancelledEventId, 1);
    }

    /**
     * Replaces an event and returns the server's copy. Exclusion failures are retried while trial
     * is 5 or less.
     */
    @SneakyThrows
    private Event doPutEvent(String calendarId, String eventId, Event event, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.PUT_EVENT).withPathParams(calendarId, eventId).build();

        HttpContent requestBody = toJsonBody(event);
        HttpRequest httpCall = connection.newCall().buildPutRequest(httpRequest, requestBody);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, Event.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                return doPutEvent(calendarId, eventId, event, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Updates an event.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     * @param event Event entry to update
     */
    public Event updateEvent(String calendarId, String eventId, Event event) throws HttpResponseException {
        return doPutEvent(calendarId, eventId, event, 1);
    }

    /**
     * Exclusion failures are retried while trial is 3 or less; after a successful retry the return
     * stops this frame from rethrowing.
     */
    @SneakyThrows
    private void doDeleteEvent(String calendarId, String eventId, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.DELETE_EVENT).withPathParams(calendarId, eventId).build();

        HttpRequest httpCall = connection.newCall().buildDeleteRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                doDeleteEvent(calendarId, eventId, trial + 1);
                return;
            }
            throw e;
        }
    }

    /**
     * Delete an event.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     */
    public void deleteEvent(String calendarId, String eventId) throws HttpResponseException {
        doDeleteEvent(calendarId, eventId, 1);
    }

    /**
     * Returns cancelled events on the specified calendar.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     */
    public PagedFetcher<EventInstance> listCancelledEvents(String calendarId, String syncToken) {
        // syncToken goes only on the first request; the calendar ID goes into every request path.
        return new CancelledEventsPager(this, EventInstance.class, syncToken, calendarId);
    }

    /**
     * Returns presets font list.
     *
     * @param locale language (optional)
     * @param sampleWidth sample image width(optional)
     */
    public PagedFetcher<Font> listPresetFonts(Locale locale, int sampleWidth) {
        // No sync token is passed. The locale's language and the sample width go on every page
        // request.
        return new PresetFontsPager(this, Font.class, null, locale, sampleWidth);
    }

    /**
     * One attempt. The lang parameter is the default locale's language code, and the body is
     * parsed as a JSON array of HolidayCalendar.
     */
    @SneakyThrows
    public List<HolidayCalendar> getNationalHolidays() throws IOException {
        GenericUrl request = newRequest(Endpoint.GET_NATIONAL_HOLIDAYS).withLanguage(Locale.getDefault()).build();
        HttpRequest call = connection.newCall().buildGetRequest(request);
        HttpResponse response = call.execute();
        try {
            return parseList(response, HolidayCalendar.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * Returns a user account from the specified account.
     *
     * @param account account of the user
     * @return the user that is associated with the account
     */
    @SneakyThrows
    public Person getUserByAccount(String account) throws ErrorMessage, HttpResponseException {
        // A 404 becomes an ErrorMessage carrying the account string. Other failures are rethrown
        // unchanged, with no retry.
        GenericUrl request = newRequest(Endpoint._PRIVATE_GET_USER_BY_ACCOUNT).withPathParams(account).build();
        HttpRequest call = connection.newCall().buildGetRequest(request);
        // Starts as null so the finally can tell whether execute returned a response that must be
        // disconnected.
        HttpResponse response = null;
        try {
            response = call.execute();
            return parseResponse(response, Person.class);
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                throw new ErrorMessage(account);
            }
            throw e;
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
    }

    /**
     * Returns a user account from the specified service account ID.
     *
     * @param serviceId service account ID of the user
     * @return the user that is associated with the account
     */
    @SneakyThrows
    public Person getUserByServiceId(String serviceId) throws ErrorMessage, HttpResponseException {
        // Same flow as getUserByAccount, with serviceId in the path and in the ErrorMessage.
        GenericUrl request = newRequest(Endpoint._PRIVATE_GET_USER_BY_QUATEFEN_ID).withPathParams(serviceId).build();
        HttpRequest call = connection.newCall().buildGetRequest(request);
        HttpResponse response = null;
        try {
            response = call.execute();
            return parseResponse(response, Person.class);
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                throw new ErrorMessage(serviceId);
            }
            throw e;
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
    }

    /**
     * Returns a page of comments on the event.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     */
    @SneakyThrows
    public ItemPage<Review> getComments(String calendarId, String eventId, String pageToken) {
        // The limit is set in both branches; the page token is added only when it is non-empty.
        RequestBuilder reqBuilder = newRequest(Endpoint.GET_COMMENTS).withPathParams(calendarId, eventId);
        if (TextUtils.isEmpty(pageToken)) {
            reqBuilder.withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit);
        } else {
            reqBuilder.withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                    .withPageToken(pageToken);
        }

        GenericUrl request = reqBuilder.build();
        HttpRequest call = connection.newCall().buildGetRequest(request);
        // One attempt with no retry. A 204 is checked next, before any parsing.
        HttpResponse response = call.execute();
        // A 204 from getStatusCode() yields null rather than an empty page.
        if (response.getStatusCode() == 204) {
            // No contents
            response.disconnect();
            return null;
        }

        // On this path the response is not disconnected: the returned page reads from its content
        // stream, and the response stays open while the caller uses the page.
        Charset charset = getResponseCharset(response);
        Reader reader = new InputStreamReader(response.getContent(), charset);

        return new ItemPage<Review>(reader, Review.class);
    }

    /**
     * Same as getComments, but with the caller's limit instead of the default. A 204 returns null,
     * and on success the response is left open for the page to read.
     */
    @SneakyThrows
    public ItemPage<Review> getCommentsPage(String calendarId, String eventId, String pageToken, int limit) {
        RequestBuilder reqBuilder = newRequest(Endpoint.GET_COMMENTS).
                withPathParams(calendarId, eventId).
                withLimit(limit);

        if (pageToken != null && !TextUtils.isEmpty(pageToken)) {
            reqBuilder.withPageToken(pageToken);
        }

        GenericUrl request = reqBuilder.build();
        HttpRequest call = connection.newCall().buildGetRequest(request);
        HttpResponse response = call.execute();
        if (response.getStatusCode() == 204) {
            // No contents
            response.disconnect();
            return null;
        }

        Charset charset = getResponseCharset(response);
        Reader reader = new InputStreamReader(response.getContent(), charset);

        return new ItemPage<Review>(reader, Review.class);
    }

    /**
     * Creates a comment and returns the server's copy. Exclusion failures are retried while trial
     * is 3 or less.
     */
    @SneakyThrows
    private Review doPostComment(String calendarId, String eventId, Review comment, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.POST_COMMENT).withPathParams(calendarId, eventId).build();
        HttpContent requestBody = toJsonBody(comment);

        HttpRequest httpCall = connection.newCall().buildPostRequest(httpRequest, requestBody);
        try {

            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, Review.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return doPostComment(calendarId, eventId, comment, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Create a new comment on the event.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     * @param comment Comment entry to create
     */
    public Review createComment(String calendarId, String eventId, Review comment) throws HttpResponseException {
        return doPostComment(calendarId, eventId, comment, 1);
    }

    /**
     * Replaces a comment; the three IDs fill the path in order. Retried while trial is 3 or less.
     */
    @SneakyThrows
    private Review doPutComment(String calendarId, String eventId, String commentId, Review comment, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.PUT_COMMENT).withPathParams(calendarId, eventId, commentId).build();

        HttpContent requestBody = toJsonBody(comment);
        HttpRequest httpCall = connection.newCall().buildPutRequest(httpRequest, requestBody);
        try {

            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, Review.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return doPutComment(calendarId, eventId, commentId, comment, trial + 1);
            }
            throw e;
        }
    }

    /**
     * Updates a comment.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     * @param commentId The comment ID.
     * @param comment Comment entry to update
     */
    public Review updateComment(String calendarId, String eventId, String commentId, Review comment) throws HttpResponseException {
        return doPutComment(calendarId, eventId, commentId, comment, 1);
    }

    @SneakyThrows
    private void doDeleteComment(String calendarId, String eventId, String commentId, int trial) {
        GenericUrl httpRequest = newRequest(Endpoint.DELETE_COMMENT).withPathParams(calendarId, eventId, commentId).build();

        HttpRequest httpCall = connection.newCall().buildDeleteRequest(httpRequest);
        try {

            HttpResponse httpResponse = httpCall.execute();
            try {
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                doDeleteComment(calendarId, eventId, commentId, trial + 1);
                return;
            }
            throw e;
        }
    }

    /**
     * Delete a comment.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     * @param commentId The comment ID.
     */
    public void deleteComment(String calendarId, String eventId, String commentId) {
        doDeleteComment(calendarId, eventId, commentId, 1);
    }

    /**
     * Body-less POST. A 409 is rethrown before the retry check; any other failure follows the
     * exclusion-retry rule while trial is 3 or less.
     */
    @SneakyThrows
    private void doPostLike(String calendarId, String eventId, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.POST_LIKE).withPathParams(calendarId, eventId).build();

        HttpRequest httpCall = connection.newCall().buildPostRequest(httpRequest, null);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {

            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 409) {
                throw e;
            }
            if (shouldRetry(e, trial, 3)) {
                doPostLike(calendarId, eventId, trial + 1);
                return;
            }
            throw e;
        }
    }

    /**
     * Adds a like.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     */
    public void addLike(String calendarId, String eventId) throws HttpResponseException {
        doPostLike(calendarId, eventId, 1);
    }

    /**
     * Same flow as doPostLike, against the stamps endpoint.
     */
    @SneakyThrows
    private void doPostStamp(String calendarId, String eventId, int trial) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.POST_STAMP).withPathParams(calendarId, eventId).build();

        HttpRequest httpCall = connection.newCall().buildPostRequest(httpRequest, null);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {

            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 409) {
                throw e;
            }
            if (shouldRetry(e, trial, 3)) {
                doPostStamp(calendarId, eventId, trial + 1);
                return;
            }
            throw e;
        }
    }

    /**
     * Adds a stamp.
     *
     * @param calendarId The ID of the calendar associated with the event. Required parameter.
     * @param eventId The event ID.
     */
    public void addStamp(String calendarId, String eventId) throws HttpResponseException {
        doPostStamp(calendarId, eventId, 1);
    }

    /**
     * A 404 returns null instead of throwing. There is no retry.
     */
    @SneakyThrows
    public Calendar2 getCalendar(String calendarId) throws HttpResponseException {
        GenericUrl httpRequest = newRequest(Endpoint.GET_CALENDAR).withPathParams(calendarId).build();

        HttpRequest httpCall = connection.newCall().buildGetRequest(httpRequest);
        try {
            HttpResponse httpResponse = httpCall.execute();
            try {
                return parseResponse(httpResponse, Calendar2.class);
            } finally {
                httpResponse.disconnect();
            }
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Only a 403 whose e.getStatusMessage() equals "BOOK_COUNT_LIMITATION" is converted. Other 403s pass through
     * unchanged.
     */
    private static void throwIfBookLimit(HttpResponseException e) throws HttpErrorException {
        if (e.getStatusCode() == 403 && "BOOK_COUNT_LIMITATION".equals(e.getStatusMessage())) {
            throw new HttpErrorException(e);
        }
    }

    public String getSessionToken() {
        // Delegates to the connection's token key.
        return connection.getTokenKey();
    }

    public void clearSession() throws IOException {
        // Delegates to connection.shutdown on the connection this client was built with.
        connection.shutdown();
    }

    /**
     * Ends the connection, like clearSession; for callers that close the client when done.
     */
    public void close() throws IOException {
        clearSession();
    }

    /**
     * Returns a device ID.
     */
    @SneakyThrows
    public String getDeviceId() {
        // A stored ID takes priority. Otherwise a body-less POST to the devices endpoint returns
        // the ID as plain text, which is stored before it is returned. An empty reply is returned
        // but not stored, so the next call posts again.
        String prefDeviceId = loadShareId();
        if (!TextUtils.isEmpty(prefDeviceId)) {
            return prefDeviceId;
        }
        GenericUrl request = newRequest(Endpoint.POST_DEVICE).build();
        HttpResponse response = connection.newCall().buildPostRequest(request, null).execute();
        String deviceId;
        try {
            deviceId = response.parseAsString();
            saveShareId(deviceId);
            return deviceId;
        } finally {
            response.disconnect();
        }
    }

    /**
     * A media type such as application/json with charset ISO-8859-1 gives ISO-8859-1; no media
     * type, or one with no charset, gives UTF-8.
     */
    private static Charset getResponseCharset(HttpResponse response) {
        Charset charset = UTF8;
        HttpMediaType mediaType = response.getMediaType();
        if (mediaType != null) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("RESPONSE : %s", mediaType));
            Charset cs = mediaType.getCharsetParameter();
            if (cs != null) charset = cs;
        }
        return charset;
    }

    /**
     * In debug builds the reader is wrapped so the characters the mapper consumed can be logged in
     * the finally, even when parsing throws. The cast there holds because the same flag chose the
     * wrapper.
     */
    @SneakyThrows
    public <T> T parseJson(String json, Class<T> cls) {
        Reader reader = new StringReader(json);
        if (BuildConfigReader.debug) {
            reader = new CapturingReader(reader);
        }
        try {
            return mapper.readValue(reader, cls);
        } finally {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("RESPONSE : %s", ((CapturingReader)reader).captured));
        }
    }

    /**
     * Neither closes nor disconnects the response; callers do that in their own finally.
     */
    @SneakyThrows
    public static <T> T parseResponse(HttpResponse response, Class<T> cls)  {
        Charset charset = getResponseCharset(response);

        Reader reader = new InputStreamReader(response.getContent(), charset);
        if (BuildConfigReader.debug) {
            reader = new CapturingReader(reader);
        }
        try {
            return mapper.readValue(reader, cls);
        } finally {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("RESPONSE : %s", ((CapturingReader)reader).captured));
        }
    }

    /**
     * For generic targets such as List<AccessRule>, which need a TypeReference; otherwise it works
     * like parseResponse.
     */
    @SneakyThrows
    public static <T> T parseResponseType(HttpResponse response, TypeReference<T> cls)  {
        Charset charset = getResponseCharset(response);

        Reader reader = new InputStreamReader(response.getContent(), charset);
        if (BuildConfigReader.debug) {
            reader = new CapturingReader(reader);
        }
        try {
            return mapper.readValue(reader, cls);
        } finally {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("RESPONSE : %s", ((CapturingReader)reader).captured));
        }
    }

    @SneakyThrows
    public <T> List<T> parseList(HttpResponse response, Class<T> cls)  {
        Charset charset = getResponseCharset(response);

        Reader reader = new InputStreamReader(response.getContent(), charset);
        if (BuildConfigReader.debug) {
            reader = new CapturingReader(reader);
        }
        try {
            // Builds List<cls> as a runtime type so the array's elements are parsed as cls.
            return mapper.readValue(reader, mapper.getTypeFactory().constructCollectionType(List.class, cls));
        } finally {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("RESPONSE : %s", ((CapturingReader)reader).captured));
        }
    }

    /**
     * A null or empty ID is not written, so a stored ID is never replaced by an empty one.
     */
    private void saveShareId(String shareId) {
        if (!TextUtils.isEmpty(shareId)) {
            // 保存
            PrefUtils.putStringPref(config, "com.quatefen.open.sdk_common.easy_share_id", shareId);
        }
    }

    private String loadShareId() {
        // Reads with the same key that saveShareId writes.
        return PrefUtils.getStringPref(config, "com.quatefen.open.sdk_common.easy_share_id");
    }

    // Only exclusion failures (412 EXCLUSION_FAILED) are retried, up to maxTrial.
    private boolean shouldRetry(HttpResponseException e, int trial, int maxTrial) {
        // Any other status, or a 412 with a different e.getStatusMessage(), fails at once. With maxTrial 3,
        // trials 1 to 4 are allowed, so a call is sent at most four times.
        boolean exclusionError = (e.getStatusCode() == 412 && "EXCLUSION_FAILED".equals(e.getStatusMessage()));
        if (exclusionError) {
            if (BuildConfigReader.debug) Log.e(TAG, String.format("exclusion error(trial=%d", trial), e);
            // With maxTrial 5, trial 5 still returns true and the caller retries as trial 6, which
            // returns false, so six sends in all.
            return trial <= maxTrial;
        }
        return false;
    }

    /**
     * Build endpoint URL from the pathPattern.
     */
    public RequestBuilder newRequest(Endpoint api) {
        // Creates a fresh builder on every call, so parameters from one request cannot carry over
        // into another.
        return new RequestBuilder(BuildConfigReader.calendarApiScheme, BuildConfigReader.calendarApiHost, api.pathPattern);
    }

    @SneakyThrows
    public static HttpContent toJsonBody(Object target) {
        // Serializes with the shared mapper, so requests and responses use one JSON configuration.
        return buildBody(JSON_TYPE, mapper.writeValueAsString(target));
    }

    /**
     * Encoded in UTF-8, with a text/plain content type.
     */
    public static HttpContent toTextBody(String text) {
        return buildBody(TEXT_TYPE, text);
    }

    @SneakyThrows
    private static HttpContent buildBody(HttpMediaType mediaType, String text) {
        // mediaType.build() gives the full Content-Type string, charset included. The bytes use
        // that same charset, which is UTF-8 for both body types here.
        return new ByteArrayContent(mediaType.build(), text.getBytes(mediaType.getCharsetParameter().name()));
    }

    /**
     * Copies every character returned by read(char[], int, int) into captured. FilterReader's
     * single-character read() calls the wrapped reader directly, so characters read that way are
     * not copied.
     */
    protected static class CapturingReader extends FilterReader {
        public final StringBuilder captured;
        protected CapturingReader(Reader in) {
            super(in);
            this.captured = new StringBuilder();
        }
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int ret = super.read(cbuf, off, len);
            // At end of stream ret is -1, and nothing is appended.
            if (ret >= 0) captured.append(cbuf, off, ret);
            return ret;
        }
    }
}
