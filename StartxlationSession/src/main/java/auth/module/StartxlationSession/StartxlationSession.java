/*
 * Decides whether an incoming token event should start a session, extending StartSession and
 * reading its policy table, token-selection settings, property name, tokenType and session
 * settings. isMyTokenType handles only "insert" events. It looks up a policy action keyed by the
 * raw or the current token type, depending on whether the cause is "redirect", then falls back to
 * the "default" entry and finally to rejection. When the action is accepted, it may rewrite the
 * attribute table's type and builds a StartxlationSessionClient from the raw and current "type.id"
 * keys.
 */
package auth.module.StartxlationSession;

import auth.module.StartSession.StartSession;
import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

public class StartxlationSession extends StartSession {

    protected static String version =
        new String("@(#) StartxlationSession.java 1.4@(#)");

    private static String name =
        new String("StartxlationSession");

    public
    StartxlationSession() {
        // The no-argument constructor only sets a placeholder name and logs an error;
        // getAuthenticationObject uses the two-argument constructor, which passes the name and
        // argument to StartSession.
        super.instanceName = "--BOGUS--";
        Log.unexpectedError("AuthmoduleOK BOGUS constructor called");
    }

    public static Authentication
    getAuthenticationObject(String instanceName, String arg) {
        return new StartxlationSession(instanceName, arg);
    }

    public 
    StartxlationSession(String instanceName, String arg) {
        super(instanceName, arg);
    }

    public String getVersion() {
        return version;
    }

    public 
    AuthenticationClient 
    isMyTokenType(Hashtable attrib, AccessControl access) {

        Log.debug("StartxlationSession:In isMyTokenType");

            String event = (String) attrib.get("event");
            // A missing event or any event other than "insert" returns null, meaning this module
            // does not handle the token.
            if (event == null || !event.equals("insert")) {
                return null;
            }

            String type = (String) attrib.get("type");
            if (type == null) {
                type = "noType";
            }

            String id = (String) attrib.get("id");
            if (id == null) {
                id = "noId";
            }

            String rawType = (String) attrib.get("rawType");
            String rawId = (String) attrib.get("rawId");

            String cause = (String) attrib.get("cause");
            if (cause == null) {
                cause = "nocause";
            }

            Log.debug("StartxlationSession: isMyTokenType: type=" +
                      type + ", id=" + id);

            /*
             * pick the policy action from the raw or current token type
             */
            String action = null;
            // Redirect events follow whichRedirectToken and all others follow whichInsertToken;
            // each must be "raw" or "current", otherwise null is returned without consulting
            // "default". For example, with cause "redirect", whichRedirectToken "current" and type
            // "card", the action is policy.get("card").
            if (cause.equals("redirect")) {
                if (super.whichRedirectToken.equals("raw") ){
                    // rawType may be null here; then no action is found and "default" applies.
                    action = rawType == null ? null : (String) super.policy.get(rawType);
                } else if (super.whichRedirectToken.equals("current") ){
                    action = (String) super.policy.get(type);
                } else {
                    Log.notice("StartxlationSession: " +
                        "Invalid token type specified: " + 
                        super.whichRedirectToken );
                    return null; // we have not determined what to do
                }
            } else {
                if (super.whichInsertToken.equals("raw") ){
                    action = rawType == null ? null : (String) super.policy.get(rawType);
                } else if (super.whichInsertToken.equals("current") ){
                    action = (String) super.policy.get(type);
                } else {
                    Log.notice("StartxlationSession: " +
                        "Invalid token type specified: " + 
                        super.whichInsertToken );
                    return null; // we have not determined what to do
                }
            }

            /*
             * if we've been told to look at a property value.
             */
            if (super.property != null) {
                // If the configured property is present in the attributes with any value, the
                // action becomes reject, overriding even an explicit accept.
                String propVal = (String) attrib.get(super.property);
                if (propVal != null) {
                    action = "reject";
                }
            }

            // The precedence is the type's own entry, then "default", then reject; only the exact
            // string "accept" goes on.
            if (action == null) {
                action = (String) super.policy.get("default");
            }

            if (action == null) {
                action = "reject";
            }

            if (!action.equals("accept")) {
                return null;
            }

            if (super.tokenType != null) {
                // The original type is kept under savedType before it is replaced; the local type
                // also changes, so the key and the mondex check below use tokenType.
                attrib.put("savedType", attrib.get("type"));
                attrib.put("type", super.tokenType);
                type = super.tokenType;
            }
            
            // mondex ids given in hex are converted to decimal
            if (type.equals("mondex") && id.startsWith("0x")) {
                // For example, "0x1F" becomes "31"; non-hex digits or a value beyond the long
                // range throw NumberFormatException.
                id = Long.toString(Long.parseLong(id.substring(2), 16));
            }

            // If rawType or rawId is absent, string concatenation puts the text "null" into the
            // raw key.
            return new StartxlationSessionClient
                (access, this, 
                 rawType + "." + rawId, type + "." + id,
                 super.sessionType, super.sessionOptions);
    }
}
