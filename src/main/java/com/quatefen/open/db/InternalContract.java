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

	public static final String AUTHORITY = BuildConfigReader.providerAuthorityInternal;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	// ウィジット設定
	public interface WidgetSettingColumns {}
    @DaoBinding(daoClass = WidgetSettingDao.class)
	public static class WidgetSetting extends BaseModel<WidgetSetting> implements WidgetSettingColumns, Cloneable{
		/**
		 * The no-argument constructor always applies the defaults. Pass false to start with every
		 * field null.
		 */
		public WidgetSetting(){this(true);}

		/**
		 * With init false, the fields that initDefaults() would set also stay null.
		 */
		public WidgetSetting(boolean init) {
			if(init) initDefaults();
		}
		/**
		 * Sets nothing, so the init flag makes no difference for this model.
		 */
		public void initDefaults() {
		}
		@Override
		public WidgetSetting clone() {
			// Each clone() builds its copy through the no-argument constructor, so initDefaults()
			// runs first and then every listed field is overwritten from this object. Only the
			// fields assigned here are carried over, so a field added to a model must also be
			// added to its clone().
			WidgetSetting w = new WidgetSetting();
			w.appWidgetId = appWidgetId;
			w.type = type;
			w.key = key;
			w.value = value;
			return w;
		}
		/**
		 * Every field is a boxed type or a String, so null means no value. The field-by-field copy
		 * in clone() only shares immutable objects between the source and the copy.
		 */
		public Long appWidgetId;public Integer type;public String key;public String value;
	}
	
	// プッシュ通知
	public interface PushCalendarColumns {}
    @DaoBinding(daoClass = PushCalendarDao.class)
	public static class PushCalendar extends BaseModel<PushCalendar> implements PushCalendarColumns, Cloneable {
    	public PushCalendar(){this(true);}

		public PushCalendar(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
			// A new PushCalendar starts in the "subscribing" state unless it was built with init
			// false.
			subscriptionStatus = "subscribing";
		}
		@Override
		public PushCalendar clone() {
			// The copy starts with subscriptionStatus set to "subscribing", but the next lines
			// overwrite it. A source whose status is null therefore gives a copy whose status is
			// null as well.
			PushCalendar w = new PushCalendar();
			w.pushKind = pushKind;
			w.subscriptionStatus = subscriptionStatus;
			w.calendarId = calendarId;
			w.cid = cid;
			w.productId = productId;
			w.ownerAccount = ownerAccount;
			w.ownerName = ownerName;
			w.ownerAvatar = ownerAvatar;
			w.ownerAuthnId = ownerAuthnId;
			w.name = name;
			w.summary = summary;
			w.eventsTimezone = eventsTimezone;
			w.eventsCalendarScale = eventsCalendarScale;
			w.eventTags = eventTags;
			w.referred = referred;
			w.type = type;
			w.extension = extension;
			return w;
		}
		/**
		 * The row id differs in name and type from model to model (Long in WidgetSetting, String
		 * here, Integer in LanmeNiaStatus), so code that handles several models cannot treat
		 * it as one field.
		 */
		public String pushKind;public String subscriptionStatus;public String calendarId;public String cid;public String productId;public String ownerAccount;public String ownerName;public String ownerAvatar;public String ownerAuthnId;public String name;public String summary;public String eventsTimezone;public String eventsCalendarScale;public String eventTags;public Long referred;public String type;public String extension;
    }
	
	// データ移行ステータス
	public interface LanmeNiaStatusColumns {}
    @DaoBinding(daoClass = LanmeNiaStatusDao.class)
	public static class LanmeNiaStatus extends BaseModel<LanmeNiaStatus> implements LanmeNiaStatusColumns, Cloneable {
    	public LanmeNiaStatus(){this(true);}

		public LanmeNiaStatus(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public LanmeNiaStatus clone() {
			LanmeNiaStatus w = new LanmeNiaStatus();
			w.status = status;
			w.requestSchedules = requestSchedules;
			w.requestTasks = requestTasks;
            w.requestDiaries = requestDiaries;
			w.func = func;
			return w;
		}
        public Integer status;public Boolean requestSchedules;public Boolean requestTasks;public Boolean requestDiaries;public Integer func;
    }
	
	// QuatefenStorage
	public interface QuatefenStorageResourceColumns {}
    @DaoBinding(daoClass = QuatefenStorageResourceDao.class)
	public static class QuatefenStorageResource extends BaseModel<QuatefenStorageResource> implements QuatefenStorageResourceColumns, Cloneable {
    	public QuatefenStorageResource(){this(true);}

		public QuatefenStorageResource(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public QuatefenStorageResource clone() {
			QuatefenStorageResource w = new QuatefenStorageResource();
			w.eventId = eventId;
			w.eventContentId = eventContentId;
			w.url = url;
			w.account = account;
			return w;
		}
        public Long eventId;public Long eventContentId;public String url;public String account;
    }
	
	// Calendar Resource
	public interface CalendarResourceColumns {}
    @DaoBinding(daoClass = CalendarResourceDao.class)
	public static class CalendarResource extends BaseModel<CalendarResource> implements CalendarResourceColumns, Cloneable {
    	public CalendarResource(){this(true);}

		public CalendarResource(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public CalendarResource clone() {
			CalendarResource w = new CalendarResource();
			w.calendarId = calendarId;
			w.type = type;
			w.mimeType = mimeType;
			w.localValue = localValue;
			w.localDirty = localDirty;
			return w;
		}
        public Long calendarId;public Integer type;public String mimeType;public String localValue;public Boolean localDirty;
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
			// colorFill starts false rather than null, so a new entry is unpinned until it is
			// changed.
			colorFill = false;
		}
		@Override
		public MarkHistory clone() {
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
		public void initDefaults() {
		}
		@Override
		public IconHistory clone() {
			IconHistory w = new IconHistory();
			w.iconType = iconType;
			w.packId = packId;
			w.iconId = iconId;
			w.referenceTime = referenceTime;
			return w;
		}
        public String iconType;public String packId;public String iconId;public Long referenceTime;
    }

	// 共有メンバー履歴
	public interface ShareMemberHistoryColumns {}
    @DaoBinding(daoClass = ShareMemberHistoryDao.class)
	public static class ShareMemberHistory extends BaseModel<ShareMemberHistory> implements ShareMemberHistoryColumns, Cloneable {
    	public ShareMemberHistory(){this(true);}

		public ShareMemberHistory(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public ShareMemberHistory clone() {
			ShareMemberHistory w = new ShareMemberHistory();
			w.account = account;
			w.name = name;
			w.iconUrl = iconUrl;
			w.authnId = authnId;
			w.referenceTime = referenceTime;
			return w;
		}
        public String account;public String name;public String iconUrl;public String authnId;public Long referenceTime;
    }
	
	// インプット履歴
	public interface InputHistoryColumns {}
    @DaoBinding(daoClass = InputHistoryDao.class)
	public static class InputHistory extends BaseModel<InputHistory> implements InputHistoryColumns, Cloneable {
    	public InputHistory(){this(true);}

		public InputHistory(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public InputHistory clone() {
			InputHistory w = new InputHistory();
			w.type = type;
			w.text = text;
			w.referenceTime = referenceTime;
			return w;
		}
        public Integer type;public String text;public Long referenceTime;
    }
	
	// デザイン設定
	public interface DesignSettingColumns {}
    @DaoBinding(daoClass = DesignSettingDao.class)
	public static class DesignSetting extends BaseModel<DesignSetting> implements DesignSettingColumns, Cloneable {
    	public DesignSetting(){this(true);}

		public DesignSetting(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public DesignSetting clone() {
			DesignSetting w = new DesignSetting();
			w.mainId = mainId;
			w.secondaryId = secondaryId;
			w.extraId = extraId;
			w.type = type;
			w.key = key;
			w.value = value;
			return w;
		}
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
		public void initDefaults() {
		}
		@Override
		public AnyCache clone() {
			AnyCache w = new AnyCache();
			w.type = type;
			w.url = url;
			w.cacheControl = cacheControl;
			w.etag = etag;
			w.lastModified = lastModified;
			w.expires = expires;
			w.cachePath = cachePath;
			w.lastRequestTime = lastRequestTime;
			return w;
		}
        /**
         * expires is held as a String while lastRequestTime is a Long, so comparing expiry against
         * update time needs a conversion.
         */
        public String type;public String url;public String cacheControl;public String etag;public String lastModified;public String expires;public String cachePath;public Long lastRequestTime;
    }
	
	// キャッシュ管理
	public interface CacheInfoColumns {}
    @DaoBinding(daoClass = CacheInfoDao.class)
	public static class CacheInfo extends BaseModel<CacheInfo> implements CacheInfoColumns, Cloneable {
    	public CacheInfo(){this(true);}

		public CacheInfo(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public CacheInfo clone() {
			CacheInfo w = new CacheInfo();
			w.url = url;
			w.etag = etag;
			w.lastModified = lastModified;
			w.cachePath = cachePath;
			w.lastRequestTime = lastRequestTime;
			return w;
		}
        public String url;public String etag;public String lastModified;public String cachePath;public Long lastRequestTime;
    }
	
	// プロダクトアイコン
	public interface ProductIconColumns {}
    @DaoBinding(daoClass = ProductIconDao.class)
	public static class ProductIcon extends BaseModel<ProductIcon> implements ProductIconColumns, Cloneable {
    	public ProductIcon(){this(true);}

		public ProductIcon(boolean init) {
			if(init) initDefaults();
		}
		public void initDefaults() {
		}
		@Override
		public ProductIcon clone() {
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
		public void initDefaults() {
            // The chained assignment sets both premium and deleted to false, so neither starts
            // null.
            premium = deleted = false;
		}
		@Override
		public ProvisionalPurchaseProduct clone() {
			ProvisionalPurchaseProduct w = new ProvisionalPurchaseProduct();
			w.productId = productId;
			w.contentType = contentType;
			w.billingInfo = billingInfo;
			w.premium = premium;
			w.expirationDate = expirationDate;
			w.downloadUrl = downloadUrl;
			w.etag = etag;
			w.cacheFile = cacheFile;
			w.lastRequestTime = lastRequestTime;
			w.productName = productName;
			w.metadata = metadata;
			w.downloadTime = downloadTime;
			w.modifiedTime = modifiedTime;
            // deleted is copied last but belongs with the other fields. Leaving it out would give
            // the copy the default false in place of the source value.
            w.deleted = deleted;
			return w;
		}
		
        public String productId;public Integer contentType;public Integer billingInfo;
        /**
         * Because this is a boxed Boolean, premium is null when the model is built with init false.
         */
        public Boolean premium;
        public Long expirationDate;
        public String downloadUrl; public String etag; public String cacheFile;
        public Long lastRequestTime;
        public String productName;  public String metadata;
        public Long downloadTime; public Long modifiedTime;
        public Boolean deleted;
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
            // Both premium and deleted become false here. As boxed Booleans, they stay null when
            // the model is built with init false.
            premium = deleted = false;
		}
		@Override
		public PurchaseProduct clone() {
			PurchaseProduct w = new PurchaseProduct();
			w.productId = productId;
            w.calendarId = calendarId;
            w.contentType = contentType;
            w.billingInfo = billingInfo;
            // premium is copied from the source, so a copy of a premium purchase stays premium
            // even though the constructor first set it to false.
            w.premium = premium;
            w.expirationDate = expirationDate;
            w.downloadUrl = downloadUrl;
            w.etag = etag;
            w.cacheFile = cacheFile;
            w.lastRequestTime = lastRequestTime;
            w.cid = cid;
            w.productName = productName;
            w.description = description;
            w.copyright = copyright;
            w.price = price;
            w.providerName = providerName;
            w.downloadTime = downloadTime;
            w.modifiedTime = modifiedTime;
            // If this line were missing, the copy would silently fall back to the default false
            // from initDefaults() and not keep the source value.
            w.deleted = deleted;
			return w;
		}
		
        public String productId;
        public String calendarId;
        public Integer contentType;
        public Integer billingInfo;
        public Boolean premium;
        public Long expirationDate;
        public String downloadUrl; public String etag; public String cacheFile;
        public Long lastRequestTime;
        public String cid; public String productName;
        public String description; public String copyright;
        public String price;
        public String providerName;
        public Long downloadTime; public Long modifiedTime;
        public Boolean deleted;
    }
}
