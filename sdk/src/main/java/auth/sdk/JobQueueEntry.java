package auth.sdk;

import java.lang.reflect.Method;

/**
 * One job of a JobQueue: the listener invokes method on param with args
 * and records result or exception, then sets done.
 */
public class JobQueueEntry {

    public TaskListener listener;
    public Object param;
    public Method method;
    public Object[] args;
    public Object result;
    public Exception exception;
    public boolean sync;
    /**
     * Set by the listener, not by JobQueue; a sync submit waits until it is true.
     */
    public boolean done;

    /**
     * Only code in auth.sdk can create entries, and JobQueue.submit does.
     */
    JobQueueEntry(TaskListener listener, Object param, Method method,
                  Object[] args, boolean sync) {
        this.listener = listener;
        this.param = param;
        this.method = method;
        this.args = args;
        this.sync = sync;
        this.done = false;
    }
}
