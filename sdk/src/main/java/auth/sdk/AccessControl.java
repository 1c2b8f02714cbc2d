package auth.sdk;

import java.util.Hashtable;

/**
 * What an authentication module may ask of the daemon for one terminal.
 */
public interface AccessControl {

    /**
     * Send a message to the terminal.
     */
    public void send(String command, Hashtable args);

    /**
     * Set (or, with a null value, remove) an annotation of the terminal.
     */
    public void annotate(String key, String value);

    /**
     * Connect the terminal to the session of its token.
     * @return true if connected
     */
    public boolean connect(String reason);

    /**
     * End the terminal's connection to its session.
     */
    public void disconnect(String reason);

    public String getServiceStartCommand(String sessionType);

    public String getDefaultSessionHost();

    public int getDefaultSessionPort();

    public String mapModuleToGlobalName(String localName);
}
