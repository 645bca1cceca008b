// Stand-in for the image loader's task poster (not rebuilt here): runs the task on the handler
// when one is given, else on the executor.
package app.imageloader.task;

import android.os.Handler;

import java.util.concurrent.Executor;

final class ImageDisplayer {

    static void post(Runnable task, Executor executor, Handler handler, ImageLoaderEngine engine) {
        if (handler != null) {
            handler.post(task);
        } else {
            executor.execute(task);
        }
    }
}
