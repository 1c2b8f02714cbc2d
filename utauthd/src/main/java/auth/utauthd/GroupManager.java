package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

/** 
 * Native interface to the group manager
 */
public class GroupManager extends Thread {
    private static final String SCCS_ID = "@(#)GroupManager.java\t1.24 02/11/23 SMI";

    static {
        System.loadLibrary("utgrpmgr");
    }

    /**
     * claimToken() is called to notify the group manager that
     * a token has been assigned to this utauthd.
     */
    public static native  
    boolean claimToken(String token);

    /**
     * disclaimToken() is called to notify the group manager that
     * this utauthd no longer has a token.
     */
    public static native  
    boolean disclaimToken(String token);

    /**
     * findPrimary() is called to retrieve location of the primary
     * server.
     */
    public static native
    String findPrimary(String ipaddr, String port);

    private static native String groupHostLine(int host);

    private static native String groupIntfLine(int host, int intf);

    private static native String groupLoadLine(int host);

    private static native String groupManager();

    private static native int groupNumHosts();

    private static native int groupNumIfs(int host);

    /**
     * Initialize Group Manager 
     */
    public static void init() {

	GroupManager manager = new GroupManager();
	// The group manager runs on its own named thread so that the blocking native groupManager call
	// does not hold up the caller.
	Thread thread =  new Thread(manager, "GroupManager");
	thread.start();

    }

    /**
     * listSessionsByToken() is called to retrieve a list of
     * terminals that are connected by this utauthd.
     */
    public static String listSessionsByToken(String token) {
	return sessionList(token, token, "");
    }

    private String status;

    /**
     * runs the group manager and prints its final status
     */
    public void run() {
	status = groupManager();
	System.out.println(status);
    }

    private static native String sessionList(String token, 
			String insert,
			String ipaddr);

    /*
     * status () - write group status to the stream
     *
     * @param  stream
     */ 
    public static void status(OutputStream stream) 
					throws java.io.IOException {
	int lines, intfs, i, j;
	OutputStreamWriter out = null;

	try {
	    // If the 8859_1 encoding is not supported, a config error is logged and nothing is written
	    // to the stream.
	    out = new OutputStreamWriter(stream, "8859_1");
	} catch (UnsupportedEncodingException e) {
	    Log.configError("during status: " + e);
	    return;
	}

	if (Configuration.enableGroupManager == true) {
	    lines = groupNumHosts();
	    out.write("numhosts " + lines + "\n");
	    // For each host, the output is its host line, then one line per interface, then its load
	    // line. "endhosts" is written after the last host.
	    for (i = 0; i < lines; i++) {
		out.write(groupHostLine(i));
		intfs = groupNumIfs(i);
		for (j = 0; j < intfs; j++) {
		    out.write(groupIntfLine(i, j));
		}
		out.write(groupLoadLine(i));
	    }
	    out.write("endhosts\n");
	} else {
	    out.write("disabled\n");
	}
	out.flush();
    }

    /*
     * tokenStatus () - write the session list for token to the stream
     *
     * @param  stream
     */ 
    public static void tokenStatus(OutputStream stream, 
				String token,
				String sessionId) 
					throws java.io.IOException {
	OutputStreamWriter out = null;
	String ipaddr = "";
	SessionId sid = null;

	// A malformed session id is only logged. The method goes on without a sid and relies on the
	// passed token.
	try {
	    sid = new SessionId(sessionId);
	} catch (Exception e) {
	    Log.unexpectedError(
		((e instanceof NoSuchElementException)
			? "Callback: malformed command"
			: "Callback: malformed session id"));
	    sid = null;
	}

	Log.notice("tokenStatus " + token);
	try {
	    out = new OutputStreamWriter(stream, "8859_1");
	} catch (UnsupportedEncodingException e) {
	    Log.configError("during status: " + e);
	    return;
	}

	String insert = token;
	AuthRecord ar;
	if (sid != null && ((ar = AuthRecord.getBySid(sid)) != null)) {
	    /**
	     * this routine also gets the ip address
	     */
	    Terminal terminal = ar.getTerminal();
	    if (terminal != null) {
		// The terminal lock is held while the IP address, token name and insert token are read, so
		// all three come from the same state of the auth record.
		terminal.lock();
		try {
		    ipaddr = ar.getIPAddress();
		    if (token == null) {
			token = ar.tokenName;
		    }
		    insert = ar.insertToken;
		} finally {
		    terminal.unlock();
		}
	    }
	}
	// With no token passed and none found through the session id, there is nothing to list.
	if (token == null) {
	    out.write("no token for sid\n");
	    out.flush();
	    return;
	}

	if (Configuration.enableGroupManager == true) {
	    out.write(sessionList(token, insert, ipaddr));
	} else {
	    out.write("disabled\n");
	}
	out.flush();
    }

    /*
     * whichServer() is called to determine which server
     * 	this user should be connected to.
     *
     */
    public static native String
    whichServer(String token, String insrt, String ipaddr, String aipa);
}
