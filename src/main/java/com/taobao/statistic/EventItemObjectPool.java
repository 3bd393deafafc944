/*
 * Recycles EventItem objects: obtain hands out a free item, or a new one if none is free, and
 * release moves an item back to the free list, with two vectors tracking in-use and free items.
 * obtain and release synchronize on the pool, and every non-null release may trim the free list.
 * The singleton is created with double-checked locking on a volatile field.
 */
package com.taobao.statistic;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * EventItem对象池
 * 
 */
class EventItemObjectPool {
	private static volatile EventItemObjectPool instance = null;
	/**
	 * 使用中的对象列表
	 */
	private Vector<EventItem> inUse;
	/**
	 * 当前可以获取的对象列表
	 */
	private Vector<EventItem> notUsed;
	/**
	 * 清理时间
	 */
	private long lastTrimTime = 0L;
	private static ReentrantLock instanceLock = new ReentrantLock();

	private EventItemObjectPool() {
		inUse = new Vector<EventItem>();
		notUsed = new Vector<EventItem>();
	}

	static EventItemObjectPool getInstance() {

		if (null == instance)
			try {
				instanceLock.lock();
				if (null == instance) {
					instance = new EventItemObjectPool();
				}
			} finally {
				instanceLock.unlock();
			}
		return instance;

	}

	/**
	 * Takes the first free item; obtain does not reset a reused item's fields.
	 */
	synchronized EventItem obtain() {
		EventItem item;
		if (notUsed.size() > 0) {
			item = notUsed.elementAt(0);
			inUse.add(item);
			notUsed.remove(item);
			StatLogger.debug("EventItemObjectPool", "InUse:" + inUse.size()
					+ " NotUsed:" + notUsed.size());
		} else {
			item = new EventItem();
			inUse.add(item);
			StatLogger.debug("EventItemObjectPool", "InUse:" + inUse.size()
					+ " NotUsed:" + notUsed.size());
		}
		return item;
	}

	synchronized void release(EventItem eventItem) {
		if (eventItem != null) {
			// Only items that obtain handed out go back to the free list; any other non-null item
			// is ignored but still triggers trim.
			if (inUse.contains(eventItem)) {
				StatLogger.debug("EventItemObjectPool", "Release a EventItem.");
				if (!notUsed.contains(eventItem)) {
					notUsed.add(eventItem);
				}
				inUse.remove(eventItem);
			}
			// 清理池
			trim();
		}
	}

	/**
	 * trim pool
	 */
	private void trim() {
		long now = System.currentTimeMillis();
		// If the wall clock has moved backwards, the last trim time is pulled back to now so the
		// 15-second gap is measured from this point.
		if (now < lastTrimTime) {
			lastTrimTime = now;
		}
		// Trims only when more than 10 items are free, more than 15000 ms have passed since the
		// last trim (lastTrimTime starts at 0, so the first qualifying release trims at once), and
		// free items outnumber twice the in-use count. For example, 24 free and 5 in use drops 12,
		// leaving 12.
		if ((notUsed.size() > 10) && (now - lastTrimTime > 15000L)) {
			if (notUsed.size() > 2 * inUse.size()) {

				int freeTarget = notUsed.size() / 2;
				int releaseCount = 0;
				if (freeTarget > 0) {
					for (int i = 0; i < freeTarget; i++) {
						if (notUsed.size()>0) {
							notUsed.remove(0);
							releaseCount++;
						}
					}
				}
				lastTrimTime = now;
				StatLogger
						.debug("EventItemObjectPool", "InUse:" + inUse.size()
								+ " NotUsed:" + notUsed.size() + " ReleaseCount:"
								+ releaseCount);
			}
		}
	}
}
