package com.renrevia.admin.content;

import com.renrevia.model.IContentText;
import com.webobjects.foundation.NSTimestamp;

/*******************************************************************************
 * The <code>DisplayableGSRSearchResult</code> class is used to store the information needed to display a Global Search and Replace search result:
 * the document ID, version, master identifiers, status, channel name and workflow step name.
 * <p>
 *
 * <b>DisplayableGSRSearchResult</b><br>
 *
 ******************************************************************************/
public class DisplayableGSRSearchResult
{
	/*
	 * **************************************** Instance Variables
	 *****************************************/
	private String documentID;
	private String version;
	private String indexMasterIdentifiers;
	/**
	 * The status can be set directly, derived from content flags, or set by constant name;
	 * whichever setter is called last wins.
	 */
	private IContentText.Status docStatus;
	private String channelName;
	private String workflowStepName;

	/*******************************************************************************
	 * The documentID getter method.
	 *
	 * @return the documentID.
	 ******************************************************************************/
	public String documentID()
	{
		return this.documentID;
	}

	/*******************************************************************************
	 * The documentID setter method.
	 *
	 * @param documentID
	 * 	The documentID to set on this instance.
	 ******************************************************************************/
	public void setDocumentID(String documentID)
	{
		this.documentID = documentID;
	}

	/*******************************************************************************
	 * The version getter method.
	 *
	 * @return the version.
	 ******************************************************************************/
	public String version()
	{
		return this.version;
	}

	/*******************************************************************************
	 * The version setter method.
	 *
	 * @param version
	 * 	The version to set on this instance.
	 ******************************************************************************/
	public void setVersion(String version)
	{
		this.version = version;
	}

	/*******************************************************************************
	 * The indexMasterIdentifiers getter method.
	 *
	 * @return the indexMasterIdentifiers.
	 ******************************************************************************/
	public String indexMasterIdentifiers()
	{
		return this.indexMasterIdentifiers;
	}

	/*******************************************************************************
	 * The indexMasterIdentifiers setter method.
	 *
	 * @param indexMasterIdentifiers
	 * 	The indexMasterIdentifiers to set on this instance.
	 ******************************************************************************/
	public void setIndexMasterIdentifiers(String indexMasterIdentifiers)
	{
		this.indexMasterIdentifiers = indexMasterIdentifiers;
	}

	/*******************************************************************************
	 * The docStatus getter method.
	 *
	 * @return the docStatus.
	 ******************************************************************************/
	public IContentText.Status docStatus()
	{
		return this.docStatus;
	}

	/*******************************************************************************
	 * The docStatus setter method.
	 *
	 * @param docStatus
	 * 	The docStatus to set on this instance.
	 ******************************************************************************/
	public void setDocStatus(IContentText.Status docStatus)
	{
		this.docStatus = docStatus;
	}

	/*******************************************************************************
	 * Sets the status of the content, derived from the Alias ID, whether the content is pending, whether the content is published, and the Display End Date.
	 *
	 * @param aliasID
	 *            The alias ID, if any.
	 * @param pending
	 *            Whether the content is pending
	 * @param published
	 *            Whether the content is published
	 * @param displayEndDate
	 *            The Display End Date.
	 ******************************************************************************/
	public void setDocStatus(String aliasID, boolean pending, boolean published, NSTimestamp displayEndDate)
	{
		// This is the result when there is no alias and the content is neither pending nor
		// published.
		IContentText.Status tempStatus = IContentText.Status.UNPUBLISHED;
		// Precedence is alias, then pending, then published. For example, aliasID "A" with pending
		// true gives REDIRECTED, and pending with published both true gives PENDING. An empty
		// alias ID is treated the same as none.
		if (aliasID != null && !aliasID.isEmpty())
		{
			tempStatus = IContentText.Status.REDIRECTED;
		}
		else if (pending)
		{
			tempStatus = IContentText.Status.PENDING;
		}
		else if (published)
		{
			tempStatus = IContentText.Status.PUBLISHED;
			// Only published content can become EXPIRED, and only when the end date is strictly
			// before the moment of this call. A null end date never expires. The stored status is
			// not updated later as time passes, and pending content with a past end date stays
			// PENDING.
			if (displayEndDate != null && displayEndDate.before(new NSTimestamp()))
			{
				tempStatus = IContentText.Status.EXPIRED;
			}
		}
		this.docStatus = tempStatus;
	}

	/*******************************************************************************
	 * Sets the docStatus whose name matches the input String (or null, if the String is null).
	 *
	 * @param docStatusStr
	 * 			The name of the IContentText.Status to set (or null to clear the status).
	 ******************************************************************************/
	public void setDocStatusStr(String docStatusStr)
	{
		// Null clears the status. A non-null name must match an IContentText.Status constant
		// exactly, case included; any other name, including an empty string, makes valueOf throw
		// IllegalArgumentException and leaves the field unchanged.
		this.docStatus = (docStatusStr != null ? IContentText.Status.valueOf(docStatusStr) : null);
	}

	/*******************************************************************************
	 * The channelName getter method.
	 *
	 * @return the channelName.
	 ******************************************************************************/
	public String channelName()
	{
		return this.channelName;
	}

	/*******************************************************************************
	 * The channelName setter method.
	 *
	 * @param channelName
	 * 	The channelName to set on this instance.
	 ******************************************************************************/
	public void setChannelName(String channelName)
	{
		this.channelName = channelName;
	}

	/*******************************************************************************
	 * The workflowStepName getter method.
	 *
	 * @return the workflowStepName.
	 ******************************************************************************/
	public String workflowStepName()
	{
		return this.workflowStepName;
	}

	/*******************************************************************************
	 * The workflowStepName setter method.
	 *
	 * @param workflowStepName
	 * 	The workflowStepName to set on this instance.
	 ******************************************************************************/
	public void setWorkflowStepName(String workflowStepName)
	{
		this.workflowStepName = workflowStepName;
	}

}
