/*
 * Pages through preset fonts for listPresetFonts. Every request repeats the language code and the
 * sample width, and adds the page token after the first page; the sync token is never read.
 */
package app.files;

import java.io.IOException;
import static app.files.CalendarApiClient.Endpoint.GET_PRESET_FONTS;

import android.text.TextUtils;

import java.util.Locale;

import api.model.Font;

import app.files.CalendarApiClient.RequestBuilder;

import app.util.BuildConfigReader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

class PresetFontsPager extends CalendarApiClient.PagedFetcher<Font> {
    final CalendarApiClient outer;
    final Locale locale;
    final int sampleWidth;

    PresetFontsPager(CalendarApiClient outer, Class<Font> itemType, String initialToken, Locale locale, int sampleWidth) {
        outer.super(itemType, initialToken);
        this.outer = outer;
        this.locale = locale;
        this.sampleWidth = sampleWidth;
    }

    @Override
    protected HttpRequest createRequest(String pageToken, String syncToken) throws IOException {
        // locale must not be null, because withLanguage reads its language code. Both values go on
        // every page request.
        RequestBuilder builder = outer.newRequest(GET_PRESET_FONTS)
                .withLanguage(locale)
                .withSampleWidth(sampleWidth);
        // An empty page token marks the first request; the limit is the same in both branches.
        if (TextUtils.isEmpty(pageToken)) {
            builder.withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit);
        } else {
            builder.withLimit(BuildConfigReader.cloudServiceDefaultFetchLimit)
                    .withPageToken(pageToken);
        }
        GenericUrl request = builder.build();
        return outer.connection.newCall().buildGetRequest(request);
    }
}
