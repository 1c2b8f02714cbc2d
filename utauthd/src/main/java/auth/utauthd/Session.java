package auth.utauthd;

/*
 * Session.java
 *
 * This class contains the abstraction for a session.
 */
public class Session {
	SessionId sessionId = null;
	SessionManager sm = null;

	public Session (String token, String sessionManagerId) {
		// If no session manager exists for the id, both fields stay null, and every later call
		// on this session throws NullPointerException.
		sm = SessionManager.getSessionManager(sessionManagerId);
		if (sm != null) {
			sessionId = sm.sessionFactory(token);
		}
	}

	/*
	 * connect () - connect a session.
	 *
	 * @param ipaddr, user, token	passed to the session manager
	 *		to permit the session
	 */ 
	public boolean connect(String ipaddr, 
			String user, 
			String token) {
		return sm.permit(sessionId, ipaddr, user, token);
	}

	/*
	 * disconnect () - disconnect a session.
	 *
	 * @param reason.
	 */ 
	public void disconnect(String reason) {
		sm.revoke(sessionId, reason);
	}

	/*
	 * destroy () - destroy a session.
	 *
	 */ 
	public void destroy() {
		// Both references are cleared after destroying, so any later call on this session fails.
		sm.destroySession(sessionId);
		sessionId = null;
		sm = null;
	}

	/*
	 * getSid ()
	 */
	public SessionId getSid() {
		return sessionId;
	}
}
