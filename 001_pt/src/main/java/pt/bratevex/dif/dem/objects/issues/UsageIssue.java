package pt.bratevex.dif.dem.objects.issues;

/**
 * A misuse of the framework found in the application's code: its kind, where it was found and its
 * descriptions (full, plain text and short).
 */
public class UsageIssue {

	private String issueDescription;
	/**
	 * addIssue stores the same text here as in issueDescription, including any stack trace.
	 */
	private String issuePlainDescription;
	private IssueScope issueScope;
	/**
	 * addIssue never sets this, so it stays null unless a caller sets it.
	 */
	private String issueSmallDescription;
	private IssueType issueType;
	private String location;
	/**
	 * UsageIssuesManagerImpl fills this with a random UUID string.
	 */
	private String uID;

	public String getIssueSmallDescription() {
		return issueSmallDescription;
	}

	public void setIssueDescription(String issueDescription) {
		this.issueDescription = issueDescription;
	}

	public void setIssuePlainDescription(String issuePlainDescription) {
		this.issuePlainDescription = issuePlainDescription;
	}

	public void setIssueScope(IssueScope issueScope) {
		this.issueScope = issueScope;
	}

	public void setIssueSmallDescription(String issueSmallDescription) {
		this.issueSmallDescription = issueSmallDescription;
	}

	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setUID(String uID) {
		this.uID = uID;
	}

}
