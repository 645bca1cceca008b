// Stand-in for the image loader's engine (not rebuilt here): holds only the post-process step
// (UIL's BitmapProcessor, which its callers reach as the memory cache) and the display executor.
package app.imageloader.task;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.concurrent.Executor;

final class ImageLoaderEngine {

    private final BitmapProcessor memoryCache;
    private final Executor displayExecutor;

    ImageLoaderEngine(BitmapProcessor memoryCache, Executor displayExecutor) {
        this.memoryCache = memoryCache;
        this.displayExecutor = displayExecutor;
    }

    BitmapProcessor getMemoryCache() {
        return this.memoryCache;
    }

    Executor getDisplayExecutor() {
        return this.displayExecutor;
    }
}
