/*
 * Supplies the RSS information feed, fetching it over HTTP once a day at most and otherwise
 * answering from a copy kept in SharedPreferences. requestFeed checks the stored fetch time; when
 * a reload is due it starts an RssFetchTask, whose background step downloads and parses the XML
 * and whose onPostExecute reports the outcome. A successful download stores the raw XML and the
 * time, and a failed one falls back to the stored XML, parsed again. The single instance tracks
 * the running task in fetchTask, which blocks a second fetch and lets stop cancel it.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import app.util.BuildConfigReader;

public class SeltatoRssRepository {

	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static SeltatoRssRepository instance;
	/**
	 * Non-null while a fetch is running; cleared by the requestFeed callbacks or by cancelFetch.
	 */
	private RssFetchTask fetchTask = null;

	/**
	 * After cancel the task's stored callback is never invoked, and because fetchTask is cleared a
	 * new fetch can start at once.
	 */
	private void cancelFetch(Context context) {
		if (fetchTask != null) {
			fetchTask.cancel();
			fetchTask = null;
		}
	}

	private SeltatoRssRepository() {

	}

	public static SeltatoRssRepository getInstance() {
		if (instance == null) {
			instance = new SeltatoRssRepository();
		}
		return instance;
	}

	/**
	 * A reload is due when no time is stored or when at least 24 hours (86,400,000 ms) have passed
	 * since it. The rest only splits the gap for the log: 90,061,500 ms gives true and logs 25
	 * hour 1 min 1 sec 500 ms.
	 */
	private static boolean isReloadNeeded(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("seltato_rss_data", Context.MODE_PRIVATE);
		String lastTime = prefs.getString("seltato_last_rss_time", null);
		if (lastTime == null || lastTime.isEmpty()) {
			Log.e("SeltatoRss", "isSeltatoRssNeedReload() return true. first time.");
			return true;
		}
		long l = Long.valueOf(lastTime);
		long now = System.currentTimeMillis();
		long sub = now - l;
		long time = 24 * 60 * 60 * 1000;
		boolean result = (sub >= time);
		long subHour = sub / (60 * 60 * 1000);
		sub = sub % (60 * 60 * 1000);
		long subMin = sub / (60 * 1000);
		sub = sub % (60 * 1000);
		long subSec = sub / 1000;
		sub = sub % 1000;
		Log.e("SeltatoRss", "isSeltatoRssNeedReload() return " + result + " sub:" + subHour + "hour " + subMin + "min " + subSec + "sec " + sub + "ms");
		return result;
	}

	/**
	 * The stored XML is parsed again on every call; the result is null when nothing is stored or
	 * parsing fails.
	 */
	private static RssFeed loadCachedFeed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("seltato_rss_data", Context.MODE_PRIVATE);
		String lastData = prefs.getString("seltato_last_rss_data", null);
		if (lastData != null) {
			return parseRss(lastData);
		}
		return null;
	}

	/**
	 * Text goes to the most recent start tag until that tag ends. Inside an item it fills the
	 * item, otherwise the channel. rawXml is kept so the same text can be cached and parsed
	 * again. Any exception returns null.
	 */
	private static RssFeed parseRss(String str) {
		RssFeed feed = new RssFeed();
		XmlPullParser parser = Xml.newPullParser();
		try {
			feed.rawXml = str;
			StampUtils.logLong("SeltatoRss", "[response]" + feed.rawXml);

			parser.setInput(new StringReader(feed.rawXml));
			int eventType = parser.getEventType();
			String tagTypeName = null;
			RssItem item = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tagTypeName = parser.getName();
						if (tagTypeName != null && tagTypeName.equals("item")) {
							item = new RssItem();
						}
						break;
					case XmlPullParser.END_TAG:
						String endTagTypeName = parser.getName();
						// Clearing the tag at any end tag keeps whitespace between elements from
						// being written into a field.
						tagTypeName = null;
						if (endTagTypeName != null && endTagTypeName.equals("item")) {
							// The list is created at the first closed item, so a feed without
							// items keeps items null, which onPostExecute reports as -9998.
							if (feed.items == null) {
								feed.items = new ArrayList<>();
							}
							feed.items.add(item);
							item = null;
						}
						break;
					case XmlPullParser.TEXT:
						if (item != null) {
							// itemの解析
							if (tagTypeName != null) {
								if (tagTypeName.equals("title")) {
									item.title = parser.getText();
								} else if (tagTypeName.equals("link")) {
									item.link = parser.getText();
								} else if (tagTypeName.equals("guid")) {
									item.guid = parser.getText();
								} else if (tagTypeName.equals("pubDate")) {
									item.pubDate = parser.getText();
								}
							}
						} else {
							// channel情報の解析
							if (tagTypeName != null) {
								if (tagTypeName.equals("title")) {
									feed.title = parser.getText();
								} else if (tagTypeName.equals("link")) {
									feed.link = parser.getText();
								} else if (tagTypeName.equals("description")) {
									feed.description = parser.getText();
								} else if (tagTypeName.equals("copyright")) {
									feed.copyright = parser.getText();
								} else if (tagTypeName.equals("managingEditor")) {
									feed.managingEditor = parser.getText();
								} else if (tagTypeName.equals("language")) {
									feed.language = parser.getText();
								} else if (tagTypeName.equals("lastBuildDate")) {
									feed.lastBuildDate = parser.getText();
								} else if (tagTypeName.equals("description")) {
									feed.description = parser.getText();
								}
							}
						}
						break;
				}
				eventType = parser.next();
			}
			return feed;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static RssFeed parseStream(InputStream is) {
		String source = StampUtils.readStream(is);
		return parseRss(source);
	}

	/**
	 * Only a successful download is stored, and the fetch time is updated with it, so after a
	 * failure the next request tries the network again.
	 */
	private static void saveFeedCache(Context context, RssFeed feed) {
		SharedPreferences prefs = context.getSharedPreferences("seltato_rss_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("seltato_last_rss_data", feed.rawXml);
		editor.commit();
		saveFetchTime(context);
	}

	private static void saveFetchTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("seltato_rss_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("seltato_last_rss_time", String.valueOf(System.currentTimeMillis()));
		editor.commit();
	}

	private void startFetch(Context context,  RssCallback callback) {
		// When a task is already running no new one starts, and the callback passed to this call
		// is not kept.
		if (fetchTask != null) {
			Log.e("SeltatoRss", "start() already start. skip");

		} else {
			fetchTask = new RssFetchTask(context, callback);
			fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void requestFeed(final Context context, final RssCallback callback) {
		if (isReloadNeeded(context)) {
			// 1日以上経過しているので再更新
			startFetch(context, new RssCallback() {
				// The wrapper clears fetchTask before reporting so a new fetch may start. On a
				// failed download the stored XML is used if there is any, otherwise the caller
				// gets -9000.
				@Override
				public void onSuccess(Context context, RssFeed feed) {
					fetchTask = null;
					Log.e("SeltatoRss", "startGetRssData() get from internet. success.");
					saveFeedCache(context, feed);
					callback.onSuccess(context, feed);
				}

				@Override
				public void onError(Context context, int errcode, String errmsg) {
					fetchTask = null;
					// キャッシュから取得
					RssFeed cache = loadCachedFeed(context);
					if (cache != null) {
						Log.e("SeltatoRss", "startGetRssData() get from cache. success.");
						callback.onSuccess(context, cache);
					} else {
						Log.e("SeltatoRss", "startGetRssData() get from internet and cache. but failed.");
						callback.onError(context, -9000, "cannot get from cache1.");
					}
				}
			});
		} else {
			// キャッシュから取得
			RssFeed cache = loadCachedFeed(context);
			// Within the day only the stored copy answers; a missing or unparsable copy gives
			// -9000 even though no download was tried.
			if (cache != null) {
				Log.e("SeltatoRss", "startGetRssData() under 1 day. ");
				callback.onSuccess(context, cache);
			} else {
				Log.e("SeltatoRss", "startGetRssData() get from internet and cache. but failed. 2");
				callback.onError(context, -9000, "cannot get from cache2.");
			}
		}
	}

	public void stop(Context context) {
		cancelFetch(context);
	}

	private static class RssFetchTask extends AsyncTask<Void, Void, RssFeed> {
		private Context context;
		private  RssCallback callback;

		public RssFetchTask(Context context, RssCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		private void clearReferences() {
			this.context = null;
			this.callback = null;
		}

		/**
		 * cancel(false) lets a running download continue; the cleared context is what
		 * doInBackground checks to return early.
		 */
		public void cancel() {
			super.cancel(false);
			clearReferences();
		}

		@Override
		protected RssFeed doInBackground(Void... params) {
			HttpURLConnection con = null;
			final String url = BuildConfigReader.spotNewsFeedUrl;
			try {
				// URI.toASCIIString percent-encodes any non-ASCII characters before the URL is
				// opened. Connecting and reading each give up after 30 seconds.
				URL u = new URL(new URI(url).toASCIIString());
				con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
				con.setRequestMethod("GET");
				con.setConnectTimeout(30 * 1000);
				con.setReadTimeout(30 * 1000);
				con.connect();
				// context becomes null once cancel has run; these two checks return a result with
				// status -1 instead of reading the body.
				if (context == null) {
					return new RssFeed(-1, "canceled(1)");
				}
				int statusCode = con.getResponseCode();
				String str = con.getResponseMessage();
				if (statusCode != 200) {
					Log.e("SeltatoRss", "request error. status:" + statusCode + " msg:" + str + " url:" + u.toString());
				}
				if (context == null) {
					return new RssFeed(-1, "canceled(2)");
				}
				InputStream is = con.getInputStream();
				try {
					return parseStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e){
				// Any exception ends in the null return below, which onPostExecute reports as
				// -9999, the same code a parse failure inside parseRss leads to.
				e.printStackTrace();
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(RssFeed result) {
			// Results are checked in order: null gives -9999, a non-zero statusCode (the canceled
			// results) gives that code, no items gives -9998, and only then onSuccess runs.
			// References are dropped afterwards in every case.
			if (callback != null) {
				if (result == null) {
					callback.onError(context, -9999, "critical error");
				} else if (result.statusCode != 0) {
					callback.onError(context, result.statusCode, result.statusMessage);
				} else if (result.items == null || result.items.isEmpty()) {
					callback.onError(context, -9998, "item size is zero");
				} else {
					callback.onSuccess(context, result);
				}
			}
			clearReferences();
		}
	}

	public interface RssCallback {
		void onSuccess(Context context, RssFeed feed);
		void onError(Context context, int errcode, String errmsg);
	}

	public static class RssFeed {
		/**
		 * 0 for a parsed feed, since parsing never sets it; -1 for the canceled results made by
		 * the two-argument constructor.
		 */
		public int statusCode;
		public String statusMessage;
		/**
		 * The whole response text, kept so saveFeedCache can store it and loadCachedFeed can parse
		 * it again.
		 */
		public String rawXml;
		public String title;
		public String description;
		public String link;
		public String lastBuildDate;
		public String managingEditor;
		public String language;
		public String copyright;
		public List<RssItem> items;

		public RssFeed(int statusCode, String statusMessage) {
			this.statusCode = statusCode;
			this.statusMessage = statusMessage;
		}

		public RssFeed() {

		}
	}

	public static class RssItem {
		public String title;
		public String link;
		public String guid;
		public String pubDate;
	}
}
