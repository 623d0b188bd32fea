/*
 * Starts the program either as a one-off run or as a daily scheduled job. With the first argument
 * --nojmce the job runs once right away. With no arguments a Quartz scheduler is set up to run the
 * job every day.
 */
package org.obtarix.dyndns.jmce.main;

import org.apache.log4j.Logger;
import org.obtarix.dyndns.jmce.jobs.DyndnsJob;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

public class Main
{
	private static final Logger log = Logger.getLogger(Main.class);
	
	
	
	public static void main(String[] args)
	{
		try
		{
			new Main(args);
		}
		catch (Throwable e)
		{
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}
	}
	
	
	
	
	
	public Main(String[] args) throws Throwable
	{
		log.info("The main() method of Dyndns JMCE has been called");
		

		if (args.length > 0)
		{
			String firstArg = args[0];
			
			if (firstArg.equals("--nojmce"))
			{
				// execute never reads its context, so null is passed for this direct run.
				new DyndnsJob().execute(null);
			}
		}
		
		
		else
		{	
			scheduleDaily();
		}
	}
	
	
	
	private void scheduleDaily() throws Exception
	{
		log.info("Create Scheduler");
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		
		log.info("Create JobDetail");
		JobDetail jobDetail = new JobDetail(DyndnsJob.class.getSimpleName(), null, DyndnsJob.class);
		
		log.info("Create Trigger");
		// Fires once a day at hour 3, minute 0, local time, under a trigger named after the job
		// class.
		Trigger trigger = TriggerUtils.makeDailyTrigger(DyndnsJob.class.getSimpleName(), 3, 0);
		
		log.info("Schedule job");
		scheduler.scheduleJob(jobDetail, trigger);
		
		log.info("Start scheduler");
		scheduler.start();
	}
	
	
	
	
}
