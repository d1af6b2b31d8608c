/*
 * Runs one Lucene indexing job on a progress thread and turns the job's XML status into progress
 * the user can see. A caller sets the index type, the matching site, channel or survey, and the
 * locale, then performAction starts the job under a status key made at construction. performAction
 * then calls generateStatus every two seconds. Each call fetches the status XML for that key, sets
 * isDone from it, and copies the major status, minor status and progress values into the
 * superclass until the job reports done.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.CVProgressThread;
import com.renrevia.foundation.exceptions.CVXMLException;
import com.renrevia.foundation.utilities.DatabaseContextDelegate;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.search.LuceneIndexerConsumer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Custom thread to run Lucene indexer jobs and display the status to the user
 *
 */
public class LuceneIndexerThread extends CVProgressThread {
    public static Logger logger = Logger.getLogger(LuceneIndexerThread.class);
    /**
     * Values for setIndexType. performAction's switch picks the LuceneIndexerConsumer call by
     * them, and a value outside 0 to 4 starts no job.
     */
    public static final int	INDEX_REPOSITORY		= 0;
    public static final int INDEX_CHANNEL			= 1;
    public static final int INDEX_CHANNEL_STAGING	= 2;
    public static final int INDEX_CHANNEL_LIVE		= 3;
    public static final int INDEX_DATA_FORM         = 4;

    private Site site = null;
    private int selectedIndexType = INDEX_REPOSITORY; 
    private ContentChannel channel = null;
    private Survey survey = null;
    private Locale locale = null;
    /**
     * The job is started under this key and its status is later fetched by it, so both calls see
     * the same job.
     */
    private String statusKey = null;

    /**
     * public no-arg constructor; creates a new status key for the indexer job
     */
    public LuceneIndexerThread() {
        super("INDEXER_THREAD");
        
        // Progress shows 0 of 100 until the first status poll replaces both values.
        super.setCurrentProgress("0");
        super.setTotalProgress("100");
        try {
            // If no key can be made, the hash code string is used so the job still gets a key.
            statusKey = DatabaseContextDelegate.newPrimaryKey();
        } catch (Throwable e) {
            logger.error(e, e);
            statusKey = String.valueOf(hashCode());
        }
    }

    public void setParameters(Site site) {
        this.site = site;
    }
    
    public void setParameters(ContentChannel channel) {
        this.channel = channel;
    }
    
    public void setParameters(Survey survey) {
      this.survey = survey;
    }
    
    /**
     * The index type decides which parameter is read: the site for INDEX_REPOSITORY, the channel
     * for the three channel types, and the survey for INDEX_DATA_FORM.
     */
    public void setIndexType(int val) {
      selectedIndexType = val;
    }
    
    public void setLocale(Locale locale) {
      this.locale = locale;
    }
    
    
    // Starts the selected indexer job, then polls its status until it is done.
    @Override
    public void performAction() {
        try {
          switch(selectedIndexType) {
              case INDEX_REPOSITORY        : LuceneIndexerConsumer.createIndexForRepository(site, statusKey); break;
              // The three channel types differ only in the two flags: INDEX_CHANNEL passes true
              // for both, INDEX_CHANNEL_STAGING only the first, and INDEX_CHANNEL_LIVE only the
              // second.
              case INDEX_CHANNEL           : LuceneIndexerConsumer.createIndexForChannel(channel, statusKey, true, true); break;
              case INDEX_CHANNEL_STAGING   : LuceneIndexerConsumer.createIndexForChannel(channel, statusKey, true, false); break;
              case INDEX_CHANNEL_LIVE      : LuceneIndexerConsumer.createIndexForChannel(channel, statusKey, false, true); break;
              case INDEX_DATA_FORM         : LuceneIndexerConsumer.createIndexForDataForm(survey, statusKey); break;
          }

          // The loop ends only when generateStatus sets isDone. A poll whose XML fails to parse
          // leaves isDone as it was, so polling goes on.
          while(!isDone()) {
              if(logger.isDebugEnabled()) logger.debug("STILL IN LOOP");
              generateStatus();
              Thread.sleep(2000);
          }
        }
        catch(Throwable e) {
            logger.error(e, e);
        }
        finally {
            // Set in finally so the inherited done flag is raised whether the job finishes or
            // throws.
            done = true;
        }
    }

    public boolean isDone = false;
    public void generateStatus() {
        String xml = null;
        if(logger.isDebugEnabled()) {
            logger.debug("GENERATE STATUS CALLED with key " + statusKey);
        }
        xml = LuceneIndexerConsumer.getIndexerStatus(statusKey);
        
        // Empty or missing status XML is taken as a finished job.
        if(xml != null && xml.trim().length() > 0) {
            if(logger.isDebugEnabled()) logger.debug("XML is not null = " + xml);
            try {
                Document doc = DOMHelper.stringToDocument(xml, false);
                String done = DOMHelper.textForElement("//indexerStatus/done", doc);
                if(done != null) {
                    isDone = Boolean.valueOf(done).booleanValue();
                }
                else {
                    // A status document with no done element also counts as finished.
                    isDone = true;
                }
                
                super.setMajorStatus(getResource(DOMHelper.textForElement("//indexerStatus/majorStatus", doc)));
                buildMinorStatus(doc);
                super.setCurrentProgress(DOMHelper.textForElement("//indexerStatus/currentProgress", doc));
                super.setTotalProgress(DOMHelper.textForElement("//indexerStatus/totalProgress", doc));
            }
            catch(Throwable e) {
                logger.error(e, e);
            }
        }
        else {
            isDone = true; 
        }        
        if(logger.isDebugEnabled()) logger.debug("IS DONE =  " + isDone);
    }
    
    private void buildMinorStatus(Document doc) {
        try {
            String totalCount = DOMHelper.textForElement("//indexerStatus/totalCount", doc);
            String currentCount = DOMHelper.textForElement("//indexerStatus/currentCount", doc);
            String minorStatus = DOMHelper.textForElement("//indexerStatus/minorStatus", doc);
            
            // A blank minor status leaves the previous minor status in place.
            if(minorStatus != null && minorStatus.trim().length() > 0) {
                // A totalCount of -1 or none means no count is known, and the raw minorStatus is
                // shown without localizing. Otherwise, with currentCount 5 and totalCount 20, the
                // text is the localized minorStatus, then 5, then the localized SITEWIDE_OF text,
                // then 20.
                if(totalCount != null && !totalCount.equals("-1")) {
                    super.setMinorStatus(getResource(minorStatus) + currentCount + " " + getResource("SITEWIDE_OF") + " " + totalCount);
                }
                else {
                    super.setMinorStatus(minorStatus);
                }
            }
        }
        catch(CVXMLException e) {
            logger.error(e, e);
        }
    }

    public boolean isDone() {
        return isDone;
    }
    
    public String getResource(String resourceSelector) {        
        String resourceValue = "";
        // A null selector yields an empty string without a resource lookup.
        if(resourceSelector != null) {
            resourceValue = CVLocalizedResourceManager.resourceForKeyAndLocale(resourceSelector, locale);
        }
        
        return resourceValue;
    }
}
