/*
 * Accumulates two independent sets of timings in one singleton: event timings from onStart and
 * onComplete, and task timings from onTaskStart and onTaskComplete. Each set keeps counts, a
 * maximum, a minimum and a running total, and both summaries print them. All updates and summaries
 * synchronize on the instance. Each set keeps a single start time, so overlapping starts measure
 * every completion from the latest start.
 */
package com.taobao.statistic;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 耗时统计
 * 
 */
class TimingStats {

	/**
	 * 开始单例
	 */
	private static volatile TimingStats instance = null;
	/**
	 * 单次事件开始时间
	 */
	private long startedAt;
	/**
	 * 事件累计耗时
	 */
	private long totalDuration;
	/**
	 * 开始次数
	 */
	private long starts;
	/**
	 * 完成次数
	 */
	private long completes;
	/**
	 * Do_Comp 次数
	 */
	private long doCompletes;
	/**
	 * 最大耗时
	 */
	private long maxDuration;
	/**
	 * 最小耗时
	 */
	private long minDuration;

	/**
	 * 任务开始时间
	 */
	private long taskStartedAt;
	/**
	 * 任务累计耗时
	 */
	private long taskTotal;
	/**
	 * 任务开始次数
	 */
	private long taskStarts;
	/**
	 * 任务完成次数
	 */
	private long taskCompletes;
	/**
	 * 任务最大耗时
	 */
	private long taskMax;
	/**
	 * 任务最小耗时
	 */
	private long taskMin;

	/**
	 * 锁
	 */
	private static ReentrantLock instanceLock = new ReentrantLock();

	/**
	 * ctor
	 */
	private TimingStats() {
		starts = 0;
		completes = 0;
		doCompletes = 0;
		maxDuration = 0;
		// The minimum starts at 200 ms (3000 for tasks), and only a shorter duration lowers it, so
		// runs whose durations are all longer still report the seed.
		minDuration = 200L;
		totalDuration = 0;
		taskCompletes = 0;
		taskStarts = 0;
		taskMax = 0;
		taskMin = 3000L;
		taskTotal = 0;
		startedAt = 0;
		taskStartedAt = 0;

	}

	/**
	 * 单例模式
	 */
	static TimingStats getInstance() {
		if (instance == null) {
			try {
				instanceLock.lock();
				if (instance == null) {
					instance = new TimingStats();
				}
			} finally {
				instanceLock.unlock();
			}
		}
		return instance;
	}

	/**
	 * 开始
	 */
	void onStart() {
		synchronized (this) {
			startedAt = System.currentTimeMillis();
			starts += 1L;
		}
	}

	/**
	 * 完成
	 */
	void onComplete() {
		synchronized (this) {
			completes += 1L;
			// Measured from the latest onStart; before any onStart, startedAt is 0, so the delta
			// is the whole current time in milliseconds.
			long delta = System.currentTimeMillis() - startedAt;
			if (delta > maxDuration) {
				maxDuration = delta;
			}
			if (delta < minDuration) {
				minDuration = delta;
			}
			totalDuration += delta;
		}
	}

	synchronized void onDoComplete() {
		doCompletes += 1L;
	}

	/**
	 * 任务开始
	 */
	void onTaskStart() {
		synchronized (this) {
			taskStartedAt = System.currentTimeMillis();
			taskStarts += 1L;
		}
	}

	/**
	 * 任务完成
	 */
	void onTaskComplete() {
		synchronized (this) {
			taskCompletes += 1L;
			long delta = System.currentTimeMillis() - taskStartedAt;

			if (delta > taskMax) {
				taskMax = delta;
			}

			if (delta < taskMin) {
				taskMin = delta;
			}
			taskTotal += delta;
		}
	}

	/**
	 * 概述
	 */
	String getSummary() {
		synchronized (this) {
			long avgDuration = 0L;

			if (totalDuration != 0L) {
				// Integer division: a total of 950 ms over 3 completes gives 316. completes is
				// nonzero whenever the total is, because every addition to the total follows an
				// increment.
				avgDuration = totalDuration / completes;
			}
			return String.format("Start:%d,Comp:%d,Do_Comp:%d,Max:%d,Min:%d,Avg:%d", 
					starts, completes,doCompletes, 
					maxDuration,starts > 0L ? minDuration : 0L, avgDuration);

		}
	}

	/**
	 * 任务概述
	 */
	String getTaskSummary() {
		synchronized (this) {
			long avgDuration = 0L;
			if (taskTotal != 0L) {
				avgDuration = taskTotal / taskCompletes;
			}
			return String.format("T:%d,C:%d,Max:%d,Min:%d,Avg:%d", taskStarts,
					taskCompletes, taskMax,
					taskStarts > 0L ? taskMin : 0L, avgDuration);
		}
	}

	/**
	 * 重置
	 */
	synchronized void reset() {
		// Restores the same seeds as the constructor but leaves startedAt and taskStartedAt alone,
		// so a start made before reset still completes against its old time.
		starts = 0;
		completes = 0;
		maxDuration = 0;
		taskMax = 0;
		taskStarts = 0;
		this.taskCompletes = 0;
		this.taskMin = 3000L;
		this.minDuration = 200L;
		this.totalDuration = 0;
		this.taskTotal = 0;
		this.doCompletes = 0;
	}

	/**
	 * 释放单例
	 */
	void clearInstance() {
		// Holds this instance's monitor, not instanceLock, while nulling the field; the next
		// getInstance then builds fresh, zeroed stats.
		synchronized (this) {
			instance = null;
		}
	}
}
