package auth.sdk;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * JobQueue runs its entries one at a time, in the order submitted, on a
 * thread of its own, handing each entry to its listener's taskEvent.
 */
public class JobQueue implements Runnable {

    /**
     * Guarded by its own monitor, because wait and notifyAll on it need that lock even though
     * Vector is synchronized.
     */
    private Vector jobs = new Vector();

    public JobQueue(String name) {
        // Field initializers run before this body, so jobs exists when run() starts; as a daemon
        // thread it does not keep the JVM alive.
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queue a job.  A sync submit waits until the job is done.
     */
    public JobQueueEntry submit(TaskListener listener, Object param,
                                Method method, Object[] args, boolean sync)
        throws InterruptedException {
        JobQueueEntry entry =
            new JobQueueEntry(listener, param, method, args, sync);
        synchronized (jobs) {
            jobs.addElement(entry);
            jobs.notifyAll();
        }
        // Only the listener sets done, while run() only notifies; the loop waits until done is
        // true, however often it is woken.
        if (sync) {
            synchronized (entry) {
                while (!entry.done) {
                    entry.wait();
                }
            }
        }
        return entry;
    }

    public void run() {
        while (true) {
            JobQueueEntry entry;
            synchronized (jobs) {
                while (jobs.isEmpty()) {
                    try {
                        jobs.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker, and jobs still queued are never run.
                        return;
                    }
                }
                entry = (JobQueueEntry) jobs.elementAt(0);
                jobs.removeElementAt(0);
            }
            try {
                entry.listener.taskEvent(entry);
            } catch (RuntimeException e) {
                Log.unexpectedError("JobQueue: " + e);
            }
            // Every job is notified, sync or not.
            synchronized (entry) {
                entry.notifyAll();
            }
        }
    }
}
