package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class serves the "control" port.  When a controlClient connects,
 * this class is instantiated.  Commands such as disconnect and altdisp
 * can be sent in (sent to the auth client).  Responses to these 
 * commands are sent out to the controlClient.  This class is 
 * instantiated once per connection.
 */
class Control implements Controller
{
    /**
     * for receiving data from controlClients
     */
    private BufferedReader in = null;

    /**
     * for sending data to controlClients
     */
    private PrintWriter out = null;

    /**
     * access to utauthd functions
     */
    private AuthRecord ar = null;

    /**
     * access to terminal
     */
    private Terminal terminal = null;

    /**
     * opaque to ControlClient
     */
    private String tag;

    /**
     * monitor used to wait for a response to be written
     */
    private Object waitMonitor = new Object();

    /**
     * set once a response has been written
     */
    private boolean notified = false;

    private Control()
    {
    }

    /**
     * initializes a new Control object.
     */
    public Control(BufferedReader in, BufferedWriter out, AuthRecord ar)
        throws Exception
    {
        this.in = in;
        this.ar = ar;

        /**
         * for sending data to controlClients
         */
        this.out = new PrintWriter(out, true);
        if (this.in == null || this.out == null) {
            Log.unexpectedError("Control():  null in/out");
            throw new IOException("no IO");
        }
        if (this.ar == null) {
            Log.unexpectedError("Control(): null ar");
            throw new Exception("no auth record");
        }

	/*
	 * Record controller in auth record.  The auth record's
	 * terminal may be replaced by another thread while we wait
	 * for the lock, so retry until the terminal we locked is
	 * still the auth record's terminal.
	 */
        while (true) {
            // Read the terminal fresh on each pass; another thread may have swapped or cleared it
            // since the last check.
            terminal = this.ar.getTerminal();
            if (terminal == null) {
                throw new Exception("no terminal found");
            }
            terminal.lock();
            // Only a terminal that is still the auth record's current one after locking may be
            // used. If it was replaced while we waited, unlock and retry with the new one.
            if (terminal == this.ar.getTerminal()) {
                break;
            }
            try {
                // The terminal was replaced by nothing rather than by another terminal, so there
                // is nothing left to lock. Give up; the finally still releases the lock taken
                // above.
                if (this.ar.getTerminal() == null) {
                    throw new Exception("no terminal found");
                }
            } finally {
                terminal.unlock();
            }
        }
        // The terminal lock is still held here, so the tag and controller registration belong to
        // the same terminal. The finally releases it whether registration succeeds or fails.
        try {
            tag = terminal.getUniqueTag();
            this.ar.setController(tag, this);
        } catch (Exception e) {
            Log.unexpectedError("Control(): cannot set controller in auth record " + e);
            throw new Exception("cannot set controller");
        } finally {
            terminal.unlock();
        }
    }

    /**
     * Description:  toggle display
     *
     * Function:  sets up action to toggle current state of terminal display
     * to alternative state.
     * Format:
     *      request altdisp
     *      [begin table]
     *          tag:  an opaque identifier that refers to a terminal.
     *      [end]
     */
    private boolean altdisp(Hashtable table)
    {
        table.put("command", "altdisp");
        ar.send("controlInf", table);

        /*
         * keep socket open
         */
        return(true);
    }

    /**
     * Description:  annotate terminal
     *
     * Function:  add and/or change terminal annotations.
     * Format:
     *      request annotate
     *      [begin table]
     *          idle or x_idle:  true or false
     *      [end]
     */
    private boolean annotate(Hashtable table)
    {
        boolean error = false;
        Enumeration keys = table.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)table.get(key);
            String sav_key;

            // Keys are accepted with or without the "x_" prefix and are checked in prefixed form,
            // so "idle" and "x_idle" both mean x_idle.
            if (! key.startsWith("x_")) {
                sav_key = "x_" + key;
            } else {
                sav_key = key;
            }
            // x_idle only takes the literal strings "true" or "false". Any other value marks the
            // whole request as an error.
            if (sav_key.equals("x_idle")) {
                if (! value.equals("true") && ! value.equals("false")) {
                    Log.unexpectedError("Control.annotate: bad value: " + key +
                        "=" + value);
                    error = true;
                }
            } else if (! Configuration.allowAnnotations) {
                Log.unexpectedError("Control.annotate: bad key: " + key);
                error = true;
            }
        }
        /**
         * store annotations for later processing
         */
        if (! error) {
            // A fresh enumeration is needed because the first pass used up the previous one.
            keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = (String)table.get(key);
                String sav_key;

                if (! key.startsWith("x_")) {
                    sav_key = "x_" + key;
                } else {
                    sav_key = key;
                }
                ar.annotate(sav_key, value);
            }
        }

        /**
         * immediately close socket
         */
        return(false);
    }

    /**
     * receive "authenticated" and store the values in the terminal's
     * stored parameters
     *
     * @param table hashtable of values received
     */
    private boolean authenticated(Hashtable table)
    {
        String cookie;
        Hashtable params;
        Hashtable result;

        // A missing cookie, or one that does not match the auth record, rejects the callback
        // without touching the stored params.
        if (((cookie = (String)table.get("cookie")) == null) ||
                ! ar.compareCookie(cookie)) {
            return (false);
        }
        params = terminal.getStoredParams();
        result = new Hashtable();

        try {
            // Hashtable.put throws NullPointerException on a null value, so a missing "auth" entry
            // lands in the catch. That check has to run before any other param is written.
            params.put("auth", table.get("auth"));
        } catch (NullPointerException e) {
            Log.unexpectedError("Expected values not received after "
                + " authentication.  Rejecting this callback..");
            return (false);
        }

        if (table.get("id") != null) {
            params.put("id", table.get("id"));
        }

        if (table.get("type") != null) {
            params.put("type", table.get("type"));
        }

        if (table.get("username") != null) {
            params.put("username", table.get("username"));
        } else {
            // A missing username is stored as an empty string and a missing quicklogin as "true",
            // so later reads of the stored params never see null for these two keys.
            params.put("username", "");
        }

        if (table.get("quicklogin") != null) {
            params.put("quicklogin", table.get("quicklogin"));
        } else {
            params.put("quicklogin", "true");
        }

        /**
         * record which module is currently active
         */
        params.put ("currentMod", new Integer(ar.getCurrentMod()));

        // The terminal is disabled and marked action-pending before the new params are stored and
        // the reply is sent.
        terminal.disable();
        terminal.setActionPending(true);

        terminal.setStoredParams(params);

        /**
         * end the current session; once the terminal answers (or its
         * keepalive is due), the pending action authenticates it again
         */
        ar.disconnect("authenticated", false);
        terminal.enable();

        result.put("done", "true");

        response(result);

        /**
         * immediately close socket
         */
        return(false);
    }

    /**
     * Description:  update CATC user handling table
     *
     * Function:  send update message to cards
     * Format:
     *      request catc_uht
     *      [begin table]
     *          test:  0 or 1 (integer)
     *          channel:  0-4 (integer)
     *          amp:  0-8 (integer)
     *          tag:  an opaque identifier that refers to a terminal.
     *      [end]
     */
    private boolean catc_uht(Hashtable table)
    {
        // This counts the fields that passed validation. The table must hold exactly that many
        // entries (test, channel, amp, tag), so any extra key rejects the request.
        int num_reqd_fields = 0;

        /**
         * test
         */
        int val = Integer.parseInt((String)table.get("test"));
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric value;
        // processCommand refuses the request then.
        if (val != 0 && val != 1) {
            Log.unexpectedError("Control.catc_uht: invalid test param");
            return(false);
        }
        num_reqd_fields ++;

        /**
         * channel
         */
        val = Integer.parseInt((String)table.get("channel"));
        // Channel must lie in 0..4 inclusive, so 5 is rejected.
        if (val < 0 || val > 4) {
            Log.unexpectedError("Control.catc_uht: invalid channel param");
            return(false);
        }
        num_reqd_fields ++;

        /**
         * amp
         */
        val = Integer.parseInt((String)table.get("amp"));
        // Amp must lie in 0..8 inclusive.
        if (val < 0 || val > 8) {
            Log.unexpectedError("Control.catc_uht: invalid amp param");
            return(false);
        }
        num_reqd_fields ++;

        /**
         * tag
         */
        if (table.get("tag") == null) {
            Log.unexpectedError("Control.catc_uht: invalid tag param");
            return(false);
        }
        num_reqd_fields ++;

        if (table.size() != num_reqd_fields) {
            Log.unexpectedError("Control.catc_uht: extraneous parameters: " +
                table);
            return(false);
        }
        table.put("command", "catc_uht");
        ar.send("controlInf", table);

        /*
         * keep socket open
         */
        return(true);
    }

    /**
     * destroy Control instance
     */
    public void destroy()
    {
        Log.debug("Control:: in destroy");
        // The controller is unregistered before the streams close. The exception is ignored so the
        // streams still get closed.
        if (ar != null) {
            try {
                ar.setController(tag, null);
            } catch (Exception e) {}
            ar = null;
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            in = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            out = null;
        }
    }

    /**
     * Description:  line up sha1 update with short term key exchange  
     *
     * Function:  sets up action to send sha1 update
     * Format:
     *      request dispsha1
     *      [begin table]
     *          sha1msg:  message digest string
     *          tag:  an opaque identifier that refers to a terminal.
     */
    private boolean dispsha1(Hashtable table)
    {
        table.put("command", "dispsha1");
        ar.send("controlInf", table);

        /*
         * keep socket open
         */
        return(true);
    }

    /**
     * Description:  disconnect user
     *
     * Function:  disconnect user.
     * Format:
     *      request disconnect
     *      [begin table]
     *          tag:  an opaque identifier that refers to a terminal.
     *          tokenRestart:  true or false.
     *              true - tell terminal to attempt token restart
     *              false - prevent terminal from beginning token
     *              restart
     *      [end]
     */
    private boolean doDisconnect(Hashtable table)
    {
        String restart;
        boolean no_restart = true;

        restart = (String)table.get("tokenRestart");
        // Only an explicit "true" lets the terminal restart its token. A missing value or any
        // other string prevents it.
        if (restart != null && restart.equals("true")) {
            no_restart = false;
        }
        ar.disconnect("doDisconnect", no_restart);

        /**
         * immediately close socket
         */
        return(false);
    }

    /**
     * Reads and processes one command.  Blocks on in.readLine() to
     * initiate exchange, then waits up to a minute for a response
     * if the command keeps the connection open.
     */
    public void execute()
    {
        String cmd;

        // The command is read before the terminal lock is taken, so a slow client does not hold
        // the lock while it is blocked on readLine.
        cmd = getCommand();

        Log.debug("Control :: execute command locking");
        terminal.lock();
        if (processCommand(cmd)) {
            Log.debug("Control :: execute command unlocking and continuing");
            // The lock is released before waiting so that another thread can take it and write the
            // response, which sets notified and wakes this wait.
            terminal.unlock();
            synchronized (waitMonitor) {
                try {
                    Log.debug("Control: go into wait");
                    // The wait is at most 60000 ms, which is one minute. If it times out, notified
                    // stays false and the connection is torn down anyway.
                    waitMonitor.wait(60000L);
                } catch (InterruptedException e) {
                    Log.notice("Interupted in control.execute()" + e);
                }
            }
            if (notified == false) {
                if (out != null) {
                    Log.debug("Control.exec() wait timed out."
                        + " Socket close.");
                }
            } else {
                Log.debug("Control: notified.");
            }
            Log.debug("Control :: locking again for destroy");
            // The lock is taken again so that destroy runs while the terminal is held. Both paths
            // reach the finally below holding the lock.
            terminal.lock();
        }
        try {
            destroy();
        } finally {
            Log.debug("Control :: execute command unlocking and returning");
            terminal.unlock();
        }
    }

    /**
     * recv a command from the client
     */
    private String getCommand()
    {
        String cmd;

        try {
            /**
             * read request
             */
            cmd = recv(in);
        } catch (Exception e) {
            Log.unexpectedError("Control: recv " + e);
            return(null);
        }
        Log.debug("Control.getCommand: line = " + cmd);
        return(cmd);
    }

    /**
     * request load <file>
     * Function:  download firmware file to card
     */
    private boolean load(Hashtable table)
    {
        // When firmware loading is disabled, the client gets an error line before the connection
        // closes.
        if (Configuration.allowFWLoad == false) {
            String err = "utload command is disabled";

            Log.unexpectedError("Control.load: " + err);
            if (out != null) {
                out.println("error: " + err);
            }
            return(false);
        }

        /**
         * tag
         */
        if (table.get("tag") == null) {
            Log.unexpectedError("Control.load: invalid tag param");
            return(false);
        }

        /**
         * flash
         */
        String flash = (String)table.get("flash");
        // flash may be absent, but if it is present it must be exactly "true" or "false".
        if (flash != null &&
                ! flash.equals("true") && ! flash.equals("false")) {
            Log.unexpectedError("Control.load: invalid flash param");
            return(false);
        }

        /**
         * file
         */
        if (table.get("file") == null) {
            Log.unexpectedError("Control.load: invalid file param");
            return(false);
        }

        table.put("command", "load");
        ar.load(table);

        /**
         * immediately close socket
         */
        return(false);
    }

    /**
     * Function:  parse the parameters sent to ControlClient
     *
     * @param in reference to open socket connection
     * @return hashtable containing all parameters
     */
    private Hashtable parse(BufferedReader in)
        throws IOException
    {
        String parms;
        String value;
        String key;
        Hashtable table = new Hashtable(3);

        while (true) {
            parms = recv(in);
            // If the stream closes before an "end" line, the parameters read so far are returned
            // as if the table had ended.
            if (parms == null) {
                break;
            }
            if (parms.equals("end")) {
                break;
            }
            int eq = parms.indexOf('=');
            // A line with no '=' is rejected, and so is one whose first character is '='. For
            // example, "a=b=c" parses to key "a" and value "b=c".
            if (eq <= 0) {
                Log.unexpectedError("Control.parse: invalid parameter");
                return(null);
            }
            key = parms.substring(0, eq);
            value = parms.substring(eq + 1);
            table.put(key, value);
            Log.debug("Control.parse: " + key + "=" + value);
        }
        return(table);
    }

    /**
     * Function:  process commands sent to ControlClient
     *
     * @param cmd command line read from the connection
     * @return whether to keep the connection open
     */
    private boolean processCommand(String cmd)
    {
        boolean ret = false;
        Hashtable parms;
        String action;

        if (cmd == null) {
            return(false);
        }

        /**
         * parse the 'parms' and tokenize keyword
         */
        StringTokenizer st = new StringTokenizer(cmd, " ");
        try {
            cmd = st.nextToken();
        } catch (Exception e) {
            /*
             * an empty command was entered - ignore.
             */
            return(true);
        }

        if (cmd.equals("quit")) {
            return(false);
        } else if (! cmd.equals("request")) {
            Log.unexpectedError("Control: unknown command: " + cmd);
            return(false);
        }
        try {
            action = st.nextToken();
        } catch (Exception e) {
            Log.unexpectedError("Control: input error: " + e);
            return(false);
        }

        /**
         * retrieve the parameters and add the terminal tag
         */
        try {
            parms = parse(in);
        } catch (Exception e) {
            Log.debug("Control.processCommand: while reading parameters: " +
                e);
            return(false);
        }
        if (parms == null) {
            Log.unexpectedError("Control: invalid parameters");
            return(false);
        }
        // The caller's own tag overwrites any tag the client sent, so every action targets this
        // connection's terminal.
        parms.put("tag", tag);

        if (action.equals("load")) {
            ret = load(parms);
        } else if (action.equals("catc_uht")) {
            try {
                ret = catc_uht(parms);
            } catch (NumberFormatException e) {
                Log.unexpectedError("Control.catc_uht: invalid param: " + e);
            }
        } else if (action.equals("dispsha1")) {
            ret = dispsha1(parms);
        } else if (action.equals("annotate")) {
            ret = annotate(parms);
        } else if (action.equals("redirect")) {
            ret = redirect(parms);
        } else if (action.equals("disconnect")) {
            ret = doDisconnect(parms);
        } else if (action.equals("altdisp")) {
            ret = altdisp(parms);
        } else if (action.equals("authenticated")) {
            ret = authenticated(parms);
        } else if (action.equals("properties")) {
            ret = properties(parms);
        } else {
            Log.unexpectedError("Control: unknown command: " + action);
            return(false);
        }
        // "ok" is written only for actions that keep the socket open. execute then waits for the
        // asynchronous response.
        if (ret) {
            /**
             * send status back to controlClient
             */
            if (out != null) {
                out.println("ok");
            }
            return(true);
        }
        return(false);
    }

    private boolean properties(Hashtable parms)
    {
        Hashtable props = terminal.getStoredParams();
        Hashtable response = new Hashtable();
        Object value = null;

        /**
         * auth
         */
        if ((value = props.get("auth")) != null) {
            response.put("auth", value);
        } else {
            // If the terminal has no auth value, "false" is reported instead of omitting the key.
            response.put("auth", "false");
        }

        /**
         * username
         */
        if ((value = props.get("username")) != null) {
            response.put("username", value);
        }

        /**
         * quick login
         */
        if ((value = props.get("quicklogin")) != null) {
            response.put("quicklogin", value);
        }

        response(response);
        return (false);
    }

    /**
     * interface to readLine()
     *
     * @throws IOException
     */
    private static String recv(BufferedReader in)
        throws IOException
    {
        return(in.readLine());
    }

    /**
     * Description:  redirect user to a different authipa or token
     *
     * Function:  disconnect and redirect user.
     * Format:
     *      request redirect
     *      [begin table]
     *          authtoken:  token to forward user to
     *          authipa:  forward user to this auth IPAddress
     *          authport:  communicate with this auth port
     *          tag:  an opaque identifier that refers to a terminal.
     *      [end]
     */
    private boolean redirect(Hashtable table)
    {
        String authipa = (String)table.get("authipa");
        String authtoken = (String)table.get("authtoken");
        Log.notice("redirect: " + table);

        /**
         * make sure token OR authipa are present
         */
        if (authipa == null && authtoken == null) {
            Log.unexpectedError("Control.redirect: missing authipa and" +
                " token params");
            return(false);
        }

        String token = ar.tokenName;

        // With no authipa given, an empty authtoken falls back to this auth record's own token
        // name.
        if (authipa == null) {
            authipa = "";
            if (authtoken.length() == 0) {
                authtoken = token;
                Log.notice("redirect: ar token = " + authtoken);
            }
        }
        // Reaching this line means authipa was given, since at least one of the two is non-null. A
        // missing token then becomes an empty string.
        if (authtoken == null) {
            authtoken = "";
        }
        String server = GroupManager.whichServer(authtoken,
            ar.insertToken, ar.getIPAddress(), authipa);

        // An empty result from whichServer means no server was found, and the redirect is dropped.
        if (server.length() == 0) {
            return(false);
        }
        StringTokenizer tok = new StringTokenizer(server, ":");
        authipa = tok.nextToken();
        table.put("authipa", authipa);
        boolean primary = Boolean.valueOf(tok.nextToken()).booleanValue();

        String authport = (String)table.get("authport");
        // If the client sent no port, the configured auth port is used.
        if (authport == null) {
            authport = Integer.toString(Configuration.port);
            table.put("authport", authport);
        }

        /*
         * send a redirect command to the utauthd auth port 
         */
        ar.redirect(table, primary);

        /**
         * immediately close control connection
         */
        return(false);
    }

    /**
     * response method for sending back a hashtable to controlClient
     */
    public void response(Hashtable ht)
    {
        Enumeration keys;

        Log.debug("Control:: writting out response");
        if (out != null) {
            out.println("begin response");
            if (ht != null) {
                keys = ht.keys();
                while (keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    String value = (String)ht.get(key);
                    // A null value is written as a pair of double quotes so that every line keeps
                    // the key=value form.
                    if (value == null) {
                        value = "\"\"";
                    }
                    out.println(key + "=" + value);
                }
            }
            out.println("end");
        } else {
            Log.unexpectedError("Control.response: out=null");
            Log.notice("discarding response: " + ht);
        }
        // notified is set and waiters are woken even when out is null, so execute does not wait
        // out the full minute.
        synchronized (waitMonitor) {
            notified = true;
            waitMonitor.notifyAll();
        }
    }
}
