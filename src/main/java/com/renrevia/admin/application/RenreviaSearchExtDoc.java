/*
 * Writes the stored XML as the entire response body, replacing what the super call rendered. It
 * then records in myid an action URL for this element.
 */
package com.renrevia.admin.application;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class RenreviaSearchExtDoc extends WOComponent {
    public RenreviaSearchExtDoc(WOContext context) {
        super(context);
        
    }
    
    private String  xml="";
    private String myid="";
    
    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        super.appendToResponse(response,context);
        String out=xml;
        if(xml!=null)
        {
            // Text with no carriage return gets each \n turned into \n\r; otherwise text with no
            // newline gets each \r turned into \n\r; text with both is kept. Three \n\r pairs are
            // then appended.
            if(xml!=null && xml.indexOf("\r")==-1)
            {
                out=xml.replace("\n","\n\r");
            }
            else
            if(xml!=null && xml.indexOf("\n")==-1)
            {
                out=xml.replace("\r","\n\r");
            }
            
            out=out+"\n\r\n\r\n\r";
        }
        response.setContent(out);
        
        
        // Context "5" and element "0.1" give "5.0.1", which becomes "5.3.1" after the first ".0"
        // is changed. It then replaces the last five characters of the component action URL.
        String id=context.contextID()+"."+context.elementID();        
        id=id.replaceFirst("\\.0",".3");
        
        String ur=context.componentActionURL();
        ur=ur.substring(0,ur.length()-5)+id;
        
        myid=ur;
    } 
    
    public String getMyid() {
        return myid;
    }
    public void setMyid(String myid) {
    }
    
    public String getXml() {
        return xml;
    }
    
    public void setXml(String xml) {
        this.xml = xml;
    }
    
    
}
