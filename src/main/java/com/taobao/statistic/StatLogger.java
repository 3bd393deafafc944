package com.taobao.statistic;

import com.taobao.statistic.library.Logger;

public class StatLogger extends Logger {

	private static boolean enabled = true;

	static boolean isEnabled2() {
		return enabled;
	}

	static void setEnabled2(boolean value) {
		enabled = value;
	}

	private static void log2(int level, String tag, String message) {
		// Every message gets the "TBStatistic : " prefix.
		log(level, tag, "TBStatistic : " + message);
	}

	/**
	 * Logs at level 1 whatever the enabled flag is, unlike debug, warn and error.
	 */
	public static void info2(String tag, String message) {
		log2(1, tag, message);
	}

	public static void debug(String tag, String message) {
		if (true == enabled)
			log2(3, tag, message);
	}

	public static void warn(String tag, String message) {
		if (true == enabled)
			log2(4, tag, message);
	}

	public static void error(String tag, String message) {
		if (true == enabled)
			log2(5, tag, message);
	}
}
