/*
 * Keeps JDBC connection counters (opened, closed, stalled-recovered, busy time) as running totals
 * and in three rolling windows: per minute, per hour and per day. Each window is a bounded
 * CircularFifoQueue plus a current sample. Callers feed events through logOpen, logClose and
 * logStalledRecovered. A daemon thread started by the constructor calls updateTimedStats every
 * second with no sample, so windows roll over even when no connections are used. All recording is
 * skipped unless database request tracking is enabled in PerformanceLoggerConfiguration.
 */
package pt.bratevex.dif.model.jdbc;

import java.util.Queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;

import pt.bratevex.dif.utils.logging.performance.PerformanceLogger;
import pt.bratevex.dif.utils.logging.performance.PerformanceLoggerConfiguration;

public class ConnectionStatsCollector {

	/**
	 * Daemon thread, so it never holds the JVM open; exceptions, including interruption, are
	 * printed and the loop keeps going.
	 */
	private class MonitorStatistics extends Thread {

		private ConnectionStatsCollector connectionLogger;

		private MonitorStatistics(ConnectionStatsCollector connectionLogger) {
			this.connectionLogger = connectionLogger;
			setDaemon(true);
		}

		
		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1000); //call update every sec
					connectionLogger.updateTimedStats();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private static final int DAY_IN_MILISECS = 24 * 60 * 60 * 1000;
	private static final int HOUR_IN_MILISECS = 60 * 60 * 1000;

	private static final int MINUTE_IN_MILISECS = 60 * 1000;
	/**
	 * Queue capacities are 60 days, 240 hours (10 days) and 240 minutes (4 hours); once a queue is
	 * full, CircularFifoQueue evicts the oldest sample on each add.
	 */
	private static final int STATS_DAYS_LIMIT = 60;
	private static final int STATS_HOURS_LIMIT = 240;

	private static final int STATS_MINUTES_LIMIT = 240;

	private CircularFifoQueue<ConnectionTimeStats> statsByDay = new CircularFifoQueue<ConnectionTimeStats>(
			STATS_DAYS_LIMIT);

	private ConnectionTimeStats statsByDayCurrentSample = null;

	private CircularFifoQueue<ConnectionTimeStats> statsByHour = new CircularFifoQueue<ConnectionTimeStats>(
			STATS_HOURS_LIMIT);

	private ConnectionTimeStats statsByHourCurrentSample = null;

	private CircularFifoQueue<ConnectionTimeStats> statsByMinute = new CircularFifoQueue<ConnectionTimeStats>(
			STATS_MINUTES_LIMIT);

	private ConnectionTimeStats statsByMinuteCurrentSample = null;

	private ConnectionTimeStats totals = new ConnectionTimeStats();

	public ConnectionStatsCollector() {
		// Prepare space for stats metrics
		PerformanceLogger.populatePreviousEntriesFromTimeOrigyn(statsByDay, new ConnectionTimeStats(), DAY_IN_MILISECS);
		PerformanceLogger.populatePreviousEntriesFromTimeOrigyn(statsByHour, new ConnectionTimeStats(),
				HOUR_IN_MILISECS);
		PerformanceLogger.populatePreviousEntriesFromTimeOrigyn(statsByMinute, new ConnectionTimeStats(),
				MINUTE_IN_MILISECS);

		// Start thread into operation
		new MonitorStatistics(this).start();
	}

	private synchronized ConnectionTimeStats addToStatsSpecific(Queue<ConnectionTimeStats> queue,
			ConnectionTimeStats timeStat, SampleDataToAdd sample, long timeFrame) {
		long currentTime = System.currentTimeMillis();
		// Appends the current sample the first time it is seen, for example right after
		// addToTimedStats has just created it.
		if (!queue.contains(timeStat)) {
			queue.add(timeStat);
		}
		// Rolls over to a new bucket once the window has passed. With a minute sample dated
		// 10:00:00.000, a call at 10:01:00.000 reaches date + 60000 and starts a fresh sample,
		// which then receives the data.
		if (currentTime >= (timeStat.getDate().getTime() + timeFrame)) {
			// this means we should create a new sample
			timeStat = new ConnectionTimeStats();
			queue.add(timeStat);
		}
		if (sample != null) {
			timeStat.addSample(sample);
		}
		return timeStat;
	}

	/**
	 * Lazily creates the three current samples, then routes one event through the minute, hour and
	 * day windows and the totals; a null sample only checks for rollover. Synchronized so the
	 * monitor thread and connection callers do not interleave updates.
	 */
	private synchronized void addToTimedStats(SampleDataToAdd sample) {
		if (statsByMinuteCurrentSample == null) {
			statsByMinuteCurrentSample = new ConnectionTimeStats();
		}
		if (statsByHourCurrentSample == null) {
			statsByHourCurrentSample = new ConnectionTimeStats();
		}
		if (statsByDayCurrentSample == null) {
			statsByDayCurrentSample = new ConnectionTimeStats();
		}

		statsByMinuteCurrentSample = addToStatsSpecific(statsByMinute, statsByMinuteCurrentSample, sample,
				MINUTE_IN_MILISECS);
		statsByHourCurrentSample = addToStatsSpecific(statsByHour, statsByHourCurrentSample, sample, HOUR_IN_MILISECS);
		statsByDayCurrentSample = addToStatsSpecific(statsByDay, statsByDayCurrentSample, sample, DAY_IN_MILISECS);
		if (sample != null) {
			totals.addSample(sample);
		}

	}
	
	public CircularFifoQueue<ConnectionTimeStats> getStatsByDay() {
		return statsByDay;
	}

	public CircularFifoQueue<ConnectionTimeStats> getStatsByHour() {
		return statsByHour;
	}

	public CircularFifoQueue<ConnectionTimeStats> getStatsByMinute() {
		return statsByMinute;
	}

	public ConnectionTimeStats getTotals() {
		return totals;
	}

	public void logClose(long busyTime) {
		if (PerformanceLoggerConfiguration.getTrackDatabaseRequestsIfInitialized()) {
			addToTimedStats(SampleDataToAdd.closed(busyTime));
		}
	}

	public void logOpen() {
		if (PerformanceLoggerConfiguration.getTrackDatabaseRequestsIfInitialized()) {
			addToTimedStats(SampleDataToAdd.opened());
		}
	}

	public void logStalledRecovered(long busyTime) {
		if (PerformanceLoggerConfiguration.getTrackDatabaseRequestsIfInitialized()) {
			addToTimedStats(SampleDataToAdd.stalledRecovered(busyTime));
		}
	}

	/**
	 * Called by the internal monitor thread to update the current counter
	 * statistics
	 */
	synchronized public void updateTimedStats() {
		if (PerformanceLoggerConfiguration.getTrackDatabaseRequestsIfInitialized()) {
			addToTimedStats(null);
		}
	}

}
