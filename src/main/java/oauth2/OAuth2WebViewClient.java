/*
 * Serves WebView requests under a redirect prefix by fetching them itself with a
 * token-authenticated HTTP client built for clientId. Each matching request goes through
 * TokenAuthHttp on a fresh transport that is shut down afterwards. A 200 answer whose final URL is
 * still under the prefix is passed through with its content type and charset. A final URL outside
 * the prefix, or a Location header after a failure, is answered with a small HTML page that
 * navigates there. Other failures are stored in lastError, which onPageStarted clears and hasError
 * reports, and the WebView then loads the URL itself.
 */
package oauth2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.calendar.query.CooperationAccounts;

import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;

import app.account.AccountInfo;

import com.quatefen.open.CooperationCredentialStore;

import app.util.BuildConfigReader;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;

import json.JsonConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.IOUtils;
import http.HttpTransportFactory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OAuth2WebViewClient extends WebViewClient {
	private static final String logTag = OAuth2WebViewClient.class.getSimpleName();

    /**
     * Used as the default response charset and as the declared charset of the generated redirect
     * pages.
     */
    public static final Charset utf8Charset = Charset.forName("utf-8");

	private final String redirectPrefix;
	private final String clientId;

	/**
	 * Written in shouldInterceptRequest, which WebView calls off the UI thread, and read through
	 * hasError, hence volatile.
	 */
	private volatile Exception lastError;

	public OAuth2WebViewClient(String redirectPrefix, String clientId) {
		this.redirectPrefix = redirectPrefix;
		this.clientId = clientId;
	}

    /**
     * Falls back to UTF-8 when the response has no media type or the media type carries no charset
     * parameter.
     */
    private static Charset getCharset(HttpResponse response) {
        Charset result = utf8Charset;
        HttpMediaType mediaType = response.getMediaType();
        if(mediaType != null) {
            if(BuildConfigReader.debug) {
                Log.d(logTag, String.format("RESPONSE : %s", mediaType));
            }
            Charset charset = mediaType.getCharsetParameter();
            if(charset != null) {
                result = charset;
            }
        }
        return result;
    }

    /**
     * Returns "type/subtype", or just the type when the subtype is null, and assumes "text/html"
     * when there is no media type or type. Example: "application/json; charset=utf-8" gives
     * "application/json"; getCharset reads the charset separately.
     */
    private static String getContentType(HttpResponse response) {
        HttpMediaType mediaType = response.getMediaType();
        if(mediaType != null) {
            if(BuildConfigReader.debug) {
                Log.d(logTag, String.format("RESPONSE : %s", mediaType));
            }
            String type = mediaType.getType();
            String subType = mediaType.getSubType();
            if(type != null) {
                if(subType != null) {
                    type = type + "/" + subType;
                }
                return type;
            }
        }
        return "text/html";
    }

    private static String escapeScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.~:/?#[]@!$&()*+,;=%".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Clears the error left by the previous load, so hasError reflects only requests made
		// since this page started.
		lastError = null;
	}

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// Acts only when both redirectPrefix and clientId are non-empty; otherwise every request
		// takes the default path at the end.
		if(TextUtils.isEmpty(redirectPrefix) == false
					&& url.startsWith(redirectPrefix) && TextUtils.isEmpty(clientId) == false) {
			// requests to the redirect prefix are loaded with the account's credentials
			HttpTransport transport = HttpTransportFactory.create();
			// The outer finally shuts down the transport created for this one request whatever the
			// outcome, ignoring IOException. The middle catch turns any failure not handled inside
			// into lastError and a null return.
			try {
				try {
					Context context = view.getContext();
	                // Wraps a CooperationCredentialStore on this request's transport in a
	                // TokenStoreContext and passes it, with clientId, to TokenAuthHttp.
	                TokenAuthHttp http = new TokenAuthHttp(new TokenStoreContext(context,
	                    new CooperationCredentialStore(context, transport, new JsonConverter())), clientId);
	                HttpRequest call = http.newCall().buildGetRequest(new GenericUrl(url));
	                try {
	                    HttpResponse response = call.execute();
	                    try {
	                        WebResourceResponse result = null;
	                        final int statusCode = response.getStatusCode();
	                        // Only status 200 is served. Any other status becomes an
	                        // HttpResponseException below, so the catch can look for a Location
	                        // header.
	                        if(statusCode == HttpURLConnection.HTTP_OK) {
	                            // When the URL from call.getUrl() is outside the prefix, the body is
	                            // not served. The page below navigates to that URL instead.
	                            String redirectTo = call.getUrl().toString();
	                            if(redirectTo.startsWith(redirectPrefix)) {
	                                String contentType = getContentType(response);
	                                Charset charset = getCharset(response);
	                                byte[] result_bytes;
	                                if (BuildConfigReader.debug) {
	                                    // In debug builds only, logs the URL, content type and
	                                    // charset, plus the account info for clientId as JSON.
	                                    AccountInfo accountInfo = CooperationAccounts.findAccountInfo(context, clientId);
	                                    Log.i(logTag, "shouldInterceptRequest : " + url + " contentType = " + contentType + " charset = "
	                                        + charset.name() + " account = " + new JsonConverter().writeValueAsString(accountInfo));
	                                }
	                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                                try {
	                                    // The whole body is buffered into memory first, so the
	                                    // response can be disconnected in the finally below
	                                    // without cutting off the stream handed to WebView.
	                                    IOUtils.copy(response.getContent(), bos);
	                                    result_bytes = bos.toByteArray();
	                                } finally {
	                                    bos.close();
	                                }
	                                String encoding = charset.name();
	                                ByteArrayInputStream bis = new ByteArrayInputStream(result_bytes);
	                                result = new WebResourceResponse(contentType, encoding, bis);
	                                return result;
	                            } else {
	                                // The page navigates in two ways: a script sets location.href
	                                // to the URL escaped for a JS string, and a zero-second meta
	                                // refresh with the HTML-encoded URL covers the case where
	                                // script does not run.
	                                String forceRedirectTo = redirectTo;
	                                // create simple html page.
	                                String html = "";
	                                html += "<!DOCTYPE html>";
	                                html += "<html>";
	                                html += "<head>";
	                                html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + utf8Charset.name() + "\" />";
	                                html += "<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\" />";
	                                html += "<script type=\"text/javascript\">";
	                                html += "location.href = \"" + escapeScriptString(forceRedirectTo) + "\";";
	                                html += "</script>";
	                                html += "<meta http-equiv=\"Refresh\" content=\"0; URL=" + TextUtils.htmlEncode(forceRedirectTo) + "\" />";
	                                html += "</head>";
	                                html += "</html>";

	                                String encoding = utf8Charset.name();
	                                ByteArrayInputStream bis = new ByteArrayInputStream(html.getBytes());
	                                result = new WebResourceResponse("text/html", encoding, bis);
	                                return result;
	                            }
	                        } else {
	                            String bodyText = response.getStatusMessage();
	                            HttpHeaders headers = response.getHeaders();
	                            // The status message becomes the exception's message; the catch
	                            // just below handles it.
	                            throw new HttpResponseException.Builder(statusCode, bodyText, headers).build();
	                        }
	                    } finally {
	                        // Runs on every exit from the response block, including the returns
	                        // above, and releases the connection.
	                        response.disconnect();
	                    }
	                } catch(Exception e) {
	                    // a redirected request is sent on to its location by a simple html page
	                    HttpHeaders headers = call.getResponseHeaders();
	                    String forceRedirectTo;
	                    if(headers == null) {
	                        forceRedirectTo = null;
	                    } else {
	                        forceRedirectTo = headers.getLocation();
	                    }
	                    if(TextUtils.isEmpty(forceRedirectTo)) {
	                        throw e;
	                    }
	                    if (BuildConfigReader.debug) {
	                        Log.i(logTag, "Force redirect : " + forceRedirectTo);
	                    }
	                    // create simple html page.
	                    String html = "";
	                    html += "<!DOCTYPE html>";
	                    html += "<html>";
	                    html += "<head>";
	                    html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + utf8Charset.name() + "\" />";
	                    html += "<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\" />";
	                    html += "<script type=\"text/javascript\">";
	                    html += "location.href = \"" + escapeScriptString(forceRedirectTo) + "\";";
	                    html += "</script>";
	                    html += "<meta http-equiv=\"Refresh\" content=\"0; URL=" + TextUtils.htmlEncode(forceRedirectTo) + "\" />";
	                    html += "</head>";
	                    html += "</html>";

	                    String encoding = utf8Charset.name();
	                    ByteArrayInputStream bis = new ByteArrayInputStream(html.getBytes());
	                    return new WebResourceResponse("text/html", encoding, bis);
	                }
				} catch(Exception e) {
                    // Stored for hasError. Returning null lets WebView load the URL through its
                    // normal network path.
                    lastError = e;
                    if (BuildConfigReader.debug) {
                        Log.e(logTag, "shouldInterceptRequest is failed : " + url, e);
                    }
                    return null;
				}
            } finally {
                try {
                    transport.shutdown();
                } catch(IOException e2) {
                    //ignore
                }
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * True when any intercepted request since the most recent onPageStarted failed without a
     * usable Location redirect.
     */
    protected boolean hasError() {
        return lastError != null;
    }

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}
	
}
