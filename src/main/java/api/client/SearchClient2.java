/*
 * Builds search API URLs from many optional filters and runs GET requests against two versioned
 * endpoints, parsing each body as a calendar or node response according to the search type. Each
 * call to buildParams gets a fresh RequestBuilder from the overridable newBuilder factory and
 * chains setters that fill a parameter map; build then turns the map into a GenericUrl. The client
 * keeps per-instance user fields set by setSearchParams and stores in preferences the user info
 * returned by calendar searches. While that stored info is unexpired, it supplies the userGroupId
 * of later requests. In each request method a 404 yields null instead of an exception.
 */
package api.client;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import agreement.AdvertisingIdUtil;

import app.filedownload.PathTemplate;
import app.files.AppContextWrapper;
import app.files.BaseApiClient;
import app.files.HttpLogInterceptor;
import app.prefs.GeneralPreferences;

import app.util.BuildConfigReader;
import app.util.PrefUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

import response.EventSearchResponse;
import response.JsonSearchResponse;
import response.SearchResponse;
import response.UserInfo;

import types.Gender;
import types.Platform;
import types2.TargetGender;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.GenericUrl;

public class SearchClient2 extends BaseApiClient {
    /**
     * Scheme, host and path prefix come from build configuration, so the two constants differ only
     * in their version segment.
     */
    public enum Endpoint {
        GET_SEARCH_V0("GET", BuildConfigReader.eventSearchApiScheme, BuildConfigReader.eventSearchApiHost, BuildConfigReader.eventSearchApiPathPrefix, "/v0/search.json"),
        GET_SEARCH_V1("GET", BuildConfigReader.eventSearchApiScheme, BuildConfigReader.eventSearchApiHost, BuildConfigReader.eventSearchApiPathPrefix, "/v1/search.json");

        public final String method, scheme, host, pathPattern;

        Endpoint(String method, String scheme, String host, String basePath, String path) {
            this.method = method;
            this.scheme = scheme;
            this.host = host;

            // For example "/v1/search.json" loses its leading slash and splits into "v1" and
            // "search.json", which PathTemplate.join combines with the base path.
            String p = path;
            if(p.startsWith("/")) {
                p = p.substring(1);
            }
            this.pathPattern = PathTemplate.join(basePath, p.split("/"));
        }
    }

    public class RequestBuilder {

        private final String scheme, host, pathPattern;
        private String path;
        /**
         * A later put with the same key replaces the earlier value, so the order of setter calls
         * decides which value is sent.
         */
        private Map<String, String> params = new HashMap<>();

        protected RequestBuilder(String scheme, String host, String pathPattern) {
            this.scheme = scheme;
            this.host = host;
            this.pathPattern = pathPattern;

            this.path = pathPattern;
        }

        public GenericUrl build() {
            GenericUrl req = new GenericUrl();
            req.setScheme(scheme);
            req.setHost(host);
            // A path such as "v1/<id>/x" matches, and the replaceAll keeps only the first
            // placeholder, so the error reads "Require path parameter: <id>".
            if(path.matches("^[^<]*<[^>]+>.*$")) {
                String param = path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                throw new IllegalStateException("Require path parameter: "+param);
            }
            // Each slash-separated segment is handed to GenericUrl as a separate path part, and
            // every collected parameter becomes a query parameter.
            req.setPathParts(Arrays.asList(path.split("/")));
            if(params.size() > 0) {
                req.putAll(params);
            }
            return req;
        }

        public RequestBuilder setAdvertisingId(Context context) {
            String advId = AdvertisingIdUtil.getAdvertisingIdSafe(context);
            // An empty or null advertising ID leaves the advId parameter out entirely.
            if(!TextUtils.isEmpty(advId)) {
                params.put("advId", advId);
            }
            return this;
        }

        public RequestBuilder setGenre(String genre) {
            // Writes the same "genre" key as setGenreText; buildParams calls this one later, so a
            // non-empty genre here overrides the genre text.
            if(!TextUtils.isEmpty(genre)) {
                params.put("genre", genre);
            }
            return this;
        }

        public RequestBuilder setContentIds(String... contentIds) {
            if (contentIds != null && contentIds.length > 0) {
                // Several IDs travel as one comma-joined value, for example "a,b" for two IDs.
                String join = StringUtils.join(contentIds, ",");
                params.put("contentsId", join);
            }
            return this;
        }

        public RequestBuilder setDataModel(String dataModel) {
            if(!TextUtils.isEmpty(dataModel)) {
                params.put("dataModel", dataModel);
            }
            return this;
        }

        public RequestBuilder setDatetimeRange(Long from, Long to, String timezone) {
            // Both bounds must be non-null, or no date parameters are sent. Each bound is
            // formatted as ISO text in the given zone, or in TzDateTime's default zone when
            // timezone is null or empty.
            if(from != null && to != null) {
                TzDateTime time;
                if(TextUtils.isEmpty(timezone)) {
                    time = new TzDateTime();
                } else {
                    time = new TzDateTime(timezone);
                }
                time.setMillis(from);
                params.put("datetimeFrom" , time.formatIso(true));
                time.setMillis(to);
                params.put("datetimeTo", time.formatIso(true));

                // An empty timezone still adds timezoneId, taken from the default-zone TzDateTime,
                // whereas a null timezone leaves it out.
                if(timezone != null) {
                    params.put("timezoneId", time.zoneId);
                }
            }
            return this;
        }

        public RequestBuilder setDetailTags(String... detailTags) {
            if (detailTags != null && detailTags.length > 0) {
                String join = StringUtils.join(detailTags, ",");
                params.put("detailTags", join);
            }
            return this;
        }

        /**
         * Reads the client fields set by setSearchParams at build time and adds only the non-empty
         * ones. buildParams calls this last, so these values replace any same-named pairs.
         */
        public RequestBuilder addUserInfo(){
            if(!TextUtils.isEmpty(uuId)){
                params.put("uuId", uuId);
            }
            if(!TextUtils.isEmpty(sex)){
                params.put("sex", sex);
            }
            if(!TextUtils.isEmpty(category)){
                params.put("category", category);
            }
            if(!TextUtils.isEmpty(engine)){
                params.put("engine", engine);
            }
            if(!TextUtils.isEmpty(space)){
                params.put("space", space);
            }
            return this;
        }

        public RequestBuilder setGenreText(String genre) {
            if (!TextUtils.isEmpty(genre)) {
                params.put("genre", genre);
            }
            return this;
        }

        public RequestBuilder setKeyword(String keyword) {
            if (!TextUtils.isEmpty(keyword)) {
                params.put("keyWord", keyword);
            }
            return this;
        }

        public RequestBuilder setLocale(Locale locale) {
            setLanguage(locale);
            setCountry(locale);

            return this;
        }

        public RequestBuilder setLocation(Location location) {
            // A null location adds nothing. Otherwise the position is sent in five forms; the last
            // two are formatCoordinate output with the degree sign, apostrophe and decimal point
            // removed, so latitude 35.6895 becomes "35°41'22.20" and then "35412220".
            if(location != null) {
                params.put("latlon", location.getLatitude() + "," + location.getLongitude());
                params.put("lat", String.valueOf(location.getLatitude()));
                params.put("lng", String.valueOf(location.getLongitude()));
                params.put("latitude", formatCoordinate(location.getLatitude()).replace("°", "").replace("'","").replace(".", ""));
                params.put("longitude", formatCoordinate(location.getLongitude()).replace("°", "").replace("'","").replace(".", ""));
            }
            return this;
        }

        // degrees, minutes and seconds
        public String formatCoordinate(double coordinate) {
            // Works on the absolute value and puts the sign back as a leading minus. Minutes and
            // seconds are truncated then formatted, with seconds padded to width five and two
            // decimals, so 5.5 seconds prints as "05.50".
            double abs = Math.abs(coordinate);
            int deg = (int) abs;
            double minuteDbl = (abs - deg) * 60;
            int minute = (int) minuteDbl;
            double secondDbl = (minuteDbl - minute) * 60;

            return String.format(Locale.US,
                    "%s%d\u00B0%02d'%05.2f", coordinate < 0 ? "-" : "", deg, minute, secondDbl);
        }

        @Deprecated
        public RequestBuilder putPairs(String[]... pairs) {
            // Only pairs of exactly two non-empty strings are added; null, blank, shorter or
            // longer pairs are skipped. Running after the named setters, a pair can replace any of
            // their keys, and a non-empty value from addUserInfo can in turn replace it.
            if (pairs != null && pairs.length > 0) {
                for (String[] pair : pairs) {
                    if (pair != null && pair.length == 2 && !TextUtils.isEmpty(pair[0]) && !TextUtils.isEmpty(pair[1])) {
                        params.put(pair[0], pair[1]);
                    }
                }
            }
            return this;
        }

        public RequestBuilder setTags(String... tags) {
            if (tags != null && tags.length > 0) {
                String join = StringUtils.join(tags, ",");
                params.put("tags", join);
            }
            return this;
        }

        public RequestBuilder setUserGroupId() {
            // Prefers the stored, unexpired group ID from the last calendar search. Failing that,
            // it derives one from the saved recommend_gender preference, which defaults to both
            // genders, and maps an unmatched value to Gender.UNKNOWN. The parameter is put in
            // every case.
            String groupId = getUserGroupId();
            if(TextUtils.isEmpty(groupId)) {
                int gender = GeneralPreferences.getInstance().getIntDefault("recommend_gender", TargetGender.BOTH.value().intValue());
                Gender userGender = Gender.valueOfSelf(TargetGender.valueOfSelf(gender));
                if(userGender == null) {
                    userGender = Gender.UNKNOWN;
                }
                groupId = userGender.value();
            }
            params.put("userGroupId", groupId);
            return this;
        }

        public RequestBuilder setApiVersion() {
            params.put("apiVersion", "0.0.2");
            return this;
        }

        public RequestBuilder setApkType() {
            params.put("apktype", "Agenda");
            return this;
        }

        public RequestBuilder setByDate(boolean byDate) {
            // Always sent, as the text true or false.
            params.put("byDate", byDate ? "true" : "false");
            return this;
        }

        public RequestBuilder setCountry(Locale locale) {
            params.put("country", locale.getCountry());
            return this;
        }

        public RequestBuilder setLanguage(Locale locale) {
            params.put("language", locale.getLanguage());
            return this;
        }

        public RequestBuilder setLimit(int limit) {
            // Sent as given, including zero or negative values; no range is enforced here.
            params.put("limit", String.valueOf(limit));
            return this;
        }

        public RequestBuilder setPlatform() {
            params.put("platform", Platform.ANDROID.value());
            return this;
        }

        public RequestBuilder setRadius(Float meters) {
            if(meters != null) {
                // Uses Float.toString, so 500 metres is sent as "500.0".
                params.put("radius", meters.toString());
            }
            return this;
        }

        public RequestBuilder setSort(int sort) {
            params.put("sort", String.valueOf(sort));
            return this;
        }
    }

    private static final String TAG = SearchClient2.class.getSimpleName();

    /**
     * Per-client values that addUserInfo reads each time a URL is built, so a change affects only
     * later requests.
     */
    private String uuId;
    private String category;
    private String sex;
    private String engine;
    private String space;

    /**
     * Replaces all five values at once; passing null for one drops that parameter from later
     * requests.
     */
    public void setSearchParams(String uuId, String category, String sex, String engine, String space) {
        this.uuId = uuId;
        this.category = category;
        this.engine = engine;
        this.sex = sex;
        this.space = space;
    }

    public String getSpace() {
        return space;
    }

    /**
     * Turns the two Integer values into epoch milliseconds with one TzDateTime in the given
     * timezone, leaving a bound null when its argument is null. It then calls search, which a
     * subclass such as CachedSearchClient can route through its cache.
     */
    public SearchResponse searchByDateRange(Endpoint endpoint, SearchResponse.SearchType type, Integer dateFrom, Integer dateTo, String timezone, boolean byDate, final int sort, Location location, Float radius, String dataModel, String genreText, String genre, String keyword, String[] tags, String[] detailTags, String[] contentsIds, int limit, String[]... pairs) throws IOException {
        TzDateTime time = new TzDateTime(timezone);

        Long from = null, to = null;
        if(dateFrom != null) {
            time.setTimeOfDay(dateFrom);
            // from is read before dateTo is applied because the same TzDateTime instance is reused
            // for both bounds.
            from = time.getMillis(false);
        }
        if(dateTo != null) {
            time.setTimeOfDay(dateTo);
            to = time.getMillis(false);
        }

        return search(endpoint, type, from, to, timezone, byDate, sort, location, radius, dataModel, genreText, genre, keyword, tags, detailTags, contentsIds, limit, pairs);
    }

    /**
     * Returns null on a 404 or when the type is neither a calendar type nor Node. Other HTTP
     * errors are rethrown, and an OutOfMemoryError while reading becomes an IOException.
     */
    public SearchResponse search(Endpoint endpoint, SearchResponse.SearchType type, Long from, Long to, String timezone, boolean byDate, final int sort, Location location, Float radius, String dataModel, String genreText, String genre, String keyword, String[] tags, String[] detailTags, String[] contentsIds, int limit, String[]... pairs) throws IOException {
        GenericUrl req = buildParams(endpoint, from, to, timezone, byDate, sort, location, radius, dataModel, genreText, genre, keyword, tags, detailTags, contentsIds, limit, pairs);

        HttpRequest call = getTransport().newCall().buildGetRequest(req);

        HttpResponse res = null;
        SearchResponse ret = null;
        try {
            res = call.execute();
            if (type == SearchResponse.SearchType.EventCalendar || type == SearchResponse.SearchType.PlatformCalendar) {
                ret = parseBody(res, EventSearchResponse.class);
                if(ret != null && ((EventSearchResponse) ret).response != null) {
                    // A calendar response without userInfo removes the stored info, so the next
                    // request falls back to the gender-based group.
                    storeUserInfo(((EventSearchResponse) ret).response.userInfo);
                }
            } else if (type == SearchResponse.SearchType.Node) {
                ret = parseBody(res, JsonSearchResponse.class);
            }

        } catch (HttpResponseException e) {
            switch (e.getStatusCode()) {
                case 404:
                    break;
                default:
                    throw e;
            }
        } catch (OutOfMemoryError e) {
            throw new IOException("Response too large");
        } finally {
            if(res != null) {
                res.disconnect();
            }
        }
        return ret;
    }

    /**
     * Always parses as a node response and, unlike search, never touches the stored user info. The
     * primitive bounds are boxed into non-null values, so both date parameters are always sent.
     */
    public JsonSearchResponse fetchNode(Endpoint endpoint, long from, long to, String timezone, boolean byDate, final int sort, Location location, Float radius, String dataModel, String genreText, String genre, String keyword, String[] tags, String[] detailTags, String[] contentsIds, int limit, String[]... pairs) throws IOException {
        GenericUrl req = buildParams(endpoint, from, to, timezone, byDate, sort, location, radius, dataModel, genreText, genre, keyword, tags, detailTags, contentsIds, limit, pairs);

        HttpRequest call = getTransport().newCall().buildGetRequest(req);

        HttpResponse res = null;
        JsonSearchResponse ret = null;
        try {
            res = call.execute();
            ret = parseBody(res, JsonSearchResponse.class);
        } catch (HttpResponseException e) {
            switch (e.getStatusCode()) {
                case 404:
                    break;
                default:
                    throw e;
            }
        } catch (OutOfMemoryError e) {
            throw new IOException("Response too large");
        } finally {
            if(res != null) {
                res.disconnect();
            }
        }
        return ret;
    }

    public JsonSearchResponse fetchNodeByDateRange(Endpoint endpoint, Integer dateFrom, Integer dateTo, String timezone, boolean byDate, final int sort, Location location, Float radius, String platformGenre, String genreText, String genre, String keyword, String[] tags, String[] detailTags, String[] contentsId, int limit, String[]... pairs) throws IOException {
        TzDateTime time = new TzDateTime(timezone);

        Long from = null, to = null;
        if(dateFrom != null) {
            time.setTimeOfDay(dateFrom);
            from = time.getMillis(false);
        }
        if(dateTo != null) {
            time.setTimeOfDay(dateTo);
            to = time.getMillis(false);
        }

        // With either bound missing, the request goes through the overridable search with the Node
        // type, which in CachedSearchClient may be served from its cache. With both bounds
        // present, fetchNode is called directly and that override is bypassed. For Node, search
        // returns a JsonSearchResponse or null, so the cast holds.
        if(from == null || to == null) {
            return (JsonSearchResponse) search(endpoint, SearchResponse.SearchType.Node, from, to, timezone, byDate, sort, location, radius, platformGenre, genreText, genre, keyword, tags, detailTags, contentsId, limit, pairs);
        }
        return fetchNode(endpoint, from, to, timezone, byDate, sort, location, radius, platformGenre, genreText, genre, keyword, tags, detailTags, contentsId, limit, pairs);
    }

    protected GenericUrl buildParams(Endpoint endpoint, Long from, Long to, String timezone, boolean byDate, final int sort, Location location, Float radius, String dataModel, String genreText, String genre, String keyword, String[] tags, String[] detailTags, String[] contentsIds, int limit, String[]... pairs) {
        // The order of the chain matters because later setters overwrite earlier keys in the map.
        // Locale.getDefault is read on every call, so a changed device locale shows up in the next
        // request.
        return newBuilder(endpoint)
                .setAdvertisingId(getContext())
                .setPlatform()
                .setApkType()
                .setApiVersion()
                .setLocale(Locale.getDefault())
                .setDatetimeRange(from, to, timezone)
                .setLimit(limit)
                .setByDate(byDate)
                .setSort(sort)
                .setUserGroupId()
                .setLocation(location)
                .setRadius(radius)
                .setDataModel(dataModel)
                .setGenreText(genreText)
                .setGenre(genre)
                .setKeyword(keyword)
                .setTags(tags)
                .setDetailTags(detailTags)
                .setContentIds(contentsIds)

                .putPairs(pairs)
                .addUserInfo()
                .build();
    }

    /**
     * The interceptor is passed on to BaseApiClient; CachedSearchClient supplies its own subclass
     * here.
     */
    public SearchClient2(AppContextWrapper context, HttpLogInterceptor interceptor) {
        super(context, interceptor);
    }

    /**
     * Overridable hook that lets CachedSearchClient reach the private storeUserInfo.
     */
    protected void applyUserInfo(UserInfo userInfo) {
        storeUserInfo(userInfo);
    }

    private void storeUserInfo(UserInfo userInfo) {
        if(userInfo == null) {
            PrefUtils.removePref(getContext(), "com.quatefen.open.sdk_common.search_user_info");
        } else {
            PrefUtils.putObjectPref(getContext(), "com.quatefen.open.sdk_common.search_user_info", userInfo);
        }
    }
    private String getUserGroupId() {
        UserInfo userInfo = PrefUtils.getObjectPref(getContext(), "com.quatefen.open.sdk_common.search_user_info", UserInfo.class);
        if(userInfo != null) {
            // Expired info is treated as absent, but it stays in preferences until a calendar
            // response replaces or removes it.
            if(!userInfo.isExpired()) {
                return userInfo.userGroupId;
            }
        }
        return null;
    }


    /**
     * CachedSearchClient overrides this to return its own builder, and buildParams picks up
     * whichever builder this returns.
     */
    public RequestBuilder newBuilder(Endpoint endpoint) {
        return new RequestBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
    }

}
