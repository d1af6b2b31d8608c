package com.renrevia.admin.content;

import com.renrevia.model.GSRDocDetail;
import com.renrevia.model.IContentText;

/*******************************************************************************
 * The <code>DisplayableGSRDocDetail</code> class is used primarily to display the results of replacing GSR terms. It stores information about the document, for instance, its version or status, along with
 * the number of replacements made and the replace status.
 * <p>
 *
 * <b>DisplayableGSRDocDetail</b><br>
 *
 ******************************************************************************/
public class DisplayableGSRDocDetail
{
	/*
	 * **************************************** Instance Variables
	 *****************************************/
	private String documentID;
	private String localeName;
	private String version;
	private String indexMasterIdentifiers;
	/**
	 * The status can be set directly or by constant name through setDocStatusStr; whichever call
	 * comes last wins.
	 */
	private IContentText.Status docStatus;
	private String channelName;
	private String workflowStepName;
	/**
	 * This is an Integer rather than an int, so null means no count was set, which is kept apart
	 * from zero replacements.
	 */
	private Integer numReplacements;
	/**
	 * This is null until set. setReplaceStatus accepts null, but setReplaceStatusStr rejects it.
	 */
	private GSRDocDetail.ReplaceStatus replaceStatus;

	/*******************************************************************************
	 * The documentID getter method.
	 *
	 * @return the documentID
	 ******************************************************************************/
	public String documentID()
	{
		return this.documentID;
	}

	/*******************************************************************************
	 * The documentID setter method.
	 *
	 * @param documentID
	 * 			the documentID to set
	 ******************************************************************************/
	public void setDocumentID(String documentID)
	{
		this.documentID = documentID;
	}

	/*******************************************************************************
	 * The localeName getter method.
	 *
	 * @return the localeName
	 ******************************************************************************/
	public String localeName()
	{
		return this.localeName;
	}

	/*******************************************************************************
	 * The localeName setter method.
	 *
	 * @param localeName
	 * 			the localeName to set
	 ******************************************************************************/
	public void setLocaleName(String localeName)
	{
		this.localeName = localeName;
	}

	/*******************************************************************************
	 * The version getter method.
	 *
	 * @return the version
	 ******************************************************************************/
	public String version()
	{
		return this.version;
	}

	/*******************************************************************************
	 * The version setter method.
	 *
	 * @param version
	 * 			the version to set
	 ******************************************************************************/
	public void setVersion(String version)
	{
		this.version = version;
	}

	/*******************************************************************************
	 * The indexMasterIdentifiers getter method.
	 *
	 * @return the indexMasterIdentifiers
	 ******************************************************************************/
	public String indexMasterIdentifiers()
	{
		return this.indexMasterIdentifiers;
	}

	/*******************************************************************************
	 * The indexMasterIdentifiers setter method.
	 *
	 * @param indexMasterIdentifiers
	 * 			the indexMasterIdentifiers to set
	 ******************************************************************************/
	public void setIndexMasterIdentifiers(String indexMasterIdentifiers)
	{
		this.indexMasterIdentifiers = indexMasterIdentifiers;
	}

	/*******************************************************************************
	 * The docStatus getter method.
	 *
	 * @return the docStatus
	 ******************************************************************************/
	public IContentText.Status docStatus()
	{
		return this.docStatus;
	}

	/*******************************************************************************
	 * The docStatus setter method.
	 *
	 * @param docStatus
	 * 			the docStatus to set
	 ******************************************************************************/
	public void setDocStatus(IContentText.Status docStatus)
	{
		this.docStatus = docStatus;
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
	 * @return the channelName
	 ******************************************************************************/
	public String channelName()
	{
		return this.channelName;
	}

	/*******************************************************************************
	 * The channelName setter method.
	 *
	 * @param channelName
	 * 			the channelName to set
	 ******************************************************************************/
	public void setChannelName(String channelName)
	{
		this.channelName = channelName;
	}

	/*******************************************************************************
	 * The workflowStepName getter method.
	 *
	 * @return the workflowStepName
	 ******************************************************************************/
	public String workflowStepName()
	{
		return this.workflowStepName;
	}

	/*******************************************************************************
	 * The workflowStepName setter method.
	 *
	 * @param workflowStepName
	 * 			the workflowStepName to set
	 ******************************************************************************/
	public void setWorkflowStepName(String workflowStepName)
	{
		this.workflowStepName = workflowStepName;
	}

	/*******************************************************************************
	 * The numReplacements getter method.
	 *
	 * @return the numReplacements
	 ******************************************************************************/
	public Integer numReplacements()
	{
		return this.numReplacements;
	}

	/*******************************************************************************
	 * The numReplacements setter method.
	 *
	 * @param numReplacements
	 * 			the numReplacements to set
	 ******************************************************************************/
	public void setNumReplacements(Integer numReplacements)
	{
		this.numReplacements = numReplacements;
	}

	/*******************************************************************************
	 * The replaceStatus getter method.
	 *
	 * @return the replaceStatus
	 ******************************************************************************/
	public GSRDocDetail.ReplaceStatus replaceStatus()
	{
		return this.replaceStatus;
	}

	/*******************************************************************************
	 * The replaceStatus setter method.
	 *
	 * @param replaceStatus
	 * 			the replaceStatus to set
	 ******************************************************************************/
	public void setReplaceStatus(GSRDocDetail.ReplaceStatus replaceStatus)
	{
		this.replaceStatus = replaceStatus;
	}

	/*******************************************************************************
	 * Sets the replaceStatus based on a String containing the Replace Status name.
	 *
	 * @param replaceStatusStr
	 * 			The String containing the Replace Status name.
	 ******************************************************************************/
	public void setReplaceStatusStr(String replaceStatusStr)
	{
		// Unlike setDocStatusStr, a null name does not clear the field. It throws instead, and the
		// previous replaceStatus is kept.
		if (replaceStatusStr == null)
		{
			throw new IllegalArgumentException("ERROR: GSRDocDetail cannot have null REPLACESTATUS");
		}
		// valueOf is case-sensitive. An unknown name throws IllegalArgumentException before the
		// field is assigned, so replaceStatus keeps its old value.
		this.replaceStatus = GSRDocDetail.ReplaceStatus.valueOf(replaceStatusStr);
	}

}
