package com.renrevia.admin.content;

import com.renrevia.model.BulkUpdateDocDetail;

/*******************************************************************************
 * The <code>DisplayableBulkUpdateDocDetail</code> class holds one document version of a bulk update as the
 * report shows it: its document id, locale, version, master identifier, workflow, status, owner and dates as
 * display strings, and what the update did to it (its update status). A document missing in a selected
 * locale has only its document id and locale set.
 ******************************************************************************/
public class DisplayableBulkUpdateDocDetail
{
	private String documentId;
	private String locale;
	private String version;
	private String masterIdentifier;
	private String workflow;
	private String documentStatus;
	private String owner;
	private String startDate;
	private String endDate;
	/**
	 * Null until set, and for a document missing in a locale.
	 */
	private BulkUpdateDocDetail.UpdateStatus updateStatus;

	public String getDocumentId()
	{
		return this.documentId;
	}

	public void setDocumentId(String documentId)
	{
		this.documentId = documentId;
	}

	public String getLocale()
	{
		return this.locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public String getVersion()
	{
		return this.version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getMasterIdentifier()
	{
		return this.masterIdentifier;
	}

	public void setMasterIdentifier(String masterIdentifier)
	{
		this.masterIdentifier = masterIdentifier;
	}

	public String getWorkflow()
	{
		return this.workflow;
	}

	public void setWorkflow(String workflow)
	{
		this.workflow = workflow;
	}

	/*******************************************************************************
	 * @return the localized status of the document (published, pending, expired, unpublished)
	 ******************************************************************************/
	public String getDocumentStatus()
	{
		return this.documentStatus;
	}

	public void setDocumentStatus(String documentStatus)
	{
		this.documentStatus = documentStatus;
	}

	public String getOwner()
	{
		return this.owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getStartDate()
	{
		return this.startDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public String getEndDate()
	{
		return this.endDate;
	}

	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	/*******************************************************************************
	 * @return what the bulk update did to the document, or null when it is not known
	 ******************************************************************************/
	public BulkUpdateDocDetail.UpdateStatus updateStatus()
	{
		return this.updateStatus;
	}

	/*******************************************************************************
	 * Sets the update status whose name matches the input String, as it is stored in the UPDATESTATUS
	 * column (or null, if the String is null or empty).
	 *
	 * @param updateStatusStr
	 * 			The name of the BulkUpdateDocDetail.UpdateStatus to set.
	 ******************************************************************************/
	public void setUpdateStatusStr(String updateStatusStr)
	{
		this.updateStatus = (updateStatusStr != null && updateStatusStr.trim().length() > 0 ? BulkUpdateDocDetail.UpdateStatus.valueOf(updateStatusStr.trim()) : null);
	}
}
