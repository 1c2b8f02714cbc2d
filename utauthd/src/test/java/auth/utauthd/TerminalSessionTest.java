package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Terminals authenticated into sessions by the real modules, through
 * utauthd as its start wires it.
 */
public class TerminalSessionTest {

    private Daemon d;

    @Before
    public void start() throws Exception {
        // The third argument is an access list whose only block denies terminal 080020ffff01.
        d = new Daemon("session", new Properties(),
                       "begin\nterminalId = 080020ffff01\nallow = false\nend\n");
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    /**
     * Counts the received session daemon lines that start with prefix, as they stand at the moment
     * of the call.
     */
    private int count(String prefix) {
        int n = 0;
        Vector lines = d.sessiond.received();
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void tokenIsAuthenticatedIntoItsSessionAtEachTerminal() throws Exception {
        Daemon.Term t = d.terminal();
        t.insert("080020000001", "pseudo", "080020000001");
        Hashtable conn = t.expect("connInf");
        String sid = d.sid("pseudo.080020000001");
        // The session sent to the terminal is the partial id, the part of the full id before the
        // colon.
        assertEquals(sid.substring(0, sid.indexOf(':')), conn.get("session"));
        assertEquals("none", conn.get("encryptUpType"));
        assertTrue(d.sessiond.waitFor("create pseudo.080020000001", 5000));
        // Echoing tokenSeq in connRsp leads to the permit for the session.
        t.send("connRsp hw=test-terminal tokenSeq=" + conn.get("tokenSeq"));
        assertTrue(d.sessiond.waitFor("permit " + sid + " ", 5000));
        t.send("keepAliveReq hw=test-terminal");
        t.expect("keepAliveCnf");

        t.send("infoReq event=remove type=pseudo id=080020000001 hw=test-terminal sn=080020000001");
        assertTrue(d.sessiond.waitFor("revoke " + sid, 5000));

        Daemon.Term t2 = d.terminal();
        // The same token id at a second terminal gets the same session without a second create.
        t2.insert("080020000002", "pseudo", "080020000001");
        assertEquals(conn.get("session"), t2.expect("connInf").get("session"));
        assertEquals(1, count("create "));
        t2.send("connRsp hw=test-terminal");
        t2.send("discReq hw=test-terminal");
        // The sleep gives the daemon time to pass on t2's permit and revoke before counting; each
        // count is then 2, one per terminal.
        Thread.sleep(500);
        assertEquals(2, count("permit " + sid));
        assertEquals(2, count("revoke " + sid));
    }

    @Test
    public void pendingCreateFailsWhenTheSessionDaemonGoesAway() throws Exception {
        // in device manager mode the stand-in answers no request
        d.restartSessiond(true);
        Daemon.Term t = d.terminal();
        t.insert("080020000003", "pseudo", "080020000003");
        assertTrue(d.sessiond.waitFor("create pseudo.080020000003", 5000));
        d.sessiond.stop();
        // Losing the session daemon while a create is pending fails the connection request at the
        // terminal.
        assertTrue(((String) t.expect("protocolErrorInf").get("error")).startsWith("connReq failed"));
    }

    @Test
    public void deniedTerminalGetsDiscInf() throws Exception {
        Daemon.Term t = d.terminal();
        t.insert("080020ffff01", "pseudo", "080020ffff01");
        // The denial reaches the terminal as discInf, and no session is created.
        assertEquals("denied", t.expect("discInf").get("access"));
        assertTrue(t.closed());
        assertEquals(0, count("create "));
    }

    @Test
    public void unclaimedTokenAndMissingHwAreProtocolErrors() throws Exception {
        Daemon.Term t = d.terminal();
        // A magstripe token finds no claimer, and an insert without hw is refused; both end the
        // connection.
        t.insert("080020000003", "magstripe", "42");
        assertTrue(((String) t.expect("protocolErrorInf").get("error")).startsWith("unclaimed token"));
        assertTrue(t.closed());

        Daemon.Term t2 = d.terminal();
        t2.send("infoReq event=insert type=pseudo id=1 sn=1");
        assertTrue(((String) t2.expect("protocolErrorInf").get("error")).startsWith("Missing hw"));
        assertTrue(t2.closed());
    }

    @Test
    public void idleTerminalGetsKeepAliveInfThenIsClosed() throws Exception {
        // The daemon from start is stopped so that one with a timeout setting can replace it, and
        // stop in the After method then ends the new one.
        d.stop();
        Properties p = new Properties();
        // With a timeout of 300, the terminal, which sends nothing, first gets a keepAliveInf and
        // is then closed.
        p.setProperty("timeout", "300");
        d = new Daemon("keepalive", p, "");
        Daemon.Term t = d.terminal();
        t.expect("keepAliveInf");
        assertTrue(t.closed());
    }
}
