package auth.utauthd;

import auth.sdk.Log;

import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * SmartCardID obtains the ID of a smart card inserted in a terminal by
 * running the configured smart card word programs against it.
 *
 * A program is a string of words separated by white space; a word in
 * double quotes is data (it may hold spaces), a word ending in ':' is
 * a label, a word known to SmartCardWordsImpl is a command and any
 * other word is data.  The programs are run in order on each insert
 * that carries an ATR; the first one that returns an allowed ID
 * (returnID) gives the token type and ID of the insert.
 *
 * The terminal is asked for card exchanges with
 *   smartCardInf tag=&lt;tag&gt; apdu=&lt;hex&gt; [rlen=&lt;hex&gt; [bitmask=&lt;mask&gt;]]
 *   smartCardInf tag=&lt;tag&gt; reset=true
 * and answers with
 *   infoSmartCard data=&lt;hex&gt;   (an exchange)
 *   infoSmartCard atr=&lt;hex&gt;    (a reset)
 *   infoSmartCard error=&lt;text&gt; (either failed)
 */
public class SmartCardID {

    /** the card's ATR as properties (atr.raw, atr.ts, atr.t0, atr.hist, atr.histlen) */
    public Properties ATRprops;

    /** keepalive ticks after which an unanswered exchange has expired */
    private static final int MAX_TICKS = 3;

    private Terminal terminal;
    private String tag;
    private Vector allowableNames;
    private Vector programs;            // of Program
    private SmartCardWordsImpl words;

    private Hashtable insert;           // copy of the insert's args
    private Hashtable tempVars;         // shared with the words
    private boolean running;            // a program is under way
    private int progIdx;                // running program
    private int pc;                     // its next word
    private String handler;             // its exception handler label
    private boolean waiting;            // for an infoSmartCard
    private boolean waitReset;          // ... answering a cardReset
    private int ticks;                  // keepalives while waiting

    /** One compiled word program. */
    private static class Program {
        int number;                     // 1-based, for messages
        String[] names;                 // words as written
        String[] codes;                 // words as given to wordImpl
        Hashtable labels;               // label name -> Integer position
    }

    /**
     * Compile the word programs.  A program that cannot be compiled is
     * reported and left out.
     * @param terminal the terminal to send card exchanges to
     * @param config the programs, one String each
     * @param allowableNames the token types a program may return
     * @param tag the tag of the messages to the terminal
     */
    SmartCardID(Terminal terminal, Vector config, Vector allowableNames,
                String tag) {
        this.terminal = terminal;
        this.tag = tag;
        // With no names given, every ID a program returns is refused as not allowed.
        this.allowableNames = (allowableNames == null) ? new Vector() : allowableNames;
        ATRprops = new Properties();
        words = new SmartCardWordsImpl(this);
        programs = new Vector();
        if (config != null) {
            for (int i = 0; i < config.size(); i++) {
                try {
                    programs.addElement(compile(i + 1, (String) config.elementAt(i)));
                } catch (SmartCardIDException e) {
                    Log.configError("smart card program " + (i + 1)
                                    + " ignored: " + e.getMessage());
                }
            }
        }
        running = false;
        waiting = false;
    }

    /*
     * Split a program into words and labels.
     */
    private Program compile(int number, String text) throws SmartCardIDException {
        Vector names = new Vector();
        Vector codes = new Vector();
        Hashtable labels = new Hashtable();
        // A null program compiles to no words. It ends at once, and the next program is tried.
        int n = (text == null) ? 0 : text.length();
        int i = 0;

        while (true) {
            while (i < n && Character.isWhitespace(text.charAt(i)))
                i++;
            if (i >= n)
                break;
            if (text.charAt(i) == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0)
                    throw new SmartCardIDException("missing closing quote after: "
                                                   + text.substring(i));
                // The name keeps the quotes for messages, but the code drops them. A quoted word
                // is never looked up as a command, so "\"a b\"" is the data a b.
                names.addElement(text.substring(i, end + 1));
                codes.addElement(text.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            int start = i;
            while (i < n && !Character.isWhitespace(text.charAt(i)))
                i++;
            String token = text.substring(start, i);
            // A lone ":" is an ordinary word. A label points at the index of the following word,
            // and a label at the end points past the last word, which ends the program.
            if (token.length() > 1 && token.endsWith(":")) {
                String label = token.substring(0, token.length() - 1);
                if (labels.containsKey(label))
                    throw new SmartCardIDException("label defined twice: " + label);
                labels.put(label, Integer.valueOf(codes.size()));
                continue;
            }
            String code;
            try {
                code = words.getCmdWordCode(token);
            } catch (SmartCardWordException e) {
                // A word unknown to the word implementation is kept as data.
                code = token;           // data
            }
            names.addElement(token);
            codes.addElement(code);
        }

        Program p = new Program();
        p.number = number;
        p.names = new String[names.size()];
        names.copyInto(p.names);
        p.codes = new String[codes.size()];
        codes.copyInto(p.codes);
        p.labels = labels;
        return p;
    }

    /**
     * Handle a message of the terminal about the card.
     * @param command infoReq (event insert or remove) or infoSmartCard
     * @param args the message; on completion of an insert it holds the
     *        insert, with type and id of the card if a program gave them
     * @return true when done, false while waiting for the card
     * @exception SmartCardIDException bad ATR, failing program, or an
     *        unexpected or late answer
     */
    boolean process(String command, Hashtable args) throws SmartCardIDException {
        if (command.equals("infoReq")) {
            String event = (String) args.get("event");
            if ("insert".equals(event))
                return insert(args);
            if ("remove".equals(event))
                reset();
            return true;
        }
        if (command.equals("infoSmartCard"))
            return answer(args);
        throw new SmartCardIDException("unexpected command: " + command);
    }

    /**
     * Count a keepalive of the terminal; an exchange that has not been
     * answered after MAX_TICKS of them has expired.
     */
    void tick() {
        // ticks stops at MAX_TICKS. Expiry only takes effect when the late answer arrives and
        // answer() refuses it.
        if (waiting && ticks < MAX_TICKS) {
            ticks++;
            if (ticks == MAX_TICKS)
                Log.debug("SmartCardID " + tag + ": wait for the card expired");
        }
    }

    public String toString() {
        String s = "SmartCardID[tag=" + tag + ", programs=" + programs.size();
        if (running)
            s += ", program " + ((Program) programs.elementAt(progIdx)).number
                 + " word " + pc;
        if (waiting)
            s += ", waiting (" + ticks + " ticks)";
        return s + "]";
    }

    /*
     * A card was inserted: start the programs if it has an ATR.
     */
    private boolean insert(Hashtable args) throws SmartCardIDException {
        // A new insert drops any program still running or waiting for the previous card.
        reset();
        // A copy, so later changes to args do not reach the insert. Every program starts its
        // variables from it.
        insert = (Hashtable) args.clone();
        String atr = (String) args.get("atr");
        // Without an ATR no program runs, and args is left without type or id.
        if (atr == null)
            return true;
        parseATR(atr);
        running = true;
        progIdx = 0;
        startProgram();
        return run(args);
    }

    /*
     * The terminal answered an exchange or a reset.
     */
    private boolean answer(Hashtable args) throws SmartCardIDException {
        // An answer with no exchange pending discards the state before reporting.
        if (!waiting) {
            reset();
            throw new SmartCardIDException("smart card answer not expected");
        }
        if (ticks >= MAX_TICKS) {
            reset();
            throw new SmartCardIDException("smart card did not answer in time");
        }
        waiting = false;
        ticks = 0;

        String error = (String) args.get("error");
        if (error != null) {
            // fail either throws or moves pc to the exception handler. In the latter case run
            // continues from there.
            fail(-1, "smart card error: " + error);
        } else if (waitReset) {
            String atr = (String) args.get("atr");
            if (atr == null) {
                fail(-1, "no atr in the answer to cardReset");
            } else {
                try {
                    parseATR(atr);
                } catch (SmartCardIDException e) {
                    fail(-1, e.getMessage());
                }
            }
        } else {
            String data = (String) args.get("data");
            if (data == null)
                fail(-1, "no data in the answer to exchangeAPDU");
            else
                words.push(data);
        }
        return run(args);
    }

    /*
     * Run the programs from the current word on.
     */
    private boolean run(Hashtable args) throws SmartCardIDException {
        while (progIdx < programs.size()) {
            Program p = (Program) programs.elementAt(progIdx);
            while (pc < p.codes.length) {
                // pc is advanced before the word runs, so Jump and fail can overwrite it and a
                // wait resumes after this word.
                int at = pc++;
                int rc;
                String failure = null;
                try {
                    rc = words.wordImpl(p.codes[at], tempVars);
                } catch (SmartCardWordException e) {
                    rc = -1;
                    failure = e.getMessage();
                } catch (EmptyStackException e) {
                    rc = -1;
                    failure = "stack is empty";
                } catch (NumberFormatException e) {
                    rc = -1;
                    failure = "bad number: " + e.getMessage();
                } catch (RuntimeException e) {
                    rc = -1;
                    failure = e.toString();
                }

                Hashtable h;
                switch (rc) {
                case -1:
                    break;
                case SmartCardWordsImpl.Next_Word:
                case SmartCardWordsImpl.Debug_Set:
                    break;
                // No answer is awaited for a plain send, so the program goes straight on.
                case SmartCardWordsImpl.Send_APDU:
                    h = new Hashtable();
                    h.put("tag", tag);
                    h.put("apdu", var("_WI_Xchange_APDU.APDU"));
                    send(h);
                    break;
                case SmartCardWordsImpl.Xchange_APDU:
                    h = new Hashtable();
                    h.put("tag", tag);
                    h.put("apdu", var("_WI_Xchange_APDU.APDU"));
                    h.put("rlen", var("_WI_Xchange_APDU.rlen"));
                    if (tempVars.get("_WI_Xchange_APDU.bitmask") != null)
                        h.put("bitmask", var("_WI_Xchange_APDU.bitmask"));
                    send(h);
                    // Suspends here. answer() resumes run at pc when the terminal replies.
                    startWait(false);
                    return false;
                case SmartCardWordsImpl.Card_Reset:
                    h = new Hashtable();
                    h.put("tag", tag);
                    h.put("reset", "true");
                    send(h);
                    startWait(true);
                    return false;
                case SmartCardWordsImpl.ID_Available:
                    String name = var("_WI_TokenID.name");
                    if (!allowableNames.contains(name)) {
                        failure = "token type [" + name + "] is not allowed";
                        break;
                    }
                    String id = var("_WI_TokenID.ID");
                    // The caller gets the insert's fields with type and id added.
                    args.putAll(insert);
                    args.put("type", name);
                    args.put("id", id);
                    Log.debug("SmartCardID " + tag + ": program " + p.number
                              + " gives " + name + "." + id);
                    running = false;
                    return true;
                case SmartCardWordsImpl.No_ID:
                    // Ends this program without failing, and the next program is tried.
                    pc = p.codes.length;
                    break;
                case SmartCardWordsImpl.Display_Message:
                case SmartCardWordsImpl.Log_Message:
                    String msg = var("_WI_Display_Message");
                    if (msg.endsWith("\n"))
                        msg = msg.substring(0, msg.length() - 1);
                    Log.notice(msg);
                    break;
                case SmartCardWordsImpl.Jump:
                    String label = var("_WI_Jump_Label");
                    Integer to = (Integer) p.labels.get(label);
                    if (to == null)
                        failure = "unknown label [" + label + "]";
                    else
                        pc = to.intValue();
                    break;
                case SmartCardWordsImpl.Set_Exception_Handler:
                    // Only the name is kept. It is looked up when a failure happens, and stays set
                    // when the handler code runs.
                    handler = var("_WI_Jump_Label");
                    break;
                default:
                    failure = "unknown result code " + rc;
                    break;
                }
                if (failure != null)
                    fail(at, failure);
            }

            // off the end of the program, or return: try the next one
            progIdx++;
            if (progIdx < programs.size())
                startProgram();
        }

        // No program gave an allowed ID. args gets the insert without type or id, and processing
        // of the insert is complete.
        args.putAll(insert);
        running = false;
        return true;
    }

    /*
     * A word (at, or -1 for an answer of the terminal) failed: go on at
     * the program's exception handler, or give up.
     */
    private void fail(int at, String failure) throws SmartCardIDException {
        Program p = (Program) programs.elementAt(progIdx);
        String where = "program " + p.number
                       + ((at < 0) ? "" : ", word " + (at + 1) + " [" + p.names[at] + "]");
        if (handler == null) {
            reset();
            throw new SmartCardIDException(where + ": " + failure);
        }
        Integer to = (Integer) p.labels.get(handler);
        if (to == null) {
            String label = handler;
            reset();
            throw new SmartCardIDException(where + ": " + failure
                                           + "; unknown exception handler label [" + label + "]");
        }
        Log.debug("SmartCardID " + tag + ": " + where + ": " + failure
                  + "; going on at " + handler);
        pc = to.intValue();
    }

    /*
     * Fresh state for the program progIdx.
     */
    private void startProgram() {
        // Each program starts with an empty stack and variables copied from the insert, so nothing
        // leaks from a previous program.
        words.clear();
        tempVars = (Hashtable) insert.clone();
        pc = 0;
        handler = null;
    }

    private void startWait(boolean reset) {
        waiting = true;
        waitReset = reset;
        ticks = 0;
    }

    /*
     * Forget the card.
     */
    private void reset() {
        running = false;
        waiting = false;
        waitReset = false;
        ticks = 0;
        insert = null;
        tempVars = null;
        handler = null;
        pc = 0;
        progIdx = 0;
        ATRprops.clear();
        words.clear();
    }

    private String var(String name) throws SmartCardIDException {
        Object value = tempVars.get(name);
        if (value == null) {
            // A missing word result bypasses the exception handler. The card state is discarded
            // and the program run ends.
            reset();
            throw new SmartCardIDException("word result missing: " + name);
        }
        return value.toString();
    }

    private void send(Hashtable h) throws SmartCardIDException {
        Log.debug("SmartCardID " + tag + ": smartCardInf " + h);
        if (!terminal.write("smartCardInf", h)) {
            reset();
            throw new SmartCardIDException("cannot send smartCardInf to the terminal");
        }
    }

    /*
     * Parse an ATR (ISO 7816-3) into ATRprops.
     */
    private void parseATR(String atr) throws SmartCardIDException {
        // "3b021450" gives T0=0x02: two historical bytes and no interface bytes. pos=2, so
        // atr.hist="1450" and atr.histlen="2".
        String raw = atr.trim().toLowerCase();
        int n = raw.length() / 2;
        if ((raw.length() & 1) != 0)
            throw new SmartCardIDException("ATR has an odd number of hex digits: " + atr);
        int[] b = new int[n];
        for (int i = 0; i < n; i++) {
            int hi = Character.digit(raw.charAt(2 * i), 16);
            int lo = Character.digit(raw.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new SmartCardIDException("ATR is not hex: " + atr);
            b[i] = (hi << 4) | lo;
        }
        if (n < 2)
            throw new SmartCardIDException("ATR too short: " + atr);

        int k = b[1] & 0x0f;            // number of historical bytes
        int y = b[1] >> 4;              // which of TAi TBi TCi TDi follow
        int pos = 2;
        while (true) {
            // Skip TAi, TBi and TCi for each of bits 1, 2 and 4 set in Y. With Y=0x9, one byte
            // (TA) is skipped and TD is read next.
            pos += (y & 1) + ((y >> 1) & 1) + ((y >> 2) & 1);
            if ((y & 8) == 0)
                break;
            if (pos >= n)
                throw new SmartCardIDException("ATR interface bytes missing: " + atr);
            // Only the high nibble of TDi, the next Y, is used.
            y = b[pos++] >> 4;
        }
        if (pos + k > n)
            throw new SmartCardIDException("ATR bytes missing: " + atr);
        // One byte past the historical bytes is taken as TCK and accepted without checking. Two or
        // more are refused.
        if (n - (pos + k) > 1)          // at most TCK may follow
            throw new SmartCardIDException("ATR too long: " + atr);

        Properties props = new Properties();
        props.setProperty("atr.raw", raw);
        props.setProperty("atr.ts", raw.substring(0, 2));
        props.setProperty("atr.t0", raw.substring(2, 4));
        props.setProperty("atr.hist", raw.substring(2 * pos, 2 * (pos + k)));
        // The length is written in hex, so 15 historical bytes give "f".
        props.setProperty("atr.histlen", Integer.toString(k, 16));
        // ATRprops is replaced only after the whole ATR has been checked. A parse failure leaves
        // it unchanged.
        ATRprops.clear();
        ATRprops.putAll(props);
    }
}
