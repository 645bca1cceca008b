/*
 * Holds the internal provider's content URI and the row models stored through it, each a static
 * nested class that extends BaseModel typed to itself, carries a DaoBinding naming its DAO class,
 * and implements an empty Columns interface plus Cloneable. Every model follows one pattern: the
 * no-argument constructor passes true to the boolean constructor, which then runs initDefaults.
 * Only PushCalendar, MarkHistory, ProvisionalPurchaseProduct and PurchaseProduct set anything
 * there. Each clone builds a fresh instance through the no-argument constructor and then copies
 * every public field across, so the copied values replace whatever initDefaults put in first.
 */
package com.quatefen.open.db;

import android.net.Uri;

import com.quatefen.open.db.dao.AnyCacheDao;
import com.quatefen.open.db.dao.CacheInfoDao;
import com.quatefen.open.db.dao.CalendarResourceDao;
import com.quatefen.open.db.dao.DesignSettingDao;
import com.quatefen.open.db.dao.IconHistoryDao;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.open.db.dao.MarkHistoryDao;
import com.quatefen.open.db.dao.ProductIconDao;
import com.quatefen.open.db.dao.ProvisionalPurchaseProductDao;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.open.db.dao.PushCalendarDao;
import com.quatefen.open.db.dao.LanmeNiaStatusDao;
import com.quatefen.open.db.dao.ShareMemberHistoryDao;
import com.quatefen.open.db.dao.WidgetSettingDao;

import app.dao.BaseModel;
import app.dao.annotation.DaoBinding;

import app.util.BuildConfigReader;

/**
 * 内部利用目的
 */
public class InternalContract {

	/**
	 * Read once, when this class is first loaded, from the build-config reader's static field, so
	 * a build's authority is fixed for the life of the process.
	 */
	public static final String AUTHORITY = BuildConfigReader.providerAuthorityInternal;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	// ウィジット設定
	public interface WidgetSettingColumns {}
    /**
     * The annotation links the model to its DAO class. Each model below pairs its class with the
     * matching DAO in the same way.
     */
    @DaoBinding(daoClass = WidgetSettingDao.class)
	public static class WidgetSetting extends BaseModel<WidgetSetting> implements WidgetSettingColumns, Cloneable{
		/**
		 * A plain construction always gets defaults, because it delegates with init set to true.
		 */
		public WidgetSetting(){this(true);}

		/**
		 * Passing false skips initDefaults, leaving every field null, which suits code that fills
		 * each field itself.
		 */
		public WidgetSetting(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * Sets nothing here, so a new widget setting starts with all fields null whichever
		 * constructor is used.
		 */
		public void initDefaults() {
		}
		@Override
		public WidgetSetting clone() {
			WidgetSetting w = new WidgetSetting();
			w.appWidgetId = appWidgetId;
			w.widgetType = widgetType;
			w.layoutName = layoutName;
			w.settingValue = settingValue;
			return w;
		}
		public Long appWidgetId;public Integer widgetType;public String layoutName;public String settingValue;
	}
	
	// プッシュ通知
	public interface PushCalendarColumns {}
    @DaoBinding(daoClass = PushCalendarDao.class)
	public static class PushCalendar extends BaseModel<PushCalendar> implements PushCalendarColumns, Cloneable {
    	/**
    	 * Delegating with true means every plainly built PushCalendar starts with
    	 * subscriptionStatus set.
    	 */
    	public PushCalendar(){this(true);}

		public PushCalendar(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * The only default this model sets. All other fields stay null until assigned.
		 */
		public void initDefaults() {
			subscriptionStatus = "subscribing";
		}
		@Override
		public PushCalendar clone() {
			// The new instance receives "subscribing" from initDefaults first. The copy below then
			// replaces it with the source's value, so a source whose status is null yields a copy
			// with null, not "subscribing".
			PushCalendar w = new PushCalendar();
			w.pushKind = pushKind;
			w.subscriptionStatus = subscriptionStatus;
			w.url = url;
			w.calendarId = calendarId;
			w.displayName = displayName;
			w.accountName = accountName;
			w.accountType = accountType;
			w.ownerAccount = ownerAccount;
			w.visibility = visibility;
			w.color = color;
			w.timeZone = timeZone;
			w.syncEvents = syncEvents;
			w.lastSyncTime = lastSyncTime;
			w.etag = etag;
			w.lastUpdated = lastUpdated;
			// The push token and key are copied by reference. They are Strings, so the copy and
			// the source cannot change each other's values.
			w.pushToken = pushToken;
			w.pushKey = pushKey;
			// lastUpdated is the only Long among the copied fields; all the others are Strings.
			return w;
		}
		/**
		 * The row id differs in name and type from model to model (Long in WidgetSetting, String
		 * here, Integer in LanmeNiaStatus), so code that handles several models cannot treat
		 * it as one field.
		 */
		public String pushKind;public String subscriptionStatus;public String url;public String calendarId;public String displayName;public String accountName;public String accountType;public String ownerAccount;public String visibility;public String color;public String timeZone;public String syncEvents;public String lastSyncTime;public String etag;public Long lastUpdated;public String pushToken;public String pushKey;
    }
	
	// データ移行ステータス
	public interface LanmeNiaStatusColumns {}
    @DaoBinding(daoClass = LanmeNiaStatusDao.class)
	public static class LanmeNiaStatus extends BaseModel<LanmeNiaStatus> implements LanmeNiaStatusColumns, Cloneable {
    	public LanmeNiaStatus(){this(true);}

		public LanmeNiaStatus(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults, so received, sent and migrated stay null rather than false until set, and
		 * callers testing them must allow for null.
		 */
		public void initDefaults() {
		}
		@Override
		public LanmeNiaStatus clone() {
			// All five fields are copied. A null Boolean or Integer stays null in the copy,
			// because nothing is unboxed here.
			LanmeNiaStatus w = new LanmeNiaStatus();
			w.status = status;
			w.received = received;
			w.sent = sent;
            w.migrated = migrated;
			w.version = version;
			return w;
		}
        /**
         * The flags are boxed Booleans, so each one can be true, false or unset.
         */
        public Integer status;public Boolean received;public Boolean sent;public Boolean migrated;public Integer version;
    }
	
	// QuatefenStorage
	public interface QuatefenStorageResourceColumns {}
    @DaoBinding(daoClass = QuatefenStorageResourceDao.class)
	public static class QuatefenStorageResource extends BaseModel<QuatefenStorageResource> implements QuatefenStorageResourceColumns, Cloneable {
    	public QuatefenStorageResource(){this(true);}

		public QuatefenStorageResource(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * Empty, so size and eventId start null, not zero.
		 */
		public void initDefaults() {
		}
		@Override
		public QuatefenStorageResource clone() {
			// The copy gets the same path and mimeType references. Strings are immutable, so
			// sharing them is harmless.
			QuatefenStorageResource w = new QuatefenStorageResource();
			w.eventId = eventId;
			w.size = size;
			w.path = path;
			w.mimeType = mimeType;
			return w;
		}
        /**
         * eventId and size are boxed Longs, so a missing size reads as null rather than 0.
         */
        public Long eventId;public Long size;public String path;public String mimeType;
    }
	
	// Calendar Resource
	public interface CalendarResourceColumns {}
    @DaoBinding(daoClass = CalendarResourceDao.class)
	public static class CalendarResource extends BaseModel<CalendarResource> implements CalendarResourceColumns, Cloneable {
    	public CalendarResource(){this(true);}

		public CalendarResource(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * Empty, so available starts null rather than false.
		 */
		public void initDefaults() {
		}
		@Override
		public CalendarResource clone() {
			// Every field of the resource is copied, including the boxed available flag.
			CalendarResource w = new CalendarResource();
			w.calendarId = calendarId;
			w.resourceType = resourceType;
			w.resourceName = resourceName;
			w.resourceEmail = resourceEmail;
			w.available = available;
			return w;
		}
        /**
         * resourceType is a boxed Integer, so it stays null until set.
         */
        public Long calendarId;public Integer resourceType;public String resourceName;public String resourceEmail;public Boolean available;
    }
	
	// マーク履歴
	public interface MarkHistoryColumns {}
    @DaoBinding(daoClass = MarkHistoryDao.class)
	public static class MarkHistory extends BaseModel<MarkHistory> implements MarkHistoryColumns, Cloneable {
    	public MarkHistory(){this(true);}

		public MarkHistory(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
			// colorFill starts false rather than null, so a new entry is unfilled until it is
			// changed.
			colorFill = false;
		}
		@Override
		public MarkHistory clone() {
			// The copy starts with colorFill false from initDefaults, but the source's value then
			// replaces it, so a null in the source stays null in the copy.
			MarkHistory w = new MarkHistory();
			w.text = text;
			w.shape = shape;
			w.colorId = colorId;
			w.colorFill = colorFill;
			w.colorArgbFrame = colorArgbFrame;
			w.colorArgbBackground = colorArgbBackground;
			w.colorArgbForeground = colorArgbForeground;
			w.referenceTime = referenceTime;
			return w;
		}
        /**
         * The three ARGB colour values are kept as Strings, and referenceTime as a boxed Long.
         */
        public String text;public String shape;public String colorId;public Boolean colorFill;public String colorArgbFrame;public String colorArgbBackground;public String colorArgbForeground;public Long referenceTime;
    }

	// アイコン履歴
	public interface IconHistoryColumns {}
    @DaoBinding(daoClass = IconHistoryDao.class)
	public static class IconHistory extends BaseModel<IconHistory> implements IconHistoryColumns, Cloneable {
    	public IconHistory(){this(true);}

		public IconHistory(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults: iconType, iconPath, iconName and usedAt all start null.
		 */
		public void initDefaults() {
		}
		@Override
		public IconHistory clone() {
			IconHistory w = new IconHistory();
			w.iconType = iconType;
			w.iconPath = iconPath;
			w.iconName = iconName;
			w.usedAt = usedAt;
			return w;
		}
        /**
         * usedAt is a boxed Long, so an entry that has never been used holds null.
         */
        public String iconType;public String iconPath;public String iconName;public Long usedAt;
    }

	// 共有メンバー履歴
	public interface ShareMemberHistoryColumns {}
    @DaoBinding(daoClass = ShareMemberHistoryDao.class)
	public static class ShareMemberHistory extends BaseModel<ShareMemberHistory> implements ShareMemberHistoryColumns, Cloneable {
    	public ShareMemberHistory(){this(true);}

		public ShareMemberHistory(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults, so sharedAt stays null until assigned.
		 */
		public void initDefaults() {
		}
		@Override
		public ShareMemberHistory clone() {
			ShareMemberHistory w = new ShareMemberHistory();
			w.account = account;
			w.memberId = memberId;
			w.memberName = memberName;
			w.memberEmail = memberEmail;
			w.sharedAt = sharedAt;
			return w;
		}
        /**
         * The member's identity is held as three separate Strings alongside the account.
         */
        public String account;public String memberId;public String memberName;public String memberEmail;public Long sharedAt;
    }
	
	// インプット履歴
	public interface InputHistoryColumns {}
    @DaoBinding(daoClass = InputHistoryDao.class)
	public static class InputHistory extends BaseModel<InputHistory> implements InputHistoryColumns, Cloneable {
    	public InputHistory(){this(true);}

		public InputHistory(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults; type stays a null Integer until set.
		 */
		public void initDefaults() {
		}
		@Override
		public InputHistory clone() {
			InputHistory w = new InputHistory();
			w.type = type;
			w.text = text;
			w.usedAt = usedAt;
			return w;
		}
        /**
         * type is a boxed Integer and usedAt a boxed Long, so either can be null.
         */
        public Integer type;public String text;public Long usedAt;
    }
	
	// デザイン設定
	public interface DesignSettingColumns {}
    @DaoBinding(daoClass = DesignSettingDao.class)
	public static class DesignSetting extends BaseModel<DesignSetting> implements DesignSettingColumns, Cloneable {
    	public DesignSetting(){this(true);}

		public DesignSetting(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults, so all six fields start null.
		 */
		public void initDefaults() {
		}
		@Override
		public DesignSetting clone() {
			// Copies all three id fields together with type, key and value.
			DesignSetting w = new DesignSetting();
			w.mainId = mainId;
			w.secondaryId = secondaryId;
			w.extraId = extraId;
			w.type = type;
			w.key = key;
			w.value = value;
			return w;
		}
        /**
         * A setting is addressed by up to three ids plus a key, and its value is stored as a
         * String.
         */
        public String mainId;public String secondaryId;public String extraId;public Integer type;public String key;public String value;
    }
	
	// 汎用キャッシュ
	public interface AnyCacheColumns {}
    @DaoBinding(daoClass = AnyCacheDao.class)
	public static class AnyCache extends BaseModel<AnyCache> implements AnyCacheColumns, Cloneable {
    	public AnyCache(){this(true);}

		public AnyCache(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults, so cacheExpiry and updatedAt start null.
		 */
		public void initDefaults() {
		}
		@Override
		public AnyCache clone() {
			// All eight fields are copied.
			AnyCache w = new AnyCache();
			w.type = type;
			w.cacheKey = cacheKey;
			w.cacheValue = cacheValue;
			w.cacheType = cacheType;
			w.cacheGroup = cacheGroup;
			w.cacheExpiry = cacheExpiry;
			w.cacheEtag = cacheEtag;
			w.updatedAt = updatedAt;
			return w;
		}
        /**
         * cacheExpiry is a String while updatedAt is a Long, so code comparing the two times must
         * convert one of them.
         */
        public String type;public String cacheKey;public String cacheValue;public String cacheType;public String cacheGroup;public String cacheExpiry;public String cacheEtag;public Long updatedAt;
    }
	
	// キャッシュ管理
	public interface CacheInfoColumns {}
    @DaoBinding(daoClass = CacheInfoDao.class)
	public static class CacheInfo extends BaseModel<CacheInfo> implements CacheInfoColumns, Cloneable {
    	public CacheInfo(){this(true);}

		public CacheInfo(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults; cacheSize starts null rather than 0.
		 */
		public void initDefaults() {
		}
		@Override
		public CacheInfo clone() {
			CacheInfo w = new CacheInfo();
			w.url = url;
			w.cacheKey = cacheKey;
			w.cacheUrl = cacheUrl;
			w.contentType = contentType;
			w.cacheSize = cacheSize;
			return w;
		}
        /**
         * cacheSize is a boxed Long, so an unknown size reads as null.
         */
        public String url;public String cacheKey;public String cacheUrl;public String contentType;public Long cacheSize;
    }
	
	// プロダクトアイコン
	public interface ProductIconColumns {}
    @DaoBinding(daoClass = ProductIconDao.class)
	public static class ProductIcon extends BaseModel<ProductIcon> implements ProductIconColumns, Cloneable {
    	public ProductIcon(){this(true);}

		public ProductIcon(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * No defaults: sequence starts null, not 0.
		 */
		public void initDefaults() {
		}
		@Override
		public ProductIcon clone() {
			// Copies the sequence, the product id and the icon URL.
			ProductIcon w = new ProductIcon();
			w.sequence = sequence;
			w.productId = productId;
			w.iconUrl = iconUrl;
			return w;
		}
        public Long sequence;public String productId;public String iconUrl;
    }
	
	// Provisional Purchase Product
	public interface ProvisionalPurchaseProductColumns {}
    @DaoBinding(daoClass = ProvisionalPurchaseProductDao.class)
	public static class ProvisionalPurchaseProduct extends BaseModel<ProvisionalPurchaseProduct> implements ProvisionalPurchaseProductColumns, Cloneable {
    	public ProvisionalPurchaseProduct(){this(true);}

		public ProvisionalPurchaseProduct(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * One of two purchase models that sets defaults.
		 */
		public void initDefaults() {
            // The chained assignment first sets restored to false and then assigns that same value
            // to trial, so both hold Boolean.FALSE. Every other field stays null.
            trial = restored = false;
		}
		@Override
		public ProvisionalPurchaseProduct clone() {
			// The copy starts with trial and restored false and then takes the source's values, so
			// nulls in the source carry over.
			ProvisionalPurchaseProduct w = new ProvisionalPurchaseProduct();
			w.productId = productId;
			w.productType = productType;
			w.state = state;
			w.trial = trial;
			w.expiresAt = expiresAt;
			w.productCode = productCode;
			w.title = title;
			w.price = price;
			w.purchasedAt = purchasedAt;
			w.orderId = orderId;
			w.receiptData = receiptData;
			w.startTime = startTime;
			w.endTime = endTime;
            // restored is copied last, but it is independent of the other fields, so the order of
            // these assignments has no effect.
            w.restored = restored;
			return w;
		}
		
        public String productId;public Integer productType;public Integer state;
        /**
         * A boxed Boolean: false after initDefaults, or null if the model was built with init set
         * to false.
         */
        public Boolean trial;
        public Long expiresAt;
        /**
         * title and price are both Strings, so the price is held as text rather than as a number.
         */
        public String productCode; public String title; public String price;
        public Long purchasedAt;
        public String orderId;  public String receiptData;
        /**
         * startTime and endTime are boxed Longs and may be null.
         */
        public Long startTime; public Long endTime;
        public Boolean restored;
    }

	// Purchase Product
	public interface PurchaseProductColumns {}
    @DaoBinding(daoClass = PurchaseProductDao.class)
	public static class PurchaseProduct extends BaseModel<PurchaseProduct> implements PurchaseProductColumns, Cloneable {
    	public PurchaseProduct(){this(true);}

		public PurchaseProduct(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
            // Both consumed and deleted become false here. As boxed Booleans, they stay null when
            // the model is built with init false.
            consumed = deleted = false;
		}
		@Override
		public PurchaseProduct clone() {
			// The no-argument constructor sets consumed and deleted to false first. The copy then
			// overwrites both with the source's values.
			PurchaseProduct w = new PurchaseProduct();
			w.productId = productId;
            w.productCode = productCode;
            w.productType = productType;
            w.state = state;
            w.consumed = consumed;
            w.purchasedAt = purchasedAt;
            w.title = title;
            w.price = price;
            w.currency = currency;
            w.expiresAt = expiresAt;
            w.orderId = orderId;
            w.receiptData = receiptData;
            w.purchaseToken = purchaseToken;
            w.signature = signature;
            w.developerPayload = developerPayload;
            w.packageName = packageName;
            w.startTime = startTime;
            w.endTime = endTime;
            // deleted is copied last with the other fields, so a copy keeps the source's deleted
            // flag.
            w.deleted = deleted;
			return w;
		}
		
        public String productId;
        public String productCode;
        public Integer productType;
        public Integer state;
        /**
         * Boxed, so consumed can be null when the model was built with init set to false.
         */
        public Boolean consumed;
        public Long purchasedAt;
        public String title; public String price; public String currency;
        public Long expiresAt;
        public String orderId; public String receiptData;
        public String purchaseToken; public String signature;
        public String developerPayload;
        public String packageName;
        public Long startTime; public Long endTime;
        /**
         * A boxed Boolean flag, false by default after initDefaults.
         */
        public Boolean deleted;
    }
}
