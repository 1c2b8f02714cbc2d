package auth.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ParseOptions reads a module's option string the way getopt does.
 * In optstring a letter followed by ':' takes a value, given either
 * joined to the option ("-sdefault") or as the next word ("-s default").
 * A flag without a value gets the value "true".  An option that is not
 * in optstring is still returned as a key, so that the caller can
 * report it; words that are not options are ignored.
 */
public class ParseOptions {

    private Vector keys = new Vector();
    private Hashtable values = new Hashtable();

    public ParseOptions(String args, String optstring) {
        // With null args there are no options; otherwise optstring must not be null once a word
        // starts with '-'.
        if (args == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(args);
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            // A lone "-" and plain words are skipped; "--" is read as the option '-'.
            if (word.length() < 2 || word.charAt(0) != '-') {
                continue;
            }
            // Flags may be joined: with optstring "vs:", "-vs x" gives v = "true" and s = "x".
            for (int i = 1; i < word.length(); i++) {
                char c = word.charAt(i);
                int at = optstring.indexOf(c);
                String value = "true";
                // ':' itself never takes a value, even though optstring contains it.
                boolean takesValue = (at != -1 && c != ':'
                        && at + 1 < optstring.length()
                        && optstring.charAt(at + 1) == ':');
                if (takesValue) {
                    // "-sdefault" gives "default", "-s default" gives "default", and a trailing
                    // "-s" gives "".
                    if (i + 1 < word.length()) {
                        value = word.substring(i + 1);
                    } else if (st.hasMoreTokens()) {
                        // The next word is taken even if it starts with '-', so "-s -v" gives s =
                        // "-v".
                        value = st.nextToken();
                    } else {
                        value = "";
                    }
                }
                Character key = new Character(c);
                // A repeated option keeps its last value and moves to the end of the key order.
                keys.removeElement(key);
                keys.addElement(key);
                values.put(key, value);
                if (takesValue) {
                    // The rest of the word was the value, so no more letters are read from it.
                    break;
                }
            }
        }
    }

    /**
     * @return the options found, as Characters, in the order given
     */
    public Enumeration keys() {
        return keys.elements();
    }

    /**
     * @return the value of the option, "true" for a flag, or null
     */
    public Object getValue(Character key) {
        return values.get(key);
    }
}
