package auth.module.StartSession;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.ParseOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The StartSession authorization module waits for a token to be inserted and, when the
 * token type is accepted by the configured policy, hands the session name and options to
 * a StartSessionClient.  This authentication/authorization module waits for a json object
 * like the following...
 * 
 * <PRE>
 * { "event": "insert", "type": "ibutton", "id": "00AA0011" }
 * </PRE>
 * 
 * <H3>Comments on configuration file entries:</H3>
 * 
 * <UL>
 * <LI>If no token types are accepted with -a, accept is assumed as the default policy;
 * otherwise reject is the default.
 * </UL>
 * 
 */

public class StartSession implements Authentication
{
    /**
     * This instanceName is the name given to this StartSession instance
     * from the agentOptions. All output from this StartSession will
     * include this instance name in the message.
     */
    protected String instanceName;

    // Create a hashtable for the token type/action pairs.
    protected Hashtable policy = new Hashtable();

    // Holds the session name
    protected String sessionType = null;

    // Holds the session options
    protected String sessionOptions = null;

    // Version string of this module
    protected static String version = new String("@(#) StartSession.java 1.5@(#)");

    private static String name = new String("StartSession");

    /**
     * Use the raw token type to look up the action
     */
    protected final String RAW_TOKEN = "raw";

    /**
     * Use the current token type to look up the action
     */
    protected final String CURRENT_TOKEN = "current";

    /**
     * This is the perminant variable to save which token to use on insert
     */
    protected String whichInsertToken = CURRENT_TOKEN;

    /**
     * This is the perminant variable to save which token to use on redirect
     */
    protected String whichRedirectToken = CURRENT_TOKEN;
    /**
     * Set from -o: the token type that StartxlationSession gives a token it accepts.
     */
    protected String tokenType = null;
    /**
     * Set from -c: a property whose presence makes StartxlationSession reject the token.
     */
    protected String property = null;
    
    /**
     * Default constructor; not meant to be used, it only logs an error.
     */
    public StartSession()
    {
	// instanceName gets a placeholder so getName still returns a value after this error.
	instanceName = "--BOGUS--";
	Log.unexpectedError("AuthmoduleOK BOGUS constructor called");
     }

    /**
     * The constructor for the StartSession class.
     * 
     * @param iname
     *                   is the instance name from agentOptions
     * @param arg
     *                   is the argument from agentOptions
     */
    public StartSession(String iname, String arg)
    {
	instanceName = iname;
	boolean specifiedAccept = false;
	// A trailing colon marks an option that takes a value; -p is the only flag without one, and
	// -c, -o, -t and -T are accepted here although the usage line does not list them.
	ParseOptions flags = new ParseOptions(arg, "a:r:s:pt:T:o:c:");
	Character next;
	Enumeration e;

	for (e = flags.keys(); e.hasMoreElements(); )
	{
	    next = (Character) e.nextElement();
	    Object value = flags.getValue(next);
	    switch (next.charValue())
	    {
	    case 'a':
	    {
		// Only -a flips the fallback; -r never sets this flag, so a reject-only configuration
		// still accepts unlisted types.
		specifiedAccept = true;
		StringTokenizer t = new StringTokenizer((String) value, ",");
		while (t.hasMoreTokens())
		{
		    String tokenType = t.nextToken();
		    // A type named in both -a and -r keeps whichever option the ParseOptions enumeration
		    // yields last, since put replaces the earlier action.
		    policy.put(tokenType, "accept");
		    Log.debug(instanceName + " policy " + tokenType + "=accept");
		}
		break;
	    }
	    case 'r':
	    {
		StringTokenizer t = new StringTokenizer((String) value, ",");
		while (t.hasMoreTokens())
		{
		    String tokenType = t.nextToken();
		    policy.put(tokenType, "reject");
		}
		break;
	    }
	    case 's':
	    {
		sessionType = (String) value;
		break;
	    }
	    case 'p':
	    {
		sessionOptions = "-p";
		break;
	    }
	    case 'T':
		/* Which redirect token type to use, raw or current */
		whichRedirectToken = (String) value;
		break;
	    case 't':
		/* Which insert token type to use, raw or current */
		whichInsertToken = (String) value;
		break;
	    case 'o':
		tokenType = (String) value;
		break;
	    case 'c':
		property  = (String) value;
		break;
	    default:
		// usage exits the process, so one unknown option stops the whole program rather than this
		// module alone.
		usage(instanceName + ": invalid option: '" + next + "'");
		break;
	    }
	}
	// Reached after every option is applied, so an explicit "default" given with -a or -r always
	// wins. Otherwise the fallback is the opposite of what -a implies: e.g. "-a ibutton" yields
	// {ibutton=accept, default=reject}, while "-r mondex" alone yields {mondex=reject,
	// default=accept}.
	if (!policy.containsKey("default"))
	{
	    Log.debug(instanceName + " !policy.containsKey(\"default\") is true");
	    /**
	     * We assume the opposite of the set options.
	     */
	    if (specifiedAccept)
		policy.put("default", "reject");
	    else
		policy.put("default", "accept");
	}
	Log.debug(instanceName + " policy=" + policy);
    }

    /**
     * Return an instance of the StartSession authentication object.
     * 
     * @param instance_name
     *            The name assigned to this instance
     * @param opt
     *            Any agentOptions that were listed
     * @return Returns an instance of an Authentication object
     */
    public static Authentication getAuthenticationObject(String instance_name, String opt)
    {
	return new StartSession(instance_name, opt);
    }

    /**
     * Return the instance name for this StartSession
     */
    public String getName()
    {
	return new String(instanceName);
    }

    /**
     * Return the version string for this authentication object.
     */
    public String getVersion()
    {
	// "%A%" is the unexpanded version keyword, reported as "Development"; the static field is
	// rewritten once, for every instance.
	if (version.equals("%A%")) // check if we need to changed for development
	    version = "Development";
	return version;
    }

    /**
     * @param attrib
     *            The attributes of the event just detected and contained in a json object.
     *            <PRE>
     * {"event":"insert","id":"180000221236C9","type":"activetag"}
     *            </PRE>
     *            Only "insert" events are handled; "cause" set to "redirect" selects the
     *            redirect token setting instead of the insert token setting.
     * @param access
     *            The AccessControl object for this StartSession authorization instance.
     * @return a StartSessionClient if the token type is accepted, otherwise null
     */
    public AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access)
    {
	Log.debug("StartSession:In isMyTokenType");
	if (attrib.get("event") != null)
	{
	    // Check if event is "insert"
	    if (((String) attrib.get("event")).equals("insert"))
	    {
		String type = (String) attrib.get("type");
		if (type == null)
		    type = "noType";
		String id = (String) attrib.get("id");
		if (id == null)
		    id = "noId";
		String rawType = (String) attrib.get("rawType");
		String rawId = (String) attrib.get("rawId");
		String cause = (String) attrib.get("cause");
		if (cause == null)
		    cause = "nocause";

		String action = null;
		// deal with a redirect first...
		if (cause.equals("redirect"))
		{
		    // When rawType is absent from the event, the raw lookup finds no action and falls
		    // back to "default" below.
		    if (whichRedirectToken.equals(RAW_TOKEN))
			// use only the raw token type
			action = rawType == null ? null : (String) policy.get(rawType);
		    else if (whichRedirectToken.equals(CURRENT_TOKEN))
			// use the token type that was inserted
			action = (String) policy.get(type);
		    else
		    {
			// Any -T value other than "raw" or "current" makes every redirect event return null,
			// whatever the policy.
			Log.notice("StartSession: Invalid token type specified: " + whichRedirectToken);
			return null;
		    }
		}
		else if (whichInsertToken.equals(RAW_TOKEN))
		    // use only the raw token type
		    action = rawType == null ? null : (String) policy.get(rawType);
		else if (whichInsertToken.equals(CURRENT_TOKEN))
		    // use the token type that was inserted
		    action = (String) policy.get(type);
		else
		{
		    // Likewise any -t value other than "raw" or "current" turns every insert event down.
		    Log.notice("StartSession: Invalid token type specified: " + whichInsertToken);
		    return null;
		}
		// See if the action is null, if so get the default
		if (action == null)
		    action = (String) policy.get("default");
		// If policy is still null, set policy to "reject".
		if (action == null)
		    action = "reject";

		// Only the exact string "accept" passes; any other action value returns null.
		if (action.equals("accept") == false)
		    return null;

		// <hack>
		// mondex ids given in hex are converted to decimal
		if (type.equals("mondex") && id.startsWith("0x"))
		{
		    // Parses the digits after "0x" as base 16, e.g. "0x1F" becomes "31"; non-hex digits or
		    // a value above Long.MAX_VALUE throw NumberFormatException out of this method.
		    id = Long.toString(Long.parseLong(id.substring(2), 16));
		}
		// </hack>

		// The raw identity joins rawType and rawId with string concatenation, so a missing field
		// appears as "null" here, unlike type and id, which were given "noType" and "noId".
		return new StartSessionClient( access, this, rawType + "." + rawId, type + "." + id, sessionType, sessionOptions);
	    }
	    else
		return null;
	}
	return null;
    }

    /**
     * Logs the message and the usage statement as configuration errors. It also
     * exits with 1.
     * 
     * @param m
     *            The message to be logged with the usage statement
     */
    protected static void usage(String m)
    {
	Log.configError(m);
	Log.configError("usage: [-a acceptTokenType[,type,...]][-r rejectTokenType[,type,...]] [-s sessionType] [-t whichtoken]");
	// Terminates the JVM with status 1, so callers never continue past a configuration error.
	System.exit(1);
    }
}
