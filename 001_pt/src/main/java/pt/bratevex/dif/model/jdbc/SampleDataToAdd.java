/*
 * Describes one change to connection counters. Each factory sets one count: an open, a close with
 * its busy time, or a stalled recovery that also counts as a close. Counters a factory leaves
 * unset stay zero.
 */
package pt.bratevex.dif.model.jdbc;

public class SampleDataToAdd {
	
	static SampleDataToAdd closed(long busyTime){
		SampleDataToAdd sample = new SampleDataToAdd();
		sample.closed = 1l;
		sample.busyTime = busyTime;
		
		return sample;
	}
	
	static SampleDataToAdd opened(){
		SampleDataToAdd sample = new SampleDataToAdd();
		sample.oppened = 1l;
		
		return sample;
	}
	
	static SampleDataToAdd stalledRecovered(long busyTime){
		SampleDataToAdd sample = new SampleDataToAdd();
		sample.stalledRecovered = 1l;
		sample.closed = 1l;
		sample.busyTime = busyTime;
		
		return sample;
	}
	
	public long oppened = 0l;
	private long busyTime = 0l;
	private long closed = 0l;
	
	private long stalledRecovered = 0l;
	
	public long getBusyTime() {
		return busyTime;
	}
	public long getClosed() {
		return closed;
	}
	public long getOppened() {
		return oppened;
	}
	public long getStalledRecovered() {
		return stalledRecovered;
	}
}
