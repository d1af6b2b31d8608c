/*
 * Runs one import of delimited text rows into survey results for a single data form, as a
 * Runnable. The constructor resolves the form, sites, newsletters, locale and user by id and
 * builds lookup maps from the form's questions and answers; it rejects forms whose questions or
 * answers lack a reference key. run then calls performParse, which optionally queues deletion of
 * existing results, parses the file, checks its column keys and turns each row into a result with
 * details. It then saves, logs ratings, reindexes the form, writes an import log and mails that
 * log to the user. Both phases share one editing context, locked around each phase, and the logs
 * buffer collects errors for the final report.
 */
package com.renrevia.admin.data;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.EOFactory;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.NewsLetter;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.SurveyResults;
import com.renrevia.model.SurveyResultsDetails;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.ImportLogBean;
import com.renrevia.model.utilities.ImportLogger;
import com.renrevia.model.utilities.logs.audit.SurveyResultActivityLog;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * DataFormImportThread class. This thread runs the import process of: Reading, validating and inserting content records into the db    
 *
 */
public class DataFormImportThread implements Runnable 
{
  // Logger
  public static Logger logger = Logger.getLogger(DataFormImportThread.class);

  // IVARS
  private Survey survey = null;
  /**
   * Column separator and text qualifier are passed straight to ParseImportedData in performParse.
   */
  private char delimiter;
  private char textQualifier;
  private File importFile;
  /**
   * Counts the results inserted in performParse; createLogEntry reports it as saved rows and
   * subtracts it from the parsed count to get failed rows.
   */
  private int dataBaseRecords =0;
  private NSArray<Site> selectedSites = null;
  private NSArray<NewsLetter> selectedNewsLetters = null;
  private Locale locale = null;
  private NSMutableArray requieredAttributes = new NSMutableArray();
  /**
   * Error text gathered by validation, row building and deletion. createLogEntry appends it as the
   * saving-errors section, and createResultRecord inserts a header in front of a failed row's
   * messages.
   */
  private StringBuffer logs = new StringBuffer();
  private Integer one = new Integer (1);
  private boolean deleteExisiting = false;
  /**
   * Made in the constructor and kept for the whole life of the import. Every object fetched or
   * inserted belongs to it, and the constructor and run each lock it while working.
   */
  private EOEditingContext editingContext = null;   
  /**
   * True for newsletter and channel-alert forms; only then are the selected newsletters linked to
   * each new result.
   */
  private boolean hasNewsLetter = false;
  /**
   * Maps a question reference key to its question; column keys are looked up here after any
   * "/answer" suffix is cut off.
   */
  private NSMutableDictionary questionDict = new NSMutableDictionary();
  /**
   * Maps a question to a map from each answer's integer number value, as a string, to that answer;
   * number value 3 is stored under key "3". It is filled only for questions that are neither text
   * based nor long text.
   */
  private NSMutableDictionary questionAnswerDict = new NSMutableDictionary();
  /**
   * Answers by question reference key, or by "questionKey/answerKey" for multi-select and
   * check-box questions, so that each checkable option can have its own column.
   */
  private NSMutableDictionary answerDict = new NSMutableDictionary();
  /**
   * Required questions of the form. They are checked against the file's columns and against each
   * row only when performValidation is set.
   */
  private NSMutableArray requiredQuestions = new NSMutableArray();
  /**
   * Questions seen among the file's column keys; validateSurvey fills it and nothing clears it.
   */
  private NSMutableArray questionsInFile = new NSMutableArray();
  
  private String ipAddress = null;
  private String emailAddress = null;
  private UserInformation user = null;
  /**
   * When true, a missing required column fails the whole file, and rows lacking a required
   * question are dropped.
   */
  private boolean performValidation =false;

  /**
   * Mail settings passed unchanged to CVMail by sendMailToUser.
   */
  String smtpServer;  
  boolean useAuthentication;
  String smtpUserName; 
  String smtpPass;
  String configAdminEmail;
  String emailSubject;

  /**
   * Constructs a new ImportThread object.  
   * @param surveyValue the surey ID
   * @param importFile the file to parse and import
   * @param delimiter delimiter The char used in the file to separate the data into colums
   * @param textQualifier textQualifier the character used iaround a especial data like (") commas or "
   * @param deleteExisiting true if the existing content records wanted to be deleted, not appended, when importig
   * @param selectedSites a list of strings containing the guid of the sites to asign to the new content records
   * @param selectedNewsLetters a list of of strings.  each string is a NewsLetterGuid
   * @throws CVDatabaseException
   * @throws IllegalArgumentException
   */   
  public DataFormImportThread(String surveyValue, 
                              File importFile, 
                              char delimiter, 
                              char textQualifier,     
                              boolean deleteExisiting,
                              NSArray<String> selectedSites,
                              NSArray<String> selectedNewsLetters,
                              String ipAddress,
                              String emailAddress,
                              String userVal,
                              boolean performValidation,
                              String smtpServer,
                              boolean useAuthentication,
                              String smtpUserName,
                              String smtpPass,
                              String configAdminEmail,
                              String emailSubject,
                              String activeLocale)
    throws CVDatabaseException, IllegalArgumentException
  {
    
    // create an editing context used for the whole life of this thread
    editingContext = EOFactory.actionEditingContext();
    // The lookups below go through the shared context, so it is locked here and released in the
    // finally block even when a lookup or check throws.
    EOFactory.lock(editingContext);
    try
    {
      try
      {
        // Null site or newsletter lists leave the fields null, which createResultRecord treats as
        // nothing to link.
        if( selectedSites != null ){
          NSMutableArray<Site> sites = new NSMutableArray<Site>();
          for(String siteID: selectedSites){
            sites.addObject( (Site) Site.objectForID( editingContext, "Site", siteID ) );
          }
          this.selectedSites = sites;
        }
        
        if( selectedNewsLetters != null ){
          NSMutableArray<NewsLetter> nletts = new NSMutableArray<NewsLetter>();
          for(String newsLetterID: selectedNewsLetters){
            nletts.addObject( (NewsLetter) NewsLetter.objectForID( editingContext, "NewsLetter", newsLetterID ) );
          }
          this.selectedNewsLetters = nletts;
        }
        
        // Locale, user and form are fetched by id. Only a missing form is rejected; a null user
        // just leaves results without a user.
        this.locale = (Locale) Locale.objectForID( editingContext, "Locale", activeLocale );
        this.user = (UserInformation) UserInformation.objectForID(editingContext, "UserInformation", userVal);
        this.survey = (Survey) Survey.objectForID( editingContext, "Survey", surveyValue );
        
      }catch (CVDatabaseException cvdbe){
        logger.error(cvdbe, cvdbe);
        throw cvdbe;
      }

      if( survey == null ) throw new IllegalArgumentException("Invalid Survey guid");

      this.hasNewsLetter = survey.isNewsLetterForm() || survey.isChannelAlertForm();

      // Collects one message per question or answer without a reference key, so that all of them
      // are reported together.
      StringBuilder errors = new StringBuilder();

       //make a dict for answers and questions
       if(survey.surveyQuestionList() != null)
         for (SurveyQuestion question : survey.surveyQuestionList()) {
          //check if required
          if(question.isRequired()) {
            requiredQuestions.addObject(question);
          }
          
          // check if you have refKey. If so, then add to dict and map its answers, otherwise error
          if( question.referenceKey() != null ) {
            // Only questions with a reference key can be matched to columns; the others are
            // reported as errors.
            questionDict.setObjectForKey( question, question.referenceKey() );
          
            //build answer map
            NSMutableDictionary answerMap = new NSMutableDictionary();
          
            // Each answer feeds the numeric map for choice questions, and answerDict when it has
            // its own reference key.
            for (SurveyAnswer answer:question.answers()) {

                // Add numberValue to answer map if it's not a TextBased or TextAreaLong question
                if ( !(question.isTextBased() || question.isTextAreaLong())) 
                  answerMap.setObjectForKey(answer,String.valueOf(answer.numberValue().intValue()));

               if( answer.referenceKey() != null ){
                 // Multi select and check box answers are keyed by question and answer refKey, others by question refKey
                 if( question.isMultiSelectList() || question.isCheckBox() )
                   answerDict.setObjectForKey(answer, question.referenceKey() + "/" + answer.referenceKey());
                 else
                   answerDict.setObjectForKey(answer, question.referenceKey() );
                
               }
              
               else 
                 errors.append("SurveyAnswer('" + answer.guid() + "') missing referencekey, ");
              }

            //add Answer map to question dict
            questionAnswerDict.setObjectForKey(answerMap,question);
            if (logger.isDebugEnabled()) logger.debug("SurveyAnswer map created: "+answerMap);
          }
          else
             errors.append("SurveyQuestion('" + question.guid() + "') missing referencekey, ");

       }

      // Each message ends with ", ", so dropping the final character removes the trailing space.
      // All messages are then thrown as one IllegalArgumentException, and no instance is built for
      // such a form.
      if( errors.length() > 0 ) {
        errors.setLength(errors.length()-1);
        throw new IllegalArgumentException(errors.toString());
      }
 
      // Plain settings are stored only after every check above has passed.
      this.smtpServer = smtpServer;
      this.smtpPass = smtpPass;
      this.smtpUserName = smtpUserName;
      this.useAuthentication = useAuthentication;
      this.configAdminEmail = configAdminEmail;          
      this.emailSubject = emailSubject;     

      this.ipAddress = ipAddress;
      this.emailAddress = emailAddress;
      this.performValidation = performValidation;
      this.delimiter = delimiter;
      this.textQualifier     = textQualifier;
      this.importFile        = importFile;
      this.deleteExisiting   = deleteExisiting;      
    }
    finally
    {
      EOFactory.unlock(editingContext);
    }
  }

  /**
   * Runs the import and logs any error thrown by it. Afterwards the editing context is unlocked and the
   * temp directory of the import file is deleted.
   */
  public void run(){
    // The context stays locked for the whole import. Any Throwable from performParse is only
    // logged here.
    EOFactory.lock(editingContext);
    try{
      performParse();
    }catch (Throwable exception) {
      logger.error("DataFormImportThread.run() Unable to perform import", exception);
    }finally{
      EOFactory.unlock(editingContext);
      // The whole parent directory of the import file is deleted, not just the file, whether or
      // not the import succeeded.
      File tempDir = importFile.getParentFile();
      try {
        FileUtils.deleteDirectory(tempDir);
      }catch (IOException ioe) {
        logger.error("Unable to delete temp dir: "+tempDir+": "+ioe, ioe);
      }
    }
  }
 
  /** This method finds the answer of the question for the given value in the answer map
   *  @param question the question whose answers are searched
   *  @param value the number value of the answer
   *  @return the matching answer or null
   */
  private SurveyAnswer answerForQuestionAndValue(SurveyQuestion question, String value) {
    SurveyAnswer result = null;
    
    if(question != null && value != null) {
      if (logger.isDebugEnabled()) logger.debug("Getting answer for question: "+question.referenceKey()+" and value: "+value);
      // Looks up the raw cell text in the question's numeric map. "3" finds the answer with number
      // value 3, but "03" finds nothing even though it parses to 3. The result is null for a null
      // question or value, or for a question without a map.
      NSMutableDictionary d = (NSMutableDictionary)questionAnswerDict.objectForKey(question);
      if( d != null )
        result = (SurveyAnswer)d.objectForKey(value);

    }
    else 
      if (logger.isDebugEnabled()) logger.debug("Getting answer for question: " + "IS NULL");
    
    return(result);
  }

  /**
   * Checks the file's column keys, not the row values. Each key must name a known question once
   * its "/" suffix is removed, and multi-select or check-box keys must also match a
   * "question/answer" entry. For example, key "COLOR/RED" resolves to question COLOR and then
   * needs an answer entry "COLOR/RED". Every problem is logged, and the result is false if any key
   * fails; with performValidation, each required question must also appear among the columns.
   */
  private boolean validateSurvey(ParseImportedData value){
    NSArray keys = value.getKeys();
    boolean isValid = true;

    for (int i = 0;i<keys.count();i++) {
      String key = (String)keys.objectAtIndex(i);
      SurveyQuestion attInFile = (SurveyQuestion)questionDict.objectForKey(resloveKeyForQuestion(key));

      if (attInFile == null ) {
        isValid = false;
        logs.append("\n This key is not part of the Question set for this Data Form: KEY: " + key);
      }else{
        if( attInFile.isMultiSelectList() || attInFile.isCheckBox() ){
          SurveyAnswer answer = (SurveyAnswer)answerDict.objectForKey(key);
          if( answer == null ){
            isValid = false;
            logs.append("\n This key is not part of the Answer set for this Data Form: KEY: " + key);
          }
        }
        // Recorded for the required-question check below; a question is added once for every
        // column that maps to it.
        questionsInFile.addObject(attInFile);
      }
    }
    
    // If performValidation options are checked
    if(performValidation){
      for(int i = 0;i<requiredQuestions.count();i++) {
        SurveyQuestion requieredQuestion  = (SurveyQuestion) requiredQuestions.objectAtIndex(i);
         if(!questionsInFile.containsObject(requieredQuestion)){
           isValid = false;
           logs.append(" \nMissing requiered questions on first row of the text file. The fallowing Question is requiered by the schema. Question: "+ requieredQuestion.referenceKey()) ;
         }
       }
     }
    return(isValid);
  }

  /**
   * Cuts the key at its first slash, so "COLOR/RED" gives "COLOR". A key without a slash, or one
   * starting with a slash, is returned whole because the index must be above zero.
   */
  public String resloveKeyForQuestion(String key){
    int indexOfSlash = key.indexOf('/');
    if( indexOfSlash > 0 ) key = key.substring(0,indexOfSlash );
    return(key);
  }

  /**
   * Builds one unsaved result from a row map of column key to cell text, and returns null when the
   * row fails. The result gets the locale, form, user, chosen newsletters and only the first
   * selected site. Each column makes a detail, which is tied to the result only when an answer is
   * found, so performParse later inserts only those linked details.
   */
  public SurveyResults createResultRecord(NSMutableDictionary record){
    SurveyResults result = null;
    SurveyQuestion question = null;
    SurveyAnswer answer = null;
      SurveyResultsDetails detail = null;
      NSMutableArray answeredQuestions = new NSMutableArray();
      NSArray keys = null;
      // Marks where this row's messages start in logs; on failure a header is inserted here so
      // that it precedes them.
      int errorIndex = logs.length();
      
    try {
      keys = record.allKeys();
      if (logger.isDebugEnabled())
      {
        logger.debug("\nKeys: \n" + keys);
      }

      if (keys != null) 
        {
        result = new SurveyResults();
        result.setLocale(locale);
        result.addObjectToBothSidesOfRelationshipWithKey(survey, "survey");
        if ( user != null )
        {
          result.addObjectToBothSidesOfRelationshipWithKey(user, "user");
        }

        if(hasNewsLetter && selectedNewsLetters != null) {
          for(int i = 0;i<selectedNewsLetters.count();i++)
            result.addObjectToBothSidesOfRelationshipWithKey(selectedNewsLetters.objectAtIndex(i),"newsLetters");
        }
        
        if(selectedSites != null && selectedSites.count() > 0) 
          result.addObjectToBothSidesOfRelationshipWithKey(selectedSites.objectAtIndex(0),"site");
        
          for (int i = 0; i < keys.count(); i++) 
          {
            String key = (String) keys.objectAtIndex(i);
            
           if (logger.isDebugEnabled()) logger.debug("\n*****Processing answer for key:  " + key);
              answer = null;
            
              question = (SurveyQuestion)questionDict.objectForKey(resloveKeyForQuestion(key));

           if (logger.isDebugEnabled()) logger.debug("Question found: " + question.referenceKey() );

              // Every column's question counts as answered whatever its cell holds, so the
              // required check below tests whether the column is present rather than whether it is
              // filled.
              answeredQuestions.addObject(question);
              detail = new SurveyResultsDetails();

              if (question.isTextBased()) 
              {
              if (logger.isDebugEnabled())
              {
                logger.debug("Is Text based");
                logger.debug("Text found in record: " + record.objectForKey((String) keys.objectAtIndex(i)));
              }

                // Text cells are stored as typed; an answer is linked only if answerDict has one
                // under the same column key.
                detail.setUserAnswerText((String) record.objectForKey((String) keys.objectAtIndex(i)));
                answer = (SurveyAnswer) answerDict.objectForKey(key);

                if (answer != null)
                {
                  if (logger.isDebugEnabled()) logger.debug ("Answer for text base found: " + answer.referenceKey());
                }
                else
                {
                  if (logger.isDebugEnabled()) logger.debug("Answer for text based not found");
                }
              } 
              else if (question.isTextAreaLong()) 
              {
              if (logger.isDebugEnabled())
              {
                logger.debug("Is Text Area Long based");
                logger.debug("Text found in record: " + record.objectForKey((String) keys.objectAtIndex(i)));
              }

                detail.setUserAnswerTextLong((String) record.objectForKey((String) keys.objectAtIndex(i)));
                answer = (SurveyAnswer) answerDict.objectForKey(key);

                if (answer != null)
                {
                  if (logger.isDebugEnabled()) logger.debug("Answer for text base found: " + answer.referenceKey());
                }
                else
                {
                  if (logger.isDebugEnabled()) logger.debug("Answer for text based not found");
                }
              } 
              else {
              if (logger.isDebugEnabled()) logger.debug("Is not text based");
                try 
                {
                // Numeric cells must parse as plain integers; " 3" or "3.0" throw
                // NumberFormatException. The catch below prints the trace and logs the cell, so the detail gets
                // no value or answer and the record still goes on.
                String value = (String) record.objectForKey((String) keys.objectAtIndex(i));

                if (logger.isDebugEnabled())
                logger.debug("Value found in record: " + value);
                    Integer intObj = new Integer(Integer.parseInt(value));
                detail.setValue(intObj);
                
                  // The raw cell string, not the parsed integer, selects the answer.
                  answer =answerForQuestionAndValue(question, value);

                if (answer != null)
                {
                  if (logger.isDebugEnabled()) logger.debug("Answer for number base found: " + answer.referenceKey());
                }
                else
                {
                  if (logger.isDebugEnabled()) logger.debug("Answer for number based not found");
                }
                }
                catch (Exception e) 
              { e.printStackTrace();
                logs.append("\n Invalid number value for key: " + key + " Value: " + record.objectForKey(key));}
              }

              // Without an answer, the detail gets no relationship to the result and is not saved.
              if (answer != null) 
              {
              if (logger.isDebugEnabled()) logger.debug("Answer is not null");

                detail.addObjectToBothSidesOfRelationshipWithKey(answer, "answer");
                detail.addObjectToBothSidesOfRelationshipWithKey(result, "surveyResults");
                detail.addObjectToBothSidesOfRelationshipWithKey(question, "question");
              }
              else
            {
              if (logger.isDebugEnabled()) logger.debug("Answer is null");
            }
          }

          boolean isValid = true;

          // Any required question with no column in this row makes the row fail through the
          // CVSystemException path below.
          if (performValidation)
          {
            for(int i = 0; i < requiredQuestions.count(); i++) 
            {
              SurveyQuestion q = (SurveyQuestion) requiredQuestions.objectAtIndex(i);
              if (!answeredQuestions.containsObject(q)) 
              {
                isValid = false;
                logs.append(" \n The following Question is required by the schema. Attribute: " + q.referenceKey());
              }
            }
          }

          if(!isValid)
          {
             throw new CVSystemException();
          }
        }
    } 
    catch (CVSystemException sException)
    {
      // Both failure paths return null and put a header with the row's content ahead of its
      // messages. The row is then skipped and counts only as failed.
      result = null;
      logs.insert(errorIndex, "\n\n Unable to create Content Record because required attributes are missing." +
                              "See log below:\n " +
                              "Record: " + record);
    }catch (Throwable exception)
    {   result = null;
      logs.insert(errorIndex, "\n\n Unable to create Content Record." + "A general exception occurred. See log below:\n " +
          "Record: " + record + "\n" +
          "Exception: " + exception);
      }
    return(result);
  }

  /**
   * This performs the thread process of Parsing the file, converting the file into Content Records, checking if the content
   * records have been created successfully, logging the action and sending out an email to the user
   */
  public void performParse(){
    ParseImportedData parse = null;
    try{
      List<SurveyResultsDetails> detailsToLog = new ArrayList<SurveyResultsDetails>();
  
      // Delete existing Contents owned by the Data form
      if(deleteExisiting) deleteAction();
  
      // Reads the file using the form's locale code; read errors are reported later through
      // getErrors.
      parse = new ParseImportedData(importFile,delimiter,textQualifier,locale.localeCode());

      NSArray records = parse.getRecords();
      // When validation fails, no record is inserted and any queued deletions are reverted before
      // saveChanges runs.
      if( validateSurvey(parse) ){
        if( records != null ){
          SurveyResults result = null;
          for (int i = 0; i < records.count(); i++){
            // Rows are built one at a time, and a null result skips the row without stopping the
            // import.
            result = createResultRecord((NSMutableDictionary) records.objectAtIndex(i));
            if( result != null ) {
              // The result and its linked details are inserted explicitly, and the details are
              // kept for rating logs after the save.
              editingContext.insertObject(result);
              NSArray details = result.surveyResultsDetails();
              for (int x = 0; x < details.count(); x++) {
                SurveyResultsDetails detail = (SurveyResultsDetails) details.objectAtIndex(x);
                editingContext.insertObject( detail );
                detailsToLog.add( detail );
              }
              dataBaseRecords++;
            }
          }
        }
      }
      else{
        editingContext.revert();
        logs.insert(0,"The file entered is not valid. See logs below: \n");
      }
      
      // The follow-up steps run only after a successful save: rating logs, a search reindex of the
      // form, the import log entry and the mail to the user.
      editingContext.saveChanges();
      logRatings(detailsToLog);
      LuceneIndexerConsumer.createIndexForDataForm(survey, null);
      String loggedInfo = createLogEntry(parse);
      sendMailToUser(loggedInfo);
      if (logger.isDebugEnabled())
      {
        logger.debug("\n Logs: \n" + loggedInfo);
      }
    }catch (CVIOException ioException) {
      // On a file error, all pending changes, including queued deletions, are dropped, and the
      // user is mailed a log without parse counts.
      editingContext.revert();
      logs.append("An IO Exception has occured. Please check the file your trying to import. \n");
      String loggedInfo = createLogEntry(null);
      sendMailToUser(loggedInfo);

      ioException.appendLogInfo("ImportThread.performParse() An IO Exception has occurred");
      ioException.setErrorNumber(3001);
      ExceptionHandler exceptionHandler = new ExceptionHandler(ioException);
      exceptionHandler.logException(editingContext);
      
    } catch ( Throwable exception ) { 
      // Any other failure is handled as a database error: changes are reverted, the user is told,
      // and the error is logged through the context.
      exception.printStackTrace();
      editingContext.revert();
      logs.append("A Database Exception has occured. Please contact customer support or try again later. \n");
      String loggedInfo = createLogEntry(null);
      sendMailToUser(loggedInfo);
      
      CVSystemException sysException = new CVSystemException(exception);
      sysException.appendLogInfo("ImportThread.performParse() Unable to save changes to the dataBase");
  
      ExceptionHandler exceptionHandler = new ExceptionHandler(sysException);
      exceptionHandler.logException(editingContext);
    }
  }
  
  /**
   * Logs a rating activity for each saved result detail.
   * @param detailsToLog
   */
  private void logRatings(List<SurveyResultsDetails> detailsToLog)
  {
    // Runs only after saveChanges, so each detail is already stored when its rating is logged.
    for(SurveyResultsDetails detail : detailsToLog) {
      SurveyResultActivityLog.logRating(detail);
    }    
  }

  /**
   * This method sends the thread log to the user specified with the emailaddress
   * @param logs
   */
  private void sendMailToUser(String logs){
    // No mail is sent without an address, and send failures are logged without affecting the
    // import.
    if( emailAddress != null && !emailAddress.equals("") ){
      try {
        CVMail.sendPlainTextMail( smtpServer,
            useAuthentication,
            smtpUserName,
            smtpPass,
            configAdminEmail,
            new NSArray(emailAddress),
            null,
            null,
            emailSubject,
            logs ); 
      } catch (Exception e) {
        ExceptionLogWriter.logException(e, "DatFormImportThread.sendMailToUser() unable to sendMail to user ");
      }
    }
  }

  /**
   * This method generates the log text and writes it to the import log.
   * @param parser the parser of the import file, or null if parsing failed
   * @return the generated log text
   */
  private String createLogEntry(ParseImportedData parser)
  {
    int totalRecords = 0;
    
    StringBuffer logBuffer = new StringBuffer();
   
    logBuffer.append("\n\n==========================================\n\n ");
    logBuffer.append("\n\nDate: ");
    logBuffer.append(new NSTimestamp());
    logBuffer.append("\nUser: ");
    logBuffer.append(user != null ? user.fullName() : "");

    // Counts and read errors appear only when a parser exists. With null, as after an exception,
    // the text holds only the header, the user and the collected logs.
    if(parser != null) {
      logBuffer.append("\nRows in file: ");
      logBuffer.append(parser.totalRecords());

      logBuffer.append("\nSuccessfully parsed records: ");
      totalRecords = parser.successRecords();
      logBuffer.append(totalRecords);

      logBuffer.append("\nSuccessfully saved records: ");
      logBuffer.append(dataBaseRecords);
      
      if(parser.getErrors() != null && parser.getErrors().length() > 0){
        logBuffer.append("\n\n*** Reading file errors: ");
      logBuffer.append( parser.getErrors() );
      }
    }
    
    if(logs != null && logs.length() > 0){
      logBuffer.append("\n\n*** Saving errors: ");
      logBuffer.append( logs );
    }
    
    try {
      ImportLogBean importLogBean = new ImportLogBean();
      importLogBean.setSiteGuid(survey.ownerSite().guid());
      importLogBean.setUserID(user != null ? user.fullName() : null);
      importLogBean.setSuccessfulRows(new Integer(dataBaseRecords));
      // Failed rows are parsed rows minus saved rows; for example, 10 parsed and 7 saved give 3.
      importLogBean.setFailedRows(new Integer(totalRecords - dataBaseRecords));                          
      importLogBean.setIpAddress(ipAddress);
      importLogBean.setSiteRefKey(survey.ownerSite().referenceKey());
      importLogBean.setType(LookupCode.importLogDataFormCode(editingContext).systemValue());
      importLogBean.setErrorMsg(logBuffer.toString());
      // A failure while writing the log entry does not change the returned text, which the caller
      // still mails.
      ImportLogger.writeLogEntry(importLogBean, "DATA", survey.ownerSite().referenceKey());
    }
    catch ( Throwable exception )
    {  
      ExceptionLogWriter.logException(exception, "DatFormImportThread.createLogEntry() unable to create ImportLog for survey " + survey);
    }
    
    return( logBuffer.toString() );
  }
  
  /**
   * Delete action for the DataFormImport  
   */  
  public void deleteAction()
  {
    try 
    {  
      // Queues deletion of every stored result of the form; nothing is removed until performParse
      // saves.
      NSArray<SurveyResults> results = SurveyResults.surveyResultsForSurvey(editingContext, survey);
      if( results != null && results.count() > 0){
        // Walks the list from last to first: starting at count, --i yields count-1 down to 0.
        for(int i = results.count(); i > 0; ){
          SurveyResults result = results.objectAtIndex(--i);
          result.prepareForDeletion();
          editingContext.deleteObject(result);
        }
      }
    }
    catch ( CVDatabaseException dbException ) 
    {  
      // On failure, the context is reverted and the error is logged and written to the import log.
      // The method then returns normally, so performParse carries on with the import.
      editingContext.revert();
      logs.append("A Database Exception has occured while trying to delete the existing content records. " + 
                               "Please contact customer support or try again later. \n");
      createLogEntry(null);


      dbException.appendLogInfo("ImportThread.deleteAction()");
      dbException.setErrorNumber(3001);
      ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
      exceptionHandler.logException(editingContext);
    }
    catch( Exception e )  
    {
      // Other exceptions are wrapped as a database exception and handled the same way.
      CVDatabaseException dbException = new CVDatabaseException(e);
      editingContext.revert();
      logs.append("A Database Exception has occured while trying to delete the existing content records. " + 
                               "Please contact customer support or try again later. \n");
      createLogEntry(null);


      dbException.appendLogInfo("ImportThread.deleteAction()");
      dbException.setErrorNumber(3001);
      ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
      exceptionHandler.logException(editingContext);
    }
  }
}
