/*
 * Base for jobs run by Scheduler. Scheduler sets timerTask and checks cancelled under lock. cancel
 * stops any armed run and returns true only on its first call.
 */
package com.selledor.utils;

import java.util.TimerTask;

/**
 * Scheduler 按 ScheduleIterator 给出的时间反复执行的任务。
 */
public abstract class SchedulerTask implements Runnable {
	final Object lock = new Object();
	boolean cancelled = false;
	TimerTask timerTask;

	protected SchedulerTask() {
	}

	public abstract void run();

	public boolean cancel() {
		synchronized (lock) {
			if (timerTask != null)
				timerTask.cancel();
			boolean result = !cancelled;
			cancelled = true;
			return result;
		}
	}
}
