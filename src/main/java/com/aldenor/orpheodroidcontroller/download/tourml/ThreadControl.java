package com.aldenor.orpheodroidcontroller.download.tourml;

/**
 * Pause, resume and cancel gate shared between a download thread and its controllers.
 */
public class ThreadControl {

    private boolean paused;
    private boolean cancelled;

    /**
     * No notify is needed: the worker only starts waiting the next time it calls waitIfPaused.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void cancel() {
        cancelled = true;
        // Waking the waiters lets a paused thread leave waitIfPaused and see the cancel.
        notifyAll();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Blocks the calling thread while paused and not cancelled.
     */
    public synchronized void waitIfPaused() throws InterruptedException {
        // A loop, not an if, so that a spurious wakeup or a pause made again before the thread
        // runs sends it back to waiting.
        while (paused && !cancelled) {
            wait();
        }
    }
}
