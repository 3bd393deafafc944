package com.taobao.statistic;

/**
 * Addresses of the statistics server, all built from one setting: the system property
 * "com.taobao.statistic.server", for example "http://localhost:8080".
 */
final class UrlProvider {

	static String getServer() {
		return System.getProperty("com.taobao.statistic.server", "http://localhost:8080");
	}

	static String getTimestampUrl() {
		return getServer() + "/timestamp";
	}

	static String getUploadUrl() {
		return getServer() + "/upload";
	}
}
