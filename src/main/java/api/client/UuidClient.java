/*
 * Obtains a device UUID from the UUID service and links it to user ids. getUuid returns the UUID
 * cached in GeneralPreferences. Otherwise it posts the advertising id and platform to the service
 * under a class-wide lock, then caches the returned uuid and the full JSON. The two link methods
 * send PUT requests to templated paths and retry a 412 "EXCLUSION_FAILED" response by calling
 * themselves, up to four attempts in all. Requests are built by UuidRequestBuilder, which fills
 * <name> placeholders and assembles a GenericUrl.
 */
package api.client;

import lombok.SneakyThrows;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.filedownload.PathTemplate;
import app.files.AppContextWrapper;
import app.files.BaseApiClient;
import app.files.HttpLogInterceptor;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.prefs.GeneralPreferences;
import agreement.AdvertisingIdUtil;
import app.util.BuildConfigReader;
import app.util.StringUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import types.Platform;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

public class UuidClient extends BaseApiClient {
    private static final String logTag = UuidClient.class.getSimpleName();

    /**
     * Wraps a plain Android Context so the AppContextWrapper constructor can be used.
     */
    public UuidClient(Context context) {
        this(new AppContextWrapper(context));
    }

    /**
     * An empty or null uuid deletes the cached value, so the next getUuid call asks the service
     * again.
     */
    private void saveUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            GeneralPreferences.getInstance().removeDefault("idpf_uuid");
        } else {
            GeneralPreferences.getInstance().putStringDefault("idpf_uuid", uuid);
        }
    }

    /**
     * Retries only for status 412 with message EXCLUSION_FAILED, and only while trial is at most
     * max. With max 3 and a first trial of 1, trials 1 to 3 may retry, and a fourth failure is
     * rethrown.
     */
    private boolean shouldRetryExclusion(HttpResponseException e, int trial, int max) {
        boolean retry = e.getStatusCode() == 412 && "EXCLUSION_FAILED".equals(e.getStatusMessage());
        if(retry && BuildConfigReader.debug) {
            Log.e(logTag, String.format("exclusion error(trial=%d", trial), e);
        }
        return retry && trial <= max;
    }

    @SneakyThrows
    private boolean linkUuidWithRetry(String uuid, int trial) throws HttpResponseException {
        GenericUrl req = newBuilder(UuidEndpoint.PUT_UUID_LINK)
                .fillPathParams(uuid)
                .build();
        HttpRequest call = getTransport().newCall().buildPutRequest(req, null);
        try {
            HttpResponse res = call.execute();
            try {
                return res.getStatusCode() == 200;
            } finally {
                res.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetryExclusion(e, trial, 3)) {
                return linkUuidWithRetry(uuid, trial+1);
            }
            throw e;
        }
    }

    @SneakyThrows
    private boolean linkUuidDprofilerWithRetry(String uuid, String userId, int trial) throws HttpResponseException {
        GenericUrl req = newBuilder(UuidEndpoint.PUT_UUID_LINK_DPROFILER)
                .fillPathParams(uuid, userId)
                .build();
        HttpRequest call = getTransport().newCall().buildPutRequest(req, null);
        try {
            HttpResponse res = call.execute();
            try {
                return res.getStatusCode() == 200;
            } finally {
                res.disconnect();
            }
        } catch (HttpResponseException e) {
            if (shouldRetryExclusion(e, trial, 3)) {
                return linkUuidDprofilerWithRetry(uuid, userId, trial+1);
            }
            throw e;
        }
    }

    @SneakyThrows
    private String fetchUuid() throws UnsupportedEncodingException {
        String idfa = AdvertisingIdUtil.getAdvertisingIdSafe(getContext());
        GenericUrl req = newBuilder(UuidEndpoint.POST_UUID)
                .build();
        // Adds a trailing slash, so the POST goes to ".../uuid/" rather than ".../uuid".
        req.setRawPath(req.getRawPath() + "/");
        ObjectNode json = gson.createObjectNode();
        if (!TextUtils.isEmpty(idfa)) {
            json.put("idfa", idfa);
        }
        json.put("platform", Platform.ANDROID.value());
        json.put("apktype", "Agenda");
        HttpContent body = createJsonBody(json);
        HttpRequest call = getTransport().newCall().buildPostRequest(req, body);
        HttpResponse res = call.execute();
        try {
            JsonNode parsed = parseBody(res, JsonNode.class);
            String uuid = StringUtils.getString(parsed, "uuid");
            // Stored before returning, so later getUuid calls read it from preferences without a
            // request.
            saveUuid(uuid);

            // JSON保存
            saveRawUuid(parsed);

            return uuid;
        } finally {
            res.disconnect();
        }
    }

    /**
     * A missing or JSON-null body removes the stored raw copy instead of writing one.
     */
    private void saveRawUuid(JsonNode parsed) {
        if (parsed != null && !parsed.isNull()) {
            String json = StringUtils.toJsonString(parsed);
            GeneralPreferences.getInstance().putStringDefault("idpf_raw_uuid", json);
        } else {
            GeneralPreferences.getInstance().removeDefault("idpf_raw_uuid");
        }
    }

    /**
     * @return リクエストの成否
     */
    public boolean linkUuid(String userId) throws HttpResponseException {
        // The argument fills the path's <uuid> placeholder, and the retry count starts at 1.
        return linkUuidWithRetry(userId, 1);
    }

    /**
     * @return リクエストの成否
     */
    public boolean linkUuidDprofiler(String userId, String dprofilerUserId) throws HttpResponseException {
        // The arguments fill <uuid> and <userId> in that order, and the retry count starts at 1.
        return linkUuidDprofilerWithRetry(userId, dprofilerUserId, 1);
    }

    private String loadCachedUuid() {
        return GeneralPreferences.getInstance().getStringDefault("idpf_uuid", null);
    }

    /**
     * 広告ID（端末設定）からユーザID（UUID）を取得する。
     * ユーザIDが未作成の場合はAPIを呼び出して発行する。
     *
     * @return ユーザID
     */
    public String getUuid() throws UnsupportedEncodingException {
        // Double-checked lookup. The unlocked read serves the usual cached case, and only a miss
        // takes the lock on UuidClient.class, so at most one thread at a time, across all
        // instances, posts to the service from here.
        String uuid;
        uuid = loadCachedUuid();
        if(!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        synchronized (UuidClient.class) {
            // 別スレッドで更新した可能性があるので再チェック
            uuid = loadCachedUuid();
            if(!TextUtils.isEmpty(uuid)) {
                return uuid;
            }
            return fetchUuid();
        }
    }

    public UuidClient(AppContextWrapper context) {
        this(context, new HttpLogInterceptor(context));
    }

    public UuidClient(AppContextWrapper context, HttpLogInterceptor interceptor) {
        super(context, interceptor);
    }

    public UuidClient(TokenStoreContext context, String clientId) {
        this(context, new TokenAuthHttp(context, clientId));
    }

    public UuidClient(TokenStoreContext context, TokenAuthHttp transport) {
        this((AppContextWrapper) context, (HttpLogInterceptor) transport);
    }

    /**
     * Each endpoint carries its own scheme, host and prefix. PUT_UUID_LINK uses the web API
     * settings, while the others use the UUID API settings.
     */
    protected static enum UuidEndpoint {
        POST_UUID("POST", BuildConfigReader.uuidApiScheme, BuildConfigReader.uuidApiHost, BuildConfigReader.uuidApiPathPrefix, "/uuid"),
        GET_UUID_ATTRIBUTES("GET", BuildConfigReader.uuidApiScheme, BuildConfigReader.uuidApiHost, BuildConfigReader.uuidApiPathPrefix, "/uuid/<uuid>"),
        PUT_UUID_LINK_DPROFILER("PUT", BuildConfigReader.uuidApiScheme, BuildConfigReader.uuidApiHost, BuildConfigReader.uuidApiPathPrefix, "/uuid/<uuid>/externalGeoDo/userId/<userId>"),
        PUT_UUID_LINK("PUT", BuildConfigReader.webApiScheme, BuildConfigReader.webApiHost, BuildConfigReader.webApiPathPrefix, "/v1/uuid/<uuid>");


        public final String method;
        public final String scheme;
        public final String host;
        public final String pathPattern;

        /**
         * Removes the leading slash and splits the path into segments before joining them onto the
         * prefix. For example, "/uuid/<uuid>" becomes ["uuid", "<uuid>"].
         */
        private UuidEndpoint(String method, String scheme, String host, String pathBase, String path) {
            this.method = method;
            this.scheme = scheme;
            this.host = host;
            path = path.startsWith("/") ? path.substring(1) : path;
            this.pathPattern = PathTemplate.join(pathBase,
                    path.split("/"));
        }
    }

    /**
     * Returns a fresh builder per call, starting from the endpoint's unfilled pattern.
     */
    public UuidRequestBuilder newBuilder(UuidEndpoint endpoint) {
        return new UuidRequestBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
    }

    /**
     * Holds scheme, host and a path that starts as the endpoint pattern. pathTemplate keeps the
     * unfilled pattern for error text.
     */
    public class UuidRequestBuilder {
        private final String scheme;
        private final String host;
        private final String pathTemplate;
        private String path;
        private Map<String, String> params = new HashMap<>();

        protected UuidRequestBuilder(String scheme, String host, String path) {
            this.scheme = scheme;
            this.host = host;
            this.pathTemplate = this.path = path;
        }

        public GenericUrl build() {
            GenericUrl req = new GenericUrl();
            req.setScheme(scheme);
            req.setHost(host);
            // Throws while any placeholder remains and names the first one. For example, building
            // PUT_UUID_LINK without fillPathParams throws naming <uuid>.
            if (path.matches("^[^<]*<[^>]+>.*$")) {
                throw new IllegalStateException("Require path parameter: " + path.replaceAll("^[^<]*(<[^>]+>).*$", "$1"));
            }
            req.setPathParts(Arrays.asList(path.split("/")));
            if (params.size() > 0) {
                req.putAll(params);
            }
            return req;
        }

        /**
         * Fills placeholders left to right, one per argument, on a local copy that is committed
         * only when every check passes. Too many arguments throw "Unmatch parameters", and too few
         * throw "Parameter is not enough".
         */
        public UuidRequestBuilder fillPathParams(String... params) {
            String path = this.path;
            for (String p : params) {
                int f = path.indexOf("<");
                if (f < 0) {
                    throw new IllegalArgumentException("Unmatch parameters: " + pathTemplate + " - " + TextUtils.join(", ", params));
                }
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
    }
}
