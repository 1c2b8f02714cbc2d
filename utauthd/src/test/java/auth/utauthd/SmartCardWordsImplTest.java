/*
 * Drives SmartCardWordsImpl directly, with no card and no daemon. run turns each token into a word
 * code or leaves it as data, and wordImpl runs it against the shared stack. pop then reads the
 * stack top back through returnID into tempVars. Tests cover hex arithmetic and comparison,
 * chopping and padding by characters and bytes, the tag/length buffer parser and the word-list
 * checks, including the messages of failing words. Each helper call leaves the stack as the next
 * call finds it, unless assertResult clears it first.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.junit.Before;
import org.junit.Test;

/**
 * Word-level tests of SmartCardWordsImpl: words are run as a program
 * runs them, by their codes, and results are read back through returnID.
 */
public class SmartCardWordsImplTest {

    private SmartCardWordsImpl impl;
    private Hashtable tempVars;

    @Before
    public void setUp() {
        // The cast selects the constructor that takes a SmartCardID; no card is given.
        impl = new SmartCardWordsImpl((SmartCardID) null);
        tempVars = new Hashtable();
    }

    /** Runs the white-space separated words; tokens that are no word are pushed as data. */
    private void run(String program) throws Exception {
        for (StringTokenizer st = new StringTokenizer(program); st.hasMoreTokens(); ) {
            String token = st.nextToken();
            String code;
            try {
                // A token that is no command word makes getCmdWordCode throw. The token itself is
                // then handed to wordImpl, which pushes it as data.
                code = impl.getCmdWordCode(token);
            } catch (SmartCardWordException e) {
                code = token;
            }
            impl.wordImpl(code, tempVars);
        }
    }

    /** Pops the stack top through returnID. */
    private String pop() throws Exception {
        // returnID takes the name on top and the value below it, and the value is read back from
        // tempVars under _WI_TokenID.ID.
        impl.push("name");
        assertEquals(SmartCardWordsImpl.ID_Available,
                     impl.wordImpl(impl.getCmdWordCode("returnID"), tempVars));
        return (String) tempVars.get("_WI_TokenID.ID");
    }

    private void assertResult(String expected, String program) throws Exception {
        impl.clearStack();
        run(program);
        assertEquals(program, expected, pop());
    }

    /** The program, run on the current stack, must throw with the message part. */
    private void assertFails(String message, String program) {
        try {
            run(program);
            fail("no failure: " + program);
        } catch (Exception e) {
            assertTrue(program + ": " + e, String.valueOf(e.getMessage()).contains(message));
        }
    }

    @Test
    public void arithmetic() throws Exception {
        // Operands are hex, so a + 5 is f and FF * 2 is 1fe. Results come back in lowercase hex,
        // with a minus sign when negative.
        assertResult("f", "a 5 +");
        assertResult("2", "5 3 -");
        assertResult("-2", "3 5 -");
        assertResult("1fe", "FF 2 *");

        impl.clearStack();
        run("7 2 /");                       // quotient on top of remainder
        assertEquals("3", pop());
        assertEquals("1", pop());

        assertResult("true", "3 5 <");
        assertResult("false", "5 5 <");
        assertResult("true", "5 5 <=");
        assertResult("true", "b a >");
        assertResult("false", "a b >=");
        // "=" matches 0A and 0a but not a and 0a, so it compares the text without regard to case,
        // not the numeric value.
        assertResult("true", "0A 0a =");
        assertResult("false", "a 0a =");

        // A zero divisor fails, and a non-hex operand fails with the operand named in the message.
        assertFails("divide by zero", "7 0 /");
        assertFails("zz", "zz 1 +");
    }

    @Test
    public void chop() throws Exception {
        // chop counts characters and hexchop counts bytes, so byte offset 1, length 2 of A1B2C3 is
        // b2c3.
        assertResult("bcd", "abcdef 1 3 chop");
        assertResult("abc", "abc 0 3 chop");
        assertResult("b2c3", "A1B2C3 1 2 hexchop");

        // Offset 3 of a 3-character string fails even with length 0, and offset 1 with length 3
        // runs one past the end. a1b2 has only two bytes, so bytes 1 and 2 overrun.
        assertFails("length or offset out of range", "abc 3 0 chop");
        assertFails("length or offset out of range", "abc 1 3 chop");
        assertFails("length or offset out of range", "a1b2 1 2 hexchop");
    }

    @Test
    public void padding() throws Exception {
        // The pad repeats from its start until the target length is reached: 5 - 2 leaves 3
        // characters, xyx. An input already longer than the target is left as it is.
        assertResult("xyxab", "ab xy 5 padLeft");
        assertResult("abxyx", "ab xy 5 padRight");
        assertResult("abcdef", "abcdef xy 3 padLeft");

        // Lengths here are bytes, so AB padded to 3 bytes with 12 gives 1212ab.
        assertResult("1212ab", "AB 12 3 hexpadLeft");
        assertResult("ab1212", "ab 12 3 hexpadRight");
        // odd input: the pad completes its byte pattern
        assertResult("121abc", "abc 12 3 hexpadLeft");
        assertResult("abc212", "abc 12 3 hexpadRight");
        assertResult("a1b2c3", "a1b2c3 12 2 hexpadLeft");
        assertResult("0000a5cafebabe00", "a5cafebabe00 00 8 hexpadLeft");

        // A non-hex input fails with itself in the message; a pad of 100 and an empty pad fail
        // too.
        assertFails("xy", "xy 12 3 hexpadLeft");

        assertFails("pad value too large", "ab 100 3 hexpadLeft");
        impl.push("ab");
        // The empty pad is pushed directly, because run never produces an empty token.
        impl.push("");
        assertFails("pad value is empty", "5 padRight");
    }

    @Test
    public void tBufferParsing() throws Exception {
        // tags 9f, 0a, 5f with value lengths 2, 3, 4
        run("9f020a035f04 bigEndian 81 2 1 setupTbufferParser");
        // parseTbuffer pushes the offset, then the length, then the found flag on top. Offsets are
        // running sums of the earlier value lengths: 0, 0 + 2, 2 + 3.
        run("0A parseTbuffer");
        assertEquals("true", pop());
        assertEquals("3", pop());           // value length
        assertEquals("2", pop());           // value offset
        run("5f parseTbuffer");
        assertEquals("true", pop());
        assertEquals("4", pop());
        assertEquals("5", pop());
        // Each search goes on from where the last one stopped, so 9f, which lies behind 5f, is not
        // found. The miss rewinds, and the next search finds it at offset 0.
        run("9f parseTbuffer");              // past it: not found, rewinds
        assertEquals("false", pop());
        run("9f parseTbuffer");
        assertEquals("true", pop());
        assertEquals("2", pop());
        assertEquals("0", pop());

        // flag 81 announces a 2-byte length
        run("9f8101020a01 bigEndian 81 2 1 setupTbufferParser 0a parseTbuffer");
        assertEquals("true", pop());
        assertEquals("1", pop());
        assertEquals("102", pop());
        run("9f8101020a01 littleEndian 81 2 1 setupTbufferParser 0a parseTbuffer");
        assertEquals("true", pop());
        assertEquals("1", pop());
        assertEquals("201", pop());
    }

    @Test
    public void tBufferErrors() throws Exception {
        assertFails("not properly initialized", "9f parseTbuffer");
        // Setup rejects a buffer with an odd number of hex digits and an unknown endian word.
        assertFails("tBuffer length is odd", "9f0 bigEndian 81 2 1 setupTbufferParser");
        assertFails("invalid endian specification", "9f02 middle 81 2 1 setupTbufferParser");
        // a failed setup leaves the parser unusable
        assertFails("not properly initialized", "9f parseTbuffer");

        run("9f02 bigEndian 81 2 1 setupTbufferParser");
        // With a one-byte tag length, both a two-byte tag and a half-byte tag are refused.
        assertFails("tag larger than required tag length", "9f02 parseTbuffer");
        assertFails("tag smaller than required tag length", "9 parseTbuffer");
    }

    @Test
    public void wordChecks() throws Exception {
        impl.push("dup swap hexchop");
        // isWord pushes true when every word in the list is known. Otherwise it pushes the first
        // unknown word and then false on top of it.
        run("isWord");
        assertEquals("true", pop());

        impl.push("dup bogus swap other");
        run("isWord");
        assertEquals("false", pop());
        assertEquals("bogus", pop());       // only the first non-word

        impl.push("dup swap");
        run("needWords");
        assertEquals("true", pop());

        impl.push("dup bogus");
        // Where isWord would push false, needWords fails and names the first unknown word.
        assertFails("required word not a SwapDrop word: bogus", "needWords");
    }
}
