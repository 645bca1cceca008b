package app.loader.listener;

import android.graphics.Bitmap;
import android.view.View;

import app.loader.failure.FailReason;

/**
 * Progress callbacks for one image load. Each call carries the URI and the view of that load, so
 * one listener can serve several loads.
 */
public interface LoadingListener{
	/**
	 * 图片开始加载回调
	 * @param imageUri 加载网址
	 * @param imageView 图片控件
	 */
	void onLoadingStarted(String imageUri , View imageView);
	/**
	 * 图片加载失败回调
	 * @param imageUri 加载网址 * @param imageView 图片控件 * @param failReason 失败原因
	 */
	void onLoadingFailed(String imageUri ,View imageView , FailReason failReason);
	/**
	 * 图片加载完成回调
	 * @param imageUri 加载网址 * @param imageView 图片控件 * @param loadedImage 结果bitmap
	 */
	void onLoadingComplete(String imageUri ,View imageView , Bitmap loadedImage);
	/**
	 * 图片加载取消回调
	 * @param imageUri 加载网址 * @param imageView 图片控件
	 */
	void onLoadingCancelled(String imageUri , View imageView);
}
