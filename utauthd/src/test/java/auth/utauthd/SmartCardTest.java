/*
 * Runs the daemon with one smart card word program in its settings. A card insert is held while
 * the program exchanges an APDU with the card through the terminal, and the ID the program returns
 * becomes the token.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Smart card IDs read through the daemon by the settings' word program.
 */
public class SmartCardTest {

    private static final String INSERT =
        "infoReq event=insert type=card id=0 hw=test-terminal sn=080020000d01 atr=";

    private Daemon d;
    private Daemon.Term t;

    @Before
    public void start() throws Exception {
        Properties p = new Properties();
        // The program jumps to nocard on any exception or when the atr.hist property lacks 8031;
        // nocard returns and keeps the token as it came. Otherwise it sends the APDU with reply
        // length ff and takes 8 bytes from byte offset 4 of the reply as the card ID.
        p.setProperty("smartcard.1", "nocard onException atr.hist getprop 8031 findString"
            + " nocard jmpIfFalse drop 00a4040007a0000000031010 ff exchangeAPDU"
            + " 4 8 hexchop card returnID nocard: return");
        d = new Daemon("smartcard", p, "");
        t = d.terminal();
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    @Test
    public void cardIdReadByTheProgramStartsItsSession() throws Exception {
        t.send(INSERT + "3B8880018031C073D6310065AA");
        Hashtable apdu = t.expect("smartCardInf");
        assertEquals("00a4040007a0000000031010", apdu.get("apdu"));
        assertEquals("ff", apdu.get("rlen"));
        // The reply must carry the tag from smartCardInf. Its bytes 4 to 11 are 08 a5 11 22 33 44
        // 55 66, which gives the token card.08a5112233445566.
        t.send("infoSmartCard hw=test-terminal tag=" + apdu.get("tag")
               + " data=6f10840108a5112233445566778899009000");
        assertEquals("card.08a5112233445566", t.expect("connInf").get("token"));
        assertTrue(d.sessiond.waitFor("create card.08a5112233445566", 5000));
    }

    @Test
    public void cardNoProgramReadsGoesOnAsItCame() throws Exception {
        // With an ATR of 3B00, atr.hist holds no 8031, so the program returns at once and the
        // token stays card.0.
        t.send(INSERT + "3B00");
        assertEquals("card.0", t.expect("connInf").get("token"));
    }

    @Test
    public void cardThatDoesNotAnswerInTimeEndsTheInsert() throws Exception {
        t.send(INSERT + "3B8880018031C073D6310065AA");
        Hashtable apdu = t.expect("smartCardInf");
        // The card's reply goes out only after three keep-alive round trips and comes too late:
        // the insert ends, the terminal is closed and the log reports the missed answer.
        for (int i = 0; i < 3; i++) {
            t.send("keepAliveReq hw=test-terminal");
            t.expect("keepAliveCnf");
        }
        t.send("infoSmartCard hw=test-terminal tag=" + apdu.get("tag") + " data=9000");
        assertTrue(t.closed());
        assertTrue(d.log().indexOf("did not answer in time") != -1);
    }
}
