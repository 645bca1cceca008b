/*
 * Resubmits a DrawTask's request after an incomplete draw: if context and drawer are still
 * reachable, the old pending entry is dropped and submitDraw queues the same item again.
 */
package agenda.refill;

import android.content.Context;

class RetryTask implements Runnable {
    final DrawTask drawTask;

    RetryTask(DrawTask drawTask) {
        this.drawTask = drawTask;
    }

    @Override
    public void run() {
        Context context = drawTask.contextRef.get();
        if (context == null) {
            return;
        }

        MonthlyDrawer parent = drawTask.drawerRef.get();
        if (parent == null) {
            return;
        }

        parent.cancelPending(drawTask.item);
        parent.submitDraw(context, drawTask.index, drawTask.position, drawTask.item, drawTask.listener);
    }
}
