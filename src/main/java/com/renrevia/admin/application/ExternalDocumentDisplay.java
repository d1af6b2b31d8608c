/*
 * Supplies the parts a page needs to show an external search-result document: cookie text from the
 * current request, a link that points at the result URL with an xml fragment naming this server,
 * and a heading with the search text. isPDForDoc decides from the result's document type whether
 * it is a Word or PDF file and stores the opposite for isTextContent, so it must run before
 * isTextContent in a render. openExt hands the stored XML to a RenreviaSearchExtDoc page.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.utilities.Application;
import com.renrevia.search.RenreviaResult;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOCookie;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.jspservlet.WOServletContext;

import java.net.URL;
import java.net.URLDecoder;

public class ExternalDocumentDisplay extends AdminListPage{
    private String  searchString;
    WOServletContext wocontext;
    WOContext context;
    private String iqXML;
    public ExternalDocumentDisplay(WOContext context) {
        super(context);
        this.context=context;
    }

public RenreviaResult iresult=null;
public String xml="";
private String  myid="";
private boolean isTextCont=false;


    /**
     * Joins every request cookie as name=value; inside one param element. Cookies a="1" and b=2
     * give <param name="user-agent.headers.cookie">a=1;b=2;</param>. With no cookies the result is
     * an empty string, not an empty element.
     */
    public String getCookies()
    {
      String ret="";
      String front=  "<param name=\"user-agent.headers.cookie\">";
      String back="</param>";
      NSArray arr=session().context().request().cookies();
      if(arr!=null && arr.count()>0)
      {
        for(int y=0;y<arr.count();y++)
        {
          WOCookie cook=(WOCookie)arr.objectAtIndex(y);
          String val=cook.value().trim();
         
          // A value wrapped in double quotes has the surrounding quotes removed.
          if(val.length()>1 && val.startsWith("\"") && val.endsWith("\""))
          {
            val=val.substring(1,val.length()-1);
          }
           
          ret+=cook.name()+"="+val+";";
          if(logger.isDebugEnabled())logger.debug("cookie = "+cook.name());
        }   
        ret=front+ret+back;      
      }  
      if(logger.isDebugEnabled())logger.debug("  COOKIES-- "+(arr!=null ? arr.count() : 0));
      return ret;


    
    }
    /**
     * Both fields get the same text, so getXml and openExt see what the template set here.
     */
    public void setIqXML(String newVal)
    {
      this.xml=newVal;
      this.iqXML=newVal;
    }
    public String getIqXML()
    {
      return this.iqXML;
    }
   
    public String getTextValue()
    {
        String ret=getLocalizedResource("INQSEARCH_BEST_RESULTS");
        ret += " \"" + searchString +
                "\" "; // really need to create a msg format message for this
        return ret;
    
    }
    @Override
    public void appendToResponse(WOResponse arg0, WOContext arg1) {
        super.appendToResponse(arg0,arg1);    
    }
    
    /**
     * Name and value are joined as given: addParam("a","b") gives <param name="a">b</param>.
     */
    public String addParam(String name, String value)
    {
        String ret="";
        ret="<param name=\""+name+"\">"+value+"</param>";     
        return ret;
    }
    
    /**
     * Only the exact types "MS-WORD" and "PDF" count; a null docType is treated as text content.
     */
    public boolean isPDForDoc()
    {
    	boolean ret=false;
    	if(iresult.docType!=null && (iresult.docType.equals("MS-WORD") || iresult.docType.equals("PDF")))
    		ret=true;    	
    	isTextCont=!ret;
    	return ret;
    }
    
    public boolean isTextContent()
    {
    	return isTextCont;
    }
    public String getMyid()
    {
        return myid;
    }
    
    public void setMyid(String myid)
    {
      this.myid=myid;
    }
    
    public String getXml() {
        return xml;
    }
    
    public void setXml(String xml) {
    }
    
    public String getIframeLink()
    {
      String ret="";
      String turl=iresult.url;
      if(turl!=null && logger.isDebugEnabled()) logger.debug("turl = "+turl+"\n ");
      try
      {
        URL serverurl=new URL(Application.appInstance().directConnectURL());
        String hoststr="";
        if(serverurl.getPort()>-1)
        {
            hoststr=serverurl.getHost()+":"+serverurl.getPort();
        }
        else
        {
           hoststr=serverurl.getHost(); 
        }
        
        turl=URLDecoder.decode(turl,"UTF-8");
        ret=turl+"#xml="+serverurl.getProtocol()+"://"+hoststr+myid;
        
        if(logger.isDebugEnabled())logger.debug("Should look like this "+ret); 
      }
      catch(Exception e)
      {
        logger.error(e,e);  
      }
      return ret;   
    }
    
    public WOComponent openExt()
    {
    	WOComponent ret=pageWithName("RenreviaSearchExtDoc");
    	((RenreviaSearchExtDoc)ret).setXml(xml);
    	return ret;
    }
    
}
