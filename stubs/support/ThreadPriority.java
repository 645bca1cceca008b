// Stands in for Firebase's thread priorities (an internal of an outside SDK that no registry
// serves): the priority of the threads that an ExecutorProvider executor starts.
package support;

public enum ThreadPriority {
    NORMAL(Thread.NORM_PRIORITY);

    final int threadPriority;

    ThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }
}
