/*
 * Checks which token events StartSession claims and under which names. Each case builds a fresh
 * module from an option string and offers one event through isMyTokenType; a non-null client means
 * the token was claimed. Listing types with -a accepts only them, and -r alone refuses only them.
 * With "-t raw", the decision follows rawType instead of type. Global names come from type and id,
 * local names from rawType and rawId.
 */
package auth.module.StartSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

import org.junit.Test;

public class StartSessionTest {

    /**
     * Accepts pseudo and ibutton, so any other type is refused.
     */
    private static final String OPTIONS = "-a pseudo,ibutton -s default";

    /** A token event as the daemon hands it on: rawType/rawId copied from type/id. */
    private static Hashtable<String, String> event(String event, String type, String id) {
        Hashtable<String, String> e = new Hashtable<>();
        e.put("event", event);
        e.put("type", type);
        e.put("id", id);
        e.put("rawType", type);
        e.put("rawId", id);
        e.put("hw", "080020abcdef");
        e.put("sn", "0800200001");
        return e;
    }

    private static AuthenticationClient offer(String options, Hashtable<String, String> e) {
        Authentication module = StartSession.getAuthenticationObject("StartSession.1", options);
        // Access control is null, so these claim decisions are made without asking the daemon
        // anything.
        return module.isMyTokenType(e, null);
    }

    @Test
    public void acceptedInsertIsClaimedUnderTokenAndRawNames() {
        // Both names join type and id with a dot: "pseudo" and "0800201234" give
        // "pseudo.0800201234".
        AuthenticationClient client = offer(OPTIONS, event("insert", "pseudo", "0800201234"));

        assertNotNull(client);
        assertEquals("pseudo.0800201234", client.getGlobalName());
        assertEquals("pseudo.0800201234", client.getLocalName());
    }

    @Test
    public void defaultPolicyIsTheOppositeOfTheListedTypes() {
        // -a lists what is accepted: anything else is refused
        assertNull(offer(OPTIONS, event("insert", "mondex", "0800201234")));
        // -r alone lists what is refused: anything else is accepted
        assertNotNull(offer("-r mondex", event("insert", "pseudo", "0800201234")));
        // Under "-r mondex", a mondex insert is still refused even though every other type is
        // accepted.
        assertNull(offer("-r mondex", event("insert", "mondex", "0800201234")));
    }

    @Test
    public void hexMondexIdIsDecimalInGlobalNameOnly() {
        // The hex id 0x1F is 31 in decimal, so the global name is "mondex.31", while the local
        // name keeps the raw text "mondex.0x1F".
        AuthenticationClient client = offer("-a mondex -s default", event("insert", "mondex", "0x1F"));

        assertEquals("mondex.31", client.getGlobalName());
        assertEquals("mondex.0x1F", client.getLocalName());
    }

    @Test
    public void rawOptionDecidesByTheRawType() {
        Hashtable<String, String> e = event("insert", "mondex", "0800201234");
        // type says mondex but rawType says pseudo, so only deciding by the raw type lets "-a
        // pseudo" accept it.
        e.put("rawType", "pseudo");

        AuthenticationClient client = offer("-a pseudo -t raw", e);

        assertNotNull(client);
        assertEquals("mondex.0800201234", client.getGlobalName());
        assertEquals("pseudo.0800201234", client.getLocalName());
    }

    @Test
    public void rawOptionsFallBackToTheDefaultWhenTheEventHasNoRawType() {
        Hashtable<String, String> insert = event("insert", "pseudo", "0800201234");
        // Without rawType, "-t raw" has nothing to decide by, and the default of "-r" (accept)
        // holds.
        insert.remove("rawType");
        Hashtable<String, String> redirect = event("insert", "pseudo", "0800201234");
        redirect.remove("rawType");
        // This event carries cause "redirect" and is paired with -T rather than -t.
        redirect.put("cause", "redirect");

        assertNotNull(offer("-r mondex -t raw", insert));
        assertNotNull(offer("-r mondex -T raw", redirect));
    }

    @Test
    public void removeEventIsNotClaimed() {
        // pseudo is accepted under OPTIONS, yet a remove event is still not claimed.
        assertNull(offer(OPTIONS, event("remove", "pseudo", "0800201234")));
    }
}
