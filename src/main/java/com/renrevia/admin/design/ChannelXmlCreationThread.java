/*
 * A background progress job that regenerates the content XML files of one content channel in one
 * locale and uploads them to the staging and live file servers. The caller passes the channel and
 * locale record IDs to the constructor, then calls setServerConnectionInfo and setSuccessPage
 * before performAction runs. performAction looks the records up in its own locked editing context
 * and hands the work to ChannelXmlGenerator. It then puts either a Message done page or the error
 * page on the progress component. In all cases it marks the job done, unlocks the context and
 * disconnects both file managers.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.admin.application.ProgressComponent;
import com.renrevia.foundation.interfaces.IFileManager;
import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Locale;
import com.renrevia.services.application.FileManagerFactory;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class ChannelXmlCreationThread extends CVProgressThread {
	
	public static Logger logger = Logger.getLogger(ChannelXmlCreationThread.class);
	private NSArray contentChannelList = null;
	private boolean singleChannel = false;
	private CVServerConnectionInfo stagingConnectionInfo = null;
	private CVServerConnectionInfo liveConnectionInfo = null;
	private IFileManager fileManager = null;
	private IFileManager liveFileManager = null;
	private WOComponent successPage = null;
	private ChannelXmlGenerator generator = null;
	private String contentChannelID;
	private String localeID;
	
	/**
	 * The IDs are turned into objects inside performAction, in the job's own editing context
	 * rather than the caller's.
	 */
	public ChannelXmlCreationThread(String channel,String locale) {
		super("ChannelXmlCreation");
		contentChannelID = channel;
		localeID = locale;
		singleChannel = true;
	}
	
	
	
	public void setServerConnectionInfo(CVServerConnectionInfo stagingConnectionInfo, CVServerConnectionInfo liveConnectionInfo) {
		this.stagingConnectionInfo = stagingConnectionInfo;
		this.liveConnectionInfo = liveConnectionInfo;
	}
	
	
	public void setSuccessPage(WOComponent success) {
		successPage=success;
	}

	public void performAction()  {
		// The total of 100 matches the percentages the generator reports while it processes
		// records.
		super.setTotalProgress("100");
		super.setCurrentProgress("0");

		//Create new editing context for the job
		EOEditingContext ec = EOFactory.actionEditingContext();
		// The lock is held for the whole job and released in the finally block, so an exception
		// cannot leave the context locked.
		EOFactory.lock(ec);
		try {
			ContentChannel channel=(ContentChannel)AbstractEO.objectForID(ec,"ContentChannel",contentChannelID);
			Locale locale=(Locale)AbstractEO.objectForID(ec,"Locale",localeID);
			this.generator = new ChannelXmlGenerator(this, locale);
			this.generator.setSuccessPage(successPage);

			// One manager is opened per server; they stay connected across every channel processed
			// and are closed only in the finally block.
			fileManager = FileManagerFactory.getInstance(this.stagingConnectionInfo,null);
			liveFileManager = FileManagerFactory.getInstance(this.liveConnectionInfo, null);			

			generator.setManagers(fileManager, liveFileManager);
			
			if (this.singleChannel) {
				// The major status shows the channel's name in the job's locale, while the
				// generator updates the minor status per record.
				super.setMajorStatus(generator.getLocalizedResource("CHANNELXMLCREATIONTHREAD_GENERATION_FOR_CHANNEL") + " " + channel.name(locale));
				generator.generateXmlFilesForChannel(channel);
			} else if(contentChannelList != null && contentChannelList.count() > 0) {
				for(int i=0; i < contentChannelList.count(); i++) {
					ContentChannel aChannel = (ContentChannel) contentChannelList.objectAtIndex(i);
					super.setMajorStatus(generator.getLocalizedResource("CHANNELXMLCREATIONTHREAD_GENERATION_FOR_CHANNEL") + " " + aChannel.name(locale) + " (" + String.valueOf(i+1) + " " + generator.getLocalizedResource("SITEWIDE_OF") + String.valueOf(contentChannelList.count()) + ")");
					generator.generateXmlFilesForChannel(aChannel);
				}
			}
						
			StringBuffer sb = new StringBuffer();
			sb.append( generator.getLocalizedResource("CHANNELXMLCREATIONTHREAD_MESSAGE_PART_1") );

			// The done page is built only after every channel has finished; a failure before this
			// point, including a failed cast, goes to the error page instead.
			Message donePage = (Message)super.getNextPageComponent();
			donePage.useTitle(generator.getLocalizedResource("CHANNELXMLCREATIONTHREAD_DONEPAGE_TITLE"));
			donePage.useMessage(sb.toString());
			donePage.useHyperlinkData(generator.getLocalizedResource("CHANNELXMLCREATIONTHREAD_RETURN_LINK"), this.successPage);
			((ProgressComponent)super.getProgressComponent()).setReturnComponent(donePage);
			
			
		} catch(Exception e) {
			logger.error("ERROR ",e);
			((ProgressComponent)super.getProgressComponent()).setReturnComponent(super.getErrorPage());
		} finally {
			// Each disconnect has its own try, so a failure closing the staging manager still lets
			// the live manager be closed.
			super.setDone(true);
			EOFactory.unlock(ec);

			try {
				if(fileManager != null) { 
					fileManager.disconnect();
				}
			} catch(Exception e) {
				logger.error(e,e);
			}
			try {
				if(liveFileManager != null) {
					liveFileManager.disconnect();
				}
			} catch(Exception e) {
				logger.error(e,e);
			}
		}
	}
}
