/*
 * Calls the market REST API. Each public method builds a URL with a RequestBuilder, sends it
 * through the transport's request factory, parses the JSON reply into a data class and disconnects
 * the response in a finally block. Every request except the UUID lookup carries the shared
 * defaults from applyDefaults plus a device ID. fetchDeviceId reads that ID from preferences or,
 * when none is saved, gets it with an extra request to the UUID endpoint and stores it. Endpoint
 * paths are fixed when the enum loads, and their placeholders must be filled before build().
 */
package app.files;

import lombok.SneakyThrows;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.filedownload.PathTemplate;
import app.market.data.ContentCounts;
import app.market.data.MarketDetail;
import app.market.data.NotificationPage;
import app.market.data.ProductDetail;
import app.market.data.ProductSearch;
import app.market.data.ProviderList;
import app.market.data.RankingPage;
import app.market.data.RatingPage;
import app.util.AppUtils;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.PrefUtils;

import com.quatefen.sdk_common.http.data.market.ApiUuid;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpResponse;

import types2.MarketCategory;
import types2.ProductType;
import types2.SettingScope;
import types2.TargetGender;

/**
 * マーケットAPI アクセッサ
 */
public class MarketApiClient extends BaseApiClient {
    /**
     * Static, so the package and version data are looked up once per process by the first
     * constructor and reused by every later client.
     */
    private static String packageName;
    private static Integer versionCode;
    private static String versionName;
    /**
     * Read from the platform when the class loads; applyDefaults sends it as osVer.
     */
    private static String osVersion = Build.VERSION.RELEASE;
    /**
     * Passed to setApkType by applyDefaults.
     */
    private static String apkType = null;

    /**
     * Each constant pairs an HTTP method name with a path template; segments written as <name> are
     * placeholders that fillPath replaces.
     */
    public enum ApiEndpoint {
        /** バナー取得 */
        GET_BANNERS("GET", "/v1/banners"),
        /** おすすめコンテンツ取得 */
        GET_RECOMMEND("GET", "/v1/recommendations"),
        /** おすすめグループ */
        GET_GROUPS("GET", "/v1/groups"),
        /** ランキング */
        GET_RANKINGS("GET", "/v1/rankings"),
        /** カテゴリ一覧 取得 */
        GET_CATEGORIES("GET", "/v1/categories"),
        /** マーケット商品一覧 取得 */
        GET_PRODUCTS("GET", "/v1/products"),
        /** マーケット商品 取得 */
        GET_PRODUCT("GET", "/v1/products/<productId>"),
        /** マーケット商品 プロバイダ一覧 取得 */
        GET_PROVIDER("GET", "/v1/products/-/providers/<provider_id>"),
        /** マーケット商品 レビュー取得 */
        GET_RATINGS("GET", "/v1/ratings"),
        /** マーケット商品 マイレビュー取得 */
        GET_RATINGS_MINE("GET", "/v1/ratings/mine"),
        /** マーケット商品 レビュー投稿 */
        PUT_RATING("PUT", "/v1/ratings"),
        /** マーケット商品 レビュー削除 */
        DELETE_RATING("DELETE", "/v1/ratings"),
        /** デバイスID取得 */
        GET_UUID("GET", "/v1/getuuid"),
        /** お知らせ取得 */
        GET_NOTIFICATIONS("GET", "/v1/notifications"),
        ;

        public final String method;
        public final String pathPattern;

        /**
         * Runs once per constant when the enum loads, so the prefix is read from the build
         * configuration at that moment. The leading slash is dropped and the rest is split into
         * segments before being joined with the prefix, e.g. "/v1/products/<productId>" becomes
         * the segments "v1", "products", "<productId>".
         */
        ApiEndpoint(final String method, String pathPattern) {
            this.method = method;
            String pathPrefix = BuildConfigReader.marketApiPathPrefix;
            if(pathPattern.startsWith("/")) {
                pathPattern = pathPattern.substring(1);
            }
            this.pathPattern = PathTemplate.join(pathPrefix, pathPattern.split("/"));
        }
    }

    /**
     * Builds its transport with a null token key and with initialSync off.
     */
    public MarketApiClient(final TokenStoreContext context) {
        this(context, new TokenAuthHttp(context, null));
    }

    /**
     * Same as above with a chosen key, which the transport looks up in the token store.
     */
    public MarketApiClient(final TokenStoreContext context, String tokenKey) {
        this(context, new TokenAuthHttp(context, tokenKey));
    }

    /**
     * The static field guards the version lookup, so only the first client queries the package
     * manager. On any failure versionCode becomes -1 and versionName stays unset, and
     * applyDefaults then sends that as appVer.
     */
    public MarketApiClient(final TokenStoreContext context, final TokenAuthHttp transport) {
        super(context, transport);

        // バージョンコード
        if(versionCode == null) {
            try {
                packageName = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = info.versionCode;
                versionName = info.versionName;
            } catch (Exception e) {
                if(BuildConfigReader.debug) {
                    Log.e(tag, "failed to get version code.", e);
                }
                versionCode = -1;
            }
        }
    }

    /**
     * IDを保存する
     * @param deviceId
     */
    private void saveDeviceId(String deviceId) {
        // A null or empty ID removes the preference instead of saving an empty string, so the next
        // fetchDeviceId asks the server again.
        if (TextUtils.isEmpty(deviceId)) {
            PrefUtils.removePref(getContext(), "com.quatefen.open.sdk_common.market_device_id");
        } else {
            PrefUtils.putStringPref(getContext(), "com.quatefen.open.sdk_common.market_device_id", deviceId);
        }
    }

    /** 保存済みIDを読み込む */
    private String loadSavedDeviceId() {
        return PrefUtils.getStringPref(getContext(), "com.quatefen.open.sdk_common.market_device_id");
    }

    /**
     * 商品検索
     *
     * @param searchType
     * @param productContentType
     * @param searchWord
     * @param displayOrder
     * @param viewType
     * @param limit
     * @param nextPageParm
     * @return
     */
    public ProductSearch getProducts(SettingScope searchType, ProductType productContentType, List<String> searchWord, Boolean displayOrder, Boolean viewType, Integer limit, String nextPageParm) throws IOException {
        // The device ID is resolved while the builder chain runs, so the very first request may be
        // preceded by a separate UUID call. Search words are added one by one after the chain and
        // are sent as a list.
        MarketApiClient.RequestBuilder builder = newRequest(ApiEndpoint.GET_PRODUCTS)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setSearchType(searchType)
                .setContentType(productContentType)
                .setOrder(displayOrder)
                .setBannerView(viewType)
                .setLimit(limit)
                .nextPage(nextPageParm)
                ;

        // 検索ワード
        if(searchWord != null) {
            for (String word : searchWord) {
                builder.addSearchWord(word);
            }
        }

        // build() throws IllegalStateException if a path placeholder is still unfilled;
        // GET_PRODUCTS has none.
        GenericUrl request = builder.build();
        // execute() runs through this client's transport and its interceptor, so the headers,
        // timeouts, retries and 401 token refresh apply here. With the library's default settings,
        // an error status raises HttpResponseException before the body is parsed.
        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, ProductSearch.class);
        }finally{
            // Disconnecting in finally releases the connection whether parsing succeeds or throws.
            httpResponse.disconnect();
        }
    }

    /**
     * プロバイダ商品一覧取得
     * @param productId
     * @param provider_id
     * @param limit
     * @return
     */
    public ProviderList getProvider(String productId, String provider_id, Integer limit) throws IOException {
        // productId fills the path placeholder, while provider_id is sent as the productId query
        // parameter. fillPath must run before build(), or build() throws for the unfilled
        // placeholder.
        GenericUrl request = newRequest(ApiEndpoint.GET_PROVIDER)
                .fillPath(productId)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setLimit(limit)
                .setProductId(provider_id)
                .build();

        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, ProviderList.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * ランキング取得
     *
     * @param viewType
     * @param gender
     * @param productContentType
     * @param limit
     * @param nextPageParm
     * @return
     */
    public RankingPage getRankings(MarketCategory viewType, TargetGender gender, ProductType productContentType, Integer limit, String nextPageParm) throws IOException {
        // setViewType calls value() on its argument, so viewType must not be null, and a null
        // gender is sent as TargetGender.BOTH. The limit and the page cursor are left out when
        // null or empty.
        GenericUrl request = newRequest(ApiEndpoint.GET_RANKINGS)
                .applyDefaults(getContext())
                .setViewType(viewType)
                .setGender(gender)
                .setContentType(productContentType)
                .setDeviceId(fetchDeviceId())
                .setLimit(limit)
                .nextPage(nextPageParm)
                .build();

        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, RankingPage.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * マーケット商品 レビュー取得
     * @param productId
     * @param limit
     * @param nextPageParm
     * @return
     */
    public RatingPage getRatings(String productId, Integer limit, String nextPageParm) throws IOException {
        // A null limit and an empty nextPageParm are left out of the query.
        GenericUrl request = newRequest(ApiEndpoint.GET_RATINGS)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setProductId(productId)
                .setLimit(limit)
                .nextPage(nextPageParm)
                .build();

        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, RatingPage.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * おすすめコンテンツ取得
     * @param viewType
     * @param gender
     * @return
     */
    public ContentCounts getRecommendations(MarketCategory viewType, TargetGender gender) throws IOException {
        // Same rules as getRankings for viewType and gender; no limit or paging is sent.
        GenericUrl request = newRequest(ApiEndpoint.GET_RECOMMEND)
                .applyDefaults(getContext())
                .setViewType(viewType)
                .setGender(gender)
                .setDeviceId(fetchDeviceId())
                .build();

        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, ContentCounts.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * デバイスID取得
     * @return
     */
    public String fetchDeviceId() throws IOException {
        // Preferences act as a cache: a saved non-empty ID is returned with no network call.
        String dId = loadSavedDeviceId();
        if (!TextUtils.isEmpty(dId))
            return dId;

        // Built without applyDefaults or a device ID, so this request has no query parameters.
        GenericUrl request = newRequest(ApiEndpoint.GET_UUID)
                .build();
        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            ApiUuid response = parseBody(httpResponse, ApiUuid.class);
            // A missing response or response body yields null. saveDeviceId turns that null into
            // removing the stored ID, and the caller passes the null on to setDeviceId.
            String deviceId = response != null && response.response != null ? response.response.deviceId : null;
            saveDeviceId(deviceId);
            return deviceId;
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * レビュー投稿/編集
     * @param productId
     * @param rating
     * @param comment
     */
    public void putRating(String productId, int rating, String comment) throws IOException {
        // The product is identified by the productId query parameter, not by the path.
        GenericUrl request = newRequest(ApiEndpoint.PUT_RATING)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setProductId(productId)
                .build();

        Locale.getDefault();
        ObjectNode body = gson.createObjectNode();
        body.put("rating", rating);
        // An empty or null comment is omitted, so rating 4 with no comment sends {"rating":4}.
        if(!TextUtils.isEmpty(comment)) {
            body.put("comment", comment);
        }
        // createJsonBody serializes the node with the shared converter and labels it
        // application/json with UTF-8.
        HttpContent requestBody = createJsonBody(body);
        // No result is parsed; the response is only disconnected.
        HttpResponse httpResponse = getTransport().newCall().buildPutRequest(request, requestBody).execute();
        try {
        } finally {
            httpResponse.disconnect();
        }
    }

    /**
     * レビュー削除
     * @param productId
     */
    public void deleteRating(String productId) throws IOException {
        // As in putRating, the product goes in the query; no body is sent.
        GenericUrl request = newRequest(ApiEndpoint.DELETE_RATING)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setProductId(productId)
                .build();

        // Sent through newCall().buildDeleteRequest(request); the response is only released.
        HttpResponse httpResponse = getTransport().newCall().buildDeleteRequest(request).execute();
        try {
        } finally {
            httpResponse.disconnect();
        }
    }

    /**
     * おすすめグループ
     * @param groupId
     * @param viewType
     * @return
     */
    public MarketDetail getGroups(String groupId, Boolean viewType) throws IOException {
        // A true viewType adds bannerView=1; false or null sends nothing for it.
        GenericUrl request = newRequest(ApiEndpoint.GET_GROUPS)
                .applyDefaults(getContext())
                .setGroupId(groupId)
                .setDeviceId(fetchDeviceId())
                .setBannerView(viewType)
                .build();

        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, MarketDetail.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * マーケット商品 マイレビュー取得
     * @param productId
     * @return
     */
    public RatingValue getMyRating(String productId) throws IOException {
        // Reads from the ratings/mine endpoint for the product given as a query parameter.
        GenericUrl request = newRequest(ApiEndpoint.GET_RATINGS_MINE)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setProductId(productId)
                .build();
        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, RatingValue.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * お知らせ取得
     * @param calendarId
     * @return
     */
    public NotificationPage getNotifications(String calendarId, Integer limit, String nextPageParm) throws IOException {
        // calendarId is sent as given; limit and nextPageParm are left out when null or empty.
        GenericUrl request = newRequest(ApiEndpoint.GET_NOTIFICATIONS)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setCalendarId(calendarId)
                .setLimit(limit)
                .nextPage(nextPageParm)
                .build();

        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, NotificationPage.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * マーケット商品 取得
     * @param productId
     * @param viewType
     * @return
     */
    public ProductDetail getProduct(final String productId, Boolean viewType) throws IOException {
        // Unlike getProvider, the product ID goes only into the path placeholder, not into the
        // query.
        GenericUrl request = newRequest(ApiEndpoint.GET_PRODUCT)
                .fillPath(productId)
                .applyDefaults(getContext())
                .setDeviceId(fetchDeviceId())
                .setBannerView(viewType)
                .build();

        HttpResponse httpResponse = getTransport().newCall().buildGetRequest(request).execute();
        try {
            return parseBody(httpResponse, ProductDetail.class);
        }finally{
            httpResponse.disconnect();
        }
    }

    /**
     * Every builder starts from the configured scheme and host and the endpoint's prefixed path
     * template. The endpoint's method name is not used here, because each caller picks
     * buildGetRequest, buildPutRequest or buildDeleteRequest itself.
     */
    public RequestBuilder newRequest(final ApiEndpoint apiEndpoint) {
        return new RequestBuilder(
                BuildConfigReader.marketApiScheme,
                BuildConfigReader.marketApiHost,
                apiEndpoint.pathPattern);
    }

    /**
     * リクエスト作成クラス
     */
    public class RequestBuilder {
        /**
         * Query parameters are kept in a map keyed by name, so setting the same parameter twice
         * keeps the last value. path starts as the template and is changed only by fillPath.
         */
        private final String scheme;
        private final String host;
        private final String pathTemplate;
        private String path;
        private Map<String, String> params = new HashMap<>();
        /**
         * Kept apart from params because searchWord may repeat; build() adds it as one list value.
         */
        private List<String> searchWords = new ArrayList<>();

        protected RequestBuilder(final String scheme, final String host, final String pathTemplate) {
            this.scheme = scheme;
            this.host = host;
            this.pathTemplate = pathTemplate;
            this.path = pathTemplate;
        }

        /**
         * The placeholder check reports the first remaining <name>, e.g. a path
         * "v1/products/<productId>" fails with "Require path parameter: <productId>". Otherwise
         * the path is split on "/" into path parts, and the query map and search words are merged
         * into the URL.
         */
        public GenericUrl build() {
            GenericUrl request = new GenericUrl();
            request.setScheme(this.scheme);
            request.setHost(this.host);
            if(this.path.matches("^[^<]*<[^>]+>.*$")) {
                String firstmiss = this.path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                throw new IllegalStateException("Require path parameter: " + firstmiss);
            }
            request.setPathParts(Arrays.asList(this.path.split("/")));
            Map<String, Object> allParams = new HashMap<String, Object>();
            if(params.size() > 0) {
                allParams.putAll(params);
            }
            // 検索ワード
            if(this.searchWords != null && !this.searchWords.isEmpty()) {
                // GenericUrl writes a collection value as one repeated parameter per element, e.g.
                // the words "a" and "b" give searchWord=a&searchWord=b.
                allParams.put("searchWord", this.searchWords);
            }
            request.putAll(allParams);
            return request;
        }

        public RequestBuilder setBannerView(final Boolean viewType) {
            if(viewType != null && viewType) {
                params.put("bannerView", "1");
            }
            return this;
        }

        /**
         * Reads the default locale at call time, so a locale change affects only builders created
         * after it. Adds ctz, lcc, lcl, sop, apkType, appVer and osVer; setters called later use
         * other keys and leave these in place.
         */
        public RequestBuilder applyDefaults(final Context context) {
            Locale locale = Locale.getDefault();
            setTimeZone(AuthManager.getInstance().getDefaultTimeZoneId());
            setCountry(locale);
            setLanguage(locale);
            setSop(context);
            setApkType(apkType);
            setAppVersion(versionName);
            setOsVersion(osVersion);
            return this;
        }

        /**
         * A null or empty cursor sends nothing, so the first page is requested without
         * nextPageParm.
         */
        public RequestBuilder nextPage(String nextPageParm) {
            if(!TextUtils.isEmpty(nextPageParm)) {
                params.put("nextPageParm", nextPageParm);
            }
            return this;
        }

        /**
         * Replaces placeholders left to right, one per argument, cutting from the first '<' to the
         * first '>'. For "a/<x>/<y>" with "1" and "2", the path becomes "a/1/2". Too many
         * arguments throws "Unmatch parameters" and too few throws "Parameter is not enough". On
         * either error this.path is unchanged, because it is assigned only at the end.
         */
        public RequestBuilder fillPath(final String... params) {
            String path = this.path;
            for(String param : params) {
                int start = path.indexOf("<");
                if(start < 0) {
                    throw new IllegalArgumentException("Unmatch parameters: " + this.pathTemplate + " - " + TextUtils.join(", ", params));
                }
                int end = path.indexOf(">");
                path = path.substring(0, start) + param + path.substring(end+1);
            }
            if(path.indexOf('<') >= 0) {
                throw new IllegalArgumentException("Parameter is not enough");
            }
            this.path = path;
            return this;
        }

        /**
         * デフォルトパラメータ
         * @param key
         * @param value
         */
        protected void put(String key, String value) {
            // Every setter except setBannerView and nextPage writes through here; a null value is
            // stored as it is, since HashMap accepts null.
            params.put(key, value);
        }

        /**
         * OSバージョン
         * @param osVer
         * @return
         */
        public RequestBuilder setOsVersion(final String osVer) {
            put("osVer", osVer);
            return this;
        }

        /**
         * APKタイプ
         * @param apkType
         * @return
         */
        public RequestBuilder setApkType(final String apkType) {
            put("apkType", apkType);
            return this;
        }

        /**
         * アプリバージョン
         * @param appVer
         * @return
         */
        public RequestBuilder setAppVersion(final String appVer) {
            put("appVer", appVer);
            return this;
        }
        /**
         * カレンダーID
         * @param calendarId
         * @return
         */
        public RequestBuilder setCalendarId(final String calendarId) {
            put("calendarId", calendarId);
            return this;
        }

        /**
         * 国コード
         * @param locale
         * @return
         */
        public RequestBuilder setCountry(final Locale locale) {
            // Uses the locale's country code, which is empty for a locale that has no country.
            put("lcc", locale.getCountry());
            return this;
        }

        /**
         * デバイスID
         * @param deviceId
         * @return
         */
        public RequestBuilder setDeviceId(final String deviceId) {
            put("deviceId", deviceId);
            return this;
        }

        /**
         * 対象性別
         * ・指定なし：男女兼用
         *
         * @param gender
         * @return
         */
        public RequestBuilder setGender(final TargetGender gender) {
            // Because of the fallback, the gender parameter is always present.
            put("gender", String.valueOf((gender == null ? TargetGender.BOTH : gender).value()));
            return this;
        }

        /**
         * グループ識別ID
         *
         * @param groupId
         * @return
         */
        public RequestBuilder setGroupId(final String groupId) {
            put("groupId", groupId);
            return this;
        }

        /**
         * 言語コード
         * @param locale
         * @return
         */
        public RequestBuilder setLanguage(final Locale locale) {
            // Uses the locale's language code, e.g. "ja" for a Japanese locale.
            put("lcl", locale.getLanguage());
            return this;
        }

        /**
         * 1ページあたり取得件数
         *
         * @param limit
         * @return
         */
        public RequestBuilder setLimit(final Integer limit) {
            // Zero or negative limits are sent as given; only null is skipped.
            if(limit != null) {
                put("limit", String.valueOf(limit));
            }
            return this;
        }

        /**
         * 表示順
         * ・true : 2
         * ・false : 1
         * ・指定なし : 送信しない
         *
         * @param order
         * @return
         */
        public RequestBuilder setOrder(final Boolean order) {
            if(order != null) {
                put("order", order ? "2" : "1");
            }
            return this;
        }

        /**
         * プラグインコンテンツ区分
         *
         * @param contentType
         * @return
         */
        public RequestBuilder setContentType(final ProductType contentType) {
            if(contentType != null) {
                put("productContentType", String.valueOf(contentType.value()));
            }
            return this;
        }

        /**
         * 商品識別ID
         *
         * @param productId
         * @return
         */
        public RequestBuilder setProductId(final String productId) {
            put("productId", productId);
            return this;
        }

        /**
         * 検索対象
         *
         * @param searchType
         * @return
         */
        public RequestBuilder setSearchType(final SettingScope searchType) {
            // searchType must not be null, because value() is called on it; getProducts passes it
            // straight through.
            put("searchType", searchType.value());
            return this;
        }

        /** 検索ワード */
        public RequestBuilder addSearchWord(String searchWord) {
            // Duplicates are kept, and a null word is added like any other.
            searchWords.add(searchWord);
            return this;
        }

        /**
         * sop パラメータ
         *
         * @param context
         * @return
         */
        public RequestBuilder setSop(final Context context) {
            // SIMHASH
            put("sop", AppUtils.getSimHash(context));
            return this;
        }

        /**
         * タイムゾーン
         *
         * @param timeZone
         * @return
         */
        public RequestBuilder setTimeZone(final String timeZone) {
            put("ctz", timeZone);
            return this;
        }

        /**
         * 表示種別
         *
         * @param viewType
         * @return
         */
        public RequestBuilder setViewType(MarketCategory viewType) {
            // viewType must not be null, because value() is called on it.
            put("viewType", viewType.value());
            return this;
        }
    }
}
