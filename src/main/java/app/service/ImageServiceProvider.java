package app.service;

import com.quatefen.open.service.IImageService;

/**
 * 画像サービス提供者。
 */
public interface ImageServiceProvider {

    /**
     * 画像サービスを提供する。
     * @return 画像サービス
     */
    IImageService getImageService();

}
