package auth.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes protocol messages to a terminal, one line each:
 * the command, then each entry of the table as key=value.
 */
public class AuthWriter {

    private OutputStream out;

    public AuthWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * @param command the message's command
     * @param h its parameters, or null
     * @return false if the message could not be written
     */
    public synchronized boolean write(String command, Hashtable h) {
        // Hashtable enumeration order is not defined, so the key=value words may come out in any
        // order and a reader must not depend on it.
        StringBuffer line = new StringBuffer(command);
        if (h != null) {
            for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                line.append(' ');
                line.append(Protocol.escape(key.toString()));
                line.append('=');
                // The command itself is not escaped, so it must hold no space, tab or newline or
                // the line will not parse back the same.
                line.append(Protocol.escape(h.get(key).toString()));
            }
        }
        line.append('\n');
        try {
            // ISO-8859-1 writes one byte per char; a char above 0xFF, which escape() leaves as is,
            // is written as '?'.
            out.write(line.toString().getBytes("8859_1"));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
