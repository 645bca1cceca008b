package app.service;

import com.quatefen.open.service.IStorageService;

/**
 * ストレージサービス提供者。
 */
public interface StorageServiceProvider {

    /**
     * ストレージサービスを提供する。
     * @return ストレージサービス
     */
    IStorageService getStorageService();

}
