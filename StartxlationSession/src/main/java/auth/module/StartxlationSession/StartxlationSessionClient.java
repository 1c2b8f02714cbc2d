package auth.module.StartxlationSession;

import auth.module.StartSession.StartSessionClient;
import auth.sdk.AccessControl;

/**
 * The client of a token claimed by StartxlationSession; it serves the
 * token as a StartSessionClient does.
 */
public class StartxlationSessionClient extends StartSessionClient {

    public StartxlationSessionClient(AccessControl access,
				     StartxlationSession module,
				     String rawToken, String token,
				     String sessionType,
				     String sessionOptions) {
	// Adds no behaviour; the narrower module parameter only limits construction to
	// StartxlationSession instances.
	super(access, module, rawToken, token, sessionType, sessionOptions);
    }
}
