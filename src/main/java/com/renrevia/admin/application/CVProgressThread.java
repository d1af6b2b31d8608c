package com.renrevia.admin.application;

import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.util.xml.XMLUtil;
import com.webobjects.appserver.WOComponent;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Base class for background jobs that report progress. Subclasses do the work in performAction,
 * and the public status fields are read back through xmlContent and scriptContent.
 */
public abstract class CVProgressThread implements Runnable, IProgressStatus
{
	
    public volatile String majorStatus = null;
	public volatile String minorStatus = null;
	public volatile String totalProgress = null;
	public volatile boolean done = false;
	public volatile String currentProgress = null;
	public volatile boolean reset = false;
	public volatile String count = null;
	public String id = null;
	private WOComponent progressComponent = null;
	private WOComponent nextPageComponent = null;
	private WOComponent errorPage = null;
	
	private String threadName = "cvprogressthread";
	private long starttime = 0L;
	private NSMutableDictionary summary = new NSMutableDictionary();
	private HashMap guidReplacementMap = new HashMap();
	
	public String filePath = null;
		

	/**
	 * The id comes from a UID with '.', ':' and '-' each replaced by '0', so it contains none of
	 * those characters.
	 */
	public CVProgressThread(String threadName)
	{
            this.threadName = threadName;

			// generate a unique id for this thread
			id = new UID().toString()
				.replace('.', '0')
				.replace(':', '0')
				.replace('-', '0');
			
	}

	@Override
	public void run()
	{
		// The start time is set only here. Before run is called it is 0, so xmlContent would
		// measure elapsed time from the epoch.
		starttime = System.currentTimeMillis();
		try
		{
			// Any Throwable, including Errors, is printed and swallowed. The progress page is then
			// sent to the error page, when one is set, and done is set, so pollers see the failure
			// instead of waiting for ever.
			performAction();
		}
		catch (Throwable exception)
		{
			exception.printStackTrace();
			if (errorPage != null && progressComponent instanceof ProgressComponent)
				((ProgressComponent) progressComponent).setReturnComponent(errorPage);
			done = true;
		}
	}

	public String getName()
	{
            return threadName;
	}  

	/**
	 * Emits a JavaScript string literal; null becomes "". The value is escaped and wrapped in quotes.
	 */
	private String formatVal(String val)
	{
		return ((val==null) ? "\"\"" : ("\"" + val.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\""));
	}

	/**
	 * Numeric progress values are emitted as raw JavaScript, and null becomes -1.
	 */
	private String formatInt(String val)
	{
		return ((val==null) ? "-1" : val);
	}

	private String formatBoolean(boolean val)
	{
		return ((val) ? "true" : "false");
	}

	/**
	 * Null becomes the empty string before XML escaping.
	 */
	private String formatNull(String str) {
		String ret=str;
		if (str==null) ret="";
		ret=XMLUtil.escapeXML(ret);
		return ret;
	}
	
	/**
	 * Only the two status strings are escaped. count, totalProgress and currentProgress go in raw,
	 * and a null one prints as "null". The time is the elapsed time since run, formatted as
	 * HH:mm:ss by a formatter in GMT, so it wraps every 24 hours.
	 */
	public String xmlContent()
	{
		long now=System.currentTimeMillis();
		
    	now=now-starttime;
    	    	
    	
		NSTimestamp nst=new NSTimestamp(now,TimeZone.getTimeZone("GMT"));
		SimpleDateFormat sdf=new java.text.SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	
				
		String ret = "<PROGRESS>";
		ret = ret + "<MAJORSTATUS> "+ formatNull(majorStatus)+"</MAJORSTATUS>\n";
		ret = ret + "<MINORSTATUS> "+formatNull(minorStatus)+"</MINORSTATUS>\n";
		ret = ret + "<COUNT> "+ count+"</COUNT>\n";
		ret = ret + "<TOTALPROGRESS> "+ totalProgress+"</TOTALPROGRESS>\n";
		ret = ret + "<CURRENTPROGRESS> "+ currentProgress +"</CURRENTPROGRESS>\n";
		ret = ret + "<DONE> "+ done+"</DONE>\n";
		ret = ret + "<RESET> "+reset+"</RESET\n>";
		ret = ret + "<TIME> "+sdf.format(nst) +"</TIME>";
		ret = ret + "</PROGRESS>";
		
		return ret;			
	}
	
	
	
	/**
	 * Emits JavaScript variable declarations for the polling page. Calling this clears reset, so
	 * only the first call after reset is set reports true.
	 */
	public String scriptContent()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("var cvMajorStatus=").append(formatVal(majorStatus)).append(";\n");
		sb.append("var cvMinorStatus=").append(formatVal(minorStatus)).append(";\n");
		sb.append("var cvCount=").append(formatInt(count)).append(";\n");
		sb.append("var cvTotalProgress=").append(formatInt(totalProgress)).append(";\n");
		sb.append("var cvCurrentProgress=").append(formatInt(currentProgress)).append(";\n");
		sb.append("var cvDone=").append(formatBoolean(done)).append(";\n");
		sb.append("var cvReset=").append(formatBoolean(reset)).append(";\n");
		reset = false; // reset should be sent only once.
		return sb.toString();			
	}
	
	

	/**
	 * The actual work of the thread goes here . 
	 * 
	 **/
	 public abstract void performAction();
	
	
	/**
	 * A later call with the same key replaces the earlier value.
	 */
	public void addToSummary(Object key, Object val) {
		summary.setObjectForKey(val, key);
	}

	/**
	 * Returns the filePath.
	 * @return String
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Returns the count.
	 * @return String
	 */
	public String getCount() {
		return count;
	}

	/**
	 * Returns the done.
	 * @return boolean
	 */
	public boolean getDone() {
		return done;
	}

	/**
	 * Returns the id.
	 * @return String
	 */
	public String getid() {
		return id;
	}

	/**
	 * Returns the majorStatus.
	 * @return String
	 */
	public String getMajorStatus() {
		return majorStatus;
	}

	/**
	 * Returns the minorStatus.
	 * @return String
	 */
	public String getMinorStatus() {
		return minorStatus;
	}

	/**
	 * Sets the count.
	 * @param count The count to set
	 */
	public void setCount(String count) {
		this.count = count;
	}

	/**
	 * Sets the done.
	 * @param done The done to set
	 */
	public void setDone(boolean done) {
		this.done = done;
	}

	/**
	 * Sets the majorStatus.
	 * @param majorStatus The majorStatus to set
	 */
	@Override
	public void setMajorStatus(String majorStatus) {
		this.majorStatus = majorStatus;
	}

	/**
	 * Sets the minorStatus.
	 * @param minorStatus The minorStatus to set
	 */
	@Override
	public void setMinorStatus(String minorStatus) {
		this.minorStatus = minorStatus;
	}

	/**
	 * @return Returns the currentProgress.
	 */
	public String getCurrentProgress() {
		return currentProgress;
	}
	/**
	 * @param currentProgress The currentProgress to set.
	 */
	@Override
	public void setCurrentProgress(String currentProgress) {
		this.currentProgress = currentProgress;
	}
	/**
	 * @return Returns the totalProgress.
	 */
	public String getTotalProgress() {
		return totalProgress;
	}
	/**
	 * @param totalProgress The totalProgress to set.
	 */
	@Override
	public void setTotalProgress(String totalProgress) {
		this.totalProgress = totalProgress;
	}

	/**
	 * @return Returns the progressComponent.
	 */
	public WOComponent getProgressComponent() {
		return progressComponent;
	}
	/**
	 * @param progressComponent The progressComponent to set.
	 */
	public void setProgressComponent(WOComponent progressComponent) {
		this.progressComponent = progressComponent;
	}
	/**
	 * @return Returns the nextPageComponent.
	 */
	public WOComponent getNextPageComponent() {
		return nextPageComponent;
	}
	/**
	 * @param nextPageComponent The nextPageComponent to set.
	 */
	public void setNextPageComponent(WOComponent nextPageComponent) {
		this.nextPageComponent = nextPageComponent;
	}
	/**
	 * @return Returns the errorPage.
	 */
	public WOComponent getErrorPage() {
		return errorPage;
	}
	/**
	 * @param errorPage The errorPage to set.
	 */
	public void setErrorPage(WOComponent errorPage) {
		this.errorPage = errorPage;
	}
	/**
	 * @return Returns the guidReplacementMap.
	 */
	public HashMap getGuidReplacementMap() {
		return guidReplacementMap;
	}
	/**
	 * @param guidReplacementMap The guidReplacementMap to set.
	 */
	public void setGuidReplacementMap(HashMap guidReplacementMap) {
		this.guidReplacementMap = guidReplacementMap;
	}

	/**
	 * Returns the live summary dictionary itself, so later addToSummary calls show through it.
	 */
	@Override
	public NSDictionary getSumaryDict(){
		return summary;
	}
	
}
