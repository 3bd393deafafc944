package com.taobao.statistic;

import com.taobao.statistic.library.StringHistory;

/**
 * The recent events, one log line each, for a crash report.
 */
public class TraceRecorder {
	private static TraceRecorder instance = new TraceRecorder();
	private StringHistory history = new StringHistory();

	private TraceRecorder() {
		history.setMaxLength(4096);
	}

	public static TraceRecorder getInstance() {
		return instance;
	}

	synchronized void record(String page, int id, String value1, String value2, String value3, String[] args) {
		history.add(EventUploader.formatLog(page, id, value1, value2, value3, args));
	}

	/**
	 * The most recent count events, oldest first, split by ";".
	 */
	synchronized String getRecentTraces(int count) {
		return history.join(count, ";");
	}

	public synchronized void flushTraces() {
		history.clear();
	}
}
