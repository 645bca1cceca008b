package app.db;

import android.content.Context;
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

import app.dao.TableDao;

/**
 * The internal cache database behind BaseCacheProvider: one table per InternalContract model,
 * each with the columns that its DAO reads and writes ("_id" is the row id).
 */
public class CacheDatabase extends SQLiteOpenHelper {

	private static final String NAME = "internal.db";
	private static final int VERSION = 1;

	private static CacheDatabase instance;

	public static synchronized CacheDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private CacheDatabase(Context context) {
		super(context, NAME, null, VERSION);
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
				} else if (columns[i].endsWith("_time") || "deleted".equals(columns[i]) || "content_type".equals(columns[i])) {
					// Times, flags and content types are compared with string arguments (e.g.
					// "last_request_time<?", "deleted =?"); only a column with INTEGER affinity
					// compares them as numbers.
					sql.append(" INTEGER");
				}
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (TableDao<?> dao : tables()) {
			db.execSQL("DROP TABLE IF EXISTS " + dao.getTableName());
		}
		onCreate(db);
	}
}
