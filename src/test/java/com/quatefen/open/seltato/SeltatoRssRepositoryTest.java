/*
 * Tests SeltatoRssRepository.requestFeed against its cache in the "seltato_rss_data" shared
 * preferences. A "seltato_last_rss_time" of now keeps the repository on the cached
 * "seltato_last_rss_data". With cached XML, the feed is parsed from it, including when whitespace
 * separates the tags. With a time but no data, onError receives -9000. The callbacks write into
 * got, and the assertions read it right after the call, so these tests expect the callbacks to
 * have run before requestFeed returns.
 */
package com.quatefen.open.seltato;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeltatoRssRepositoryTest {

    /**
     * A channel with a title and two items; only the first item has a pubDate, so the second
     * checks that an item without one still keeps its link.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>City news</title><link>https://city.example/</link>"
            + "<item><title>Festival</title><link>https://city.example/1</link><pubDate>Mon, 01 May 2017 09:00:00 +0900</pubDate></item>"
            + "<item><title>Road works</title><link>https://city.example/2</link></item>"
            + "</channel></rss>";

    /**
     * Slot 0 receives the feed from onSuccess and slot 1 the error code from onError; a slot that
     * is never set stays null.
     */
    private final Object[] got = new Object[2];

    private void request(Context context) {
        SeltatoRssRepository.getInstance().requestFeed(context, new SeltatoRssRepository.RssCallback() {
            @Override
            public void onSuccess(Context c, SeltatoRssRepository.RssFeed feed) {
                got[0] = feed;
            }

            @Override
            public void onError(Context c, int code, String message) {
                got[1] = code;
            }
        });
    }

    @Test
    public void withinADayTheCachedFeedIsParsedAndReturned() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("seltato_rss_data", Context.MODE_PRIVATE).edit()
                .putString("seltato_last_rss_time", String.valueOf(System.currentTimeMillis()))
                .putString("seltato_last_rss_data", RSS).commit();
        request(context);
        SeltatoRssRepository.RssFeed feed = (SeltatoRssRepository.RssFeed) got[0];
        assertEquals("City news", feed.title);
        assertEquals(2, feed.items.size());
        assertEquals("Festival", feed.items.get(0).title);
        assertEquals("https://city.example/2", feed.items.get(1).link);
    }

    @Test
    public void withinADayWithoutACacheItFailsWithoutFetching() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("seltato_rss_data", Context.MODE_PRIVATE).edit()
                .putString("seltato_last_rss_time", String.valueOf(System.currentTimeMillis())).commit();
        request(context);
        // got[1] is an Object, so the code is compared as a boxed Integer against -9000.
        assertEquals(-9000, got[1]);
    }

    /** A feed written with line breaks and indents keeps each item's title and link. */
    @Test
    public void anIndentedFeedKeepsItsItemTitlesAndLinks() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("seltato_rss_data", Context.MODE_PRIVATE).edit()
                .putString("seltato_last_rss_time", String.valueOf(System.currentTimeMillis()))
                .putString("seltato_last_rss_data", RSS.replace("><", ">\n  <")).commit();
        request(context);
        SeltatoRssRepository.RssFeed feed = (SeltatoRssRepository.RssFeed) got[0];
        assertEquals("City news", feed.title);
        assertEquals("Festival", feed.items.get(0).title);
        assertEquals("https://city.example/2", feed.items.get(1).link);
    }
}
