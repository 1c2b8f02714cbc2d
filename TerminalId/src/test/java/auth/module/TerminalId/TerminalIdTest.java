/*
 * Checks TerminalId against a terminal file written fresh into a temporary folder before each test
 * and named to the module by -c. The file lists two terminals in two forms: a begin/end block that
 * sets "claim = false" for 0800200001, and a one-line "terminalId.0800200002" entry. A pseudo
 * insert from the one-line terminal is claimed. One from an unlisted serial number, or from the
 * block with "claim = false", is not claimed.
 */
package auth.module.TerminalId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TerminalIdTest {

    /**
     * TemporaryFolder creates a new folder for each test and deletes it afterwards, so no file is
     * shared between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Authentication module;

    @Before
    public void loadTerminalFile() throws Exception {
        File terminals = folder.newFile("terminals.conf");
        Files.writeString(terminals.toPath(),
            "# terminals known to this server\n"
            + "begin\n"
            + "    terminalId = 0800200001\n"
            + "    claim = false\n"
            + "end\n"
            + "\n"
            + "terminalId.0800200002\n");
        // The module is rebuilt after the file is written, so it reads this test's copy.
        module = TerminalId.getAuthenticationObject("tid.1", "-c " + terminals.getPath());
    }

    /** A pseudo-token insert from the terminal with serial number sn. */
    private static Hashtable<String, String> insertAt(String sn) {
        // id, rawId and sn all carry the same serial number, so these tests do not tell apart
        // which one the module matches on.
        Hashtable<String, String> e = new Hashtable<>();
        e.put("event", "insert");
        e.put("type", "pseudo");
        e.put("id", sn);
        e.put("rawType", "pseudo");
        e.put("rawId", sn);
        e.put("hw", "080020abcdef");
        e.put("sn", sn);
        return e;
    }

    @Test
    public void listedTerminalIsClaimed() {
        AuthenticationClient client = module.isMyTokenType(insertAt("0800200002"), null);

        assertNotNull(client);
        // The local name is rawType.rawId, "pseudo.0800200002", while the global name takes the
        // form asserted here.
        assertEquals("tid.xx.0800200002", client.getGlobalName());
        assertEquals("pseudo.0800200002", client.getLocalName());
    }

    @Test
    public void unlistedTerminalIsNotClaimed() {
        // 0800209999 appears nowhere in the file.
        assertNull(module.isMyTokenType(insertAt("0800209999"), null));
    }

    @Test
    public void terminalWithClaimFalseIsNotClaimed() {
        // 0800200001 is listed, but its block says "claim = false".
        assertNull(module.isMyTokenType(insertAt("0800200001"), null));
    }
}
