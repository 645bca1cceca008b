package http.body;

import java.io.Closeable;
import java.nio.charset.Charset;

import okhttp3.MediaType;

public abstract class ResponseBody implements Closeable {
    /**
     * 文字セットを取得する。
     */
    private Charset charset() {
        MediaType contentType = contentType();
        // With no content type, he.c_2.j is used directly; otherwise it is passed to the type's
        // b() as the default.
        return contentType != null ? contentType.charset(he.c_2.j) : he.c_2.j;
    }

    /**
     * レスポンスボディを生成する。
     *
     * @param contentType Content-Type
     * @param contentLength Content-Length
     * @param source レスポンスボディのソース
     */
    public static ResponseBody create(final MediaType contentType, final long contentLength,
                                      final qe.e_2 source) {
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
            public qe.e_2 source() {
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
        qe.c_2 buffer = new qe.c_2().write(content);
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

    public abstract qe.e_2 source();

    /**
     * リソースを解放する。
     */
    @Override
    public void close() {
        he.c_2.g(source());
    }

    /**
     * 文字列を返す。
     * 
     * @return 文字列
     */
    final public String string() {
        qe.e_2 source = source();
        try {
            // The charset is resolved from the source and the declared charset before the whole
            // body is decoded.
            Charset charset = he.c_2.c(source, charset());
            return source.z0(charset);
        } finally {
            // The source is released in finally, whether decoding succeeds or throws.
            he.c_2.g(source);
        }
    }
}
