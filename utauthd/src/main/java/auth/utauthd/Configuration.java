package auth.utauthd;

import auth.sdk.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The daemon's settings, read from a settings file in the form of
 * java.util.Properties (see conf/utauthd.properties for the sample).
 */
public class Configuration {

    /** folder of the authentication modules */
    public static File root;
    /** port the terminals connect to */
    public static int port;
    /** port of the callback (attach, status and control) */
    public static int callbackPort;
    public static String sessionHost;
    public static int sessionPort;
    /** terminal keepalive and read timeout, ms */
    public static int timeout;
    /** callback socket timeout, ms */
    public static int cbtimeout;
    /** session manager socket timeout, ms (0: none) */
    public static int smtimeout;
    public static boolean allowAnnotations;
    public static boolean allowFWLoad;
    public static boolean enableGroupManager;
    public static boolean terminateEnable;
    public static boolean allowLANConnections;
    public static boolean nonBlockRead;
    public static boolean debug;
    /** folder where the session daemon keeps each token's session id */
    public static String tokenDir;
    /** the data store's file */
    public static String adminFile;
    /** the smart card word programs, one String each */
    public static Vector scConfigData = new Vector();
    /** the token types that a smart card program may return */
    public static Vector terminalTokens = new Vector();
    /** the modules: Hashtables with "name" and "param", in order */
    public static Vector modules = new Vector();

    private static Properties props;

    private Configuration() { }

    /**
     * Read the settings file.
     * @return false if it cannot be read or holds a bad value
     */
    public static boolean read(String fileName) {
        // Only props is replaced here. The three Vectors are never cleared, so every call to read
        // appends to what earlier calls added.
        props = new Properties();
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            // The fields are set in this order. A bad number stops at that key: the fields before
            // it keep their new values, and the later fields and the three lists stay as they
            // were.
            root = new File(get("root", "modules"));
            port = getInt("port", 7009);
            callbackPort = getInt("callbackPort", 7010);
            sessionHost = get("sessionHost", "localhost");
            sessionPort = getInt("sessionPort", 7011);
            timeout = getInt("timeout", 30000);
            cbtimeout = getInt("cbtimeout", 15000);
            smtimeout = getInt("smtimeout", 0);
            allowAnnotations = getBoolean("allowAnnotations", true);
            allowFWLoad = getBoolean("allowFWLoad", false);
            enableGroupManager = getBoolean("enableGroupManager", true);
            terminateEnable = getBoolean("terminateEnable", true);
            allowLANConnections = getBoolean("allowLANConnections", true);
            nonBlockRead = getBoolean("nonBlockRead", true);
            debug = getBoolean("debug", false);
            tokenDir = get("tokenDir", "tokens");
            // adminFile stays null when the key is absent.
            adminFile = get("adminFile", null);
        } catch (IOException e) {
            Log.configError("Cannot read " + fileName + ": " + e);
            return false;
        } catch (NumberFormatException e) {
            Log.configError(fileName + ": " + e.getMessage());
            return false;
        }
        // Commas and spaces both separate, and empty pieces are skipped, so "a, b,,c" gives a, b
        // and c.
        StringTokenizer st = new StringTokenizer(get("terminalTokens", ""), ", ");
        while (st.hasMoreTokens()) {
            terminalTokens.addElement(st.nextToken());
        }
        // Numbering starts at 1 and stops at the first missing number. With smartcard.1 and
        // smartcard.3 set, only smartcard.1 is read. The module loop below works the same way.
        for (int i = 1; props.getProperty("smartcard." + i) != null; i++) {
            scConfigData.addElement(props.getProperty("smartcard." + i));
        }
        for (int i = 1; props.getProperty("module." + i) != null; i++) {
            // The name runs up to the first space, and the trimmed rest is the param. "m  p q"
            // gives name "m" and param "p q". A line with no space gets an empty param.
            String line = props.getProperty("module." + i).trim();
            int sp = line.indexOf(' ');
            Hashtable module = new Hashtable();
            module.put("name", (sp == -1) ? line : line.substring(0, sp));
            module.put("param", (sp == -1) ? "" : line.substring(sp + 1).trim());
            modules.addElement(module);
        }
        return true;
    }

    /**
     * A value that is present but blank comes back as an empty string, not as the default.
     */
    private static String get(String key, String dflt) {
        String value = props.getProperty(key);
        return (value == null) ? dflt : value.trim();
    }

    /**
     * Only a missing key gets the default. A blank value still reaches parseInt and is reported as
     * a bad number.
     */
    private static int getInt(String key, int dflt) {
        String value = get(key, null);
        if (value == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("bad number for " + key + ": " + value);
        }
    }

    private static boolean getBoolean(String key, boolean dflt) {
        String value = get(key, null);
        // Only the exact lowercase "true" gives true. Any other present value, such as "TRUE" or
        // "yes", gives false rather than the default.
        return (value == null) ? dflt : value.equals("true");
    }
}
