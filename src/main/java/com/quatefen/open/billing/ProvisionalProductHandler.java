/*
 * Registers, refreshes and removes one provisional product described by a ProvisionalProductDto.
 * register fetches server metadata through ContentDownloader and fills the provider text, display
 * name and content type from it. It then calls execute, which downloads the content, passes it to
 * downloadTo and, for ICONSET products, attaches the icon URLs listed in items.json. It finishes
 * by saving the DTO through ProvisionalProductRepository. deleteProduct runs each removal step
 * even when an earlier one fails: files, theme settings, the active theme, icon rows and the
 * purchase record. It rethrows only the first failure. register and deleteProduct both lock on
 * this class, so they never run at the same time in one process.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;

import app.calendar.query.ProvisionalProductRepository;
import app.dao.DataGateway;
import app.dao.provider.DaoManager;
import app.filedownload.FetchResult;
import app.filedownload.FileUtil;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.StringUtils;

import api.client.ContentDownloader;

import agreement.ProductResourceFiles;

import types.SourceType;

import types2.ProductType;
import types2.PurchaseType;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * プロダクトを操作する
 */
public class ProvisionalProductHandler extends CacheFileTask {

    /** プロダクト */
    private final ProvisionalProductDto product;

    /**
     * インスタンスを生成する。
     * @param product プロダクト
     */
    public ProvisionalProductHandler(ProvisionalProductDto product) {
        // Set once; getProvisionalDto returns this same instance, which register and execute
        // modify before saving.
        this.product = product;
    }

    /**
     * Fails with TaskException when the DTO or its productId is missing; otherwise the location
     * comes from ProductResourceFiles keyed by the stored productId.
     */
    @Override
    protected File getContentFile(Context context) throws TaskException {
        // プロダクト情報を確認
        final ProvisionalProductDto product = getProvisionalDto();
        if (product == null) {
            throw new TaskException("Do not exist product informations.");
        }
        if (TextUtils.isEmpty(product.productId)) {
            throw new TaskException("Missing product id.");
        }
        return new ProductResourceFiles(context, product.productId).getFile();
    }

    /**
     * cancelDeletedAt is forwarded to downloadContent, which ignores it, so every call makes a
     * request.
     */
    @Override
    public void execute(Context context, boolean cancelDeletedAt) throws TaskException, IOException {
        // 対象のファイル更新日付と最終更新日付を比較しダウンロードする
        final ProvisionalProductDto product = getProvisionalDto();
        if (product == null) {
            throw new TaskException("Do not exist product informations.");
        }

        // Unlike the base class version, no freshness window is checked here; null comes only if
        // the downloader returns it.
        FetchResult download = downloadContent(context, cancelDeletedAt);
        // A null result leaves nothing to process, and the repository is not touched.
        if (download == null) {
            // ダウンロード対象なし
            if (download != null && download.tempFile != null && download.tempFile.exists()) {download.tempFile.delete();}
            return;
        }
        // The finally block deletes the temp file on every path below, including thrown
        // exceptions.
        try {
            // Content unchanged: only the download time is refreshed and saved, and the existing
            // files stay as they are.
            if (!download.updated) {
                // キャッシュをそのまま使う
                product.updateDownloadedAt();
                ProvisionalProductRepository.updateCacheFromDto(context, product);
                return;
            }
            // An update reported without a temp file is treated as an error before any state
            // changes.
            if (download.tempFile == null || !download.tempFile.exists()) {
                throw new TaskException("Do not exist content files.");
            }

            // ダウンロードしたファイルとダウンロード日付を設定
            product.setContentFile(download.tempFile, download.etag, System.currentTimeMillis());

            // ファイル更新
            if (download.updated) {
                // The ICONSET branch below reads items.json from getContentFile's directory, so it
                // depends on this step having put the content there.
                downloadTo(context, download.tempFile);

                // アイコン設定セットの場合アイコン設定も行う
                if (ProductType.THEME.equals(product.contentType)) {
                    // テーマ設定セット

                } else if (ProductType.ICONSET.equals(product.contentType)) {
                    // アイコン設定セット
                    List<String> iconList = new ArrayList<>();
                    // A missing or unreadable file gives a null root, which falls through to the
                    // empty-list check.
                    JsonNode root = FileUtil.readObject(new File(getContentFile(context), "items.json"), JsonNode.class);
                    if (root != null) {
                        // A missing or non-array iconUrls leaves the list empty, which is rejected
                        // below.
                        JsonNode node = root.get("iconUrls");
                        if (node != null) {
                            if (node.isArray()) {
                                Iterator<JsonNode> elements = node.iterator();
                                while (elements != null && elements.hasNext()) {
                                    JsonNode element = elements.next();
                                    // Null entries and empty strings are skipped; for example
                                    // ["a", null, ""] yields ["a"].
                                    if (element == null || element.isNull()) {
                                        continue;
                                    }
                                    String url = element.asText();
                                    if (!TextUtils.isEmpty(url)) {
                                        // 追加
                                        iconList.add(url);
                                    }
                                }
                            }
                        }
                    }
                    // The DTO is not saved when this throws, so the stored record keeps its
                    // previous state.
                    if (iconList.isEmpty()) {
                        throw new TaskException("Download file is invalid icon content.");
                    }

                    // Attaches the URLs under the stored productId before the DTO is saved at the
                    // end.
                    ProvisionalProductRepository.attachProvisionalItems(context, product.productId, iconList);

                } else {
                    // Any other type, including null, fails after downloadTo has already run; the
                    // DTO is not saved.
                    throw new TaskException("Download file is unknown content.");
                }
            }

            // Reached only after a successful update; this persists the new file info and etag set
            // above.
            ProvisionalProductRepository.updateCacheFromDto(context, product);
        } finally {
            // Runs also after the early return on unchanged content.
            if (download.tempFile != null && download.tempFile.exists()) {download.tempFile.delete();}
        }
    }

    /**
     * コンテンツのダウンロード処理を行う。
     * @param context コンテキスト
     * @param cancelDeletedAt 使用しない
     * @return ダウンロードされたファイル情報
     * @throws IOException 入出力エラー
     */
    protected FetchResult downloadContent(Context context, boolean cancelDeletedAt) throws IOException {
        // The stored id is converted with fromProvisionalProductId before it is sent to the
        // server.
        final String productId = ProvisionalProductRepository.fromProvisionalProductId(product.productId);
        ContentDownloader downloader = null;
        try {
            // A new downloader per call, released in the finally block.
            downloader = new ContentDownloader(context);
            // On success the temp file belongs to the returned FetchResult, and execute deletes
            // it.
            final File tmpFile = File.createTempFile("provisional_product_contents_download_", null, context.getCacheDir());
            try {
                // The current theme variant and font size are sent with the request, so the
                // content fetched depends on the active theme state.
                return downloader.downloadPresentContent(productId, ThemeManager.getInstance().getVariant(), ThemeManager.getInstance().getFontSize(), tmpFile);
            } catch (IOException e) {
                // Removes the temp file only on IOException before rethrowing.
                tmpFile.delete();
                throw e;
            }
        } finally {
            // Release errors are ignored so they cannot mask the result or the original exception.
            try{ if (null!=downloader) downloader.releaseResources(); }catch(IOException e){ /** NOP */ }
        }
    }

    /**
     * メタデータを取得する。
     * @param context コンテキスト
     * @return メタデータ
     */
    public JsonNode fetchMetadata(Context context) {
        // Same id conversion as downloadContent.
        final String productId = ProvisionalProductRepository.fromProvisionalProductId(product.productId);
        ContentDownloader downloader = null;
        try {
            downloader = new ContentDownloader(context);
            // Uses the same theme variant and font size as the content download.
            JsonNode metadata = downloader.getMetadata(productId, ThemeManager.getInstance().getVariant(), ThemeManager.getInstance().getFontSize());
            return metadata;
        } catch (IOException e) {
            if (BuildConfigReader.debug) Log.e(this.getClass().getSimpleName(), String.format("Failed to get content metadata. [%s]", productId), e);
            return null;
        } finally {
            try{ if (null!=downloader) downloader.releaseResources(); }catch(IOException e){ /** NOP */ }
        }
    }

    /**
     * The class-level lock is shared with deleteProduct.
     */
    protected void register(Context context) throws TaskException, IOException {
        synchronized (ProvisionalProductHandler.class) {
            final ProvisionalProductDto product = getProvisionalDto();
            if (product == null) {
                throw new TaskException("Do not exist product informations.");
            }

            // メタデータ取得
            JsonNode metadata = fetchMetadata(context);
            // The whole metadata object is kept as a JSON string in providerName.
            product.providerName = StringUtils.toJsonString(metadata);
            if (product.display == null) {
                product.display = new ProvisionalProductDto.Display();
            }
            // Language-specific key first: a default locale language of "ja" reads "name-ja", and
            // an empty result falls back to "name".
            product.display.providerName = StringUtils.getString(metadata, "name-" + Locale.getDefault().getLanguage());
            if (TextUtils.isEmpty(product.display.providerName)) {
                product.display.providerName = StringUtils.getString(metadata, "name");
            }
            // Sets the type that execute branches on, so it must run before execute.
            product.contentType = ProductType.valueOfSelf(StringUtils.getString(metadata, "contentType"));

            // ファイルを取得
            boolean cancelDeletedAt = true;
            isAvailable(context);
            // true is passed, though this handler's downloadContent does not use it.
            execute(context, cancelDeletedAt);

            // プロダクトの属性の保存を行う
            Long result = ProvisionalProductRepository.saveProvisionalPurchaseProduct(context, product);
            // A null id from the save means the product was not stored.
            if (result == null) {
                throw new TaskException("Failed to register product.");
            }
        }
    }

    /**
     * Declared without checked exceptions, so failures leave through sneakyThrow.
     */
    protected void deleteProduct(Context context) {
        synchronized (ProvisionalProductHandler.class) {

            // ファイル削除とプロダクトデータ削除を行う
            final ProvisionalProductDto product = getProvisionalDto();
            if (product == null) {
                // sneakyThrow always throws; the throw keyword only tells the compiler that this
                // path ends.
                throw sneakyThrow(new TaskException("Do not exist product informations."));
            }

            // Keeps only the first failure; later steps still run and their errors are dropped if
            // one is already recorded.
            TaskException failure = null;

            // Both values are read before any deletion step, so the active-theme check uses them
            // as they were before deleteThemeSettings ran.
            CalendarId defaultId = GeneralPreferences.getInstance().getMainCalendarId();
            String currentThemeId = ThemePreferences.getInstance().getThemeProductId();

            // コンテンツ実体削除
            try {
                // getContentFile can itself throw when productId is empty; the Throwable catch
                // records that as the first failure.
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
                // Only when this product is the active theme is the main calendar state applied
                // again.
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
                // Both deletes go into one batch applied in a single applyBatch call.
                DataGateway batch = DaoManager.newBatchBuilder();
                batch.deleteModelsWhere(InternalContract.ProductIcon.class, "product_id=?", new String[]{product.productId});
                // History rows match on the PRODUCT source type together with this productId as
                // pack_id.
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
                // FREE products lose their stored row; any other billing type, including null,
                // keeps the row marked cancelled with a refreshed download time.
                if (PurchaseType.FREE.equals(product.billingType)) {
                    ProvisionalProductRepository.deleteProvisionalPurchaseProduct(context, product.productId);
                } else {
                    product.cancelled = true;
                    product.updateDownloadedAt();
                    ProvisionalProductRepository.updateCacheFromDto(context, product);
                }
            } catch (Throwable th) {
                if (failure == null) {
                    failure = new TaskException("Failed to delete purchase information.", th);
                }
            }

            // The refresh broadcast is sent whenever the theme was reset, even if another step
            // failed.
            if (reselect) {
                // 全更新
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }

            // The first recorded failure is thrown after all steps have been attempted.
            if (failure != null) {
                throw sneakyThrow(failure);
            }
        }
    }

    /**
     * プロダクト取得を返す。
     * @return ProvisionalProductDto
     */
    public ProvisionalProductDto getProvisionalDto() {
        // Returns the shared instance, not a copy.
        return product;
    }

    /** 検査例外を宣言せずに送出する */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so any Throwable passes through; T is inferred
        // as RuntimeException at the call sites.
        throw (T) thrown;
    }
}
