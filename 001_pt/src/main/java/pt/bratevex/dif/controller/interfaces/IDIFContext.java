package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.dem.objects.issues.IssueType;

/**
 * The controller's context of the request being run: its stage, the user session and the issue
 * reporting of that stage.
 */
public interface IDIFContext {

	/**
	 * Returns the identifier of the stage being executed.
	 */
	public String getStage();

	/**
	 * Returns the session of the user that made the request.
	 */
	public IDIFSession getSession();

	/**
	 * Reports an issue found while running the stage.
	 */
	public void reportIssue(String issueID, IssueType type, String description, Exception exception);

	/**
	 * Reports an issue found while running the stage; showStackTrace tells whether the exception's
	 * stack trace is shown with it.
	 */
	public void reportIssue(String issueID, IssueType type, String description, Exception exception, boolean showStackTrace);

}
