/*
 * Builds request URLs for the download API's GET endpoints and performs the metadata and
 * present-content requests: metadata is parsed into a JsonNode, and content is streamed into a
 * local file. A caller gets a fresh UrlBuilder from createUrlBuilder, adds product and size
 * parameters plus device defaults through applyDefaults, and calls build to get a GenericUrl. Each
 * request is first sent without a session header. When it fails with 401 and the error response
 * carries that header, it is sent once more with the header's first value. App version data is
 * read from the PackageManager once and kept in static fields shared by all instances.
 */
package api.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.files.AppContextWrapper;
import app.files.BaseApiClient;
import app.files.HttpLogInterceptor;
import app.filedownload.FetchResult;
import app.filedownload.FileUtil;
import app.filedownload.PathTemplate;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpHeaders;
import com.fasterxml.jackson.databind.JsonNode;
import app.util.AppUtils;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import lombok.SneakyThrows;
import types.Platform;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.google.api.client.http.HttpRequest;

public class ContentDownloader extends BaseApiClient {

    /**
     * Each call returns a new builder with its own parameter map, so parameters set for one
     * request never reach another.
     */
    public UrlBuilder createUrlBuilder(Endpoint endpoint) {
        return new UrlBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
    }

    /**
     * Each constant pairs an HTTP method with a scheme, host and path pattern. Scheme, host and
     * path prefix are read from BuildConfigReader when the enum initializes, so all three
     * endpoints share one server and prefix and differ only in their suffix.
     */
    protected enum Endpoint {
        /** 年間商品メタデータ取得 */
        GET_METADATA    ("GET",     BuildConfigReader.downloadApiScheme, BuildConfigReader.downloadApiHost, BuildConfigReader.downloadApiPathPrefix, "/metadata"),
        /** 年間商品現在期の資材取得 */
        GET_PRESENT_CONTENT    ("GET",     BuildConfigReader.downloadApiScheme, BuildConfigReader.downloadApiHost, BuildConfigReader.downloadApiPathPrefix, "/content/present"),
        /** 年間商品請求期の資材取得 */
        GET_BILLING_CONTENT    ("GET",     BuildConfigReader.downloadApiScheme, BuildConfigReader.downloadApiHost, BuildConfigReader.downloadApiPathPrefix, "/content/billing"),
        ;

        public final String method;
        public final String scheme;
        public final String host;
        public final String pathPattern;

        Endpoint(final String method, final String scheme, final String host, final String pathPrefix, final String pathSuffix) {
            this.method = method;
            this.scheme = scheme;
            this.host   = host;
            // The leading slash is stripped before splitting so no empty first segment reaches
            // PathTemplate.join: "/content/present" becomes "content/present" and splits into
            // ["content", "present"], whereas splitting the original would give ["", "content",
            // "present"].
            this.pathPattern = PathTemplate.join(pathPrefix, (pathSuffix.startsWith("/") ? pathSuffix.substring(1) : pathSuffix).split("/"));
        }
    }

    /**
     * This is an inner, non-static class, so it can only be created through a ContentDownloader
     * whose constructor has already filled the static version fields that applyDefaults reads.
     * Each setter puts one query parameter and returns this for chaining, and calling a setter
     * again with the same key replaces the earlier value.
     */
    public class UrlBuilder {
        private final String scheme;
        private final String host;
        private final String pathPattern;
        private String path;
        private Map<String, String> params = new HashMap<String, String>();
        protected UrlBuilder(final String scheme, final String host, final String pathPattern) {
            this.scheme = scheme;
            this.host = host;
            this.pathPattern = pathPattern;
            this.path = pathPattern;
        }

        public GenericUrl build() {
            GenericUrl httpRequest = new GenericUrl();
            httpRequest.setScheme(scheme);
            httpRequest.setHost(host);

            // Refuses to build while any "<name>" placeholder remains in the path. For a path
            // "a/<id>/b" the replaceAll below extracts "<id>", which is the first placeholder
            // because [^<]* cannot run past a '<', and the exception reads "Require path
            // parameter: <id>".
            if(path.matches("^[^<]*<[^>]+>.*$")) {
                String parmName = path.replaceAll("^[^<]*(<[^>]+>).*$", "$1" );
                throw new IllegalStateException("Require path parameter: "+parmName);
            }
            // Splitting on "/" hands GenericUrl each segment as its own path part.
            httpRequest.setPathParts(Arrays.asList(path.split("/")));
            // Parameters are added as GenericUrl data entries, which GenericUrl writes out as the
            // query string.
            if(params.size() > 0) {
                httpRequest.putAll(params);
            }
            return httpRequest;
        }

        /**
         * Fills every parameter except the product id and sizes. The time zone id comes from
         * AuthManager, and country and language come from the default Locale (for example ja_JP
         * gives lcc=JP and lcl=ja). It also adds the AppUtils.getSimHash value, the fixed platform
         * and app type, and the cached version name and code. Callers may set the product id and
         * sizes before or after this, since no keys overlap.
         */
        public UrlBuilder applyDefaults(Context context) {
            Locale defaultLocale = Locale.getDefault();
            setTimeZone(AuthManager.getInstance().getDefaultTimeZoneId());
            setCountry(defaultLocale);
            setLanguage(defaultLocale);
            setSystemInfo(context);
            setPlatform();
            setAppType();
            setVersionName(appVersionName);
            setVersionCode(appVersionCode);
            return this;
        }

        public UrlBuilder setAppType() {
            params.put(PARAM_KEY_APKTYPE, "Agenda");
            return this;
        }

        /**
         * String.valueOf turns the constructor's failure value into "-1".
         */
        public UrlBuilder setVersionCode(Integer versionCode) {
            params.put(PARAM_KEY_VERSION_CODE, String.valueOf(versionCode));
            return this;
        }

        public UrlBuilder setVersionName(String versionName) {
            params.put(PARAM_KEY_VERSION_NAME, versionName);
            return this;
        }

        public UrlBuilder setCountry(Locale locale) {
            params.put(PARAM_KEY_COUNTRY, locale.getCountry());
            return this;
        }

        public UrlBuilder setLanguage(Locale locale) {
            params.put(PARAM_KEY_LANGUAGE, locale.getLanguage());
            return this;
        }

        public UrlBuilder setPlatform() {
            params.put(PARAM_KEY_PLATEFORM, Platform.ANDROID.value());
            return this;
        }

        public UrlBuilder setProductId(String productId) {
            params.put(PARAM_KEY_PRODUCT_ID, productId);
            return this;
        }

        public UrlBuilder setLargeSize(int largeSize) {
            params.put(PARAM_KEY_LARGE_SIZE, String.valueOf(largeSize));
            return this;
        }

        public UrlBuilder setSmallSize(int smallSize) {
            params.put(PARAM_KEY_SMALL_SIZE, String.valueOf(smallSize));
            return this;
        }

        public UrlBuilder setSystemInfo(Context context) {
            params.put(PARAM_KEY_SYSTEM_INFO, AppUtils.getSimHash(context));
            return this;
        }

        public UrlBuilder setTimeZone(String timeZoneId) {
            params.put(PARAM_KEY_TIME_ZONE, timeZoneId);
            return this;
        }
    }

    /**
     * Query parameter keys exactly as the server receives them; each is used by exactly one
     * UrlBuilder setter.
     */
    private static final String PARAM_KEY_APKTYPE       = "apktype";
    private static final String PARAM_KEY_VERSION_CODE  = "vn";
    private static final String PARAM_KEY_VERSION_NAME  = "nc";
    private static final String PARAM_KEY_COUNTRY       = "lcc";
    private static final String PARAM_KEY_LANGUAGE      = "lcl";
    private static final String PARAM_KEY_PLATEFORM     = "platform";
    private static final String PARAM_KEY_PRODUCT_ID    = "productid";
    private static final String PARAM_KEY_LARGE_SIZE    = "sizeL";
    private static final String PARAM_KEY_SMALL_SIZE    = "sizeS";
    private static final String PARAM_KEY_SYSTEM_INFO   = "sop";
    private static final String PARAM_KEY_TIME_ZONE     = "ctz";

    /**
     * Process-wide cache of package data, filled by the first constructor call. appVersionCode
     * also serves as the "already read" flag.
     */
    private static Integer appVersionCode;
    private static String appVersionName;
    private static String appPackageName;
    private static String osVersion = Build.VERSION.RELEASE;
    private static String sessionToken = null;

    public ContentDownloader(Context context) {
        this(new AppContextWrapper(context));
    }

    public ContentDownloader(AppContextWrapper appContext){
        this(appContext, new HttpLogInterceptor(appContext));
    }

    public ContentDownloader(AppContextWrapper context, HttpLogInterceptor logger) {
        super(context, logger);
        // Only the first construction queries the PackageManager; later instances see a non-null
        // appVersionCode and skip the lookup.
        if(appVersionCode == null) {
            try {
                appPackageName = context.getPackageName();
                PackageManager     packageManager = context.getPackageManager();
                PackageInfo        packageInfo    = packageManager.getPackageInfo(appPackageName, 0);
                appVersionCode = packageInfo.versionCode;
                appVersionName = packageInfo.versionName;
            } catch (Exception e) {
                if (BuildConfigReader.debug) Log.e(tag, "failed to get version code.", e);
                // -1 marks the failure and also stops later instances from retrying;
                // appVersionName stays null, so the version-name parameter is put as null. The
                // error is logged only in debug builds.
                appVersionCode = -1;
            }
        }
    }

    /**
     * Tries first without a session token. On a 401 whose headers carry the session header, it
     * repeats the request once with that header's first value. Any other status, a 401 without the
     * header, or a failure of the retry itself is thrown to the caller.
     */
    public JsonNode getMetadata(String productId, int smallSize, int largeSize) throws HttpResponseException {
        try {
            return requestMetadata(null, productId, smallSize, largeSize);
        } catch (HttpResponseException e) {
            if(e.getStatusCode() == 401) {
                HttpHeaders headers = e.getHeaders();
                // The headers may be null, and the header may be missing or empty; each of these
                // cases leaves sessionToken empty, so the original 401 is rethrown.
                List<String> sessValues = headers == null ? null : headers.getHeaderStringValues(HEADER_SESSION_TOKEN);
                String sessionToken = sessValues == null || sessValues.isEmpty() ? null : sessValues.get(0);
                if(!TextUtils.isEmpty(sessionToken)) {
                    // セッショントークンを使用してリトライ
                    return requestMetadata(sessionToken, productId, smallSize, largeSize);
                }
            }
            throw e;
        }
    }
    @SneakyThrows
    private JsonNode requestMetadata(String sessionToken, String productId, int smallSize, int largeSize) throws HttpResponseException {
        // The URL is rebuilt on each attempt, so the retry carries the same parameters plus the
        // session header.
        GenericUrl req = createUrlBuilder(Endpoint.GET_METADATA)
                .setProductId(productId)
                .applyDefaults(getContext())
                .setSmallSize(smallSize)
                .setLargeSize(largeSize)
                .build();
        // The request comes from the base class's getTransport, and the body is later parsed by
        // the base class's parseBody.
        HttpRequest call = getTransport().newCall().buildGetRequest(req);

        HttpResponse response = null;
        try {
            // Only a non-empty token adds the header, so the first attempt, made with null, goes
            // out without it.
            if(!TextUtils.isEmpty(sessionToken)) {
                call.getHeaders().set(HEADER_SESSION_TOKEN, sessionToken);
            }
            response = call.execute();
            return parseBody(response, JsonNode.class);
        } catch (HttpResponseException e) {
            throw e;
        } finally {
            // response stays null if execute throws, so disconnect runs only for a response that
            // was received, whether parsing succeeded or not.
            if(response != null) {
                response.disconnect();
            }
        }
    }

    /**
     * Uses the same parameters as getMetadata on the present-content endpoint and streams the body
     * to destination through download, which adds the 401 session retry.
     */
    public FetchResult downloadPresentContent(String productId, int smallSize, int largeSize, File destination) throws HttpResponseException {
        GenericUrl req = createUrlBuilder(Endpoint.GET_PRESENT_CONTENT)
                .setProductId(productId)
                .applyDefaults(getContext())
                .setSmallSize(smallSize)
                .setLargeSize(largeSize)
                .build();
        return download(req, destination);
    }

    /**
     * Follows the same retry rule as getMetadata: one extra attempt with the first session header
     * value from a 401 response, otherwise the exception reaches the caller.
     */
    private FetchResult download(GenericUrl req, File dest) throws HttpResponseException {
        try {
            return downloadWithSession(null, req, dest);
        } catch (HttpResponseException e) {
            if(e.getStatusCode() == 401) {
                HttpHeaders headers = e.getHeaders();
                List<String> sessValues = headers == null ? null : headers.getHeaderStringValues(HEADER_SESSION_TOKEN);
                String sessionToken = sessValues == null || sessValues.isEmpty() ? null : sessValues.get(0);
                if(!TextUtils.isEmpty(sessionToken)) {
                    return downloadWithSession(sessionToken, req, dest);
                }
            }
            throw e;
        }
    }
    @SneakyThrows
    private FetchResult downloadWithSession(String sessionToken, GenericUrl req, File dest) throws HttpResponseException {
        HttpRequest call = getTransport().newCall().buildGetRequest(req);

        HttpResponse response = null;
        try {
            if(!TextUtils.isEmpty(sessionToken)) {
                call.getHeaders().set(HEADER_SESSION_TOKEN, sessionToken);
            }
            response = call.execute();
            // Only status 200 counts as success. Any other status received here becomes an
            // HttpResponseException, so download can inspect its status code and headers.
            if(response.getStatusCode() == 200) {
                // The ETag is read before the body is consumed and may be null when the server
                // sends none.
                String etag = response.getHeaders().getETag();

                InputStream in = response.getContent();
                // Missing parent directories are created so that writing to a fresh destination
                // path does not fail.
                if(!dest.getParentFile().exists()) {
                    dest.getParentFile().mkdirs();
                }
                FileUtil.writeWithLock(in, dest, 3 * 60 * 1000L, 100L);
                // req.toString() records the full URL, query included, alongside the ETag and the
                // written file.
                return FetchResult.ofUpdated(req.toString(), etag, dest);
            } else {
                throw new HttpResponseException(response);
            }
        } catch (HttpResponseException e) {
            throw e;
        } finally {
            if(response != null) {
                response.disconnect();
            }
        }
    }
    /** セッショントークようのHTTPヘッダ */
    private static final String HEADER_SESSION_TOKEN = "X-Quatefen-Session";
}
