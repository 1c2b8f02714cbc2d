package auth.utauthd;

import auth.admin.Admin;
import auth.sdk.Log;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *  The Crypto Class.
 */
public class Crypto {
    private String authDownType = "none";
    private String encUpType = "none";
    private String encDownType = "none";
    private String securityMode = "soft";
    private Hashtable param = new Hashtable();

    /*
     * Encryption types
     */
    public final int SECURE_SESSION		= 0;
    public final int INSECURE_SESSION	= 1;
    public final int NO_SESSION		= 2;

    private int sessionType = INSECURE_SESSION;

    private String clientRandom = null;
    private String serverRandom = "";
    private String myDHMsg = "";
    private String masterKey = null;
    private String signature = null;

    static {
	// This loads the native library once, when the class is loaded. If the library is missing,
	// class initialization fails.
	System.loadLibrary("utcrypto");
    }

    public native String sign(String cmessage);

    public native String genServerRand();

    public native String genDHMsg();

    public native String 
	genMasterKey(String clientDH, String clientRand, String serverRand);

    public static native void loadPrivateKey();

    /**
     * perform authentication steps.
     *
     * @param  cmessage  Client message
     */
    private void doAuthentication(String cmessage) {
	// The signed text is the client message, server random, DH message and both encryption types,
	// joined with ':'. If a field is empty or was never generated, that slot is simply empty.
	String stringMessage = cmessage
				+ ":" + serverRandom
				+ ":" + myDHMsg
				+ ":" + encUpType 
				+ ":" + encDownType;
	signature = sign(stringMessage);
	Log.debug("Authentication done");
    }

    /**
     * perform encryption initialization steps.
     *
     * @param cmessage Client message
     */
    private void doEncryptionInit(String cmessage) {
	clientRandom = cmessage;
	serverRandom =  genServerRand();
	myDHMsg = genDHMsg();
    }

    /**
     * generate DH key.
     *
     * @param msg Client message
     */
    private void genDHKey(Hashtable msg) {
	String clientDH = null;

	if ((clientDH = (String)msg.get("clientDH")) != null) {
	    masterKey = 
		genMasterKey(clientDH, clientRandom, serverRandom);
	}
    }
    
    /* 
     * getters
     */
    public String getEncUpType() {
	return encUpType;
    }

    public String getEncDownType() {
	return encDownType;
    }

    public String getMyDHMsg() {
	// An empty string means no DH message has been generated yet, and it is reported as null.
	return (myDHMsg.length() != 0) ? myDHMsg : null;
    }

    public String getSignature() {
	return signature;
    }

    public String getServerRandom() {
	return (serverRandom.length() != 0) ? serverRandom : null;
    }

    public String getSecurityMode() {
	return securityMode;
    }

    public int getSessionType() {
	return sessionType;
    }

    public String getMasterKey() {
	return masterKey;
    }

    public String getSessionInfo() {
	StringBuffer	returnInfo = new StringBuffer("");

	returnInfo.append("encryptUpType=" + encUpType
				+ "\n");
	returnInfo.append("encryptDownType=" + encDownType
				+ "\n");
	returnInfo.append("authenticateUpType=none\n");
	returnInfo.append("authenticateDownType=" + authDownType
				+ "\n");
	returnInfo.append("securityMode=" + securityMode);
	return returnInfo.toString();
    }

    /*
     * 
     * read configruation data
     *
     * @param tokenId Auth config
     */

    public void readConfig(String tokenId) {
	String []entry = null;
	String key, value;
	Admin admin = null;
	StringTokenizer toke;

	admin = Admin.getAdmin();
	if (admin == null) {
	    return;
	}

	entry = admin.getCryptoEntByTokenID(tokenId);

	Log.debug("CryptoConfigData:: tokenId=" + tokenId);
	if (entry != null) {
	    // Each entry is expected to be key=value. An entry with no '=' makes nextToken throw
	    // NoSuchElementException.
	    for (int i = 0; i < entry.length; i++) {
		toke = new StringTokenizer(entry[i], "=");
        	key = toke.nextToken(); 
		value = toke.nextToken(); 
		param.put(key, value);
		Log.debug("CryptoConfigData::" + key + " = " + value);
	    } 
	    // Type keys that are missing from the entry set these fields to null, which the later
	    // checks treat like "none"; a missing mode keeps the default set by resetCrypto.
	    if (param.get("mode") != null)
		securityMode = (String)param.get("mode");
	    authDownType = (String)param.get("auth_down_type");
	    encUpType	 = (String)param.get("enc_up_type");
	    encDownType  = (String)param.get("enc_down_type");
	}
    } 

    /*
     * setSessionType () - set type of session to (secure, insecure, none)
     *
     * @param  token  token attached to the connection request
     */

   public void setSessionType (Object token) {

	// With every type null or "none", the session is insecure no matter which mode is set or
	// whether a token is present.
	if ((authDownType == null || authDownType.equalsIgnoreCase("none")) &&
		(encUpType == null || encUpType.equalsIgnoreCase("none")) &&
		(encDownType == null || encDownType.equalsIgnoreCase("none"))) {

		this.sessionType = INSECURE_SESSION;
   	} else {
		/*
		 * Insecure sessions can only occur there is no user
		 */
		if (securityMode.equalsIgnoreCase("hard")) {
			if (token == null) { 
				this.sessionType = NO_SESSION;
			} else {
				this.sessionType = SECURE_SESSION;
			}
		} else {
			if (token == null) { 
				this.sessionType = INSECURE_SESSION;
			} else {
				this.sessionType = SECURE_SESSION;
			}
		}
	}

	// Any session other than a secure one has all its crypto types forced to "none". This also
	// overwrites the configured values until readConfig runs again.
	if (this.sessionType != SECURE_SESSION) {
		authDownType = "none";
		encUpType    = "none";
		encDownType  = "none";
	}
    }
    
    /*
     * resetCrypto () - reset crypto data to known defaults
     */
    public void resetCrypto () {
	this.sessionType	= INSECURE_SESSION;
	this.clientRandom	= null;
	this.serverRandom	= "";
	this.myDHMsg		= "";
	this.masterKey		= null;
	this.signature		= null;
	this.authDownType	= "none";
	this.encUpType		= "none";
	this.encDownType	= "none";
	this.securityMode	= "soft";
	this.param.clear();
    }

    /*
     * init() - initialize crypto data
     */
    public static void init() {
	loadPrivateKey();
    }

    /**
     * process challenge message from client
     * challenge message = <clientRand>
     *
     * @param cmessage Challenge message
     */
    public void
    processChallenge(String cmessage) 
    {
	// Only a secure session runs the challenge steps.
	if (sessionType == NO_SESSION || sessionType == INSECURE_SESSION) {
	    return;
	}

	// Encryption setup runs before authentication, because the signature includes the server
	// random and DH message that doEncryptionInit generates.
	if ((encUpType != null && !encUpType.equalsIgnoreCase("none")) ||
	    (encDownType != null && !encDownType.equalsIgnoreCase("none"))) {
		doEncryptionInit(cmessage);
	}

	if (authDownType != null && !authDownType.equalsIgnoreCase("none")) {
		doAuthentication(cmessage);
	}
    }

    /**
     * process response message from client
     * response message = <clientDH> 
     *
     * @param msg message
     */
    public void processConnRsp (Hashtable msg) {
        // A NO_SESSION state is not excluded here. It still reaches genDHKey whenever the
        // encryption types are not "none".
        if (sessionType == INSECURE_SESSION) {
	    return;
	}

	if ((encUpType != null && !encUpType.equalsIgnoreCase("none")) ||
	    (encDownType != null && !encDownType.equalsIgnoreCase("none"))) {
	    genDHKey(msg);
	}
    }

}
