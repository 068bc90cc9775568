package pt.bratevex.dif.utils.jobs;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Runs the jobs on one background daemon thread: a recurrent job after each of its run intervals,
 * any other job once, at once.
 */
public class DIFJobsManager {

	/**
	 * One thread: jobs run one after another, so a long job delays the rest. Daemon, so it does
	 * not keep the JVM alive.
	 */
	private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, runnable -> {
		Thread thread = new Thread(runnable, "DIF jobs");
		thread.setDaemon(true);
		return thread;
	});

	public static void addJob(DIFJob job) throws ConfigurationException {
		if (job instanceof RecurrentJob) {
			long interval = ((RecurrentJob) job).getDefaultRunIntervalInSeconds();
			// The interval counts from the end of each run, and the first run waits one interval.
			// A null interval fails on unboxing; zero or less is refused by the executor.
			scheduler.scheduleWithFixedDelay(job::run, interval, interval, TimeUnit.SECONDS);
			DIFLogger.getLogger().info("Job " + job + " runs every " + interval + " s");
		}
		else {
			scheduler.execute(job::run);
		}
	}

}
