/*
 * Stores local purchase records for products whose ids carry a fixed marker prefix, and converts
 * plain SKU ids to and from that prefixed form. Lookup, save, delete, cache update and item
 * attachment throw a RuntimeException for ids without the prefix, so callers pass ids through
 * toProvisionalProductId first. Saving calls the lookup to choose between inserting a new row and
 * flagging the existing one, and reports the row id or null. Two readers return either the ids of
 * rows not marked deleted or the full rows filtered on the premium column.
 */
package app.calendar.query;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ProvisionalPurchaseProductDao;

import app.db.args.SqlUtils;
import app.dao.BatchResult;
import app.dao.BaseModel;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.CollectionUtils;

public class ProvisionalProductRepository {

    /**
     * Marks these product ids apart from others. toProvisionalProductId adds it and
     * fromProvisionalProductId strips it.
     */
    private static final String PROVISIONAL_PRODUCT_ID_PREFIX = "@@provisional.market.products@@";

    /**
     * Guard run before each id-based query or write: null, empty or unprefixed ids throw.
     */
    private static void requireProvisionalProductId(String productId) {
        if(!isProvisionalProductId(productId)) {
            throw new RuntimeException("Unsupported productId : "+productId);
        }
    }

    /**
     * Returns false for null or empty ids as well as for ids without the prefix.
     */
    public static boolean isProvisionalProductId(String productId) {
        if(TextUtils.isEmpty(productId)) return false;
        return productId.startsWith(PROVISIONAL_PRODUCT_ID_PREFIX);
    }

    /**
     * 購入済み商品を取得する (deleted=0のもの)
     * @param context コンテキスト
     * @return 購入済み商品のID
     */
    public static Set<String> getProvisionalProductIds(Context context) {
        Set<String> result = new HashSet<>();
        TypedCursor<InternalContract.ProvisionalPurchaseProduct> cursor = null;
        try {
            ProvisionalPurchaseProductDao dao =
                    (ProvisionalPurchaseProductDao) DaoManager.getDao(InternalContract.ProvisionalPurchaseProduct.class);
            cursor = dao.queryTypedContext(
                    context,
                    dao.defaultUri(),
                    "deleted =?",
                    new String[]{String.valueOf(0)},
                    null
            );
            // One model instance is rebound for each row. This works because only productId is
            // read from it before the next bind.
            InternalContract.ProvisionalPurchaseProduct m = new InternalContract.ProvisionalPurchaseProduct();
            while(cursor != null && cursor.moveToNext()) {
                cursor.bindEntity(m);
                result.add(m.productId);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 購入済み商品を取得する(仮商品)
     * @param context コンテキスト
     * @return 購入済み商品
     */
    public static List<InternalContract.ProvisionalPurchaseProduct> getProvisionalPurchaseProducts(Context context) {
        // Selects rows whose premium column differs from the argument built from 0. Returns an
        // empty list when there is no cursor.
        List<InternalContract.ProvisionalPurchaseProduct> result = new ArrayList<>();
        TypedCursor<InternalContract.ProvisionalPurchaseProduct> cursor = null;
        try {
            ProvisionalPurchaseProductDao dao =
                    (ProvisionalPurchaseProductDao) DaoManager.getDao(InternalContract.ProvisionalPurchaseProduct.class);
            cursor = dao.queryTypedContext(
                    context,
                    dao.defaultUri(),
                    "premium<>?",
                    SqlUtils.toStringArgs(0),
                    null
            );
            while(cursor != null && cursor.moveToNext()) {
                result.add(cursor.readEntity());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static InternalContract.ProvisionalPurchaseProduct findProvisionalPurchaseProduct(final Context context, final String productId) {
        // Throws before any query when the id lacks the prefix.
        requireProvisionalProductId(productId);
        TypedCursor<InternalContract.ProvisionalPurchaseProduct> cursor = null;
        try {
            ProvisionalPurchaseProductDao dao =
                    (ProvisionalPurchaseProductDao) DaoManager.getDao(InternalContract.ProvisionalPurchaseProduct.class);
            cursor = dao.queryTypedContext(
                    context,
                    dao.defaultUri(),
                    "product_id=?",
                    new String[]{productId},
                    null
            );
            // Only the first matching row is returned, or null when none match.
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static Long saveProvisionalPurchaseProduct(final Context context, final ProvisionalProductDto product) {
        // Throws through findProvisionalPurchaseProduct if the DTO's id lacks the prefix.
        BaseModel current = findProvisionalPurchaseProduct(context, product.productId);
        Long rowId = current == null ? null : current.rowId;
        DataGateway builder = DaoManager.newBatchBuilder();
        InternalContract.ProvisionalPurchaseProduct model = new InternalContract.ProvisionalPurchaseProduct();
        model.productId = product.productId;
        model.productType = product.contentType == null ? null : product.contentType.value();
        model.state = product.billingType == null ? null : product.billingType.value();
        model.trial = product.premium;
        model.expiresAt = product.expirationDate;
        model.productCode = product.productSave;
        model.orderId = product.display == null ? null : product.display.providerName;
        model.receiptData = product.providerName;
        if(rowId == null) {
            // A new row gets equal start and end times, both the current time.
            model.startTime = model.endTime = System.currentTimeMillis();
            builder.insertModel(model);
        } else {
            // For an existing row, the start time stays null and only the end time is set to now
            // before setFlagById writes the row with the flag true.
            model.startTime = null;
            model.endTime = System.currentTimeMillis();
            builder.setFlagById(model, true, rowId);
        }
        BatchResult result = builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        // An insert succeeds when the result URI holds an id, and an update succeeds when index 0
        // holds a non-null result. Either failure gives null.
        if(rowId == null) {
            Uri uri = result == null ? null : result.getUri(0);
            Long nid = uri == null ? -1 : ContentUris.parseId(uri);
            rowId = nid >= 0 ? nid : null;
        } else {
            Object applied = result == null ? null : result.getResult(0);
            rowId = applied != null ? rowId : null;
        }
        return rowId;
    }

    /**
     * Idempotent: abc becomes the prefix followed by abc, and passing that result in again returns
     * it unchanged. Null or empty gives null.
     */
    public static String toProvisionalProductId(String skuId) {
        if(TextUtils.isEmpty(skuId)) return null;
        if(skuId.startsWith(PROVISIONAL_PRODUCT_ID_PREFIX)) return skuId;
        return PROVISIONAL_PRODUCT_ID_PREFIX+skuId;
    }

    /**
     * Inverse of toProvisionalProductId: strips the prefix once, returns unprefixed ids as they
     * are, and returns null for null or empty.
     */
    public static String fromProvisionalProductId(String provisionalId) {
        if(TextUtils.isEmpty(provisionalId)) return null;
        if(!provisionalId.startsWith(PROVISIONAL_PRODUCT_ID_PREFIX)) return provisionalId;
        return provisionalId.substring(PROVISIONAL_PRODUCT_ID_PREFIX.length());
    }

    /**
     * Deletes every row with this product id in one batch; the batch result is not checked.
     */
    public static void deleteProvisionalPurchaseProduct(final Context context, final String productId) {
        requireProvisionalProductId(productId);
        DataGateway builder = DaoManager.newBatchBuilder();
        builder.deleteModelsWhere(InternalContract.ProvisionalPurchaseProduct.class, "product_id=?", new String[]{productId});
        builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    /**
     * キャッシュ情報を更新する
     * @param context コンテキスト
     * @param product 商品情報
     */
    public static void updateCacheFromDto(final Context context, final ProvisionalProductDto product) {
        // A null cancelled flag is passed on as false, since updateCacheFields takes a primitive
        // boolean.
        updateCacheFields(context, product.productId, product.contentFile, product.contentUrl, product.cancelled == null ? false : product.cancelled, product.downloadedAt);
    }

    /**
     * キャッシュ情報を更新する
     * @param context コンテキスト
     * @param productId 商品ID
     * @param cacheFile キャッシュファイル
     * @param requestUrl ETag
     * @param cancelled 削除フラグ
     * @param lastRequestTime 最終リクエスト時刻
     */
    public static void updateCacheFields(final Context context, final String productId, final File cacheFile, final String requestUrl, final boolean cancelled, final long lastRequestTime) {
        requireProvisionalProductId(productId);
        DataGateway builder = DaoManager.newBatchBuilder();

        InternalContract.ProvisionalPurchaseProduct model = new InternalContract.ProvisionalPurchaseProduct();
        // A null cache file is stored as null; otherwise its absolute path is stored.
        model.price = cacheFile == null ? null : cacheFile.getAbsolutePath();
        model.title = requestUrl;
        model.purchasedAt = lastRequestTime;
        model.restored = cancelled;
        // The set names the four columns the update writes, limited to rows with this product id.
        // The batch result is ignored.
        builder.updateFieldsWhere(model, CollectionUtils.toSet(new String[]{
                "cache_file",
                "etag",
                "deleted",
                "last_request_time"
        }), "product_id=?", new String[]{productId});

        builder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    public static void attachProvisionalItems(final Context context, final String productId, final List<String> itemIds) {
        // The prefix is checked before the item ids are handed to PurchaseProductSync.saveProductIcons.
        requireProvisionalProductId(productId);
        PurchaseProductSync.saveProductIcons(context, productId, itemIds);
    }
}
