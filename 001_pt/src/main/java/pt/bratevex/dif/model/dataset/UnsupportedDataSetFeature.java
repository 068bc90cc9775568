/*
 * DataSetException with a fixed message for a feature a data set does not offer, optionally
 * wrapping a cause.
 */
package pt.bratevex.dif.model.dataset;

public class UnsupportedDataSetFeature extends DataSetException {

	public final static String UNSUPPORTED_DATASET_FEATURE_MSG = "Unsuported feature in this DataSet";
	private static final long serialVersionUID = 3969580291641966789L;

	public UnsupportedDataSetFeature() {

		super(UNSUPPORTED_DATASET_FEATURE_MSG);
	}

	public UnsupportedDataSetFeature(Throwable cause) {

		super(UNSUPPORTED_DATASET_FEATURE_MSG, cause);
	}

}
