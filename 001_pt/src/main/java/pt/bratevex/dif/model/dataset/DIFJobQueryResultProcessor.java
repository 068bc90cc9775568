package pt.bratevex.dif.model.dataset;

import java.util.List;

import pt.bratevex.dif.utils.jobs.DIFJob;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * A job-enabled {@link IListProcessor}.
 * <br>Please assure that at all times you check for interrupt signals with {@link DIFJob#isInterrupted()}
 * 
 * @param <T>
 *            data set bean.
 * 
 * @see {@link IListProcessor}
 * @see {@link DIFJob}
 */
public abstract class DIFJobQueryResultProcessor<T extends IBeanAttributes> implements IListProcessor<T> {

	protected DIFJob jobInstance;

	/**
	 * Constructor.
	 * @param jobInstance  job that originated the dataSet access
	 */
	public DIFJobQueryResultProcessor(DIFJob jobInstance) {
		this.jobInstance = jobInstance;
	}

	@Override
	public Integer getFetchPageSize() {
		// Records are fetched in pages of 50.
		return 50;
	}

	@Override
	public boolean needsToConvertBeansToObjectArray() {
		return false;
	}

	@Override
	public final void processAllRecords( List<?> records ) throws Exception {
		for (Object record : records) {
			processRecord(record);
		}
	}

	protected abstract void processBusinessRecord( T businessRecord ) throws Exception;

	@SuppressWarnings("unchecked")
	@Override
	public final void processRecord( Object record ) throws Exception {
		// Stops only when the job is both interrupted and no longer running; an interrupted job
		// that still runs keeps going.
		if ( jobInstance.isInterrupted() && !jobInstance.isRunning() ) {
			throw new Exception("Job is not running");
		}

		// A failing record is logged at info level and skipped, so one bad record, including one
		// of the wrong type, does not stop the rest.
		try {
			processBusinessRecord((T) record);
		} catch (Exception ex) {
			DIFLogger.getLogger().info(ex);
		}
	}
}
