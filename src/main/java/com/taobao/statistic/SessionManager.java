package com.taobao.statistic;

import java.util.UUID;

/**
 * 会话: a session with its own id for each init, and the switch that stops uploads.
 */
class SessionManager {
	private static SessionManager instance = null;
	private static boolean uploadDisabled = false;
	private final String sessionId = UUID.randomUUID().toString();

	static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	static void release() {
		instance = null;
	}

	static void setUploadDisabled(boolean disabled) {
		uploadDisabled = disabled;
	}

	static boolean isUploadDisabled() {
		return uploadDisabled;
	}

	String getSessionId() {
		return sessionId;
	}
}
