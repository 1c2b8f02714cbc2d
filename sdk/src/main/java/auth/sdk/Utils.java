package auth.sdk;

import java.security.MessageDigest;

public class Utils {

    private Utils() { }

    /**
     * @return true if both cookies are given and equal
     */
    public static boolean cookieMatch(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // isEqual does not stop at the first differing byte; getBytes uses the platform charset.
        return MessageDigest.isEqual(a.getBytes(), b.getBytes());
    }
}
