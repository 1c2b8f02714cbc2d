package auth.utauthd;

/**
 * Thrown by SmartCardID when the ID of a smart card cannot be
 * obtained (bad ATR, failing word program, unexpected or late answer
 * of the terminal).
 */
public class SmartCardIDException extends Exception {

    /**
     * @param message what went wrong
     */
    public SmartCardIDException(String message) {
        // Carries only a message; no cause is attached.
        super(message);
    }
}
