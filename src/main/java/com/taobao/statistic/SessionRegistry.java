package com.taobao.statistic;

/**
 * Holds the session that init bound, for ConfigManager.
 */
class SessionRegistry {
	private static SessionRegistry instance = new SessionRegistry();
	private SessionManager session = null;

	static SessionRegistry getInstance() {
		return instance;
	}

	void bindSession(SessionManager session) {
		this.session = session;
	}

	SessionManager getSession() {
		return session;
	}
}
