package com.taobao.statistic;

/**
 * Told once the server time is applied, so that held events can go out.
 */
interface EventFlushListener {
	void flush();
}
