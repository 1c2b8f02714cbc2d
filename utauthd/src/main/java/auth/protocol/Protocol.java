package auth.protocol;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The terminal line protocol: one message a line, the command first,
 * then key=value words.  Values are escaped by AuthWriter so that any
 * value (spaces, '=', newlines) reads back as it was written.
 */
public class Protocol {

    private Protocol() { }

    /**
     * Parse one line.
     * @param line the line, without its newline
     * @return the words as a Hashtable: the command under "_command",
     *         each key=value word under its key, a bare word under
     *         itself with an empty value; null for an unparsable line
     */
    public static Hashtable parse(String line) {
        if (line == null) {
            return null;
        }
        // '\r' is a separator so a line ending in CRLF parses the same as one ending in LF;
        // escape() turns every separator into %XX, so none is ever part of a word.
        StringTokenizer st = new StringTokenizer(line, " \t\r");
        if (!st.hasMoreTokens()) {
            return null;
        }
        Hashtable h = new Hashtable();
        // The command is taken as it stands, without unescaping.
        h.put("_command", st.nextToken());
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            // Only the first '=' splits the word, because a written '=' is always %3d; e.g. key "a
            // b" with value "x=y" arrives as a%20b=x%3dy.
            int eq = word.indexOf('=');
            String key = (eq == -1) ? word : word.substring(0, eq);
            String value = (eq == -1) ? "" : unescape(word.substring(eq + 1));
            // One empty key or broken escape rejects the whole line, not just that word.
            if (key.length() == 0 || value == null) {
                return null;
            }
            // A repeated key keeps the value of its last word.
            h.put(unescape(key), value);
        }
        return h;
    }

    /**
     * Escape a key or value: '%', white space, '=' and control
     * characters become %XX.
     */
    static String escape(String s) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // c <= ' ' covers space and every control char below it; these and '%', '=' and 0x7f
            // are all below 0x80, so two hex digits suffice, e.g. ' ' gives %20 and '=' gives %3d.
            if (c == '%' || c == '=' || c <= ' ' || c == 0x7f) {
                buf.append('%');
                buf.append(Character.forDigit((c >> 4) & 0xf, 16));
                buf.append(Character.forDigit(c & 0xf, 16));
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * @return the unescaped text, or null for a broken %XX escape
     */
    static String unescape(String s) {
        // Without '%' the same string is returned and no buffer is built.
        if (s.indexOf('%') == -1) {
            return s;
        }
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // A '%' with fewer than two hex digits after it, such as a trailing "%" or "%4",
                // gives null; forDigit writes lowercase but either case is read.
                int hi = (i + 1 < s.length()) ? Character.digit(s.charAt(i + 1), 16) : -1;
                int lo = (i + 2 < s.length()) ? Character.digit(s.charAt(i + 2), 16) : -1;
                if (hi < 0 || lo < 0) {
                    return null;
                }
                buf.append((char) ((hi << 4) | lo));
                i += 2;
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
