/*
 * Runs a SchedulerTask on one shared Timer at each time an iterator yields. schedule arms the
 * first run, and after each run the wrapper asks the iterator for the next time and arms the task
 * again. A null time cancels the task. Scheduling an already cancelled task throws. The lock and
 * cancelled flag keep a task cancelled between runs from being armed again. All tasks share the
 * timer's single thread, so a long run delays the others.
 */
package com.selledor.utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 按 ScheduleIterator 给出的一串时间执行 SchedulerTask：每次执行后取下一个时间再排定。
 */
public class Scheduler {
	private final Timer timer = new Timer();

	class SchedulerTimerTask extends TimerTask {
		private SchedulerTask task;
		private ScheduleIterator iterator;

		SchedulerTimerTask(SchedulerTask task, ScheduleIterator iterator) {
			this.task = task;
			this.iterator = iterator;
		}

		public void run() {
			task.run();
			reschedule(task, iterator);
		}
	}

	public void schedule(SchedulerTask task, ScheduleIterator iterator) {
		Date time = iterator.next();
		if (time == null) {
			task.cancel();
			return;
		}
		synchronized (task.lock) {
			if (task.cancelled)
				throw new IllegalStateException("任务已取消");
			task.timerTask = new SchedulerTimerTask(task, iterator);
			timer.schedule(task.timerTask, time);
		}
	}

	private void reschedule(SchedulerTask task, ScheduleIterator iterator) {
		Date time = iterator.next();
		if (time == null) {
			task.cancel();
			return;
		}
		synchronized (task.lock) {
			if (!task.cancelled) {
				task.timerTask = new SchedulerTimerTask(task, iterator);
				timer.schedule(task.timerTask, time);
			}
		}
	}

	public void cancel() {
		timer.cancel();
	}
}
