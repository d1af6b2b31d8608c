/*
 * Loads a localized HTML help page named after a key and keeps it on the component. The text after
 * the key's last dot, in lower case, becomes a file name under the session's localized help
 * directory. When the app runs as a servlet, that path is resolved against the current request URL
 * before it is fetched as text. Blank text or any exception sets error; otherwise the
 * resource-directory placeholder is replaced by the help directory path. Since html or error is
 * set on the first call, later calls return the cached result without fetching again, even after
 * setFileKey.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.Application;
import com.renrevia.foundation.utilities.CVHttpUtils;
import com.renrevia.services.application.CVResourcePathHelper;
import com.webobjects.appserver.WOContext;
import com.webobjects.jspservlet.WOServletContext;

import java.net.URL;

public class CVHelp extends AdminBasePage {
    
    public String fileKey = null;
    private String html = null;
    public boolean error = false;
    
    private static final String IQ_RESOURCE_DIR = "$IQ_RESOURCE_DIR$";
    
    public CVHelp(WOContext context) {
        super(context);
    }

    public void setFileKey(String val) {
        fileKey = val;
    }
    
    /**
     * Example: key "a.b.UserEdit" gives "useredit.html". A key with no dot, or whose only dot is
     * at index 0, is used whole, so ".Foo" gives ".foo.html". A null key returns null.
     */
    public String generateFilename() {
        String result = fileKey;
        if(result != null) {
            if(result.indexOf(".") > 0) {
                result = result.substring( result.lastIndexOf(".")+1 );
            }
            result = result.toLowerCase();
            result = result + ".html";
        }
        return result;
    }
    
    public String htmlText() {
        //load the file
        if(html == null && error == false) {
            // A null or blank key sets error without any fetch, so htmlText returns null.
            if(fileKey != null && !fileKey.trim().equals("") ) {
                try {                   
                    String helpDirectoryPath = CVResourcePathHelper.helpFileLocalizedResourcePath(super.cvSession(), super.activeLocale());

                    String url = helpDirectoryPath + "/" + generateFilename();
                    
                    // when running as a servlet, resolve the help path against the current request URL
                    boolean runningAsServlet = Application.appInstance().isRunningAsServlet();
                    if ( runningAsServlet) {
                        WOServletContext ctx = new WOServletContext( context().request() ); // this is to get the current server url such as http://localhost:9080
                        URL baseUrl = new URL( ctx.httpServletRequest().getRequestURL().toString() );
                        url = new URL( baseUrl, url )
                                .toExternalForm();
                    }
                    if(logger.isDebugEnabled()) {
                        logger.debug("Help URL to resolve: "+url);
                    }
                    html = CVHttpUtils.resolveTextForUrl(url);
                    
                    // Blank text counts as a missing file, the same as null.
                    if(html == null || html.trim().equals("")){
                    	error = true;
                    }
					else {
						/** replace the resource directory variable in the help text with the actual help directory path */
						html = html.replace( IQ_RESOURCE_DIR, helpDirectoryPath);
					}
                    
                } catch (Exception e) {
                    // Malformed URLs and failed fetches land here; error stops any retry on later
                    // calls.
                    super.logException(e,"can't find help file for key: "+fileKey);
                    error = true;
                }
            } else {
            	error = true;
            }
        }
        
        return html;
    }
    
}
