/*
 * Renders a CVProgressThread's current state for the progress frame. scriptToUse returns the
 * thread's script content and getXml its XML content. With no thread, getXml returns the bare XML
 * declaration.
 */
package com.renrevia.admin.application;

import com.renrevia.services.components.BasePage;
import com.webobjects.appserver.WOContext;

public class ProgressIFrame extends BasePage {
	private String xml = "<?xml version=\"1.0\" ?>";
	private CVProgressThread thread = null;
	
	public ProgressIFrame(WOContext aContext) {
		super(aContext);
	}

	public boolean isAjax(){
		boolean ret = false;
		// A request counts as Ajax only because it carries a "rand" header; the header's value is
		// not checked.
		ret = context().request().headerForKey("rand") != null;
		return ret;
		
	}

	public String scriptToUse(){	
		return this.thread.scriptContent();
	}
	
	
	public void useThread(CVProgressThread thread){
		this.thread = thread;
	}

	public String getXml() {
		if (null != this.thread)
			this.xml = this.thread.xmlContent();
		return xml;
	}

	public void setXml(String xml) {}
	
}
