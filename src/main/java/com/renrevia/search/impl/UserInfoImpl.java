/*
 * Plain mutable holder of the UserInfo values. Each getter returns what its setter last stored,
 * and all three values are null until set.
 */
package com.renrevia.search.impl;

import com.renrevia.search.UserInfo;

public class UserInfoImpl implements UserInfo {

	private String id;
	private String login;
	private String reportingGroup;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getReportingGroup() {
		return reportingGroup;
	}

	public void setReportingGroup(String reportingGroup) {
		this.reportingGroup = reportingGroup;
	}
}
