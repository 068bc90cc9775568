package pt.bratevex.dif.dem.managers.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.exception.ExceptionUtils;

import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.issues.UsageIssue;

/**
 * Keeps the usage issues reported while the application runs, in the order they were reported.
 */
public class UsageIssuesManagerImpl {

	private static final UsageIssuesManagerImpl instance = new UsageIssuesManagerImpl();

	/**
	 * Synchronized so that issues can be added from several threads at once.
	 */
	private final List<UsageIssue> issues = Collections.synchronizedList(new ArrayList<UsageIssue>());

	public static UsageIssuesManagerImpl getInstance() {
		return instance;
	}

	public void addIssue(UsageIssue issue) {
		issues.add(issue);
	}

	/**
	 * Reports a new issue. The exception's stack trace, when one is given, is added to the
	 * description.
	 */
	public void addIssue(IssueType type, IssueScope scope, String location, String description, Exception exception) {
		UsageIssue issue = new UsageIssue();

		// Random UUIDs need no coordination between threads to stay unique.
		issue.setUID(generateUID());
		issue.setIssueType(type);
		issue.setIssueScope(scope);
		issue.setLocation(location);
		if (exception != null) {
			// The stack trace ends up in both the full and the plain description.
			description += "\n" + ExceptionUtils.getFullStackTrace(exception);
		}
		issue.setIssueDescription(description);
		issue.setIssuePlainDescription(description);
		addIssue(issue);
	}

	/**
	 * @return a new unique issue id
	 */
	public String generateUID() {
		return UUID.randomUUID().toString();
	}

}
