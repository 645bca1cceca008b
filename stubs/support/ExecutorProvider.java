// Stands in for Firebase's executor factory (an internal of an outside SDK that no registry
// serves): hands out executors that run their tasks one at a time on a thread of the given priority.
package support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorProvider {
    private static final ExecutorProvider INSTANCE = new ExecutorProvider();

    private ExecutorProvider() {
    }

    public static ExecutorProvider getInstance() {
        return INSTANCE;
    }

    public ExecutorService newExecutor(ThreadPriority priority) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable);
            thread.setPriority(priority.threadPriority);
            return thread;
        });
        // The thread ends once it has been idle for a minute, so an unused executor holds none.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
