package auth.module.TerminalId;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.ParseOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Authentication module that claims tokens whose "sn" attribute names
 * a terminal listed in the configuration file
 */
public class TerminalId implements Authentication {

    private String instanceName;		// name of process
    static private String version = new String("@(#) TerminalId.java 1.13@(#)");
    static private String name    = new String("TerminalId");

// terminal specific parameters: terminalId, claim, allow, session, annotateTokens

    /** Hash table of type <termName, Hashtable(<attr, value>)> */
    private Hashtable	terminals;

    private Hashtable 	defaultEntry;

    /** session type, can be overridden with -s */
    private String sessionType;

    /*--------------------------------------------------------------------*/

    private TerminalId() {
        terminals = new Hashtable();
	defaultEntry = null;
	instanceName = new String("--BOGUS--");
	sessionType  = null;
	Log.unexpectedError("class TerminalId: BOGUS constructor called");
    }

    /*--------------------------------------------------------------------*/

    private TerminalId(String instanceName, String opt) {

	ParseOptions options;
	Enumeration e;

	this.terminals	    = new Hashtable();
	this.instanceName   = instanceName;

	boolean specifiedAccept = false;
	String configFileName	= null;

        // "c:s:" means both -c and -s take an argument; -c is required.
        options = new ParseOptions(opt, "c:s:");

        for (e = options.keys();  e.hasMoreElements(); ) {

            Character ch = (Character) e.nextElement();
            Object value = options.getValue(ch);

            switch (ch.charValue()) {

            case 'c':
                configFileName = (String) value;
                break;
            case 's':
                sessionType = (String) value;
		Log.debug("TerminalId:: parse: " + sessionType);
                break;
            default:
                usage(instanceName + ": " + "invalid option: '"
						+ ch + "'");
            }
        }

	if (configFileName == null) {
            usage(instanceName + ": " + "no configuration file specified");
	}

	// load the configuration file into the terminals table

	if (!loadConfigFile(configFileName)) {
	    Log.configError("TerminalId: invalid configuration file \"" +
				configFileName + "\"");
	    System.exit(1);
	}
	Log.debug("TerminalId: terminals=" + terminals);
	    
    }

    /*--------------------------------------------------------------------*/
    /** returns true if valid configuration */
    private boolean checkTermConfig(Hashtable term) {

	Enumeration tp;
	String attr, name, tName;
	int errors = 0;

	tName = (String) term.get("terminalId");

	if (tName == null) {
	    Log.configError("TerminalId: missing \"id = name\" parameter");
	    return false;
	}

	int valid = 0;

	for (tp=term.keys(); tp.hasMoreElements(); ) {

	    name = (String) tp.nextElement();
	    attr = (String) term.get(name);

	    // The id and session accept any string; claim, allow and annotateTokens must be exactly
	    // "true" or "false"; any other key counts as an error.
	    if (name.equals("terminalId") || name.equals("session")) {
		continue;
	    }

	    if (name.equals("claim") || name.equals("allow")
					|| name.equals("annotateTokens")) {
		if (attr.equals("true") || attr.equals("false")) {
		    continue;
		}
		 else {
		    errors++;
		    Log.configError("TerminalId: invalid claim parameter");
		}
		continue;
	    }

	    Log.configError("TerminalId: invalid terminal property: "
						+ name + "=" + attr);
	    errors++;
	}

	return (errors == 0);
    }

    /*--------------------------------------------------------------------*/

    static public Authentication getAuthenticationObject(String instance, String opt) {
        return new TerminalId(instance, opt);
    }

    /*--------------------------------------------------------------------*/

    /** return the instance's name */
    public String getName() {
        return new String(instanceName);
    }
     /*-------------------------------------------------------------------*/

    public String getSessionType() {
        return sessionType;
    }
     /*-------------------------------------------------------------------*/

    /** return terminal property indexed by "terminalId" */
    public String getTermProp(String terminalId, String name) {
	Hashtable term;
	String    value;

	term = (Hashtable) terminals.get(terminalId);

	if (term != null) {
	    value = (String) term.get(name);

	    // if property not set in terminal, use property from default

	    if (value != null)
		return value;
	    else { 
		// A property missing from a listed terminal falls back to the "default" entry, which
		// loadConfigFile always fills in after a successful read.
		term = (Hashtable) terminals.get("default");

		if (term == null) {
		    Log.unexpectedError("TerminalId: getTermProp(default)"
						+ " returns null");
		    return null;
		}
	    }
	    return (String) term.get(name);
	}

	// if no entry for terminalId found use unspecified entry

	term = (Hashtable) terminals.get("unspecified");
	if (term == null) {
	    Log.unexpectedError("TerminalId: getTermProp(unspecified)"
						+ " returns null");
	    return null;
	}
	   
	return (String) term.get(name);
    }

    /*--------------------------------------------------------------------*/

    public String getVersion() {
        // Replaces an unexpanded "%A%" marker with "Development"; the concatenation keeps the
        // literal itself from matching that marker.
        if (version.equals("%" + "A%"))
	    version = "Development";
        return version;
    }

    /*-------------------------------------------------------------------*/

    public AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access) {

	String terminalId;

	if ((terminalId = (String) attrib.get("sn")) == null) {
	    return null;
	}

	// Only terminals listed explicitly in the file, or the "default" and "unspecified" ids
	// themselves, are considered here; the "unspecified" fallback in getTermProp is never reached
	// from this method.
	Hashtable terminalInfo = (Hashtable) terminals.get(terminalId);

	if (terminalInfo == null) {
	    return null;
	}

	// if 'claim' is true for the terminal, then claim the token
	String claim = getTermProp(terminalId, "claim");

	if (claim != null && claim.equals("true")) {

	    String sessionType;

	    sessionType  = getTermProp(terminalId, "session");
	    if (sessionType == null)
		sessionType = "default";

	    // The part of the instance name before its first dot, plus ".xx." and the terminal id,
	    // forms the global name; for example "tid.3" and terminal "T7" give "tid.xx.T7". The
	    // instance name must contain a dot.
	    String lname = instanceName.substring(0, instanceName.indexOf("."));
	    lname = lname + ".xx" + "." + terminalId;

	    TerminalIdClient client = new TerminalIdClient(access, this, "pseudo."+terminalId,
					lname, terminalId);

	    Log.debug(instanceName + ": claim " + terminalId);

	    return client;
	} else {
	    return null;
	}
    }

    /*------------------------------------------------------------------*/

    /** load the Terminal Configuration File and fill in the
     *  "default" and "unspecified" entries
     */
    private boolean loadConfigFile(String filename) {

	File config;

	config = new File(filename);
	BufferedReader	in = null;
	    
	// An unreadable file makes the constructor log a configuration error and exit.
	if (!config.canRead())
	    return false;

	try {
	    in = new BufferedReader(new FileReader(config));
	}
	catch(Exception e) {
	    Log.configError("TerminalId.loadConfigFile: " + e + ": "
						+ filename);
	    System.exit(1);
	}

	try {

	    String line;

	    while ((line = in.readLine()) != null) {

		// ignore comments and blank lines

		line = line.trim();
		if (line.length() == 0 || line.startsWith("#"))
		    continue;

		// first word on line must be: begin, or terminalId

		StringTokenizer st = new StringTokenizer(line, " ");
		String word = st.nextToken();
		word = word.trim();

		Hashtable term = null;

		// A "begin" block is read up to its "end" line by parse, which leaves the reader
		// positioned after it so this loop continues with the next entry.
		if (word.equals("begin")) {	// multi-line entry

		    term = parse(in);

		} else if (word.startsWith("terminalId")) {	// single line entry

		    term = new Hashtable();

		    // For a single-line entry the id is everything after the first dot of the line, so
		    // "terminalId.T7" yields "T7". With no dot, indexOf returns -1 and the whole line
		    // becomes the id.
		    int i = word.indexOf('.');
    
		    String tid = line.substring(i+1);
		    tid = tid.trim();
		    term.put("terminalId", tid);

		} else {
		    Log.configError("TerminalId: invalid word: \"" +
				     word + "\"");
		}

		// if all is ok, attach the parsed object to the
		// terminals table

		if (term == null || !checkTermConfig(term)) {
		    System.exit(1);
		}

		// make sure duplicates don't exist

		String terminalId = (String) term.get("terminalId");

		// A second entry with the same id, including a second "default" or "unspecified", ends the
		// process rather than overwriting the first.
		if (terminals.get(terminalId) != null) {
		    Log.configError("TerminalId: duplicate configuration entry: "
						+ terminalId);
		    System.exit(1);
		}

		terminals.put(terminalId, term);

	    } // end for each line in file
	    in.close();

	    // fill out device specific records.  'default' may have been
	    // specified to override default attr settings

	    Hashtable dterm = (Hashtable) terminals.get("default");
	    if (dterm == null) {
		dterm = new Hashtable();
	    }
	    if (dterm.get("terminalId") == null) {
		dterm.put("terminalId", "default");
	    }
	    if (dterm.get("claim") == null) {
		 dterm.put("claim", "true");	// default is to claim
	    }
	    if (dterm.get("allow")  == null) {
		 dterm.put("allow", "true");	// default is to access
	    }
	    if (dterm.get("session")  == null) {
		dterm.put("session", "default");
	    }
	    if (dterm.get("annotateTokens")  == null) {
		dterm.put("annotateTokens", "true");
	    }
	    terminals.put("default", dterm);

	    Hashtable uterm = (Hashtable) terminals.get("unspecified");
	    if (uterm == null) {
		uterm = new Hashtable();
	    }
	    if (uterm.get("terminalId") == null) {
		uterm.put("terminalId", "unspecified");
	    }
	    if (uterm.get("claim") == null) {
		 uterm.put("claim", "false");	// no claim if unspecified
	    }
	    if (uterm.get("allow")  == null) {
		 uterm.put("allow", "true");	// default is access
	    }
	    if (uterm.get("session")  == null) {
		uterm.put("session", "default");
	    }
	    if (uterm.get("annotateTokens")  == null) {
		uterm.put("annotateTokens", "true");
	    }
	    terminals.put("unspecified", uterm);


	} catch (Exception e) {
	    Log.unexpectedError("TerminalId.loadConfigFile: " + e);
	    return false;
	}
	return true;
    }

    /*------------------------------------------------------------------*/

    private Hashtable parse(BufferedReader in) {

	String line, name, value;
	// Holds name to value pairs of one block; a later duplicate name replaces the earlier value.
	Hashtable param = new Hashtable(3);	// results accumulate here

	while (true) {

	    try {
		line = in.readLine();
	    }
	    catch (Exception e) {
		// A read failure yields null, which the caller treats as an invalid entry and exits.
		return null;
	    }
	    // So does a block that reaches the end of the file without its "end" line.
	    if (line == null) {
		Log.configError("TerminalId.parse: missing \"end\"");
		return null;
	    }

	    line = line.trim();

	    // ignore comments and blank lines

	    if (line.length() == 0 || line.startsWith("#"))
		continue;

	    if (line.equals("end"))
		return param;

	    // parameter must be of the form <name> = <value>

	    int i = line.indexOf('=');

	    // The name must be non-empty, so a line beginning with "=" is rejected along with lines
	    // without "=". The value is split at the first "=", so values may themselves contain "=".
	    if (i > 0) {

		name	= line.substring(0, i);
		name = name.trim();
		value	= line.substring(i+1);
		value = value.trim();
		
		param.put(name, value);

		Log.debug("TerminalId.parse: " + name + "=" + value);
	    } else {
		Log.unexpectedError("TerminalId.parse: invalid parameter");
		return null;
	    }
	}
    }

/*--------- U S A G E -------------------------------------------------*/

    /** called with message when command-line parameters are incorrect */
    static private void usage(String message) {
	Log.configError(message);
	// Every path through usage terminates the process.
	Log.configError("TerminalId: usage:  [-s sessionType] -c configFile");
	System.exit(1);
    }
}
