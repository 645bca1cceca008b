/*
 * Extends the logging interceptor with account-based authentication. At construction it loads the
 * account record for a key from TokenStoreContext and keeps its service, ID and token. Before each
 * request it adds Accept-Language, an optional initial-sync header, and either the token's
 * authorization header or a saved share ID. On a 401 it refreshes the token through the store
 * under a class-wide lock and asks the library to retry, so the next attempt runs intercept again
 * with the new token.
 */
package app.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;

import app.account.AccountInfo;
import app.account.BrandId;
import app.account.CalendarInfo;
import app.account.TokenRefreshCallback;
import app.util.BuildConfigReader;
import app.util.PrefUtils;
import app.util.ResourceIds;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

/**
 * HTTPアクセスインターセプター
 */
public class TokenAuthHttp extends HttpLogInterceptor {
    private static String packageName;
    private static Integer versionCode;
    private final String tokenKey;
    private final BrandId scope;
    private final String accountId;
    private final boolean initialSync;
    /**
     * Replaced after a 401 with the token read back from the store, so later requests on this
     * instance use the refreshed one.
     */
    private CalendarInfo token;

    /**
     * When the store has a record, its account name replaces the key; otherwise the key is kept
     * and scope, account ID and token stay null, so intercept falls back to the share ID. The
     * version lookup runs only once per process, and a failure sets -1.
     */
    public TokenAuthHttp(final TokenStoreContext context, final String tokenKey, boolean initialSync) {
        super(context);
        AccountInfo record = context.getTokenRecord(tokenKey);
        this.tokenKey = record == null ? tokenKey : record.account;
        this.scope = record == null ? null : record.service;
        this.accountId = record == null ? null : record.authnId;
        this.token = record == null ? null : record.authToken;
        this.initialSync = initialSync;

        // バージョンコード
        if(versionCode == null) {
            try {
                packageName = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = info.versionCode;
            } catch (Exception e) {
                if(BuildConfigReader.debug) {
                    Log.e(tag, "failed to get version code.", e);
                }
                versionCode = -1;
            }
        }
    }

    /**
     * The initial-sync header is off with this constructor.
     */
    public TokenAuthHttp(final TokenStoreContext context, final String tokenKey) {
        this(context, tokenKey, false);
    }

    /**
     * Joins the language from the string resource, or the system language when that string is
     * empty, to the system country with '-', skipping empty parts. For example, resource "ja" and
     * country "JP" give "ja-JP", and an empty resource with language "en" and no country gives
     * "en".
     */
    private static String buildAcceptLanguage(Context context, int languageId) {
        Locale systemLocale = Locale.getDefault();
        String languageString = context.getString(languageId);

        String[] localeArray;
        if (TextUtils.isEmpty(languageString)) {
            localeArray = new String[]{systemLocale.getLanguage(), systemLocale.getCountry()};
        } else {
            localeArray = new String[]{languageString, systemLocale.getCountry()};
        }

        StringBuilder builder = new StringBuilder();
        for (String part : localeArray) {
            if (!TextUtils.isEmpty(part)) {
                if (builder.length() > 0) {
                    builder.append('-');
                }
                builder.append(part);
            }
        }

        return builder.toString();
    }

    public String getTokenKey() {
        return tokenKey;
    }

    /**
     * False when there is no token or its session reports invalid; handleResponse uses this to
     * decide whether a 401 can be refreshed.
     */
    public boolean isTokenValid() {
        return token != null && token.isSessionValid();
    }

    /**
     * Headers are added before super.intercept so that the debug dump shows them. With a token, the
     * callback writes the access token into the call; without one, the saved easy-share ID is sent
     * instead.
     */
    @SuppressLint("NewApi")
    @Override
    public void intercept(final HttpRequest call) throws IOException {
        // 利用言語
        String acceptLange = buildAcceptLanguage(context, ResourceIds.resourceId);
        // An empty result adds no header at all.
        if(!TextUtils.isEmpty(acceptLange)) {
            call.getHeaders().put("Accept-Language", acceptLange);
        }
        // 初回同期時
        if (initialSync)
            call.getHeaders().put("QuatefenInitialSync", "appstart");
        // トークンがなければ簡易共有
        // アクセストークン
        if(token != null) {
            // トークン指定
            token.applyAuthHeader(new ResponseTokenCallback(call));
        } else {
            String easyshareId = PrefUtils.getStringPref(context, "com.quatefen.open.sdk_common.easy_share_id");
            if(!TextUtils.isEmpty(easyshareId)) {
                call.getHeaders().set("QuatefenQuickShare", easyshareId);
            }
        }

        super.intercept(call);
    }

    @Override
    public boolean handleResponse(final HttpRequest call, final HttpResponse response, final boolean cancelled) throws IOException {
        // The base call only logs; its false result is ignored because this method decides the
        // retry itself.
        super.handleResponse(call, response, cancelled);
        if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 with no token, or with a token whose session is invalid, fails with
            // AuthException instead of retrying.
            if(!isTokenValid()) {
                // リフレッシュできないトークン
                throw new AuthException("invalid access token.");
            }
            if(BuildConfigReader.debug) {
                Log.d(tag, "token is refreshable. try refreshing token.");
            }

            // 401 が返された場合、トークンをリフレッシュ
            synchronized (TokenAuthHttp.class) {
                // トークンを取得
                CalendarInfo newTokenRecord = ((TokenStoreContext)context).findToken(scope, accountId);
                // Another instance may have refreshed the token while this one waited for the
                // class lock. If the store now holds a different token, that token is adopted and
                // the request is retried without a second refresh.
                if(newTokenRecord != null && !newTokenRecord.equalsToken(token)) {
                    // すでにトークンが更新されていたらヨシとする
                    if(BuildConfigReader.debug) {
                        Log.d(tag, "token is already refresh. retry request with new token.");
                    }
                    token = newTokenRecord;
                    return true;
                }

                // The catch order is required, because EOFException must come before its
                // superclass IOException. An EOF during refresh gets exactly one more attempt; any
                // other failure is logged in debug builds and rethrown, so no retry happens.
                try {
                    ((TokenStoreContext) context).updateToken(tokenKey, scope, accountId, token);
                }catch(AuthException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(tag, "failed to refresh token.", e);
                    }
                    throw e;
                }catch(EOFException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(tag, "failed to refresh token. may have been disconnected connection from server.", e);
                    }
                    try {
                        ((TokenStoreContext) context).updateToken(tokenKey, scope, accountId, token);
                    } catch (Exception e2) {
                        if (BuildConfigReader.debug) {
                            Log.e(tag, "failed to refresh token.", e2);
                        }
                        throw e2;
                    }
                }catch(IOException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(tag, "failed to refresh token.", e);
                    }
                    throw e;
                }catch(RuntimeException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(tag, "failed to refresh token.", e);
                    }
                    throw e;
                }
            }
            if(BuildConfigReader.debug) {
                Log.d(tag, "token refreshed. retry request with new token.");
            }
            // Reads the token back from the store after the refresh. Returning true asks the
            // library to resend the request, which happens only while retries remain.
            token = ((TokenStoreContext)context).findToken(scope, accountId);
            return true;
        }
        if(BuildConfigReader.debug) {
            // Non-401 errors are only logged, under a fixed tag, and are not retried.
            Log.d("CloudServiceHttp", String.format("%s %s", call.getRequestMethod(), call.getUrl()));
        }
        return false;
    }

    /**
     * Bound to one request, the callback writes the access token it receives into that request's
     * Authorization header.
     */
    private class ResponseTokenCallback implements TokenRefreshCallback {
        private final HttpRequest httpCall;

        public ResponseTokenCallback(HttpRequest httpCall) {
            this.httpCall = httpCall;
        }

        @Override
        public void onToken(String newAccessToken) {
            httpCall.getHeaders().setAuthorization(newAccessToken);
        }
    }
}
