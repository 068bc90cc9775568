package pt.bratevex.dif.utils.logging.performance;

import java.util.Date;

/**
 * One time bucket of statistics: the date the bucket starts at, and the samples added to it.
 */
public abstract class AbstractTimeStats<T> {

	/**
	 * Start of the bucket; the creation time unless PerformanceLogger dates it in the past.
	 */
	Date date = new Date();

	/**
	 * Subclasses need an accessible no-argument constructor: PerformanceLogger creates them
	 * through newInstance.
	 */
	public abstract void addSample(T sample);

	public Date getDate() {
		return date;
	}
}
