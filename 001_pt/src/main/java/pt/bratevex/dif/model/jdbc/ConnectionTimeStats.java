/*
 * Accumulates connection counters for one time bucket or for all time, adding each
 * SampleDataToAdd's opened, closed, stalled-recovered and busy-time values to running sums.
 */
package pt.bratevex.dif.model.jdbc;

import pt.bratevex.dif.utils.logging.performance.AbstractTimeStats;

public class ConnectionTimeStats extends AbstractTimeStats<SampleDataToAdd> {

	private long closedConnections; // total closed connections
	private long connectionsBusyTime; // total time in miliseconds of the closed connections
	private long openedConnections = 0; // total opened connections
	private long stalledRecoveredSessions; // total recovered stalled connections

	public ConnectionTimeStats() {
		this.closedConnections = 0;
		this.stalledRecoveredSessions = 0;
		this.connectionsBusyTime = 0;
	}

	@Override
	public void addSample(SampleDataToAdd sample) {
		openedConnections += sample.getOppened();
		closedConnections += sample.getClosed();
		stalledRecoveredSessions += sample.getStalledRecovered();
		connectionsBusyTime += sample.getBusyTime();
	}

	/**
	 * Average busy time per closed connection in milliseconds, or 0 when nothing has closed yet;
	 * for example, 900 ms over 4 closes gives 225.
	 */
	public long getAverageTime() {
		if (this.closedConnections == 0) {
			return 0L;
		}
		return Math.round(connectionsBusyTime / closedConnections);
	}

	public long getClosedConnections() {
		return closedConnections;
	}

	public long getConnectionsBusyTime() {
		return connectionsBusyTime;
	}

	public long getOpenedConnections() {
		return openedConnections;
	}

	/**
	 * Connections opened but not yet closed within this bucket; this can be negative in a bucket
	 * that sees closes for connections opened in an earlier one.
	 */
	public long getPendingConnections() {
		return openedConnections - closedConnections;
	}

	public long getStalledRecoveredSessions() {
		return stalledRecoveredSessions;
	}

}
