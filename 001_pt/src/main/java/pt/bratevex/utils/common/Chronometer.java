package pt.bratevex.utils.common;

import java.util.Date;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Measures the time an operation takes: it starts when created (or on start()) and stops on end(); until
 * then the time passed runs up to now.
 */
public class Chronometer {

	private long startTime;
	/**
	 * Null while running: the time passed then counts up to now.
	 */
	private Long endTime;

	public Chronometer() {
		start();
	}

	public Chronometer start() {
		this.startTime = System.currentTimeMillis();
		// Clears the end so a restarted chronometer runs again.
		this.endTime = null;
		return this;
	}

	public void end() {
		this.endTime = System.currentTimeMillis();
	}

	public Date getStartDate() {
		return new Date(startTime);
	}

	public long getTimePassedInMilisecs() {
		// Wall-clock time, so a change of the system clock while running shifts the result.
		return (endTime == null ? System.currentTimeMillis() : endTime) - startTime;
	}

	/**
	 * The time passed as "H:mm:ss.SSS", e.g. "0:00:01.250".
	 */
	public String getTimePassedAsFormattedString() {
		return DurationFormatUtils.formatDurationHMS(getTimePassedInMilisecs());
	}
}
