/*
 * Admin page component that creates or edits a rating: a Survey with one master question whose
 * answers carry numeric values 1..n. useRating loads an existing rating into the form fields and,
 * for predefined types, copies its first question and that question's answers into AsnwerObject
 * rows. New ratings, or ratings with no question or answers, get default rows from intiNewRating,
 * built from selectedType. isValid checks the fields and looks for duplicate names and keys.
 * saveAction then creates or updates the Survey, question and answers in the default editing
 * context, saves them, writes audit logs and returns to the review or management page.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.database.DataBaseTypes;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.utilities.logs.audit.SurveyAnswerActivityLog;
import com.renrevia.model.utilities.logs.audit.SurveyQuestionActivityLog;
import com.renrevia.model.utilities.logs.audit.SurveyTemplateActivityLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.SurveyWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class IMRatingEdit extends AdminHoverListPage implements INavigationForm
{
	public static Logger logger = Logger.getLogger(IMRatingEdit.class);

    /**
     * Null while a new rating is being created; isNew relies on this. saveAction fills it in with
     * the newly inserted Survey.
     */
    public Survey rating = null;
    
    /**
     * Error flags and message resource keys that isValid sets for the page to display; isValid
     * resets the four flags on every call.
     */
    public boolean pageError = false;
    public boolean referenceKeyError = false;
    public boolean nameError = false;
    public String  referenceKeyErrorMessage = null;
    public String  nameErrorMessage = null;

    public String surveyName = null;
    public String surveyReferenceKey = null;
    public boolean reverseOrder = false;
    /**
     * Holds the selectable types built in init, each pairing a numeric type code with a localized
     * label.
     */
    public NSMutableArray ratingTypes = null;
    public RatingType nextType = null;
    /**
     * Drives both the default answer rows built by intiNewRating and the image prefix of each new
     * row, so it must be set before either is used.
     */
    public RatingType selectedType = null;
    public String questionName = null;
    public boolean questionNameError = false;

    /**
     * One AsnwerObject row per rating answer; each row's value matches a SurveyAnswer numberValue,
     * which is how saveAction pairs rows with stored answers.
     */
    public NSMutableArray answers = null;
    public AsnwerObject nextAnswer = null;
    
    /**
     * Only the survey's first question is used; it stays null until useRating finds one or
     * saveAction creates one.
     */
    private SurveyQuestion question = null;
    
    // set to false if the rating uses one of the pre-defined types and
    // set to true if it uses the custom type (or its type is unknown).
    public boolean isCustomRating = false;
    
    // set when the name field failed validation
    public boolean eoNameFieldFailed = false;
    // set when the reference key field failed validation
    public boolean eoRefKeyFieldFailed = false;
    // set when the question name field failed validation
    public boolean eoQNameFieldFailed = false;
    
    
    public IMRatingEdit(WOContext context) 
    {
        super(context);
        init();
    }

    /**
     * Codes 1 to 4 are the predefined types and 0 is custom; the code is not the answer count,
     * since code 4 (five stars) yields five answers in intiNewRating.
     */
    private void init() 
    {
        ratingTypes = new NSMutableArray();
        ratingTypes.addObject(
        	new RatingType("IMRATING_TYPE_YES", 
        		1));
        ratingTypes.addObject(
            new RatingType("IMRATING_TYPE_YES_NO", 
                    2));
        ratingTypes.addObject(
            new RatingType("IMRATING_TYPE_THREE_STARS", 
                    3));
        ratingTypes.addObject(
            new RatingType("IMRATING_TYPE_FIVE_STARS", 
                    4));
        ratingTypes.addObject(
                new RatingType("IMRATING_TYPE_CUSTOM", 
                        0));
        // New ratings default to five stars (code 4).
        selectedType = ratingTypeForValue(4);
        
    }
    /**
     * The result is also passed to SurveyWrapper in returnPage, so the review page shows edit
     * controls only when this authorization succeeds.
     */
    public boolean canEdit() {
        return CVSecurityProvider.authorize(
        		(CVSession)this.session(), "SurveyManagement", "canEditRatings");
    }

    public boolean canDelete() {
        return CVSecurityProvider.authorize(
        		(CVSession)this.session(), "SurveyManagement", "canDeleteRatings");
    }

    
    /**
     * Set the object to edit.
     */ 
    public void useRating(Survey rating)
    {
        // With a null argument the page starts a new rating whose default rows come from the
        // current selectedType. A rating with a null type code, an unknown code or code 0 is
        // treated as custom, so no question or answer rows are loaded for it. For example, a
        // stored code of 7 matches no entry, ratingTypeForValue returns null and isCustomRating
        // becomes true.
        this.rating = rating;
        if (this.rating != null) {
            this.surveyName = this.rating.name(super.activeLocale());  
            this.surveyReferenceKey = this.rating.referenceKey();
            this.reverseOrder = this.rating.isRatingReverseOrder();
            if (this.rating.ratingType() != null) {
	            this.selectedType = ratingTypeForValue(this.rating.ratingType().intValue());
	            if (this.selectedType == null || this.selectedType.type == 0) {
	            	this.isCustomRating = true;
	            }
            }
            else {
            	// ratingType is in error so set it to custom
            	this.isCustomRating = true;
            }
            
            if (!this.isCustomRating) {
            	// if it is not custom we want to go get the question and answers to 
            	// determine the value of the rating.
	            if (this.rating.surveyQuestionList() != null
	            		&& this.rating.surveyQuestionList().count() > 0)
	            {
	                // Only the first question of the list is edited; any further questions are
	                // left untouched.
	                question = this.rating.surveyQuestionList().objectAtIndex(0);
	            }  
	            
	            // With no question, default rows are built while question stays null, so
	            // saveAction will create a new question for them.
	            if (this.question == null) {
	            	// we could not find any question for this rating so initialize this object
	            	// as a new Rating
	            	intiNewRating();
	            }	            
	            else {
		            this.questionName = this.question.name(super.activeLocale());
		                
		            generateAnswerForQuestion();
	            }
            }
        }
        else {
        	intiNewRating();
        }
            
            
    }
    public boolean isNew()
    {
        return (this.rating == null);
    }
    
    
    /**
     * Copies each stored answer's name in the active locale, together with its numeric value, into
     * a new row; the list is created on the first answer. When the question has no answers,
     * intiNewRating replaces the list with default rows. Either way the rows end up sorted by
     * reverseOrder.
     */
    private void generateAnswerForQuestion() {
    	NSArray existingAnswers = this.question.answers();
    	if (existingAnswers != null && existingAnswers.count() > 0) {
    		for (int i=0; i<existingAnswers.count(); i++) {
    	    	SurveyAnswer answer = (SurveyAnswer)existingAnswers.objectAtIndex(i);
    	    	if (answers == null)
    			{
    			    this.answers = new NSMutableArray();
    			}
    			answers.addObject(
    				new AsnwerObject(
    					answer.name(super.activeLocale()), answer.numberValue().intValue()));    	    	
    	    }
    	}
    	else {
    		// if there are no answers simply generate a new question
    		// with default answers
    		
    		intiNewRating();
    	}
    	sortAnswerArray();
    }
    
    /**
     * Sorts rows by the "value" key through key-value lookup on AsnwerObject.value, descending
     * when reverseOrder is set. For example, values 1,2,3 become 3,2,1. The field is replaced with
     * a new sorted array, and a list with zero or one row is left as it is.
     */
    public void sortAnswerArray() {
    	 EOSortOrdering ordering = null;
         
         if (this.answers != null && this.answers.count() > 1) {
        	 if (this.reverseOrder) {
     		 	ordering = EOSortOrdering.sortOrderingWithKey(
     				"value", 
     				EOSortOrdering.CompareDescending);
             }
             else {
	    		 ordering = EOSortOrdering.sortOrderingWithKey(
	     				"value", 
	     				EOSortOrdering.CompareAscending);
             }
        	 this.answers = new NSMutableArray(
        			 EOSortOrdering.sortedArrayUsingKeyOrderArray(this.answers, new NSArray(ordering)));
         }
    }
    
    /**
     * Linear search that returns the first type with the given code, or null when none matches.
     */
    private RatingType ratingTypeForValue(int val) {
    	RatingType type = null;
    	for (int i=0; i<ratingTypes.count(); i++) {
    		RatingType temp = (RatingType)this.ratingTypes.objectAtIndex(i);
    		if (temp.type == val) {
    			type = temp;
    			break;
    		}
    	}
    	return type;
    }
    
    /**
     * Each field check runs independently, so the page can flag several errors at once. A set
     * eo*FieldFailed flag forces an error even when the text itself looks valid. A duplicate
     * counts only when the matching survey is not the one being edited, so re-saving an unchanged
     * rating passes. A database failure during a lookup marks that field as in error instead of
     * propagating.
     */
    public boolean isValid()
    {
    	this.pageError = false;
    	this.nameError = false;
    	this.referenceKeyError = false;
    	this.questionNameError = false;
    	
    	this.nameErrorMessage = "";

        if (this.surveyName == null  || this.surveyName.trim().equals("") 
        		|| this.eoNameFieldFailed)
        {
            this.nameError = true;
            this.nameErrorMessage = "SURVEYEDIT_NAMEERROR_LABEL";   
        }

        // check if the name is a duplicate
        if (!nameError)
        {
        	try {
				Survey existingSurvey = Survey.surveyForName(
						this.cvSession().defaultEditingContext(), 
						((CVSession)this.session()).activeSite(), 
						this.surveyName);
				
				// For a new rating, this.rating is null, so any existing survey with the same name
				// makes it a duplicate.
				this.nameError = (existingSurvey != null 
						&& !existingSurvey.equals(this.rating));
				if (this.nameError) {
					this.nameErrorMessage = "SURVEYEDIT_DUPLICATENAMEFOUND_ERROR";
				}
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo(
						"IMRatingEdit.isValid() "
						+ "Unable to fetch Survey for reference key: " 
						+ this.surveyReferenceKey);
				ExceptionLogWriter.logException(
						dbException, dbException.loggedInfo());
				
				this.nameError = true;
				this.nameErrorMessage = 
					"SURVEDIT_VALIDATE_DATABASE_ERROR";
			}
        }
        
        if (this.surveyReferenceKey == null  
                || this.surveyReferenceKey.trim().equals("")  
                || this.eoRefKeyFieldFailed) {

            this.referenceKeyError = true;
            this.referenceKeyErrorMessage = 
            	"SURVEYEDIT_REFERENCEKEYERROR_LABEL";	    	  
        } 
	    else if (StringUtils.referenceKeyHasInvalidCharacters(
	    		this.surveyReferenceKey.trim())) {

	    	this.referenceKeyError = true;
	    	this.referenceKeyErrorMessage = 
	    		"SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE";
	    }
        
        // check if the key is a duplicate
        if (!this.referenceKeyError){
        	// The key is normalized before the duplicate lookup and stored back, so the lookup and
        	// the later save in saveAction both use the formatted key.
        	this.surveyReferenceKey = 
				StringUtils.formatReferenceKey(
					this.surveyReferenceKey.trim());

        	try {
				Survey existingSurvey = Survey.surveyForRefKey(
						this.cvSession().defaultEditingContext(), 
						((CVSession)this.session()).activeSite(), 
						this.surveyReferenceKey);
				
				this.referenceKeyError = (existingSurvey != null 
						&& !existingSurvey.equals(this.rating));
				if (this.referenceKeyError) {
					this.referenceKeyErrorMessage = 
						"SURVEYEDIT_DUPLICATEREFKEYFOUND_ERROR";
				}
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo(
						"IMRatingEdit.isValid() "
						+ "Unable to fetch Survey for reference key: " 
						+ this.surveyReferenceKey);
				ExceptionLogWriter.logException(
						dbException, dbException.loggedInfo());
				this.referenceKeyError = true;
				this.referenceKeyErrorMessage = 
					"SURVEDIT_VALIDATE_DATABASE_ERROR";
			}
        }

        // Custom ratings have no question or answer rows, so only the name and key are checked for
        // them.
        boolean answersfail = false;
        if (!this.isCustomRating) {
        	
        	this.questionNameError = 
        		(questionName == null 
        				|| questionName.trim().length()==0 
        				|| this.eoQNameFieldFailed);
        	
	        if (this.answers != null) {
		        for (int i=0; i<this.answers.count(); i++) {
		        	AsnwerObject ao = (AsnwerObject)this.answers.objectAtIndex(i);
		        	if (logger.isDebugEnabled())
		        		logger.debug("---> > > > " + ao.fail4Length + "   " + ao.lengthFailed);
		        	// Copies each row's fail4Length into lengthFailed for display; any failing row
		        	// fails the whole page.
		        	ao.lengthFailed = ao.fail4Length;
		        	if (ao.fail4Length) {
		        		answersfail = true;
		        	}
		        }
	        }
        }
        
        this.pageError = this.nameError || this.referenceKeyError 
        	|| this.questionNameError || answersfail;
        
        return !this.pageError;
    }
    

    public WOComponent cancelAction()
    {
        return returnPage();
    }

    /**
     * Returns null when validation fails, which keeps the user on this page. ratingAdd is captured
     * before a new Survey is created, and questionAdd stays null for custom ratings, so
     * logToAnalytics writes no question or answer entries for them. Any Throwable reverts the
     * editing context and sends the user to a generic error page that wraps returnPage.
     */
    public WOComponent saveAction()
    {
        WOComponent nextPage = null;
        EOEditingContext ec = super.defaultEditingContext();
        Boolean ratingAdd = rating==null; // else Update
        Boolean questionAdd = null; // else no question, or Update
        try {
            if (this.isValid()) {
                // Check for a new Objects
                if (this.rating == null) {
                    // A new rating is linked to the active site, the rating survey-type lookup
                    // code and the active user, and gets default display dates. The type code is
                    // written only here, when the rating is created.
                    this.rating = new Survey();
                    ec.insertObject(rating);
                    this.rating.addObjectToBothSidesOfRelationshipWithKey(
                            super.activeSite(), Survey.ownerSiteKey());
                    this.rating.addObjectToBothSidesOfRelationshipWithKey(
                            LookupCode.ratingCode(ec), Survey.surveyTypeKey());
                    this.rating.addObjectToBothSidesOfRelationshipWithKey(super.activeUser(),Survey.userKey());
                    this.rating.setRatingType(this.selectedType.type);
                    this.rating.setAllowMultipleRetakes( AbstractEO.no());
                    this.rating.setPublished( AbstractEO.no());     
                    this.rating.setEmailContent( AbstractEO.no());
                    this.rating.setDisplayStartDate(
                    	DataBaseTypes.defaultStartDateTimestamp());
                    this.rating.setDisplayEndDate(
                    	DataBaseTypes.defaultEndDateTimestamp());  
                }
                // Set DataMembers
                this.rating.setName( super.activeLocale(), surveyName );
                this.rating.setReferenceKey( surveyReferenceKey );
                this.rating.setReverseRatingOrder(this.reverseOrder);
                
                if (!this.isCustomRating) {
                    questionAdd = question==null; // else Update
                    if (this.question == null)
                    {
                        // A new question is the survey's master radio-button question, with
                        // reference key Q1 and sort order 1.
                        this.question = new SurveyQuestion();
                        ec.insertObject(question);
                        
                        this.question.addObjectToBothSidesOfRelationshipWithKey(
                                this.rating, SurveyQuestion.surveyKey());
                        this.question.setQuestionType(
                                LookupCode.radioButtonCodeForSurvey(ec));

                        this.question.setIsMaster(true);
                        this.question.setReferenceKey("Q1");
                        this.question.setIsRequired(true);
                        this.question.setSortOrder(new Integer(1));
                    }        
                    
                    this.question.setName(super.activeLocale(), questionName);
                    
	                if (this.answers != null && this.answers.count() > 0) {
		                for (int i=0; i<this.answers.count(); i++) {
		                    AsnwerObject answerLabel = 
		                    	(AsnwerObject)this.answers.objectAtIndex(i);
		                    
		                    // Each row is matched to a stored answer by value; a stored answer
		                    // whose value has no row is left unchanged.
		                    this.generateAnswer(answerLabel);
		                }
	                }
                }
                
                // Save to Database
                ec.saveChanges();
                nextPage = returnPage();
                // Logging runs after saveChanges, so question.answers() already includes any
                // answers inserted by generateAnswer.
                logToAnalytics(ec,ratingAdd,questionAdd);
            } 
        } catch (Throwable e) { 
        	logger.error(e, e);
        	ec.revert();
        	nextPage = super.genericErrorPage(returnPage()); 
        }
        return nextPage;
        
    }
    
    /**
     * Logs the rating as added or updated. When questionAdd is non-null, it logs the question, and
     * every current answer of the question, as added for a new question or as updated otherwise.
     * When questionAdd is null, the question and answers are not logged.
     */
    private void logToAnalytics(
    		EOEditingContext ec, Boolean ratingAdd, Boolean questionAdd) {
        if (ratingAdd)
            SurveyTemplateActivityLog.logAddSurveyTemplate(
            		this.rating, Locale.defaultLocale(ec));
        else
            SurveyTemplateActivityLog.logUpdateSurveyTemplate(
            		this.rating, Locale.defaultLocale(ec));
        if (questionAdd!=null){
            NSArray<SurveyAnswer> answerArray = question.answers();
            if (questionAdd){
                SurveyQuestionActivityLog.logAddSurveyQuestion(
                		question, Locale.defaultLocale(ec));
                if ((answerArray!=null) && (answerArray.count()>0))
                    for (SurveyAnswer answer:answerArray)
                        SurveyAnswerActivityLog.logAddSurveyAnswer(
                        		answer, Locale.defaultLocale(ec));
            }
            else {
                SurveyQuestionActivityLog.logUpdateSurveyQuestion(
                		question, Locale.defaultLocale(ec));
                if ((answerArray!=null) && (answerArray.count()>0))
                    for (SurveyAnswer answer:answerArray)
                        SurveyAnswerActivityLog.logUpdateSurveyAnswer(
                        		answer, Locale.defaultLocale(ec));
            }
        }
    }
    
    /**
     * Reuses the stored answer with the same numeric value or creates one, for which the value
     * also sets the sort order and reference key. For example, value 3 gives sort order 3 and
     * reference key "A3", not marked as default. In both cases the name is then set in the active
     * locale from the row text.
     */
    private void generateAnswer(AsnwerObject answerLabel)
    throws CVDatabaseException {
        
        SurveyAnswer answer = surveyAnswerForValue(answerLabel.value);
        if (answer == null) {
            answer = new SurveyAnswer();
            super.defaultEditingContext().insertObject(answer);
            answer.addObjectToBothSidesOfRelationshipWithKey(
                    this.question,
                    SurveyAnswer.surveyQuestionKey());
            answer.setNumberValue(new Integer(answerLabel.value));
            answer.setSortOrder(new Integer(answerLabel.value));
            answer.setDefaultAnswer("N");
            answer.setReferenceKey("A"+answerLabel.value);
        }
        
        answer.setName(super.activeLocale(), answerLabel.asnwerText);
    }
    
    
    /**
     * Requires question to be non-null. Answers with a null numberValue are skipped, and the first
     * answer whose value equals val is returned, or null when none does.
     */
    public SurveyAnswer surveyAnswerForValue(int val) {
        SurveyAnswer answer = null;
        
        if (this.question.answers() != null 
        		&& this.question.answers().count() > 0) {
            Enumeration e = this.question.answers().objectEnumerator();
            while (e.hasMoreElements()) {
                SurveyAnswer tmp = (SurveyAnswer)e.nextElement();
                if (tmp.numberValue() != null 
                		&& tmp.numberValue().intValue() == val) {
                    answer = tmp;
                    break;
                }
            }
        }
        return answer;
    }

    
    /**
     * Matches action names case-insensitively after trimming. A null or unrecognized action
     * returns null, which keeps the current page.
     */
    public WOComponent processForm(String actionChoice)
    {
	    	WOComponent nextPage = null;
	        if (actionChoice != null)
	        {
	            if (actionChoice.trim().equalsIgnoreCase("saveAction"))
	            {
	                nextPage = saveAction();
	            }
	            else if (actionChoice.trim().equalsIgnoreCase("cancelAction"))
	            {
	                nextPage = cancelAction();
	            }
	            else if (actionChoice.trim().equalsIgnoreCase("changeTypeAction"))
	            {
	            	nextPage = changeTypeAction();
	            }
	            else if (actionChoice.trim().equalsIgnoreCase("orderAction"))
	            {
	            	nextPage = orderAction();
	            }
	        }
	    return nextPage;
    }
    
    /**
     * An existing custom rating goes to its review page, built with a wrapper that carries the
     * edit and delete permissions. A new custom rating, and every predefined-type rating, goes to
     * the management page set to the rating survey type. Any exception is logged and null is
     * returned.
     */
    public WOComponent returnPage()
    {
        WOComponent nextPage = null;
        
        try {
        	if (this.isCustomRating) {
        		if (rating != null) {
        			// this is an existing custom rating
        			// so go to the rating detail page
	    	        SurveyWrapper wrapper = new SurveyWrapper(rating, super.activeLocale());
	                wrapper.setCanEdit(canEdit());
	                wrapper.setCanDelete(canDelete());
	                nextPage = pageWithName("SurveyReview");
	                ((SurveyReview)nextPage).useWrapper(wrapper);        		
        		}
        		else {
        			// this is a new Rating so we should go to the
        			// surveymanagement page on the ratings tab.
        			nextPage = 
        				(SurveyManagement)pageWithName("SurveyManagement");
        			((SurveyManagement)nextPage).setSurveyType(
        					LookupCode.ratingCode(cvSession().defaultEditingContext()));
        		}
        	}
        	else {
        		nextPage = (SurveyManagement)pageWithName("SurveyManagement");
        		((SurveyManagement)nextPage).setSurveyType(
        				LookupCode.ratingCode(cvSession().defaultEditingContext()));
        	}
        } catch (CVDatabaseException dbException) {
        	dbException.appendLogInfo(
        			"IMRatingEdit.returnPage() Problem fetching "
        			+"the ratingCode type LookupCode.");
            ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
        } catch (Throwable thrownCondition) {
	    CVDatabaseException dbException = new CVDatabaseException(thrownCondition);
	            dbException.appendLogInfo(
	        			"IMRatingEdit.returnPage() Problem fetching "
	        			+"the ratingCode type LookupCode.");
	            ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
	        }
        
        return nextPage;
    }
    
    /**
     * Replaces the rows with defaults for selectedType, which must be non-null because it is read
     * directly. Code 4 and unknown codes give five answers, codes 1 to 3 give one, two and three
     * answers, and code 0 marks the rating custom and leaves the rows empty. Each row label comes
     * from the type prefix plus "_" and its value. For example, code 2 reads
     * "RATING_TYPE_YES_NO_1" and "RATING_TYPE_YES_NO_2" for values 1 and 2.
     */
    public void intiNewRating() {
    	this.answers = new NSMutableArray();
    	int maxVal = -1; 
    	String selectorPrefix = null;
    	String questionSelector = null;
    	this.isCustomRating = false;
    	
    	if (logger.isDebugEnabled())
    		logger.debug("intiNewRating method with selected type == " 
    				+this.selectedType.type);
    	
	    switch (this.selectedType.type) {
	        case 1 :
	        	maxVal = 1;
	            selectorPrefix = "RATING_TYPE_YES";
	            questionSelector ="RATING_TYPE_YES_QUESTION";
	            break;
	        case 2 : 
	        	selectorPrefix = "RATING_TYPE_YES_NO";
	        	questionSelector = "RATING_TYPE_YES_NO_QUESTION";
	            maxVal = 2;
	        	break;
	        case 3 :
	            selectorPrefix = "RATING_TYPE_THREE_STARS";
	            questionSelector = "RATING_TYPE_THREE_STARS_QUESTION";
	            maxVal = 3;
	        	break;
	        case 4 : 
	            selectorPrefix = "RATING_TYPE_FIVE_STARS";
	            questionSelector = "RATING_TYPE_FIVE_STARS_QUESTION";
	            maxVal = 5;
	        	break;
	        case 0:
	        	this.isCustomRating = true;
	        	break;
	        default :
	        	// default is the same as the five stars type
	            selectorPrefix = "RATING_TYPE_FIVE_STARS";
	            questionSelector = "RATING_TYPE_FIVE_STARS_QUESTION";
	            maxVal = 5;
	    }
	    
	    if (!this.isCustomRating) {
		    // A question name already typed or loaded is kept; only a null name gets the type's
		    // default text.
		    if (this.questionName == null) {
		    	this.questionName = super.getLocalizedResource(questionSelector);
		    }
	    	selectorPrefix = selectorPrefix+"_";
		    for (int i=0; i<maxVal; i++) {
		    	answers.addObject(
		    		new AsnwerObject(getLocalizedResource(selectorPrefix+(i+1)), i+1));
		    }
		    sortAnswerArray();
	    }
    }
    /**
     * Follows the same type mapping as intiNewRating: unknown codes fall back to the star images
     * and custom (0) returns null. AsnwerObject reads this at construction, so a row keeps the
     * prefix of the type selected when it was built.
     */
    public String answerImagePrefix() {
    	String result = null;
    	
    	switch (this.selectedType.type) {
        case 1 :
            result = "ratingTypeYes";
            break;
        case 2 : 
            result = "ratingTypeYesNo";
            break;
        case 3 :
            result = "ratingTypeThreeStars";
            break;
        case 4 : 
            result = "ratingTypeStars";
            break;
        case 0:
        	break;
        default :
            result =  "ratingTypeStars";
    	}
    	return result;
    }
    /**
     * By the time this runs, selectedType holds the user's new choice. The answer rows are rebuilt
     * from it and any edited answer text is discarded, but a non-null question name is kept.
     */
    public WOComponent changeTypeAction() {
    	if (logger.isDebugEnabled())
    		logger.debug("CHANGE TYPE ACTION");
    	
    	if (logger.isDebugEnabled())
    		logger.debug("SELECTEDTYPE= " + this.selectedType);
    	
    	this.intiNewRating();
    	// returning null stays on the same page
    	return null;
    }
    /**
     * Re-sorts the existing rows using the reverseOrder value just submitted; no rows are rebuilt.
     */
    public WOComponent orderAction() {
    	if (logger.isDebugEnabled())
    		logger.debug("ORDER ACTION");
    	
    	if (logger.isDebugEnabled())
    		logger.debug("reverseOrder= " + this.reverseOrder);
    	
    	sortAnswerArray();
    	
    	// returning null stays on the same page
    	return null;
    }
    
    /**
     * Inner class, so each instance needs the enclosing page to resolve its label when it is
     * constructed.
     */
    public class RatingType implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public String localizedName = null;
        public int type = -1;

        public RatingType(String resourceSelector, int type) {
            this.localizedName = getLocalizedResource(resourceSelector);
            this.type = type;
        }
        /**
         * Two types match on their numeric code alone; the label is ignored.
         */
        public boolean equals(RatingType val)
        {
            return (val != null 
                    && this.type == val.type);
        }
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("RatingType[");
            sb.append("localizedName").append("=").append(this.localizedName).append(", ");
            sb.append("type").append("=").append(this.type).append(", ");
            sb.append("]");
            return sb.toString();
        }        

    }

    /**
     * One editable answer row. The image name is fixed at construction from the page's current
     * image prefix and the value.
     */
    public class AsnwerObject implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		
		public String asnwerText = null;
        public int value = -1;
        public String imagePrefix = null;
        public String imageName = null;
        public boolean fail4Length = false;
        public boolean lengthFailed = false;
        
        public AsnwerObject(String asnwerText, int value) {
            this.asnwerText = asnwerText;
            this.value = value;
            this.imagePrefix = answerImagePrefix();
            // For example, a five-star row with value 3 gets "ratingTypeStars-3.gif".
            this.imageName = this.imagePrefix+"-"+this.value+".gif";
        }
        public boolean equals(AsnwerObject val)
        {
            return (val != null 
                    && this.asnwerText == val.asnwerText);
        }
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("AsnwerObject[");
            sb.append("asnwerText").append("=").append(this.asnwerText).append(", ");
            sb.append("value").append("=").append(this.value).append(", ");
            sb.append("]");
            return sb.toString();
        }        

    }
    public String answerTextName1() {
    	return "answerTextName" + index;
    }
    public String answerTextName2() {
    	return "answerTextValue" + index;
    }
}
