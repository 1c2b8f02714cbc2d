package auth.utauthd;

import java.util.Vector;

/**
 * Alarm calls a terminal's taskEvent(Object[]) with the queued values
 * when the alarm's time comes.
 */
public class Alarm extends Thread {

    /**
     * One daemon thread per alarm, so alarms still waiting do not keep the JVM running.
     */
    private Terminal terminal;
    private long when;
    private Vector list;

    private Alarm(Terminal terminal, long when, Vector list) {
        super("Alarm");
        setDaemon(true);
        this.terminal = terminal;
        this.when = when;
        this.list = list;
    }

    /**
     * @param when the time, in ms since the epoch
     * @param list the values handed to the terminal
     * @param flags not used
     */
    public static void queue(Terminal terminal, long when, Vector list,
                             byte flags) {
        new Alarm(terminal, when, list).start();
    }

    public void run() {
        long wait;
        // The clock is checked again after each sleep; a time already past fires at once. An
        // interrupt cancels the alarm without calling the terminal.
        while ((wait = when - System.currentTimeMillis()) > 0) {
            try {
                sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
        // The vector is copied when the alarm fires, so values changed before then are seen.
        terminal.taskEvent(list.toArray());
    }
}
