/*
 * Maps the offer and remove operations onto BaseQueue's enqueue and dequeue.
 */
package app.queue;

public class FifoQueue<C> extends BaseQueue<C> {

    @Override
    public boolean offer(C value) {
        return super.enqueue(value);
    }

    @Override
    public C remove() {
        return super.dequeue();
    }
}
