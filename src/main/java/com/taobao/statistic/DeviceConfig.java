/*
 * Holds SDK-wide settings as static fields, so every caller in the process reads and writes the
 * same values without any locking.
 */
package com.taobao.statistic;

/**
 * Process-wide static settings with plain getters and setters and no validation. The key, secret,
 * version and channel fields read "-" until they are set.
 */
class DeviceConfig {

	/**
	 * The app key that setKey gives, which init checks
	 */
	private static String appKey = "-";

	/**
	 * Outer secret, "-" until setAppSecret runs, and separate from ConfigStrings.appSecret.
	 */
	private static String appSecret = "-";

	/**
	 * 操作系统版本
	 */
	private static String osVersion = "-";
	/**
	 * 应用版本
	 */
	private static String appVersion = "-";
	/**
	 * 应用渠道
	 */
	private static String channel = "-";

	/**
	 * 内部客户端
	 */
	private static boolean internalClient = false;
	/**
	 * tag标示符
	 */
	private static String tag = "";

	/**
	 * debugMode gates the debug and warning logs in HshaEventQueue.addItem.
	 */
	private static boolean debugMode = false;

	/**
	 * A plain static flag with public accessors; nothing here sets it except setActive.
	 */
	private static boolean active = false;

	/**
	 * A second, separate set of static strings that all start as empty strings rather than "-".
	 * Its appKey and appSecret are different fields from the outer ones, so setting one pair
	 * leaves the other unchanged. Among its fields, only appKey, appSecret and brand can be read
	 * back here.
	 */
	static class ConfigStrings {
		private static String appKey = "";

		private static String appSecret = "";
		/**
		 * 渠道id
		 */
		private static String ttid = "";
		
		private static String userId = "";
	
		private static String sessionId = "";
		/**
		 * sdk版本
		 */
		private static String sdkVersion = "";
		/**
		 * 应用名
		 */
		private static String appName = "";
		/**
		 * 包名
		 */
		private static String packageName = "";
		/**
		 * 手机品牌
		 */
		private static String brand = "";
		/**
		 * 型号
		 */
		private static String  model = "";
		/**
		 * android版本
		 */
		private static String osName = "";
		/**
		 * 手机支持的语言
		 */
		private static String language = "";
		/**
		 * 国家
		 */
		private static String country = "";
		/**
		 * 运营商
		 */
		private static String carrier = "";
		/**
		 * 分辨率
		 */
		private static String resolution = "";
		/**
		 * 接入
		 */
		private static String accessType = "";
		/**
		 * 接入子类型
		 */
		private static String accessSubtype = "";
		/**
		 * CPU信息
		 */
		private static String cpuInfo = "";
		
		
		/**
		 * Returns the ConfigStrings copy, which starts empty, not the outer key, which starts as
		 * "-".
		 */
		static String getAppKey() {
			return appKey;
		}

		static void setAppKey(String value) {
			appKey = value;
		}

		static String getAppSecret() {
			return appSecret;
		}

		static void setAppSecret(String value) {
			appSecret = value;
		}

		static void setTtid(String value) {
			ttid = value;
		}

		static String getBrand() {
			return brand;
		}

		static void setUserId(String value) {
			userId = value;
		}

		static void setSessionId(String value) {
			sessionId = value;
		}

		static void setSdkVersion(String value) {
			sdkVersion = value;
		}

		static void setBrand(String value) {
			brand = value;
		}

		static void setModel(String value) {
			model = value;
		}

		static void setOsName(String value) {
			osName = value;
		}

		static void setLanguage(String value) {
			language = value;
		}

		static void setCountry(String value) {
			country = value;
		}

		static void setCarrier(String value) {
			carrier = value;
		}

		static void setResolution(String value) {
			resolution = value;
		}

		static void setAccessType(String value) {
			accessType = value;
		}

		static void setAccessSubtype(String value) {
			accessSubtype = value;
		}

		static void setCpuInfo(String value) {
			cpuInfo = value;
		}
	}

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean value) {
		active = value;
	}

	static boolean isDebugMode() {
		return debugMode;
	}

	static void setDebugMode(boolean value) {
		debugMode = value;
	}

	/**
	 * Unlike the other outer strings, tag starts as an empty string.
	 */
	static String getTag() {
		return tag;
	}

	static void setTag(String value) {
		tag = value;
	}

	static boolean isInternalClient() {
		return internalClient;
	}

	/**
	 * internalClient cannot be cleared here; once marked, it stays true for the life of the process.
	 */
	static void markInternalClient() {
		internalClient = true;
	}	


	static String getOsVersion() {
		return osVersion;
	}

	/**
	 * Setters store whatever they are given, including null, with no check.
	 */
	static void setOsVersion(String value) {
		osVersion = value;
	}

	static String getAppVersion() {
		return appVersion;
	}

	static void setAppVersion(String value) {
		appVersion = value;
	}

	static String getChannel() {
		return channel;
	}

	static void setChannel(String value) {
		channel = value;
	}

	/**
	 * Reads the outer appKey, which is "-" until setAppKey stores a value.
	 */
	static String getAppKey() {
		return appKey;
	}

	static void setAppKey(String value) {
		appKey = value;
	}

	static String getAppSecret() {
		return appSecret;
	}

	static void setAppSecret(String value) {
		appSecret = value;
	}

}
