/*
 * Reads and writes purchase product rows, their cache columns and their icon rows through DAO
 * queries and batched content provider operations. Each read method opens a typed cursor, copies
 * the rows out and closes the cursor in a finally block, so callers get a plain set, list or
 * single entity. Each write method builds a DataGateway batch and applies it to the
 * InternalContract authority. saveProduct first calls findProduct to choose between insert and
 * update, and saveProductCache forwards to updateProductCache.
 */
package app.calendar.query;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.dao.BatchResult;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.PurchaseProductDao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import types2.ProductType;
import util.CollectionUtils;

/**
 * 製品情報ユーティリティ
 *
 */
public class PurchaseProductSync {

    /**
     * Collects productId of every row whose deleted column is 0. Duplicates collapse in the set, and
     * an empty set comes back when nothing matches. One entity is reused for every row because
     * only that string is kept.
     */
    public static Set<String> getActiveProductIds(Context context) {
        Set<String> ids = new HashSet<>();
        TypedCursor<InternalContract.PurchaseProduct> cursor = null;
        try {
            PurchaseProductDao dao = (PurchaseProductDao)DaoManager.getDao(InternalContract.PurchaseProduct.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "deleted =?", new String[]{String.valueOf(0)}, null);
            InternalContract.PurchaseProduct prod = new InternalContract.PurchaseProduct();
            // A null cursor is treated as having no rows.
            while (cursor != null && cursor.moveToNext()) {
                cursor.bindEntity(prod);
                ids.add(prod.productId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Returns every row whose premium column is not 0, or an empty list when none match or the
     * cursor is null.
     */
    public static List<InternalContract.PurchaseProduct> getPremiumProducts(Context context) {
        List<InternalContract.PurchaseProduct> list = new ArrayList<>();
        TypedCursor<InternalContract.PurchaseProduct> cursor = null;
        try {
            PurchaseProductDao dao = (PurchaseProductDao)DaoManager.getDao(InternalContract.PurchaseProduct.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "premium<>?", SqlUtils.toStringArgs(0), null);
            while (cursor != null && cursor.moveToNext()) {
                list.add(cursor.readEntity());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns rows whose content_type equals ProductType.PREMIUM.value(), passed as a string
     * argument, or an empty list when none match.
     */
    public static List<InternalContract.PurchaseProduct> getPremiumContentProducts(Context context) {
        List<InternalContract.PurchaseProduct> list = new ArrayList<>();
        TypedCursor<InternalContract.PurchaseProduct> cursor = null;
        try {
            PurchaseProductDao dao = (PurchaseProductDao)DaoManager.getDao(InternalContract.PurchaseProduct.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "content_type=?", SqlUtils.toStringArgs(ProductType.PREMIUM.value()), null);
            while (cursor != null && cursor.moveToNext()) {
                list.add(cursor.readEntity());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the first row whose product_id equals productId, or null when there is none or the
     * cursor is null; the finally block still closes the cursor when the method returns from
     * inside the try.
     */
    public static InternalContract.PurchaseProduct findProduct(Context context, String productId) {
        TypedCursor<InternalContract.PurchaseProduct> cursor = null;
        try {
            PurchaseProductDao dao = (PurchaseProductDao)DaoManager.getDao(InternalContract.PurchaseProduct.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), "product_id=?", new String[]{productId}, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.readEntity();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Inserts or updates the row for productDto.productId and returns its row id, or null when the
     * batch gives no usable result. If findProduct finds rowId 7, that row is updated and 7 is
     * returned as long as result 0 is non-null; if no row is found and the insert URI ends in 42,
     * 42 is returned.
     */
    public static Long saveProduct(Context context, ProductDto productDto) {
        Long id = null;
        InternalContract.PurchaseProduct prod = findProduct(context, productDto.productId);
        if (prod != null) {
            id = prod.rowId;
        }
        DataGateway gateway = DaoManager.newBatchBuilder();
        // A fresh entity is built instead of reusing the found one, so only the fields assigned
        // below are written; enums become their value() or null.
        prod = new InternalContract.PurchaseProduct();
        prod.productId = productDto.productId;
        prod.productCode = productDto.calendarId;
        prod.productType = productDto.contentType == null ? null : productDto.contentType.value();
        prod.state = productDto.billingType == null ? null :productDto.billingType.value();
        prod.consumed = productDto.premium;
        prod.purchasedAt = productDto.expirationDate;
        prod.title = productDto.productSave;
        ProductDto.Display disp = productDto.display;
        // Without a display block, all six display-derived fields stay null.
        prod.orderId = disp == null ? null : disp.calendarKey;
        prod.receiptData = disp == null ? null : disp.title;
        prod.purchaseToken = disp == null ? null : disp.description;
        prod.signature = disp == null ? null : disp.copyright;
        prod.developerPayload = disp == null ? null : disp.price;
        prod.packageName = disp == null ? null : disp.providerName;
        // A new row gets the same current time as start and end time; an update leaves startTime
        // null and sets only a new endTime before passing the entity, true and the existing id to
        // setFlagById.
        if (id == null) {
            prod.startTime = prod.endTime = System.currentTimeMillis();
            gateway.insertModel(prod);
        } else {
            prod.startTime = null;
            prod.endTime = System.currentTimeMillis();
            gateway.setFlagById(prod, true, id);
        }
        BatchResult result = gateway.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
        if (id == null) {
            // The id is parsed from the URI of the first batch operation; a missing result or URI
            // becomes -1, and any negative id is turned into null.
            Uri uri = result == null ? null : result.getUri(0);
            id = uri == null ? -1 : ContentUris.parseId(uri);
            id = id < 0 ? null : id;
        } else {
            // For an update the existing id is kept only when the first batch operation reports a
            // non-null result.
            Object count = result == null ? null : result.getResult(0);
            id = count == null ? null : id;
        }
        return id;
    }

    public static void deleteProduct(Context context, String productId) {
        // A null or empty id returns without building or applying a batch.
        if (TextUtils.isEmpty(productId)) {
            return;
        }
        DataGateway gateway = DaoManager.newBatchBuilder();
        gateway.deleteModelsWhere(InternalContract.PurchaseProduct.class, "product_id=?", new String[]{productId});
        gateway.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    public static void saveProductCache(Context context, ProductDto productDto) {
        // A null cancelled flag counts as not deleted; contentUrl is passed as the etag and
        // downloadedAt as the last request time.
        boolean deleted = productDto.cancelled != null ? productDto.cancelled.booleanValue() : false;
        updateProductCache(context, productDto.productId, productDto.contentFile, productDto.contentUrl, deleted, productDto.downloadedAt);
    }

    /**
     * Updates only the four listed columns on rows matching productId and leaves all other columns
     * as they are; a null file stores a null path.
     */
    public static void updateProductCache(Context context, String productId, File file, String etag, boolean deleted, long lastRequestTime) {
        DataGateway gateway = DaoManager.newBatchBuilder();
        InternalContract.PurchaseProduct prod = new InternalContract.PurchaseProduct();
        prod.currency = file == null ? null : file.getAbsolutePath();
        prod.price = etag;
        prod.expiresAt = lastRequestTime;
        prod.deleted = deleted;
        gateway.updateFieldsWhere(prod, CollectionUtils.toSet("cache_file", "etag", "deleted", "last_request_time"),
                "product_id=?", new String[]{productId});
        gateway.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    public static void saveProductIcons(Context context, String productId, List<String> icons) {
        DataGateway gateway = DaoManager.newBatchBuilder();
        // Existing icons are deleted first, so the given list replaces them; a null or empty list
        // only clears them.
        gateway.deleteModelsWhere(InternalContract.ProductIcon.class, "product_id=?", new String[]{productId});
        if (icons != null) {
            InternalContract.ProductIcon icon = new InternalContract.ProductIcon();
            // Sequence numbers start at 1 and follow list order, so three URLs get 1, 2 and 3.
            long num = 0;
            for (String ic : icons) {
                icon.productId = productId;
                icon.sequence = ++num;
                icon.iconUrl = ic;
                gateway.insertModel(icon);
            }
        }
        // The delete and all the inserts are sent to the provider in a single applyBatch call.
        gateway.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }
}
