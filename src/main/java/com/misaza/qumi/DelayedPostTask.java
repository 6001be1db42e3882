/*
 * Waits five seconds on its own thread, then posts the activity's updateRunnable to its handler so
 * that runnable runs on the handler's thread. If the wait is interrupted, it restores the
 * interrupt flag and never posts.
 */
package com.misaza.qumi;

final class DelayedPostTask implements Runnable {
    final gameActivity activity;

    DelayedPostTask(gameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(5000);
            this.activity.handler.post(this.activity.updateRunnable);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
