package com.renrevia.search;

/**
 * The user of a request as the search engine's analytics know it: id, login and the reporting
 * group (repository) the user's searches count for.
 */
public interface UserInfo {

	public String getId();

	public void setId(String id);

	public String getLogin();

	public void setLogin(String login);

	public String getReportingGroup();

	public void setReportingGroup(String reportingGroup);
}
