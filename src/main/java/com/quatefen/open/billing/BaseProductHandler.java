/*
 * Holds one ProductDto and gives subclasses two server calls, leaving register and deleteProduct
 * abstract. downloadContent reads the source URL, etag and last download time from the DTO. It
 * skips the request while the last download is still inside the ExifConfig.zeroMillis window,
 * unless the caller asks to ignore that window. Otherwise it hands those values and a fresh temp
 * file to a Downloader. fetchProductValue looks the product up through SearchClient, and
 * getSaveIconList takes the icon list from that result; both yield null on failure.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.util.Log;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;

import api.client.SearchClient;

import app.cache.FixedValueCache;
import app.market.data.ProductDetail;
import app.download.Downloader;
import app.download.DownloaderFactory;
import app.filedownload.FetchResult;
import app.files.TokenStoreContext;
import app.util.BuildConfigReader;
import app.util.ExifConfig;

import http.HttpTransportFactory;

import json.JsonConverter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * プロダクトを操作する
 */
public abstract class BaseProductHandler extends CacheFileTask {

    /** プロダクト */
    private final ProductDto product;

    /**
     * インスタンスを生成する。
     * @param product プロダクト
     */
    public BaseProductHandler(ProductDto product) {
        // Set once; getProductDto hands out this same instance, so changes a subclass makes to it
        // are what the download reads next.
        this.product = product;
    }

    /**
     * ファイルの更新チェックとダウンロード処理を行う。
     *  <p>本関数を使用する場合 productSave/contentUrl/downloadedAt 属性を使用する</p>
     * @param context コンテキスト
     * @param cancelDeletedAt 有効期限などによるキャッシュの有効利用を行わないかどうか
     * @return ダウンロードされたファイル情報。更新対象外の場合はnullが返る
     * @throws IOException 入出力エラー
     */
    protected FetchResult downloadContent(Context context, boolean cancelDeletedAt) throws IOException {
        // Read through getProductDto rather than the field, so the download uses the same DTO
        // instance a subclass updates.
        final ProductDto dto = getProductDto();
        // productSave is used as the request URL and contentUrl as the etag passed to the cache
        // below.
        final String requestUrl = dto.productSave;
        final String etag = dto.contentUrl;
        final Long lastUpdated = dto.downloadedAt;

        // With cancelDeletedAt true the freshness check is skipped and a request is always made.
        if (!cancelDeletedAt) {
            final long current = System.currentTimeMillis();
            // All three must hold: a stored time, one in the past, and an age below the window.
            // For example lastUpdated=1000 and current=1500 give an age of 500, which skips the
            // download only if 500 is below ExifConfig.zeroMillis. A null or future timestamp
            // always downloads.
            if (lastUpdated != null && lastUpdated < current && current - lastUpdated < ExifConfig.zeroMillis) {
                // キャッシュの有効期限内の場合はダウンロードしない
                if (BuildConfigReader.debug) {
                    Log.v(this.getClass().getSimpleName(),
                            String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", lastUpdated, current, requestUrl));
                }
                // null means "nothing to update", and the execute methods return early on it.
                return null;
            }
        }

        // A new downloader with its own credential store is built per call and shut down in the
        // finally block.
        final Downloader downloader = DownloaderFactory.createForUrlWithoutInterceptor(
                context,
                new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter()),
                requestUrl
        );
        try {
            // The temp file lives in the app cache directory; on success it travels out in the
            // FetchResult and the caller must delete it.
            final File tmpFile = File.createTempFile("product_contents_download_", null, context.getCacheDir());
            try {
                // FixedValueCache supplies the etag, the last download time and the target file;
                // callers then read the result's updated flag to decide whether new content
                // arrived.
                return downloader.loadWithRefresh(
                        context,
                        requestUrl,
                        new FixedValueCache(etag, lastUpdated, tmpFile));
            } catch (IOException e) {
                // The result is lost on an IOException, so the temp file is removed here before
                // rethrowing.
                tmpFile.delete();
                throw e;
            }
        } finally {
            // Runs whether loading succeeded or failed, and also when temp file creation threw.
            downloader.shutdown();
        }
    }

    /**
     * プロダクトの属性取得を行う。
     * @param context コンテキスト
     * @return プロダクト属性取得
     */
    public ProductValue fetchProductValue(Context context) {
        // The DTO's productId is the lookup key for the search API.
        final String taskId = product.productId;
        SearchClient client = null;
        try {
            final CooperationCredentialStore credential = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
            client = new SearchClient(new TokenStoreContext(context, credential));
            // A null detail, or an IOException, both lead to a null return, so callers must handle
            // null.
            final ProductDetail detail = client.getProduct(taskId, false);
            final ProductValue meta = (null==detail ? null : detail.productDetail);
            return meta;
        } catch (IOException e) {
            // Logged only in debug builds; the IOException is swallowed and null is returned.
            if (BuildConfigReader.debug) Log.e(this.getClass().getSimpleName(), String.format("Failed to get content metadata. [%s]", taskId), e);
            return null;
        } finally {
            // client is still null if the constructors threw; release errors are ignored so they
            // cannot replace the return value.
            try{ if (null!=client) client.releaseResources(); }catch(IOException e){ /** NOP */ }
        }
    }

    /**
     * アイコン配列を返す。
     * @param context コンテキスト
     * @return アイコン配列
     */
    public List<String> getSaveIconList(Context context) {
        // Makes a full metadata request on every call; the result is null when the lookup failed
        // or returned nothing.
        ProductValue dto = fetchProductValue(context);
        return (null==dto ? null : dto.productSaveIcon);
    }

    /**
     * 実際にプロダクトの登録処理を行う。
     * @param context コンテキスト
     * @throws TaskException タスクエラー
     * @throws IOException 入出力エラー
     */
    protected abstract void register(Context context) throws TaskException, IOException;

    /**
     * プロダクトの削除処理を行う。
     * @param context コンテキスト
     */
    protected abstract void deleteProduct(Context context);

    /**
     * 保持しているプロダクト取得を返す。
     * @return プロダクトDTO
     */
    public ProductDto getProductDto() {
        // Returns the shared instance, not a copy.
        return product;
    }
}
