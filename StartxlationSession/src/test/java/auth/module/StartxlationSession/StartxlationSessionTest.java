/*
 * Checks the options of StartxlationSession, whose client extends StartSessionClient. With "-c
 * prop", an insert that carries a "prop" attribute is refused and one without it is claimed. With
 * "-o newtype", the token is claimed under the new type, and the event table is edited in place to
 * keep the old type under "savedType". With "-r mondex -t raw", an event with no rawType is still
 * claimed.
 */
package auth.module.StartxlationSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

import org.junit.Test;

public class StartxlationSessionTest {

    /** A pseudo-token insert as the daemon hands it on. */
    private static Hashtable<String, String> insert() {
        Hashtable<String, String> e = new Hashtable<>();
        e.put("event", "insert");
        e.put("type", "pseudo");
        e.put("id", "0800201234");
        e.put("rawType", "pseudo");
        e.put("rawId", "0800201234");
        e.put("hw", "080020abcdef");
        e.put("sn", "0800201234");
        return e;
    }

    private static Authentication module(String options) {
        return StartxlationSession.getAuthenticationObject("StartxlationSession.1", options);
    }

    @Test
    public void propertyOptionRefusesOnlyInsertsCarryingIt() {
        // The value "yes" is not what matters; a plain insert without the key is still claimed.
        Authentication module = module("-c prop");
        Hashtable<String, String> withProp = insert();
        withProp.put("prop", "yes");

        assertNull(module.isMyTokenType(withProp, null));
        assertNotNull(module.isMyTokenType(insert(), null));
    }

    @Test
    public void typeOptionClaimsUnderNewTypeAndSavesOldType() {
        Hashtable<String, String> e = insert();

        // isMyTokenType edits e itself, so the type and savedType checks below read the same table
        // passed in.
        AuthenticationClient client = module("-o newtype").isMyTokenType(e, null);

        assertNotNull(client);
        // The global name is built from the new type, "newtype" plus "0800201234".
        assertEquals("newtype.0800201234", client.getGlobalName());
        assertEquals("newtype", e.get("type"));
        assertEquals("pseudo", e.get("savedType"));
    }

    @Test
    public void rawOptionFallsBackToTheDefaultWhenTheEventHasNoRawType() {
        Hashtable<String, String> e = insert();
        e.remove("rawType");

        // Same fallback as StartSession: with no rawType, "-r mondex" accepts a pseudo token.
        assertNotNull(module("-r mondex -t raw").isMyTokenType(e, null));
    }
}
