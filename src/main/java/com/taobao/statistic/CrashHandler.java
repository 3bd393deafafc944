package com.taobao.statistic;

import android.app.Activity;
import android.content.Context;

/**
 * Records an uncaught exception as an event with the recent events, writes it out, tells the
 * listener and hands the crash on to the handler that was there before.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler previous = null;
	private TBS.OnCrashCaughtListener listener = null;
	private int eventId;
	private String pageName;
	private int traceCount;

	static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * The crash is sent as event iv of the page name, with the last pos recorded events.
	 */
	CrashHandler enable(Context context, Activity activity, int priority, int iv, String name, int pos) {
		this.eventId = iv;
		this.pageName = name;
		this.traceCount = pos;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		return this;
	}

	void setListener(TBS.OnCrashCaughtListener listener) {
		this.listener = listener;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		EventUploader.getInstance().upload(pageName, eventId, ex.toString(),
				TraceRecorder.getInstance().getRecentTraces(traceCount), thread.getName(), null);
		EventUploader.getInstance().upload(false);
		if (listener != null) {
			listener.onCrashCaught(thread, ex);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
