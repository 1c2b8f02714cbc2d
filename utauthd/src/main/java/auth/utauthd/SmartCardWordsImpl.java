/*
 * Runs a small stack language for smart card handling, one token per call to wordImpl. A token
 * that does not start with the prefix char is a literal and is pushed onto configStack. Any other
 * token is a word code, made of the prefix char and the word's decimal index as built by
 * populateCmdList and getCmdWordCode, and it runs against that stack of strings. Most words read
 * and write hex text through BigInteger, and booleans are the strings "true" and "false". A word
 * that needs the caller (APDU exchange, messages, jumps, token IDs, card reset) leaves its
 * arguments in the caller's tempVars under "_WI_" keys and returns a result code. The T-buffer
 * words keep parser state in fields from setupTbufferParser to the parseTbuffer calls that follow.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * This class performs the tasks associated with the various
 * SmartCard words which are supported.  Each word is executed
 * against the configuration stack and a result code is returned.
 */
public class SmartCardWordsImpl {

    private static final String SCCS_ID = "@(#)SmartCardWordsImpl.java\t1.22 02/12/17 SMI";

    /**
     * Supplies ATRprops for getprop on names starting with "atr."; that lookup dereferences it, so
     * it must be set for such reads.
     */
    private  SmartCardID scid;
    /**
     * Operand stack of Strings. A binary word pops its right operand first, so in "a b -" op1 is b
     * and the deeper a is the left side.
     */
    private  Stack configStack;
    /**
     * Only these two exact, case-sensitive strings count as booleans; checkBoolean rejects "TRUE",
     * "1" and the like.
     */
    private  String bTRUE = "true";
    private  String bFALSE = "false";
    /**
     * Holds setprop values whose names lack the "atr." and "dtu." prefixes; clearProperties
     * empties it.
     */
    private  Properties configProps;
    /**
     * Word-name to code table, built lazily on the first getCmdWordCode, isWord or needWords call
     * on this instance.
     */
    private  Hashtable clist = null;

    /**
     * Tag width in hex characters, twice the byte count. setupTbufferParser sets it, or
     * parseTbuffer takes it from each tag when useTagLength is on.
     */
    private int tagLength;
    private boolean useTagLength;
    /**
     * Lowercase hex text which, found where a length byte would start, marks that a
     * bigLengthSize-byte length follows.
     */
    private String bigLengthFlag;
    private int bigLengthSize;
    /**
     * When false, the length field's byte order is reversed with flipEndian before it is parsed as
     * hex.
     */
    private boolean bigLengthEndian;
    /**
     * Lowercase hex text of consecutive tag and length headers. The scan never skips value bytes,
     * so values are counted only through vBufferOffset.
     */
    private String tBuffer = null;
    /**
     * Index in tBuffer where the next scan begins; it stays past a matched header, so repeated
     * parseTbuffer calls search forward.
     */
    private int tBufferPos;
    /**
     * Cleared at the start of setupTbufferParser and set only once all its checks pass;
     * parseTbuffer refuses to run while it is false.
     */
    private boolean tBufferValid = false;
    /**
     * Running sum of the value lengths of the headers passed so far, which gives the matched
     * value's offset in separate value data.
     */
    private int vBufferOffset;
    /**
     * Setup arguments are lowercased and compared with these spellings lowercased, so "USETAG" and
     * "BigEndian" are both accepted.
     */
    private String useTagLengthFlag = "useTag";
    private String useBigEndianFlag = "bigEndian";
    private String useLittleEndianFlag = "littleEndian";

    /**
     * Set by setprop "debug.msg" and reset by clearProperties; msgDebug shows its text only while
     * it is true.
     */
    private boolean debugMessage = false;

    /**
     * In the code shown, this stack is only created in the constructor and emptied in clearStack.
     */
    private Stack executeControl;

    /**
     * A word code is this char followed by the decimal index digits, e.g. setprop becomes this
     * char plus "10"; the char is 0xFF written in octal.
     */
    final static char CMD_prefixchar		= '\377';      // prefix char for codes

    /**
     * Code zero picks the literal-push case. No word is given zero, so a parsed code never lands
     * there.
     */
    private final static int    IDX_nocode			= 0;

    /**
     * Each CMD_ string is a word as spelled in the configuration and the IDX_ after it is its
     * code. The codes must all differ, since they serve as switch labels in wordImpl and as the
     * digits of the encoded words.
     */
    private final static String CMD_setprop		= "setprop";
    private final static int    IDX_setprop		= 10;
    private final static String CMD_getprop		= "getprop";
    private final static int    IDX_getprop		= 11;

    private final static String CMD_add			= "+";
    private final static int    IDX_add			= 22;
    private final static String CMD_subtract		= "-";
    private final static int    IDX_subtract		= 23;

    private final static String CMD_equals		= "=";
    private final static int    IDX_equals		= 30;
    private final static String CMD_hexequals		= "hexequals";
    private final static int    IDX_hexequals		= 130;
    private final static String CMD_lessThan		= "<";
    private final static int    IDX_lessThan		= 31;
    private final static String CMD_lessThanOrEqual	= "<=";
    private final static int    IDX_lessThanOrEqual	= 32;
    private final static String CMD_greaterThan		= ">";
    private final static int    IDX_greaterThan		= 33;
    private final static String CMD_greaterThanOrEqual	= ">=";
    private final static int    IDX_greaterThanOrEqual	= 34;
    private final static String CMD_multiply		= "*";
    private final static int    IDX_multiply		= 35;
    private final static String CMD_divide		= "/";
    private final static int    IDX_divide		= 36;
    private final static String CMD_length		= "length";
    private final static int    IDX_length		= 40;
    private final static String CMD_hexlength		= "hexlength";
    private final static int    IDX_hexlength		= 140;
    private final static String CMD_chop		= "chop";
    private final static int    IDX_chop		= 41;
    private final static String CMD_hexchop		= "hexchop";
    private final static int    IDX_hexchop		= 141;
    private final static String CMD_toUpper		= "toUpper";
    private final static int    IDX_toUpper		= 42;
    private final static String CMD_toLower		= "toLower";
    private final static int    IDX_toLower		= 142;
    private final static String CMD_toASCII		= "toASCII";
    private final static int    IDX_toASCII		= 242;
    private final static String CMD_toHEX		= "toHEX";
    private final static int    IDX_toHEX		= 342;
    private final static String CMD_findString		= "findString";
    private final static int    IDX_findString		= 442;
    private final static String CMD_padLeft		= "padLeft";
    private final static int    IDX_padLeft		= 542;
    private final static String CMD_hexpadLeft		= "hexpadLeft";
    private final static int    IDX_hexpadLeft		= 642;
    private final static String CMD_padRight		= "padRight";
    private final static int    IDX_padRight		= 742;
    private final static String CMD_hexpadRight		= "hexpadRight";
    private final static int    IDX_hexpadRight		= 842;

    private final static String CMD_dup			= "dup";
    private final static int    IDX_dup			= 43;
    private final static String CMD_drop		= "drop";
    private final static int    IDX_drop		= 44;
    private final static String CMD_not			= "!";
    private final static int    IDX_not			= 45;
    private final static String CMD_concat		= "concat";
    private final static int    IDX_concat		= 46;
    private final static String CMD_swap		= "swap";
    private final static int    IDX_swap		= 47;
    private final static String CMD_clearstack		= "clearstack";
    private final static int    IDX_clearstack		= 48;

    private final static String CMD_sendAPDU		= "sendAPDU";
    private final static int    IDX_sendAPDU		= 50;
    private final static String CMD_exchangeAPDU		= "exchangeAPDU";
    private final static int    IDX_exchangeAPDU		= 51;
    private final static String CMD_exchangeAPDUwHash	= "exchangeAPDUwithHash";
    private final static int    IDX_exchangeAPDUwHash	= 52;

    private final static String CMD_shiftBytesRIGHT	= "shiftBytesRIGHT";
    private final static int    IDX_shiftBytesRIGHT	= 60;
    private final static String CMD_shiftBytesLEFT	= "shiftBytesLEFT";
    private final static int    IDX_shiftBytesLEFT	= 61;
    private final static String CMD_shiftBitsRIGHT	= "shiftBitsRIGHT";
    private final static int    IDX_shiftBitsRIGHT	= 62;
    private final static String CMD_shiftBitsLEFT	= "shiftBitsLEFT";
    private final static int    IDX_shiftBitsLEFT	= 63;

    private final static String CMD_maskAND		= "&";
    private final static int    IDX_maskAND		= 64;
    private final static String CMD_maskOR		= "|";
    private final static int    IDX_maskOR		= 65;
    private final static String CMD_complement		= "~";
    private final static int    IDX_complement		= 66;
    private final static String CMD_andNot		= "&~";
    private final static int    IDX_andNot		= 67;
    private final static String CMD_xor			= "^";
    private final static int    IDX_xor			= 68;
    private final static String CMD_setBit		= "setBit";
    private final static int    IDX_setBit		= 69;
    private final static String CMD_clearBit		= "clearBit";
    private final static int    IDX_clearBit		= 70;
    private final static String CMD_flipBit		= "flipBit";
    private final static int    IDX_flipBit		= 71;
    private final static String CMD_testBit		= "testBit";
    private final static int    IDX_testBit		= 72;


    private final static String CMD_msg			= "msg";
    private final static int    IDX_msg			= 80;
    private final static String CMD_msgDebug		= "msgDebug";
    private final static int    IDX_msgDebug		= 81;
    private final static String CMD_msgLog		= "msgLog";
    private final static int    IDX_msgLog		= 82;

    private final static String CMD_showstack		= "showstack";
    private final static int    IDX_showstack		= 83;

    private final static String CMD_jmp			= "jmp";
    private final static int    IDX_jmp			= 90;
    private final static String CMD_jmpIfTrue		= "jmpIfTrue";
    private final static int    IDX_jmpIfTrue		= 91;
    private final static String CMD_jmpIfFalse		= "jmpIfFalse";
    private final static int    IDX_jmpIfFalse		= 92;
    private final static String CMD_returnID		= "returnID";
    private final static int    IDX_returnID		= 93;
    private final static String CMD_return		= "return";
    private final static int    IDX_return		= 94;
    private final static String CMD_onException		= "onException";
    private final static int    IDX_onException		= 95;

    private final static String CMD_cardReset		= "cardReset";
    private final static int    IDX_cardReset		=100;
    private final static String CMD_hasSession		= "hasSession";
    private final static int    IDX_hasSession		=101;
    private final static String CMD_isWord		= "isWord";
    private final static int    IDX_isWord		=102;
    private final static String CMD_needWords		= "needWords";
    private final static int    IDX_needWords		=103;
    private final static String CMD_setupTbufferParser	= "setupTbufferParser";
    private final static int    IDX_setupTbufferParser	=104;
    private final static String CMD_parseTbuffer	= "parseTbuffer";
    private final static int    IDX_parseTbuffer	=204;


    /**
     * Result codes of wordImpl. Next_Word means the word finished here and the caller goes on with
     * the next token; the other codes ask the caller to act on values the word left in tempVars.
     */
    final static int Next_Word                        =  0;
    final static int Send_APDU                        = 10;
    final static int Xchange_APDU                     = 11;
    final static int ID_Available                     = 20;
    final static int No_ID                            = 21;
    final static int Display_Message                  = 30;
    final static int Log_Message                      = 31;
    final static int Debug_Set                        = 32;
    final static int Jump                             = 40;

    // code for the exception handler
    final static int Set_Exception_Handler            = 50;

    // code for the cardReset word
    final static int Card_Reset                       =100;


    /**
     * Builds a working interpreter with empty stacks and properties. debugMessage starts false and
     * the T-buffer parser starts invalid.
     */
    public SmartCardWordsImpl(SmartCardID scid) {
    	this.scid = scid;

        // system
        executeControl = new Stack();
        configStack = new Stack();
        configProps = new Properties();
    }

    /**
     * Only fills the given table with word codes. The stacks, properties, scid and clist stay
     * unset, so wordImpl and the push methods belong to instances built by the other constructor.
     */
    public SmartCardWordsImpl(Hashtable clist) {

        // fills the given table with the word codes only

        populateCmdList(clist);
    }



    /** Performs the boolean check between true and false.
     *  @param  trueFalse   The String to check against TRUE or FALSE
     */
    private boolean checkBoolean(String trueFalse) throws NumberFormatException
    {
        // The comparison is exact and case-sensitive. Any other text throws NumberFormatException,
        // which callers of wordImpl see as a wrong operand type.
        if ( trueFalse.equals(bTRUE) ) return true;
        else if ( trueFalse.equals(bFALSE) ) return false;

        throw(new NumberFormatException("Invalid boolean word: [" +
	                                trueFalse + "]"));
    }



    /**
     * Removes everything from the stacks; this is done to prepare for
     * running another configBlob.
     */
    public void clear() {
        // system

        clearStack();
        // Also resets debugMessage through clearProperties. The T-buffer parser fields are left as
        // they are, so a parser set up earlier stays valid.
        clearProperties();    // you may wish to NOT clear properties!!
    }

    /**
     * Clears the property list.
     */
    public void clearProperties() {
    	configProps.clear();
    	// debug.msg lives in configProps, so the flag must drop along with it to keep msgDebug
    	// matching the properties.
    	debugMessage = false;
    }

    /**
     * Clears the stack.
     */
    public void clearStack() {
    	// system
        configStack.clear();
        // Both stacks are emptied, while properties, tempVars and T-buffer state are kept.
        executeControl.clear();
    }


   /**
    * Reverses the byte order of hex text and keeps each two-char pair intact. For example, "1234"
    * gives "3412", and empty input gives empty output.
    */
   public String flipEndian(String inputText) throws SmartCardWordException
   {
       int		i;
       int		j;
       int		k;

       int		length;
       char []	tmp;

       // Odd length means a half byte, which has no pair to swap, so it is rejected.
       if (((length = inputText.length()) & 0x0001) == 0x0001)
           throw(new SmartCardWordException("not enough bytes in buffer to flipEndian"));

       tmp = new char[length];
       char [] inChar = inputText.toCharArray();

       j = 0;
       i = length - 1;
       // i starts at the last char and steps back one byte per pass, so each pass copies the pair
       // i-1, i to the next output slot. For "1234", the first pass writes "34" and the second
       // writes "12".
       for (k = 0; k < (length/2); k++)
       {
           tmp[j++] = inChar[i - 1];
           tmp[j++] = inChar[i];
           i -= 2;
       }

       return(new String(tmp));
   }



    /**
     * Gives the encoded form of a spelled word. For example, "dup" gives the prefix char plus
     * "43", which wordImpl decodes back to IDX_dup. An unknown spelling throws rather than
     * returning null.
     */
    public String getCmdWordCode(String cmdWord) throws SmartCardWordException {

        if (clist == null)
        	populateCmdList(clist = new Hashtable());

        String code = (String)clist.get(cmdWord);

        if (code == null) {
            throw (new SmartCardWordException("no command found for: [" + cmdWord + "]"));
        }
        return code;
    }

    /**
     * Only lowercases the text; no hex conversion happens.
     */
    public String getHexFromString(String tmp) {
	return (tmp.toLowerCase());
    }


    /*
     *   Support private method for the parseTbuffer SmartCard word()
     */
    private int parseTbuffer(String tag)
       throws SmartCardWordException
    {
        // Finds the next header whose tag matches, starting at tBufferPos, and returns its value
        // length, or -1 when none is left. It adds each skipped header's length to vBufferOffset.
        int		i;
        int		lenStart;
        int		lenEnd;
        int		vLen;
        String	lenText;


        if (!tBufferValid)
            throw(new SmartCardWordException("T-buffer parser not properly initialized"));

        /*
         *   First verify the tag
         */

        if (useTagLength)
            tagLength = tag.length();

        if (tag.length() < tagLength)
            throw(new SmartCardWordException("tag smaller than required tag length"));
        if (tag.length() > tagLength)
            throw(new SmartCardWordException("tag larger than required tag length"));

        // At this point the two lengths are equal, so this rejects a tag that is not whole bytes.
        if (((tagLength | tag.length()) & 0x0001) == 0x0001)
            throw(new SmartCardWordException("tag length is odd"));

        // A buffer exactly one tag long passes here but then fails the loop test, so it yields -1.
        if (tBuffer.length() < tagLength)   // can be equal if an empty T-Buffer is specified
            throw(new SmartCardWordException("tBuffer smaller than tag"));

        try
        {
            // The loop runs while more than one tag width of characters remains. A header cut
            // short by the buffer's end makes substring throw, which is caught below as a miss.
            while (tBufferPos < (tBuffer.length() - tagLength))
            {
                i = tBufferPos;                 // start of this tag
                lenStart = i + tagLength;       // start of its length field
                lenEnd = lenStart + 2;
                // The position moves past the one-byte length, past the extra bigLengthSize bytes
                // when the flag is present, and past the tag. Value bytes are never skipped.
                tBufferPos += 2;
                if (tBuffer.startsWith(bigLengthFlag, lenStart))
                {
                    // flag byte followed by a multi-byte length
                    lenStart += 2;
                    lenEnd = lenStart + (bigLengthSize * 2);
                    tBufferPos += bigLengthSize * 2;
                }
                tBufferPos += tagLength;

                // Example with a one-byte tag (tagLength 2), flag "ff" and buffer "01030205".
                // Searching "02", the first header gives length "03", does not match, and sets
                // vBufferOffset to 3. The second header starts at index 4, has length "05" and
                // matches, so 5 is returned.
                lenText = tBuffer.substring(lenStart, lenEnd);
                if (!bigLengthEndian)
                    lenText = flipEndian(lenText);
                // A length field that is not hex throws NumberFormatException, which is not caught
                // here and goes to the caller.
                vLen = Integer.parseInt(lenText, 16);

                if (tBuffer.regionMatches(true, i, tag, 0, tagLength))
                    return(vLen);

                // A skipped header's value length counts toward the offset. On a match, wordImpl
                // adds the length after pushing the offset.
                vBufferOffset += vLen;
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // ran off the end of the T-buffer
        }

        return(-1);
   }



    /**
     * Maps each spelled word to the prefix char plus its decimal index. isWord and needWords look
     * up the spellings, not these codes.
     */
    private static void populateCmdList(Hashtable list) {

	        list.put(CMD_setprop, CMD_prefixchar + Integer.toString(IDX_setprop));
	        list.put(CMD_getprop, CMD_prefixchar + Integer.toString(IDX_getprop));
	        list.put(CMD_add, CMD_prefixchar + Integer.toString(IDX_add));
	        list.put(CMD_subtract, CMD_prefixchar + Integer.toString(IDX_subtract));
	        list.put(CMD_equals, CMD_prefixchar + Integer.toString(IDX_equals));
	        list.put(CMD_hexequals, CMD_prefixchar + Integer.toString(IDX_hexequals));
	        list.put(CMD_lessThan, CMD_prefixchar + Integer.toString(IDX_lessThan));
	        list.put(CMD_lessThanOrEqual, CMD_prefixchar + Integer.toString(IDX_lessThanOrEqual));
	        list.put(CMD_greaterThan, CMD_prefixchar + Integer.toString(IDX_greaterThan));
	        list.put(CMD_greaterThanOrEqual, CMD_prefixchar + Integer.toString(IDX_greaterThanOrEqual));
	        list.put(CMD_multiply, CMD_prefixchar + Integer.toString(IDX_multiply));
	        list.put(CMD_divide, CMD_prefixchar + Integer.toString(IDX_divide));
	        list.put(CMD_length, CMD_prefixchar + Integer.toString(IDX_length));
	        list.put(CMD_hexlength, CMD_prefixchar + Integer.toString(IDX_hexlength));
	        list.put(CMD_chop, CMD_prefixchar + Integer.toString(IDX_chop));
	        list.put(CMD_hexchop, CMD_prefixchar + Integer.toString(IDX_hexchop));
	        list.put(CMD_toUpper, CMD_prefixchar + Integer.toString(IDX_toUpper));
	        list.put(CMD_toLower, CMD_prefixchar + Integer.toString(IDX_toLower));
	        list.put(CMD_toASCII, CMD_prefixchar + Integer.toString(IDX_toASCII));
	        list.put(CMD_toHEX, CMD_prefixchar + Integer.toString(IDX_toHEX));
	        list.put(CMD_findString, CMD_prefixchar + Integer.toString(IDX_findString));
	        list.put(CMD_padLeft, CMD_prefixchar + Integer.toString(IDX_padLeft));
	        list.put(CMD_hexpadLeft, CMD_prefixchar + Integer.toString(IDX_hexpadLeft));
	        list.put(CMD_padRight, CMD_prefixchar + Integer.toString(IDX_padRight));
	        list.put(CMD_hexpadRight, CMD_prefixchar + Integer.toString(IDX_hexpadRight));

	        list.put(CMD_dup, CMD_prefixchar + Integer.toString(IDX_dup));
	        list.put(CMD_drop, CMD_prefixchar + Integer.toString(IDX_drop));
	        list.put(CMD_not, CMD_prefixchar + Integer.toString(IDX_not));
	        list.put(CMD_concat, CMD_prefixchar + Integer.toString(IDX_concat));
	        list.put(CMD_swap, CMD_prefixchar + Integer.toString(IDX_swap));
	        list.put(CMD_clearstack, CMD_prefixchar + Integer.toString(IDX_clearstack));

                list.put(CMD_sendAPDU, CMD_prefixchar + Integer.toString(IDX_sendAPDU));
                list.put(CMD_exchangeAPDU, CMD_prefixchar + Integer.toString(IDX_exchangeAPDU));
                list.put(CMD_exchangeAPDUwHash, CMD_prefixchar + Integer.toString(IDX_exchangeAPDUwHash));

	        list.put(CMD_shiftBytesRIGHT, CMD_prefixchar + Integer.toString(IDX_shiftBytesRIGHT));
	        list.put(CMD_shiftBytesLEFT, CMD_prefixchar + Integer.toString(IDX_shiftBytesLEFT));
	        list.put(CMD_shiftBitsRIGHT, CMD_prefixchar + Integer.toString(IDX_shiftBitsRIGHT));
	        list.put(CMD_shiftBitsLEFT, CMD_prefixchar + Integer.toString(IDX_shiftBitsLEFT));

	        list.put(CMD_maskAND, CMD_prefixchar + Integer.toString(IDX_maskAND));
	        list.put(CMD_maskOR, CMD_prefixchar + Integer.toString(IDX_maskOR));
	        list.put(CMD_complement, CMD_prefixchar + Integer.toString(IDX_complement));
	        list.put(CMD_andNot, CMD_prefixchar + Integer.toString(IDX_andNot));
	        list.put(CMD_xor, CMD_prefixchar + Integer.toString(IDX_xor));
	        list.put(CMD_setBit, CMD_prefixchar + Integer.toString(IDX_setBit));
	        list.put(CMD_clearBit, CMD_prefixchar + Integer.toString(IDX_clearBit));
	        list.put(CMD_flipBit, CMD_prefixchar + Integer.toString(IDX_flipBit));
	        list.put(CMD_testBit, CMD_prefixchar + Integer.toString(IDX_testBit));

	        list.put(CMD_msg, CMD_prefixchar + Integer.toString(IDX_msg));
	        list.put(CMD_msgDebug, CMD_prefixchar + Integer.toString(IDX_msgDebug));
	        list.put(CMD_msgLog, CMD_prefixchar + Integer.toString(IDX_msgLog));
	        list.put(CMD_showstack, CMD_prefixchar + Integer.toString(IDX_showstack));

                list.put(CMD_jmp, CMD_prefixchar + Integer.toString(IDX_jmp));
                list.put(CMD_jmpIfTrue, CMD_prefixchar + Integer.toString(IDX_jmpIfTrue));
                list.put(CMD_jmpIfFalse, CMD_prefixchar + Integer.toString(IDX_jmpIfFalse));
                list.put(CMD_returnID, CMD_prefixchar + Integer.toString(IDX_returnID));
                list.put(CMD_return, CMD_prefixchar + Integer.toString(IDX_return));
                list.put(CMD_onException, CMD_prefixchar + Integer.toString(IDX_onException));

                list.put(CMD_cardReset, CMD_prefixchar + Integer.toString(IDX_cardReset));
                list.put(CMD_hasSession, CMD_prefixchar + Integer.toString(IDX_hasSession));

                list.put(CMD_isWord, CMD_prefixchar + Integer.toString(IDX_isWord));
                list.put(CMD_needWords, CMD_prefixchar + Integer.toString(IDX_needWords));

                list.put(CMD_setupTbufferParser, CMD_prefixchar + Integer.toString(IDX_setupTbufferParser));
                list.put(CMD_parseTbuffer, CMD_prefixchar + Integer.toString(IDX_parseTbuffer));
    }



    /**
     * The following push methods put an item on the stack.  Pushing is
     * a legal operation given we have a reasonably sized stack.
     */
    public void push(String arg) {
        // Any string is accepted, including empty text; wordImpl's literal case does the same for
        // tokens without the prefix char.
        configStack.push(arg);
    }

    /**
     * Stores booleans in the only two spellings checkBoolean accepts.
     */
    public void push(boolean arg) {
        if (arg)
            configStack.push(bTRUE);
        else
            configStack.push(bFALSE);
    }

    /**
     * Hex results are kept lowercase so words that compare text exactly see one spelling.
     */
    public void pushHex(String arg) {
        configStack.push(arg.toLowerCase());
    }



    /**
     * This method performs the actions associated with the
     * words the user has configured the process to get a token. These are
     * the SmartCard Words.
     *
     * @param word         -the word that needs to be processed
     * pre-condition:  the words have been filtered and the pecular SmartCard
     * state requires that we go through this method.
     * post-condition: we shall return a result code (Next_Word, Jump, ...)
     *                 to the caller telling them what to do for the next
     *                 step in the processing of the TokenData object.
     * @param tempVars     -values shared with the caller
     * @exception EmptyStackException Returned when a Stack word is missing a parm
     * @exception NumberFormatException If one of the parms is not the correct type
     * @exception SmartCardWordException If a word is invalid or cannot be performed
     */
    public int wordImpl(String word, Hashtable tempVars)
        throws EmptyStackException, NumberFormatException, // may occur in the stack ops
               SmartCardWordException                    // may occur for a language issue
    {
        int             i;
        int             k;
        int             vLen;
        int             opcode;
        int             bits;
        boolean         matched;
        String          op1;
        String          op2;
        String          op3;
        String          op4;
        String          tmp1;
        String          tmp2;

        // Words that need nothing from the caller keep this default, so the caller moves on to the
        // next token.
        int returnValue = Next_Word;

        opcode = IDX_nocode;
        // A token that starts with the prefix char but is not followed by decimal digits throws
        // NumberFormatException. An empty token is pushed as a literal.
        if( word.length() > 0 && word.charAt(0) == CMD_prefixchar ) opcode = Integer.parseInt(word.substring(1));

        // Every pop on an empty stack throws EmptyStackException. A word that fails partway leaves
        // the operands it already popped off the stack.
        switch( opcode )
        {
            case IDX_nocode:       // nocode - push the word onto the stack
                    configStack.push(word);
                    break;

            case IDX_setprop:      // setprop
                    // The name is on top and the value below it, as in "value name setprop".
                    op1 = (String)configStack.pop();
                    op2 = (String)configStack.pop();
                    if (op1.startsWith("atr."))
                        throw(new SmartCardWordException("ATR property [" + op1 + "] is READ ONLY"));
                    if (op1.startsWith("dtu."))
                    {
                        // startsWith ensures "dtu." is at index 0, so this strips the prefix;
                        // "dtu.x" stores the key "x" in tempVars, where the caller can see it.
                        if ((op1 = op1.substring(op1.indexOf("dtu.") +
                                                  "dtu.".length())).length() < 1)
                            throw(new SmartCardWordException("Missing DTU property name"));
                        tempVars.put(op1, op2);
                    }
                    else
                    {
                        // The property is stored before debug.msg is checked, so a value other
                        // than true or false stays in configProps even though checkBoolean throws.
                        configProps.setProperty(op1, op2);
                        if (op1.equals("debug.msg"))
                        {
                            if (checkBoolean(op2))
                                debugMessage = true;
                            else
                                debugMessage = false;
                        }
                    }
                    break;

            case IDX_getprop:      // getprop
                    op1 = (String)configStack.pop();
                    // Names are read from three places: "atr." names come from the card's ATR
                    // properties, "dtu." names from the caller's tempVars without the prefix, and
                    // all others from configProps. A missing name throws rather than pushing null.
                    if (op1.startsWith("atr."))
                    {
                        if ((tmp1 = scid.ATRprops.getProperty(op1)) == null)
                            throw(new SmartCardWordException("ATR property [" + op1 + "] not found"));
                    }
                    else if (op1.startsWith("dtu."))
                    {
                        if ((tmp2 = op1.substring(op1.indexOf("dtu.") +
                                                  "dtu.".length())).length() < 1)
                            throw(new SmartCardWordException("Missing DTU property name"));
                        if ((tmp1 = (String)tempVars.get(tmp2)) == null)
                            throw(new SmartCardWordException("Property [" + op1 + "] not found"));
                    }
                    else if ((tmp1 = configProps.getProperty(op1)) == null)
                        throw(new SmartCardWordException("Property [" + op1 + "] not found"));
                    configStack.push(tmp1);
                    break;

            case IDX_add:          // +
                    op1 = (String)configStack.pop();
                    // Operands are parsed as signed hex BigIntegers, so leading zeros are dropped
                    // and results have no fixed width.
                    BigInteger b = new BigInteger(op1, 16);
                    op3 = (String)configStack.pop();
                    BigInteger a = new BigInteger(op3, 16);
                    a = a.add(b);
                    pushHex(a.toString(16));
                    break;

            // Results can be negative. For example, "3 5 -" pushes "-2" with a leading minus sign.
            case IDX_subtract:     // -
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op3 = (String)configStack.pop();
                    a = new BigInteger(op3, 16);
                    a = a.subtract(b);
                    pushHex(a.toString(16));
                    break;

            case IDX_equals:       // =
                    // This compares text ignoring case, not numbers, so "0a" and "a" are not equal
                    // here; hexequals compares their values.
                    op1 = (String)configStack.pop();
                    op2 = (String)configStack.pop();
                    if (op1.equalsIgnoreCase(op2))
                        configStack.push(bTRUE);
                    else
                        configStack.push(bFALSE);
                    break;

            // "a b <" pushes true when a is below b as hex numbers; for example, "9 10 <" is true
            // because 0x9 < 0x10.
            case IDX_lessThan:     // <
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    if (a.compareTo(b) < 0)
                        configStack.push(bTRUE);
                    else
                        configStack.push(bFALSE);
                    break;

            case IDX_lessThanOrEqual: // <=
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    if (a.compareTo(b) <= 0)
                        configStack.push(bTRUE);
                    else
                        configStack.push(bFALSE);
                    break;

            case IDX_greaterThan:     // >
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    if (a.compareTo(b) > 0)
                        configStack.push(bTRUE);
                    else
                        configStack.push(bFALSE);
                    break;

            case IDX_greaterThanOrEqual: // >=
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    if (a.compareTo(b) >= 0)
                        configStack.push(bTRUE);
                    else
                        configStack.push(bFALSE);
                    break;

            case IDX_multiply:     // *
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    a = a.multiply(b);
                    pushHex(a.toString(16));
                    break;

            // Pushes the remainder and then the quotient, so the quotient ends up on top. "11 4 /"
            // leaves "1" below "4" (17 = 4*4 + 1). Division truncates toward zero.
            case IDX_divide:       // /
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op3 = (String)configStack.pop();
                    a = new BigInteger(op3, 16);
                    try
                    {
                        BigInteger[] q = a.divideAndRemainder(b);
                        pushHex(q[1].toString(16));
                        pushHex(q[0].toString(16));
                    }
                    catch (ArithmeticException e)
                    {
                        // A zero divisor is reported as NumberFormatException, one of the
                        // exceptions wordImpl declares.
                        throw(new NumberFormatException("divide by zero"));
                    }
                    break;

            case IDX_length:       // length
                    op1 = (String)configStack.pop();
                    // Counts characters and pushes the count in hex; for example, "abcd" gives
                    // "4".
                    configStack.push(Integer.toString(op1.length(), 16));
                    break;

            case IDX_chop:         // chop
            case IDX_hexchop:      // hexchop
                    // Stack order is string, then offset, then length on top. The hex form doubles
                    // both so they count bytes. For example, "a1b2c3 1 2 hexchop" sets i=2 and
                    // bits=4 and pushes "b2c3".
                    op1 = (String)configStack.pop();
                    bits = Integer.parseInt(op1, 16);
                    tmp1 = (String)configStack.pop();
                    i = Integer.parseInt(tmp1, 16);
                    op2 = (String)configStack.pop();
                    if (opcode == IDX_hexchop)
                    {
                        bits *= 2;
                        i *= 2;
                    }
                    // On an empty string every offset fails the first test, even a zero-length
                    // chop.
                    if ((i >= op2.length()) || (i + bits > op2.length()))
                        throw(new SmartCardWordException("length or offset out of range"));
                    op2 = op2.substring(i, i + bits);
                    if (opcode == IDX_hexchop)
                        pushHex(op2);
                    else
                        configStack.push(op2);
                    break;

            case IDX_toUpper:      // toUpper
                    op1 = (String)configStack.pop();
                    configStack.push(op1.toUpperCase());
                    break;

            case IDX_dup:          // dup
                    // peek leaves the item in place, so the same String ends up in both slots.
                    configStack.push(configStack.peek());
                    break;

            case IDX_drop:         // drop
                    configStack.pop();
                    break;

            case IDX_not:          // !
                    op1 = (String)configStack.pop();
                    // Only the exact strings true and false are accepted; anything else throws
                    // NumberFormatException.
                    if (checkBoolean(op1))
                        configStack.push(bFALSE);
                    else
                        configStack.push(bTRUE);
                    break;

            case IDX_concat:       // concat
                    op1 = (String)configStack.pop();
                    op2 = (String)configStack.pop();
                    // The deeper item comes first, so "ab cd concat" gives "abcd".
                    configStack.push(op2 + op1);
                    break;

            case IDX_swap:         // swap
                    op1 = (String)configStack.pop();
                    op2 = (String)configStack.pop();
                    configStack.push(op1);
                    configStack.push(op2);
                    break;

            case IDX_clearstack:   // clearstack
                    configStack.clear();
                    break;

            case IDX_sendAPDU:   // sendAPDU
                // Clears any response length left by an earlier exchange word, so only the APDU
                // text remains for the caller.
                tempVars.remove("_WI_Xchange_APDU.rlen");
                tempVars.put("_WI_Xchange_APDU.APDU", configStack.pop());
                returnValue = Send_APDU;
                break;

            case IDX_exchangeAPDU: // exchangeAPDU
                // Stack order is APDU, then response length in hex on top. Values above 0xff are
                // rejected, and the length is stored again in hex without leading zeros, so "0a"
                // becomes "a".
                i = Integer.parseInt((String)configStack.pop(), 16);
                if (i > 255)
                    throw(new SmartCardWordException("length out of range: " + i));
                tempVars.put("_WI_Xchange_APDU.rlen", Integer.toString(i, 16));
                tempVars.put("_WI_Xchange_APDU.APDU", configStack.pop());
                // Removes a bitmask left by an earlier exchangeAPDUwithHash, so the caller does
                // not apply it to this exchange.
                tempVars.remove("_WI_Xchange_APDU.bitmask");
                returnValue = Xchange_APDU;
                break;

            case IDX_exchangeAPDUwHash: // exchangeAPDUwHash
                // The bitmask is on top, above the length and APDU, and is stored as unparsed
                // text. It is put in tempVars before the length check, so it stays there if that
                // check throws.
                tempVars.put("_WI_Xchange_APDU.bitmask", configStack.pop());

                i = Integer.parseInt((String)configStack.pop(), 16);
                if (i > 255)
                    throw(new SmartCardWordException("length out of range: " + i));
                tempVars.put("_WI_Xchange_APDU.rlen", Integer.toString(i, 16));
                tempVars.put("_WI_Xchange_APDU.APDU", configStack.pop());
                returnValue = Xchange_APDU;
                break;

            // The count is in bytes (hex) and is multiplied by 8. "1234 1 shiftBytesRIGHT" gives
            // "12", and the left shift gives "123400". Leading zeros are not kept.
            case IDX_shiftBytesRIGHT:  // shiftBytesRIGHT
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    b = b.shiftRight(i * 8);
                    pushHex(b.toString(16));
                    break;

            case IDX_shiftBytesLEFT:   // shiftBytesLEFT
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    b = b.shiftLeft(i * 8);
                    pushHex(b.toString(16));
                    break;


            // The count here is in bits, also read as hex, so "10" shifts by 16 bits.
            case IDX_shiftBitsRIGHT:   // shiftBitsRIGHT
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    b = b.shiftRight(i);
                    pushHex(b.toString(16));
                    break;

            case IDX_shiftBitsLEFT:    // shiftBitsLEFT
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    b = b.shiftLeft(i);
                    pushHex(b.toString(16));
                    break;

            // Mask results lose leading zeros and width. For example, "ff00 00ff &" gives "0".
            case IDX_maskAND:          // AND
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    a = a.and(b);
                    pushHex(a.toString(16));
                    break;

            case IDX_maskOR:       // OR
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    a = a.or(b);
                    pushHex(a.toString(16));
                    break;

            // BigInteger.not yields -(x+1), not a fixed-width inversion. For example, "0f" becomes
            // -16, pushed as "-10".
            case IDX_complement:       // ~ (one's complement)
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    a = b.not();
                    pushHex(a.toString(16));
                    break;

            // Computes the deeper value AND NOT the top one; for example, "ff 0f &~" gives "f0".
            case IDX_andNot:           // AND-NOT
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    a = a.andNot(b);
                    pushHex(a.toString(16));
                    break;

            case IDX_xor:          // XOR
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    a = a.xor(b);
                    pushHex(a.toString(16));
                    break;

            // The bit number is on top, read in hex, with bit 0 the least significant; for
            // example, "0 4 setBit" gives "10".
            case IDX_setBit:           // setBit
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    if (i < 0)
                        throw(new SmartCardWordException("negative bit number"));
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    b = b.setBit(i);
                    pushHex(b.toString(16));
                    break;

            case IDX_clearBit:         // clearBit
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    if (i < 0)
                        throw(new SmartCardWordException("negative bit number"));
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    b = b.clearBit(i);
                    pushHex(b.toString(16));
                    break;

            case IDX_flipBit:          // flipBit
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    if (i < 0)
                        throw(new SmartCardWordException("negative bit number"));
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    b = b.flipBit(i);
                    pushHex(b.toString(16));
                    break;

            case IDX_testBit:          // testBit
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    if (i < 0)
                        throw(new SmartCardWordException("negative bit number"));
                    op2 = (String)configStack.pop();
                    b = new BigInteger(op2, 16);
                    // The top is the bit number. The boolean replaces both operands.
                    if (b.testBit(i))
                        configStack.push(bTRUE);
                    else
                        configStack.push(bFALSE);
                    break;

            case IDX_msg:          // msg
                    op1 = (String)configStack.pop();
                    // A newline is appended for display; the caller reads the text from tempVars.
                    tempVars.put("_WI_Display_Message", op1 + "\n");
                    returnValue = Display_Message;
                    break;

            case IDX_msgDebug:     // msgDebug
                    // The text is popped even when debug output is off, so stack use is the same
                    // either way; in that case the result stays Next_Word.
                    tmp1 = (String)configStack.pop();
                    if (debugMessage)
                    {
                        tempVars.put("_WI_Display_Message", tmp1 + "\n");
                        returnValue = Display_Message;
                    }
                    break;

            case IDX_msgLog:       // msgLog
                    op1 = (String)configStack.pop();
                    // Unlike msg, no newline is appended for the log form.
                    tempVars.put("_WI_Display_Message", op1);
                    returnValue = Log_Message;
                    break;

            case IDX_jmp:          // jmp
                    op1 = (String)configStack.pop();
                    // The label is only passed on; the caller resolves it to a position.
                    tempVars.put("_WI_Jump_Label", op1);
                    returnValue = Jump;
                    break;

            case IDX_jmpIfTrue:    // jmpIfTrue
                    // The label is on top and the condition below it; a condition other than true
                    // or false throws.
                    op1 = (String)configStack.pop();
                    op2 = (String)configStack.pop();
                    if (checkBoolean(op2))
                    {
                        tempVars.put("_WI_Jump_Label", op1);
                        returnValue = Jump;
                    }
                    break;

            case IDX_jmpIfFalse:   // jmpIfFalse
                    op1 = (String)configStack.pop();
                    op2 = (String)configStack.pop();
                    if (!checkBoolean(op2))
                    {
                        tempVars.put("_WI_Jump_Label", op1);
                        returnValue = Jump;
                    }
                    break;

            // Stack order is the text to search, then the text to find on top. On a hit, the hex
            // index and then "true" are pushed; on a miss, only "false". For example, "abcdef cd
            // findString" leaves "2" under "true".
            case IDX_findString:    // findString
                    matched = false;
                    op1 = (String)configStack.pop();
                    op2 = (String)configStack.pop();
                    if (( i = op2.indexOf(op1) ) >= 0)
                    {
                        pushHex(Integer.toString(i, 16));
                        matched = true;
                    }
                    configStack.push((matched) ? bTRUE: bFALSE);
                    break;

            // Stack order is input, pad text, target length in characters (hex) on top. The pad
            // repeats and is cut to fit. For example, "7 ab 4 padLeft" builds "aba" and pushes
            // "aba7".
            case IDX_padLeft:       // padLeft
            case IDX_padRight:      // padRight
                    op1 = (String)configStack.pop();
                    i = Integer.parseInt(op1, 16);
                    op2 = (String)configStack.pop();
                    op3 = (String)configStack.pop();
                    // Input at or beyond the target length is pushed unchanged, never truncated.
                    // In that case an empty pad text is not an error.
                    if (op3.length() < i)
                    {
                        if ((op2).length() == 0)
                            throw(new SmartCardWordException("pad value is empty"));
                        int   constLen = i - op3.length();
                        int   length = op2.length();
                        char [] tmp = new char[constLen];
                        for (k = 0; k < constLen; k++)
                            tmp[k] = op2.charAt(k % length);
                        if (opcode == IDX_padLeft)
                            op4 = new String(tmp) + op3;
                        else
                            op4 = op3 + new String(tmp);
                    }
                    else
                       op4 = op3;
                    configStack.push(op4);
                    break;

            // Stack order is hex input, pad byte, target length in bytes on top; the length is
            // doubled below to count hex characters.
            case IDX_hexpadLeft:    // hexpadLeft
            case IDX_hexpadRight:   // hexpadRight
                    op1 = (String)configStack.pop();        // length
                    i = Integer.parseInt(op1, 16);
                    tmp1 = (String)configStack.pop();       // pad byte
                    k = Integer.parseInt(tmp1, 16);
                    op2 = (String)configStack.pop();        // input string
                    // This parse only checks that the input is hex, of any length; it throws on
                    // empty input.
                    new BigInteger(op2, 16);                // input must be hex

                    // The check comes after the input parse, so empty or non-hex input fails first
                    // with NumberFormatException.
                    if (k > 255)
                        throw(new SmartCardWordException("pad value too large: " + Integer.toString(k, 16)));
                    i *= 2;
                     if (op2.length() < i)
                    {
                        int   constLen = i - op2.length();
                        char [] tmp = new char[constLen];

                        char ch1 = Integer.toString(k >> 4, 16).charAt(0);
                        char ch2 = Integer.toString(k & 0x000F, 16).charAt(0);

                        // Padding on the left is filled from the end backward so it reads ch1 ch2
                        // ... For odd input, an extra ch1 sits next to the input. For example,
                        // "abc 0f 3 hexpadLeft" gives "0f0abc".
                        if (opcode == IDX_hexpadLeft)
                        {
                            if ((op2.length() & 0x01) == 0x01)
                                tmp[--constLen] = ch1;
                            while (constLen > 0)
                            {
                                tmp[--constLen] = ch2;
                                tmp[--constLen] = ch1;
                            }

                            op4 = new String(tmp) + op2;
                        }
                        else
                        {
                            // For odd input, padding on the right starts with ch2 and then repeats
                            // ch1 ch2. For example, "abc 0f 3 hexpadRight" gives "abcf0f".
                            // constLen has the parity of the input length, so the pairs fill the
                            // array exactly.
                            k = 0;
                            if ((op2.length() & 0x01) == 0x01)
                                tmp[k++] = ch2;
                            while (k < constLen)
                            {
                                tmp[k++] = ch1;
                                tmp[k++] = ch2;
                            }

                        op4 = op2 + new String(tmp);
                        }
                    }
                    else
                       op4 = op2;
                    pushHex(op4);
                   break;


            case IDX_showstack:    // showstack
                    // Lists items from the top down, numbered from 0, without popping them. A
                    // stack of "a" under "b" shows "[(0):b]" and then "[(1):a]".
                    tmp1 = "";
                    i = 0;
                    k = configStack.size();
                    if (k > 0)
                    {
                        while (k-- > 0)
                            tmp1 += "[(" + i++ + "):" + configStack.get(k) + "]\n";
                    }
                    else
                        tmp1 = "(empty)";
                    tempVars.put("_WI_Display_Message", tmp1 + "\n");
                    returnValue = Display_Message;
                    break;

            case IDX_returnID:     // returnID
                    // The name is on top and the ID below it; both are handed to the caller.
                    tempVars.put("_WI_TokenID.name", configStack.pop());
                    tempVars.put("_WI_TokenID.ID", configStack.pop());
                    returnValue = ID_Available;
                    break;

            case IDX_return:       // return
                    // Ends without a token ID and leaves the stack untouched.
                    returnValue = No_ID;
                    break;

            case IDX_onException:  // onException
                    // Shares the jump-label key with the jump words; the result code tells the
                    // caller to store the label as the exception handler instead of jumping.
                    tempVars.put("_WI_Jump_Label", configStack.pop());
                    returnValue = Set_Exception_Handler;
                    break;

            case IDX_cardReset:    // cardReset
                    // Uses no stack items; the caller performs the reset.
                    returnValue = Card_Reset;
                    break;

            case IDX_hasSession:
                    {
                        // Pops a token and reads the text that GroupManager.listSessionsByToken
                        // returns for it, one line per session, logging each line. The result is
                        // true if any line's second whitespace field is a decimal integer of 0 or
                        // more; empty text gives false.
                        matched = false;
                        op1 = (String)configStack.pop();
                        String sessionData = GroupManager.listSessionsByToken(op1);
                        BufferedReader br = new BufferedReader(new StringReader(sessionData));
                        try 
                        {
                            // The loop does not stop at a match, so every line is still checked,
                            // and a later malformed line throws.
                            while( (tmp1 = br.readLine()) != null ) 
                            {
                                Log.notice("hasSession: token=[" + op1 + "] sessioninfo=[" + tmp1 + "]");
                                StringTokenizer st = new StringTokenizer(tmp1);
                                // A blank line or one with a single field throws
                                // NoSuchElementException here, which becomes the
                                // SmartCardWordException below.
                                st.nextToken(); // skip the first field
                                try 
                                {
                                    if (Integer.parseInt(st.nextToken()) >= 0) 
                                        matched = true;
                                    } 
                                    catch (NumberFormatException ne) 
                                    {
                                        // Turning the parse error into NoSuchElementException
                                        // sends it through the same catch below as a missing
                                        // field.
                                        throw(new NoSuchElementException("Bad display data from group manager: ["+ne.getMessage()+"]"));
                                    }
                                }
                            } 
                            catch (NoSuchElementException e) 
                            {
                                throw (new SmartCardWordException("Error getting session info for token: [" + op1 + "] : [" +
                                                                  e.getMessage() + "]"));
                            } 
                            catch (IOException ie) 
                            {
                                throw (new SmartCardWordException("Bad token data from group manager for token: ["+op1+"]"));
                            }


			    configStack.push((matched) ? bTRUE: bFALSE);
		    }
		    break;

            case IDX_isWord:        // isWord
            case IDX_needWords:     // needWords
                    // Pops one string of words separated by whitespace and checks each against the
                    // spelled word names. For example, "dup foo swap isWord" pushes "foo" and then
                    // "false". If every word is known, or the string is empty, only "true" is
                    // pushed.
                    matched = false;
                    if (clist == null)
                        populateCmdList(clist = new Hashtable());

                    for (StringTokenizer st = new StringTokenizer(
                            (String)configStack.pop());
                         !matched && st.hasMoreTokens(); )
                    {
                        op1 = st.nextToken();
                        if (!clist.containsKey(op1))
                        {
                            // needWords throws on the first unknown word instead of reporting it
                            // on the stack.
                            if (opcode == IDX_needWords)
                                throw(new SmartCardWordException("required word not a SwapDrop word: " + op1));

                            configStack.push(op1);
                            configStack.push(bFALSE);

                            matched = true;
                            break;
                        }

                    }

                    if (!matched)      // isWord and needWords only
                        configStack.push(bTRUE);
                    break;

            case IDX_setupTbufferParser:  // setupTbufferParser
                    /*
                     *   Setup structures
                     */

                    tBufferValid = false;

                    // Each setup starts a fresh scan from the start of the buffer with a zero
                    // value offset.
                    useTagLength = false;
                    tBufferPos = 0;
                    vBufferOffset = 0;
                    tagLength = 0;

                    /*
                     *   Gather TLV parse info
                     */

                    tmp1 = ((String)configStack.pop()).toLowerCase();
                    bigLengthSize = Integer.parseInt((String)configStack.pop(), 16);
                    bigLengthFlag = ((String)configStack.pop()).toLowerCase();
                    tmp2 = ((String)configStack.pop()).toLowerCase();
                    tBuffer = ((String)configStack.pop()).toLowerCase();


                    /*
                     *   Check things
                     */

                    try
                    {
                        // The spec is either "useTag" or a byte count in hex; for example, "2"
                        // makes tagLength 4 characters.
                        if (tmp1.equals(useTagLengthFlag.toLowerCase()))
                            useTagLength = true;
                        else
                            tagLength = Integer.parseInt(tmp1, 16) * 2;
                    }
                    catch(NumberFormatException e)
                    {
                        throw(new SmartCardWordException("invalid tag length specification"));
                    }

                    if (tmp2.equals(useBigEndianFlag.toLowerCase()))
                        bigLengthEndian = true;
                    else if (tmp2.equals(useLittleEndianFlag.toLowerCase()))
                        bigLengthEndian = false;
                    else
                        throw(new SmartCardWordException("invalid endian specification"));

                    // A buffer of odd length cannot hold whole bytes and is rejected before the
                    // parser is marked valid.
                    if ((tBuffer.length() & 0x0001) == 0x0001)
                        throw(new SmartCardWordException("tBuffer length is odd"));

                    tBufferValid = true;
                    break;

            case IDX_parseTbuffer:  // parseTbuffer
                    matched = false;
                    // The tag is lowercased to match the lowercased buffer. On a hit, the value
                    // offset, then the length, then "true" are pushed.
                    if ((vLen = parseTbuffer(((String)configStack.pop()).toLowerCase())) >= 0)
                    {
                        pushHex(Integer.toString(vBufferOffset, 16));
                        pushHex(Integer.toString(vLen, 16));
                        // Adding the length moves the offset past this value, so the next hit
                        // reports where the following value starts. In the example "01030205",
                        // searching "02" pushes offset "3" and length "5", and the offset becomes
                        // 8.
                        vBufferOffset += vLen;
                        matched = true;
                    }
                    else
                    {
                        // A miss rewinds the scan to the start, so the next search covers the
                        // whole buffer again.
                        tBufferPos = 0;
                        vBufferOffset = 0;
                    }

                    configStack.push((matched) ? bTRUE: bFALSE);
                    break;

            case IDX_toHEX:             // toHEX
                    // Each char becomes two hex digits, high nibble first, for char values 0 to
                    // 255. For example, "A" (0x41) gives "41".
                    char [] A = (op1 = (String)configStack.pop()).toCharArray();
                    char [] B = new char[op1.length() * 2];

                    k = 0;
                    for (i = 0; i < op1.length(); i++)
                    {
                        B[k++] = Character.forDigit(A[i] >> 4, 16);
                        B[k++] = Character.forDigit(A[i] & 0x000F, 16);
                    }

                    pushHex(String.valueOf(B));
                    break;

            case IDX_toASCII:           // toASCII
                    tmp1 = (String)configStack.pop();
                    // The reverse of toHEX: each digit pair becomes one char, so "41" gives "A".
                    // Odd-length text is rejected, and empty text gives an empty string.
                    if ((i = tmp1.length()) % 2 == 1)
                        throw(new SmartCardWordException("hex string has odd number of characters: " + i));

                    A = tmp1.toCharArray();
                    B = new char[i/2];
                    for (k = i = 0; i < B.length; i++)
                        B[i] = (char)((Character.digit(A[k++], 16) << 4) |
                                       Character.digit(A[k++], 16));
                    configStack.push(String.valueOf(B));
                    break;

            case IDX_toLower:       // toLower
            case IDX_hexlength:     // hexlength
                    op1 = (String)configStack.pop();

                    if (opcode == IDX_toLower)
                        configStack.push(op1.toLowerCase());
                    else
                    {
                        // Counts bytes, rounding a half byte up. For example, "abc" has 3
                        // characters, becomes 4 and pushes "2".
                        if (((i = op1.length()) & 0x0001) == 0x0001)
                            i++;
                        pushHex(Integer.toString(i/2, 16));
                    }
                    break;

            case IDX_hexequals:     // hexequals
                    // Compares numeric values, not text, so "0a" and "A" are equal here while the
                    // = word says they differ.
                    op1 = (String)configStack.pop();
                    b = new BigInteger(op1, 16);
                    op2 = (String)configStack.pop();
                    a = new BigInteger(op2, 16);
                    if (a.equals(b))
                        configStack.push(bTRUE);
                    else
                        configStack.push(bFALSE);
                    break;


            default:
                    // Any code with no case lands here, so a word added to populateCmdList also
                    // needs a case above.
                    throw( new SmartCardWordException("Invalid word encountered: [" + word + "]"));
        }

        return returnValue;
    } // end wordImpl
}
