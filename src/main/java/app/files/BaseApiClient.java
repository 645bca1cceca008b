package app.files;

import android.util.Log;

import java.io.Closeable;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import p3.d_2;
import p3.f_2;
import p3.l_2;
import p3.p_2;

import w0.q_2;

import app.util.BuildConfigReader;

/**
 * API基底
 */
public abstract class BaseApiClient implements Closeable {
    protected static final q_2 gson = new q_2();

    public static final Charset utf8 = Charset.forName("utf-8");
    protected static final l_2 jsonType = new l_2("application/json").l(utf8);
    protected static final l_2 textType = new l_2("text/plain").l(utf8);

    /** ログ出力用タグ */
    protected final String tag = getClass().getSimpleName();
    private final AppContextWrapper context;
    private final HttpLogInterceptor transport;

    public BaseApiClient(final AppContextWrapper context, final HttpLogInterceptor transport) {
        this.context = context;
        this.transport = transport;
    }

    /**
     * Decodes the body with the response charset and maps it to responseType. The reader is not
     * closed here, so callers release the response themselves.
     */
    protected <T> T parseBody(p_2 response, Class<T> responseType) {
        Reader in = new InputStreamReader(response.b(), responseCharset(response));
        if(BuildConfigReader.debug) {
            in = new ResponseCaptureReader(in);
        }
        try {
            return gson.v(in, responseType);
        } finally {
            if(BuildConfigReader.debug) {
                // Runs even when parsing throws, and logs whatever text was read up to that point.
                // The cast holds because the same flag wrapped the reader above.
                Log.v(tag, String.format("RESPONSE : %s", ((ResponseCaptureReader) in).captured));
            }
        }
    }

    /**
     * Uses the charset from Content-Type when there is one, otherwise defaultCharset(), which is
     * UTF-8 unless a subclass overrides it.
     */
    protected Charset responseCharset(p_2 response) {
        Charset responseCharset = defaultCharset();
        l_2 contentType = response.f();
        if (contentType != null) {
            if(BuildConfigReader.debug) {
                Log.d(tag, String.format("RESPONSE : %s", contentType));
            }
            Charset charset = contentType.e();
            if (charset != null) {
                responseCharset = charset;
            }
        }
        return responseCharset;
    }

    protected f_2 createBody(final l_2 type, final String body) throws UnsupportedEncodingException {
        // Encodes with the charset carried by type, so type must have one; jsonType and textType
        // are both built with utf8.
        return new d_2(type.a(), body.getBytes(type.e().name()));
    }

    protected f_2 createJsonBody(final Object object) throws UnsupportedEncodingException {
        return createBody(jsonType, gson.F(object));
    }

    /**
     * デフォルトで使用する文字セットを取得
     * @return
     */
    protected Charset defaultCharset() {
        return utf8;
    }

    @Override
    public void close() {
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
    public void releaseResources() {
        transport.shutdown();
    }

    /**
     * Copies every character passing through read(char[], int, int) into captured;
     * single-character read() calls are not copied.
     */
    protected static class ResponseCaptureReader extends FilterReader {
        public final StringBuilder captured = new StringBuilder();

        protected ResponseCaptureReader(final Reader in) {
            super(in);
        }

        @Override
        public int read(final char[] buffer, final int offset, final int count) throws IOException {
            int readcount = super.read(buffer, offset, count);
            // -1 marks the end of the stream and must not reach append.
            if(readcount >= 0) {
                captured.append(buffer, offset, readcount);
            }
            return readcount;
        }
    }
}
