/*
 * Checks that the Authxlation module, built with "-r mondex", never claims an insert. Each call to
 * isMyTokenType returns null, but it may rewrite the event table in place for whichever module
 * sees the event next. An insert carrying a username gets type "auth" and the username as its id,
 * while rawType and rawId keep their old values. An insert without a username, or one of the
 * refused type mondex, is left unchanged.
 */
package auth.module.Authxlation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import auth.sdk.Authentication;

import java.util.Hashtable;

import org.junit.Test;

public class AuthxlationTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets a module of its
     * own.
     */
    private final Authentication module =
        Authxlation.getAuthenticationObject("Authxlation.1", "-r mondex");

    /** A token insert as the daemon hands it on. */
    private static Hashtable<String, String> insert(String type, String id) {
        Hashtable<String, String> e = new Hashtable<>();
        e.put("event", "insert");
        e.put("type", type);
        e.put("id", id);
        // rawType and rawId start as copies of type and id, so a rewrite can be seen to leave them
        // alone.
        e.put("rawType", type);
        e.put("rawId", id);
        e.put("hw", "080020abcdef");
        e.put("sn", "0800201234");
        return e;
    }

    @Test
    public void insertWithUsernameIsRewrittenForTheNextModule() {
        Hashtable<String, String> e = insert("pseudo", "0800201234");
        e.put("username", "alice");

        // The null return only means the token is not claimed; the rewrite is the effect under
        // test.
        assertNull(module.isMyTokenType(e, null));
        assertEquals("auth", e.get("type"));
        assertEquals("alice", e.get("id"));
        assertEquals("pseudo", e.get("rawType"));
        assertEquals("0800201234", e.get("rawId"));
    }

    @Test
    public void insertWithoutUsernameIsLeftAsItWas() {
        Hashtable<String, String> e = insert("pseudo", "0800201234");
        // A copy taken before the call, because isMyTokenType edits this same table, so equality
        // proves no key was added, changed or removed.
        Hashtable<String, String> before = new Hashtable<>(e);

        assertNull(module.isMyTokenType(e, null));
        assertEquals(before, e);
    }

    @Test
    public void rejectedTypeIsLeftAsItWas() {
        // mondex is refused by "-r mondex", so the username alone does not trigger the rewrite.
        Hashtable<String, String> e = insert("mondex", "0800201234");
        e.put("username", "alice");
        Hashtable<String, String> before = new Hashtable<>(e);

        assertNull(module.isMyTokenType(e, null));
        assertEquals(before, e);
    }
}
