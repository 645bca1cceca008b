/*
 * Builds and sends billing requests over an authenticated HTTP transport: premium-status checks,
 * selling-product lookups and paged purchase histories. Each call picks a BillingEndpoint and gets
 * a BillingRequestBuilder from newRequestBuilder. It then fills path placeholders and query
 * parameters, builds a GenericUrl, executes it and disconnects the response in a finally block.
 * Package name, version and OS release sit in static fields, so the first client constructed fills
 * them for every later one. Paged calls return a PageRequest whose nextIterator keeps one response
 * open between pages and closes it before the next fetch.
 */
package api.client;

import lombok.SneakyThrows;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import app.filedownload.PathTemplate;
import app.files.BaseApiClient;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.paging.ItemPage;
import app.paging.PagingIterator;
import billing.PaymentRoute;
import billing2.PurchaseInfo;
import billing2.ServiceInfoList;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import api.ApiResponse;

import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

public class BillingClient extends BaseApiClient {

    /**
     * Static app identity shared by every instance of the class. It is set once by the first
     * constructor and then reused.
     */
    private static String packageName;
    private static Integer versionCode;
    private static String versionName;
    /**
     * Read from the platform when the class loads, unlike the other static fields, which wait for
     * a constructor.
     */
    private static String osRelease = Build.VERSION.RELEASE;
    private static String apkType = null;

    /**
     * The first six endpoints go to the payment server (BuildConfigReader.payApi*); the rest take
     * scheme, host and prefix from the market API settings.
     */
    static enum BillingEndpoint {
        GET_CHECK_PREMIUM_STATUS("GET", BuildConfigReader.payApiScheme, BuildConfigReader.payApiHost, BuildConfigReader.payApiPathPrefix, "/v1/premium/available"),
        GET_BILLING_PRODUCTS("GET", BuildConfigReader.payApiScheme, BuildConfigReader.payApiHost, BuildConfigReader.payApiPathPrefix, "/v1/billing/products"),
        GET_BILLING_ORDER_INFO("GET", BuildConfigReader.payApiScheme, BuildConfigReader.payApiHost, BuildConfigReader.payApiPathPrefix, "/v1/order/info"),
        POST_GOOGLE_PLAY("POST", BuildConfigReader.payApiScheme, BuildConfigReader.payApiHost, BuildConfigReader.payApiPathPrefix, "/v1/googleplay"),
        PUT_GOOGLE_PLAY("PUT", BuildConfigReader.payApiScheme, BuildConfigReader.payApiHost, BuildConfigReader.payApiPathPrefix, "/v1/googleplay"),
        DELETE_GOOGLE_PLAY("DELETE", BuildConfigReader.payApiScheme, BuildConfigReader.payApiHost, BuildConfigReader.payApiPathPrefix, "/v1/googleplay"),

        GET_HISTORIES("GET", BuildConfigReader.marketApiScheme, BuildConfigReader.marketApiHost, BuildConfigReader.marketApiPathPrefix, "/v1/billing/histories"),
        GET_ORDER_INFO("GET", BuildConfigReader.marketApiScheme, BuildConfigReader.marketApiHost, BuildConfigReader.marketApiPathPrefix, "/v1/billing/order"),
        /**
         * The only billing entry with a placeholder. Callers must fill <productId> before build(),
         * or build() throws.
         */
        GET_SELLING_PRODUCTS("GET", BuildConfigReader.marketApiScheme, BuildConfigReader.marketApiHost, BuildConfigReader.marketApiPathPrefix, "/v1/billing/products/<productId>"),
        GET_PRODUCT("GET", BuildConfigReader.marketApiScheme, BuildConfigReader.marketApiHost, BuildConfigReader.calendarApiPathPrefix, "/v1/billing/products"),

        ;

        public final String method;
        public final String scheme;
        public final String host;
        public final String pathPattern;

        /**
         * Strips one leading slash and splits the path on "/" so that PathTemplate.join gets
         * segments. For example, "/v1/googleplay" becomes ["v1", "googleplay"], joined onto the
         * endpoint's prefix.
         */
        private BillingEndpoint(String method, String scheme, String host, String pathBase, String path) {
            this.method = method;
            this.scheme = scheme;
            this.host = host;
            path = path.startsWith("/") ? path.substring(1) : path;
            this.pathPattern = PathTemplate.join(pathBase,
                    path.split("/"));
        }
    }

    /**
     * Collects one endpoint's scheme, host, path and query parameters until build(). The path
     * starts as the endpoint pattern and is replaced only by a successful fillPathParams, while
     * pathTemplate keeps the original pattern for error messages.
     */
    public class BillingRequestBuilder {
        private final String scheme;
        private final String host;
        private final String pathTemplate;
        private String path;
        /**
         * Query parameters. A later setter with the same key overwrites the earlier value.
         */
        private Map<String, String> params = new HashMap<>();

        private BillingRequestBuilder(String scheme, String host, String path) {
            this.scheme = scheme;
            this.host = host;
            this.pathTemplate = this.path = path;
        }

        public GenericUrl build() {
            GenericUrl req = new GenericUrl();
            req.setScheme(scheme);
            req.setHost(host);
            // Refuses to build while any <name> placeholder is left and names the first one. For
            // example, "v1/billing/products/<productId>" throws with "Require path parameter:
            // <productId>".
            if (path.matches("^[^<]*<[^>]+>.*$")) {
                throw new IllegalStateException("Require path parameter: " + path.replaceAll("^[^<]*(<[^>]+>).*$", "$1"));
            }
            // Each "/"-separated segment becomes one GenericUrl path part.
            req.setPathParts(Arrays.asList(path.split("/")));
            if (params.size() > 0) {
                req.putAll(params);
            }
            return req;
        }

        /**
         * Sets both lcl (language) and lcc (country) from one locale. For example, ja_JP gives
         * lcl=ja and lcc=JP.
         */
        public BillingRequestBuilder setLocale(Locale locale) {
            setLanguage(locale);
            setCountry(locale);
            return this;
        }

        /**
         * Empty or null tokens are ignored, so a first-page request carries no nextPageToken.
         */
        public BillingRequestBuilder setNextPageToken(String nextToken) {
            if (!TextUtils.isEmpty(nextToken)) {
                params.put("nextPageToken", nextToken);
            }
            return this;
        }

        /**
         * Replaces placeholders left to right, one per argument. It works on a local copy, so a
         * call that throws leaves this.path unchanged. For "a/<x>/b/<y>" with ("1","2"), the first
         * pass gives "a/1/b/<y>" and the second gives "a/1/b/2". An argument with no placeholder
         * left throws "Unmatch parameters", and placeholders left after the last argument throw
         * "Parameter is not enough".
         */
        public BillingRequestBuilder fillPathParams(String... params) {
            String path = this.path;
            for (String p : params) {
                int f = path.indexOf("<");
                if (f < 0) {
                    throw new IllegalArgumentException("Unmatch parameters: " + pathTemplate + " - " + TextUtils.join(", ", params));
                }
                // The first '>' in the path closes the placeholder found at f, and p is spliced in
                // place of the whole "<...>".
                int e = path.indexOf(">");
                path = path.substring(0, f)
                        + p
                        + path.substring(e + 1);
            }
            if (path.indexOf('<') >= 0) {
                throw new IllegalArgumentException("Parameter is not enough");
            }
            this.path = path;
            return this;
        }

        public BillingRequestBuilder setOsVersion(String osVersion) {
            params.put("osVer", osVersion);
            return this;
        }

        public BillingRequestBuilder setApkType(String type) {
            params.put("apkType", type);
            return this;
        }

        public BillingRequestBuilder setAppVersion(String version) {
            params.put("appVer", version);
            return this;
        }

        /**
         * Sent as the string "1".
         */
        public BillingRequestBuilder setAvailableOnly() {
            params.put("availableOnly", String.valueOf(1));
            return this;
        }

        public BillingRequestBuilder setCountry(Locale locale) {
            params.put("lcc", locale.getCountry());
            return this;
        }

        public BillingRequestBuilder setLanguage(Locale locale) {
            params.put("lcl", locale.getLanguage());
            return this;
        }

        public BillingRequestBuilder setLimit(int limit) {
            params.put("limit", String.valueOf(limit));
            return this;
        }

        public BillingRequestBuilder setProductId(String productId) {
            params.put("productId", productId);
            return this;
        }

        /**
         * A null route adds nothing, so the request then has no sellingType parameter.
         */
        public BillingRequestBuilder setSellingType(PaymentRoute sellingType) {
            if (sellingType != null) {
                params.put("sellingType", String.valueOf(sellingType.value()));
            }
            return this;
        }

        public BillingRequestBuilder setServiceId(String serviceId) {
            params.put("serviceId", serviceId);
            return this;
        }

        /**
         * The sop value is whatever AppUtils.getSimHash returns for the given context.
         */
        public BillingRequestBuilder setSop(Context context) {
            params.put("sop", AppUtils.getSimHash(context));
            return this;
        }
    }

    /**
     * Only the first constructor reads package info, because versionCode stays non-null
     * afterwards. If the lookup throws, versionCode becomes -1 so later constructors do not retry,
     * and versionName and apkType stay null.
     */
    public BillingClient(TokenStoreContext context, TokenAuthHttp transport) {
        super(context, transport);
        if (versionCode == null) {
            try {
                packageName = context.getPackageName();
                PackageInfo packageInfo= context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
                // apkType reuses the package name.
                apkType = packageName;
            } catch(Exception e) {
                versionCode = -1;
            }
        }
    }

    /**
     * Writes the result into available[0], which is true only when the body is exactly "VERIFIED".
     * The method returns true once the body has been read, and HTTP failures are thrown instead.
     * The caller must pass an array of length at least one.
     */
    @SneakyThrows
    public boolean checkPremiumStatus(boolean[] available) throws HttpResponseException {
        GenericUrl req = newRequestBuilder(BillingEndpoint.GET_CHECK_PREMIUM_STATUS).build();
        HttpRequest call = getTransport().newCall().buildGetRequest(req);
        HttpResponse res = call.execute();
        try {
            available[0] = "VERIFIED".equals(res.parseAsString());
        } finally {
            res.disconnect();
        }
        return true;
    }

    @SneakyThrows
    public ServiceInfoList getSellingProducts(String productId, PaymentRoute sellingType)
            throws HttpResponseException {
        // The product id fills the <productId> segment. Locale, SIM hash, the static app identity
        // and the OS release go as query parameters, and sellingType is sent only when non-null.
        GenericUrl req = newRequestBuilder(BillingEndpoint.GET_SELLING_PRODUCTS)
                .fillPathParams(productId)
                .setLocale(Locale.getDefault())
                .setSop(getContext())
                .setApkType(apkType)
                .setAppVersion(versionName)
                .setOsVersion(osRelease)
                .setSellingType(sellingType)
                .build();
        HttpRequest call = getTransport().newCall().buildGetRequest(req);
        HttpResponse res = call.execute();
        try {
            // The body is parsed into ServiceInfoList before the finally block disconnects the
            // response.
            return parseBody(res, ServiceInfoList.class);
        } finally {
            res.disconnect();
        }
    }

    /**
     * Wraps the client id in a new TokenAuthHttp and delegates to the main constructor, which
     * fills the static app identity.
     */
    public BillingClient(TokenStoreContext context, String clientId) {
        this(context, new TokenAuthHttp(context, clientId));
    }

    /**
     * Each call returns a fresh builder, so parameters never carry over between requests.
     */
    public BillingRequestBuilder newRequestBuilder(BillingEndpoint endpoint) {
        return new BillingRequestBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
    }

    /**
     * Each page's request is built by the buildRequest override below whenever nextIterator asks
     * for a page.
     */
    public PageRequest<PurchaseInfo> getHistories(final boolean availableOnly,
                                                  final String serviceId,
                                                  final String productId) {
        return new PageRequest<PurchaseInfo>(PurchaseInfo.class, null) {
            @Override
            @SneakyThrows
            protected HttpRequest buildRequest(String pageToken, String initialNextPageToken) {
                // Filters are applied again for every page. Each is sent only when set:
                // availableOnly when true, and the ids when non-empty.
                BillingRequestBuilder builder = newRequestBuilder(BillingEndpoint.GET_HISTORIES)
                        .setLocale(Locale.getDefault());
                if (availableOnly) {
                    builder.setAvailableOnly();
                }
                if (!TextUtils.isEmpty(serviceId)) {
                    builder.setServiceId(serviceId);
                }
                if (!TextUtils.isEmpty(productId)) {
                    builder.setProductId(productId);
                }
                // The first page sends the default fetch limit. Later pages send only the server's
                // page token and no limit.
                if (TextUtils.isEmpty(pageToken)) {
                    builder.setLimit(BuildConfigReader.cloudServiceDefaultFetchLimit);
                } else {
                    builder.setNextPageToken(pageToken);
                }
                GenericUrl req = builder.build();
                return getTransport().newCall().buildGetRequest(req);
            }
        };
    }

    /**
     * Iteration stops when a page has a null token or the response is 204. The last response is
     * passed to a() when the next page is requested or iteration stops.
     */
    public abstract class PageRequest<E extends ApiResponse>
            extends PagingIterator<ItemPage<E>, E> {
        /**
         * Response behind the page last returned. It is kept open until the next nextIterator call
         * disconnects it.
         */
        private HttpResponse lastResponse;
        private String pageToken;
        private String nextPageToken;

        /**
         * コンストラクタ
         */
        PageRequest(Class<E> clazz, String initialPageToken) {
            super(clazz);
            // Used only for the first request, where it is passed as initialNextPageToken.
            this.pageToken = initialPageToken;
            this.lastResponse = null;
        }

        /**
         * 次のページを取得する。
         *
         * @return 次のページ。これ以上取得するページがない場合はnull。
         */
        @Override
        @SneakyThrows
        protected ItemPage<E> nextIterator(ItemPage<E> def) {
            // 読み込み済みレスポンスをクローズ
            if (lastResponse != null) {
                lastResponse.disconnect();
            }

            // 既に最後のページを超えて重ねて取得しようとした場合はnullを返す
            if (def != null && def.getPageToken() == null) {
                lastResponse = null;
                return null;
            }

            // 取得開始位置を取得
            String pageToken = null;
            String initialNextPageToken = null;
            // On the first call (def null), only the stored initial token is passed. After that,
            // the previous page's token becomes pageToken: a page with token "p2" makes the next
            // request with pageToken "p2" and initialNextPageToken null.
            if (def == null) {
                initialNextPageToken = this.pageToken;
            } else {
                pageToken = def.getPageToken();
            }

            // リクエスト実行
            HttpResponse res = buildRequest(pageToken, initialNextPageToken).execute();

            // 最後のレスポンスを保存
            lastResponse = res;

            // レスポンスが空の場合はnullを返す
            if (res.getStatusCode() == 204) {
                // A 204 has no body to parse. The response is closed here and lastResponse
                // cleared, so the next call has nothing left to disconnect.
                res.disconnect();
                lastResponse = null;
                return null;
            }

            // レスポンスを解析
            Charset charset = responseCharset(res);
            // The content stream is read with the charset from responseCharset. The response stays
            // open after returning, since it is disconnected only on the following call.
            ItemPage<E> page = openPage(new InputStreamReader(res.getContent(), charset));
            nextPageToken = page.getPageToken();
            return page;
        }

        /**
         * HTTPリクエストを新規作成して返す。
         */
        protected abstract HttpRequest buildRequest(String pageToken, String initialNextPageToken);
    }
}
