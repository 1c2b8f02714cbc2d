package auth.utauthd;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The device manager: it is told of each session that is permitted
 * (and revoked) so that it can give the session its devices.  sidTbl
 * keeps the permit line of each permitted session.
 */
public class DeviceManager extends DaemonManager {

    private static final String DEFAULT_ID = "DeviceManager";

    /**
     * This table is shared by all instances. SessionId keys compare the full id, secret included.
     */
    public static Hashtable sidTbl = new Hashtable();

    public DeviceManager(String name, String host, int port) {
        super(name, DEFAULT_ID, host, port);
    }

    public static String getDefaultId() {
        return DEFAULT_ID;
    }

    public static boolean existsSid(SessionId sid) {
        return sidTbl.containsKey(sid);
    }

    public static void addSidToTbl(SessionId sid, String line) {
        sidTbl.put(sid, line);
    }

    public static void rmSidFromTbl(SessionId sid) {
        sidTbl.remove(sid);
    }

    /**
     * Send one line to the device manager.
     */
    public synchronized void sendMsg(String line) throws IOException {
        // An unattached manager fails like a write error, so callers handle both the same way.
        if (mout == null) {
            throw new IOException("device manager not attached");
        }
        // The method is synchronized, so lines from concurrent senders never interleave.
        mout.write(line);
        mout.newLine();
        mout.flush();
    }
}
