package pt.bratevex.dif.model.dataset;

/**
 * Answer of a DataSetRESTfulExecutor operation: whether it succeeded, the error message when it
 * failed, and the records it returned.
 */
public class RESTfullResponse {

	private String message;
	private Object payload;
	private boolean success;

	public RESTfullResponse(boolean success, Object payload) {
		// A response built this way always has a null message.
		this(null, success, payload);
	}

	/**
	 * The message is meant to carry the error text when success is false.
	 */
	public RESTfullResponse(String message, boolean success, Object payload) {
		this.message = message;
		this.success = success;
		this.payload = payload;
	}

	public String getMessage() {
		return message;
	}

	public Object getPayload() {
		return payload;
	}

	public boolean isSuccess() {
		return success;
	}

}
