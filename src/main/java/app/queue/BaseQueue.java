package app.queue;

import java.util.LinkedList;

/**
 * Holds the queued values in arrival order. Subclasses decide through offer and remove which end
 * values go in and come out.
 */
public abstract class BaseQueue<C> {

    private final LinkedList<C> values = new LinkedList<C>();

    public abstract boolean offer(C value);

    public abstract C remove();

    /**
     * Adds the value after the newest one.
     */
    protected boolean enqueue(C value) {
        return values.add(value);
    }

    /**
     * Takes out the oldest value, or null when the queue is empty.
     */
    protected C dequeue() {
        return values.poll();
    }
}
