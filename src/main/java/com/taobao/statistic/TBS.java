package com.taobao.statistic;

/**
 * The library's public entry.
 */
public class TBS {

	/**
	 * Told of init's result: 0 success, 1 no context, 2 no app key, 3 the trace store can't be used.
	 */
	public interface OnInitFinishListener {
		void onFinish(int code);
	}

	/**
	 * Told of each crash that the crash handler catches.
	 */
	public interface OnCrashCaughtListener {
		void onCrashCaught(Thread thread, Throwable ex);
	}
}
