package com.renrevia.admin.application;

import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSession;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.jspservlet.WOServletContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SecurityErrorDisplay extends WOComponent {
	
	public static Logger logger = Logger.getLogger(SecurityErrorDisplay.class);
	public String jqeryScript = null;
	private static final String ERROR = "error";
	private static final String ENCRYPTED_VALUE = "encryptValue";
	private static final String ERRORDIALOG_DISPLAYTIME = "ERRORDIALOG_DISPLAYTIME"; 
	public boolean esapiError;
	
	public SecurityErrorDisplay(WOContext context) {
        super(context);
		jqeryScript = CVResourcePathHelper.jqueryLibraryPath(context);
		esapiError = false;
    }

	public String getScript() {
		WOContext context = super.context();
		WOServletContext woServletContext = new WOServletContext(context.request());
		HttpServletRequest request = woServletContext.httpServletRequest();
		HttpSession httpSession = request.getSession();
        
		String error = (String) httpSession.getAttribute(ERROR);
		httpSession.removeAttribute(ERROR);
		
		String encryptValue = (String) httpSession.getAttribute(ENCRYPTED_VALUE);
		httpSession.removeAttribute(ENCRYPTED_VALUE);
		
		String errorDialogDisplayTime = ((CVSession)context.session()).getConfigParameter(ERRORDIALOG_DISPLAYTIME);
		
		StringBuilder script = new StringBuilder();
		script.append("<script type=\"text/javascript\">\n");
		script.append("var errorValue = [];\n");
		script.append("var errorDialogDisplayTime = \"" 
									+ escapeForScript(errorDialogDisplayTime) + "\";\n");
	
		if(null != error && error.trim().length() > 0) {
			String[] valueArray = error.split("\u0002");
			String[] valuePair = null;
			
			for(String x : valueArray) {
				valuePair = x.split("\u0001");
				script.append("errorValue.push(\"" + escapeForScript(valuePair[0]) + "\");\n");
			}
		}
		
		script.append("var encryptValueString = \"" + escapeForScript(encryptValue) + "\";\n");
		script.append("</script>");
	          
		return script.toString();
    }

	// Escapes a value for use inside a double-quoted JavaScript string in an inline script block.
	private static String escapeForScript(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escaped.append("\\\\");
				break;
			case '"':
				escaped.append("\\\"");
				break;
			case '\'':
				escaped.append("\\'");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			case '<':
				escaped.append("\\u003c");
				break;
			case '>':
				escaped.append("\\u003e");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public boolean isSecurityError() {
		esapiError = false;
		WOContext context = super.context();
		WOServletContext woServletContext = new WOServletContext(context.request());
		HttpServletRequest request = woServletContext.httpServletRequest();
		HttpSession httpSession = request.getSession();
		
		String error = (String) httpSession.getAttribute(ERROR);
		
		if(error != null && error.length() > 0) {
			esapiError = true;
			return true; 
		}
		
		return false;
	}
	
	public String getRichTextTokenInputFieldName(){
		return "richTextTokenText";
	}
	
	public String getRichTextTokenInputFieldId(){
		return "wysiwygfieldid";
	}
	
	public String getWYSIWYGFieldId() {
		return "#cke_wysiwygfieldid";
	}
	
}
