package auth.utauthd;

import java.net.Socket;

/**
 * A socket for WatchIO to watch, and whom to tell.
 */
public class WatchIORequest {

    Socket socket;
    short events;
    WatchIOListener listener;
    boolean once;
    String name;
    /**
     * In milliseconds; 0 until setTimeout is called.
     */
    int timeout = 0;
    /**
     * Set by WatchIO.add when the request is newly watched; the timeout counts from here.
     */
    long added;

    public WatchIORequest(Socket socket, short events,
                          WatchIOListener listener, boolean once,
                          String name) {
        this.socket = socket;
        this.events = events;
        this.listener = listener;
        this.once = once;
        this.name = name;
    }

    /**
     * @param ms how long without input before the listener gets
     *           0x1000; 0 for never
     */
    public void setTimeout(int ms) {
        timeout = ms;
    }

    /**
     * The name is what WatchIO's error log shows.
     */
    public String toString() {
        return name;
    }
}
