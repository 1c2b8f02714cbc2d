package auth.module.StartSession;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

/**
 * The client of a token claimed by StartSession: it connects the terminal
 * to the session of the token and ends it when the token is removed or
 * the terminal asks to disconnect.
 */
public class StartSessionClient implements AuthenticationClient {

    /**
     * Built from the policy-checked type and id, so a hex mondex id "0x1F" appears here as
     * "mondex.31".
     */
    private String    globalName;
    private String    localName;	// raw type and id of the token
    private StartSession module;
    private AccessControl	access;
    private String    sessionType;
    private String    sessionOptions;

    public StartSessionClient(AccessControl access, StartSession module,
			      String rawToken, String token,
			      String sessionType, String sessionOptions) {
	this.access	    = access;
	this.module	    = module;
	this.localName	    = rawToken;
	this.globalName	    = token;
	this.sessionType    = sessionType;
	this.sessionOptions = sessionOptions;
    }

    /*-------------------------------------------------------------------*/

    public void close() {
	// close only logs; the session is disconnected from message instead.
	Log.notice("StartSessionClient.close");
    }

    /*------------------------------------------------------------------*/

    /** connects the terminal to the token's session */
    public boolean connReq(Hashtable param) {
	Log.debug("StartSessionClient connReq: " + param);
	// The module's instance name followed by " accept" is what AccessControl receives.
	return access.connect(module.getName() + " accept");
    }

    /*------------------------------------------------------------------*/

    public String getGlobalName() {
        return globalName;
    }

    /*------------------------------------------------------------------*/

    public String getLocalName() {
        return localName;
    }

    /*------------------------------------------------------------------*/

    public String getModuleName() {
        return module.getName();
    }

    /*------------------------------------------------------------------*/

    /** the session type's start command, followed by the -p option if given */
    public String getServiceInitCommand() {
	String command = access.getServiceStartCommand(sessionType);

	if (sessionOptions != null) {
	    // A start command "X" with sessionOptions "-p" gives "X -p"; without -p the start command
	    // is returned unchanged.
	    command = command + " " + sessionOptions;
	}
	return command;
    }

    /*------------------------------------------------------------------*/

    public String getSessionManagerId() {
        // The session manager id has the form host:port.
        return    access.getDefaultSessionHost()
	        + ":" + access.getDefaultSessionPort();
    }

    /*------------------------------------------------------------------*/

    /** handles a command for this client
     * (returns true if session should continue) */
    public boolean message(String command, Hashtable param) {

        Log.debug("StartSessionClient.message: " + command + " " + param);

        if (command.equals("discReq")) {
            access.disconnect("discReq");
            // Returning false ends the session; discReq disconnects whatever param holds.
            return false;
        }
        if (command.equals("infoReq")
		&& "remove".equals(param.get("event"))) {
            access.disconnect("token removed");
            return false;
        }
	return true;
    }

    /*------------------------------------------------------------------*/

    public void setLocalName(String name) {
        localName  = name;
        // globalName becomes AccessControl's mapping of the new local name rather than being
        // rebuilt as type.id.
        globalName = access.mapModuleToGlobalName(localName);
    }
}
