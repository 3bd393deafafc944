package com.taobao.statistic;

import android.content.Context;

import com.taobao.statistic.library.connection.OnConnectionChangeListener;
import com.taobao.statistic.util.StringUtils;

import java.util.HashMap;

/**
 * Page and session state: the current page and activity, the page timers by activity, the page
 * names and args set for activities, and the session's times.
 */
class ConfigManager implements OnConnectionChangeListener {
	private static ConfigManager instance = null;
	private Context context = null;
	private String currentPage = "";
	/**
	 * The current activity; getLastPage, getActivityName and getLastPageName all read it.
	 */
	private String activityName = "";
	private String pageAlias = "";
	private String referrer = "";
	private String lastEventId = "";
	private HashMap<String, String> pageNames = new HashMap<String, String>();
	private HashMap<String, String[]> pageArgs = new HashMap<String, String[]>();
	private HashMap<String, Long> pageTimers = new HashMap<String, Long>();
	private boolean background = false;
	private int pageCount = 0;
	private long startTime = 0L;
	private long endTime = 0L;

	static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	void release() {
		instance = null;
	}

	/**
	 * Called at init: the session's start time is taken here.
	 */
	void setContext(Context context) {
		this.context = context;
		this.startTime = System.currentTimeMillis();
	}

	Context getContext() {
		return context;
	}

	String getCurrentPage() {
		return currentPage;
	}

	void setCurrentPage(String page) {
		currentPage = page;
	}

	/**
	 * The page that was current becomes the referrer unless the same activity is entered again.
	 */
	synchronized void setPageStart(String activityName, String pageName) {
		if (!activityName.equals(this.activityName)) {
			pageAlias = currentPage;
		}
		currentPage = pageName;
		this.activityName = activityName;
		pageNames.put(activityName, pageName);
		pageTimers.put(activityName, System.currentTimeMillis());
		pageCount++;
	}

	void setPageName(String activityName, String pageName) {
		pageNames.put(activityName, pageName);
	}

	/**
	 * "" for a name never mapped.
	 */
	String getPageName(String name) {
		String page = pageNames.get(name);
		return page == null ? "" : page;
	}

	String getLastPage() {
		return activityName;
	}

	String getActivityName() {
		return activityName;
	}

	String getLastPageName() {
		return activityName;
	}

	String getPageAlias() {
		return pageAlias;
	}

	void setReferrer(String page) {
		referrer = page;
	}

	String getPreviousPageName() {
		return referrer;
	}

	void setLastEventId(String id) {
		lastEventId = id;
	}

	String getPageSuffix() {
		return lastEventId;
	}

	synchronized boolean isPageTracked(String name) {
		return pageTimers.containsKey(name);
	}

	/**
	 * Ends the page's timer: ms since its start, or 0 when it has none.
	 */
	synchronized long getPageDuration(String name) {
		Long start = pageTimers.remove(name);
		if (start == null) {
			return 0L;
		}
		endTime = System.currentTimeMillis();
		return endTime - start;
	}

	synchronized long getPageElapsed(String name) {
		Long start = pageTimers.get(name);
		return start == null ? 0L : System.currentTimeMillis() - start;
	}

	boolean isPageElapsedValid(String name) {
		return isPageTracked(name);
	}

	synchronized void resetPageTimer() {
		if (!StringUtils.isEmpty(activityName)) {
			pageTimers.put(activityName, System.currentTimeMillis());
		}
		background = false;
	}

	/**
	 * The app went to the background: every page timer ends.
	 */
	synchronized void clearPageTimer() {
		pageTimers.clear();
		endTime = System.currentTimeMillis();
		background = true;
	}

	boolean isBackground() {
		return background;
	}

	int getPageIndex() {
		return pageCount;
	}

	int getPageCount() {
		return pageCount;
	}

	long getSessionDuration() {
		return System.currentTimeMillis() - startTime;
	}

	boolean hasSession() {
		return SessionRegistry.getInstance().getSession() != null;
	}

	String getSessionId() {
		return hasSession() ? SessionRegistry.getInstance().getSession().getSessionId() : null;
	}

	/**
	 * Between pages: no page timer runs, the last page having ended.
	 */
	synchronized boolean isInSession() {
		return pageTimers.isEmpty();
	}

	/**
	 * When the session started (init), 0 before.
	 */
	long getStartTime() {
		return startTime;
	}

	/**
	 * When the last page ended, 0 while none has.
	 */
	long getEndTime() {
		return endTime;
	}

	void setPageArgs(String activityName, String[] args) {
		pageArgs.put(activityName, args);
	}

	String[] getPageArgs(String name) {
		return pageArgs.get(name);
	}

	/**
	 * The configured args as they are appended to an event, null where there are none.
	 */
	String[] extendArgs(String[] args) {
		return args == null || args.length == 0 ? null : args.clone();
	}

	/**
	 * The page written into a log line: the current page where the item has none.
	 */
	String resolvePage(String page) {
		return StringUtils.isEmpty(page) ? currentPage : page;
	}

	/**
	 * A new session starts: the page state goes, the page names and args set for activities stay.
	 */
	synchronized void resetState() {
		currentPage = "";
		activityName = "";
		pageAlias = "";
		referrer = "";
		lastEventId = "";
		pageTimers.clear();
		background = false;
		pageCount = 0;
		startTime = System.currentTimeMillis();
		endTime = 0L;
	}

	@Override
	public void onConnectionChange(Context context, String access, String accessSubType) {
		DeviceConfig.ConfigStrings.setAccessType(access);
		DeviceConfig.ConfigStrings.setAccessSubtype(accessSubType);
	}
}
