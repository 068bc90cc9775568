/*
 * A recurrent job that empties the whole dataset cache on each run, so cached dataset data is
 * reloaded afterwards.
 */
package pt.bratevex.dif.model.dataset;

import pt.bratevex.dif.utils.jobs.RecurrentJob;
import pt.bratevex.utils.config.ConfigurationException;

public class InvalidateDatasetCacheJob extends RecurrentJob {

    public InvalidateDatasetCacheJob() {
        super("System (DIF)", "DataSet Cache: Model dataSet manager cache invalidator");

        setDescription("Clear cache for all dataSets from time to time, to refresh data");
    }

    @Override
    protected boolean executeEachTime() throws Exception {
        DataSetCacheManager.getInstance().clearCache();

        return true;
    }

    @Override
    protected Long getDefaultRunIntervalInSeconds() throws ConfigurationException {
        // 3600 seconds is one hour; this is only the default interval.
        return 3600L;
    }
}
