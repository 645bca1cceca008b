// Stand-in for the image loader's display task (not rebuilt here): hands the bitmap to the
// target that the loading info holds.
package app.imageloader.task;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

final class DisplayBitmapTask implements Runnable {

    private final Bitmap bitmap;
    private final ImageLoadingInfo loadingInfo;

    DisplayBitmapTask(Bitmap bitmap, ImageLoadingInfo loadingInfo, ImageLoaderEngine engine, LoadedFrom loadedFrom) {
        this.bitmap = bitmap;
        this.loadingInfo = loadingInfo;
    }

    @Override
    public void run() {
        this.loadingInfo.imageAware.setImageBitmap(this.bitmap);
    }
}
