/*
 * Runs the engine's post-processor on an already decoded bitmap and hands the processed result,
 * wrapped in a DisplayBitmapTask, to ImageDisplayer.post together with the engine's display
 * executor and the given handler.
 */
package app.imageloader.task;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.utils.L;

/**
 * Hands a bitmap through the post-processor, then posts it for display tagged as
 * coming from the memory cache, whatever source first produced it.
 */
final class PostProcessTask implements Runnable {

    private final ImageLoaderEngine imageLoaderEngine;
    private final Bitmap bitmap;
    private final ImageLoadingInfo loadingInfo;
    private final Handler handler;

    public PostProcessTask(ImageLoaderEngine imageLoaderEngine, Bitmap bitmap, ImageLoadingInfo loadingInfo, Handler handler) {
        this.imageLoaderEngine = imageLoaderEngine;
        this.bitmap = bitmap;
        this.loadingInfo = loadingInfo;
        this.handler = handler;
    }

    @Override
    public void run() {
        L.d("PostProcess image before displaying [%s]", this.loadingInfo.uri);
        // The processing runs on whichever thread executes this task. The returned bitmap, not the
        // original field, is the one that gets displayed.
        Bitmap processedBitmap = this.loadingInfo.engine.getPostProcessor().process(this.bitmap);
        DisplayBitmapTask displayBitmapTask = new DisplayBitmapTask(processedBitmap, this.loadingInfo, this.imageLoaderEngine, LoadedFrom.MEMORY_CACHE);
        ImageDisplayer.post(displayBitmapTask, this.loadingInfo.engine.getDisplayExecutor(), this.handler, this.imageLoaderEngine);
    }
}
