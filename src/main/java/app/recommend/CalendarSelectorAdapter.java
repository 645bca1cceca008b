/*
 * Backs a sectioned list of calendars that the user taps to show or hide under the main calendar.
 * refresh2 runs a background task that builds the rows in a fixed order: a main block, calendars
 * carrying the extended-property key, the remaining calendars, then Google calendars. The task
 * also records where each section starts, collects display names and the currently visible
 * calendar ids, and swaps all of it into the adapter in onResult. reload does a full refresh2 only
 * when the login state or calendar count has changed; otherwise it re-reads just the selection.
 * The loading and pendingReload flags keep load tasks from overlapping and replay one deferred
 * refresh2 after a task ends, while getView draws each row's selection from selectedIds and wires
 * it to CalendarClickListener.
 */
package app.recommend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;

import app.action.ActionRequest;

import app.db.args.SqlUtils;

import app.astro.CalendarColors;

import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;

import calendarsync.CalendarEventUtils;

import app.dao.TypedCursor;

import db.CalendarStoreType;
import db.CalendarType;
import db.EntryType;

import app.gcal.CalendarQueries;

import app.icon.RoundRectDrawable;

import app.listing.SectionAdapter;

import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;

import app.prefs.GeneralPreferences;

import app.dao.provider.DaoManager;

import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;

import app.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * names and selectedIds are synchronized wrappers that onResult replaces wholesale and getView
 * reads per row. sectionOffsets and sections are parallel arrays: they are null until a load
 * finishes or when the task's lists disagreed in size, and every section lookup is shifted by
 * positionOffset, the last value given to onSectionScrolled. stale starts true and lastLoadTime
 * starts at 0, so the first refresh2 always loads.
 */
public class CalendarSelectorAdapter extends ListBaseAdapter<ViewCalendar> implements Refreshable, Reloadable, SectionAdapter, ScrollableSectionIndexer {
	/** 親Fragment */
	private Fragment fragment = null;
	/** ロード中か */
	private boolean loading = false;
	/** 次回の再読み込みが貯まっているか */
	private boolean pendingReload = false;
	/** カレンダー名 */
	private final Map<CalendarId, String> names = Collections.synchronizedMap(new HashMap<CalendarId, String>());
	/** 選択済みカレンダー */
	private final Set<CalendarId> selectedIds = Collections.synchronizedSet(new HashSet<CalendarId>());
	/** セクションのオフセット */
	private int[] sectionOffsets = null;
	/** セクション */
	private Section[] sections = null;
	/** ヘッダ分のオフセット */
	private int positionOffset = 0;
	/** 行テキストの既定色 */
	private ColorStateList defaultTextColors = null;

	/** 前回のログイン状態 */
	private boolean lastPermissionState = false;
	/** 前回のカレンダー件数 */
	private int lastCalendarCount = 0;
	/** 要リロードか */
	boolean stale = true;
	/** 最終ロード時刻 */
	private long lastLoadTime = 0L;

	/**
	 * コンストラクタ
	 */
	public CalendarSelectorAdapter(Context context) {
		super(context);
	}

	/**
	 * リロードが必要か
	 * @return 要リロードか
	 */
	private boolean needsReload() {
		// ログイン状態をチェック
		if(CalendarEventUtils.isLoggedIn() != lastPermissionState) {
			// Login decides whether addGoogleCalendars adds a Google section at all, so a change
			// since the last snapshot means the rows may differ.
			return true;
		}

		// カレンダー件数をチェック
		int count=0;
		// A failed count is treated as 0, the same value snapshotState stores on failure, so
		// repeated failures do not force a reload by themselves.
		try {
			count = CalendarQuery.countCalendars(getContext());
		} catch (Exception e) {}
		if(lastCalendarCount != count) {
			return true;
		}

		return false;
	}

	/**
	 * カレンダー名を設定
	 * @param names カレンダー名
	 */
	private void replaceNames(Map<CalendarId, String> names) {
		// The map is cleared and refilled in place because the field is a final synchronized
		// wrapper; onResult passes the task-local map built in the background.
		this.names.clear();
		this.names.putAll(names);
	}

	/**
	 * 現在のログイン状態とカレンダー件数を記録
	 */
	private void snapshotState() {
		// This snapshot is taken in onResult after a full load, so needsReload compares against
		// the state the current rows were built from.
		lastPermissionState = CalendarEventUtils.isLoggedIn();
		try {
			lastCalendarCount = CalendarQuery.countCalendars(getContext());
		} catch (Exception e) {
			lastCalendarCount = 0;
		}
	}

	/**
	 * カレンダーの選択状態を設定
	 * @param id カレンダーID
	 * @param selected 選択するか
	 */
	final void setSelected(CalendarId id, boolean selected) {
		// CalendarClickListener calls this for the instant highlight and CalendarToggleTask calls
		// it again after persisting. Adding an id already present, or removing an absent one,
		// changes nothing.
		if(selected) {
			selectedIds.add(id);
		} else {
			selectedIds.remove(id);
		}
	}

	/**
	 * セクションを設定
	 * @param sectionOffsets セクション表示位置
	 * @param sections セクション
	 */
	private void setSections(List<Integer> sectionOffsets, List<Section> sections) {
		// Mismatched sizes drop all section data. getSection then returns null, getSections
		// returns an empty array, getPositionForSection falls back to positionOffset and
		// isEnabledAt returns false.
		if(sectionOffsets.size() != sections.size()) {
			this.sectionOffsets = null;
			this.sections = null;
			return;
		}
		final int size = sectionOffsets.size();
		this.sectionOffsets = new int[size];
		this.sections = new Section[size];
		// The load task adds offsets as the growing list size, so they are non-decreasing; the
		// linear scan in getSectionForPosition relies on that order.
		for(int i=0; i<size; i++) {
			this.sectionOffsets[i] = sectionOffsets.get(i);
			this.sections[i] = sections.get(i);
		}
	}

	/**
	 * 選択済みカレンダーを設定
	 * @param selectedIds 選択済みカレンダー
	 */
	private void replaceSelected(Set<CalendarId> selectedIds) {
		// Like replaceNames, this replaces the contents in place, so views bound afterwards see
		// only the ids from the latest task.
		this.selectedIds.clear();
		this.selectedIds.addAll(selectedIds);
	}

	/**
	 * カレンダーをリロードする
	 */
	@Override
	public void refresh2() {
		// Skips unless the adapter was marked stale or the last load started more than five
		// seconds ago. E.g. with stale false, a load started at 10000 ms and a call at 13000 ms
		// gives 3000, which is not over 5000, so it returns.
		if(!isStale()) {
			return;
		}
		// リロード時刻を記録
		lastLoadTime = System.currentTimeMillis();
		// Cleared before the loading check so that a load started now counts as fresh; the branch
		// below sets it back when the request has to wait.
		stale = false;
		// 既にロード中なら再読み込みを保留
		if(isLoading()) {
			// Only one load task runs at a time. A second request is remembered and rerun from
			// onResult or onCancelled.
			stale = true;
			markPendingReload();
			return;
		} else {
			// Set before the task starts; onResult and onCancelled clear it, and reload refuses to
			// start its own task while it is set.
			markLoading();
		}
		// The main calendar id is read once and captured by the task, so every query and the
		// visible-subset lookup use the same id throughout the load.
		final CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
		// Weak references keep the task from holding the context or adapter alive. A cleared
		// context makes doInBackground return null, and a cleared adapter makes onResult and
		// onCancelled do nothing.
		final WeakReference contextRef = new WeakReference<Context>(getContext());
		final WeakReference selectorRef = new WeakReference<CalendarSelectorAdapter>(CalendarSelectorAdapter.this);
		new ParallelAsyncTask<Void, Void, List<ViewCalendar>>() {
			// Results are gathered in task-local fields on the background thread and copied into
			// the adapter only in onResult.
			private final List<Integer> sectionOffsets = new ArrayList<>();
			private final List<Section> sections = new ArrayList<>();
			private final Map<CalendarId, String> names = new HashMap<>();
			private final Set<CalendarId> selectedIds = new HashSet<>();

			/**
			 * データを追加
			 * @param context コンテキスト
			 * @param calendars リスト
			 * @param calendar カレンダー
			 */
			private void addCalendar(Context context, List<ViewCalendar> calendars, QuatefenContract.Calendar calendar) {
				calendars.add(ViewCalendar.fromQuatefenCalendar(calendar));
			}

			/**
			 * データを追加
			 * @param context コンテキスト
			 * @param calendars リスト
			 */
			@SuppressLint("MissingPermission")
			private void addGoogleCalendars(Context context, List<ViewCalendar> calendars) {
				// ログインしていなければなにもしない
				if (!CalendarEventUtils.isLoggedIn()) {
					// When not logged in, no Google header is added either, so this section exists
					// only while logged in.
					return;
				}

				// Googleカレンダーのヘッダを追加
				sectionOffsets.add(calendars.size());
				// The header offset is recorded before any rows, so it is kept even if the cursor
				// yields no calendars, unlike the other sections, which need at least one row.
				sections.add(new Section(R.string.google_calendar));

				// Googleカレンダーを登録
				int index = calendars.size();
				TypedCursor<GcalContract.Calendar> cursor = null;
				try {
					GcalContract.Calendar record = new GcalContract.Calendar();
					cursor = CalendarQueries.queryCalendarsByName(context);
					// A null cursor adds nothing, and the finally block closes the cursor only
					// when one was returned.
					while (cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(record);
						ViewCalendar item = ViewCalendar.fromGoogleCalendar(record);
						if(mainCalendarId.number.equals(record.rowId)) {
							// メインカレンダーは最上部に
							calendars.add(index, item);
						} else {
							// その他のカレンダーは追加していく
							calendars.add(item);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			/**
			 * ロードする
			 * @param params パラメータ
			 * @return カレンダーリスト
			 */
			@Override
			protected List<ViewCalendar> doInBackground(Void ... params) {
				// コンテキストが無効なら処理しない
				Context context = (Context) contextRef.get();
				// A null result still reaches onResult, which then clears the rows and installs
				// empty sections, names and selection.
				if (context == null) {
					return null;
				}

				System.currentTimeMillis();
				// 拡張プロパティを持たないカレンダーの条件の引数
				List<String> allAccountTypes = new ArrayList<String>();
				// This is the single bound argument for the NOT EXISTS queries: the key whose
				// extended property must be absent.
				allAccountTypes.add("info:quatefen/calendars#extension/legacy");
				// 拡張プロパティを持つカレンダーの条件の引数(キーと値)
				List<String> extAccountTypes = new ArrayList<String>();
				// Its four elements line up with key=? and the three placeholders of value IN
				// (?,?,?), after the five arguments the queries share.
				extAccountTypes.add("info:quatefen/calendars#extension/legacy");
				extAccountTypes.add(EntryType.CALENDAR.value());
				extAccountTypes.add(EntryType.TASK.value());
				extAccountTypes.add(EntryType.DIARY.value());
				// カレンダーリスト
				List<ViewCalendar> calendars = new ArrayList<ViewCalendar>();

				// カレンダーDAO
				CalendarDao dao = (CalendarDao)DaoManager.getDao(QuatefenContract.Calendar.class);

				// メインカレンダーを先頭に追加
				QuatefenContract.Calendar calendar;
				boolean launchableMain = false;
				// index marks where the first block begins; if neither branch below adds a row, no
				// header is recorded for it.
				int index = calendars.size();
				// カレンダーの権限があり、メインがGoogleカレンダーならGoogleカレンダーを先頭に追加
				final int _permCal = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
				// Both read and write calendar permission are required; with only one of them, no
				// Google calendars are listed anywhere.
				boolean permitted = (_permCal == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);
				// A Google main calendar pulls the whole Google block, with its own header and the
				// main at its head, to the top of the list.
				if (permitted && CalendarEventUtils.isGoogleCalendar(mainCalendarId)) {
					addGoogleCalendars(context, calendars);
				} else {
					// Otherwise the main calendar is looked up by number in the local store, and a
					// missing record leaves the first block empty.
					calendar = dao.findById(context, mainCalendarId.number);
					if (calendar != null) {
						// A main calendar with a provider is not placed here but at the head of
						// the Quatefen section below.
						final boolean isLaunch = ViewCalendar.providerOf(calendar) != null;
						if (!isLaunch) {
							addCalendar(context, calendars, calendar);
						} else {
							launchableMain = true;
						}
					}
				}
				// セクションを追加
				if(index < calendars.size()) {
					sectionOffsets.add(index);
					sections.add(new Section(R.string.calendar));
				}

				// The second block starts here. It holds a launchable main calendar, if any, then
				// the calendars whose extended-property key has one of the three entry types.
				index = calendars.size();
				// A single record object is rebound for each cursor row in the queries that
				// follow.
				calendar = new QuatefenContract.Calendar();
				// 起動型のメインカレンダーはJorteカレンダーの先頭に表示する
				if(launchableMain) {
					calendar = dao.findById(context, mainCalendarId.number);
					if(calendar != null) {
						addCalendar(context, calendars, calendar);
					}
				}

				TypedCursor<QuatefenContract.Calendar> cursor = null;
				// Each query excludes national-holiday calendars and the main calendar itself, so
				// the main is never listed twice. The four queries split the rest by flags and add
				// rows in this order: owned and main, owned and not main, not owned but invited,
				// not owned and not invited.
				try {
					// 拡張プロパティあり：所有・メイン
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main<>? AND "
									+ "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									extAccountTypes
							),
							"referred");
					// This first query orders by referred ascending.
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}

				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				try {
					// 拡張プロパティあり：所有・非メイン
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main=? AND "
									+ "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									extAccountTypes
							),
							"referred DESC");
					// The three later queries of each block order by referred descending.
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}

				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				try {
					// 拡張プロパティあり：非所有・招待
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited<>? AND "
									+ "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									extAccountTypes
							),
							"referred DESC");
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				try {
					// 拡張プロパティあり：非所有・非招待
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited=? AND "
									+ "EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value IN (?,?,?))"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									extAccountTypes
							),
							"referred DESC");
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				// Jorteカレンダーのセクションを追加
				if(index < calendars.size()) {
					sectionOffsets.add(index);
					sections.add(new Section(R.string.calendar_quatefen));
				}

				// The third block holds calendars with no row for the key at all, split by the
				// same four queries and orderings. A calendar that has the key with a value
				// outside the three entry types matches neither this block nor the previous one.
				index = calendars.size();
				calendar = new QuatefenContract.Calendar();
				try {
					// 拡張プロパティなし：所有・メイン
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main<>? AND "
									+ "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									allAccountTypes
							),
							"referred");
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				try {
					// 拡張プロパティなし：所有・非メイン
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine<>? AND main=? AND "
									+ "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									allAccountTypes
							),
							"referred DESC");
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				try {
					// 拡張プロパティなし：非所有・招待
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited<>? AND "
									+ "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									allAccountTypes
							),
							"referred DESC");
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				try {
					// 拡張プロパティなし：非所有・非招待
					cursor = dao.queryTypedContext(
							context,
							dao.defaultUri(),
							"type<>? AND  NOT (type=? AND _id=?) AND mine=? AND invited=? AND "
									+ "NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?)"
							,
							SqlUtils.toStringArgs(
									CalendarStoreType.NATIONAL_HOLIDAY.value(),
									mainCalendarId.type.value(), mainCalendarId.number,
									SqlUtils.booleanToInt(false),
									SqlUtils.booleanToInt(false),
									allAccountTypes
							),
							"referred DESC");
					while(cursor != null && cursor.moveToNext()) {
						cursor.bindEntity(calendar);
						addCalendar(context, calendars, calendar);
					}
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
				// その他のセクションを追加
				if(index < calendars.size()) {
					// The header for the remaining calendars is recorded only when the third block
					// is non-empty.
					sectionOffsets.add(index);
					sections.add(new Section(R.string.calendar_others));
				}

				// カレンダーの権限があり、メインがGoogleカレンダーでなければGoogleカレンダーを末尾に追加
				permitted = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);
				// When the main is not a Google calendar, the Google block goes last, after the
				// permissions are checked again.
				if (permitted && !CalendarEventUtils.isGoogleCalendar(mainCalendarId)) {
					addGoogleCalendars(context, calendars);
				}

				// 現在の表示カレンダーを設定
				Map<CalendarFilter, Set<CalendarInfo>> subSets = CalendarSetHelper.getVisibleSubSets(context, mainCalendarId);
				// Only the keys of the visible subsets are used; each key's first and second
				// become a CalendarId that getView draws as selected.
				if(subSets != null) {
					for(Iterator<CalendarFilter> keys=subSets.keySet().iterator(); keys.hasNext();) {
						CalendarFilter key = keys.next();
						selectedIds.add(new CalendarId(key.first, key.second));
					}
				}

				// Display names are built here in the background for every row, so getView only
				// looks them up; if two rows share an id, the later name wins.
				for (ViewCalendar cal : calendars) {
					names.put(
						new CalendarId(cal.type, cal.calendarId),
						cal.getDisplayName(context, true)
					);
				}

				return calendars;
			}

			/**
			 * ロード完了
			 * @param calendars カレンダリスト
			 */
			@Override
			protected void onResult(List<ViewCalendar> calendars) {
				// The rows are cleared before adding, so the list is replaced rather than
				// extended. Sections, names, the login and count snapshot, and the selection are
				// then installed before a single notifyDataSetChanged redraws.
				super.onResult(calendars);
				CalendarSelectorAdapter instance = (CalendarSelectorAdapter)selectorRef.get();
				if(instance != null) {
					instance.clear();
					if (calendars != null) {
						instance.addAll2(calendars);
					}
					instance.setSections(sectionOffsets, sections);
					instance.replaceNames(names);
					instance.snapshotState();
					instance.replaceSelected(selectedIds);
					instance.notifyDataSetChanged();
					// Loading is cleared before the pending check so that the replayed refresh2
					// can start instead of being deferred again.
					instance.clearLoading();
					// The deferred request set stale back to true, so this replay passes the
					// isStale check and loads again.
					if(instance.isPendingReload()) {
						instance.clearPendingReload();
						instance.refresh2();
					}
				}
			}

			/**
			 * キャンセル時
			 */
			@Override
			protected void onCancelled() {
				// A cancelled task leaves the rows as they were but still frees the loading flag
				// and replays a deferred request.
				super.onCancelled();
				CalendarSelectorAdapter instance = (CalendarSelectorAdapter)selectorRef.get();
				if(instance != null) {
					instance.clearLoading();
					if(instance.isPendingReload()) {
						instance.clearPendingReload();
						instance.refresh2();
					}
				}
			}

		}.execute();
	}
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = getInflater().inflate(R.layout.item_timeview_calendar_selector_section, null, false);
		}
		Section section = getSection(position);
		TextView text = (TextView)convertView.findViewById(R.id.section_title);
		if(text != null) {
			if(section == null) {
				// With no section (no finished load, or a position before the first offset), the
				// header title is empty.
				text.setText("");
			} else if(section.resourceId != null) {
				text.setText(section.resourceId);
				text.setTag(R.id.vtag_string_resource_id, section.resourceId);
			} else {
				text.setText(!TextUtils.isEmpty(section.title) ? section.title : "");
			}
		}

		ContentViewBinder.scaleView(convertView);

		return convertView;
	}
	/**
	 * セクションを取得します。
	 * @param position この位置のセクションを取得します。
	 * @return セクション
	 */
	public Section getSection(int position) {
		// s is -1 for a position before the first offset and 0 when sectionOffsets is null; both
		// are range-checked against sections below.
		int s = getSectionForPosition(position);
		if(sections == null) {
			return null;
		} else if(s < 0 || s >= sections.length) {
			return null;
		} else {
			return sections[s];
		}
	}
	@Override
	public void reload() {
		// A login or calendar-count change calls for a full refresh2 instead; that call can still
		// return early when it loaded within the last five seconds.
		if(needsReload()) {
			refresh2();
			return;
		}

		// 既にロード中ならスキップ
		if(isLoading()) {
			return;
		} else {
			markLoading();
		}
		final CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
		final WeakReference contextRef = new WeakReference<Context>(getContext());
		final WeakReference selectorRef = new WeakReference<CalendarSelectorAdapter>(CalendarSelectorAdapter.this);
		// This task reads only the visible subsets and returns null; its onResult never touches
		// the rows.
		new ParallelAsyncTask<Void, Void, List<ViewCalendar>>() {
			private final Set<CalendarId> selectedIds = new HashSet<>();

			/**
			 * ロードする
			 * @param params パラメータ
			 * @return カレンダーリスト
			 */
			@Override
			protected List<ViewCalendar> doInBackground(Void ... params) {
				// コンテキストが無効なら処理しない
				Context context = (Context)contextRef.get();
				if(context == null) {
					return null;
				}

				System.currentTimeMillis();

				// 現在の表示カレンダーを取得
				Map<CalendarFilter, Set<CalendarInfo>> subSets = CalendarSetHelper.getVisibleSubSets(context, mainCalendarId);
				if(subSets != null) {
					for(Iterator<CalendarFilter> keys=subSets.keySet().iterator(); keys.hasNext();) {
						CalendarFilter key = keys.next();
						selectedIds.add(new CalendarId(key.first, key.second));
					}
				}

				return null;
			}

			/**
			 * ロード完了
			 * @param calendars カレンダリスト
			 */
			@Override
			protected void onResult(List<ViewCalendar> calendars) {
				super.onResult(calendars);
				CalendarSelectorAdapter instance = (CalendarSelectorAdapter)selectorRef.get();
				if(instance != null) {
					// Only the selection changes here; rows, sections, names and the snapshot keep
					// the values from the last full load.
					instance.replaceSelected(selectedIds);
					instance.notifyDataSetChanged();
					instance.clearLoading();
					if(instance.isPendingReload()) {
						instance.clearPendingReload();
						instance.refresh2();
					}
				}
			}

			/**
			 * キャンセル時
			 */
			@Override
			protected void onCancelled() {
				super.onCancelled();
				CalendarSelectorAdapter instance = (CalendarSelectorAdapter)selectorRef.get();
				if(instance != null) {
					instance.clearLoading();
					if(instance.isPendingReload()) {
						instance.clearPendingReload();
						instance.refresh2();
					}
				}
			}

		}.execute();
	}

	/**
	 * セクションの先頭となる位置を取得します。
	 * @param sectionIndex セクションのインデックス
	 * @return 先頭位置
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Without sections, every index maps to positionOffset. Otherwise the index is clamped
		// into range: with offsets [0,3,7] and positionOffset 2, index 5 becomes 2 and gives 9,
		// and index -1 becomes 0 and gives 2.
		if(sectionOffsets == null || sectionOffsets.length == 0) {
			return positionOffset;
		} else {
			if(sectionIndex >= sectionOffsets.length) {
				sectionIndex = sectionOffsets.length - 1;
			} else if(sectionIndex < 0) {
				sectionIndex = 0;
			}
			return sectionOffsets[sectionIndex] + positionOffset;
		}
	}
	/**
	 * セクションのインデックスを取得します。
	 * @param position 指定位置
	 * @return 指定位置のセクションインデックス
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Returns the last section whose offset is at most position minus positionOffset, or -1
		// when the position comes before the first offset. With offsets [0,3,7] and positionOffset
		// 0, position 5 stops at offset 7 and gives 1, and position 9 passes the loop and gives 2.
		if(sectionOffsets == null) {
			return 0;
		}

		for (int i = 0; i < sectionOffsets.length; i++) {
			int offset = sectionOffsets[i];
			if(position - positionOffset < offset) {
				return i - 1;
			}
		}

		return sectionOffsets.length - 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable across loads that reorder rows.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = getInflater().inflate(R.layout.item_timeview_calendar_selector, null, false);
			TextView inflatedText = (TextView)convertView.findViewById(android.R.id.text1);
			// The default colors are captured from the first freshly inflated row, before any
			// selection color is set, so unselected rows can be reset later.
			if(defaultTextColors == null && inflatedText != null) {
				defaultTextColors = inflatedText.getTextColors();
			}
		}

		ViewCalendar cal = getItem(position);
		// This is the same id form used as keys in names and selectedIds.
		final CalendarId calId = new CalendarId(cal.type, cal.calendarId);

		TextView text = (TextView)convertView.findViewById(android.R.id.text1);
		if(text != null) {
			text.setText(names.get(calId));
		}

		// テーマカラーの設定
		ColorSet colorset = ThemeManager.getInstance().getPalette().getLayout();
		View focus = convertView.findViewById(R.id.focus);
		if(focus != null) {
			// Unselected rows get a transparent background. Selected rows get a rounded rectangle
			// in the action button color with alpha 200, or in the today-mark color when the
			// palette has no action color.
			if(!selectedIds.contains(calId)) {
				focus.setBackgroundResource(R.drawable.transparent_rectangle);
			} else if(colorset.button_back_color_action != null) {
				// 背景(アクションボタンの色)
				RoundRectDrawable focusDrawable = new RoundRectDrawable(Integer.valueOf(CalendarColors.withAlpha(colorset.button_back_color_action.intValue(), 200)));
				focus.setBackgroundDrawable(focusDrawable);
			} else {
				// 背景(今日マークの色)
				RoundRectDrawable focusDrawable = new RoundRectDrawable(Integer.valueOf(CalendarColors.withAlpha(colorset.today_mark_color.intValue(), 200)));
				focus.setBackgroundDrawable(focusDrawable);
			}
		}

		final WeakReference selectorRef = new WeakReference<CalendarSelectorAdapter>(CalendarSelectorAdapter.this);
		final CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
		final CalendarId calendarId = new CalendarId(cal.type, cal.calendarId);
		// selected is captured at bind time and handed to the listener, which toggles to its
		// inverse; the click's notifyDataSetChanged rebinds the row with the new state.
		final boolean selected = selectedIds.contains(calendarId);

		// Listeners are replaced on every bind because convertView is recycled across rows.
		convertView.setOnClickListener(null);
		convertView.setOnClickListener(new CalendarClickListener(CalendarSelectorAdapter.this, selectorRef, calendarId, selected, mainCalendarId));

		convertView.setOnLongClickListener(null);
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CalendarSelectorAdapter instance = (CalendarSelectorAdapter)selectorRef.get();
				// A long press sends a show-event-list request for this calendar only when the
				// parent fragment implements RefillEventListener; otherwise it returns false,
				// leaving the event unconsumed.
				Fragment notify = (instance != null) ? instance.getFragment() : null;
				if(notify instanceof ActionRequest.RefillEventListener) {
					final ActionRequest request = new ActionRequest(ActionRequest.RefillAction.SHOW_CALENDAR_EVENT_LIST, calendarId);
					((ActionRequest.RefillEventListener)notify).onActionEvent(request);
					return true;
				}
				return false;
			}
		});

		ContentViewBinder.scaleView(convertView);

		// Selected rows use the action text color and the others the captured default; if no
		// default was captured, a recycled view keeps whatever color it had.
		if(text != null && selectedIds.contains(calId)) {
			text.setTextColor(colorset.button_text_color_action.intValue());
		} else if(text != null && defaultTextColors != null) {
			text.setTextColor(defaultTextColors);
		}

		return convertView;
	}

	@Override
	public Object[] getSections() {
		// Returns an empty array rather than null before any sections exist.
		return (sections != null) ? sections : new Object[0];
	}

	/**
	 * 指定位置のヘッダのIDを取得します。
	 * @param position 指定位置
	 * @return 指定位置のヘッダのID
	 */
	@Override
	public long getHeaderId(int position) {
		// Section does not override hashCode, so the id is identity-based: rows in one section
		// share it, and each load creates new Section objects with new ids. A position with no
		// section gets 0.
		Section section = getSection(position);
		return (section == null) ? 0 : section.hashCode();
	}

	/**
	 * ヘッダ位置の変更をリスナに通知します。
	 * @param headerPosition ヘッダ位置
	 */
	@Override
	public void onSectionScrolled(int headerPosition) {
		// This shifts every section lookup: a value of 1 makes offsets [0,3] start at rows 1 and
		// 4.
		this.positionOffset = headerPosition;
	}

	/**
	 * 保留中の再読み込みリクエストをクリアします。
	 */
	private void clearPendingReload() {
		this.pendingReload = false;
	}

	/**
	 * 読み込み完了
	 */
	private void clearLoading() {
		this.loading = false;
	}

	/**
	 * 保留中の再読み込みリクエストをセットします。
	 */
	private void markPendingReload() {
		this.pendingReload = true;
	}

	/**
	 * リフレッシュ要求があるかどうかを返します。
	 */
	private boolean isStale() {
		// True when marked stale or when more than 5000 ms have passed since refresh2 last stamped
		// lastLoadTime.
		return stale || (System.currentTimeMillis() - lastLoadTime > 5 * 1000);
	}

	/**
	 * 保留中の再読み込みリクエストをチェックします。
	 */
	private boolean isPendingReload() {
		return this.pendingReload;
	}

	/**
	 * 読み込み中チェック
	 */
	private boolean isLoading() {
		return this.loading;
	}

	/**
	 * 読み込み開始
	 */
	private void markLoading() {
		this.loading = true;
	}

	/**
	 * 設定Fragmentを取得します。
	 * @return 設定Fragment
	 */
	public final Fragment getFragment() {
		return fragment;
	}

	/**
	 * 設定Fragmentを設定します。
	 * @param fragment 設定するFragment
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean isEnabledAt(int position) {
		// Every row reports enabled once any section exists, whatever its position; with no
		// sections, none does.
		return (sectionOffsets != null && sectionOffsets.length > 0);
	}

	@Override
	public ItemKind getItemKind(int position) {
		return ItemKind.CAPTION;
	}

	/**
	 * セクション
	 */
	private class Section {
		/** タイトル */
		public final String title;
		/** リソースID */
		public final Integer resourceId;
		/**
		 * getHeaderView prefers resourceId over title when both are set.
		 */
		public Section(String title, Integer resourceId) {
			this.title = title;
			this.resourceId = resourceId;
		}

		/**
		 * The load task builds every header with this constructor, so title is null there and
		 * getHeaderView shows the resource string.
		 */
		public Section(Integer resourceId) {
			this(null, resourceId);
		}
	}
}
