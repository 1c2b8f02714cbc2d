package auth.utauthd;

/**
 * Thrown by SmartCardWordsImpl when a smart card word cannot be
 * performed (bad word, bad operand, operand out of range).
 */
public class SmartCardWordException extends Exception {

    /**
     * @param message what went wrong
     */
    public SmartCardWordException(String message) {
        // Carries only a message; no cause is attached.
        super(message);
    }
}
