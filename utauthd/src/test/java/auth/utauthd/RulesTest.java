/*
 * Checks three building blocks with no daemon running. Protocol.parse must read back the single
 * line AuthWriter writes. SessionId must parse "partial:secret" ids and hide the secret. Mutex
 * must let its holder lock it again while every other thread waits until it is fully released.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import auth.protocol.AuthWriter;
import auth.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The rules the daemon's jobs rest on: the line protocol, session ids
 * and the terminal lock.
 */
public class RulesTest {

    @Test
    public void protocolReadsBackWhatAuthWriterWrites() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hashtable h = new Hashtable();
        h.put("msg", "a b=c\nd%e");
        h.put("empty", "");
        // The values hold a space, '=', a newline and '%', so the writer must escape them to keep
        // the record one line that parse can split back; the empty value must also survive the
        // trip.
        assertTrue(new AuthWriter(bytes).write("controlInf", h));
        String line = bytes.toString("8859_1");
        assertTrue(line.endsWith("\n"));
        assertEquals(1, line.split("\n").length);

        // parse gets the line without its newline and files the command word under "_command";
        // once that key is removed, what is left must equal the map that was written.
        Hashtable back = Protocol.parse(line.substring(0, line.length() - 1));
        assertEquals("controlInf", back.remove("_command"));
        assertEquals(h, back);

        // A bare word after the command becomes a key with an empty value.
        Hashtable words = Protocol.parse("callme 1:abcd key=value");
        assertEquals("", words.get("1:abcd"));
        assertEquals("value", words.get("key"));
        // An empty line, a broken percent escape and an empty key each make parse return null
        // rather than a partial map.
        assertNull(Protocol.parse(""));
        assertNull(Protocol.parse("infoReq id=%zz"));
        assertNull(Protocol.parse("infoReq =x"));
    }

    @Test
    public void sessionIdKeepsItsSecretAndRefusesMalformedIds() {
        // The part before the colon is the partial id and the only part toString shows; equals and
        // hashCode also take the hex secret after it, so "12:00fe" differs.
        SessionId sid = new SessionId("12:00ff");
        assertEquals("12", sid.partialId());
        assertEquals("12", sid.toString());
        assertEquals(sid, new SessionId("12:00ff"));
        assertEquals(sid.hashCode(), new SessionId("12:00ff").hashCode());
        assertFalse(sid.equals(new SessionId("12:00fe")));

        // Rejected: no id, no colon, an empty part on either side, a letter in the partial id, and
        // a non-hex digit or a space in the secret.
        String[] bad = { null, "", "12", "12:", ":00ff", "1a:00ff", "12:00fg", "12:00 ff" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new SessionId(bad[i]);
                fail("accepted " + bad[i]);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Test
    public void mutexIsReentrantAndHeldByOneThread() throws Exception {
        final Mutex m = new Mutex();
        // assert_ tells whether the calling thread holds the lock: after two locks and one unlock
        // it is still held once.
        assertFalse(m.assert_());
        m.lock();
        m.lock();
        m.unlock();
        assertTrue(m.assert_());

        final boolean[] got = new boolean[1];
        Thread other = new Thread() {
            public void run() {
                try {
                    m.lock();
                    got[0] = m.assert_();
                    m.unlock();
                } catch (DeadlockException e) {
                }
            }
        };
        // The other thread must still be blocked after a 200 ms join; the main thread's second
        // unlock frees the lock, so the main thread no longer holds it and the other thread finds
        // itself the holder.
        other.start();
        other.join(200);
        assertTrue(other.isAlive());
        m.unlock();
        assertFalse(m.assert_());
        other.join(5000);
        assertTrue(got[0]);
    }
}
