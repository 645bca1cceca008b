package app.files;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.http.UserQuotaOverflowException;

import b4.b_2;

import app.util.BuildConfigReader;

import lombok.SneakyThrows;

import o0.n_2;

import p3.e_2;
import p3.f_2;
import p3.l_2;
import p3.m_2;
import p3.p_2;
import p3.q_2;
import p3.v_2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Owns an authenticated HTTP helper (filesService); close() and shutdown() both shut it down, so
 * the client cannot be used after either call.
 */
public class FileClient implements Closeable {
    private static final String TAG = FileClient.class.getSimpleName();

    protected final HttpLogInterceptor uploader;
    protected final TokenStoreContext http;
    protected final TokenAuthHttp filesService;

    protected static final w0.q_2 mapper = createMapper();

    public static final Charset UTF8 = Charset.forName("utf-8");

    protected static final l_2 JSON_TYPE = new l_2("application/json").l(UTF8);
    protected static final l_2 TEXT_TYPE = new l_2("text/plain").l(UTF8);

    public FileClient(TokenStoreContext http, String tokenExt) {
        this.http = http;
        this.filesService = new TokenAuthHttp(http, tokenExt);
        this.uploader = new HttpLogInterceptor(http);
    }

    /**
     * Starts from the storage API base URL and appends what each argument yields, in order. With
     * no arguments the base URL alone is the target, as for insertFile; a file id adds its own
     * segment.
     */
    private static e_2 buildParams(String... paths) {
        final e_2 request = new e_2(BuildConfigReader.storageApiUrl);
        for (String path : paths) {
            request.v().addAll(e_2.H(path));
        }
        return request;
    }

    public static <T> T fromJson(String json, Class<T> valueType) {
        Reader reader = new StringReader(json);
        // Wrapping happens only in debug builds. The casts below rely on the same flag, so every
        // check must use BuildConfigReader.debug or the cast fails.
        if (BuildConfigReader.debug) {
            reader = new LoggingReader(reader);
        }
        T value;
        try {
            value = mapper.v(reader, valueType);
        } catch (Throwable e) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("JSON : %s", ((LoggingReader)reader).content));
            }
            throw e;
        }
        if (BuildConfigReader.debug) {
            Log.d(TAG, String.format("JSON : %s", ((LoggingReader)reader).content));
        }
        return value;
    }

    public static <T> T fromResponse(p_2 response, Class<T> valueType)  {
        // The charset comes from the response content type, with UTF-8 as the fallback. The caller
        // owns the response and closes it.
        final Charset charset = getCharset(response);
        Reader reader = new InputStreamReader(response.b(), charset);
        if (BuildConfigReader.debug) {
            reader = new LoggingReader(reader);
        }
        T value;

        try {

            value = mapper.v(reader, valueType);
        } catch (Throwable e) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("RESPONSE : %s", ((LoggingReader)reader).content));
            }
            throw e;
        }
        if (BuildConfigReader.debug) {
            Log.d(TAG, String.format("RESPONSE : %s", ((LoggingReader)reader).content));
        }
        return value;
    }

    private p_2 execute(m_2 call) throws UserQuotaOverflowException, q_2 {
        try {
            return call.a();
        } catch (q_2 e) {
            // 507 Insufficient Storage: the user's quota is used up
            if (e.d() == 507) {
                throw new UserQuotaOverflowException();
            }
            throw e;
        }
    }

    private FileMetadata insertFile(f_2 body, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, q_2
    {
        // fileName is required. Empty calendarId and eventId are left out, and "thumbnail" is sent
        // only when reduceImage is non-null.
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName is empty");
        }
        final e_2 request = buildParams();
        request.e("name", fileName);
        if (!TextUtils.isEmpty(calendarId)) {
            request.e("calendarId", calendarId);
        }
        if (!TextUtils.isEmpty(eventId)) {
            request.e("eventId", eventId);
        }
        if (reduceImage != null) {
            request.e("thumbnail", reduceImage ? "true" : "false");
        }

        m_2 call = filesService.getClient().d(request, body);
        call.s(30 * 1000);
        call.q(0);
        // Goes through execute so that a 507 reaches callers as UserQuotaOverflowException.
        p_2 response = execute(call);
        try {
            return fromResponse(response, FileMetadata.class);
        } finally {
            response.a();
        }
    }

    private FileMetadata updateFile(f_2 body, String fileId, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, q_2
    {
        // fileId must be non-empty because it becomes the path segment that names the file to
        // replace.
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is empty");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName is empty");
        }
        final e_2 request = buildParams(fileId);
        request.e("name", fileName);
        if (!TextUtils.isEmpty(calendarId)) {
            request.e("calendarId", calendarId);
        }
        if (!TextUtils.isEmpty(eventId)) {
            request.e("eventId", eventId);
        }
        if (reduceImage != null) {
            request.e("thumbnail", reduceImage ? "true" : "false");
        }
        final m_2 call = filesService.getClient().e(request, body);
        call.s(30 * 1000);
        call.q(0);
        p_2 response = execute(call);
        try {
            return fromResponse(response, FileMetadata.class);
        } finally {
            response.a();
        }
    }

    /**
     * Takes the metadata from a response header, not the body. The header value is URI-decoded
     * before it is parsed as JSON.
     */
    private class MetadataParser {
        private final p_2 response;

        private MetadataParser(p_2 response) {
            this.response = response;
        }

        /** Reads the metadata from the first "FileMetadata" header, or returns null if there is none. */
        public FileMetadata getMetadata() {
            for (String value : response.e().v("FileMetadata")) {
                return fromJson(Uri.decode(value), FileMetadata.class);
            }
            return null;
        }
    }

    /**
     * Returns UTF-8 when the response has no content type or the type names no charset.
     */
    private static Charset getCharset(p_2 response) {
        Charset charset = UTF8;
        l_2 type = response.f();
        if (type != null) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("RESPONSE : %s", type));
            }
            Charset c = type.e();
            if (c != null) {
                charset = c;
            }
        }
        return charset;
    }

    /**
     * Builds the URL locally without a request. A null metadata throws NullPointerException here.
     */
    public String getDownloadUrl(FileMetadata metadata) {
        return buildParams(metadata.id).o();
    }

    public void deleteFile(FileMetadata metadata) {
        if (metadata == null) {
            throw new IllegalArgumentException("metadata is null");
        }
        if (TextUtils.isEmpty(metadata.id)) {
            throw new IllegalArgumentException("Invalid metadata");
        }
        deleteFileById(metadata.id);
    }

    public void deleteFileById(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is empty");
        }
        final e_2 request = buildParams(fileId);
        // Nothing from the response is returned, so callers get no confirmation beyond the absence
        // of an exception.
        filesService.getClient().a(request).a().a();
    }

    @SneakyThrows
    public FileMetadata getFile(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is null");
        }
        final e_2 request = buildParams(fileId);
        final m_2 call = filesService.getClient().c(request);
        try {
            final p_2 response = call.a();
            try {
                return new MetadataParser(response).getMetadata();
            } finally {
                response.a();
            }
        } catch (q_2 e) {
            throw e;
        }
    }

    /**
     * Returns null for null or empty input or when there are no path segments. For example,
     * "/a/b.jpg" gives "b.jpg".
     */
    public String lastPathSegment(String pathOrUri) {
        if (TextUtils.isEmpty(pathOrUri)) {
            return null;
        }
        final Uri uri = Uri.parse(pathOrUri);
        final List<String> pathSegments = uri.getPathSegments();
        if (pathSegments == null || pathSegments.size() == 0) {
            return null;
        }
        return pathSegments.get(pathSegments.size() - 1);
    }

    public FileMetadata insertFromFile(
            File srcFile, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, FileNotFoundException, q_2
    {
        // A 507 leaves execute as UserQuotaOverflowException rather than q_2, so it is never
        // retried here.
        try {
            final b_2 session = b_2.a();
            try {
                return insertFromStream(session.b(new FileInputStream(srcFile)), mimeType, fileName, calendarId, eventId, reduceImage);
            } finally {
                session.close();
            }
        } catch (q_2 e) {
            // On 401 the upload is tried once more with a fresh stream
            if (e.d() == 401) {
                // The first stream belonged to a session that is already closed, so the file is
                // opened again. Only one retry is made, and a second 401 propagates.
                final b_2 session = b_2.a();
                try {
                    return insertFromStream(session.b(new FileInputStream(srcFile)), mimeType, fileName, calendarId, eventId, reduceImage);
                } finally {
                    session.close();
                }
            } else {
                throw e;
            }
        }
    }

    public FileMetadata insertFromStream(
            InputStream stream, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, q_2
    {
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimeType is empty");
        }
        final f_2 body = new v_2(mimeType, stream);
        return insertFile(body, fileName, calendarId, eventId, reduceImage);
    }

    public FileMetadata updateFromFile(
            File srcFile, String fileId, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, FileNotFoundException, q_2
    {
        try {
            final b_2 session = b_2.a();
            try {
                return updateFromStream(session.b(new FileInputStream(srcFile)), fileId, mimeType, fileName, calendarId, eventId, reduceImage);
            } finally {
                session.close();
            }
        } catch (q_2 e) {
            // On 401 the upload is tried once more with a fresh stream
            if (e.d() == 401) {
                // Same single retry as insertFromFile: a new stream, and a second 401 is thrown to
                // the caller.
                final b_2 session = b_2.a();
                try {
                    return updateFromStream(session.b(new FileInputStream(srcFile)), fileId, mimeType, fileName, calendarId, eventId, reduceImage);
                } finally {
                    session.close();
                }
            } else {
                throw e;
            }
        }
    }

    public FileMetadata updateFromStream(
            InputStream stream, String fileId, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, q_2
    {
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimeType is empty");
        }
        final f_2 body = new v_2(mimeType, stream);
        return updateFile(body, fileId, fileName, calendarId, eventId, reduceImage);
    }

    public static w0.q_2 createMapper() {
        return new w0.q_2();
    }

    @Override
    public void close() {
        this.shutdown();
    }

    public void shutdown() {
        filesService.shutdown();
    }

    @n_2(ignoreUnknown = true)
    public static class FileMetadata {
        public String id;
        public String etag;
        /**
         * Boxed types can hold null, unlike the int fields of ImageSize.
         */
        public Long created;
        public Long lastModified;
        public String name;
        public Long size;
        public String contentType;
        public List<String> tags;
        public ImageSize image;
        public Boolean reduceImage;
    }

    @n_2(ignoreUnknown = true)
    public static class ImageSize {
        public int width;
        public int height;
    }

    /** Keeps a copy of everything read so it can be logged. */
    protected static class LoggingReader extends FilterReader {

        /**
         * Grows with every character read and is never trimmed.
         */
        public final StringBuilder content = new StringBuilder();

        protected LoggingReader(Reader in) {
            super(in);
        }

        /**
         * Only the bulk read is overridden. FilterReader.read() passes single-character reads
         * straight through, so those characters are not captured.
         */
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int n = super.read(cbuf, off, len);
            // A value of -1 means end of stream and adds nothing.
            if (n >= 0) {
                content.append(cbuf, off, n);
            }
            return n;
        }
    }
}
