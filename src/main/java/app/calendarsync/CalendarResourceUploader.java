/*
 * Sends a calendar's icon, cover image or background image file to the calendar API with an HTTP
 * PUT and returns the calendar the server replies with. Each public upload method opens the file,
 * wraps it as request content and calls its matching put method. That method builds the endpoint
 * URL with the calendar id, turns off automatic retries, sets a read timeout and runs the call
 * through execute, which turns an HTTP 507 into UserQuotaOverflowException. On an HTTP 401 an
 * upload method rebuilds the body from a new stream and sends it once more.
 */
package app.calendarsync;

import lombok.SneakyThrows;

import android.text.TextUtils;

import com.quatefen.sdk_common.http.UserQuotaOverflowException;

import api.model.Calendar2;

import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.HttpContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import com.google.api.client.http.HttpRequest;

public class CalendarResourceUploader extends CalendarApiClient {
    /**
     * カレンダーのアイコンを登録する。
     */
    @SneakyThrows
    private Calendar2 putIcon(final HttpContent body, final String calendarId) throws UserQuotaOverflowException, HttpResponseException {
        // An empty id is rejected before any request is built, because it fills the URL's path
        // parameter.
        if(TextUtils.isEmpty(calendarId)){
            throw new IllegalArgumentException("calendarId is empty");
        }

        // リクエストの作成・実行
        GenericUrl request = newRequest(Endpoint._PRIVATE_PUT_CALENDAR_ICON)
                .withPathParams(calendarId)
                .build();
        HttpRequest call = connection.newCall().buildPutRequest(request, body);
        // 30 * 1000 is 30000 milliseconds, a 30 second read timeout.
        call.setReadTimeout(30 * 1000);
        // No automatic retry is made. A resend after a 401 happens only in the upload method,
        // which opens a new stream for it.
        call.setNumberOfRetries(0);
        HttpResponse response = execute(call);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            // The response is disconnected whether parsing succeeds or throws.
            response.disconnect();
        }
    }

    @SneakyThrows
    private Calendar2 putCover(final HttpContent body, final String calendarId) throws UserQuotaOverflowException, HttpResponseException {
        if(TextUtils.isEmpty(calendarId)){
            throw new IllegalArgumentException("calendarId is empty");
        }

        // リクエストの作成・実行
        GenericUrl request = newRequest(Endpoint._PRIVATE_PUT_CALENDAR_COVER)
                .withPathParams(calendarId)
                .build();
        HttpRequest call = connection.newCall().buildPutRequest(request, body);
        call.setReadTimeout(30 * 1000);
        call.setNumberOfRetries(0);
        HttpResponse response = execute(call);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            response.disconnect();
        }
    }

    @SneakyThrows
    private Calendar2 putBackground(final HttpContent body, final String calendarId) throws UserQuotaOverflowException, HttpResponseException {
        if(TextUtils.isEmpty(calendarId)){
            throw new IllegalArgumentException("calendarId is empty");
        }

        // リクエストの作成・実行
        GenericUrl request = newRequest(Endpoint._PRIVATE_PUT_CALENDAR_BACKGROUND)
                .withPathParams(calendarId)
                .build();
        HttpRequest call = connection.newCall().buildPutRequest(request, body);
        call.setReadTimeout(30 * 1000);
        call.setNumberOfRetries(0);
        HttpResponse response = execute(call);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * HTTP 507 (Insufficient Storage) becomes UserQuotaOverflowException, and any other
     * HttpResponseException is rethrown unchanged.
     */
    @SneakyThrows
    private HttpResponse execute(HttpRequest call) throws UserQuotaOverflowException, HttpResponseException {
        // Other failures from execute, such as an IOException, pass through unchanged;
        // SneakyThrows lets checked ones leave without being declared.
        try {
            return call.execute();
        } catch (HttpResponseException e) {
            // ストレージが一杯の場合のみUserQuotaOverflowExceptionで知らせる。
            if (e.getStatusCode() != 507) {
                throw e;
            }
            throw new UserQuotaOverflowException();
        }
    }

    /**
     * カレンダーのアイコンを登録する。
     * 401の場合は再度実行する。
     */
    public Calendar2 uploadIcon(final String calendarId, final String fileName, final File contentFile) throws UserQuotaOverflowException, FileNotFoundException, HttpResponseException {
        final String upName = fileName;
        try{
            // The inner finally closes this stream before the catch below runs, so the 401 resend
            // has to open a new one.
            final FileInputStream upStream = new FileInputStream(contentFile);
            try {
                final HttpContent upBody = new InputStreamContent(upName, upStream);
                return putIcon(upBody, calendarId);
            } finally {
                closeQuietly(upStream);
            }
        }catch(HttpResponseException ex){
            // Only a 401 triggers the single resend, and any exception from it, including another
            // 401, reaches the caller. A 507 never reaches this catch, because execute has already
            // turned it into UserQuotaOverflowException.
            if (ex.getStatusCode() == 401) {
                // 再度実行
                final HttpContent upBody = new InputStreamContent(upName, new FileInputStream(contentFile));
                return putIcon(upBody, calendarId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * カレンダーの背景を登録する。
     * 401の場合は再度実行する。
     */
    public Calendar2 uploadBackground(final String calendarId, final String fileName, final File contentFile) throws UserQuotaOverflowException, FileNotFoundException, HttpResponseException {
        // Same flow as uploadIcon, using putBackground.
        final String upName = fileName;
        try{
            final FileInputStream upStream = new FileInputStream(contentFile);
            try {
                final HttpContent upBody = new InputStreamContent(upName, upStream);
                return putBackground(upBody, calendarId);
            } finally {
                closeQuietly(upStream);
            }
        }catch(HttpResponseException ex){
            if (ex.getStatusCode() == 401) {
                // 再度実行
                final HttpContent upBody = new InputStreamContent(upName, new FileInputStream(contentFile));
                return putBackground(upBody, calendarId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * カレンダーのカバー画像を登録する。
     * 401の場合は再度実行する。
     */
    public Calendar2 uploadCover(final String calendarId, final String fileName, final File contentFile) throws UserQuotaOverflowException, FileNotFoundException, HttpResponseException {
        // Same flow as uploadIcon, using putCover.
        final String upName = fileName;
        try{
            final FileInputStream upStream = new FileInputStream(contentFile);
            try {
                final HttpContent upBody = new InputStreamContent(upName, upStream);
                return putCover(upBody, calendarId);
            } finally {
                closeQuietly(upStream);
            }
        }catch(HttpResponseException ex){
            if (ex.getStatusCode() == 401) {
                // 再度実行
                final HttpContent upBody = new InputStreamContent(upName, new FileInputStream(contentFile));
                return putCover(upBody, calendarId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Closes the stream and swallows an IOException, so a close failure cannot replace the
     * upload's own result or exception.
     */
    private static void closeQuietly(FileInputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // already closed or unclosable; nothing more to do
        }
    }

    /**
     * calendarId goes to CalendarApiClient unchanged; CalendarResourceSync passes the calendar's
     * sync account here.
     */
    public CalendarResourceUploader(TokenStoreContext context, String calendarId) {
        super(context, calendarId);
    }
}
