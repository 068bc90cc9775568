package pt.bratevex.dif.utils.jobs;

import org.apache.commons.lang.exception.ExceptionUtils;

import pt.bratevex.dif.utils.logging.DIFLogger;

/**
 * A piece of background work that DIFJobsManager runs on its own thread. It tells whether it is
 * running now and whether its last run was interrupted.
 */
public abstract class DIFJob {

	/**
	 * Volatile because the jobs thread writes these while other threads read them.
	 */
	private volatile boolean interrupted = false;
	private volatile boolean running = false;

	/**
	 * Does the job's work once.
	 */
	protected abstract void execute() throws Exception;

	/**
	 * @return true when the thread of the job's last run was interrupted
	 */
	public boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * @return true while the job's work is being done
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Runs the job once, logging any failure instead of passing it on.
	 */
	void run() {
		running = true;
		try {
			execute();
		}
		catch (Exception e) {
			// Caught so a failing recurrent job keeps its schedule; a fixed-delay task whose run
			// throws is not run again.
			DIFLogger.getLogger().error("Job " + this + " failed:\n" + ExceptionUtils.getFullStackTrace(e));
		}
		finally {
			running = false;
			// Read in finally, after the work, so it shows an interrupt raised during this run;
			// the flag is not cleared.
			interrupted = Thread.currentThread().isInterrupted();
		}
	}

}
