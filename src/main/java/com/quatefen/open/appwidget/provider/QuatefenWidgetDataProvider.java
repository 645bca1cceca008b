/*
 * Serves widget data through a content provider. A URI matcher shared by all instances routes each
 * request by path: widget-setting reads and writes go to a WidgetSettingStore delegate, and image,
 * icon and mark requests return a one-column "_data" cursor with a cached file path that openFile
 * can then open. The events path fills a cursor with rows built by EventDataDao. The static
 * build*Uri methods write the paths and query parameters that query parses back, so the names on
 * both sides must stay in step. onCreate must register the patterns before any match can succeed.
 */
package com.quatefen.open.appwidget.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.model.EventMark;

import app.cache2.DataCache;
import app.calendar.view2.DayEvents;
import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.util.AppUtils;
import app.dao.provider.DaoManager;
import app.icon.EventIconDrawable;
import app.event.recur.EventData;
import app.cache.ImageUtils;
import json.JsonConverter;
import calendar.model.EventKind;
import calendar.model.MarkerShape;
import query.EventQuery;
import app.astro.BitmapCache;
import app.astro.DateTimeUtil;
import app.widget.WidgetSettingStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ウィジェット向けのデータプロバイダ. 一部の設定値の操作をのぞき読み取り専用.
 * 
 * - widgetsettings<br>
 * ウィジェット設定値の取得・保存・削除を{@link WidgetSettingStore}へ委譲する.<br>
 * q: widgetsettings/get/appWidgetId<br>
 * q: widgetsettings/get/appWidgetId/key<br>
 * i/u: widgetsettings/put/appWidgetId/key<br>
 * d: widgetsettings/del/appWidgetId<br>
 * d: widgetsettings/del/appWidgetId/key<br>
 * 
 * - images<br>
 * 指定のURIの画像をキャッシュファイルとして取得し、"_data"カラムにファイルパスを返す.<br>
 * ?uri, ?account, ?maxWidth, ?maxHeight, ?config<br>
 * 
 * - icons<br>
 * 指定のURIのアイコンをキャッシュファイルとして取得し、"_data"カラムにファイルパスを返す.<br>
 * ?uri, ?maxWidth, ?maxHeight, ?config<br>
 * 
 * - marks<br>
 * 指定のパラメータからマーカー画像を生成してキャッシュし、"_data"カラムにファイルパスを返す.<br>
 * ?text, ?shape, ?colorId, ?colorFill, ?colorArgbFrame, ?colorArgbBackground, ?colorArgbForeground,
 * ?maxWidth, ?maxHeight, ?config<br>
 * 
 * - events<br>
 * 指定の日から指定日数分のイベントを返す.<br>
 * ?day: 開始日<br>
 * ?days: 日数<br>
 * ?count: イベント件数<br>
 * ?event: 取得対象にスケジュールを含めるか否か<br>
 * ?task: 取得対象にタスクを含めるか否か<br>
 * ?important: 取得対象に重要日を含めるか否か<br>
 * ?kind: 取得対象とするイベント種別(指定なしの場合はすべて)<br>
 */
public class QuatefenWidgetDataProvider extends ContentProvider {
	/**
	 * logger tag.
	 */
	private static final String tag = QuatefenWidgetDataProvider.class.getSimpleName();
	
	/**
	 * Base content URI.
	 */
	private static final Uri baseUri = Uri.parse("content://com.quatefen.agenda.appwidget");

    /**
     * 初期化済か否か.
	 * UriMatcherの初期化を一度のみ行うため.
     */
    private static boolean initialized = false;
    
    /**
     * uriMatcher.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
	/**
	 * UriMatcherコードの基準値.
	 */
    protected static final int URI_CODE_START = 100;
    
	/**
	 * 値取得Uri#1 widgetsettings/get/app_wid/field.
	 */
    protected static final int CODE_ASACTIONS_GET = URI_CODE_START + 1;
	/**
	 * 値取得Uri#2 widgetsettings/get/app_wid.
	 */
    protected static final int CODE_ASACTIONS_GETKEY = URI_CODE_START + 2;
	/**
	 * 値保存Uri widgetsettings/put/app_wid/field.
	 */
    protected static final int CODE_ASACTIONS_PUT = URI_CODE_START + 3;
	/**
	 * 値削除Uri#1 widgetsettings/del/app_wid/field.
	 */
    protected static final int CODE_ASACTIONS_DELETE = URI_CODE_START + 4;
	/**
	 * 値削除Uri#2 widgetsettings/del/app_wid.
	 */
    protected static final int CODE_ASACTIONS_DELETEKEY = URI_CODE_START + 5;
	/**
	 * 画像取得Uri images.
	 */
    protected static final int CODE_IMGS = URI_CODE_START + 101;
	/**
	 * アイコン取得Uri icons.
	 */
    protected static final int CODE_ICONS = URI_CODE_START + 102;
	/**
	 * マーク取得Uri marks.
	 */
    protected static final int CODE_MARKS = URI_CODE_START + 103;
	/**
	 * イベント取得Uri events.
	 */
    protected static final int CODE_EVENTS = URI_CODE_START + 201;
    
	/**
	 * ウィジェット設定値の保存・取得の委譲先.
	 */
	private WidgetSettingStore delegate = null;
	
	/**
	 * ウィジェット設定Uriの操作種別.
	 */
	public static enum SettingsAction {
		/** 読み込み. */
		READ,
		/** 書き込み. */
		PUT,
		/** 削除. */
		DELETE,
	}
	
	/*
	 * (non Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// The matcher and the flag are static, so patterns are registered once per process even
		// when several provider instances are created. The second check inside the block keeps a
		// caller that waited on the lock from adding the same patterns again.
		if (!isInitialized()) {
			synchronized (this) {
				if (!isInitialized()) {
			        UriMatcher um = getUriMatcher();
			        addUris(um);
			    }
			    // The flag is set only after registration, so isInitialized reports true only once
			    // every pattern is in place.
			    markInitialized();
			}
		}
		try {
			// Any exception while creating the delegate makes onCreate report failure instead of
			// propagating it.
			return initDelegate();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
	    // Only the three file-producing paths are opened here. openFileHelper reads the "_data"
	    // column through this provider's own query, so the file opened is the one the matching
	    // query case returned.
	    switch (uriMatcher.match(uri)) {
	    case CODE_IMGS:
	    case CODE_ICONS:
	    case CODE_MARKS:
		    return openFileHelper(uri, mode);
	    default:
	    	// Every other URI goes to the base implementation, which throws FileNotFoundException.
	    	return super.openFile(uri, mode);
	    }
	}

	/**
	 * Delegate initializer.
	 * @return true=success(default), false=error
	 */
	private boolean initDelegate() {
		// A single store instance serves every settings call on this provider; the delete, insert,
		// query and update methods all dereference it.
		delegate = new WidgetSettingStore();
		return true;
	}
	
	/*
	 * (non Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int c;
	    // A key segment goes to deleteByKey, and a bare widget id goes to delete. Observers are
	    // notified only when at least one row was removed. Every other URI throws, including the
	    // read paths.
	    switch (uriMatcher.match(uri)) {
	    case CODE_ASACTIONS_DELETE:
	    	c = delegate.deleteByKey(getContext(), uri, selection, selectionArgs);
	    	if (c > 0) {
	    		getContext().getContentResolver().notifyChange(uri, null);
	    	}
	    	break;
	    case CODE_ASACTIONS_DELETEKEY:
	    	c = delegate.delete(getContext(), uri, selection, selectionArgs);
	    	if (c > 0) {
	    		getContext().getContentResolver().notifyChange(uri, null);
	    	}
	    	break;
	    default:
	    	throw new UnsupportedOperationException("This provider is read only!!");
		}
		return c;
	}

	/*
	 * (non Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/*
	 * (non Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
	    switch (uriMatcher.match(uri)) {
	    case CODE_ASACTIONS_PUT:
	    	long id = delegate.insert(getContext(), uri, values);
	    	if (id < 0) {
	    		return null;
	    	}
			return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.quatefen.agenda.appwidget").appendPath(String.valueOf(id)).build();
	    default:
	    	throw new UnsupportedOperationException("This provider is read only!!");
		}
	}

	/*
	 * (non Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String projection[], String selection,
			String[] selectionArgs, String sortOrder) {
	    switch (uriMatcher.match(uri)) {
	    case CODE_ASACTIONS_GET: {
			Cursor cursor = delegate.queryByKey(getContext(), uri, projection, selection, selectionArgs, sortOrder);
			// The cursor is registered for change notifications on the request URI.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
	    }
	    case CODE_ASACTIONS_GETKEY: {
			Cursor cursor = delegate.query(getContext(), uri, projection, selection, selectionArgs, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
	    }
	    case CODE_IMGS: {
			// Runnableから結果を受け取るためのリスト
			List<File> t = new ArrayList<File>();
			{
				// The uri, maxWidth, maxHeight and config parameters are expected. An absent or
				// non-numeric size or config makes parsing throw. config is the Bitmap.Config
				// ordinal written by buildImageUri, e.g. "1" selects values()[1].
				final Uri imgUri = Uri.parse(uri.getQueryParameter("uri"));
				final String account = uri.getQueryParameter("account");
				final int maxWidth = Integer.parseInt(uri.getQueryParameter("maxWidth"));
				final int maxHeight = Integer.parseInt(uri.getQueryParameter("maxHeight"));
				final Bitmap.Config config = Bitmap.Config.values()[Integer.valueOf(uri.getQueryParameter("config"))];
				
				// The fast path accepts only a file the cache already has on disk. Otherwise
				// getCachedFile runs through AppUtils.runInParallel under this provider's tag, and
				// any file it finds is handed back through the list t.
				File file = BitmapCache.getInstance().getFile(imgUri, account, maxWidth, maxHeight, config);
				if (file != null && file.exists()) {
					t.add(file);

				} else {
					Runnable target = new Runnable() {
						public void run() {
							File file = BitmapCache.getInstance().getCachedFile(imgUri, account, maxWidth, maxHeight, config);
							if (file != null && file.exists()) {
								t.add(file);
							}
						}
					};
					AppUtils.runInParallel(tag, tag+"/images", new Runnable[]{target});
				}
			}
			// The cursor always has the single "_data" column. It holds one row when a file was
			// found and none otherwise, in which case openFileHelper has no row to read.
			MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
			if (!t.isEmpty()) {
				cursor.addRow(new Object[]{t.get(0).getAbsolutePath()});
			}
			return cursor;
	    }
	    case CODE_ICONS: {
			// Runnableから結果を受け取るためのリスト
			List<File> t = new ArrayList<File>();
			{
				// Same flow as images, but BitmapCache always gets a null account. The uri
				// parameter carries the event's iconId as written by buildIconUri.
				final Uri imgUri = Uri.parse(uri.getQueryParameter("uri"));
				final int maxWidth = Integer.parseInt(uri.getQueryParameter("maxWidth"));
				final int maxHeight = Integer.parseInt(uri.getQueryParameter("maxHeight"));
				final Bitmap.Config config = Bitmap.Config.values()[Integer.valueOf(uri.getQueryParameter("config"))];
				
				File file = BitmapCache.getInstance().getFile(imgUri, null, maxWidth, maxHeight, config);
				if (file != null && file.exists()) {
					t.add(file);

				} else {
					Runnable target = new Runnable() {
						public void run() {
							File file = BitmapCache.getInstance().getCachedFile(imgUri, null, maxWidth, maxHeight, config);
							if (file != null && file.exists()) {
								t.add(file);
							}
						}
					};
					AppUtils.runInParallel(tag, tag+"/icons", new Runnable[]{target});
				}
			}
			MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
			if (!t.isEmpty()) {
				cursor.addRow(new Object[]{t.get(0).getAbsolutePath()});
			}
			return cursor;
	    }
	    case CODE_MARKS: {
	    	// The context is held weakly and checked inside the runnable. If it is gone, nothing
	    	// is drawn and the cursor comes back empty.
	    	WeakReference<Context> context = new WeakReference<Context>(getContext());
			final int maxWidth = Integer.parseInt(uri.getQueryParameter("maxWidth"));
			final int maxHeight = Integer.parseInt(uri.getQueryParameter("maxHeight"));
			final Bitmap.Config config = Bitmap.Config.values()[Integer.valueOf(uri.getQueryParameter("config"))];
			final EventMark mark = new EventMark();
			// Each colour group is created only when its parameters are present, so an absent
			// colorId leaves colorCode null, and cacheFileFor then keys that group as null.
			Set<String> names = uri.getQueryParameterNames();
			mark.name = uri.getQueryParameter("text");
			mark.kind = MarkerShape.valueOfSelf(uri.getQueryParameter("shape"));
			if (names.contains("colorId")) {
				mark.colorCode = new EventMark.ColorCode();
				mark.colorCode.code = uri.getQueryParameter("colorId");
				if (names.contains("colorFill")) {
					mark.colorCode.enabled = Boolean.parseBoolean(uri.getQueryParameter("colorFill"));
				}
			}
			if (names.contains("colorArgbFrame") || names.contains("colorArgbBackground") || names.contains("colorArgbForeground")) {
				mark.colorArgb = new EventMark.ColorArgb();
				if (names.contains("colorArgbFrame")) {
					// Frame, background and foreground colours go into the red, green and blue
					// fields, mirroring buildMarkUri's use of markColorRed, markColorGreen and
					// markColorBlue. Each value is a hex string without '#', e.g. "FF0000" is
					// parsed as "#FF0000"; an unparsable value makes Color.parseColor throw.
					mark.colorArgb.red = Color.parseColor("#"+uri.getQueryParameter("colorArgbFrame"));
				}
				if (names.contains("colorArgbBackground")) {
					mark.colorArgb.green = Color.parseColor("#"+uri.getQueryParameter("colorArgbBackground"));
				}
				if (names.contains("colorArgbForeground")) {
					mark.colorArgb.blue = Color.parseColor("#"+uri.getQueryParameter("colorArgbForeground"));
				}
			}
			
			// Runnableから結果を受け取るためのリスト
			final List<File> t = new ArrayList<File>();
			// run() is called directly, so drawing and saving finish on the calling thread before
			// the cursor is built.
			new Runnable() {
				public void run() {
					Context ctx = context.get();
					if (ctx == null) {
						return;
					}
					
					// The bitmap is exactly maxWidth by maxHeight in the requested config. A zero
					// or negative size makes createBitmap throw.
					Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, config);
					Canvas drawCanvas = new Canvas(bitmap);

					drawCanvas.drawColor(Color.TRANSPARENT);
					

					// The drawable covers the whole bitmap in compact form without its background,
					// so only the mark is painted over the transparent fill.
					EventIconDrawable eid = new EventIconDrawable(ctx);
					eid.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
					eid.setCompact(true);
					eid.setShowBackground(false);
					eid.setMark(mark);
					eid.draw(drawCanvas);
					
					// The mark is drawn and saved again on every query. The file name depends only
					// on the mark fields and the size, so equal requests overwrite the same file.
					MarkImageCache cache = new MarkImageCache(ctx);
					File cacheFile = cache.cacheFileFor(ctx, mark, maxWidth, maxHeight);
					try {
						if (!cacheFile.getParentFile().exists()) {
							cacheFile.getParentFile().mkdirs();
						}
						// Any exception while creating the directory or saving is swallowed, which
						// leaves t empty, so the caller gets an empty cursor instead of an error.
						ImageUtils.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 90, cacheFile);
						t.add(cacheFile);
					} catch(Exception e) {/**/}
				}
			}.run();
			
			
			MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
			if (!t.isEmpty()) {
				cursor.addRow(new Object[]{t.get(0).getAbsolutePath()});
			}
			return cursor;
	    }
	    case CODE_EVENTS: {
			// day, days and count must be present integers. day is a day number that day + i
			// advances by one per day. The event, task and important flags parse as false when
			// absent.
			int day = Integer.parseInt(uri.getQueryParameter("day"));
			int days = Integer.parseInt(uri.getQueryParameter("days"));
			int count = Integer.parseInt(uri.getQueryParameter("count"));
			boolean event = Boolean.parseBoolean(uri.getQueryParameter("event"));
			boolean task = Boolean.parseBoolean(uri.getQueryParameter("task"));
			boolean important = Boolean.parseBoolean(uri.getQueryParameter("important"));
			List<String> kinds = uri.getQueryParameters("kind");
			Set<EventKind> eventKinds = null;
			// kind may repeat. When none is given, eventKinds stays null, which lets every kind
			// pass.
			if (kinds != null && !kinds.isEmpty()) {
				eventKinds = new HashSet<EventKind>();
				for (String kind : kinds) {
					eventKinds.add(EventKind.valueOfSelf(kind));
				}
			}
			
			JsonConverter jsonConverter = new JsonConverter();
			MatrixCursor c = new MatrixCursor(EventDataDao.eventProjection);
			EventManager em = EventManager.getInstance(EventManager.ManagerType.WIDGET);
			// The shared WIDGET manager is reset before its query engine is read.
			em.reset();

			EventListCache queryEngine = em.getQueryEngine();
	        if (event) {
	        	// For each day, a header row from createSpecialThree(target) is written, followed
	        	// by that day's events. E.g. day=100, days=3 writes headers for 100, 101 and 102.
	        	int end = days;
	        	for (int i=0; i<end; i++) {
	        		int target = day + i;
		        	addEventRow(c, EventItem.createSpecialThree(target).event);
					// Math.max keeps the second argument at zero or more; with days=1 it is 0.
					// With days=0 the loop does not run at all.
					DayEvents dayEvents = queryEngine.ensureDay(target, Math.max(end-1, 0), false, false);
					if (dayEvents != null) {
						Collection<EventItem> events = dayEvents.getEvents();
						boolean empty = empty(events, eventKinds);
						// A blank row marks an empty day only when the request spans more than one
						// day or another section follows. A single-day, events-only request gets
						// just the header.
						if (empty && (end>1 || important || task)) {
							addEventRow(c, EventItem.createBlank(0).event);
						}
						for (EventItem itm : dayEvents.getEvents()) {
							if (eventKinds != null && !eventKinds.contains(EventKind.valueOfSelf(itm.event.kind))) {
								continue;
							}
							addEventRow(c, itm.event);
							// count is shared across days and is decremented only for rows that
							// pass the kind filter. Once it reaches zero the current day stops. On
							// each later day one more passing row is still added before the check
							// breaks again.
							count--;
							if (count <= 0) {
								break;
							}
						}
						
					}
					// The important and task sections are inserted right after the first day, so
					// they sit between day one and day two in the cursor.
					if (i == 0) {
						addEventRows(c, queryEngine, jsonConverter, event, task, important, eventKinds);
					}
	        	}
	        	
	        } else {
	        	// Without the event flag, no per-day rows are written; only the important and task
	        	// sections are.
	        	addEventRows(c, queryEngine, jsonConverter, event, task, important, eventKinds);
	        }
			
			return c;
	    }
	    default:
	    	// Unmatched URIs return null instead of throwing.
	    	return null;
		}
	}
	
	/**
	 * 重要日・タスクのイベントを行に追加する.
	 * @param c Cursor
	 * @param queryEngine EventListCache
	 * @param jsonConverter JsonConverter(未使用)
	 * @param event イベント指定
	 * @param task タスク指定
	 * @param important 重要日指定
	 * @param kinds イベント分類指定
	 */
	private void addEventRows(MatrixCursor c, EventListCache queryEngine, JsonConverter jsonConverter, boolean event, boolean task, boolean important, Set<EventKind> kinds) {
		// Each section opens with a header row from createSpecialThree(0). The important header is
		// marked highlighted, and the task header's kind is set to TASK.
		if (important) {
        	EventData itm = EventItem.createSpecialThree(0).event;
        	itm.highlighted = true;
        	addEventRow(c, itm);
        	
        	// The important range runs from today's Julian day to the same date one month later,
        	// regardless of the requested day or kinds. E.g. starting on the 31st, Calendar clamps
        	// the end to the last day of the next month.
        	Calendar to = Calendar.getInstance();
			to.add(Calendar.MONTH, 1);
			
        	Collection<EventItem> events = queryEngine.getEventsBetween(DateTimeUtil.getTodayJulianDay(), DateTimeUtil.getJulianDayOfCalendar(to));
    		if (events != null) {
				for (EventItem eventItem : events) {
					addEventRow(c, eventItem.event);
				}
    		}
		}
		if (task) {
        	EventData itm = EventItem.createSpecialThree(0).event;
        	itm.kind = EventKind.TASK.value();
        	addEventRow(c, itm);
	        // タスクはDAOから直接取得する
			EventLoader el = new EventLoader(getContext(), EventManager.ManagerType.WIDGET);
			EventQuery.QueryBuilder<?> builder = el.newQueryBuilder();
			builder.setKinds(EventKind.TASK.value());
			builder.setAllCalendars(false);
			
			EventQuery.QueryResult result = builder.build(getContext());
			EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
			Uri uri = dao.ignoreTimelineUri();
			// readAll(true) collects all matching tasks, and every one is appended; count does not
			// limit this section.
			Iterator<EventData> tasks = dao.queryTypedContext(getContext(), uri, result.selection, result.selectionArgs, "events._id DESC").readAll(true).iterator();
			while (tasks.hasNext()) {
				addEventRow(c, tasks.next());
			}
		}
	}
	
	/**
	 * イベントを行として追加する.
	 * 
	 * @param cursor 全行のcursor
	 * @param event イベント
	 */
	private void addEventRow(MatrixCursor cursor, EventData event) {
		// 行の値はEventDataDaoが設定する
		Object[] values = new Object[cursor.getColumnCount()];
		// The column count comes from EventDataDao.eventProjection, the same array the events
		// cursor was built with. fillRowValues writes each event into an array of that size.
		EventDataDao eventDao = (EventDataDao) DaoManager.getDao(EventData.class);
		eventDao.fillRowValues(event, values);
		cursor.addRow(values);
	}
	
	/**
	 * イベントリストが指定分類について空か否かを判定する.
	 * 
	 * @param events イベントリスト
	 * @param kinds 条件
	 * @return true=指定分類がひとつも含まれない
	 */
	private boolean empty(Collection<EventItem> events, Set<EventKind> kinds) {
		// With no kind filter, a null or empty list counts as empty. With a filter, the list is
		// scanned and counts as empty only if no item's kind is in the set, e.g. a filter of
		// {TASK} over only non-task items returns true.
		if (kinds == null) {
			return events == null || events.isEmpty();
		} else {
			for (EventItem event : events) {
				if (kinds.contains(EventKind.valueOfSelf(event.event.kind))) {
					return false;
				}
			}
			return true;
		}
	}

	/*
	 * (non Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int c = 0;
	    // Only the put path accepts updates, and observers are notified only when at least one row
	    // changed; every other URI throws.
	    switch (uriMatcher.match(uri)) {
	    case CODE_ASACTIONS_PUT:
	    	c = delegate.update(getContext(), uri, values, selection, selectionArgs);
	    	if (c > 0) {
	    		getContext().getContentResolver().notifyChange(uri, null);
	    	}
	    	break;
	    default:
	    	throw new UnsupportedOperationException("This provider is read only!!");
		}
		return c;
	}

	/**
	 * マーク画像のキャッシュ.
	 * @see DataCache
	 */
	protected static class MarkImageCache extends DataCache {
		/**
		 * Resolved lazily on first use and then reused by this instance.
		 */
		private File cacheDir = null;
		
		/**
		 * Constructor.
		 * @param context Context
		 */
		public MarkImageCache(Context context) {
			super(context);
		}
		
		@Override
		protected File getCacheDir(Context context) {
			if (this.cacheDir == null) {
				synchronized (this) {
					if (this.cacheDir == null) {
						// The directory is quatefen/appwidget/cache under the base DataCache
						// directory. The marks query creates missing parent folders before saving.
						this.cacheDir = new File(super.getCacheDir(context), "quatefen/appwidget/cache");
					}
				}
			}
			return this.cacheDir;
		}
		
		/**
		 * マーク情報から該当のファイルを取得する.
		 * 
		 * @param context Context
		 * @param mark EventMark
		 * @param maxWidth int
		 * @param maxHeight int
		 */
		public File cacheFileFor(Context context, EventMark mark, int maxWidth, int maxHeight) {
			// The key string lists every mark field. An absent colour group is written as null,
			// and a missing shape as -1, so marks that differ in any field get different digests.
			String s = "";
			s += "  t="+mark.name;
			s += ", s="+(mark.kind==null?-1:mark.kind.ordinal());
			if (mark.colorCode != null) {
				s += ", cc.c="+mark.colorCode.code;
				s += ", cc.f="+mark.colorCode.enabled;
			} else {
				s += ", cc.c="+null;
				s += ", cc.f="+null;
			}
			if (mark.colorArgb != null) {
				s += ", ca.f="+mark.colorArgb.red;
				s += ", ca.bg="+mark.colorArgb.green;
				s += ", ca.fg="+mark.colorArgb.blue;
			} else {
				s += ", ca.f="+null;
				s += ", ca.bg="+null;
				s += ", ca.fg="+null;
			}
			byte[] md5 = AppUtils.md5(s.getBytes());
			// The digest is read as a signed BigInteger and its absolute value is written in base
			// 36, followed by the size. A 64 by 64 request gives a name like
			// jawc_mark_<base36>_64x64.
			BigInteger bigInteger = new BigInteger(md5);

			return new File(getCacheDir(context), getFilePrefix()+"_"+bigInteger.abs().toString(36)+"_"+String.valueOf(maxWidth+"x"+maxHeight));
		}

		@Override
		protected String getFilePrefix() {
			return "jawc_mark";
		}

		@Override
		protected String getCacheType() {
			return "quatefen_appwidget_mark";
		}
	}

	/**
	 * Init class.
	 */
	protected void markInitialized() {
    	// The flag is static, so once set, later instances skip matcher registration.
    	if (!initialized) {
	    	synchronized (this) {
	    		initialized = true;
	    	}
    	}
	}

	/**
	 * Init check.
	 * @return true=already init complete, false=not complete
	 */
	protected boolean isInitialized() {
		return initialized;
	}

	/**
	 * ProviderのAuthorityを返す.継承先で作成する場合には、AndroidManifestとも合わせた値を返すようにすること.
	 * 
	 * @return Authority文字列
	 */
	protected String getAuthority() {
		// insert and the static URI builders write this same string directly, so they do not
		// follow an override of this method.
		return "com.quatefen.agenda.appwidget";
	}
	/**
	 * 各UriのMatcherを取得する.
	 * @return {@link UriMatcher}
	 */
	protected UriMatcher getUriMatcher() {
		return uriMatcher;
	}
	/**
	 * Uri Matcherの初期化を行う.
	 * @param um UriMatcher
	 */
	protected void addUris(UriMatcher um) {
		String authority = getAuthority();
        // Each '*' matches exactly one segment, so get/5 maps to GETKEY and get/5/name maps to
        // GET. images, icons, marks and events take their arguments as query parameters instead.
        um.addURI(authority, "widgetsettings/get/*/*", CODE_ASACTIONS_GET);
        um.addURI(authority, "widgetsettings/get/*", CODE_ASACTIONS_GETKEY);
        um.addURI(authority, "widgetsettings/put/*/*", CODE_ASACTIONS_PUT);
        um.addURI(authority, "widgetsettings/del/*/*", CODE_ASACTIONS_DELETE);
        um.addURI(authority, "widgetsettings/del/*", CODE_ASACTIONS_DELETEKEY);
        um.addURI(authority, "images", CODE_IMGS);
        um.addURI(authority, "icons", CODE_ICONS);
        um.addURI(authority, "marks", CODE_MARKS);
        um.addURI(authority, "events", CODE_EVENTS);
	}

	/**
	 * ウィジェット設定用URI.
	 * 
	 * @param action SettingsAction
	 * @param appWidgetId ウィジェットID
	 * @param key key
	 * @return Uri生成済インスタンス
	 */
	public static Uri buildWidgetSettingsUri(SettingsAction action, int appWidgetId, String key) {
		Uri.Builder b = new Uri.Builder();
		b
		.scheme(ContentResolver.SCHEME_CONTENT)
    	.authority("com.quatefen.agenda.appwidget")
    	.appendPath("widgetsettings");
		// READ and DELETE append the key only when it is non-null, giving the two-segment or
		// one-segment form. PUT always appends it, because only the two-segment put pattern is
		// registered.
		switch (action) {
		case READ:
			b.appendPath("get").appendPath(Integer.toString(appWidgetId));
			if (key != null) {
				b.appendPath(key);
			}
			break;
		case PUT:
			b.appendPath("put").appendPath(Integer.toString(appWidgetId));
			b.appendPath(key);
			break;
		case DELETE:
			b.appendPath("del").appendPath(Integer.toString(appWidgetId));
			if (key != null) {
				b.appendPath(key);
			}
			break;
		default:
			break;
		}
		return b.build();
	}

	/**
	 * 画像取得用URI.
	 * 
	 * @param uri URI
	 * @param name アカウントネーム(取得アカウントが任意の場合はnull可)
	 * @param maxWidth 最大幅
	 * @param maxHeight 最大高さ
	 * @param config Bitmap.Config
	 * @return Uri生成済インスタンス
	 */
	public static Uri buildImageUri(Uri uri, String name, int maxWidth, int maxHeight, Bitmap.Config config) {
		Uri.Builder b = new Uri.Builder();
		b
    	.scheme(ContentResolver.SCHEME_CONTENT)
    	.authority("com.quatefen.agenda.appwidget")
    	.appendPath("images");
		// account is left out when name is null or empty. The images query then reads a null
		// account and passes that to BitmapCache.
		b.appendQueryParameter("uri", String.valueOf(uri.toString()));
		if (!TextUtils.isEmpty(name)) {
			b.appendQueryParameter("account", name);
		}
		b.appendQueryParameter("maxWidth", Integer.toString(maxWidth));
		b.appendQueryParameter("maxHeight", Integer.toString(maxHeight));
		b.appendQueryParameter("config", String.valueOf(config.ordinal()));
		return b.build();
	}
	
	/**
	 * アイコン取得用URI.
	 * 
	 * @param event EventData
	 * @param maxWidth 最大幅
	 * @param maxHeight 最大高さ
	 * @param config Bitmap.Config
	 * @return Uri生成済インスタンス
	 */
	public static Uri buildIconUri(EventData event, int maxWidth, int maxHeight, Bitmap.Config config) {
		// No URI is built for an event without an icon id, so callers must handle null.
		if (event == null || TextUtils.isEmpty(event.iconId)) {
			return null;
		}

		Uri.Builder b = new Uri.Builder();
		b
    	.scheme(ContentResolver.SCHEME_CONTENT)
    	.authority("com.quatefen.agenda.appwidget")
    	.appendPath("icons");
		b.appendQueryParameter("uri", String.valueOf(event.iconId));
		b.appendQueryParameter("maxWidth", Integer.toString(maxWidth));
		b.appendQueryParameter("maxHeight", Integer.toString(maxHeight));
		b.appendQueryParameter("config", String.valueOf(config.ordinal()));
		return b.build();
	}
	
	/**
	 * マーク取得用URI.
	 * 
	 * @param event EventData
	 * @param maxWidth 最大幅
	 * @param maxHeight 最大高さ
	 * @param config Bitmap.Config
	 * @return Uri生成済インスタンス
	 */
	public static Uri buildMarkUri(EventData event, int maxWidth, int maxHeight, Bitmap.Config config) {
		// A URI is built when the event has a mark name or a mark kind. Both text and shape are
		// appended even if only one of them is set.
		if (event == null || (TextUtils.isEmpty(event.markName) && TextUtils.isEmpty(event.markKind))) {
			return null;
		}

		Uri.Builder b = new Uri.Builder();
		b
    	.scheme(ContentResolver.SCHEME_CONTENT)
    	.authority("com.quatefen.agenda.appwidget")
    	.appendPath("marks");
		b.appendQueryParameter("text", event.markName);
		b.appendQueryParameter("shape", event.markKind);
		// colorFill is sent only together with colorId, matching the query side, which reads
		// colorFill only inside its colorId branch.
		if (!TextUtils.isEmpty(event.markColorCode)) {
			b.appendQueryParameter("colorId", event.markColorCode);
			b.appendQueryParameter("colorFill", Boolean.toString(event.markColorEnabled));
		}
		// Each colour parameter is written only when its field is non-empty, so the query creates
		// the colorArgb group only if at least one of the three is present.
		if (!TextUtils.isEmpty(event.markColorRed) || !TextUtils.isEmpty(event.markColorGreen) || !TextUtils.isEmpty(event.markColorBlue)) {
			if (!TextUtils.isEmpty(event.markColorRed)) {
				b.appendQueryParameter("colorArgbFrame", event.markColorRed);
			}
			if (!TextUtils.isEmpty(event.markColorGreen)) {
				b.appendQueryParameter("colorArgbBackground", event.markColorGreen);
			}
			if (!TextUtils.isEmpty(event.markColorBlue)) {
				b.appendQueryParameter("colorArgbForeground", event.markColorBlue);
			}
		}
		b.appendQueryParameter("maxWidth", Integer.toString(maxWidth));
		b.appendQueryParameter("maxHeight", Integer.toString(maxHeight));
		b.appendQueryParameter("config", String.valueOf(config.ordinal()));
		return b.build();
	}
	
	/**
	 * イベント取得用URI.
	 * 
	 * @param day 開始日
	 * @param days 日数
	 * @param count イベント件数
	 * @param event 取得対象にスケジュールを含めるか否か
	 * @param task 取得対象にタスクを含めるか否か
	 * @param important 取得対象に重要日を含めるか否か
	 * @param kinds イベント種別
	 * @return Uri生成済インスタンス
	 */
	public static Uri buildEventsUri(int day, int days, int count, boolean event, boolean task, boolean important, EventKind... kinds) {
		Uri.Builder b = new Uri.Builder();
		b
    	.scheme(ContentResolver.SCHEME_CONTENT)
    	.authority("com.quatefen.agenda.appwidget")
    	.appendPath("events");
		b.appendQueryParameter("day", Integer.toString(day));
		b.appendQueryParameter("days", Integer.toString(days));
		b.appendQueryParameter("count", Integer.toString(count));
		b.appendQueryParameter("event", Boolean.toString(event));
		b.appendQueryParameter("task", Boolean.toString(task));
		b.appendQueryParameter("important", Boolean.toString(important));
		// Each kind becomes its own repeated kind parameter, read back with getQueryParameters.
		// With no kinds, the events query treats every kind as wanted.
		if (kinds != null) {
			for (EventKind kind : kinds) {
				b.appendQueryParameter("kind", kind.value());
			}
		}
		return b.build();
	}
}
