package auth.sdk;

/**
 * A piece of work for a listener; run() hands the task to the listener.
 */
public class Task implements Runnable {

    public TaskListener listener;
    public Object param;
    public boolean sync;

    public Task(TaskListener listener, Object param, boolean sync) {
        this.listener = listener;
        this.param = param;
        this.sync = sync;
    }

    /**
     * The listener receives this Task itself, while a JobQueue hands the same method a
     * JobQueueEntry.
     */
    public void run() {
        listener.taskEvent(this);
    }
}
