package auth.sdk;

/**
 * Receives the tasks and job queue entries handed to it.
 */
public interface TaskListener {

    /**
     * o is a Task or a JobQueueEntry in the shown callers, so check its type.
     */
    public void taskEvent(Object o);
}
