package pt.bratevex.dif.utils.jobs;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * A job that DIFJobsManager runs again and again, waiting its run interval between runs.
 */
public abstract class RecurrentJob extends DIFJob {

	/**
	 * Not final: set after construction, and shown as null by toString until then.
	 */
	private String description;
	private final String name;
	private final String owner;

	public RecurrentJob(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/**
	 * Does the job's work for one run.
	 *
	 * @return false when the run failed
	 */
	protected abstract boolean executeEachTime() throws Exception;

	@Override
	protected void execute() throws Exception {
		// A false result is only logged and the schedule goes on; an exception passes to
		// DIFJob.run, which logs it.
		if (!executeEachTime()) {
			DIFLogger.getLogger().warn("Job " + this + " reported a failed run");
		}
	}

	/**
	 * @return the seconds to wait between runs
	 */
	protected abstract Long getDefaultRunIntervalInSeconds() throws ConfigurationException;

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return owner + ": " + name + " (" + description + ")";
	}

}
