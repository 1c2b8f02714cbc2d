package auth.utauthd;

/**
 * A lock that the thread holding it may take again; it is free again
 * when each lock is matched by an unlock.
 */
public class Mutex {

    /**
     * How long lock waits before it reports a deadlock
     */
    private static final long DEADLOCK_TIME = 10 * 60 * 1000L;

    private Thread owner = null;
    private int count = 0;

    public synchronized void lock() throws DeadlockException {
        Thread me = Thread.currentThread();
        // The deadline is fixed once, so notifies and spurious wakeups never stretch the total
        // wait past 10 minutes (600000 ms).
        long end = System.currentTimeMillis() + DEADLOCK_TIME;
        while (owner != null && owner != me) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new DeadlockException("Mutex.lock: " + me.getName()
                    + " waited too long for " + owner.getName());
            }
            try {
                // wait releases this monitor, so the holder can still call unlock.
                wait(left);
            } catch (InterruptedException e) {
                // An interrupt is reported as a deadlock, and the interrupt status is already
                // cleared when wait throws.
                throw new DeadlockException("Mutex.lock: interrupted");
            }
        }
        owner = me;
        count++;
    }

    public synchronized void unlock() {
        if (owner != Thread.currentThread()) {
            // An unlock from a thread that does not hold the lock is ignored without any error.
            return;
        }
        // The lock is freed only when every nested lock has been matched. All waiters wake, and
        // one of them takes it.
        if (--count == 0) {
            owner = null;
            notifyAll();
        }
    }

    /**
     * @return true if the calling thread holds the lock
     */
    public synchronized boolean assert_() {
        return owner == Thread.currentThread();
    }
}
