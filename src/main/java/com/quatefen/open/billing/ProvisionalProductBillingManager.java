/*
 * A singleton keeps provisional products in step with the ids known to
 * ProvisionalProductRepository. addProduct and removeProduct both go through updateProductState,
 * which runs under one static lock. It first checks or alters the id set and then, when required,
 * builds a ProvisionalProductHandler to register or delete the product. Setup failures and cleanup
 * failures are each rethrown as BillingException, with the flag false for setup and true for
 * cleanup. loadProvisionalProducts separately converts stored purchase rows into DTOs.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Log;

import com.quatefen.open.db.InternalContract;

import app.calendar.query.ProvisionalProductRepository;
import app.util.BuildConfigReader;

import billing.BillingException;
import billing.BillingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * プロダクトの追加/削除などの処理を行う。
 */
public class ProvisionalProductBillingManager {

    private static final String TAG = "h";

    /**
     * Static lock shared by every call to updateProductState, so the id check and the handler work
     * for one product never interleave with another call's.
     */
    private static final Object LOCK = new Object();

    private static class ProvisionalProductBillingManagerHolder {
        /**
         * Holder idiom gives a lazily created, thread-safe single instance.
         */
        private static final ProvisionalProductBillingManager INSTANCE = new ProvisionalProductBillingManager();
    }

    private final List<BillingListener> listeners = new ArrayList<>();

    private ProvisionalProductBillingManager() {}

    /**
     * インスタンスを返す。
     * @return インスタンス
     */
    public static ProvisionalProductBillingManager getInstance() {
        return ProvisionalProductBillingManagerHolder.INSTANCE;
    }

    /**
     * プロダクトが削除された場合のクリーンアップを行う。
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクトDTO
     * @throws BillingException プロダクト削除エラー
     */
    private void cleanupProduct(Context context, String productId, ProvisionalProductDto product) throws BillingException {
        // 仮プロダクトを無効化する
        ProvisionalProductHandler handler = new ProvisionalProductHandler(product);
        try {
            // deleteProduct can throw TaskException undeclared, which the Exception catch below
            // also covers.
            handler.deleteProduct(context);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {Log.d(TAG, "Failed to cleanup product.", e);}
            // true marks the cleanup path; setupProduct passes false.
            throw new BillingException(productId, true, "Failed to cleanup product.", e);
        }
    }

    /**
     * プロダクトの追加処理時のセットアップ処理を行う
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクトDTO
     * @throws BillingException プロダクト追加セットアップエラー
     */
    private void setupProduct(Context context, String productId, ProvisionalProductDto product) throws BillingException {
        // 登録処理
        ProvisionalProductHandler handler = new ProvisionalProductHandler(product);
        try {
            // register downloads content and saves the product, so this can take a network round
            // trip while LOCK is held.
            handler.register(context);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {Log.d(TAG, "Failed to setup product.", e);}
            throw new BillingException(productId, false, "Failed to setup product.", e);
        }
    }

    /**
     * プロダクトの状態を更新する
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクトDTO
     * @param force セットアップ処理強制実行
     * @param delete true:削除
     * @throws BillingException プロダクトセットアップエラー
     */
    private void updateProductState(Context context, String productId, ProvisionalProductDto product, boolean force, boolean delete) throws BillingException {
        // The lock is held across both the id lookup and the register or delete, so these steps
        // for concurrent calls run one at a time.
        synchronized(LOCK) {
            // 仮プロダクトのみ扱う
            Set<String> productIds = ProvisionalProductRepository.getProvisionalProductIds(context);
            boolean changed = false;
            // A delete always counts as a change, even for an id not in the set, so cleanup always
            // runs and force has no effect on removal.
            if (delete) {
                productIds.remove(productId);
                changed = true;
            } else {
                // An id already present leaves changed false: addProduct with forceDownload=false
                // for a known id does nothing, while forceDownload=true re-runs setup.
                if (!productIds.contains(productId)) {
                    productIds.add(productId);
                    changed = true;
                }
            }
            // Outcomes: new id gives setup; known id gives setup only when forced; delete always
            // gives cleanup.
            if (changed || force) {
                if (delete) {
                    cleanupProduct(context, productId, product);
                } else {
                    setupProduct(context, productId, product);
                }
            }
        }
    }

    /**
     * 仮プロダクト一覧を取得する。
     * @param context コンテキスト
     * @return プロダクトDTOリスト
     */
    public List<ProvisionalProductDto> loadProvisionalProducts(Context context) {
        // One DTO per stored row, in the order the repository returns them.
        List<ProvisionalProductDto> results = new ArrayList<>();
        List<InternalContract.ProvisionalPurchaseProduct> products = ProvisionalProductRepository.getProvisionalPurchaseProducts(context);
        for (InternalContract.ProvisionalPurchaseProduct product : products) {
            results.add(ProvisionalProductDto.fromPurchaseProduct(product));
        }
        return results;
    }

    /**
     * プロダクトを追加する。
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクトDTO
     * @param forceDownload セットアップ処理強制実行
     * @throws BillingException プロダクト追加セットアップエラー
     */
    public void addProduct(Context context, String productId, ProvisionalProductDto product, boolean forceDownload) throws BillingException {
        // forceDownload maps to force and delete is false.
        updateProductState(context, productId, product, forceDownload, false);
    }

    /**
     * プロダクトを削除する
     * @param context コンテキスト
     * @param productId プロダクトID
     * @param product プロダクトDTO
     * @param forceCleanup クリーンアップ処理強制実行
     * @throws BillingException プロダクト削除エラー
     */
    public void removeProduct(Context context, String productId, ProvisionalProductDto product, boolean forceCleanup) throws BillingException {
        // forceCleanup is passed as force, but updateProductState runs cleanup for deletes
        // regardless.
        updateProductState(context, productId, product, forceCleanup, true);
    }
}
