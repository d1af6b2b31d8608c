/*
 * Main is the admin gateway page, and all of its deciding happens in the constructor. The
 * constructor calls checkChain, which reads the database status that the application already
 * holds. It then initialises the session and counts root SITE rows to decide whether the initial
 * repository must still be created. In that case it also generates a default reputation model for
 * the system site if none exists. The goToCreateRepository and dbError flags set there choose the
 * branch in appendToResponse: the DomainEdit creation page, a plain 500 text, or the normal list
 * page. Every render then also fills in MANAGEMENT_CONSOLE_URL when it is unset.
 */
package com.renrevia.admin;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.admin.design.DomainEdit;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVApplication;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.reputation.ReputationModelGenerator;
import com.renrevia.services.reputation.ReputationServices;
import com.renrevia.services.wrappers.SiteWrapper;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * Main page as gateway page to Admin User Interface. Checks database connection and existence of valid database tables.
 *
 */

public class Main extends AdminListPage {

	public static Logger logger = Logger.getLogger(Main.class);
	public String switchTo = "AdminLogin";
	private boolean goToCreateRepository = false;
	private boolean dbError = false;

	public Main(WOContext context) {
		super(context);
		// Every failure, including the CVDatabaseException thrown by checkChain for a bad
		// database, ends in terminating the application. Nothing is rethrown, so construction
		// itself still completes.
		try
		{
			checkChain();
		}
		catch (CVDatabaseException e)
		{
			System.out.println("TERMINATING APP");
			e.printStackTrace();
			//TERMINATE APP AND/OR ALERT USER!
			com.renrevia.foundation.utilities.Application.appInstance().terminate();
		}
		catch (CVSystemException e)
		{
			System.out.println("TERMINATING APP -- Problems with database. Check that all table were created properly");
			e.printStackTrace();
			//TERMINATE APP AND/OR ALERT USER!
			com.renrevia.foundation.utilities.Application.appInstance().terminate();
		}
		catch (Throwable e)
		{
			System.out.println("TERMINATING APP General Exception");
			e.printStackTrace();
			//TERMINATE APP AND/OR ALERT USER!
			com.renrevia.foundation.utilities.Application.appInstance().terminate();
		}
	}

	/**
	 * 
	 * @throws CVSystemException
	 * @throws CVDatabaseException
	 */
	public void checkChain() throws CVSystemException, CVDatabaseException
	{
		boolean check = checkDB();

		if (!check)
		{
			// The flag is set before the throw, so if this page is still rendered,
			// appendToResponse takes the 500 branch.
			dbError = true;
			//don't try to initialize or anything if the database isn't right..
			throw new CVDatabaseException("Could not connect to database. Please check your database connection settings and try again.");
		}

			//since the DB is good, proceed
			if (check)
			{
				// Here check is necessarily true, because false already threw. initSession runs
				// before the repository query and the reputation steps, which all use the
				// session's default editing context.
				initSession();
				//check whether the initial repository still has to be created
				goToCreateRepository = needToCreateInitialRepository();
				if(goToCreateRepository)
				{
					try {
						// A reputation model is generated only when the system site has none. Any
						// failure is logged and swallowed, so the page still loads and the model
						// must then be generated by hand.
						Site systemSite = Site.systemSite(cvSession().defaultEditingContext());						
						
						ReputationConfig reputaionConfig = ReputationServices.reputationForRepository(systemSite);
						if(reputaionConfig == null) {
							System.out.println("Generating default User Reputation Model for new application");
							ReputationModelGenerator generator = new ReputationModelGenerator(cvSession().defaultEditingContext(), systemSite,systemSite.defaultLocale() );
							generator.generateReputationForSite();
							cvSession().defaultEditingContext().saveChanges();
						}
					} catch (Throwable t) {
						logger.error("Problem generating default Reputation Model. Will need to generate it manually.");
						logger.error(t,t);						
					}
				}
			}
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context)
	{

		try
		{
			//if we need to go to create the first repository
			//redirect the user to that page
			if(goToCreateRepository)
			{
				// DomainEdit is configured for initial creation with the ClearWrapper layout
				// before it receives the site wrapper built below.
				DomainEdit nextPage = (DomainEdit) pageWithName("DomainEdit");
				nextPage.pageWrapper = "ClearWrapper";	        	
				nextPage.initialCreation = true;


				SiteWrapper wrapper = new SiteWrapper();
				// The wrapper wraps the schema owner in the active locale. It gets a fresh
				// UserInformation flagged as admin as site administrator, and modification is
				// allowed.
				wrapper.wrapSchemaOwner(cvSession().defaultEditingContext(), ((CVSession)session()).activeLocale(), null);
				UserInformation user  = new UserInformation();
				user.setAdminUser(true);
				wrapper.setSiteAdministrator(user);
				wrapper.setCanModify(true);
				nextPage.useWrapper(wrapper);                


				// The current component is switched to DomainEdit before its response is
				// generated, so that rendering runs for that page rather than for Main.
				context._setCurrentComponent(nextPage);

				response.setContent(nextPage.generateResponse().content());
				nextPage.appendToResponse(response, context);


			}
			//if there is a problem with the database...
			else if(dbError)
			{
				//do nothing, for now just display this
				String contentString = "HTTP/1.1 500 Database connection is not valid";
				response.appendContentString(contentString);
				// The content-length value is the string length. For this 45-character text the
				// header becomes "45"; note the value comes before the header name.
				response.setHeader(contentString.length()+"", "content-length");
				response.setStatus(500);			
			}
			//everything is ok, users don't create the first repo
			else
			{
				super.appendToResponse( response, context);
			}

		}
		catch(Exception e)
		{
			// Exceptions from every branch are only logged, and the console URL step below still
			// runs.
			ExceptionLogWriter.logException(e, "Main.appendToResponse() Problem setting up domain edit page to create new initial repository");
		}
        
        /*
         * Make sure to set the MANAGEMENT_CONSOLE_URL variable if it's not already set
         */
        String consoleUrl = com.renrevia.foundation.utilities.Application.appInstance().defaultConfigValueForKey(
                "MANAGEMENT_CONSOLE_URL");
        // The URL counts as unset when it has no value or, after trimming, equals the placeholder
        // $MGMT_CONSOLE_URL$ in any letter case. The check runs on every render until a real value
        // is saved.
        if (StringUtils.hasNoValue(consoleUrl) || consoleUrl.trim().equalsIgnoreCase("$MGMT_CONSOLE_URL$")) {
            String serverUrl = com.renrevia.foundation.utilities.Application.appInstance().webObjectsURL();
            if (logger.isDebugEnabled()) {
                logger.debug("\n\n\n--->\n\n" + "MANAGEMENT_CONSOLE_URL is not set --- setting value to = " + serverUrl
                        + "\n\n--->\n\n\n");
            }
            if(StringUtils.isNotNull(serverUrl))
            {
                // The value is saved in the SYSTEM repository configuration. A failed save is only
                // logged, so the next render tries again.
                CVConfigurationManager tmpManager = CVConfigurationManager.cachedInstanceForRepository("SYSTEM");
                try {
                    tmpManager.setValueToBeSaved(serverUrl,"MANAGEMENT_CONSOLE_URL");
                    tmpManager.saveChanges();
                } catch (Exception e) {
                    logger.error(e,e);
                }
            }
            else
            {
                logger.error("Main.appendToResponse() - Trying to set MANAGEMENT_CONSOLE_URL but no Server URL value was found in the application");
            }
        }
	}
	/**
	 * 
	 * @throws CVSystemException
	 */
	private boolean needToCreateInitialRepository() throws CVSystemException
	{
		// Result is true only when the query returns a row whose COUNT is exactly 1. A missing
		// row, a null value, a count of 0 or a count of 2 or more all give false.
		boolean result = false;
		try {
			NSArray objects = EOUtilities
					.rawRowsForSQL(
							cvSession().defaultEditingContext(),
							AbstractEO.modelName(),
							"SELECT COUNT(*) FROM SITE WHERE PARENTID IS NULL",
							new NSArray("count"));

			if(objects != null && objects.count() > 0)
			{
				NSDictionary val = (NSDictionary)objects.objectAtIndex(0);
				Object value=val.objectForKey("COUNT");
				if(value != null) {
					// For example, a row {COUNT=1} yields true, while {COUNT=3} falls to the else
					// branch and yields false.
					int count = ((Number)value).intValue();
					if(count == 1)
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
			}
			return result;
		} catch (Exception e) {
			// Any failure, including a value that is not a Number, is logged and replaced by a new
			// CVSystemException, which checkChain lets reach the constructor.
			ExceptionLogWriter.logException(e, "Main.needToCreateInitialRepository() Problem verifying if repository  creation is needed");
			CVSystemException sysException = new CVSystemException();
			throw sysException;
		}
	}

	private boolean checkDB()
	{
		// The database counts as usable only when the application's appStatus exists and reports
		// dbOK. The session is not consulted.
		boolean result = ((CVApplication)com.renrevia.foundation.utilities.Application.appInstance()).appStatus != null &&
				((CVApplication)com.renrevia.foundation.utilities.Application.appInstance()).appStatus.dbOK;
		if (result)
		{
			switchTo = "AdminLogin";
		}
		return result;
	}

	/**
	 * 
	 * @throws CVDatabaseException
	 */
	private void initSession() throws CVDatabaseException {
		// The exception is logged here and rethrown, so the constructor's CVDatabaseException
		// handler still terminates the application.
		try
		{
			((CVSession)session()).initSession();
		}
		catch (CVDatabaseException e)
		{
			ExceptionLogWriter.logException(e, "Main.initSession()");
			throw e;
		}
	}

}
