/*
 * A BaseProductHandler for purchased products stores its results through PurchaseProductSync.
 * register locks on BaseProductHandler.class and, when the product has a source URL, runs execute.
 * execute uses the inherited, cache-aware downloadContent, passes new content to downloadTo and
 * saves the icon list from a separate metadata lookup. register then saves the product row.
 * deleteProduct follows the same steps as the provisional handler: remove the files, theme
 * settings and icon rows, reset the active theme, and delete or cancel the purchase record. It
 * rethrows the first failure only after every step has run.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;

import app.calendar.query.PurchaseProductSync;
import app.dao.DataGateway;
import app.dao.provider.DaoManager;
import app.filedownload.FetchResult;
import app.filedownload.FileUtil;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;

import agreement.ProductResourceFiles;

import types.SourceType;

import types2.PurchaseType;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * プロダクトを操作する
 */
public class PurchasedProductHandler extends BaseProductHandler {

    /**
     * インスタンスを生成する。
     * @param product プロダクト
     */
    public PurchasedProductHandler(InternalContract.PurchaseProduct product) {
        // Converts a stored purchase row into the DTO form the base class keeps.
        this(ProductDto.fromPurchaseProduct(product));
    }

    /**
     * インスタンスを生成する。
     * @param product プロダクト
     */
    public PurchasedProductHandler(ProductDto product) {
        super(product);
    }

    /**
     * Fails with TaskException when the DTO or its productId is missing; otherwise
     * ProductResourceFiles keyed by productId gives the location.
     */
    @Override
    protected File getContentFile(Context context) throws TaskException {
        // プロダクト情報を確認
        final ProductDto product = getProductDto();
        if (product == null) {
            throw new TaskException("Do not exist product informations.");
        }
        if (TextUtils.isEmpty(product.productId)) {
            throw new TaskException("Missing product id.");
        }
        return new ProductResourceFiles(context, product.productId).getFile();
    }

    /**
     * The freshness window in downloadContent applies only when cancelDeletedAt is false; register
     * passes true.
     */
    @Override
    public void execute(Context context, boolean cancelDeletedAt) throws TaskException, IOException {
        // 対象のファイル更新日付と最終更新日付を比較しダウンロードする
        final ProductDto product = getProductDto();
        if (product == null) {
            throw new TaskException("Do not exist product informations.");
        }

        // With no source URL there is nothing to fetch, and the cached record is left unchanged.
        if (TextUtils.isEmpty(product.productSave)) {
            // ダウンロード元がない場合は何もしない
            return;
        }

        // null comes back when the cache window says the content is still fresh, or when the
        // downloader returns nothing.
        FetchResult download = downloadContent(context, cancelDeletedAt);
        if (download == null) {
            // ダウンロード対象なし
            if (download != null && download.tempFile != null && download.tempFile.exists()) {download.tempFile.delete();}
            return;
        }
        // The finally block deletes the temp file on every path below.
        try {
            // Content unchanged: only the download time is refreshed and saved.
            if (!download.updated) {
                // キャッシュをそのまま使う
                product.updateDownloadedAt();
                PurchaseProductSync.saveProductCache(context, product);
                return;
            }
            // An update reported without a temp file is an error, raised before the DTO changes.
            if (download.tempFile == null || !download.tempFile.exists()) {
                throw new TaskException("Do not exist content files.");
            }

            // ダウンロードしたファイルとダウンロード日付を設定
            product.setContentFile(download.tempFile, download.etag, System.currentTimeMillis());

            // ファイル更新
            if (download.updated) {
                // The new content is handed to the inherited downloadTo before the icons and cache
                // are saved.
                downloadTo(context, download.tempFile);

                // アイコン設定を保存する
                List<String> iconList = getSaveIconList(context);
                // iconList comes from a separate SearchClient request and is null when that lookup
                // failed; it is saved as is.
                PurchaseProductSync.saveProductIcons(context, product.productId, iconList);
            }

            // Persists the new file info and etag recorded by setContentFile.
            PurchaseProductSync.saveProductCache(context, product);
        } finally {
            // Also runs after the early return for unchanged content.
            if (download.tempFile != null && download.tempFile.exists()) {download.tempFile.delete();}
        }
    }

    @Override
    protected void register(Context context) throws TaskException, IOException {
        // Shares the lock with deleteProduct on BaseProductHandler.class; it does not use the lock
        // ProvisionalProductHandler takes on its own class.
        synchronized (BaseProductHandler.class) {
            final ProductDto product = getProductDto();
            if (product == null) {
                throw new TaskException("Do not exist product informations.");
            }

            // Products without a source URL skip the download but are still saved below.
            if (!TextUtils.isEmpty(product.productSave)) {
                // ファイルを取得
                boolean cancelDeletedAt = true;
                isAvailable(context);
                // cancelDeletedAt=true forces a request even inside the cache window.
                execute(context, cancelDeletedAt);
            }

            // プロダクトの属性の保存を行う
            Long result = PurchaseProductSync.saveProduct(context, product);
            // A null id from the save means registration failed, even if the download succeeded.
            if (result == null) {
                throw new TaskException("Failed to register product.");
            }
        }
    }

    /**
     * Same step order and first-failure handling as ProvisionalProductHandler.deleteProduct, but
     * writing through PurchaseProductSync.
     */
    @Override
    protected void deleteProduct(Context context) {
        synchronized (BaseProductHandler.class) {

            // ファイル削除とプロダクトデータ削除を行う
            final ProductDto product = getProductDto();
            if (product == null) {
                // sneakyThrow always throws; the throw keyword only marks the path as ending.
                throw sneakyThrow(new TaskException("Do not exist product informations."));
            }

            // Only the first failure is kept, and every later step is still attempted.
            TaskException failure = null;

            // Read before any deletion, so the active-theme check compares against the theme id as
            // it was before deleteThemeSettings ran.
            CalendarId defaultId = GeneralPreferences.getInstance().getMainCalendarId();
            String currentThemeId = ThemePreferences.getInstance().getThemeProductId();

            // コンテンツ実体削除
            try {
                // A missing productId makes getContentFile throw, and that becomes the first
                // recorded failure.
                FileUtil.deleteRecursively(getContentFile(context));
            } catch (Throwable th) {
                failure = new TaskException("Failed to content delete.", th);
            }

            try {
                ThemePreferences.getInstance().deleteThemeSettings(product.productId);
            } catch (Throwable th) {
                if (failure == null) {
                    failure = new TaskException("Failed to delete design setting.", th);
                }
            }

            // 当該テーマが適用中であれば無効化する
            boolean reselect = false;
            try {
                // Only the active theme triggers a fallback to the main calendar state.
                if (!TextUtils.isEmpty(currentThemeId) && currentThemeId.equals(product.productId)) {
                    // テーマの再選択
                    QuatefenApplication.getInstance().applyCalendarState(defaultId);
                    reselect = true;
                }
            } catch (Throwable th) {
                if (failure == null) {
                    failure = new TaskException("Failed to reset design.", th);
                }
            }

            // アイコンとアイコン履歴の削除
            try {
                // The icon and history deletes are applied together in one batch.
                DataGateway batch = DaoManager.newBatchBuilder();
                batch.deleteModelsWhere(InternalContract.ProductIcon.class, "product_id=?", new String[]{product.productId});
                batch.deleteModelsWhere(InternalContract.IconHistory.class, "icon_type =? AND pack_id =?",
                        new String[]{SourceType.PRODUCT.value(), product.productId});
                batch.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
            } catch (Throwable th) {
                if (failure == null) {
                    failure = new TaskException("Failed to delete Icon and IconHistory.", th);
                }
            }

            // プロダクトの属性削除を行う
            try {
                // FREE products are deleted outright; any other billing type, including null, is
                // kept as cancelled with a refreshed download time.
                if (PurchaseType.FREE.equals(product.billingType)) {
                    PurchaseProductSync.deleteProduct(context, product.productId);
                } else {
                    product.cancelled = true;
                    product.updateDownloadedAt();
                    PurchaseProductSync.saveProductCache(context, product);
                }
            } catch (Throwable th) {
                if (failure == null) {
                    failure = new TaskException("Failed to delete purchase information.", th);
                }
            }

            // Broadcast whenever the theme was reset, even if another step failed.
            if (reselect) {
                // 全更新
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }

            // Throws the first failure undeclared after all steps have been tried.
            if (failure != null) {
                throw sneakyThrow(failure);
            }
        }
    }

    /** 検査例外を宣言せずに送出する */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast lets any Throwable escape without a throws clause; callers infer T as
        // RuntimeException.
        throw (T) thrown;
    }
}
