/*
 * A singleton billing listener claims the BG, ICONSET, THEME and CALENDAR product types and turns
 * grant, expire and revoke events into handler calls. Each event picks CalendarProductTask for
 * CALENDAR products and PurchasedProductHandler for everything else. onGrant then calls register,
 * while onExpire and onRevoke both call deleteProduct. Any exception is wrapped in a
 * BillingException carrying the product id, with the flag true on the cleanup paths and false on
 * setup. The isCalendarProduct and isThemeProduct checks use their own type sets; the theme set
 * includes BG_ICONSET and leaves out ICONSET.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Log;

import billing.BillingEvent;
import billing.BillingException;
import billing.BillingListener;

import app.util.BuildConfigReader;
import app.util.CompareUtils;

import types2.ProductType;

/**
 * プロダクトの登録/解除処理
 */
public class ProductBillingHandler implements BillingListener {

    private static final String TAG = "f";

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialisation makes that thread safe.
     */
    private static class ProductBillingHandlerHolder {
        private static final ProductBillingHandler INSTANCE = new ProductBillingHandler();
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private ProductBillingHandler() {}

    /**
     * インスタンスを返す。
     * @return インスタンス
     */
    public static ProductBillingHandler getInstance() {
        return ProductBillingHandlerHolder.INSTANCE;
    }

    /**
     * プロダクトが処理可能かどうかを判定する
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクト情報
     * @return true:処理対象
     */
    @Override
    public boolean canHandle(Context context, String productId, ProductDto product) {
        // Only the DTO's contentType decides; productId and context are not consulted.
        if (product == null) {return false;}
        final ProductType type = product.contentType;
        // equals is called on the constants, so a null contentType returns false instead of
        // throwing.
        return (ProductType.BG.equals(type)
                || ProductType.ICONSET.equals(type)
                || ProductType.THEME.equals(type)
                || ProductType.CALENDAR.equals(type));
    }

    /**
     * プロダクトが無効化された場合のクリーンアップ処理を行う
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクト情報
     * @param callback コールバック情報
     */
    @Override
    public void onExpire(Context context, String productId, ProductDto product, BillingEvent callback) throws BillingException {
        // プロダクトを無効化する
        BaseProductHandler handler = null;
        // product is dereferenced before the try, so it must be non-null; a null would escape as a
        // NullPointerException rather than a BillingException.
        if (ProductType.CALENDAR.equals(product.contentType)) {
            handler = new CalendarProductTask(product);
        }
        // Every non-calendar type falls back to the purchased-product handler.
        if (handler == null) {
            handler = new PurchasedProductHandler(product);
        }
        try {
            // Catching Exception also covers the TaskException that
            // PurchasedProductHandler.deleteProduct throws without declaring it.
            handler.deleteProduct(context);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {Log.d(TAG, "Failed to cleanup expired product.", e);}
            // true is passed on both cleanup paths and false in onGrant.
            throw new BillingException(productId, true, "Failed to cleanup expired product.", e);
        }
    }

    /**
     * プロダクトの削除処理を行う
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクト情報
     * @param callback コールバック情報
     */
    @Override
    public void onRevoke(Context context, String productId, ProductDto product, BillingEvent callback) throws BillingException {
        // プロダクトを無効化する
        BaseProductHandler handler = null;
        // Same handler choice and cleanup as onExpire; only the log and exception messages differ.
        if (ProductType.CALENDAR.equals(product.contentType)) {
            handler = new CalendarProductTask(product);
        }
        if (handler == null) {
            handler = new PurchasedProductHandler(product);
        }
        try {
            handler.deleteProduct(context);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {Log.d(TAG, "Failed to cleanup product.", e);}
            throw new BillingException(productId, true, "Failed to cleanup product.", e);
        }
    }

    /**
     * プロダクトの利用権が付与された場合のセットアップ処理を行う
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクト情報
     * @param callback コールバック情報
     */
    @Override
    public void onGrant(Context context, String productId, ProductDto product, BillingEvent callback) throws BillingException {
        // プロダクトを登録する
        BaseProductHandler handler = null;
        if (ProductType.CALENDAR.equals(product.contentType)) {
            handler = new CalendarProductTask(product);
        }
        if (handler == null) {
            handler = new PurchasedProductHandler(product);
        }
        try {
            // register may throw TaskException or IOException; both are wrapped below.
            handler.register(context);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {Log.d(TAG, "Failed to setup product.", e);}
            // false here, unlike the true used on the cleanup paths.
            throw new BillingException(productId, false, "Failed to setup product.", e);
        }
    }

    /**
     * プロダクトがカレンダーかどうかを判定する。
     * @param context コンテキスト
     * @param product プロダクトDTO
     * @return true:カレンダー対象プロダクト
     */
    public boolean isCalendarProduct(Context context, ProductDto product) {
        if (product == null) {return false;}
        // context is unused; only CALENDAR qualifies.
        if (!CompareUtils.containsValue(product.contentType,
                new ProductType[] {ProductType.CALENDAR})) {
            return false;
        }
        return true;
    }

    /**
     * プロダクトがテーマかを判定する
     * @param context コンテキスト
     * @param product プロダクトDTO
     * @return true:テーマ対象プロダクト
     */
    public boolean isThemeProduct(Context context, ProductDto product) {
        if (product == null) {return false;}
        // THEME, BG and BG_ICONSET qualify; ICONSET, which canHandle accepts, does not.
        if (!CompareUtils.containsValue(product.contentType,
                new ProductType[]{ProductType.THEME, ProductType.BG, ProductType.BG_ICONSET})) {
            return false;
        }
        return true;
    }
}
