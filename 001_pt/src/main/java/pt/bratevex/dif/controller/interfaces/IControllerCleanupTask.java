package pt.bratevex.dif.controller.interfaces;

/**
 * Task the controller runs when a request finishes, to end the transactions and connections the
 * request left open.
 */
public interface IControllerCleanupTask {

	/**
	 * Commits pending work when success is true and rolls it back otherwise, leaving sessions and
	 * connections open.
	 */
	public void doTask(IDIFContext context, boolean success);

	/**
	 * Commits pending work when success is true and rolls it back otherwise; close tells whether the
	 * sessions and connections are then closed.
	 */
	public void doTask(IDIFContext context, boolean success, boolean close);

}
