/*
 * Wraps the library Logger, adding a "TBStatistic : " prefix to each message and mapping levels to
 * 1, 3, 4 and 5. A static flag mutes debug, warn and error output.
 */
package com.taobao.statistic;

import com.taobao.statistic.library.Logger;

public class StatLogger extends Logger {

	private static boolean enabled = true;

	static boolean isLogEnabled() {
		return enabled;
	}

	static void setLogEnabled(boolean value) {
		enabled = value;
	}

	private static void logWithPrefix(int level, String tag, String message) {
		log(level, tag, "TBStatistic : " + message);
	}

	/**
	 * verbose ignores the enabled flag and always logs.
	 */
	public static void verbose(String tag, String message) {
		logWithPrefix(1, tag, message);
	}

	public static void debug(String tag, String message) {
		if (enabled)
			logWithPrefix(3, tag, message);
	}

	public static void warn(String tag, String message) {
		if (enabled)
			logWithPrefix(4, tag, message);
	}

	public static void error(String tag, String message) {
		if (enabled)
			logWithPrefix(5, tag, message);
	}
}
