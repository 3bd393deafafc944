/*
 * Every public method calls SyncController.getInstance() afresh and forwards its arguments as they
 * came, returning the controller's value where there is one; TBS has no fields, checks no
 * arguments and enforces no call order. The example activity uses the calls in this sequence:
 * setKey, then init with the application context, enterPage on resume and leavePage on pause,
 * tracking calls between them, and uninit on destroy. The two nested interfaces are callbacks the
 * app hands to init and enableCrashHandler.
 */
package com.taobao.statistic;

import android.app.Activity;
import android.content.Context;

/**
 * The library's public entry: each method hands on to the controller.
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

	public static void setKey(String appKey, String appSecret) {
		SyncController.getInstance().setUserInfo(appKey, appSecret);
	}

	public static void setChannel(String channel) {
		SyncController.getInstance().setChannel(channel);
	}

	public static void setTraceFileName(String fileName) {
		SyncController.getInstance().setTraceFileName(fileName);
	}

	public static void enableWithSettings() {
		SyncController.getInstance().enableWithSettings();
	}

	public static void commitSettings() {
		SyncController.getInstance().commitSettings();
	}

	/**
	 * Returns init's code, as the listener is told it.
	 */
	public static int init(Context context, OnInitFinishListener listener) {
		// The context is handed to the controller before init runs, because init takes only the
		// listener; calling them the other way round would run init without this call's context.
		SyncController.getInstance().setContext(context);
		return SyncController.getInstance().init(listener);
	}

	public static void uninit() {
		SyncController.getInstance().uninit();
	}

	/**
	 * When no trailing strings are given, Java passes args as an empty array, not null, so the
	 * controller sees length 0; only an explicit null argument arrives as null.
	 */
	public static void trackEvent(String pageName, int id, Object arg1, Object arg2, Object arg3, String... args) {
		SyncController.getInstance().trackEvent(pageName, id, arg1, arg2, arg3, args);
	}

	/**
	 * The overload is chosen by the first argument: trackEvent("Home", 7, a, b, c) reaches the
	 * page form above, while trackEvent(7, a, b, c) reaches this one, which carries no page name.
	 */
	public static void trackEvent(int id, Object arg1, Object arg2, Object arg3, String... args) {
		SyncController.getInstance().trackEvent(id, arg1, arg2, arg3, args);
	}

	/**
	 * The example passes getClass().getName() here from onResume and the same class name to
	 * leavePage from onPause, so both calls for one showing carry one activity name.
	 */
	public static void enterPage(String activityName, String pageName, String... args) {
		SyncController.getInstance().enterPage(activityName, pageName, args);
	}

	public static void enterPageByClass(String activityName, String... args) {
		SyncController.getInstance().enterPageByClass(activityName, args);
	}

	public static void leavePage(String pageName, String... args) {
		SyncController.getInstance().leavePage(pageName, args);
	}

	public static void switchPage(String activityName, String pageName) {
		SyncController.getInstance().switchPage(activityName, pageName);
	}

	public static void reportPageDuration(String activityName, String... args) {
		SyncController.getInstance().reportPageDuration(activityName, args);
	}

	public static void setPageArgs(String activityName, String... args) {
		SyncController.getInstance().setPageArgs(activityName, args);
	}

	public static void trackPageSwitch(String currentPage) {
		SyncController.getInstance().trackPageSwitch(currentPage);
	}

	/**
	 * Returns the controller's boolean as is; TBS adds no meaning to it.
	 */
	public static boolean trackPageChange(String pageName) {
		return SyncController.getInstance().trackPageChange(pageName);
	}

	public static void trackActionStart(String pageName, String category, String title) {
		SyncController.getInstance().trackActionStart(pageName, category, title);
	}

	/**
	 * The example's button calls this form on click with "Order" and "Pay"; unlike
	 * trackActionStart it takes no page name.
	 */
	public static void trackActionStartNamed(String category, String title) {
		SyncController.getInstance().trackActionStartNamed(category, title);
	}

	public static void trackActionEnd(String pageName, String category, String title) {
		SyncController.getInstance().trackActionEnd(pageName, category, title);
	}

	public static void trackActionEndNamed(String category, String title) {
		SyncController.getInstance().trackActionEndNamed(category, title);
	}

	public static void trackActionResult(String pageName, String category, String title, int id) {
		SyncController.getInstance().trackActionResult(pageName, category, title, id);
	}

	/**
	 * The overloads differ by count: ("Order", "Pay", 3) matches this three-argument form, and
	 * ("Home", "Order", "Pay", 3) matches the page form above.
	 */
	public static void trackActionResult(String category, String title, int id) {
		SyncController.getInstance().trackActionResult(category, title, id);
	}

	public static void onSystemBack() {
		SyncController.getInstance().onSystemBack();
	}

	public static void trackUserId(String info) {
		SyncController.getInstance().trackUserId(info);
	}

	public static void trackSessionId(String sid) {
		SyncController.getInstance().trackSessionId(sid);
	}

	public static void trackUserNick(String userNick) {
		SyncController.getInstance().trackUserNick(userNick);
	}

	public static void trackUserProperty(String name, String info) {
		SyncController.getInstance().trackUserProperty(name, info);
	}

	public static void trackUrlAccess(String info, String url) {
		SyncController.getInstance().trackUrlAccess(info, url);
	}

	public static void trackSwitch(String flag) {
		SyncController.getInstance().trackSwitch(flag);
	}

	public static void trackContinue(String pageName, String key, long iv, long size, boolean canCache) {
		SyncController.getInstance().trackContinue(pageName, key, iv, size, canCache);
	}

	public static void trackTiming(String pageName, String key, long iv, long size, String time1, String time2,
			boolean canCache) {
		SyncController.getInstance().trackTiming(pageName, key, iv, size, time1, time2, canCache);
	}

	public static void flush() {
		SyncController.getInstance().flush();
	}

	public static void uploadPending() {
		SyncController.getInstance().uploadPending();
	}

	public static void disableUpload() {
		SyncController.getInstance().disableUpload();
	}

	public static void disableUploadService() {
		SyncController.getInstance().disableUploadService();
	}

	public static void enableCrashHandler(Activity activity, OnCrashCaughtListener listener, int priority, int iv,
			String name, int pos) {
		// The listener is forwarded with the other settings; TBS keeps no reference to it, so only
		// the controller can call it back.
		SyncController.getInstance().enableCrashHandler(activity, listener, priority, iv, name, pos);
	}

	public static String[] getNetworks() {
		// Returns the array the controller gives, with no copy made here.
		return SyncController.getInstance().getNetworks();
	}

	public static boolean isEnabled() {
		return SyncController.getInstance().isEnabled();
	}

	public static void setEnabledUnchecked(boolean flag) {
		SyncController.getInstance().setEnabledUnchecked(flag);
	}
}
