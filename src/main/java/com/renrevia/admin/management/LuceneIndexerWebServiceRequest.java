/*
 * Starts a Lucene indexing job from site, channel or survey ID strings, as a Runnable for its own
 * thread. run first looks up each non-empty ID as a Site, ContentChannel or Survey in an action
 * editing context held under lock. It then passes the ID strings themselves to the
 * LuceneIndexerConsumer call that the index type selects. The job's status key is made at
 * construction and kept private, and run returns once the job is started, without polling its
 * status.
 */
package com.renrevia.admin.management;

import com.renrevia.foundation.utilities.DatabaseContextDelegate;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.EOFactory;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class LuceneIndexerWebServiceRequest implements Runnable {
    public static Logger logger = Logger.getLogger(IndexerStatus.class);
    public static final int	INDEX_REPOSITORY		= 0;
    public static final int INDEX_CHANNEL			= 1;
    public static final int INDEX_CHANNEL_STAGING	= 2;
    public static final int INDEX_CHANNEL_LIVE		= 3;
    public static final int INDEX_DATA_FORM 		= 4;


    private String siteID = null;
    private String channelID = null;
    private String surveyID = null;
    
    private String 	statusKey = null;
    private int 	selectedIndexType = INDEX_REPOSITORY; 
    
    /**
     * public no-arg constructor; creates a new status key for the indexer job
     */
    public LuceneIndexerWebServiceRequest() {
        super();
        try {
            // If no key can be made, the hash code string becomes the key.
            statusKey = DatabaseContextDelegate.newPrimaryKey();
        } catch (Throwable e) {
            logger.error(e, e);
            statusKey = String.valueOf(hashCode());
        }
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }
    
    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }
    
    public void setSurveyID(String surveyID) {
        this.surveyID = surveyID;
    }
    
    public void setIndexType(int val) {
        selectedIndexType = val;
    }
 
    @Override
    public void run() {
        try {
            EOEditingContext ec = EOFactory.actionEditingContext();
            // The lock is released in the finally below, so a failed lookup doesn't leave the
            // editing context locked.
            EOFactory.lock(ec);
            try {
	            if(siteID != null && siteID.length() > 0) {
	                Site site = (Site)AbstractEO.objectForID(ec, Site.eoEntityName(), siteID);
	            }
	
	            if(channelID != null && channelID.length() > 0) {
	                ContentChannel channel = (ContentChannel)AbstractEO.objectForID(ec, ContentChannel.eoEntityName(), channelID);
	            }
	
	            if(surveyID != null && surveyID.length() > 0) {
	                Survey survey = (Survey)AbstractEO.objectForID(ec, Survey.eoEntityName(), surveyID);
	            }
            }
            finally {
                EOFactory.unlock(ec);
            }
            
            // The ID used depends on the type: siteID for INDEX_REPOSITORY, channelID for the
            // three channel types, and surveyID for INDEX_DATA_FORM. An unknown type starts
            // nothing.
            switch(selectedIndexType) {
                case INDEX_REPOSITORY        : LuceneIndexerConsumer.createIndexForRepository(siteID, statusKey); break;
                case INDEX_CHANNEL           : LuceneIndexerConsumer.createIndexForChannel(channelID, statusKey, true, true); break;
                case INDEX_CHANNEL_STAGING   : LuceneIndexerConsumer.createIndexForChannel(channelID, statusKey, true, false); break;
                case INDEX_CHANNEL_LIVE      : LuceneIndexerConsumer.createIndexForChannel(channelID, statusKey, false, true); break;
                case INDEX_DATA_FORM         : LuceneIndexerConsumer.createIndexForDataForm(surveyID, statusKey); break;
            }
        
        }
        catch(Throwable e) {
            // Any failure, whether in the lookup or in starting the job, is logged and not
            // rethrown, so the thread ends quietly.
            logger.error(e, e);
        }
    }
}
