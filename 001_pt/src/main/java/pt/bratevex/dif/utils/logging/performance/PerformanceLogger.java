package pt.bratevex.dif.utils.logging.performance;

import java.util.Date;

import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * Helpers for the rolling statistics queues of the performance logging.
 */
public class PerformanceLogger {

	/**
	 * Fills the queue with empty buckets of the template's class, one per time frame before the
	 * template's date, oldest first, so a new queue already covers its whole history. For example
	 * a queue of 3 with a frame of one minute gets buckets dated 3, 2 and 1 minutes ago.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractTimeStats<?>> void populatePreviousEntriesFromTimeOrigyn(CircularFifoQueue<T> queue, T template, long timeFrame) {
		try {
			// Counts down so the oldest bucket is added first; the template itself is not added.
			for (int i = queue.maxSize(); i > 0; i--) {
				T entry = (T) template.getClass().newInstance();
				// Long arithmetic since timeFrame is long, e.g. i = 3 and a 60000 ms frame dates
				// the bucket three minutes back.
				entry.date = new Date(template.getDate().getTime() - i * timeFrame);
				// The queue is circular: on a queue that already holds entries, these adds push
				// out the oldest ones.
				queue.add(entry);
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
