/*
 * Holds the string keys that the dataset layer shares: a resource bundle id, a request parameter
 * name and the id and parameter names of the dataset stage event.
 */
package pt.bratevex.dif.model.dataset;

public class DataSetConstants {

	public static final String	DATASETS_BUNDLE 													= "DataSetBundleID";
	public static final String	DATASET_ENCODED_REQUEST 											= "__der";
	/**
	 * Every DATASET_STAGE_EVENT_*_PARAMETER_ID value starts with "__datasetbeanclass", and a
	 * suffix names the item it carries.
	 */
	public static final String 	DATASET_STAGE_EVENT_BEAN_CLASS_PARAMETER_ID						 	= "__datasetbeanclass";
	public static final String 	DATASET_STAGE_EVENT_DESCRIPTION_DETAIL_FIELD_PARAMETER_ID 			= "__datasetbeanclassDescriptionDetailField";
	public static final String 	DATASET_STAGE_EVENT_DESCRIPTION_FIELD_PARAMETER_ID 					= "__datasetbeanclassDescriptionField";
	public static final String 	DATASET_STAGE_EVENT_FIELD_PARAMETER_ID 								= "__datasetbeanclassField";
	public static final String 	DATASET_STAGE_EVENT_ID 												= "_dataSetAccessEvent";
	public static final String 	DATASET_STAGE_EVENT_IS_EDITABLE_PARAMETER_ID 						= "__datasetbeanclassIsEditable";
	public static final String 	DATASET_STAGE_EVENT_ORDERBY_FIELD_PARAMETER_ID 						= "__datasetbeanclassOrderByField";
	public static final String 	DATASET_STAGE_EVENT_RESPONSE_TYPE_PARAMETER_ID						= "__datasetbeanclassResponseType";
	
}
