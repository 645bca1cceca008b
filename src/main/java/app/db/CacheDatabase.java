package app.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatefen.open.db.dao.AnyCacheDao;
import com.quatefen.open.db.dao.CacheInfoDao;
import com.quatefen.open.db.dao.CalendarResourceDao;
import com.quatefen.open.db.dao.DesignSettingDao;
import com.quatefen.open.db.dao.IconHistoryDao;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.db.dao.LanmeNiaStatusDao;
import com.quatefen.open.db.dao.MarkHistoryDao;
import com.quatefen.open.db.dao.ProductIconDao;
import com.quatefen.open.db.dao.ProvisionalPurchaseProductDao;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.open.db.dao.PushCalendarDao;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.open.db.dao.ShareMemberHistoryDao;
import com.quatefen.open.db.dao.WidgetSettingDao;

import java.util.Arrays;
import java.util.List;

import app.dao.TableDao;
import app.util.AppUtils;

/**
 * The internal cache database behind BaseCacheProvider: one table per InternalContract model,
 * each with the columns that its DAO reads and writes ("_id" is the row id).
 */
public class CacheDatabase extends SQLiteOpenHelper {

	private static final String NAME = "internal.db";
	private static final int VERSION = 2;

	/**
	 * The columns, besides "_id" and "*_time", that the DAOs read as numbers (table.column): with
	 * INTEGER affinity they equal the string arguments the app binds (e.g. "deleted=?" with "0").
	 */
	private static final List<String> INTEGER_COLUMNS = Arrays.asList(
			"widget_settings.appwidget_id", "widget_settings.type", "push_calendars.referred",
			"receive_legacy_statuses.status", "receive_legacy_statuses.request_schedules",
			"receive_legacy_statuses.request_tasks", "receive_legacy_statuses.request_diaries",
			"receive_legacy_statuses.func", "quatefen_storage_resources.event_id",
			"quatefen_storage_resources.event_content_id", "calendar_resources.calendar_id",
			"calendar_resources.type", "calendar_resources.local_dirty", "mark_histories.color_fill",
			"input_histories.type", "design_settings.type", "product_icons.sequence",
			"provisional_purchase_products.content_type", "provisional_purchase_products.billing_info",
			"provisional_purchase_products.premium", "provisional_purchase_products.expiration_date",
			"provisional_purchase_products.deleted", "purchase_products.content_type",
			"purchase_products.billing_info", "purchase_products.premium",
			"purchase_products.expiration_date", "purchase_products.deleted");

	private static CacheDatabase instance;

	private final Context context;

	public static synchronized CacheDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private CacheDatabase(Context context) {
		super(context, NAME, null, VERSION);
		this.context = context;
	}

	private static TableDao<?>[] tables() {
		return new TableDao<?>[] {
				new WidgetSettingDao(), new PushCalendarDao(), new LanmeNiaStatusDao(),
				new QuatefenStorageResourceDao(), new CalendarResourceDao(), new MarkHistoryDao(),
				new IconHistoryDao(), new ShareMemberHistoryDao(), new InputHistoryDao(),
				new DesignSettingDao(), new AnyCacheDao(), new CacheInfoDao(), new ProductIconDao(),
				new ProvisionalPurchaseProductDao(), new PurchaseProductDao() };
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (TableDao<?> dao : tables()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(dao.getTableName()).append(" (");
			String[] columns = dao.buildProjection();
			for (int i = 0; i < columns.length; i++) {
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(columns[i]);
				if ("_id".equals(columns[i])) {
					sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
				} else if (columns[i].endsWith("_time") || INTEGER_COLUMNS.contains(dao.getTableName() + "." + columns[i])) {
					// Times, flags and numbers are compared with string arguments (e.g.
					// "last_request_time<?", "deleted =?"); only a column with INTEGER affinity
					// compares them as numbers.
					sql.append(" INTEGER");
				}
			}
			db.execSQL(sql.append(")").toString());
		}
		// The legacy import's one status row: status 0 (nothing requested yet) lets its screen offer
		// the kinds, all ticked, and the import marks it requested.
		db.execSQL("INSERT INTO receive_legacy_statuses (status, request_schedules, request_tasks, request_diaries) VALUES (?, ?, ?, ?)",
				new Object[] {0, 1, 1, 1});
		// The storage resources start empty: the internal provider fills them from the events'
		// attachments.
		AppUtils.sendPackageBroadcast(context, new Intent("com.quatefen.open.action.ATTACHMENTRESOURCE_INITIALIZE"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (TableDao<?> dao : tables()) {
			db.execSQL("DROP TABLE IF EXISTS " + dao.getTableName());
		}
		onCreate(db);
	}
}
