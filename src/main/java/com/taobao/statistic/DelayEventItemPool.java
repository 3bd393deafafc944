/*
 * Buffers events in a lazily created singleton while they cannot be sent, then uploads them all in
 * one pass when flush runs. flush is the EventFlushListener callback, so it runs whenever the
 * registered clock source reports a sync. One static lock guards the item list across addItem,
 * flush and collectLogs. Flushed items are released to EventItemObjectPool, and SyncController is
 * flushed after the batch. collectLogs formats the held items without removing them.
 */
package com.taobao.statistic;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 事件缓冲
 * 
 */
public class DelayEventItemPool implements EventFlushListener {
	private static volatile DelayEventItemPool instance = null;
	private static ReentrantLock instanceLock = new ReentrantLock();
	private static ReentrantLock itemLock = new ReentrantLock();
	private Vector<EventItem> items;
	private boolean enabled = true;

	private DelayEventItemPool() {
		items = new Vector<EventItem>();
	}

	/**
	 * 禁用
	 */
	void disable() {
		enabled = false;
	}

	/**
	 * 清空
	 */
	void reset() {
		if (items != null) {
			items.clear();
		}
		// Clearing instance makes the next getInstance build a new, enabled pool, while callers
		// that hold this object keep using it.
		instance = null;
	}

	/**
	 * 单例
	 */
	static DelayEventItemPool getInstance() {

		if (null == instance) {
			try {
				instanceLock.lock();
				if (null == instance) {

					instance = new DelayEventItemPool();
				}
			} finally {
				instanceLock.unlock();
			}
		}
		return instance;

	}

	/**
	 * 添加事件
	 */
	void addItem(EventItem eventItem) {
		if (eventItem != null) {
			// Items are buffered while the pool is enabled or the clock is not yet synced; only a
			// disabled pool with a synced clock uploads at once. An item that is already held, by
			// equals, is not added twice.
			if (enabled || !NetworkTimestamp.getInstance().isSynced()) {
				itemLock.lock();
				if (!items.contains(eventItem)) {
					StatLogger.debug("DelayEventItemPool", "addItem");
					items.add(eventItem);
				}
				itemLock.unlock();
			} else {
				EventUploader.getInstance().upload(eventItem.getPage(), eventItem.getEventId(),
						eventItem.getArg1(), eventItem.getArg2(), eventItem.getArg3(),
						eventItem.getArgs());
			}
		}
	}

	@Override
	public void flush() {
		itemLock.lock();
		// Does nothing unless the pool is enabled and synced, so an early call leaves the items in
		// place for a later flush.
		if (enabled && NetworkTimestamp.getInstance().isSynced()) {
			StatLogger.debug("DelayEventItemPool", "doMore");
			for (EventItem item : items) {
				EventUploader.getInstance().upload(item.getPage(), item.getEventId(), item.getArg1(), item.getArg2(),
						item.getArg3(), item.getArgs());
				EventItemObjectPool.getInstance().release(item);
			}

			items.clear();
			SyncController.getInstance().flush();
		}
		itemLock.unlock();
	}

	/**
	 * 提取事件缓冲日志
	 */
	ArrayList<String> collectLogs() {
		// Returns null, not an empty list, when nothing is held; any item whose formatted log is
		// null is skipped.
		ArrayList<String> logs = null;
		itemLock.lock();
		if (items.size() > 0) {
			logs = new ArrayList<String>(items.size());
			for (EventItem item : items) {
				String log = EventUploader.formatLog(
						ConfigManager.getInstance().resolvePage(item.getPage()), item.getEventId(), item.getArg1(),
						item.getArg2(), item.getArg3(), item.getArgs());
				if (log != null) {
					logs.add(log);
				}
			}
		}
		itemLock.unlock();
		return logs;
	}
}
