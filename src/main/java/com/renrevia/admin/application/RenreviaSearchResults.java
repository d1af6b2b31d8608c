/*
 * Search-results page that drives every search operation through one RenreviaSearchBase built in
 * the constructor. It keeps the latest response XML in iqXML, which getXML and getIqXML return.
 * Most request methods record the document-type flags they were given and replace iqXML with the
 * search base's answer; setWizard later reuses those stored flags. Opening a result leads to a
 * content review or discussion page checked against the active site, or else to an external
 * document page or a redirect. The optional content-review and recommended edit/perform return
 * pages decide the query source sent with searches, so they must be set through their setters.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.collaboration.IMDiscussionMessageList;
import com.renrevia.admin.collaboration.RecommendedEdit;
import com.renrevia.admin.collaboration.RecommendedPerform;
import com.renrevia.admin.content.ContentReview;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.IQSession;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.infra.client.ClientException;
import com.renrevia.model.Content;
import com.renrevia.model.ContentText;
import com.renrevia.model.DBTopic;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.utilities.RenreviaSearchBase;
import com.renrevia.search.RenreviaResult;
import com.renrevia.services.components.IQXML;
import com.renrevia.services.wrappers.ContentWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORedirect;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.jspservlet.WOServletContext;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * This class provides high-level access to the XML search engine.
 */

public class RenreviaSearchResults extends AdminHoverListPage implements IQXML, INavigationForm {

   private String searchString;
   WOServletContext wocontext;
   WOContext context;
   /**
    * Latest XML returned by the search base. Each request method overwrites it, and a failed
    * request leaves the previous value in place.
    */
   private String iqXML;
   public IQXML intFace = this;
   public int transactionid = 829920;
   public int priorid = 0;
   private ContentReview contReview = null; // returned by backToContentReview
   private RecommendedEdit recEdit = null;
   private RecommendedPerform recPerf = null;

   public URL serverurl = null;
   public String ip = "";
   /**
    * Set when the search base could not be built or an empty request threw.
    */
   public boolean totalFailure = false;
   public com.renrevia.model.utilities.RenreviaSearchBase ibase;
   private String sessNode = "";
   public String highlightStr = "";

   public WOComponent externalComp = null;

   /**
    * Wizard result currently active. setWizard uses its null or non-null state to decide whether
    * to start a wizard or rerun the search.
    */
   public RenreviaResult wizard = null;
   public HashMap wizHashMap = null;

   /**
    * The last imdocs, disconly and contonly flags passed to a request, kept so that later requests
    * can repeat them.
    */
   public boolean imdoc = false;
   
   public boolean disconly = false;
   
   public boolean contonly = false;

   public void setResultlanguage(Locale locale) {
      // Does nothing when the constructor failed to build ibase.
      if(ibase != null)
       ibase.setResultlanguage(locale.languageCodeForSearch());
   }
   
   /**
    * Constructor
    */
   public RenreviaSearchResults(WOContext ctx) {
      super(ctx);
      context = ctx;
      // Marks the search tab as current. The key is removed first and then set again.
      session().removeObjectForKey("CURRENTTABVALUE");
      session().setObjectForKey("goSearchHome", "CURRENTTABVALUE");
      try {
         totalFailure = false;
         ip = clientIP(ctx.request());
         // A MalformedURLException here means the configured search URL is invalid. In that case
         // ibase stays null and totalFailure is set.
         ibase = new com.renrevia.model.utilities.RenreviaSearchBase (this.activeSite(), this.activeUser(), this.activeLocale(), this.getConfigParameter("RENREVIA_URL_FOR_SEARCH"), session().sessionID(), com.renrevia.foundation.utilities.IQSession.getIQSessionID(), "", null, ip);
         // With no return pages set yet, this always selects "searchtab" at construction.
         updateQuerysrc();
      } catch (MalformedURLException e) {
         totalFailure = true;
      }
   }

   /**
    * The checks are ordered, so content review wins over recommended edit, which wins over
    * recommended perform. Example: if both contReview and recPerf are set, the query source is
    * "contentreview".
    */
   private void updateQuerysrc() {
      if (ibase == null) {
         return;
      }
      if (showBackToContentReview()) {
         ibase.setQuerysrc("contentreview");
      } else if (showRecommendEdit()) {
         ibase.setQuerysrc("recommendedit");
      } else if (showRecommendPerform()) {
         ibase.setQuerysrc("recommendperform");
      } else {
         ibase.setQuerysrc("searchtab");
      }
   }

   /**
    * Sends an empty request to reset the search.
    */
   public void emptyRequest(WORequest req) {
      try {
         boolean defaultIMDocs = true;
         totalFailure = false;
         String s = getConfigParameter("RENREVIA_DEFAULT_IM");
         if (s != null) {
            // Only the value FALSE, in any case, turns off default IM documents. A missing value
            // or any other text keeps them on.
            if (s.toUpperCase().equals("FALSE")) {
               defaultIMDocs = false;
            }
         }
         iqXML = ibase.emptyRequest(defaultIMDocs);
      } catch (Throwable e) {
          // Every Throwable is caught here, including one raised when ibase is null, and it is
          // recorded in totalFailure.
          logger.error(e, e);
         totalFailure = true;
      }
   }

   /**
    * Main search request
    **/
   public WOComponent setSearchString( String s, String sessNode, String facetid, WORequest req, boolean imdocs, boolean disconly, boolean contonly) {
      WOComponent ret = this;
      try {
         this.searchString = s;
         imdoc = imdocs;
         this.contonly = contonly;
         this.disconly = disconly;
         
         String instanceContext = super.getConfigParameter("SEARCH_INSTANCE_CONTEXT_IN_IMCONSOLE");
         // The instance context is applied to ibase only when it is configured, and it stays set
         // for later requests.
         if (instanceContext != null) {
            ibase.setInstanceContext(instanceContext);
         }
            iqXML = ibase.setSearchString(s, sessNode, facetid, imdocs, disconly, contonly);
      } catch (Throwable e) {
          logger.error(e, e);
         // Returning null on failure, instead of this page, lets the caller tell a failed search
         // apart.
         ret = null;
      }

      return ret;
   }

   /**
    * Navigate to the search configuration page
    */
   public WOComponent goToConfig() {
      WOComponent ret = null;

      ret = this.pageWithName("RenreviaSearchConfig");
      session().removeObjectForKey("CURRENTTABVALUE");
      session().setObjectForKey("goToManagementHome", "CURRENTTABVALUE");

      return ret;
   }

   /**
    * Set xml
    **/
   public void setIqXML(String x) {
      iqXML = x;
   }

   /**
    * Returns the iqXML attribute of the RenreviaSearch object
    * 
    * @return The iqXML value
    */
   public String getIqXML() {
      return iqXML;
   }

   /**
    * set guid
    **/
   public WOComponent setGuid(String guid, boolean isDiscussion, String locale) {
      WOComponent ret = null;

      if (logger.isDebugEnabled())
          logger.debug("::::::::::::: set guid " + guid + " and locale = " + locale);

      try {

         if (locale != null) {
            // Codes with a hyphen are converted for lookup, for example "en-US" becomes "en_US".
            locale = locale.replace('-', '_');
         }
         Locale loc = this.activeLocale();
         try {
            loc = Locale.localeForLocaleCode(this.cvSession().defaultEditingContext(), locale);
            if (logger.isDebugEnabled())
                logger.debug("Found the locale for " + locale);
         } catch (Throwable t) {
            if (logger.isDebugEnabled())
                logger.debug("Not found, setting the locale to " + this.activeLocale().localeCode());
            loc = this.activeLocale();
         }

         if (isDiscussion == false) {
            Content content = (Content) Content.objectForID(this.cvSession().defaultEditingContext(), Content.eoEntityName(), guid);

            // Content owned by another site yields null and no error page.
            if (content.ownerSite().guid().equals(activeSite().guid())) {
               // A null latest text for the locale is reported as deleted content. Text in a
               // channel the user may not view gets the restriction error page.
               ContentText ct = content.latestContentTextForLocale(loc);
               if (ct != null) {
                  
                  NSArray conChans = this.cvSession().allowedToViewContentChannelsForActiveUser();
                  
                  if(conChans.containsObject(ct.contentChannel())) {
                 
                     
                     ContentWrapper conWrap = new ContentWrapper();
                     conWrap.setContentText(ct);
   
                     ContentReview cr = (ContentReview) pageWithName("ContentReview");
                     cr.useWrapper(conWrap);
                     // Hands this page to the review page so the user can return to these results.
                     cr.setInqSearch(this);
                     session().removeObjectForKey("CURRENTTABVALUE");
                     session().setObjectForKey("goContentHome", "CURRENTTABVALUE");
                     ret = cr;
                  } else {
                     ret = displayErrorPage("INQSEARCH_USER_RESTRICT"); 
                  }     
               } else {
                  ret = displayErrorPage("INQSEARCH_CONTENT_DELETED");
               }
            }
         } else {
            DBTopic dbtopic = (DBTopic) DBTopic.objectForID(this.cvSession().defaultEditingContext(), "DBTopic", guid);
            // The discussion is opened only if its board belongs to the active site; otherwise the
            // method returns null.
            if (dbtopic.discussionBoard().site().guid().equals(activeSite().guid())) {
               IMDiscussionMessageList iml = (IMDiscussionMessageList) pageWithName("IMDiscussionMessageList");
               iml.useTopic(dbtopic);
               iml.setInqSearch(this);

               ret = iml;
               session().removeObjectForKey("CURRENTTABVALUE");
               session().setObjectForKey("goCollaborationHome", "CURRENTTABVALUE");
            }
         }
      } catch (CVDatabaseException e) {
	      logger.error(e, e);
      }

      return ret;
   }

   public Site getActiveSite() {
      return activeSite();
   }

   public Locale getActiveLocale() {
      return activeLocale();
   }

   /**
    * Opens an external document, following a redirect if the response has one.
    **/
   public WOComponent openExternalDoc(RenreviaResult iresult, String sessNode, String querysrc) {

      if (logger.isDebugEnabled()) {
          logger.debug("Serverurl = " + iresult.highlightinfo);
          logger.debug(" --  " + iresult.answerid);
          logger.debug(" --  " + iresult.linkParams);
      }
      
      String request = "";
      // Link parameters, when present, supply the answer id and URL. Otherwise the result's own
      // answerid and titleUrl are used.
      if (iresult.linkParams != null) {
    	  request = ibase.openExternalDoc(iresult.linkParams.getAnswerId(), querysrc, iresult.linkParams.getTurl(), iresult.highlightinfo, sessNode);
      } else {
    	  
    	  if(logger.isDebugEnabled()) {
         logger.debug("iresult "+iresult.answerid+" "+iresult.titleUrl+"   "+iresult.highlightinfo+" "+querysrc);
    	  }
    	  
    	  request= ibase.openExternalDoc(iresult.answerid, querysrc, iresult.titleUrl, iresult.highlightinfo, sessNode);
      }

      WOComponent ret = null;
      ExternalDocumentDisplay edd = (ExternalDocumentDisplay) pageWithName("ExternalDocumentDisplay");

      try {

         if (logger.isDebugEnabled())
             logger.debug("extracted iqXL == " + request);
         
         // check to see if it is a redirect.
          request = ibase.transformResponse(request);
          sessNode = ibase.getSessionNode();
          Document doc = DOMHelper.stringToDocument(ibase.getIqXML(), true);
          String redirect = DOMHelper.textForElement("/message/Redirect",doc);

          if(logger.isDebugEnabled())
              logger.debug("Redirect = "+redirect);

         // A missing or empty /message/Redirect element means the document is shown inside
         // ExternalDocumentDisplay instead.
         if (redirect != null && !redirect.equals("")) {

           // We got a Redirect!
           if (redirect.indexOf("?") == -1) {
             redirect += "?" + generateSessionString();
           } else {
             redirect += "&" + generateSessionString();
           }

           if(logger.isDebugEnabled())
               logger.debug("Redirect with IQSession = "+redirect);

           // The result keeps the redirect URL, session parameter included.
           iresult.titleUrl = redirect;
           WORedirect wor = (WORedirect)pageWithName("WORedirect");
           wor.setUrl(redirect);
           ret = wor;
           
           if(logger.isDebugEnabled())
               logger.debug("Returning " + ret);

         } else {

           edd.setIqXML(request);
           edd.iresult = iresult;
           ret = edd;
           if(logger.isDebugEnabled()) {
              logger.debug(" Doctype here is |" + iresult.docType + "|");
           }
         }

      } catch (Throwable e) {
          logger.error(e, e);
      }

      return ret;
   }

   /**
    * Generate the current IQ session id as a URL parameter string.
    *
    * @return a string with the IQ session id as a URL parameter
    */
   private String generateSessionString() {
     StringBuilder sb = new StringBuilder();

     sb.append("IQ_SESSION_ID");
     sb.append("=");
     sb.append(IQSession.getIQSessionID());

     return sb.toString();
   }

   /**
    * narrowSearch
    **/
   public WOComponent narrowSearch(int action, String sessNode, String facetid, boolean imdocs, String question,
		                             boolean disconly, boolean contonly) {
      try {
         
    	imdoc = imdocs;
    	this.contonly = contonly;
    	this.disconly = disconly;
    	  
         iqXML = ibase.narrowSearch(action, sessNode, facetid, imdocs, question, disconly, contonly);
      } catch (ClientException e1) {
          logger.error(e1, e1);
      }
      // The method always returns this page. A ClientException leaves iqXML unchanged.
      return this;
   }

   /**
    * getMoreFacets
    **/
   public WOComponent getMoreFacets(int action, String sessNode, String facetid, boolean imdocs, String question,boolean disconly, boolean contonly) {
	  // FacetMorePage receives this page as its return target along with the same request
	  // arguments, so it can repeat or extend the facet request.
	  WOComponent ret = this.pageWithName("FacetMorePage");

      try {
    	 
    	  imdoc = imdocs;
         this.contonly = contonly;
         this.disconly = disconly;
         
         ((FacetMorePage)ret).setReturnPage(this);

        iqXML = ibase.getMoreFacets(action, sessNode, facetid, imdocs, question, disconly, contonly);
         
        ((FacetMorePage)ret).setSearchBase(this, action, sessNode, facetid, imdocs, question, disconly, contonly);
         
      } catch (ClientException e1) {
          logger.error(e1, e1);
      }
      
      return ret;
   }

   /**
    * searchAgain
    **/
   public WOComponent searchAgain(int action, String sessNode, boolean browsemode, boolean imdocs, boolean disconly, boolean contonly) {
      try {
    	  
    	 imdoc = imdocs;
         this.contonly = contonly;
         this.disconly = disconly;
         
         String maxnum = getConfigParameter("RENREVIA_MAX_DISPLAY_FOR_SEARCH");
		 // -1 is passed when the maximum is unset or not a number. For example, "25" gives 25,
		 // while "abc" gives -1.
		 int mxnum = -1;
		 if (maxnum != null) {
		 	try {
		 		mxnum = Integer.parseInt(maxnum);
		 	} catch (NumberFormatException nfe) {}	
		 }
		       
         iqXML = ibase.searchAgain(action, sessNode, browsemode, imdocs, disconly, contonly, mxnum);

      } catch (ClientException e1) {
          logger.error(e1, e1);
      }
      return this;
   }

   /**
    * get search string
    **/
   public String getSearchString() {
      // Both null and the literal text "null" are normalized to an empty string, and the result is
      // stored back into the field.
      if (searchString == null || searchString.equals("null")) {
         searchString = "";
      }
      return searchString;
   }

   /**
    * get xml
    **/
   public String getXML() {
      return iqXML;
   }

   /**
    * Shows an error page with the message for the given resource key
    */
   public WOComponent displayErrorPage(String s) {
      WOComponent ret = null;
      ret = super.detailedErrorPage(this, super.getLocalizedResource("INQSEARCH_RETURN"), super.getLocalizedResource("INQSEARCH_VIEW_ISSUE"), super
         .getLocalizedResource(s));

      return ret;
   }
   
   public WOComponent processForm(String s) {

      WOComponent ret = null;

      if (logger.isDebugEnabled())
         logger.debug("IN INQUIRASEARCHRESULTS PROCESSFORM!!! ");

      // "goToConfig" is the only action handled, matched without regard to case. Any other value
      // returns null.
      if (s != null && s.equalsIgnoreCase("goToConfig")) {
         ret = goToConfig();
      }

      return ret;
   }
   
   public String getSessionNode() {
      return sessNode;
   }

   public WOComponent startOver() {
      // A fresh results page is reset with an empty request; this page's own state is left
      // untouched.
      RenreviaSearchResults isr = (RenreviaSearchResults)this.pageWithName("RenreviaSearchResults");
      isr.emptyRequest(this.context().request());
      return isr;
   }
   
   public WOComponent setWizard(RenreviaResult ir) {
      WOComponent ret = this;
      if (logger.isDebugEnabled())
          logger.debug("The WIZARDEQUALS  " + ir + " wizard= "+wizard);

      // With no active wizard, a wizard request is started from the result's wizardId.
      if (wizard == null) {
         try {
            if (logger.isDebugEnabled())
                logger.debug("SESSION "+this.sessNode);
            iqXML = ibase.wizardRequest(ir.wizardId, "", "", this.ibase.getSessionNode(), "", "", new NSArray(), false);
         } catch (Throwable e) {
            logger.error(" " + ir , e);
         }
      } else {
         // With a wizard active, passing null closes it. If the wizard collected parameters, the
         // last search is rerun with the stored search string and flags.
         if(ir == null && ibase.wizParams != null && ibase.wizParams.size() > 0 ) {
       try {
          iqXML = ibase.setSearchString(this.searchString, this.ibase.getSessionNode(), "", this.imdoc, this.disconly, this.contonly);
          this.setIqXML(iqXML);
          if(logger.isDebugEnabled())
         logger.debug("Returned from set search string");
          
                } catch (Throwable t) {
          
                   logger.error("Couldn't set new search request after wizard "+this.searchString, t);
                }
         }
      }
      // The new wizard is always recorded, even when a request above failed.
      wizard = ir;

      return ret;
   }

   /**
    * The clickthrough is only forwarded to the search base, and the method always returns null.
    */
   public String clickthroughRequest(String override, String sessNode, boolean imdocs, boolean disconly, boolean contonly) throws java.lang.Throwable {
      try {

         ibase.clickthroughRequest(override, sessNode, imdocs, disconly, contonly);

      } catch (ClientException e1) {
         logger.error(e1, e1);
      }

      return null;
   }

   /**
    * Returns null without contacting the search base.
    */
   public String feedbackRequest(int clickThruRating, String sessionid, String searchTerm, boolean imdocs,boolean disconly, boolean contonly) throws java.lang.Throwable {
      return null;
   }

   
   public String feedbackRequest(String userRating, String sessionid, String searchTerm, boolean imdocs,
         boolean disconly, boolean contonly) throws java.lang.Throwable {
      return null;
   }

   
   /**
    * Unlike the other request methods, this one catches nothing, so search-base errors reach the
    * caller.
    */
   public WOComponent similarRequest(String id, String sessionid, String searchTerm, boolean imdocs, boolean disconly, boolean contonly) throws java.lang.Throwable {
      imdoc = imdocs;
      this.contonly = contonly;
      this.disconly = disconly;
      
      iqXML = ibase.similarRequest(id, sessionid, searchTerm, imdocs, disconly, contonly);
      return this;
   }

   public ContentReview getContReview() {
      return contReview;
   }

   /**
    * Setting or clearing a return page recomputes the query source for later searches.
    */
   public void setContReview(ContentReview cr) {
      contReview = cr;
      updateQuerysrc();
   }

   public WOComponent backToContentReview() {
      return contReview;
   }

   /**
    * True when a content-review page was set to return to; the same presence test is used to
    * choose the query source.
    */
   public boolean showBackToContentReview() {
      if (contReview != null) {
         return true;
      } else {
         return false;
      }
   }

   public WOComponent getRecEdit() {
      return recEdit;
   }

   public void setRecEdit(RecommendedEdit r) {
      recEdit = r;
      updateQuerysrc();
   }

   /**
    * True when a recommended-edit page is set; it ranks second when the query source is chosen.
    */
   public boolean showRecommendEdit() {
      if (recEdit != null) {
         return true;
      } else {
         return false;
      }
   }

   public WOComponent getRecPerf() {
      return recPerf;
   }

   public void setRecPerf(RecommendedPerform r) {
      recPerf = r;
      updateQuerysrc();
   }

   /**
    * True when a recommended-perform page is set; it is checked last before falling back to the
    * search tab.
    */
   public boolean showRecommendPerform() {
      if (recPerf != null) {
         return true;
      } else {
         return false;
      }
   }

   public RenreviaSearchBase getSearchBase() {
      return ibase;
   }
   
   public void setXML(String xml) {
      this.setIqXML(xml);
   }
   
   /**
    * The client address is taken from the first source that is present, in this order: the
    * "pc-remote-addr", "remote_addr" and "remote_host" headers, then the request's remote address,
    * then the originating InetAddress. If none is available, the result is an empty string.
    */
   private String clientIP(WORequest req) {
      Object ipAddress = req.headerForKey("pc-remote-addr");

      if (ipAddress == null) {
         ipAddress = req.headerForKey("remote_addr");
         if (ipAddress == null) {
            ipAddress = req.headerForKey("remote_host");
            if (ipAddress == null) {
               ipAddress = req._remoteAddress();
               if (ipAddress == null) {
                  ipAddress = req._originatingAddress();
                  if (ipAddress != null) {
                     ipAddress = ((InetAddress) ipAddress).getHostAddress();
                  }
               }
            }
         }
      }

      return (ipAddress == null) ? "" : ipAddress.toString();
   }   
}
