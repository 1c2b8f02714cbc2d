package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A daemon that utauthd talks to over a connection that the daemon
 * makes back to the callback port.  initiateCallback asks the daemon
 * at host:port to connect to the callback port and "attach" with this
 * manager's cookie; CallBack then hands the socket to setSocket.
 */
public class DaemonManager {

    public static final String SESSION_MANAGER = "SessionManager";

    /**
     * One table shared by all managers and keyed by id. Hashtable locks each call, but wakeup's
     * remove followed by add is not atomic.
     */
    private static Hashtable managers = new Hashtable();
    private static SecureRandom random = new SecureRandom();

    private String name;
    protected String id;
    protected String host;
    protected int port;

    public Socket socket = null;
    public BufferedReader min = null;
    public BufferedWriter mout = null;
    public String cookie;

    public DaemonManager(String name, String id, String host, int port) {
        this.name = name;
        this.id = id;
        this.host = host;
        this.port = port;
        // This gives 128 random bits in hex. BigInteger drops leading zeros, so the cookie can be
        // shorter than 32 digits.
        cookie = new BigInteger(128, random).toString(16);
    }

    public String getName() {
        return name;
    }

    /**
     * Take the socket that the daemon attached with.
     */
    public synchronized void setSocket(Socket s) {
        try {
            min = new BufferedReader(new InputStreamReader(
                s.getInputStream(), "8859_1"));
            mout = new BufferedWriter(new OutputStreamWriter(
                s.getOutputStream(), "8859_1"));
            // socket is set only after both streams are built, so a failure here leaves
            // isConnected false.
            socket = s;
        } catch (IOException e) {
            Log.unexpectedError(name + ".setSocket: " + e);
            try { s.close(); } catch (IOException ie) {}
        }
        // Waiters are woken on failure too, so they must check isConnected rather than assume
        // success.
        notifyAll();
    }

    public boolean isConnected() {
        return socket != null && mout != null;
    }

    /**
     * Ask the daemon at host:port to connect back to the callback port:
     * send "callback <callbackPort> <cookie>" and read its answer.
     * @return true if the daemon answered OK
     */
    public boolean initiateCallback() {
        Socket s = null;
        try {
            s = new Socket(host, port);
            // The timeout bounds readLine. A timeout is an IOException, so it ends in a false
            // return.
            s.setSoTimeout(Configuration.cbtimeout);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                s.getOutputStream(), "8859_1"));
            BufferedReader in = new BufferedReader(new InputStreamReader(
                s.getInputStream(), "8859_1"));
            out.write("callback " + Configuration.callbackPort + " " + cookie);
            out.newLine();
            out.flush();
            String answer = in.readLine();
            Log.debug(name + ".initiateCallback: " + host + ":" + port
                      + " answers " + answer);
            // Any answer beginning with "OK" counts as acceptance. A closed connection gives null
            // and counts as refusal.
            return answer != null && answer.startsWith("OK");
        } catch (IOException e) {
            Log.unexpectedError(name + ": cannot reach " + host + ":" + port
                                + ": " + e);
            return false;
        } finally {
            if (s != null) {
                try { s.close(); } catch (IOException e) {}
            }
        }
    }

    public static DaemonManager getManager(String id) {
        return (DaemonManager) managers.get(id);
    }

    public static void addManager(String id, DaemonManager dm) {
        managers.put(id, dm);
    }

    /**
     * (Re)connect a daemon: the session manager with this id, or the
     * device manager at the host:port given as id.
     */
    public static void wakeup(final String id, String daemonName) {
        Log.notice("wakeup " + daemonName + " at " + id);
        // A device manager is always stored under the single default id, so this drops whichever
        // device manager was registered before.
        managers.remove(SESSION_MANAGER.equals(daemonName)
                        ? id : DeviceManager.getDefaultId());
        if (SESSION_MANAGER.equals(daemonName)) {
            // The session manager is started on its own thread, so wakeup returns at once.
            new Thread(new Runnable() {
                public void run() {
                    SessionManager.init(id);
                }
            }, "wakeup " + id).start();
            return;
        }
        String host;
        int port;
        try {
            // id must be "host:port". A missing or non-numeric port is logged, and the old manager
            // stays removed.
            StringTokenizer st = new StringTokenizer(id, ":");
            host = st.nextToken();
            port = Integer.parseInt(st.nextToken());
        } catch (Exception e) {
            Log.unexpectedError("wakeup: bad daemon address " + id);
            return;
        }
        DeviceManager dm = new DeviceManager(daemonName, host, port);
        // The callback is registered before asking the daemon, so its connect-back can be matched.
        // It is cleared again if the daemon refuses.
        CallBack.setupCallBack(dm);
        if (dm.initiateCallback()) {
            addManager(DeviceManager.getDefaultId(), dm);
        } else {
            CallBack.clearCallBack(dm);
        }
    }

    public String toString() {
        return name + "(" + id + ", connected=" + isConnected() + ")";
    }
}
