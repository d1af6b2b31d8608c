package com.renrevia.model.utilities;

/**
 * The values of one import log entry (content, data form or user import), filled by the import
 * threads and written by ImportLogger.
 */
public class ImportLogBean {

	private String siteGuid;
	private String siteRefKey;
	private String userID;
	private Integer successfulRows;
	private Integer failedRows;
	private String ipAddress;
	private String type;
	private String errorMsg;

	public String getSiteGuid() {
		return siteGuid;
	}

	public void setSiteGuid(String siteGuid) {
		this.siteGuid = siteGuid;
	}

	public String getSiteRefKey() {
		return siteRefKey;
	}

	public void setSiteRefKey(String siteRefKey) {
		this.siteRefKey = siteRefKey;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public Integer getSuccessfulRows() {
		return successfulRows;
	}

	public void setSuccessfulRows(Integer successfulRows) {
		this.successfulRows = successfulRows;
	}

	public Integer getFailedRows() {
		return failedRows;
	}

	public void setFailedRows(Integer failedRows) {
		this.failedRows = failedRows;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/** The system value of the import-log lookup code (content, data form or user import). */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
