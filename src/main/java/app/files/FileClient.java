/*
 * Talks to a file storage HTTP API: it builds URLs under the configured base, uploads files with
 * POST (new) or PUT (existing id), reads metadata from a HEAD response header, and deletes by id.
 * Every request goes through filesService, and JSON bodies and headers are parsed by one shared
 * static mapper. In debug builds, input is routed through LoggingReader so the raw text can be
 * logged. File-based uploads wrap the stream-based ones and retry once on 401 with a new stream.
 * Closing the client shuts down filesService.
 */
package app.files;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.http.UserQuotaOverflowException;

import com.google.common.io.Closer;

import app.util.BuildConfigReader;

import lombok.SneakyThrows;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;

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
import json.JsonConverter;

public class FileClient implements Closeable {
    private static final String TAG = FileClient.class.getSimpleName();

    protected final HttpLogInterceptor uploader;
    protected final TokenStoreContext http;
    /**
     * Creates every request in this class through newCall, and is the only resource released by
     * shutdown.
     */
    protected final TokenAuthHttp filesService;

    /**
     * Static and shared by all instances and by the static fromJson and fromResponse methods.
     */
    protected static final JsonConverter mapper = createMapper();

    public static final Charset UTF8 = Charset.forName("utf-8");

    protected static final HttpMediaType JSON_TYPE = new HttpMediaType("application/json").setCharsetParameter(UTF8);
    protected static final HttpMediaType TEXT_TYPE = new HttpMediaType("text/plain").setCharsetParameter(UTF8);

    public FileClient(TokenStoreContext http, String tokenExt) {
        this.http = http;
        // The token extension passed in goes only to filesService, which authorizes each call.
        this.filesService = new TokenAuthHttp(http, tokenExt);
        this.uploader = new HttpLogInterceptor(http);
    }

    /**
     * Each argument's path segments are appended after the base storage URL's path, so
     * buildParams() gives the base itself and buildParams(fileId) addresses one file.
     */
    private static GenericUrl buildParams(String... paths) {
        final GenericUrl request = new GenericUrl(BuildConfigReader.storageApiUrl);
        for (String path : paths) {
            request.getPathParts().addAll(GenericUrl.toPathParts(path));
        }
        return request;
    }

    @SneakyThrows
    public static <T> T fromJson(String json, Class<T> valueType) {
        Reader reader = new StringReader(json);
        if (BuildConfigReader.debug) {
            // Wrapping happens only when debug is set, which is why the casts to LoggingReader
            // below sit inside the same debug check.
            reader = new LoggingReader(reader);
        }
        T value;
        try {
            value = mapper.readValue(reader, valueType);
        } catch (Throwable e) {
            if (BuildConfigReader.debug) {
                // The text read before the failure is logged, and then the original exception is
                // rethrown unchanged.
                Log.d(TAG, String.format("JSON : %s", ((LoggingReader)reader).content));
            }
            throw e;
        }
        if (BuildConfigReader.debug) {
            Log.d(TAG, String.format("JSON : %s", ((LoggingReader)reader).content));
        }
        return value;
    }

    @SneakyThrows
    public static <T> T fromResponse(HttpResponse response, Class<T> valueType)  {
        // Decodes the body with the charset the response declares, falling back to UTF-8.
        final Charset charset = getCharset(response);
        Reader reader = new InputStreamReader(response.getContent(), charset);
        if (BuildConfigReader.debug) {
            reader = new LoggingReader(reader);
        }
        T value;

        try {

            value = mapper.readValue(reader, valueType);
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

    @SneakyThrows
    private HttpResponse execute(HttpRequest call) throws UserQuotaOverflowException, HttpResponseException {
        try {
            return call.execute();
        } catch (HttpResponseException e) {
            // 507 Insufficient Storage: the user's quota is used up
            if (e.getStatusCode() == 507) {
                throw new UserQuotaOverflowException();
            }
            throw e;
        }
    }

    @SneakyThrows
    private FileMetadata insertFile(HttpContent body, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, HttpResponseException
    {
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName is empty");
        }
        final GenericUrl request = buildParams();
        // The name is required, while the calendar and event ids are added only when non-empty.
        request.set("name", fileName);
        if (!TextUtils.isEmpty(calendarId)) {
            request.set("calendarId", calendarId);
        }
        if (!TextUtils.isEmpty(eventId)) {
            request.set("eventId", eventId);
        }
        // A null reduceImage leaves the thumbnail parameter out, so the server default applies;
        // true or false are sent as the strings "true" or "false".
        if (reduceImage != null) {
            request.set("thumbnail", reduceImage ? "true" : "false");
        }

        HttpRequest call = filesService.newCall().buildPostRequest(request, body);
        // A 30 second read timeout, and no automatic retries; the only retry is the one for a 401
        // in insertFromFile and updateFromFile, which opens a new stream.
        call.setReadTimeout(30 * 1000);
        call.setNumberOfRetries(0);
        HttpResponse response = execute(call);
        try {
            return fromResponse(response, FileMetadata.class);
        } finally {
            response.disconnect();
        }
    }

    @SneakyThrows
    private FileMetadata updateFile(HttpContent body, String fileId, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, HttpResponseException
    {
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is empty");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName is empty");
        }
        final GenericUrl request = buildParams(fileId);
        request.set("name", fileName);
        if (!TextUtils.isEmpty(calendarId)) {
            request.set("calendarId", calendarId);
        }
        if (!TextUtils.isEmpty(eventId)) {
            request.set("eventId", eventId);
        }
        if (reduceImage != null) {
            request.set("thumbnail", reduceImage ? "true" : "false");
        }
        final HttpRequest call = filesService.newCall().buildPutRequest(request, body);
        call.setReadTimeout(30 * 1000);
        call.setNumberOfRetries(0);
        HttpResponse response = execute(call);
        try {
            return fromResponse(response, FileMetadata.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * Wraps a HEAD response so that file metadata can be read from its headers.
     */
    private class MetadataParser {
        private final HttpResponse response;

        private MetadataParser(HttpResponse response) {
            this.response = response;
        }

        /** Reads the metadata from the first "FileMetadata" header, or returns null if there is none. */
        public FileMetadata getMetadata() {
            for (String value : response.getHeaders().getHeaderStringValues("FileMetadata")) {
                // The header value is URL-decoded before being parsed as JSON; the return inside
                // the loop means only the first value counts.
                return fromJson(Uri.decode(value), FileMetadata.class);
            }
            return null;
        }
    }

    /**
     * Returns UTF-8 unless the response media type carries a charset parameter; for example,
     * "text/plain; charset=ISO-8859-1" yields ISO-8859-1.
     */
    private static Charset getCharset(HttpResponse response) {
        Charset charset = UTF8;
        HttpMediaType type = response.getMediaType();
        if (type != null) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("RESPONSE : %s", type));
            }
            Charset c = type.getCharsetParameter();
            if (c != null) {
                charset = c;
            }
        }
        return charset;
    }

    public String getDownloadUrl(FileMetadata metadata) {
        // Gives the file's URL as a string; metadata.id is not checked here, unlike in deleteFile.
        return buildParams(metadata.id).build();
    }

    /**
     * Checks for null metadata and an empty id before delegating to deleteFileById.
     */
    public void deleteFile(FileMetadata metadata) throws IOException {
        if (metadata == null) {
            throw new IllegalArgumentException("metadata is null");
        }
        if (TextUtils.isEmpty(metadata.id)) {
            throw new IllegalArgumentException("Invalid metadata");
        }
        deleteFileById(metadata.id);
    }

    public void deleteFileById(String fileId) throws IOException {
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is empty");
        }
        final GenericUrl request = buildParams(fileId);
        // The response is disconnected right away because only success matters; an error status
        // leaves execute as an HttpResponseException.
        filesService.newCall().buildDeleteRequest(request).execute().disconnect();
    }

    @SneakyThrows
    public FileMetadata getFile(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is null");
        }
        final GenericUrl request = buildParams(fileId);
        final HttpRequest call = filesService.newCall().buildHeadRequest(request);
        try {
            final HttpResponse response = call.execute();
            try {
                return new MetadataParser(response).getMetadata();
            } finally {
                response.disconnect();
            }
        } catch (HttpResponseException e) {
            throw e;
        }
    }

    /**
     * Returns the final path segment, or null for empty input or a path with no segments; for
     * example, "/docs/photo.jpg" gives "photo.jpg".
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

    @SneakyThrows
    public FileMetadata insertFromFile(
            File srcFile, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, FileNotFoundException, HttpResponseException
    {
        // A 507 leaves execute as UserQuotaOverflowException rather than HttpResponseException, so it is never
        // retried here.
        try {
            // The Closer closes the FileInputStream whether the upload returns or throws, and the
            // catch sits outside it, so the first stream is already closed before the retry opens
            // another. A second 401 propagates from the catch block.
            final Closer session = Closer.create();
            try {
                return insertFromStream(session.register(new FileInputStream(srcFile)), mimeType, fileName, calendarId, eventId, reduceImage);
            } finally {
                session.close();
            }
        } catch (HttpResponseException e) {
            // On 401 the upload is tried once more with a fresh stream
            if (e.getStatusCode() == 401) {
                final Closer session = Closer.create();
                try {
                    return insertFromStream(session.register(new FileInputStream(srcFile)), mimeType, fileName, calendarId, eventId, reduceImage);
                } finally {
                    session.close();
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * mimeType must be non-empty; the stream is read by the request but never closed here, so the
     * caller keeps ownership of it.
     */
    public FileMetadata insertFromStream(
            InputStream stream, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, HttpResponseException
    {
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimeType is empty");
        }
        final HttpContent body = new InputStreamContent(mimeType, stream);
        return insertFile(body, fileName, calendarId, eventId, reduceImage);
    }

    @SneakyThrows
    public FileMetadata updateFromFile(
            File srcFile, String fileId, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, FileNotFoundException, HttpResponseException
    {
        try {
            final Closer session = Closer.create();
            try {
                return updateFromStream(session.register(new FileInputStream(srcFile)), fileId, mimeType, fileName, calendarId, eventId, reduceImage);
            } finally {
                session.close();
            }
        } catch (HttpResponseException e) {
            // On 401 the upload is tried once more with a fresh stream
            if (e.getStatusCode() == 401) {
                final Closer session = Closer.create();
                try {
                    return updateFromStream(session.register(new FileInputStream(srcFile)), fileId, mimeType, fileName, calendarId, eventId, reduceImage);
                } finally {
                    session.close();
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Same contract as insertFromStream: mimeType must be non-empty and the caller closes the
     * stream.
     */
    public FileMetadata updateFromStream(
            InputStream stream, String fileId, String mimeType, String fileName, String calendarId, String eventId, Boolean reduceImage)
            throws UserQuotaOverflowException, HttpResponseException
    {
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimeType is empty");
        }
        final HttpContent body = new InputStreamContent(mimeType, stream);
        return updateFile(body, fileId, fileName, calendarId, eventId, reduceImage);
    }

    public static JsonConverter createMapper() {
        return new JsonConverter();
    }

    @Override
    public void close() throws IOException {
        this.shutdown();
    }

    /**
     * Delegates to filesService; close calls this, so try-with-resources also ends the service.
     */
    public void shutdown() throws IOException {
        filesService.shutdown();
    }

    /**
     * Unknown JSON properties are skipped; boxed fields stay null when the server omits them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileMetadata {
        public String id;
        public String etag;
        public Long created;
        public Long lastModified;
        public String name;
        public Long size;
        public String contentType;
        public List<String> tags;
        public ImageSize image;
        public Boolean reduceImage;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageSize {
        /**
         * Primitive ints, so a missing width or height parses as 0.
         */
        public int width;
        public int height;
    }

    /** Keeps a copy of everything read so it can be logged. */
    protected static class LoggingReader extends FilterReader {

        public final StringBuilder content = new StringBuilder();

        protected LoggingReader(Reader in) {
            super(in);
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int n = super.read(cbuf, off, len);
            if (n >= 0) {
                // Appends only the characters actually read; a return of -1 at end of stream adds
                // nothing.
                content.append(cbuf, off, n);
            }
            return n;
        }
    }
}
