package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The authentication daemon: it loads the authentication modules,
 * starts the callback port and the session manager, then accepts
 * terminals on the auth port, one Terminal each.
 *
 * usage: utauthd [-c settingsFile] [-w]
 *   -w  wait on start until "continue" comes on the callback port
 */
public class utauthd {

    /** a session manager attach is under way */
    public static boolean attachInProgress = false;

    /**
     * Set when the class is initialized, which is no later than main.
     */
    private static long startTime = System.currentTimeMillis();

    private utauthd() { }

    /**
     * @return when the daemon started, ms since the epoch
     */
    public static long startTime() {
        return startTime;
    }

    public static void main(String[] args) {
        String settings = "utauthd.properties";
        boolean waitForDebugger = false;

        for (int i = 0; i < args.length; i++) {
            // A -c with nothing after it falls to the usage error.
            if (args[i].equals("-c") && i + 1 < args.length) {
                settings = args[++i];
            } else if (args[i].equals("-w")) {
                waitForDebugger = true;
            } else {
                Log.configError("usage: utauthd [-c settingsFile] [-w]");
                System.exit(1);
            }
        }
        if (!Configuration.read(settings)) {
            System.exit(1);
        }
        // Debug is set straight after reading the settings so all later startup logging follows
        // it.
        Log.setDebug(Configuration.debug);
        if (Configuration.adminFile != null) {
            // Set before the modules load.
            System.setProperty("auth.admin.file", Configuration.adminFile);
        }

        if (!AuthModule.loadAllModules(Configuration.modules)) {
            Log.configError("No authentication module could be loaded");
            System.exit(1);
        }
        Terminal.init();
        Crypto.init();
        if (Configuration.enableGroupManager) {
            GroupManager.init();
        }
        CallBack.init(Configuration.callbackPort);
        Log.notice("callback listening on port " + Configuration.callbackPort);
        // Waits only after the callback port is up, since "continue" arrives there, and before the
        // session manager and auth port start, so no terminal is taken until then.
        if (waitForDebugger) {
            Log.notice("waiting for \"continue\" on the callback port");
            CallBack.waitForDebugger();
        }
        SessionManager.init(Configuration.sessionHost + ":"
                            + Configuration.sessionPort);

        ServerSocket server = null;
        try {
            server = new ServerSocket(Configuration.port);
        } catch (IOException e) {
            Log.configError("Cannot listen on port " + Configuration.port
                            + ": " + e);
            System.exit(1);
        }
        Log.notice("utauthd listening on port " + Configuration.port);

        int count = 0;
        while (true) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                Log.unexpectedError("accept: " + e);
                // A failed accept is logged and the loop goes on accepting.
                continue;
            }
            try {
                // Names are T and the count in hex: the eleventh terminal, count 10, is "Ta". Past
                // Integer.MAX_VALUE the count wraps negative and gives eight hex digits,
                // "80000000" first.
                new Terminal(s, "T" + Integer.toHexString(count++));
            } catch (Exception e) {
                Log.unexpectedError("Terminal " + s + ": " + e);
                // A Terminal that cannot be built has its socket closed here so the connection
                // does not stay open.
                try { s.close(); } catch (IOException ie) {}
            }
        }
    }
}
