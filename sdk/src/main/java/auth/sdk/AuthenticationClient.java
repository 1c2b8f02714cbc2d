package auth.sdk;

import java.util.Hashtable;

/**
 * The part of a module that serves one claimed token.
 */
public interface AuthenticationClient {

    public void close();

    /**
     * @return true if the terminal was connected to a session
     */
    public boolean connReq(Hashtable param);

    public String getGlobalName();

    public String getLocalName();

    public String getModuleName();

    public String getServiceInitCommand();

    public String getSessionManagerId();

    /**
     * @return false when the session is over
     */
    public boolean message(String command, Hashtable param);

    public void setLocalName(String name);
}
