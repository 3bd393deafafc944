/*
 * Sends events from a background daemon thread. addItem puts an event on the pending list when the
 * queue is enabled and the clock is synced, and otherwise hands it to DelayEventItemPool. The
 * first accepted event starts a SendThread, which repeatedly takes the whole pending list under
 * its monitor, uploads each item through EventUploader and releases it to EventItemObjectPool.
 * stop asks the thread to end once the list is drained and waits at most 100 ms for it.
 */
package com.taobao.statistic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 事件队列
 *
 */
class HshaEventQueue {
	private static volatile HshaEventQueue instance = null;
	private static ReentrantLock instanceLock = new ReentrantLock();
	
	private boolean enabled;
	private SendThread sendThread;
	private ArrayList<EventItem> pending;

	private HshaEventQueue() {
		enabled = true;
		sendThread = null;
		pending = new ArrayList<EventItem>();
	}
	/**
	 * 清空
	 */
	void reset() {
		// Clears the pending list, then requests a stop so the thread ends at its next check;
		// nulling instance makes the next getInstance build a new queue.
		if (pending != null) {
			synchronized (pending) {
				pending.clear();
			}
		}
		if (sendThread != null) {
			sendThread.setStopRequested(true);
		}
		instance = null;
	}

	/**
	 * 禁用
	 */
	void setEnabled(boolean enabled) {
		// Either value passed here also disables the delay pool, so its flush will no longer
		// upload.
		this.enabled = enabled;
		DelayEventItemPool.getInstance().disable();
	}

	/**
	 * 单例
	 */
	static HshaEventQueue getInstance() {

		if (null == instance)
			try {
				instanceLock.lock();
				if (null == instance) {
					instance = new HshaEventQueue();
				}
			} finally {
				instanceLock.unlock();
			}
		return instance;

	}

	/**
	 * 停止队列
	 */
	void stop() {

		if (sendThread != null) {
			sendThread.setStopRequested(true);
			try {
				sendThread.join(100L);
				StatLogger.debug("HSHAEventQueue", "Join");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops the reference without stopping the thread; the next accepted event starts a new
	 * thread.
	 */
	void clearThread() {
		sendThread = null;
	}

	/**
	 * 添加事件
	 */
	void addItem(EventItem eventItem) {
		
		if (eventItem != null) {
			if (DeviceConfig.isDebugMode())
				StatLogger.debug("HSHAEventQueue", "addItem");
			

			if (enabled && NetworkTimestamp.getInstance().isSynced()) {
				synchronized (pending) {
					pending.add(eventItem);
					StatLogger.debug("EventQueue", "addOne");
					// This check sits inside the synchronized block so that two concurrent adds
					// start only one thread.
					if (sendThread == null) {
						sendThread = new SendThread();
						sendThread.setDaemon(true);
						sendThread.start();
					}
				}
			} else {
				DelayEventItemPool.getInstance().addItem(eventItem);
			}
		} else {
			if (DeviceConfig.isDebugMode())
				StatLogger.warn("HSHAEventQueue", "add null Item");
		}
	}

	class SendThread extends Thread {
		/**
		 * 停止
		 */
		private boolean stopRequested = false;

		public void setStopRequested(boolean flag) {
			stopRequested = flag;
		}

		@Override
		public void run() {
			
			do {
				// The thread exits only after a stop request and an empty list, so events added
				// before stop are still sent.
				if ((stopRequested) && (pending.size() == 0)) {
					break;
				}
				
				// Sleeps 100 ms when idle, which bounds both polling cost and added send latency.
				if (pending.size() == 0) {

					try {
						sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				
				ArrayList<EventItem> eventItemList = null;
				synchronized (pending) {
					if (pending.size() > 0) {
						// Copies and clears under the lock so uploads run outside it and addItem
						// is never held up by network work.
						eventItemList = (ArrayList<EventItem>) pending.clone();
						pending.clear();
					}
				}
				
				
				if (eventItemList != null && eventItemList.size() > 0) {
					Iterator<EventItem> iterator = eventItemList.iterator();
					while (iterator.hasNext()) {
						EventItem item = iterator.next();

						EventUploader.getInstance().upload(item.getPage(), item.getEventId(),
								item.getArg1(), item.getArg2(), item.getArg3(), item.getArgs());
						EventItemObjectPool.getInstance().release(item);
					}
				}
			} while (true);
		}

	}

}
