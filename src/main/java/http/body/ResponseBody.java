package http.body;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    /**
     * 文字セットを取得する。
     */
    private Charset charset() {
        MediaType contentType = contentType();
        // With no content type, Util.UTF_8 is used directly; otherwise it is passed to the type's
        // charset() as the default.
        return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
    }

    /**
     * レスポンスボディを生成する。
     *
     * @param contentType Content-Type
     * @param contentLength Content-Length
     * @param source レスポンスボディのソース
     */
    public static ResponseBody create(final MediaType contentType, final long contentLength,
                                      final BufferedSource source) {
        // A null source is rejected when the body is created rather than when it is first read.
        if(source == null) throw new NullPointerException("source == null");
        return new ResponseBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public BufferedSource source() {
                return source;
            }
        };
    }

    /**
     * レスポンスボディを生成する。
     *
     * @param contentType Content-Type
     * @param content 内容
     */
    public static ResponseBody create(final MediaType contentType, byte[] content) {
        Buffer buffer = new Buffer().write(content);
        // The length comes from the array, so contentLength() matches the bytes written into the
        // buffer.
        return create(contentType, content.length, buffer);
    }

    public abstract MediaType contentType();

    /**
     * Content-Length。
     *
     * @return バイト数
     */
    public abstract long contentLength();

    public abstract BufferedSource source();

    /**
     * リソースを解放する。
     */
    @Override
    public void close() {
        Util.closeQuietly(source());
    }

    /**
     * 文字列を返す。
     * 
     * @return 文字列
     */
    final public String string() throws IOException {
        BufferedSource source = source();
        try {
            // The charset is resolved from the source and the declared charset before the whole
            // body is decoded.
            Charset charset = Util.bomAwareCharset(source, charset());
            return source.readString(charset);
        } finally {
            // The source is released in finally, whether decoding succeeds or throws.
            Util.closeQuietly(source);
        }
    }
}
