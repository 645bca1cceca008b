/*
 * Base for API clients: it holds the app context and an HttpLogInterceptor that owns the HTTP
 * transport, turns JSON response bodies into objects and objects into JSON request bodies, and
 * shuts the transport down on close. Subclasses send a request through getTransport() and pass the
 * response to parseBody. parseBody decodes the body with the charset from the response's
 * Content-Type, or with defaultCharset() when there is none. In debug builds the raw response text
 * is captured and logged.
 */
package app.files;

import android.util.Log;

import java.io.Closeable;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpResponse;

import json.JsonConverter;

import app.util.BuildConfigReader;

import lombok.SneakyThrows;

/**
 * API基底
 */
public abstract class BaseApiClient implements Closeable {
    /**
     * One converter shared by every client instance, used both for reading responses and for
     * writing request bodies.
     */
    protected static final JsonConverter gson = new JsonConverter();

    public static final Charset utf8 = Charset.forName("utf-8");
    /**
     * Both media types carry an explicit UTF-8 charset, which createBody relies on to encode the
     * string.
     */
    protected static final HttpMediaType jsonType = new HttpMediaType("application/json").setCharsetParameter(utf8);
    protected static final HttpMediaType textType = new HttpMediaType("text/plain").setCharsetParameter(utf8);

    /** ログ出力用タグ */
    protected final String tag = getClass().getSimpleName();
    private final AppContextWrapper context;
    private final HttpLogInterceptor transport;

    public BaseApiClient(final AppContextWrapper context, final HttpLogInterceptor transport) {
        this.context = context;
        this.transport = transport;
    }

    @SneakyThrows
    protected <T> T parseBody(HttpResponse response, Class<T> responseType) {
        Reader in = new InputStreamReader(response.getContent(), responseCharset(response));
        if(BuildConfigReader.debug) {
            in = new ResponseCaptureReader(in);
        }
        try {
            return gson.readValue(in, responseType);
        } finally {
            if(BuildConfigReader.debug) {
                Log.v(tag, String.format("RESPONSE : %s", ((ResponseCaptureReader) in).captured));
            }
        }
    }

    /**
     * Starts from defaultCharset() and switches only when the Content-Type names a charset, so a
     * response typed plain "application/json" is read as UTF-8.
     */
    protected Charset responseCharset(HttpResponse response) {
        Charset responseCharset = defaultCharset();
        HttpMediaType contentType = response.getMediaType();
        if (contentType != null) {
            if(BuildConfigReader.debug) {
                Log.d(tag, String.format("RESPONSE : %s", contentType));
            }
            Charset charset = contentType.getCharsetParameter();
            if (charset != null) {
                responseCharset = charset;
            }
        }
        return responseCharset;
    }

    /**
     * type.build() gives the full header value, e.g. "application/json; charset=UTF-8". The type
     * must carry a charset parameter, because its name is used to encode the body.
     */
    protected HttpContent createBody(final HttpMediaType type, final String body) throws UnsupportedEncodingException {
        return new ByteArrayContent(type.build(), body.getBytes(type.getCharsetParameter().name()));
    }

    @SneakyThrows
    protected HttpContent createJsonBody(final Object object) throws UnsupportedEncodingException {
        return createBody(jsonType, gson.writeValueAsString(object));
    }

    /**
     * デフォルトで使用する文字セットを取得
     * @return
     */
    protected Charset defaultCharset() {
        return utf8;
    }

    @Override
    public void close() throws IOException {
        releaseResources();
    }

    protected AppContextWrapper getContext() {
        return context;
    }

    public HttpLogInterceptor getTransport() {
        return transport;
    }

    /**
     * リソース解放
     */
    public void releaseResources() throws IOException {
        transport.shutdown();
    }

    /**
     * Only the bulk read(char[], int, int) is overridden, so captured holds exactly the characters
     * returned through it; a -1 end-of-stream result appends nothing.
     */
    protected static class ResponseCaptureReader extends FilterReader {
        public final StringBuilder captured = new StringBuilder();

        protected ResponseCaptureReader(final Reader in) {
            super(in);
        }

        @Override
        public int read(final char[] buffer, final int offset, final int count) throws IOException {
            int readcount = super.read(buffer, offset, count);
            if(readcount >= 0) {
                captured.append(buffer, offset, readcount);
            }
            return readcount;
        }
    }
}
