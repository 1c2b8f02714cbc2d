/*
 * Manages one terminal's TCP connection. On construction it checks the peer against the
 * legal-network table, which is built from the networks and netmasks files unless LAN connections
 * are allowed, and then registers the socket with WatchIO. watchIOEvent hands each socket event to
 * a Worker. taskEvent then takes the per-terminal mutex, reads newline-delimited messages, and
 * passes each to process, which records terminal data and runs smart card ID steps.
 * continueProcess then either builds a new AuthRecord and selects an AuthenticationClient through
 * requireNewAR, or forwards the message to the existing record through alreadyHasAR. Most public
 * methods require the caller to hold the mutex, and the static legal-network table is shared by
 * all terminals.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements WatchIOListener to receive socket readiness and TaskListener to run the resulting
 * work and alarm events on a worker thread.
 */
public final class Terminal implements WatchIOListener, TaskListener {

	/**
	 * Set true only after the network check passes and cleared by close. While it is false, write
	 * returns false, the address getters return null and the readMessages loop stops.
	 */
	private boolean valid;

	/**
	 * Incremented on each getUniqueTag call and appended in hex to msgTag.
	 */
	private int tagCtr;
	private String msgTag;
	/*
	 * ProtocolError
	 */
	private boolean protocolErrorPending;

	/**
	 * Current AuthRecord, or null when none exists. continueProcess picks requireNewAR or
	 * alreadyHasAR depending on whether this is null.
	 */
	private AuthRecord ar;

	/**
	 * Created on the first insert infoReq that has no helper yet; cleared on a card removal or
	 * when SmartCardID.process throws.
	 */
	private SmartCardID scId;
	/**
	 * Result of the latest smart card step. While scId is set and this is false, process absorbs
	 * infoReq and infoSmartCard messages without authenticating.
	 */
	private boolean scDone;

	private AuthWriter out;
	private BufferedInputStream in;
	private InputStreamReader reader;
	private Socket s;

	/*
	 * addresses
	 */
	private String address; // terminal address
	private InetAddress ipAddress; // terminal address
	/**
	 * Taken from the hex realIP parameter of an insert; falls back to the socket address when the
	 * parameter is absent or cannot be resolved.
	 */
	private InetAddress realIP; // IP address reported by the terminal
	private int ipPort; // terminal port
	/**
	 * "type.id" of the latest token event. It is reported to Admin and becomes the AuthRecord
	 * insertToken for clients that are not TerminalId clients.
	 */
	private String lastInsertToken;
	/**
	 * Decoded input not yet ending in a newline; null after a reset or before the first read.
	 */
	private String buffer;

	/**
	 * "true" when realIP equals the socket address, otherwise "false"; it is also copied into the
	 * insert arguments.
	 */
	private String useReal;
	/**
	 * Request that makes WatchIO watch this socket for input; it is handed to WatchIO again after
	 * each taskEvent while the terminal is valid.
	 */
	private WatchIORequest wior;
	/**
	 * Latest tokenSeq from an insert infoReq; write stamps it on each connInf and redirectInf.
	 */
	private int tokenSeq;
	/**
	 * tokenSeq value stamped on the last connInf; alreadyHasAR discards any connRsp whose tokenSeq
	 * differs from it.
	 */
	private int savedTokenSeq;
	/**
	 * MTU from the insert message, or 1500 when the terminal sends none.
	 */
	private int mtu;

	/**
	 * Namespace used in the AuthRecord name when the terminal supplies none.
	 */
	private static final String NAMESPACE = "IEEE802";
	private String model, sn;
	private String namespace;
	/**
	 * This and the following counters are overwritten by each keepAliveReq that carries them and
	 * are reported by getTerminalStats.
	 */
	private long pktCount;
	private long lossCount;
	private float connTime;
	private float idleTime;
	private long byteCount;
	private long latency;
	private String startRes;
	/**
	 * startRes, initState and barrierLevel come from the latest insert; barrierLevel becomes "0"
	 * when the insert omits it.
	 */
	private String initState;
	private String barrierLevel;

	/**
	 * Arguments of the latest infoReq; taskEvent replays them through continueProcess while
	 * actionPending is set.
	 */
	private Hashtable storedParams;
	private boolean actionPending;

	private static File networksFile;
	private static File netmasksFile;
	private static long networksModTime;
	private static long netmasksModTime;
	/**
	 * Shared by all terminals. A network with no matching netmasks line keeps mask 0, so it
	 * matches only when its own address is 0.
	 */
	private static Hashtable legalNetworks; // key = Long network address,
	// value = Long netmask
	private static long lastReadTime;
	private static Object connectionCounterLock = new Object();
	/**
	 * Incremented once per allowed connection; each value names one terminal in debugName.
	 */
	private static int connectionCounter = 0;
	private String debugName;

	/**
	 * OK after a successful read. A keepalive alarm moves OK to PENDING by sending keepAliveInf; a
	 * second alarm with no read in between moves it to ERROR, and the terminal is closed.
	 */
	private int keepAliveState;
	private static final int KEEPALIVE_OK = 0;
	private static final int KEEPALIVE_PENDING = 1;
	private static final int KEEPALIVE_ERROR = 2;
	/**
	 * Counts consecutive wake-ups with nothing to read; readMessages gives up once it exceeds
	 * MAXERRORS.
	 */
	int errorCount;
	static final int MAXERRORS = 1000;

	/**
	 * Guards this terminal's state. The same mutex is passed to the AuthRecord, so both share one
	 * lock.
	 */
	private Mutex mutex;
	/**
	 * Shared with the AuthRecord; processConnRsp feeds it each accepted connRsp before the record
	 * sees it.
	 */
	private Crypto crypto;
	// Corona Auth
	private String clientRand;
	/**
	 * Comma-separated token names without duplicates, built by addToTokenSet and replaced by
	 * clearTokenSet and setRedirectedTokenSet.
	 */
	private StringBuffer tokenSet;
	/**
	 * Searched case-insensitively in every hw parameter and replaced with SUNRAY_NAME.
	 */
	private final String CORONA_NAME = "corona";
	private final String SUNRAY_NAME = "SunRay";
	/**
	 * Hex form of a 32-bit IPv4 address taken from setupAR; getFirstString turns it into dotted
	 * form.
	 */
	private String firstServer;

	/**
	 * Throws on a null socket. A disallowed network does not throw: the terminal is sent a
	 * protocol error and left invalid.
	 */
	public Terminal(Socket s, String msgTag) throws Exception {
		valid = false;
		tagCtr = 0;
		protocolErrorPending = false;
		ar = null;
		scId = null;
		scDone = false;
		out = null;
		lastInsertToken = null;
		buffer = null;
		wior = null;
		tokenSeq = 0;
		savedTokenSeq = 0;
		mtu = 0;
		model = null;
		sn = null;
		namespace = null;
		pktCount = 0;
		lossCount = 0;
		connTime = 0;
		idleTime = 0;
		byteCount = 0;
		latency = 0;
		startRes = null;
		initState = null;
		barrierLevel = null;
		storedParams = new Hashtable();
		actionPending = false;
		debugName = null;
		keepAliveState = KEEPALIVE_OK;
		errorCount = 0;
		mutex = new Mutex();
		crypto = new Crypto();
		clientRand = null;
		tokenSet = null;
		firstServer = null;

		if (s == null) {
			throw new Exception("Terminal instantiated with null");
		}
		this.msgTag = msgTag;
		this.s = s;
		ipAddress = this.s.getInetAddress();
		ipPort = this.s.getPort();
		address = ipAddress.getHostAddress();
		in = new BufferedInputStream(this.s.getInputStream());
		/*
		 * ISO-8859-1 maps every byte to a character, so non-ASCII input
		 * does not break parsing of the rest of the message.
		 */
		reader = new InputStreamReader(in, "8859_1");
		out = new AuthWriter(this.s.getOutputStream());

		Log.debug("Terminal:: creating terminal object .. getting lock");
		// Taken because protocolError and close check that the mutex is held.
		lock();
		try {
			try {
				this.s.setTcpNoDelay(true);
				this.s.setSoTimeout(Configuration.timeout);
				// Check allowed networks
				if (!isNetworkAllowed(ipAddress)) {
					Log.unexpectedError("Connection from " + address
							+ " is not allowed");
					// Sends protocolErrorInf and closes, so valid stays false and the socket is
					// never watched.
					protocolError("networkNotAllowed");
				} else {
					valid = true;
					connectionCounter = connectionCounter + 1;
					debugName = "Terminal" + connectionCounter;
					// watch the socket for input (POLLIN)
					wior = new WatchIORequest(this.s, (short) 1, this,
							true, debugName);
					wior.setTimeout(Configuration.timeout);
					// From here on, socket events reach watchIOEvent.
					WatchIO.add(wior);
				}

			} catch (SocketException e) {
				Log.unexpectedError(s + " Cannot set socket timeout: " + e);
				// The return still runs the finally block, so the lock is released.
				close();
				return;
			}
		} finally {
			Log.debug("Terminal:: releasing lock after create terminal");
			unlock();
		}

	}

	// Corona auth
	public void addToTokenSet(String n) {
		// Wrapping both sides in commas stops prefix matches. With tokenSet "a.1,b.2", adding
		// "b.2" finds ",b.2," and does nothing, while adding "b" finds no ",b," and appends it.
		if (tokenSet == null || tokenSet.length() == 0) {
			tokenSet = new StringBuffer(n);
		} else {
			if (("," + tokenSet + ",").indexOf("," + n + ",") == -1) {
				tokenSet.append("," + n);
			}
		}
		return;
	}

	private static Long addrToLong(String a) {

		long l = 0L;
		// IPA and mask parser
		StringTokenizer sta = new StringTokenizer(a, ".");
		while (sta.hasMoreElements()) {
			l <<= 8;
			l |= Integer.parseInt(sta.nextToken());
		}
		l = l & 0xFFFFFFFFL;
		return new Long(l);

	}

	/**
	 * Requires ar to be non-null. Returns false when the terminal should be closed: after a
	 * terminated record, a redirect discReq, or an unknown command.
	 */
	private boolean alreadyHasAR(String command, Hashtable args) {
		// assert ar != null
		Log.debug("In already hasAR");
		if (ar.isTerminated()) {
			if (ar != null) {
				/*
				 * Send a disconnect request for cleanup.
				 */
				String cause = "terminated";
				Hashtable h = new Hashtable();
				h.put("cause", cause);
				// A false result from ar.message means the record is gone, so the reference is
				// dropped.
				if (!ar.message("discReq", args)) {
					ar = null; // Assume auth obj has destroyed ar
				}
			}
			return false;
		}
		if (command.equals("controlRsp")) {
			ar.controlRsp(args);
		} else if (command.equals("connRsp")) {

			String tseq = (String) args.get("tokenSeq");

			/*
			 * Cleanup event sent by the previous incarnation. Discard
			 */
			if (tseq != null && Integer.parseInt(tseq) != savedTokenSeq) {
				return true;
			}

			String pn = (String) args.get("pn");

			// Crypto must see the response before the record acts on it.
			crypto.processConnRsp(args);
			return ar.connRsp(pn);

		} else if (command.equals("discRsp")) {
			// nothing to do
		} else if (command.equals("infoReq") || command.equals("infoRsp")) {
			if (!ar.message(command, args)) {
				ar = null; // Assume auth obj has destroyed ar
			}

		} else if (command.equals("discReq")) {
			String cause;

			if (!ar.message(command, args)) {
				ar = null; // Assume auth obj has destroyed ar
			}

			cause = (String) args.get("cause");
			// A redirect ends this terminal connection once the record has been told.
			if (cause != null && cause.equals("redirect")) {
				return false;
			}

		} else {
			// Closes the terminal, which also destroys the record.
			protocolError("invalid message: " + command);
			return false;
		}
		return true;
	}

	/*
	 * IP address from the socket connection.
	 */
	public InetAddress authIpa() {
		return ipAddress;
	}

	/*
	 * Return the port
	 */
	public int authPort() {
		return ipPort;
	}

	/**
	 * Returns false, which makes process close the terminal, when a SmartCardID cannot be created,
	 * a smart card step throws, or an infoSmartCard arrives with no helper. An infoReq without an
	 * event makes event.equals throw, and the outer catch also turns that into false.
	 */
	private boolean checkSmartCardMsg(String command, Hashtable args) {
		try {
			if (command.equals("infoReq")) {
				String event = (String) args.get("event");

				if (event.equals("insert")) { // msg for a new SC insertion
					if (scId == null) {
						try {
							createSmartCardID(this, Configuration.scConfigData,
									Configuration.terminalTokens);

						} catch (Exception e) {
							return false;
						}
					}
					scDone = processSmartCardMessage(command, args);
				}
				if (event.equals("remove")) {
					boolean canContinue = true;

					if (scId != null) {
						canContinue = processSmartCardMessage(command, args);
					}
					// A removal with no helper leaves scDone true, so the message is handled as an
					// ordinary removal.
					scDone = canContinue;
				}
			}
			if (command.equals("infoSmartCard")) {

				if (scId == null) {
					Log
							.unexpectedError("Terminal.checkSmartCardMsg:(1): SmartCardID is null");
					scDone = false;
					return false;
				}
				scDone = processSmartCardMessage(command, args);
			}
		} catch (Exception e) { // could be from alloc of SmartCardID
			return false;
		}
		return true;
	}

	/*
	 * No client was selected. Clean up the AuthRecord; an unclaimed insert is
	 * reported as a protocol error.
	 */
	private boolean cleanup(String command, Hashtable args) {
		// Called when AuthModule selects no client. An unclaimed insert closes the terminal; any
		// other infoReq just drops the record and keeps the connection.
		String event = (String) args.get("event");

		if (command.equals("infoReq") && event != null
				&& event.equals("insert")) {
			protocolError("unclaimed token from: " + address + " sent: " + args);
			return false;
		}
		ar.destroy();
		ar = null;
		return true;
	}

	// Corona auth
	public void clearTokenSet() {
		// Leaves an empty buffer, so the next addToTokenSet replaces it instead of appending.
		tokenSet = new StringBuffer("");
	}

	/*
	 * Caller must hold the lock.
	 */
	public void close() {
		// Exits the process if the lock is not held. The record is destroyed first and valid is
		// cleared so taskEvent does not re-register the socket. The socket is then removed from
		// WatchIO before it is closed, and the stream and address fields are nulled.
		Log.debug("Terminal.close: BEGIN");
		if (!mutex.assert_()) {
			Log.unexpectedError("close:: Does not have required locks!");
			System.exit(1);
		}
		if (ar != null) {
			ar.destroy();
			ar = null;
		}
		valid = false;
		if (s != null) {
			disable();
			try {
				s.close();
			} catch (IOException e) {
				Log.unexpectedError("Terminal.close: " + e);
				System.exit(1);
			}
			s = null;
		}
		in = null;
		out = null;
		address = null;
		wior = null;
	}

	/**
	 * Return false if the terminal should be closed.
	 */
	private boolean continueProcess(String command, Hashtable args) {
		// A terminated record is discarded first, so the message is handled as if no record
		// existed.
		if (ar != null && ar.isTerminated()) {
			ar = null;
		}

		if (ar == null) {
			return requireNewAR(command, args);

		} else {
			return alreadyHasAR(command, args);
		}
	}

	/**
	 * Creates the helper with a fresh unique tag. A failure is logged and rethrown;
	 * checkSmartCardMsg turns it into a false result.
	 */
	private void createSmartCardID(Terminal terminal, Vector configParams,
			Vector allowableNames) throws Exception {
		try {
			scId = new SmartCardID(terminal, configParams, allowableNames,
					getUniqueTag());
			Log
					.debug("Terminal.createSmartCardID(): SmartCard object created: "
							+ scId);
		} catch (Exception e) {
			Log
					.unexpectedError("Terminal.createSmartCardID(): new SmartCardId() failed "
							+ e);
			throw e;
		}
		return;
	}

	/**
	 * Removes socket from events to be checked by WatchIO.
	 */
	public void disable() {
		// Exits the process if the lock is not held.
		if (!mutex.assert_()) {
			Log.unexpectedError("disable:: Does not have required locks!");
			System.exit(1);
		}
		WatchIO.remove(wior);
	}

	/**
	 * Adds the socket to the events to be checked by WatchIO.
	 */
	public void enable() {
		// Exits the process if the lock is not held.
		if (!mutex.assert_()) {
			Log.unexpectedError("enable:: Does not have required locks!");
			System.exit(1);
		}
		WatchIO.add(wior);
	}

	/**
	 * @return the IP address concatenated with the port, formatted as a
	 *         string
	 */
	public String getAuthIPAandPortString() {
		if (!mutex.assert_()) {
			Log.unexpectedError("getAuthIPAandPortString:: Does not have "
					+ "required locks!");
			return null;
		}
		if (valid) {
			return address + "/" + ipPort;
		}
		return null;
	}

	/**
	 * @return the port as a string
	 */
	public String getAuthPortString() {
		if (!mutex.assert_()) {
			Log.unexpectedError("getAuthPortString:: Does not have required"
					+ " locks!");
			return null;
		}
		if (valid) {
			return Integer.toString(ipPort);
		}
		return null;
	}

	public String getClientRandom() {
		return clientRand;
	}

	public String getFirstServer() {
		return firstServer;
	}

	public String getFirstString() {
		if (firstServer != null)
			return longToInet(Long.parseLong(firstServer, 16))
					.getHostAddress();
		else
			return null;
	}

	/**
	 * @return the terminal address
	 */
	public String getIPAddressString() {
		// Returns null when the lock is not held or the terminal is invalid.
		if (!mutex.assert_()) {
			Log.unexpectedError("getIPAddressString:: Does not have required"
					+ " locks!");
			return null;
		}
		if (valid) {
			return address;
		}
		return null;
	}

	public String getInitialState() {
		return initState;
	}

	public int getMTU() {
		return mtu;
	}

	public String getModel() {
		return model;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getRealIPString() {
		return realIP.getHostAddress();
	}

	public String getResolution() {
		return startRes;
	}

	public String getSerialNumber() {
		return sn;
	}

	public Hashtable getStoredParams() {
		return storedParams;
	}

	public String getTerminalStats() {
		if (!mutex.assert_()) {
			Log.unexpectedError("getTerminalStats:: Does not have required"
					+ " locks!");
			return null;
		}
		// One key=value pair per line, holding the values from the latest keepAliveReq.
		StringBuffer buf = new StringBuffer();

		buf.append("terminalPackets=" + pktCount);
		buf.append("\nterminalLostPackets=" + lossCount);
		buf.append("\nterminalConnectTime=" + connTime);
		buf.append("\nterminalIdleTime=" + idleTime);
		buf.append("\nterminalBytes=" + byteCount);
		buf.append("\nterminalLatency=" + latency);
		buf.append("\nterminalBarrierLevel=" + barrierLevel);
		return buf.toString();
	}

	// Corona auth
	public String getTokenSet() {
		return tokenSet.toString();
	}

	/**
	 * Synchronized so concurrent callers get distinct counter values. For example, msgTag "T" with
	 * tagCtr 10 yields "T:a" and leaves the counter at 11.
	 */
	public synchronized String getUniqueTag() {
		return msgTag + ":" + Integer.toHexString(tagCtr++);
	}

	public String getUseReal() {
		return useReal;
	}

	/**
	 * Must run before any Terminal is built while LAN connections are disallowed. lastReadTime
	 * stays 0 here, so the first updateLegalNets reads the files again whenever their modification
	 * times are positive.
	 */
	public static void init() {
		networksFile = new File("/etc/inet/networks");
		netmasksFile = new File("/etc/inet/netmasks");

		networksModTime = networksFile.lastModified();
		netmasksModTime = netmasksFile.lastModified();
		legalNetworks = readLegalNets();
	}

	/**
	 * Reports a token event to Admin as a "rawType.rawId" user token and an "hw.sn" terminal
	 * token, with "unknown" for any missing part. Does nothing when the message has no event.
	 */
	private void insertRemove(Hashtable args) {

		String event = (String) args.get("event");
		if (event == null) {
			return;
		}
		String type = (String) args.get("rawType");
		if (type == null) {
			type = "unknown";
		}
		String id = (String) args.get("rawId");
		if (id == null) {
			id = "unknown";
		}
		String ur = type + "." + id;
		String previousToken = lastInsertToken;
		// Updated before the Admin check, so the token is tracked even when no Admin exists.
		lastInsertToken = ur;
		Admin a = Admin.getAdmin();
		if (a == null) {
			return;
		}
		String hw = (String) args.get("hw");
		if (hw == null) {
			hw = "unknown";
		}
		String sn = (String) args.get("sn");
		if (sn == null) {
			sn = "unknown";
		}
		String ht = hw + "." + sn;

		if (event.equals("insert")) {
			a.userEvent(ur, ht, "n/a", -1, "insert", System
					.currentTimeMillis());
		} else if (event.equals("remove")) {
			// report the removal against the token that was inserted
			if (ur.equals("card.0") && previousToken != null) {
				ur = previousToken;
			}
			lastInsertToken = null;
			a.userEvent(ur, ht, "n/a", -1, "remove", System
					.currentTimeMillis());
		} else {
			a.userEvent(ur, ht, "n/a", -1, "unknown", System
					.currentTimeMillis());
		}
		return;
	}

	public boolean isActionPending() {
		return actionPending;
	}

	/**
	 * Expects a dotted IPv4 host address. The table is refreshed first, and any failure to load it
	 * terminates the process.
	 */
	private static boolean isNetworkAllowed(InetAddress addr) {
		if (Configuration.allowLANConnections) {
			return true;
		}
		if (!updateLegalNets()) {
			Log
					.configError("Unable to update legal networks list");
			System.exit(1);
		}
		if (legalNetworks == null) {
			Log.configError("Missing legal networks list");
			System.exit(1);
		}
		Long lAddr = addrToLong(addr.getHostAddress());

		Enumeration ens = legalNetworks.keys();
		while (ens.hasMoreElements()) {
			Long lNet = (Long) ens.nextElement();
			Long lMask = (Long) legalNetworks.get(lNet);
			if ((lAddr.longValue() & lMask.longValue()) == lNet.longValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A DeadlockException from the mutex terminates the process.
	 */
	public void lock() {
		try {
			mutex.lock();
		} catch (DeadlockException e) {
			Log.unexpectedError(e.getMessage());
			e.printStackTrace();
			Log.notice("System error !!! Server exiting.");
			System.exit(1);
		}
	}

	/**
	 * Reverses addrToLong, using only the low 32 bits. Resolving a numeric literal needs no
	 * lookup; any failure returns null.
	 */
	private static InetAddress longToInet(long addr) {

		/*
		 * Build the dotted-quad form of the 32-bit address.
		 */
		String str = String.valueOf((addr >> 24) & 0xff) + "."
				+ String.valueOf((addr >> 16) & 0xff) + "."
				+ String.valueOf((addr >> 8) & 0xff) + "."
				+ String.valueOf((addr) & 0xff);

		try {
			InetAddress inetAddr;

			inetAddr = InetAddress.getByName(str);
			return inetAddr;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * SmartCard ..
	 */
	private String moreSmartCardProcessing(String command, Hashtable args) {

		// After smart card processing completes, an infoSmartCard continues as an infoReq. A
		// removal clears scId so the next insert builds a new helper.
		if (command.equals("infoSmartCard")) {
			Log.debug("Terminal.moreSmartCardProcessing: "
					+ "change to infoReq from " + command);
			command = "infoReq";
		}
		if (command.equals("infoReq")
				&& ((String) args.get("event")).equals("remove")) {
			scId = null;
		}
		return command;
	}

	/**
	 * Returns false when the terminal should be closed. Number parsing errors in the parameters
	 * throw, and readMessages also treats that as a failure.
	 */
	private boolean process(String command, Hashtable args) {
		Log.debug("PROCESS: " + command + args);
		if (command.equals("keepAliveReq")) {
			// Each keepAliveReq advances the smart card timer before the reply.
			startSmartCardIDTimer();

			if (!write("keepAliveCnf", null)) {
				Log.unexpectedError("cannot send keepAliveCnf");
				return false;
			}
			if (args.get("pktCount") != null) {
				pktCount = Long.parseLong((String) args.get("pktCount"));
			}
			if (args.get("lossCount") != null) {
				lossCount = Long.parseLong((String) args.get("lossCount"));
			}
			if (args.get("byteCount") != null) {
				byteCount = Long.parseLong((String) args.get("byteCount"));
			}
			if (args.get("idleTime") != null) {
				idleTime = Float.parseFloat((String) args.get("idleTime"));
			}
			if (args.get("connTime") != null) {
				connTime = Float.parseFloat((String) args.get("connTime"));
			}
			if (args.get("latency") != null) {
				latency = Long.parseLong((String) args.get("latency"));
			}
			return true;
		} else if (command.equals("keepAliveRsp")) {
			return true;
		} else {
			// Fills in the socket address when the terminal reports none.
			if (args.get("terminalIPA") == null) {
				args.put("terminalIPA", address);
			}
			String event = (String) args.get("event");
			String cause = (String) args.get("cause");

			if (command.equals("infoReq") && event.equals("insert")) {
				if (args.get("tokenSeq") != null) {
					tokenSeq = Integer.parseInt((String) args.get("tokenSeq"));
				}

				startRes = (String) args.get("startRes");
				initState = (String) args.get("initState");
				barrierLevel = (String) args.get("barrierLevel");

				if (barrierLevel == null) {
					barrierLevel = "0";
				}
				String mtuString = (String) args.get("MTU");
				if (mtuString != null) {
					mtu = Integer.parseInt(mtuString);
				} else {
					mtu = 1500;
				}
				String rIpaStr = (String) args.get("realIP");
				realIP = null;
				if (rIpaStr != null) {
					// For example, "0A000005" gives 10.0.0.5.
					long rIPA = Long.parseLong(rIpaStr, 16);
					realIP = longToInet(rIPA);
				}
				if (realIP == null) {
					realIP = ipAddress;
				}
				if (realIP.equals(ipAddress)) {
					useReal = "true";
				} else {
					useReal = "false";
				}
				args.put("useReal", useReal);

				// Copies taken before smart card processing can rewrite type and id.
				args.put("rawType", args.get("type"));
				args.put("rawId", args.get("id"));

				/*
				 * Keep the client random sent by the terminal
				 */
				clientRand = (String) args.get("clientRand");

			}
			if (!checkSmartCardMsg(command, args)) {
				return false;
			}
			/*
			 * Handle the peculiarities of dealing with SmartCards ...
			 */
			if (command.equals("infoReq") || command.equals("infoSmartCard")) {
				if (scId != null) {
					// -------------------------------------------
					// Stop processing ..
					// -------------------------------------------
					if (!scDone) {
						Log
								.debug("Terminal.process: Still processing smartcard");
						return true;
					}
					// -------------------------------------
					// Make whatever changes need to be made
					// -------------------------------------
					command = moreSmartCardProcessing(command, args);
					/*
					 * Need raw items to pass to Admin
					 */
					args.put("rawType", args.get("type"));
					args.put("rawId", args.get("id"));
					Log
							.debug("Terminal.process: Done processing smartcard");
				}
			}
			event = (String) args.get("event");
			cause = (String) args.get("cause");
			/*
			 * Prepare for authentication
			 */
			// Corona auth; clear the token set for fresh start
			if (command.equals("infoReq")) {

				// Each infoReq is reported to Admin and becomes the stored parameter set, and the
				// token set is restarted for the new attempt.
				insertRemove(args);
				setStoredParams(args);
				clearTokenSet();
			}
			return continueProcess(command, args);
		}
	}

	/**
	 * On SmartCardIDException, drops the helper, marks it not done and rethrows, so
	 * checkSmartCardMsg returns false.
	 */
	private boolean processSmartCardMessage(String command, Hashtable args)
			throws SmartCardIDException {

		Log.debug("Terminal.processSmartCardMessage(): process smartcard");
		try {

			scDone = scId.process(command, args);
			Log.debug("Terminal.processSmartCardMessage: "
					+ "SmartCard.process() returns : " + scDone);
		} catch (SmartCardIDException e) {
			Log.unexpectedError("Cannot obtain SmartCard ID: "
					+ e.getMessage());

			scId = null; // don't try to use this anymore ..
			scDone = false;
			throw e;
		}
		return scDone;
	}

	/**
	 * Returns without acting if the lock is not held. Otherwise it sends protocolErrorInf with
	 * state "disconnected" and the message, then closes; a failed send is only logged, and close
	 * still runs.
	 */
	public void protocolError(String message) {
		if (!mutex.assert_()) {
			Log.unexpectedError("protocolError:: Does not have required"
					+ " locks!");
			return;
		}
		Log.unexpectedError(address + " protocolError: " + message);
		try {
			Hashtable args = new Hashtable(2);

			args.put("state", "disconnected");
			args.put("error", message);
			write("protocolErrorInf", args);
		} catch (Exception e) {
			Log.unexpectedError(address
					+ " Error while processing protocolError: " + e);
			Thread.dumpStack();
		}
		close();
	}

	/**
	 * Schedules at most one alarm while protocolErrorPending is set. The first list element,
	 * "protocolError", is the event name that taskEvent(Object[]) checks.
	 */
	private void queueProtocolError(long aTime, String why) {
		long fireTime = System.currentTimeMillis() + aTime;

		if (!protocolErrorPending) {
			protocolErrorPending = true;
			Vector list = new Vector(2);

			list.addElement("protocolError");
			list.addElement(why);
			Alarm.queue(this, fireTime, list, (byte) 0);
		}
	}

	private static Hashtable readLegalNets() {
		String line;
		Hashtable nets = new Hashtable();

		/* read the networks file looking for the SUNRAY tag */
		try (BufferedReader in = new BufferedReader(
					new FileReader(networksFile))) {
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if ((line.length() == 0) || line.startsWith("#")) {
					continue;
				}
				if (line.indexOf("# SUNRAY ADD") != -1) {
					StringTokenizer st = new StringTokenizer(line);

					if (!st.hasMoreTokens()) {
						continue;
					}
					// A tagged line with only one token makes the next nextToken throw, so the
					// whole read returns null.
					st.nextToken(); // net name
					String net = st.nextToken();
					nets.put(addrToLong(net), new Long(0L));
				}
			}

		} catch (Exception e) {
			Log.unexpectedError("readLegalNets:" + e);
			return null;
		}
		/* now read the netmasks file */
		try (BufferedReader in = new BufferedReader(
					new FileReader(netmasksFile))) {

			while ((line = in.readLine()) != null) {
				line = line.trim();
				if ((line.length() == 0) || line.startsWith("#")) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(line);
				Long net = addrToLong(st.nextToken());
				Long netmask = addrToLong(st.nextToken());

				/*
				 * We have an IPA and a mask. Look for that IPA in nets above.
				 * If we find it, install the mask.
				 */
				if (nets.containsKey(net)) {
					nets.put(net, netmask);
				}
			}

			return nets;
		} catch (Exception e) {
			Log.unexpectedError("readLegalNets:" + e);
			return null;
		}
	}

	/**
	 * Returns false when the terminal should be closed. Each call reads what is available, decodes
	 * it as ISO-8859-1, appends it to buffer and processes every complete line.
	 */
	private boolean readMessages() {
		int av;
		int n; // number of bytes read

		/*
		 * Read all commands available. A partial command may be at the end
		 * of what is available.
		 */
		boolean readingInput = true;

		while (valid) {
			try {
				av = in.available();
			} catch (Exception e) {
				Log
						.unexpectedError("Terminal.readMesages: " + e);
				return false;
			}
			// Counts only wake-ups where nothing has been read yet in this call; any read resets
			// the count.
			if (readingInput && av < 1) {
				errorCount = errorCount + 1;
				if (errorCount > MAXERRORS) {
					Log
							.notice("readMessage::socket"
									+ " looping limit exceeded."
									+ "Close it.");
					return false;
				}
			} else {
				errorCount = 0;
			}
			if (av > 0) {
				/*
				 * Read and append bytes to our buffer
				 */
				byte[] iBuf;

				iBuf = new byte[av];
				try {
					n = in.read(iBuf, 0, av);

					readingInput = false;
				} catch (IOException e) {
					Log.unexpectedError("Terminal.readMessages: in.read: "
							+ e);
					return false;
				} catch (Exception e) {
					Log.unexpectedError("Terminal.readMessages: catchall-2"
							+ e);
					return false;
				}
				if (n != av) {
					Log.unexpectedError("Terminal.readMessages: "
							+ "expected " + av + " bytes, got " + n);
				}
				if (n > 0) {
					String tmp = "";
					try {
						tmp = new String(iBuf, "8859_1");
					} catch (UnsupportedEncodingException e) {
						Log
								.configError("Terminal.readMessages: impossible");
						System.exit(1);
					}
					if (buffer != null) {
						buffer = buffer + tmp;
					} else {
						buffer = tmp;
					}
				} else if (n <= 0) {
					/*
					 * Error.
					 */
					Log
							.unexpectedError("Terminal.readMessages:"
									+ " end of stream; socket closed.");
					return false;
				}
				/*
				 * processCompleteCommands:
				 * 
				 * Look for commands and remove from the buffer as they are
				 * processed. If a command is unparsable, the buffer is
				 * cleared.
				 */
				while (true) {
					int iOfNL;

					// For example, buffer "a\nb" yields message "a" and keeps "b" for a later
					// read.
					iOfNL = buffer.indexOf('\n');
					if (iOfNL == -1) {
						break;
					}
					String msg = buffer.substring(0, iOfNL);

					Log
							.debug("Terminal.processCompleteCommands: msg=\""
									+ msg + '"');
					// Hold on to remaining data...
					buffer = buffer.substring(iOfNL + 1);

					Hashtable args = Protocol.parse(msg);

					if (args == null) {
						// protocolError closes the terminal, so after the break the outer loop
						// ends because valid is false.
						protocolError("does_not_parse");
						/*
						 * Reset our state.
						 */
						if (buffer != null && buffer.length() > 0) {
							Log.debug("Terminal.readMessages:"
									+ " discard_a " + buffer.length() + "<"
									+ buffer + ">");
						}
						buffer = null;
						break;
					}
					String command = (String) args.get("_command");
					if (command == null) {
						protocolError("missing command");
						/*
						 * Reset our state.
						 */
						Log.debug("Terminal.readMessages: " + "discard_b "
								+ buffer.length() + "<" + buffer + ">");
						buffer = null;
						break;
					}
					// Removed so that args holds only the message parameters.
					args.remove("_command");

					/*
					 * Every connect! must have an hw parameter. Deal with it as
					 * early as possible...
					 */
					String term = (String) args.get("hw");

					if (term == null) {
						protocolError("Missing hw string from : "
								+ args.get("sn") + ". Check hardware");
						buffer = null;
						break;
					} else {
						// The search uses a lowercased copy but the replacement keeps the rest of
						// the original. For example, "CoronaP1" becomes "SunRayP1".
						int subIndex = term.toLowerCase().indexOf(CORONA_NAME);
						if (subIndex != -1) {
							/* replace the old product name in the hw string */
							StringBuffer tmp = new StringBuffer("");
							tmp.append(term.substring(0, subIndex));
							tmp.append(SUNRAY_NAME);
							tmp.append(term.substring(subIndex
									+ CORONA_NAME.length(), term.length()));
							args.put("hw", tmp.toString());
						}
					}
					boolean processed;

					try {

						// Any exception from processing is treated as a failure, which closes the
						// terminal.
						processed = process(command, args);
					} catch (Exception e) {
						Log
								.unexpectedError("Terminal.readMessages:"
										+ " process() failed with exception " + e);
						e.printStackTrace();
						System.out
								.println("Worker thread recovered from error. Continuing..");
						Log
								.notice("Worker thread recovered from error. Continuing..");

						processed = false;
					}
					// It is ok to remove ourselves out of list as
					// close() will be done
					if (!processed) {
						Log.debug("Terminal.readMessages:"
								+ " discard_c " + buffer.length() + "<"
								+ buffer + ">");
						buffer = null;
						close();
						if (ar != null) {
							ar.destroy();
							ar = null;
						}
						break;
					}
					if (buffer.length() > 0) {
						Log.debug("Terminal.readMessages: iOfNL="
								+ buffer.indexOf('\n') + ", remainder=\""
								+ buffer + "\"");
					}
				}
			}
			/*
			 * Break if there is nothing left to read
			 */
			if (av <= 0) {
				// With nothing read yet, a one-byte read with a 1 ms timeout tells end of stream
				// (-1, close) from an idle socket (timeout, ignored). A byte read this way is kept
				// in buffer for the next call.
				if (Configuration.nonBlockRead && readingInput) {
					try {
						int c;

						/*
						 * Change socket timeout...
						 */
						int oldTO = s.getSoTimeout();

						s.setSoTimeout(1);
						try {
							c = in.read();
						} finally {
							// Set old timeout
							s.setSoTimeout(oldTO);
						}
						if (c == -1) {
							Log.debug("end of file. Close socket.");
							return false;
						}
						Log.notice("Read a byte"
								+ " after av was <=0 : " + (char) c);
						buffer = (buffer == null ? "" : buffer) + ((char) c);
					} catch (InterruptedIOException e) {
						// ignore
					} catch (Exception e) {
						Log
								.unexpectedError("Terminal.readMessages: " + e);
						return false;
					}
				}
				// Ends the loop once no bytes remain available.
				break;
			}
		}
		return true;
	}

	/*
	 * Tell the AuthRecord whether the token is present.
	 */
	private void recordTokenState(String command, Hashtable args) {
		// Only infoReq changes the state: an insert marks the token present, and any other event
		// marks it absent.
		String event = (String) args.get("event");

		if (command.equals("infoReq")) {
			if (event.equals("insert")) {
				ar.setTokenState(true);
			} else {
				ar.setTokenState(false);
			}
		}
		return;
	}

	/*
	 * IP address the render connected on.
	 */
	public InetAddress renderIpa() {
		return ipAddress;
	}

	/*
	 * This the port the render connected on....
	 */
	public int renderPort() {
		return ipPort;
	}

	/**
	 * Handles messages when no record exists. discRsp keeps the connection while an action is
	 * pending or the smart card is unfinished, discReq and connRsp close it, and controlRsp and
	 * protocolErrorReq are ignored. Only infoReq may start authentication.
	 */
	private boolean requireNewAR(String command, Hashtable args) {
		Log.debug("In require newAR");
		if (command.equals("discRsp")) {
			if (actionPending) {
				return true;
			}
			return !scDone;
		} else if (command.equals("discReq")) {
			return false;
		} else if (command.equals("controlRsp")
				|| command.equals("protocolErrorReq")) {

			return true;
		} else if (command.equals("connRsp")) {
			return false;
		} else {
			if (!command.equals("infoReq")) {
				protocolError("incorrect state");
				return false;
			}
			if (!setupAR(args)) {
				return false;
			}
			// Add the first token to the set
			addToTokenSet(args.get("type") + "." + args.get("id"));
			// A replayed infoReq clears the pending flag here before client selection.
			if (actionPending) {
				actionPending = false;
			}

			AuthenticationClient newClient = AuthModule.select(args, ar);

			Log.debug("Client = " + newClient);

			if (newClient == null) {
				return cleanup(command, args);
			}
			ar.setClient(newClient);
			/*
			 * The token recorded for the client depends on whether it came
			 * from a TerminalId module.
			 */
			if (newClient.getModuleName().startsWith("TerminalId")) {
				ar.insertToken = newClient.getLocalName();
				// Clear the old token entries from the token set
				clearTokenSet();
				addToTokenSet(ar.insertToken);
				addToTokenSet(newClient.getGlobalName());
			} else {
				ar.insertToken = lastInsertToken;
				// addToTokenSet skips this entry when it is already present from the earlier add.
				addToTokenSet(args.get("type") + "."
						+ args.get("id"));
			}
			recordTokenState(command, args);
			if (args.get("savedType") != null) {
				storedParams.put("savedType", args.get("savedType"));
			}
			Log.debug("Terminal.requireNewAR(): calling ar.connReq");
			// On failure the terminal is sent a protocol error and closed.
			if (!ar.connReq(args)) {
				protocolError("connReq failed: " + address);
				return false;
			}
			return true;
		}
	}

	public void setActionPending(boolean b) {
		actionPending = b;
	}

	// Corona
	// called when we redirect a terminal
	public void setRedirectedTokenSet(String redirectedServer, Hashtable args) {
		String type = (String) args.get("rawType");
		String id = (String) args.get("rawId");

		// For example, rawType "pin", rawId "1" and servers "s1,s2,s3" give "pin.1,s2,s3": the
		// part before the first comma is not added.
		tokenSet = new StringBuffer(type + "." + id);
		int index = redirectedServer.indexOf(',');
		if (index != -1) {
			// really a list of redirected servers
			tokenSet.append(redirectedServer.substring(index));
		}
		return;

	}

	public void setStoredParams(Hashtable h) {
		storedParams = h;
	}

	/**
	 * Requires an sn parameter; without one the terminal is sent a protocol error. With no
	 * namespace, sn "1234" gives the record name "IEEE802.1234". A failure to build the record
	 * closes the terminal.
	 */
	private boolean setupAR(Hashtable h) {
		/*
		 * Finish collecting data we need for the AR...
		 */
		Log.debug("In setupAR");
		model = (String) h.get("hw");
		sn = (String) h.get("sn");
		namespace = (String) h.get("namespace");
		// Corona get the firstServer
		firstServer = (String) h.get("firstServer");

		String fwVer = (String) h.get("fw");
		String pKey = (String) h.get("pn");

		if (sn == null) {
			protocolError("terminal must supply unique hw.sn params");
			return false;
		}
		if (namespace == null) {
			namespace = NAMESPACE;
		}
		String uniqueName = namespace + "." + sn;

		try {
			ar = new AuthRecord(this, uniqueName, fwVer, pKey, address, mutex,
					crypto);
		} catch (Exception e) {
			Log.unexpectedError(address + "Handleclient, AuthRecord: " + e);
			e.printStackTrace();
			close();
			return false;
		}
		return true;
	}

	/**
	 * Advances the smart card timer, if a smart card is being processed.
	 */
	private void startSmartCardIDTimer() {
		if (scId != null) {
			scId.tick();
		}
	}

	/*
	 * Handles the WatchIO events of the terminal socket.
	 */
	public void taskEvent(Object arg) {
		// Runs on the worker thread with the lock held. POLLERR, POLLHUP and POLLNVAL close and
		// return, POLLPRI returns without closing, and other unknown bits are logged and skipped.
		lock();
		try {
			try {
				Task task = (Task) arg;
				short flags = ((Short) task.param).shortValue();

				if ((flags & 0x1) != 0) { // POLLIN
					flags &= ~0x1;
					if (!readMessages()) {
						close();
					} else {
						// Any successful read proves the terminal alive, resetting the keepalive
						// cycle.
						keepAliveState = KEEPALIVE_OK;
					}
				}
				if ((flags & 0x8) != 0) { // POLLERR
					Log.unexpectedError("Terminal.taskEvent: POLLERR");
					close();
					return;
				}
				if ((flags & 0x10) != 0) { // POLLHUP
					Log.unexpectedError("Terminal.taskEvent: POLLHUP");
					close();
					return;
				}
				if ((flags & 0x4) != 0) { // POLLPRI
					Log.unexpectedError("Terminal.taskEvent: POLLPRI");
					return;
				}
				if ((flags & 0x20) != 0) { // POLLNVAL
					Log.unexpectedError("Terminal.taskEvent: POLLNVAL");
					close();
					return;
				}
				// Bit set for the keepalive alarm; it drives the OK, PENDING and ERROR cycle.
				if ((flags & 0x1000) != 0) { // keepalive alarm
					flags &= ~0x1000;
					switch (keepAliveState) {
					case KEEPALIVE_OK:
						try {
							if (!write("keepAliveInf", null)) {
								keepAliveState = KEEPALIVE_ERROR;
							} else {
								keepAliveState = KEEPALIVE_PENDING;
							}
						} catch (Exception e) {
							Log.unexpectedError("cannot send keepAliveInf");
							keepAliveState = KEEPALIVE_ERROR;
						}
						break;
					case KEEPALIVE_PENDING:
						keepAliveState = KEEPALIVE_ERROR;
						break;
					case KEEPALIVE_ERROR:
						keepAliveState = KEEPALIVE_ERROR;
						break;
					}
					if (keepAliveState == KEEPALIVE_ERROR) {
						close();
					}
				}
				if (flags != 0) {
					Log.unexpectedError("Terminal.taskEvent:"
							+ " ignored events: " + flags);
					return;
				}
				// Replays the stored infoReq, using savedType as the type when one was stored, and
				// closes if processing fails.
				if (actionPending) {
					boolean ok = false;

					if (storedParams.get("savedType") != null) {
						storedParams.put("type", storedParams
								.get("savedType"));
					}
					try {
						ok = continueProcess("infoReq", storedParams);
						actionPending = false;
					} catch (Exception e) {
						Log
								.unexpectedError("Failed in process: " + e);
						e.printStackTrace();
					}
					if (!ok) {
						close();
						if (ar != null) {
							ar.destroy();
							ar = null;
						}
					}
				}
			} catch (Exception e) {
				Log.unexpectedError("Terminal.taskEvent:"
						+ " failed with exception " + e);
				e.printStackTrace();
				System.out
						.println("Worker thread recovered from error. Continuing..");
				Log
						.notice("Worker thread recovered from error. Continuing..");
			}
		} finally {
			unlock();
		}
		/*
		 * Watch the socket again
		 */
		if (valid) {
			// Done after unlocking; a closed terminal is not watched again.
			WatchIO.add(wior);
		}
	}

	/**
	 * Handles alarm events under the terminal lock; any event name other than "protocolError" is
	 * only logged.
	 */
	public void taskEvent(Object[] a) {
		String event = (String) a[0];

		lock();
		try {
			try {
				if (event.equals("protocolError")) {
					if (protocolErrorPending) {
						String message = null;

						if (a.length > 1) {
							message = (String) a[1];
						}
					}
				} else {
					Log
							.unexpectedError("Terminal.alarmEvent: " + event);
				}
			} catch (Exception e) {
				Log.unexpectedError("Terminal.taskEvent:"
						+ " failed with exception " + e);
				e.printStackTrace();
				System.out
						.println("Worker thread recovered from error. Continuing..");
				Log
						.notice("Worker thread recovered from error. Continuing..");
			}
		} finally {
			unlock();
		}
		return;
	}

	/**
	 * Does not take the lock; the record text is cut to 40 characters plus "...".
	 */
	public String toString() {
		String arDis = "null";

		if (ar != null) {
			arDis = ar.toString();
			if (arDis.length() > 40) {
				arDis = arDis.substring(0, 40) + "...";
			}
		}
		return debugName + "(valid:" + valid + ", s:" + address + ", ar:"
				+ arDis + ")";
	}

	public void unlock() {
		mutex.unlock();
	}

	/**
	 * Update the legal networks data read from /etc/inet/networks
	 * 
	 */

	private static synchronized boolean updateLegalNets() {

		// Synchronized so concurrent constructors do not reload the table at the same time. A
		// missing file returns false, which makes isNetworkAllowed terminate the process.
		if (!networksFile.exists()) {
			Log
					.configError("updateLegalNets: file non-existent: "
							+ networksFile);
			return false;
		}
		if (!netmasksFile.exists()) {
			Log
					.configError("updateLegalNets: file non-existent: "
							+ netmasksFile);
			return false;
		}
		networksModTime = networksFile.lastModified();
		netmasksModTime = netmasksFile.lastModified();
		/*
		 * (networksModTime <= lastReadTime) and (netmasksModTime <=
		 * lastReadTime) -- means we already have the latest data
		 * 
		 */
		if ((networksModTime <= lastReadTime)
				&& (netmasksModTime <= lastReadTime)) {
			return true;
		}
		/*
		 * If someone updates the file between the read start time and the time
		 * we set the new file modif time, there is still a minute chance we
		 * will miss the contents to be read.
		 */
		lastReadTime = System.currentTimeMillis();
		legalNetworks = readLegalNets();
		return true;
	}

	public boolean watchIOEvent(short flags, Object dbgRef) {
		// Does no work on the WatchIO thread: the flags travel in a Task to taskEvent(Object),
		// which runs with the lock.
		Worker.begin(new Task(this, new Short(flags), true));
		return false;
	}

	/**
	 * Writes a message to that terminal.
	 * 
	 * @param command
	 *            the command string.
	 * @param h
	 *            the parameter hashtable.
	 * 
	 * @return success/failure
	 */
	public boolean write(String command, Hashtable h) {
		// Exits the process if the lock is not held, and writes nothing while the terminal is
		// invalid. connInf and redirectInf need a non-null table: with tokenSeq 4, they gain
		// "tokenSeq"="4", and connInf also sets savedTokenSeq to 4.
		if (!mutex.assert_()) {
			Log.unexpectedError("write:: Does not have required locks!");
			System.exit(1);
		}
		if (valid) {
			if (command.equals("connInf") || command.equals("redirectInf")) {
				h.put("tokenSeq", String.valueOf(tokenSeq));
				if (command.equals("connInf")) {
					savedTokenSeq = tokenSeq;
				}
			}
			return out.write(command, h);
		}
		return false;
	}

}
