/*
 * Runs a daemon whose admin.db holds crypto entries for one card and three pseudo tokens, then
 * drives a test terminal through inserts and checks the connInf security fields each entry yields.
 * For the hard-mode card the handshake is checked end to end. First the connInf signature is
 * verified against the daemon's public key. A client Diffie-Hellman half over the same group
 * follows, and the test checks the master key the daemon then sends to the session daemon in its
 * permit. Other tests show that hard mode without a token ends the connection, and that soft mode,
 * a missing entry and an entry without a mode all come out soft.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connections secured as the data store's crypto entry of the token asks.
 */
public class SecureSessionTest {

    /** the RFC 3526 2048-bit MODP group, generator 2 */
    private static final BigInteger P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
        + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
        + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
        + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
        + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
        + "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

    /**
     * start builds this daemon before each test and stop ends it after, so no terminal or session
     * carries over between tests.
     */
    private Daemon d;

    @Before
    public void start() throws Exception {
        d = new Daemon("secure", new Properties(), "");
        // Each line names a token key, a security mode, and the encryption and down-authentication
        // types; the last entry has no mode.
        d.write("admin.db",
            "crypto card.4711 mode=hard enc_up_type=arcfour enc_down_type=arcfour auth_down_type=dsa\n"
            + "crypto pseudo.080020000c01 mode=hard enc_up_type=arcfour enc_down_type=none auth_down_type=none\n"
            + "crypto pseudo.080020000c02 mode=soft enc_up_type=none enc_down_type=arcfour auth_down_type=dsa\n"
            + "crypto pseudo.080020000c03 enc_up_type=arcfour\n");
    }

    @After
    public void stop() throws Exception {
        d.stop();
    }

    @Test
    public void tokenGetsSignedConnectionAndMasterKey() throws Exception {
        Daemon.Term t = d.terminal();
        String clientRand = "00112233445566778899aabbccddeeff";
        t.send("infoReq event=insert type=card id=4711 hw=test-terminal sn=080020000c00 clientRand=" + clientRand);
        Hashtable conn = t.expect("connInf");
        assertEquals("hard", conn.get("securityMode"));
        assertEquals("arcfour", conn.get("encryptUpType"));
        assertEquals("arcfour", conn.get("encryptDownType"));
        assertEquals("dsa", conn.get("authenticateDownType"));
        String serverRand = (String) conn.get("serverRand");
        String serverDH = (String) conn.get("serverDH");

        // The public key is read from the PEM file in the daemon's directory; stripping the armour
        // lines leaves base64 DER for an X.509 key spec.
        String pem = new String(Files.readAllBytes(new File(d.dir, "key.pem.pub").toPath()), "8859_1");
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]*-----", ""));
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
        // The signed text is clientRand, serverRand, serverDH and the two encryption types, joined
        // by colons. The signature hex is padded to 256 bytes, the size of a 2048-bit RSA
        // signature.
        verify.update((clientRand + ":" + serverRand + ":" + serverDH + ":arcfour:arcfour").getBytes("8859_1"));
        assertTrue(verify.verify(unsigned(new BigInteger((String) conn.get("signature"), 16), 256)));

        // y is a random 256-bit exponent, and 2^y mod P is the client half sent in connRsp.
        BigInteger y = new BigInteger(256, new SecureRandom());
        BigInteger clientDH = BigInteger.valueOf(2).modPow(y, P);
        t.send("connRsp hw=test-terminal clientDH=" + clientDH.toString(16));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Both sides reach serverDH^y mod P. The master key is SHA-256 over that secret as 256
        // fixed bytes, then clientRand and serverRand as text, written as 64 lowercase hex digits.
        sha.update(unsigned(new BigInteger(serverDH, 16).modPow(y, P), 256));
        sha.update(clientRand.getBytes("8859_1"));
        sha.update(serverRand.getBytes("8859_1"));
        String masterKey = String.format("%064x", new BigInteger(1, sha.digest()));
        String sid = d.sid("card.4711");
        // The permit for the card's session must end with this same key, which shows that the
        // daemon and the client derived it alike.
        assertTrue(d.sessiond.waitFor("permit " + sid, 5000));
        String permit = d.sessiond.received().lastElement().toString();
        assertTrue(permit.endsWith(" masterKey=" + masterKey));
        assertTrue(permit.indexOf(" securityMode=hard") != -1);
    }

    /** the value as unsigned big-endian bytes, padded to length */
    private static byte[] unsigned(BigInteger v, int length) {
        // toByteArray may add a leading zero sign byte or return fewer bytes than length, so the
        // last n bytes are copied right-aligned. 0x80 gives [00 80] at length 2 and [80] at length
        // 1.
        byte[] b = v.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(b.length, length);
        System.arraycopy(b, b.length - n, out, length - n, n);
        return out;
    }

    @Test
    public void hardModeGivesNoSessionWithoutAToken() throws Exception {
        Daemon.Term t = d.terminal();
        // Hard mode for this pseudo token ends in a connReq failure: the terminal is closed and no
        // create reaches the session daemon.
        t.insert("080020000c01", "pseudo", "080020000c01");
        assertTrue(((String) t.expect("protocolErrorInf").get("error")).startsWith("connReq failed"));
        assertTrue(t.closed());
        // waitFor returns false when no matching line arrives within the wait, here 500.
        assertFalse(d.sessiond.waitFor("create", 500));
    }

    @Test
    public void tokenWithoutEntryGetsTheDefaultsAfterASecuredCard() throws Exception {
        Daemon.Term t = d.terminal();
        // The card's hard entry is applied and the card is then removed, so the later insert shows
        // that those settings do not carry over to a token with no entry.
        t.send("infoReq event=insert type=card id=4711 hw=test-terminal sn=080020000c00 clientRand=01");
        assertEquals("hard", t.expect("connInf").get("securityMode"));
        t.send("infoReq event=remove type=card id=4711 hw=test-terminal sn=080020000c00");
        // This pseudo id has no crypto entry, so it gets soft mode and no up-encryption.
        t.insert("080020000c00", "pseudo", "080020000c00");
        Hashtable conn = t.expect("connInf");
        assertEquals("soft", conn.get("securityMode"));
        assertEquals("none", conn.get("encryptUpType"));
    }

    @Test
    public void softModeGivesAnInsecureSessionWithoutAToken() throws Exception {
        Daemon.Term t = d.terminal();
        t.send("infoReq event=insert type=pseudo id=080020000c02 hw=test-terminal sn=080020000c02 clientRand=01");
        Hashtable conn = t.expect("connInf");
        assertEquals("soft", conn.get("securityMode"));
        assertEquals("none", conn.get("encryptDownType"));
        assertEquals("none", conn.get("authenticateDownType"));
        // With no down authentication there is no signature and no serverDH, yet a session is
        // still created.
        assertNull(conn.get("signature"));
        assertNull(conn.get("serverDH"));
        assertTrue(d.sessiond.waitFor("create pseudo.080020000c02", 5000));
    }

    @Test
    public void entryWithoutModeIsSoft() throws Exception {
        Daemon.Term t = d.terminal();
        // The entry names arcfour for up-encryption but has no mode, so it comes out soft with no
        // up-encryption.
        t.insert("080020000c03", "pseudo", "080020000c03");
        Hashtable conn = t.expect("connInf");
        assertEquals("soft", conn.get("securityMode"));
        assertEquals("none", conn.get("encryptUpType"));
    }
}
