package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One AuthRecord stands for a terminal while a module's client serves
 * its token: it is what the module may ask of the daemon (AccessControl),
 * and it holds the terminal's session, which it creates, permits, revokes
 * and destroys through the session manager.
 */
public class AuthRecord implements AccessControl {

    private static Hashtable bySid = new Hashtable();        // SessionId -> AuthRecord
    private static Hashtable byTerminalId = new Hashtable(); // terminal id -> AuthRecord
    private static Hashtable terminalGroups = new Hashtable();    // terminal id -> primary id
    private static SecureRandom random = new SecureRandom();

    /** the global name of the token served */
    public String tokenName = null;
    /** the token that the terminal inserted */
    public String insertToken = null;

    private Terminal terminal;
    private String terminalId;
    private String fw;
    private String address;
    private Crypto crypto;
    private String cookie;

    private AuthenticationClient client = null;
    private Session session = null;
    private boolean terminated = false;
    private boolean tokenPresent = false;
    private int currentMod = -1;
    private Hashtable connParams = null;
    private Hashtable controllers = new Hashtable();
    private Hashtable annotations = new Hashtable();

    public AuthRecord(Terminal terminal, String terminalId, String fw,
                      String pn, String address, Mutex mutex, Crypto crypto) {
        this.terminal = terminal;
        this.terminalId = terminalId;
        this.fw = fw;
        this.address = address;
        this.crypto = crypto;
        // 128 random bits as hex: at most 32 digits, fewer when leading digits are zero, because
        // BigInteger drops leading zeros.
        cookie = new BigInteger(128, random).toString(16);
        byTerminalId.put(terminalId, this);
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setClient(AuthenticationClient client) {
        this.client = client;
    }

    /**
     * The token was claimed: let its client connect the terminal.
     */
    public boolean connReq(Hashtable param) {
        connParams = param;
        if (param.get("currentMod") != null) {
            currentMod = ((Integer) param.get("currentMod")).intValue();
        }
        tokenName = client.getGlobalName();
        return client.connReq(param);
    }

    /**
     * Create (or find) the token's session, set up the connection's
     * security and tell the terminal with connInf.
     */
    public boolean connect(String reason) {
        Log.notice("connect " + terminalId + " to " + tokenName + ": " + reason);
        crypto.resetCrypto();
        crypto.readConfig(tokenName);
        // Tokens whose name starts with "pseudo." count as no token, so a session type that needs
        // a real token gives NO_SESSION.
        boolean hasToken = tokenPresent && insertToken != null
            && !insertToken.startsWith("pseudo.");
        crypto.setSessionType(hasToken ? insertToken : null);
        if (crypto.getSessionType() == crypto.NO_SESSION) {
            Log.notice("connect: no session for " + tokenName
                       + ": hard security mode needs a token");
            return false;
        }
        session = new Session(tokenName, client.getSessionManagerId());
        SessionId sid = session.getSid();
        if (sid == null) {
            Log.unexpectedError("connect: no session for " + tokenName);
            session = null;
            return false;
        }
        // The record is registered by sid before connInf goes out, so callbacks naming this
        // session can find it.
        bySid.put(sid, this);
        if (Configuration.enableGroupManager) {
            GroupManager.claimToken(tokenName);
        }
        crypto.processChallenge(terminal.getClientRandom());

        Hashtable h = new Hashtable();
        h.put("session", sid.partialId());
        h.put("token", tokenName);
        h.put("tokenSet", terminal.getTokenSet());
        h.put("useReal", terminal.getUseReal());
        putLines(h, crypto.getSessionInfo());
        if (crypto.getServerRandom() != null) {
            h.put("serverRand", crypto.getServerRandom());
        }
        if (crypto.getMyDHMsg() != null) {
            h.put("serverDH", crypto.getMyDHMsg());
        }
        if (crypto.getSignature() != null) {
            h.put("signature", crypto.getSignature());
        }
        return terminal.write("connInf", h);
    }

    /**
     * Parses "key=value" lines into h. Lines with no '=' or starting with '=' are skipped, and
     * only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
     */
    private static void putLines(Hashtable h, String lines) {
        StringTokenizer st = new StringTokenizer(lines, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            int eq = line.indexOf('=');
            if (eq > 0) {
                h.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }

    /**
     * The terminal took the connection: permit it to the session, with
     * the service to start, the cookie and the connection's keys.
     */
    public boolean connRsp(String pn) {
        if (session == null || session.getSid() == null) {
            return false;
        }
        StringBuffer services = new StringBuffer();
        services.append(" ").append(client.getServiceInitCommand());
        services.append(" cookie=").append(cookie);
        // Session info is newline-separated, so it is flattened to spaces to keep the services
        // string on one line.
        services.append(" ").append(crypto.getSessionInfo().replace('\n', ' '));
        if (crypto.getMasterKey() != null) {
            services.append(" masterKey=").append(crypto.getMasterKey());
        }
        return session.connect(address, tokenName, services.toString());
    }

    /**
     * Hand a terminal message to the client.
     * @return false when the client ended the session
     */
    public boolean message(String command, Hashtable args) {
        if (client == null) {
            return false;
        }
        if (client.message(command, args)) {
            return true;
        }
        destroy();
        return false;
    }

    public void controlRsp(Hashtable args) {
        String tag = (String) args.get("tag");
        Controller controller = (tag == null) ? null
            : (Controller) controllers.get(tag);
        if (controller == null) {
            Log.notice("controlRsp: no controller for tag " + tag);
            return;
        }
        controller.response(args);
    }

    /**
     * The terminal is gone: end its connection to the session.
     */
    public void destroy() {
        disconnect("destroy");
        controllers.clear();
        terminal = null;
    }

    public void setTokenState(boolean present) {
        tokenPresent = present;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setController(String tag, Controller controller) {
        if (controller == null) {
            controllers.remove(tag);
        } else {
            controllers.put(tag, controller);
        }
    }

    public void send(String command, Hashtable args) {
        // Does nothing once destroy() has cleared the terminal.
        if (terminal != null && !terminal.write(command, args)) {
            Log.unexpectedError("cannot send " + command + " to " + terminalId);
        }
    }

    public void annotate(String key, String value) {
        if (value == null) {
            annotations.remove(key);
        } else {
            annotations.put(key, value);
        }
    }

    public boolean compareCookie(String cookie) {
        return Utils.cookieMatch(cookie, this.cookie);
    }

    public int getCurrentMod() {
        return currentMod;
    }

    /**
     * End the terminal's connection to the session: revoke the permit,
     * give up the token.  The session stays for the token's next
     * connection, unless another terminal has taken it already.
     */
    public void disconnect(String reason) {
        // The terminated flag makes disconnect run once only. destroy(), message() and terminate()
        // can all reach it for the same record.
        if (terminated) {
            return;
        }
        terminated = true;
        Log.notice("disconnect " + terminalId + " from " + tokenName + ": " + reason);
        SessionId sid = (session == null) ? null : session.getSid();
        // Only the record still registered for this sid revokes the permit and gives up the token.
        // If another terminal's record has taken the sid, that record keeps it. The session is
        // never destroyed here.
        if (sid != null && bySid.get(sid) == this) {
            bySid.remove(sid);
            session.disconnect(reason);
            if (Configuration.enableGroupManager) {
                GroupManager.disclaimToken(tokenName);
            }
        }
        if (byTerminalId.get(terminalId) == this) {
            byTerminalId.remove(terminalId);
        }
        if (client != null) {
            client.close();
        }
    }

    /**
     * Tell the terminal to disconnect, then end its connection.
     * @param noRestart true if the terminal must not restart its token
     */
    public void disconnect(String reason, boolean noRestart) {
        Hashtable h = new Hashtable();
        h.put("cause", reason);
        // tokenRestart is the inverse of noRestart.
        h.put("tokenRestart", noRestart ? "false" : "true");
        // discInf must go before disconnect, because destroy() sets terminal to null and send()
        // then writes nothing.
        send("discInf", h);
        disconnect(reason);
    }

    /**
     * The session daemon says the session terminated (its end) or is
     * empty: disconnect the terminal, and destroy a terminated session.
     */
    public void terminate(int svcProvider, boolean terminated) {
        Log.notice((terminated ? "terminated " : "empty ") + tokenName
                   + " service provider " + svcProvider);
        // The session is taken before disconnect, and destroyed only afterwards, once this record
        // is out of bySid.
        Session s = session;
        disconnect(terminated ? "terminated" : "empty", false);
        if (terminated && s != null && s.getSid() != null) {
            s.destroy();
        }
    }

    public void load(Hashtable table) {
        send("controlInf", table);
    }

    public String getIPAddress() {
        return address;
    }

    public void redirect(Hashtable table, boolean primary) {
        // This writes into the caller's table.
        table.put("primary", String.valueOf(primary));
        if (connParams != null) {
            terminal.setRedirectedTokenSet((String) table.get("authipa"),
                                           connParams);
        }
        send("redirectInf", table);
    }

    /**
     * @return the primary terminal of this terminal's group, or null
     */
    public String getPrimaryId() {
        return (String) terminalGroups.get(terminalId);
    }

    public String getServiceStartCommand(String sessionType) {
        return "service=" + ((sessionType == null) ? "default" : sessionType);
    }

    public String getDefaultSessionHost() {
        return Configuration.sessionHost;
    }

    public int getDefaultSessionPort() {
        return Configuration.sessionPort;
    }

    /**
     * Tokens are named by type and id everywhere, as a module's local
     * name already is.
     */
    public String mapModuleToGlobalName(String localName) {
        return localName;
    }

    public String toString() {
        return "AuthRecord(" + terminalId + ", " + tokenName + ", "
            + ((session == null) ? null : session.getSid()) + ")";
    }

    public static AuthRecord getBySid(SessionId sid) {
        return (AuthRecord) bySid.get(sid);
    }

    public static AuthRecord getByTerminalId(String terminalId) {
        return (AuthRecord) byTerminalId.get(terminalId);
    }

    public static int numberOfConnections() {
        // Counts every record registered by terminal id, including ones whose connect has not
        // succeeded.
        return byTerminalId.size();
    }

    /**
     * Write the connected terminals, or those whose terminal id or
     * token holds the pattern, one begin ... end block each.
     */
    public static void status(OutputStream os, String pattern)
        throws IOException {
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));
        // The values are copied first, so records may connect or disconnect while the status is
        // written.
        Vector records = new Vector(byTerminalId.values());
        for (int i = 0; i < records.size(); i++) {
            AuthRecord ar = (AuthRecord) records.elementAt(i);
            // The field is read once, because destroy() can set it to null at any time. Records
            // with no terminal are left out.
            Terminal t = ar.terminal;
            if (t == null) {
                continue;
            }
            t.lock();
            try {
                // A null pattern lists every record. Otherwise the pattern must be a substring of
                // the terminal id or the token name.
                if (pattern != null && ar.terminalId.indexOf(pattern) == -1
                        && (ar.tokenName == null || ar.tokenName.indexOf(pattern) == -1)) {
                    continue;
                }
                SessionId sid = (ar.session == null) ? null : ar.session.getSid();
                out.write("begin\n");
                out.write("terminalId=" + ar.terminalId + "\n");
                out.write("token=" + ar.tokenName + "\n");
                out.write("insertToken=" + ar.insertToken + "\n");
                out.write("session=" + ((sid == null) ? "" : sid.partialId()) + "\n");
                out.write("address=" + t.getIPAddressString() + "\n");
                out.write("model=" + t.getModel() + "\n");
                out.write("firmware=" + ar.fw + "\n");
                for (Enumeration e = ar.annotations.keys(); e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    out.write(key + "=" + ar.annotations.get(key) + "\n");
                }
                out.write(t.getTerminalStats() + "\n");
                out.write("end\n");
            } finally {
                t.unlock();
            }
        }
        out.flush();
    }

    public static void syncTerminalGroups(Hashtable groups, Hashtable groupData) {
        // The whole table is replaced by one reference swap, so getPrimaryId() sees either the old
        // groups or the new ones, never a mix.
        terminalGroups = groups;
    }
}
