package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import auth.sessiond.utsessiond;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The callback port: its commands, the control requests, and what the
 * session daemon sends back.
 */
public class CallBackTest {

    /**
     * Used both as the terminal's serial number and as the pseudo token id, so it shows up as
     * IEEE802.SN and pseudo.SN.
     */
    private static final String SN = "0800200000a1";

    private Daemon d;
    private Daemon.Term t;
    private String sid;

    @Before
    public void start() throws Exception {
        d = new Daemon("callback", new Properties(), "");
        t = d.terminal();
        sid = d.connect(t, SN);
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    /**
     * Wraps a request name and its key=value lines in one control block for the test's session. An
     * empty answer is how the daemon refuses a request.
     */
    private String control(String request) throws Exception {
        return d.callback("control " + sid + "\nrequest " + request + "\nend\n");
    }

    /**
     * Returns the last line starting with "permit ", or null if the session daemon got none.
     */
    private String lastPermit() {
        Vector lines = d.sessiond.received();
        String permit = null;
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).startsWith("permit ")) {
                permit = (String) lines.elementAt(i);
            }
        }
        return permit;
    }

    @Test
    public void statusCommandsDescribeTerminalsUsersAndGroup() throws Exception {
        String status = d.callback("status\n");
        assertTrue(status.startsWith("begin\nterminalId=IEEE802." + SN + "\n"));
        assertTrue(status.indexOf("token=pseudo." + SN + "\n") != -1);
        // The status lists the part of the session id before the colon.
        assertTrue(status.indexOf("session=" + sid.substring(0, sid.indexOf(':')) + "\n") != -1);
        assertTrue(status.indexOf("terminalPackets=") != -1);
        assertEquals(status, d.callback("dstatus " + SN + "\n"));
        assertEquals("", d.callback("dstatus nosuchuser\n"));

        // desktops=1 because only the one terminal from start is connected.
        assertTrue(d.callback("amstatus\n").matches("starttime=\\d+\ndesktops=1\n"));
        String users = d.callback("ustatus\n");
        assertTrue(users.indexOf("userId=pseudo." + SN + "\nstate=insert\n") != -1);
        assertTrue(users.indexOf("lastDesktopId=test-terminal." + SN + "\n") != -1);

        String group = d.callback("gstatus\n");
        assertTrue(group.startsWith("numhosts 1\nhost "));
        assertTrue(group.endsWith("load 1\nendhosts\n"));
        String line = d.callback("tstatus pseudo." + SN + "\n");
        assertTrue(line.startsWith("pseudo." + SN + " 0 "));
        assertEquals(line, d.callback("sessions " + sid + "\n"));
    }

    @Test
    public void syncReadsTerminalGroupsForFindPrimary() throws Exception {
        // admin.db declares generation 2, so findPrimary fails until a sync that names generation
        // 2. Syncing with 1 is answered with retry=true.
        d.write("admin.db", "generation MULTIHEAD 2\n"
                + "group MULTIHEAD g1 0 IEEE802." + SN + " IEEE802.0800200000a2\n");
        assertEquals("error: no primary\n", d.callback("findPrimary " + sid + "\n"));
        assertEquals("retry=true\n", d.callback("sync MULTIHEAD 1\n"));
        assertEquals("retry=false\n", d.callback("sync MULTIHEAD 2\n"));
        assertEquals("localhost\n", d.callback("findPrimary " + sid + "\n"));

        Daemon.Term t2 = d.terminal();
        String sid2 = d.connect(t2, "0800200000a2");
        // A second terminal in the same group resolves to the same primary.
        assertEquals("localhost\n", d.callback("findPrimary " + sid2 + "\n"));
    }

    @Test
    public void wakeupAttachesTheDeviceManager() throws Exception {
        utsessiond devices = new utsessiond(0, new File(d.dir, "devices"), true);
        devices.start();
        try {
            d.callback("wakeup localhost:" + devices.getPort() + " DeviceManager\n");
            // Waits for the second occurrence of this log line, so an earlier attach cannot
            // satisfy the wait.
            d.waitForLog("dm.setSocket() returned", 2);
            Daemon.Term t2 = d.terminal();
            String sid2 = d.connect(t2, "0800200000b1");
            assertTrue(devices.waitFor("permit " + sid2 + " 127.0.0.1 pseudo.0800200000b1", 5000));
            t2.send("discReq hw=test-terminal");
            assertTrue(devices.waitFor("revoke " + sid2 + " discReq", 5000));
        } finally {
            devices.stop();
        }
    }

    @Test
    public void wakeupReconnectsTheSessionManager() throws Exception {
        d.restartSessiond(false);
        d.connect(d.terminal(), "0800200000b2");
    }

    @Test
    public void controlRequestsReachTheTerminal() throws Exception {
        assertEquals("", control("annotate\nx_idle=true"));
        assertTrue(d.callback("status\n").indexOf("x_idle=true\n") != -1);

        // Kept open, because this control request answers "ok" first and then waits for the
        // terminal's controlRsp with the matching tag.
        Daemon.Term c = d.callbackClient();
        c.send("control " + sid + "\nrequest altdisp\nend");
        assertEquals("ok", c.in.readLine());
        Hashtable inf = t.expect("controlInf");
        assertEquals("altdisp", inf.get("command"));
        t.send("controlRsp hw=test-terminal tag=" + inf.get("tag") + " result=done");
        assertEquals("begin response", c.in.readLine());
        Vector response = new Vector();
        String line;
        while (!(line = c.in.readLine()).equals("end")) {
            response.addElement(line);
        }
        assertTrue(response.contains("result=done"));
        // After the end line the daemon closes the connection, so readLine gives null.
        assertNull(c.in.readLine());

        Daemon.Term c2 = d.callbackClient();
        c2.send("control " + sid + "\nrequest catc_uht\ntest=1\nchannel=4\namp=8\nend");
        assertEquals("ok", c2.in.readLine());
        assertEquals("catc_uht", t.expect("controlInf").get("command"));
        // Closing without waiting for a response must not stop later requests from being served.
        c2.close();
        assertTrue(control("properties").matches("begin response\nauth=false\nend\n"));
        assertEquals("error: utload command is disabled\n", control("load\nfile=fw.bin"));

        control("redirect\nauthipa=localhost\nauthport=7777");
        Hashtable redirect = t.expect("redirectInf");
        assertEquals("localhost", redirect.get("authipa"));
        assertEquals("7777", redirect.get("authport"));

        // quit on a live session answers empty. After disconnect and the revoke, the same session
        // id is no longer valid.
        assertEquals("", d.callback("control " + sid + "\nquit\n"));
        control("disconnect\ntokenRestart=true");
        Hashtable disc = t.expect("discInf");
        assertEquals("true", disc.get("tokenRestart"));
        assertTrue(d.sessiond.waitFor("revoke " + sid + " doDisconnect", 5000));
        assertTrue(d.callback("control " + sid + "\nquit\n").startsWith("error: invalid sessionId"));
    }

    @Test
    public void authenticatedUserReachesTheirSession() throws Exception {
        String permit = lastPermit();
        // The cookie is the text after "cookie=" up to the next space. For "cookie=9f3a x=1", the
        // cookie is "9f3a".
        String cookie = permit.substring(permit.indexOf("cookie=") + 7).split(" ")[0];
        assertEquals("begin response\ndone=true\nend\n",
                     control("authenticated\ncookie=" + cookie + "\nauth=true\nusername=bob"));
        assertEquals("authenticated", t.expect("discInf").get("cause"));
        assertTrue(d.sessiond.waitFor("revoke " + sid, 5000));
        t.send("discRsp hw=test-terminal");
        Hashtable conn = t.expect("connInf");
        assertEquals("auth.bob", conn.get("token"));
        assertTrue(d.sessiond.waitFor("create auth.bob", 5000));
        // The session has moved to the auth.bob token, so later control requests need its id.
        sid = d.sid("auth.bob");
        assertTrue(control("properties").indexOf("username=bob\n") != -1);
    }

    @Test
    public void sessionDaemonEndsAndCallsTheTerminal() throws Exception {
        d.sessiond.tell("callme " + sid + " x=1");
        assertEquals("1", t.expect("callme").get("x"));
        d.sessiond.tell("empty " + sid);
        assertEquals("empty", t.expect("discInf").get("cause"));
        assertTrue(d.sessiond.waitFor("revoke " + sid + " empty", 5000));

        t.send("discRsp hw=test-terminal");
        // The discRsp after an empty-session disconnect makes the daemon close the terminal's
        // connection.
        assertTrue(t.closed());
        t = d.terminal();
        // Reconnecting the same token gets back the same session id. After terminated, the token
        // file is gone.
        assertEquals(sid, d.connect(t, SN));
        d.sessiond.tell("terminated " + sid);
        assertEquals("terminated", t.expect("discInf").get("cause"));
        assertTrue(d.sessiond.waitFor("destroy " + sid, 5000));
        assertFalse(new File(d.dir, "tokens/pseudo/" + SN).exists());
    }

    @Test
    public void continueFreesTheDaemonWaitingForADebugger() throws Exception {
        d.stop();
        // With -w, the constructor returns once the daemon logs that it is waiting, before it
        // opens the auth port.
        d = new Daemon("debugger", new Properties(), "", true);
        assertFalse(d.log().contains("utauthd listening"));
        d.callback("continue\n");
        d.waitForLog("utauthd listening on port");
    }

    @Test
    public void badCommandsAndRequestsAreRefused() throws Exception {
        assertEquals("", d.callback("bogus\n"));
        assertEquals("error: malformed command\n", d.callback("control\n"));
        assertEquals("error: malformed session id\n", d.callback("control 12\n"));
        assertEquals("error: invalid sessionId 99\n", d.callback("control 99:abcdef\n"));

        // Refused requests: an unsupported channel, a missing channel, an extra key, a wrong
        // cookie, a non-boolean annotation and an unknown request.
        assertEquals("", control("catc_uht\ntest=1\nchannel=5\namp=8"));
        assertEquals("", control("catc_uht\ntest=1\namp=8"));
        assertEquals("", control("catc_uht\ntest=1\nchannel=4\namp=8\nextra=1"));
        assertEquals("", control("authenticated\ncookie=0000\nauth=true"));
        assertEquals("", control("annotate\nx_idle=maybe"));
        assertEquals("", control("reboot"));
        assertTrue(d.callback("status\n").indexOf("x_idle") == -1);
        // Counts "permit " in the received lines. For example, "[create x, permit y]" splits into
        // 2 parts, which gives 1, so the bad cookie produced no new permit.
        assertEquals("1", d.sessiond.received().toString().split("permit ").length - 1 + "");
    }
}
