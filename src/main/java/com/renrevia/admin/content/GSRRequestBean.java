/*
 * Holds the settings for a GSRRequest outside any editing context: find and replace text, matching
 * and suppression flags, the request state, and the related users, site, locales and channels. The
 * getters and setters only store and return fields, with no validation or copying. fillGSRRequest
 * writes the values onto a given GSRRequest, moving each related object into the request's editing
 * context before linking it.
 */
package com.renrevia.admin.content;

import com.renrevia.model.ContentChannel;
import com.renrevia.model.GSRDocDetail;
import com.renrevia.model.GSRRequest;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

public class GSRRequestBean {
	private boolean bypassWorkflow;
	private NSTimestamp dateCompleted;
	private String findText;
	private boolean matchCase;
	private boolean matchWholeWordsOnly;
	private String numDocsSelected;
	private String replaceText;
	private GSRRequest.RequestState requestState;
	private boolean retainCase;
	private boolean suppressNotificationToOwner;
	private boolean suppressSubscriptions;
	private boolean suppressTranslation;
	/**
	 * Both users, the site, the locales and the channels may come from any editing context;
	 * fillGSRRequest converts them into local instances of the target context before linking.
	 */
	private UserInformation lastModifiedBy;
	private UserInformation requestor;
	private Site site;
	private NSMutableArray<GSRDocDetail> docDetails;
	/**
	 * This is the list fillGSRRequest links under GSRRequest.localesKey().
	 */
	private NSMutableArray<Locale> locales;
	private NSMutableArray<Locale> requestLocales;
	private NSMutableArray<ContentChannel> channels;

	public boolean isBypassWorkflow() { return bypassWorkflow; }
	public void setBypassWorkflow(boolean bypassWorkflow) { this.bypassWorkflow = bypassWorkflow; }

	public NSTimestamp getDateCompleted() { return dateCompleted; }
	public void setDateCompleted(NSTimestamp dateCompleted) { this.dateCompleted = dateCompleted; }

	public String getFindText() { return findText; }
	public void setFindText(String findText) { this.findText = findText; }
	
	public boolean isMatchCase() { return matchCase; }
	public void setMatchCase(boolean matchCase) { this.matchCase = matchCase; }
	
	public boolean isMatchWholeWordsOnly() { return matchWholeWordsOnly; }
	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) { this.matchWholeWordsOnly = matchWholeWordsOnly; }
	
	public String getNumDocsSelected() { return numDocsSelected; }
	public void setNumDocsSelected(String numDocsSelected) { this.numDocsSelected = numDocsSelected; }

	public String getReplaceText() { return replaceText; }
	public void setReplaceText(String replaceText) { this.replaceText = replaceText; }

	public GSRRequest.RequestState getRequestState() { return requestState; }
	public void setRequestState(GSRRequest.RequestState state) { this.requestState = state; }

	public boolean isRetainCase() { return retainCase; }
	public void setRetainCase(boolean retainCase) { this.retainCase = retainCase; }

	public boolean isSuppressNotificationToOwner() { return suppressNotificationToOwner; }
	public void setSuppressNotificationToOwner(boolean suppressNotificationToOwner) { this.suppressNotificationToOwner = suppressNotificationToOwner; }

	public boolean isSuppressSubscriptions() { return suppressSubscriptions; }
	public void setSuppressSubscriptions(boolean suppressSubscriptions) { this.suppressSubscriptions = suppressSubscriptions; }

	public boolean isSuppressTranslation() { return suppressTranslation; }
	public void setSuppressTranslation(boolean suppressTranslation) { this.suppressTranslation = suppressTranslation; }

	public UserInformation getLastModifiedBy() { return lastModifiedBy; }
	public void setLastModifiedBy(UserInformation lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }

	public UserInformation getRequestor() { return requestor; }
	public void setRequestor(UserInformation requestor) { this.requestor = requestor; }

	public Site getSite() { return site; }
	public void setSite(Site site) { this.site = site; }

	public NSMutableArray<GSRDocDetail> getDocDetails() { return docDetails; }
	public void setDocDetails(NSMutableArray<GSRDocDetail> docDetails) { this.docDetails = docDetails; }

	public NSMutableArray<Locale>getLocales() { return locales; }
	public void setLocales(NSMutableArray<Locale> locales) { this.locales = locales; }

	public NSMutableArray<Locale> getRequestLocales() { return requestLocales; }
	public void setRequestLocales(NSMutableArray<Locale> requestLocales) { this.requestLocales = requestLocales; }

	public NSMutableArray<ContentChannel> getChannels() { return channels; }
	public void setChannels(NSMutableArray<ContentChannel> channels) { this.channels = channels; }

	/**
	 * ec is expected to be the editing context that gsrRequest belongs to, since every related
	 * object is converted into an instance local to ec before it is linked. The simple values are
	 * written first with the request's setters; the relationships follow, each added with a
	 * both-sides call so the inverse relationship is kept in step.
	 */
	public void fillGSRRequest(EOEditingContext ec, GSRRequest gsrRequest) {
		gsrRequest.setFindText(this.getFindText());
		gsrRequest.setMatchCase(this.isMatchCase());
		gsrRequest.setMatchWholeWordsOnly(this.isMatchWholeWordsOnly());
		gsrRequest.setReplaceText(this.getReplaceText());
		gsrRequest.setRequestState(this.getRequestState());
		gsrRequest.setRetainCase(this.isRetainCase());
		gsrRequest.setBypassWorkflow(this.isBypassWorkflow());
		gsrRequest.setSuppressNotificationToOwner(this.isSuppressNotificationToOwner());
		gsrRequest.setSuppressSubscriptions(this.isSuppressSubscriptions());
		gsrRequest.setSuppressTranslation(this.isSuppressTranslation());

		// localInstanceOfObject returns the copy of the object registered in ec; linking the
		// caller's own instance could join objects from two different editing contexts.
		gsrRequest.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(ec, this.getLastModifiedBy()), GSRRequest.lastModifiedByKey());
		// Channels and locales are to-many, so the whole array is converted element by element
		// with localInstancesOfObjects and then added in one call.
		gsrRequest.addObjectsToBothSidesOfRelationshipWithKey(EOUtilities.localInstancesOfObjects(ec, this.getChannels()), GSRRequest.channelsKey());
		gsrRequest.addObjectsToBothSidesOfRelationshipWithKey(EOUtilities.localInstancesOfObjects(ec, this.getLocales()), GSRRequest.localesKey());
		gsrRequest.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(ec, this.getRequestor()), GSRRequest.requestorKey());
		gsrRequest.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.localInstanceOfObject(ec, this.getSite()), GSRRequest.siteKey());
	}
	
}
