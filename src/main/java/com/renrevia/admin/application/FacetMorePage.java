/*
 * Shows every facet of one facet category from an earlier search. setSearchBase stores the search
 * results page and its narrowing settings, parses that page's raw XML again, and picks the
 * category whose id equals facetid, taking its description as categoryName. chooseFacet narrows
 * the stored search by currFacet's id and returns that same search page, while goBack returns
 * returnPage. setSearchBase must run before chooseFacet or getHeading, because they read isr and
 * mainrf.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.search.IQXMLParser;
import com.renrevia.search.ResultFacet;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/**
 * Page used to display all the facets of a facet category
 *
 */
public class FacetMorePage extends AdminHoverListPage  implements INavigationForm{
	
	public boolean totalFailure=false;
	
	RenreviaSearchResults isr=null;
	
	public String categoryName="";
	public String facetid="";
	
	public ResultFacet mainrf=null;
	public ResultFacet currFacet=null;
	
	
	int page=0;
	String sessionNode="";
	boolean imdocs=true;
	String question="";
	public int count=0;
	public WOComponent  returnPage=null;
	
	
	boolean discussionsOnly=false;
	boolean nondiscussionsOnly=false;
	
	public FacetMorePage(WOContext context) {
		super(context);		
	}
	
	public void setSearchBase(RenreviaSearchResults isr, int page, String sessionNode,String facetid,boolean imdocs, String question, boolean disconly,boolean nondisconly)
	{
		this.isr=isr;
		this.facetid=facetid;
		this.page=page;
		this.sessionNode=sessionNode;
		this.imdocs=imdocs;
		this.question=question;
        IQXMLParser iparse = new IQXMLParser();
        discussionsOnly = disconly;
        nondiscussionsOnly = nondisconly;
        // The XML comes from the stored search results page, so the facet categories match that
        // search.
        iparse.parseRawXML(cvSession().defaultEditingContext(),activeSite(), isr.getIqXML(),getLocalizedResource("RELEVANCY"),cvSession().activeLocale(),true);
        
        NSArray cats=iparse.getFacetCategories();
        // If no category id matches, mainrf stays null and categoryName keeps its previous value.
        if(cats!=null)
        {
        for(int y=0;y<cats.count();y++)
        {
        	ResultFacet rf=(ResultFacet)cats.objectAtIndex(y);
        	if(rf.getId().equals(facetid))
        	{
        		mainrf=rf;
        		categoryName=rf.getDesc();
        		break;
        	}        	
        }
        } 	
	}
	
	public WOComponent chooseFacet() {
		WOComponent ret=isr;
		// currFacet must be set before this action runs; its id is passed along with the saved
		// page, node, document and discussion settings.
		isr.narrowSearch(page, sessionNode, currFacet.getId(),imdocs,question , discussionsOnly, nondiscussionsOnly);
		
		return ret;
	    }
	    
	public String getHeading() {
		String ret="";
		ret= super.getLocalizedResourceWithReplacementText("SEARCH_FILTER_ANSWERS",mainrf.getDesc());		
		return ret;
	    }
	
   public WOComponent processForm(String actionChoice) {
       WOComponent ret=null;      
       // The match ignores case; any other or null action returns null.
       if(actionChoice!=null && actionChoice.equalsIgnoreCase("goBack"))
       {  ret = goBack();}
       return ret;
   }
   
   public WOComponent goBack() {
       WOComponent ret=returnPage;       
       return ret;
   }
   
   public WOComponent getReturnPage()
   {
        return returnPage;
   }
   
   public void setReturnPage(WOComponent returnPage) {
        this.returnPage = returnPage;
   }
   
   /**
    * True at every third item: index 2, 5 and 8 give (index+1)%3 == 0, so a break follows each
    * group of three.
    */
   public boolean newline()
   {
       return (((this.index+1)%3) == 0);
   }
}
