/*
 * Configures and observes every HTTP request made through its transport. newCall() returns a
 * request factory with this object as initializer. initialize() then registers the same object as
 * execute interceptor, unsuccessful-response handler and I/O-exception handler, and applies the
 * configured timeouts and retry count. In debug builds intercept() logs the method, URL, headers
 * with Authorization masked, and textual bodies before sending, and the two handlers log failures.
 * The response handler here never asks for a retry; subclasses may override it.
 */
package app.files;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import http.HttpTransportFactory;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpIOExceptionHandler;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import app.util.BuildConfigReader;

import lombok.SneakyThrows;

/**
 * HTTPアクセスインターセプター
 */
public class HttpLogInterceptor implements HttpRequestInitializer, HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler, HttpIOExceptionHandler {
    /** ログ出力用タグ */
    protected final String tag = getClass().getSimpleName();
    /**
     * One transport per instance, chosen by HttpTransportFactory.create(); shutdown() ends it.
     */
    protected final HttpTransport transport;
    protected final Context context;
    /**
     * Public and mutable; defaults come from the build configuration when the object is created.
     */
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;

    public HttpLogInterceptor(final AppContextWrapper context) {
        this.transport = HttpTransportFactory.create();
        if(BuildConfigReader.debug) {
            Log.d(tag, String.format("selected http transport : %s", transport.getClass().getName()));
        }

        this.context = context;
        this.connectTimeout = BuildConfigReader.cloudServiceDefaultConnTimeout;
        this.readTimeout = BuildConfigReader.cloudServiceDefaultReadTimeout;
        this.writeTimeout = BuildConfigReader.cloudServiceDefaultRetry;
    }

    /**
     * リクエストファクトリを生成する
     * @return
     */
    public HttpRequestFactory newCall() {
        // Each factory created here shares the single transport and uses this object as its
        // initializer.
        return transport.createRequestFactory(this);
    }

    /**
     * リクエストの初期設定
     */
    @Override
    public void initialize(final HttpRequest call) {
        // Registers this instance for the call's hooks, then applies the timeouts and the retry
        // count (held in writeTimeout). Changing the public fields affects only calls set up later.
        call.setInterceptor(this);
        call.setUnsuccessfulResponseHandler(this);
        call.setIOExceptionHandler(this);
        call.setConnectTimeout(connectTimeout);
        call.setReadTimeout(readTimeout);
        call.setNumberOfRetries(writeTimeout);
    }

    /**
     * リクエスト送信前処理 (デバッグ時は内容をログ出力)
     */
    @Override
    public void intercept(final HttpRequest call) throws IOException {
        if (BuildConfigReader.debug) {
            HttpHeaders headers = call.getHeaders();
            Log.d(tag, String.format("%s %s", call.getRequestMethod(), call.getUrl().build()));
            // Header names are compared case-insensitively, so "authorization" in any case is
            // hidden too.
            for (Map.Entry entry : headers.entrySet()) {
                // 認証情報はログに出さない
                Object value = "Authorization".equalsIgnoreCase(String.valueOf(entry.getKey())) ? "********" : entry.getValue();
                Log.d(tag, String.format("%s: %s", entry.getKey(), value));
            }
            Log.d(tag, "");

            HttpContent requestBody = call.getContent();
            if (requestBody != null) {
                Log.d(tag, String.format("Content-Type: %s", requestBody.getType()));
                if (requestBody.getType() != null
                    && (requestBody.getType().startsWith("application/json") || requestBody.getType().startsWith("text/"))) {
                    // The charset comes from the body's own type and falls back to UTF-8 when
                    // absent, e.g. a bare "text/plain" body is decoded as UTF-8.
                    Charset charset = new HttpMediaType(requestBody.getType()).getCharsetParameter();
                    if (charset == null) {
                        charset = Charset.forName("utf-8");
                    }
                    ByteArrayOutputStream requestBodyBuffer = new ByteArrayOutputStream();
                    // The body is written into a memory buffer only for logging; the request
                    // writes its content again when it is sent.
                    requestBody.writeTo(requestBodyBuffer);
                    Log.d(tag, new String(requestBodyBuffer.toByteArray(), charset.name()));
                }
            }
        }
    }

    /**
     * I/O例外発生時のリトライ判定
     */
    @Override
    public boolean handleIOException(final HttpRequest call, final boolean remain) {
        if(BuildConfigReader.debug) {
            Log.d(tag, String.format("<<<<< I/O ERROR DETECTED. %s. >>>>>", remain ? "RETRY" : "BREAK"));
        }
        // Returns the library's own retry flag unchanged, so the retry decision for I/O failures
        // stays with the library.
        return remain;
    }

    /**
     * エラーレスポンス受信時の処理
     */
    @Override
    public boolean handleResponse(final HttpRequest call, final HttpResponse response, final boolean cancelled) throws IOException {
        if(BuildConfigReader.debug) {
            Log.e(tag, String.format(" > %d %s", response.getStatusCode(), response.getStatusMessage()));
        }
        // Returning false tells the library not to retry an error response, so execute() goes on
        // with it as it is.
        return false;
    }

    @SneakyThrows
    public void shutdown() {
        transport.shutdown();
    }
}
