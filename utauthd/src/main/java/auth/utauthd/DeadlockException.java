package auth.utauthd;

/**
 * Thrown by Mutex.lock when the lock could not be had in time.
 */
public class DeadlockException extends Exception {

    /**
     * The message names the waiting thread and the holder, or the interruption.
     */
    public DeadlockException(String message) {
        super(message);
    }
}
