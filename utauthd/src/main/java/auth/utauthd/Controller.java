package auth.utauthd;

import java.util.Hashtable;

/**
 * Receives the terminal's controlRsp for the tag it is registered under.
 */
interface Controller {

    /**
     * Receives the whole response table; this interface fixes no keys in it.
     */
    public void response(Hashtable ht);
}
