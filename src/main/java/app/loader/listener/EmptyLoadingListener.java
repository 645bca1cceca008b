/*
 * LoadingListener whose four callbacks do nothing; it can be passed where a listener is required,
 * and a subclass overrides only the callbacks it needs.
 */
package app.loader.listener;

import android.graphics.Bitmap;
import android.view.View;

import app.loader.failure.FailReason;

public class EmptyLoadingListener implements LoadingListener{
	@Override public void onLoadingFailed(String imageUri, View view , FailReason failReason) {}
	@Override public void onLoadingComplete(String imageUri, View view , Bitmap loadedImage) {}
	@Override public void onLoadingStarted(String imageUri, View view) {}
	@Override public void onLoadingCancelled(String imageUri, View view) {}

}
