package auth.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log writes the messages of the daemon and its modules to standard
 * error, one line each, with the time and the kind of message.
 * Debug messages are written only when debugging is switched on.
 */
public class Log {

    private static boolean debugOn = false;

    private Log() { }

    /**
     * Switch debug output on or off (the daemon's configuration does).
     */
    public static void setDebug(boolean on) {
        debugOn = on;
    }

    public static void debug(String msg) {
        if (debugOn) {
            write("debug", msg);
        }
    }

    public static void notice(String msg) {
        write("notice", msg);
    }

    public static void configError(String msg) {
        write("configError", msg);
    }

    public static void unexpectedError(String msg) {
        // Written with the kind "error", not "unexpectedError".
        write("error", msg);
    }

    /**
     * Each line reads "time [thread] kind: msg"; a new SimpleDateFormat is made per call, since
     * instances of that class are not safe to share between threads.
     */
    private static synchronized void write(String kind, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            .format(new Date());
        System.err.println(time + " [" + Thread.currentThread().getName()
                           + "] " + kind + ": " + msg);
    }
}
