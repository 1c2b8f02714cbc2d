package auth.utauthd;

/**
 * A session id as the session daemon hands it out: "<number>:<secret>",
 * a decimal session number and a secret of hex digits.  Whoever knows
 * the whole id may control the session; messages and logs show only
 * the number (partialId).
 */
public class SessionId {

    private String id;
    private String number;

    /**
     * @throws IllegalArgumentException for a malformed id
     */
    public SessionId(String id) {
        int colon = (id == null) ? -1 : id.indexOf(':');
        // This rejects null, no colon, an empty number (colon at 0) and an empty secret (trailing
        // colon). For example, "12:ab3f" passes with number "12".
        if (colon < 1 || colon == id.length() - 1) {
            throw new IllegalArgumentException("malformed session id");
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // A second colon fails because ':' is not a hex digit. isDigit and digit also accept
            // non-ASCII Unicode digits.
            boolean ok = (i < colon) ? Character.isDigit(c)
                       : (i == colon || Character.digit(c, 16) >= 0);
            if (!ok) {
                throw new IllegalArgumentException("malformed session id");
            }
        }
        this.id = id;
        this.number = id.substring(0, colon);
    }

    public String getId() {
        return id;
    }

    /**
     * @return the id without its secret part
     */
    public String partialId() {
        return number;
    }

    public boolean equals(Object o) {
        // Equality uses the whole id, so the same number with a different secret is a different
        // session.
        return (o instanceof SessionId) && id.equals(((SessionId) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        // Only the number is printed, so logs never show the secret.
        return partialId();
    }
}
