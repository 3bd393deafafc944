/*
 * Plain mutable holder: init sets all six fields together and the getters only read them back.
 */
package com.taobao.statistic;

/**
 * 事件, pooled by EventItemObjectPool and filled again with init
 */
class EventItem {
	private String page;
	private int eventId;
	private String arg1;
	private String arg2;
	private String arg3;
	private String[] args;

	/**
	 * Every field is overwritten here, so a reused item keeps nothing of its last event; args is
	 * stored as the very array passed.
	 */
	void init(String page, int eventId, String arg1, String arg2, String arg3, String[] args) {
		this.page = page;
		this.eventId = eventId;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.args = args;
	}

	String getPage() {
		return page;
	}

	int getEventId() {
		return eventId;
	}

	String getArg1() {
		return arg1;
	}

	String getArg2() {
		return arg2;
	}

	String getArg3() {
		return arg3;
	}

	String[] getArgs() {
		return args;
	}
}
