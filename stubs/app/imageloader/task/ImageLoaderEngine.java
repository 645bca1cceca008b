// Stand-in for the image loader's engine (not rebuilt here): holds only the post-process step
// (UIL's BitmapProcessor) and the display executor.
package app.imageloader.task;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.concurrent.Executor;

final class ImageLoaderEngine {

    private final BitmapProcessor postProcessor;
    private final Executor displayExecutor;

    ImageLoaderEngine(BitmapProcessor postProcessor, Executor displayExecutor) {
        this.postProcessor = postProcessor;
        this.displayExecutor = displayExecutor;
    }

    BitmapProcessor getPostProcessor() {
        return this.postProcessor;
    }

    Executor getDisplayExecutor() {
        return this.displayExecutor;
    }
}
