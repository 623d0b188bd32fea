/*
 * Builds Main with no arguments and reads back the Quartz default scheduler it registered
 * DyndnsJob in, checking a trigger that fires daily at 03:00.
 */
package org.obtarix.dyndns.jmce.main;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.obtarix.dyndns.jmce.jobs.DyndnsJob;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class MainTest
{
	@Test
	public void noArgumentSchedulesDyndnsJobDailyAtThree() throws Throwable
	{
		new Main(new String[0]);
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		try
		{
			assertEquals(DyndnsJob.class, scheduler.getJobDetail("DyndnsJob", Scheduler.DEFAULT_GROUP).getJobClass());
			Trigger trigger = scheduler.getTrigger("DyndnsJob", Scheduler.DEFAULT_GROUP);
			Calendar next = Calendar.getInstance();
			next.setTime(trigger.getNextFireTime());
			assertEquals(3, next.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, next.get(Calendar.MINUTE));
			// If the next run is 03:00 on one day, the run after it must be 03:00 on the following
			// day, exactly one day later.
			next.add(Calendar.DAY_OF_MONTH, 1);
			assertEquals(next.getTime(), trigger.getFireTimeAfter(trigger.getNextFireTime()));
		}
		finally
		{
			// Shut down so the scheduler's threads end with the test.
			scheduler.shutdown();
		}
	}
}
