package auth.sdk;

import java.util.Hashtable;

/**
 * An authentication module.  The daemon offers each token event to its
 * modules in turn; the first one that returns a client claims it.
 */
public interface Authentication {

    public String getName();

    public String getVersion();

    /**
     * @param attrib the attributes of the token event
     * @param access what the module may ask of the daemon
     * @return a client if this module claims the token, else null
     */
    public AuthenticationClient isMyTokenType(Hashtable attrib,
                                              AccessControl access);
}
