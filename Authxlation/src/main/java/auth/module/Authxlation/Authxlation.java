/*
 * Rewrites insert requests in place so that they carry the caller's username as the token id. An
 * insert request with a username is rewritten only if the policy maps its type, or the "default"
 * entry, to a role other than "reject". Every path returns null, so the effect is the change to
 * the request table.
 */
package auth.module.Authxlation;

import auth.module.StartSession.StartSession;
import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

public class Authxlation extends StartSession {
    
    /**
     * AUTH_TYPE     : token type written into an insert request
     *                 once its credentials are translated to a username.
     */
    private static final String AUTH_TYPE = "auth";

    public Authxlation(String name, String opts) {
        super(name, opts);
    }

    /**
     * Static factory that builds an instance from the same name and option strings as the
     * constructor.
     */
    public static Authentication getAuthenticationObject(String name, String opts) {
        return new Authxlation(name, opts);
    }

    public AuthenticationClient isMyTokenType(Hashtable req, AccessControl acl) {
        String action = (String)req.get("event");
        if( action == null )
        { return null; }
        if( !action.equals("insert") )
        { return null; }

        String type = (String)req.get("type");
        // These placeholders feed only the debug log; the request keeps its missing values.
        if (type == null) { type = "noType"; }
        String id = (String)req.get("id");
        if (id == null) { id = "noId"; }
        Log.debug(instanceName + ":isMyTokenType: type=" + type
                + ", id=" + id);

        String username = (String)req.get("username");
        if (username == null) {
            /*
             * Invalid request: username must be passed in
             */
            return null;
        }

        // A type-specific role takes precedence, so a type mapped to "reject" is refused even when
        // "default" allows.
        String role = (String)policy.get(type);
        if (role==null) {
            /*
             * No role for this type
             */
            role = (String)policy.get("default");
        }
        if (role==null) {
            /*
             * No default role
             */
            return null;
        }

        if (role.equals("reject")) {
            /*
             * This is a rejected resource
             */
            return null;
        }

        // The original type is overwritten here, after the policy lookup has used it.
        req.put("type", AUTH_TYPE);
        req.put("id", username);

        return null;
    }
}
