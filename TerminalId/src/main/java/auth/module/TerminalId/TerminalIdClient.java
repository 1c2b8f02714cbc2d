/*
 * Serves one terminal after the module claims its token: it grants or denies connection requests
 * from the terminal's "allow" property and keeps the "x_token" annotation in step with token
 * insert and remove events when "annotateTokens" is "true". Terminal properties are fetched
 * through module.getTermProp on each call, so the fallback to the "default" and "unspecified"
 * entries applies. Name and session queries are passed on to the module and the AccessControl.
 */
package auth.module.TerminalId;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

public class TerminalIdClient implements AuthenticationClient {

    /**
     * Built by the module from the instance name up to its first dot plus ".xx." and the terminal
     * id, so instance "tid.1" with terminal "t7" gives "tid.xx.t7"; setLocalName replaces it.
     */
    private String    globalName;
    private String    localName;	// "pseudo." followed by the terminal id
    private TerminalId   module;
    private AccessControl	    access;
    private String    terminalId;


    /* package */ TerminalIdClient(AccessControl access, TerminalId module,
					 String localName, String globalName,
					 String terminalId) {
	this.access     = access;
	this.module	= module;
	this.localName	= localName;
	this.terminalId	= terminalId;
	this.globalName = globalName;
    }

    /*-------------------------------------------------------------------*/

    public void close() {
	Log.notice("TerminalIdClient.close");
    }

    /*------------------------------------------------------------------*/

    /** grants or denies the connection according to the terminal's "allow" property */
    public boolean connReq(Hashtable param) {

	String reason;
	Hashtable	arg;

        reason = null;
	
	Log.debug("TerminalIdClient connReq: " + param);

	String allow = module.getTermProp(terminalId, "allow");

	// A missing "allow" counts as permission, so connect is called with "implicit grant"; a value
	// of "true" gives "explicit grant".
	if (allow == null) {
	   allow = "true";
	   reason = "implicit";
        } else {
            reason = "explicit";
	}

	// Any value other than exactly "true", such as "false" or "yes", denies: discInf is sent and
	// connect is never called.
	if (!allow.equals("true")) {
	    // have Server send a discInf
	    Log.notice("TerminalIdClient.connReq: sending discInf");
	    arg = new Hashtable(3);
	    arg.put("access", "denied");
	    arg.put("cause", "explicit denial");
	    access.send("discInf", arg);
	    return false;
	}

	Log.debug("TerminalIdClient.connReq: connecting");

	String type = (String) param.get("type");
	String id   = (String) param.get("id");
	
	// Both fields are needed to form the token, e.g. type "card" and id "42" annotate "card.42";
	// with either missing the annotation is left unchanged.
	if (type != null && id != null) {
	     String annotate = module.getTermProp(terminalId, "annotateTokens");
	     if (annotate != null && annotate.equals("true")) {
		 access.annotate("x_token", type + "." + id);
	     } else {
		 access.annotate("x_token", null);
	     }
	} else {
	     Log.debug("TerminalIdClient.connReq: INVALID TYPE/ID");
	}

	return access.connect(reason + " grant");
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

    public String getServiceInitCommand() {

	// A session type given with -s overrides every terminal's "session" property.
	if (module.getSessionType() != null) {
	    return access.getServiceStartCommand(module.getSessionType());
        }

	return access.getServiceStartCommand(
			module.getTermProp(terminalId, "session"));
    }


    /*------------------------------------------------------------------*/

    public String getSessionManagerId() {
        return    access.getDefaultSessionHost()
	        + ":" + access.getDefaultSessionPort();
    }

    /*------------------------------------------------------------------*/

    /** handles a command for this client
     * (returns true if session should continue) */
    public boolean message(String command, Hashtable param) {

        Log.debug("TerminalIdClient.message: " + command + " " + param);

	String token;
	String annotate;

	token = null;

	String type = (String) param.get("type");
	String id   = (String) param.get("id");
	
	// The token stays null when type or id is missing, so an "insert" event then clears the
	// annotation rather than setting it.
	if (type != null && id != null) {
		token = type + "." + id;
	}

        if (command.equals("infoReq")) {

	    String event = (String) param.get("event");

	    annotate = module.getTermProp(terminalId, "annotateTokens");

	    if (annotate != null && annotate.equals("true")) {
		// Only "insert" and "remove" change the annotation; other events leave it as it is.
		if (event.equals("insert")) {
                    Log.debug("TokenId.message: ADDING annotation");
		    access.annotate("x_token", token);
	        } else if (event.equals("remove")) {
                    Log.debug("TokenId.message: REMOVING annotation");
		    access.annotate("x_token", null);
	        }
	    } else {
                Log.debug("NO ANNOTATION: annotate=" + 
			    (annotate == null ? "(null)" : annotate));
	    }

        } else if (command.equals("discReq")) {
            Log.debug("TerminalIdClient.message: disconnecting");
            access.disconnect("discReq-or-terminated");
            // Returning false ends the session; every other command, known or ignored, returns
            // true.
            return false;

        } else {
            Log.debug("TerminalId: IGNORE command: " + command);
	}
	return true;
    }

    /*------------------------------------------------------------------*/

    public void setLocalName(String name) {
        localName  = name;
        // The global name is re-derived from the new local name so the two stay paired.
        globalName = access.mapModuleToGlobalName(localName);
    }
}
