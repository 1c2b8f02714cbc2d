/*
 * Polls sockets for readable input on one lazily started thread and hands each ready or timed-out
 * request to its listener once. add and remove change the shared requests Vector under its lock,
 * and run scans it every few milliseconds and drops each request that fired. Listeners are called
 * after the lock is released, so other threads can call add without waiting on a slow listener.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * Watches sockets for input on one thread.  A watched request's
 * listener is told once, with 0x1 when its socket has input (or an
 * error to read), or with 0x1000 when nothing came within its timeout;
 * the request is then no longer watched until it is added again.
 */
public class WatchIO implements Runnable {

    /**
     * Sleep between scans in ms, so input or a timeout is noticed up to about this much late.
     */
    private static final long POLL_INTERVAL = 10;

    private static Vector requests = new Vector();
    private static Thread thread = null;

    private WatchIO() { }

    public static void add(WatchIORequest r) {
        if (r == null) {
            return;
        }
        synchronized (requests) {
            // The first add starts the scanner, and because it is a daemon thread it does not keep
            // the JVM alive.
            if (thread == null) {
                thread = new Thread(new WatchIO(), "WatchIO");
                thread.setDaemon(true);
                thread.start();
            }
            // Adding a request that is still watched keeps its first added time, so this does not
            // extend its timeout.
            if (!requests.contains(r)) {
                r.added = System.currentTimeMillis();
                requests.addElement(r);
            }
        }
    }

    public static void remove(WatchIORequest r) {
        synchronized (requests) {
            requests.removeElement(r);
        }
    }

    public void run() {
        while (true) {
            Vector ready = new Vector();
            Vector flags = new Vector();
            long now = System.currentTimeMillis();
            synchronized (requests) {
                // Walks backwards so that removeElementAt(i) only shifts entries that were already
                // visited.
                for (int i = requests.size() - 1; i >= 0; i--) {
                    WatchIORequest r = (WatchIORequest) requests.elementAt(i);
                    short flag = 0;
                    try {
                        if (r.socket.getInputStream().available() > 0) {
                            flag = 0x1;
                        }
                    } catch (IOException e) {
                        // A read error counts as input too, so the listener's own read is what
                        // meets the error.
                        flag = 0x1;
                    }
                    // Example: with timeout 5000 and added at t, a scan at t+5003 with no input
                    // gives 0x1000. A timeout of 0 never fires.
                    if (flag == 0 && r.timeout > 0
                            && now - r.added >= r.timeout) {
                        flag = 0x1000;
                    }
                    if (flag != 0) {
                        requests.removeElementAt(i);
                        ready.addElement(r);
                        flags.addElement(new Short(flag));
                    }
                }
            }
            // ready and flags are filled together, so index i pairs a request with its flag.
            for (int i = 0; i < ready.size(); i++) {
                WatchIORequest r = (WatchIORequest) ready.elementAt(i);
                try {
                    r.listener.watchIOEvent(
                        ((Short) flags.elementAt(i)).shortValue(), r.name);
                } catch (RuntimeException e) {
                    Log.unexpectedError("WatchIO: " + r + ": " + e);
                }
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the scanning thread.
                return;
            }
        }
    }
}
