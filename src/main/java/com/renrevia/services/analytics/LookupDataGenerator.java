/*
 * Writes one CSV file per kind of repository object into LOOKUPDATA under the logs folder, each
 * row pairing a repository, an object's GUID, its reference and its name in one locale. A caller
 * sets the editing context, then picks the repositories with getAllRepositories or setRepository,
 * then calls the generate…Events methods. Each of these hands generate a lambda that answers one
 * repository's objects of its kind. generate walks the chosen repositories, reads references and
 * names by reflection, and appends a count line to the run log, which the logStart, logCompleted
 * and logFailed methods also write to.
 */
package com.renrevia.services.analytics;

import com.renrevia.foundation.utilities.Application;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentRecommendation;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.SurveyAnswer;
import com.renrevia.model.SurveyQuestion;
import com.renrevia.model.UserInformation;
import com.renrevia.model.WorkTeam;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowStep;
import com.renrevia.services.reputation.ReputationServices;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generates the lookup data of the analytics: for each kind of object of the repositories
 * (repositories, categories, documents, discussions, users, workflows, surveys...), a file
 * LOOKUPDATA/&lt;kind&gt;.csv in the logs folder that maps each object's GUID to its repository, its
 * reference key or ID and its name in each locale of its repository. The run is logged in
 * LOOKUPDATA/analytics/lookupdata.log.
 */
public class LookupDataGenerator
{
	/**
	 * Null until setEditingContext; getAllRepositories and fetchForRepository fetch with it, so it
	 * must be set before either runs.
	 */
	private EOEditingContext ec = null;
	/**
	 * With no repositories chosen, generate writes only the header row and logs 0 objects.
	 */
	private NSArray<Site> repositories = NSArray.EmptyArray;

	public void setEditingContext(EOEditingContext ec)
	{
		this.ec = ec;
	}

	/**
	 * Generates the data of all repositories (not of the SYSTEM one, which holds no content).
	 */
	public void getAllRepositories()
	{
		// Top-level sites (no parent) whose reference key is not SYSTEM; the two conditions are
		// combined with AND.
		NSArray<EOQualifier> qualifiers = new NSArray<EOQualifier>(new EOQualifier[] { AbstractEO.equalsQualifier(Site.parentKey(), null),
				AbstractEO.notEqualsQualifier(Site.referenceKeyKey(), "SYSTEM") });
		repositories = AbstractEO.fetchWithQualifier(ec, Site.eoEntityName(), new EOAndQualifier(qualifiers));
	}

	/**
	 * Generates the data of one repository.
	 */
	public void setRepository(Site repository)
	{
		// Replaces any earlier selection, including one made by getAllRepositories.
		repositories = new NSArray<Site>(repository);
	}

	private static File lookupDirectory()
	{
		return new File(Application.getProperty("logs.dir"), "LOOKUPDATA");
	}

	private void log(String line)
	{
		File dir = new File(lookupDirectory(), "analytics");
		// The result of mkdirs is not checked; if the folder is missing, opening the stream throws
		// FileNotFoundException, which becomes the IllegalStateException below.
		dir.mkdirs();
		PrintWriter out = null;
		try
		{
			// Opened in append mode, so each call adds one line after the earlier runs, and the
			// file is closed again after every line.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "lookupdata.log"), true), StandardCharsets.UTF_8));
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot write the lookup data log in " + dir, e);
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

	public void logStart(String info)
	{
		log("Lookup data generation started " + info);
	}

	public void logCompleted(String info)
	{
		log("Lookup data generation completed " + info);
	}

	public void logFailed(String info, Exception e)
	{
		log("Lookup data generation failed " + info + ": " + e);
	}

	public void logNotificationError(Exception e)
	{
		log("The notification of the end of the lookup data generation could not be sent: " + e);
	}

	/**
	 * What a kind of object is fetched by: an entity and the key path from it to its repository.
	 */
	private NSArray fetchForRepository(String entityName, String repositoryKeyPath, Site repository)
	{
		// The key path follows relationships up to the repository, e.g.
		// "topic.forum.discussionBoard.ownerSite" for messages; %@ is bound to the repository.
		EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat(repositoryKeyPath + " = %@", new NSArray(repository));
		return AbstractEO.fetchWithQualifier(ec, entityName, qualifier);
	}

	/**
	 * The name of an object in a locale: its localized name, else its name, reference key,
	 * document ID or login, whichever it has first.
	 */
	private static String nameOf(Object eo, Locale locale)
	{
		try
		{
			// Looks for a public method name taking exactly a Locale; objects without it fall
			// through to the plain accessors.
			Method localized = eo.getClass().getMethod("name", Locale.class);
			// A null localized name also falls through to the plain accessors instead of being
			// written as empty.
			Object name = localized.invoke(eo, locale);
			if (name != null)
				return name.toString();
		}
		catch (NoSuchMethodException e)
		{
			// the object has no localized name; the plain accessors below apply
		}
		catch (Exception e)
		{
			// Any other failure, such as the accessor itself throwing, becomes unchecked and
			// aborts the whole lookup file.
			throw new IllegalStateException("Name of " + eo + " cannot be read", e);
		}
		// The first accessor that exists and answers non-null wins: an object without name(Locale)
		// whose name() is null but which has a referenceKey gets its reference key; with none of
		// these, the name is "".
		for (String accessor : new String[] { "name", "fullName", "referenceKey", "documentID", "login" })
		{
			try
			{
				Object value = eo.getClass().getMethod(accessor).invoke(eo);
				if (value != null)
					return value.toString();
			}
			catch (NoSuchMethodException e)
			{
				// try the next accessor
			}
			catch (Exception e)
			{
				throw new IllegalStateException(accessor + " of " + eo + " cannot be read", e);
			}
		}
		return "";
	}

	private static String referenceOf(Object eo)
	{
		// Unlike nameOf, this stops at the first accessor that exists, even when it answers null:
		// an object whose referenceKey() is null yields "" and documentID is never tried.
		for (String accessor : new String[] { "referenceKey", "documentID", "login", "taskID" })
		{
			try
			{
				Object value = eo.getClass().getMethod(accessor).invoke(eo);
				return value == null ? "" : value.toString();
			}
			catch (NoSuchMethodException e)
			{
				// try the next accessor
			}
			catch (Exception e)
			{
				throw new IllegalStateException(accessor + " of " + eo + " cannot be read", e);
			}
		}
		return "";
	}

	private static String csv(String value)
	{
		// Every field is quoted and inner quotes are doubled, so a"b is written as "a""b" and null
		// as "".
		return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
	}

	/**
	 * Fetches the objects of one kind for each repository and writes their lookup file.
	 */
	private interface ObjectsOfRepository
	{
		NSArray objects(Site repository);
	}

	private void generate(String kind, ObjectsOfRepository source) throws IOException
	{
		File dir = lookupDirectory();
		dir.mkdirs();
		int count = 0;
		// Opened without append, so the previous file of this kind is overwritten; it is opened
		// before the try, so a failed open leaves nothing to close.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, kind + ".csv")), StandardCharsets.UTF_8));
		try
		{
			out.println("\"REPOSITORY\",\"GUID\",\"REFERENCE\",\"LOCALE\",\"NAME\"");
			for (Site repository : repositories)
			{
				NSArray objects = source.objects(repository);
				NSArray<Locale> locales = repository.availableLocales();
				// A null answer from the source counts as no objects.
				for (int i = 0; objects != null && i < objects.count(); i++)
				{
					AbstractEO eo = (AbstractEO) objects.objectAtIndex(i);
					// One row per locale of the repository, so an object in a repository without
					// locales writes no rows but is still counted.
					for (Locale locale : locales)
					{
						out.println(csv(repository.referenceKey()) + "," + csv(eo.guid()) + "," + csv(referenceOf(eo)) + ","
								+ csv(locale.localeCode()) + "," + csv(nameOf(eo, locale)));
					}
					// Counts objects, not rows: 3 objects in a repository with 2 locales give 6
					// rows and a count of 3.
					count++;
				}
			}
			// PrintWriter swallows write errors; checkError flushes and reports whether any
			// occurred, turning a silent failure into an IOException.
			if (out.checkError())
				throw new IOException("Cannot write the lookup file " + new File(dir, kind + ".csv"));
		}
		finally
		{
			out.close();
		}
		// Logged only after the file is complete; an IOException or a lambda's
		// IllegalStateException skips this line.
		log(kind + ": " + count + " objects");
	}

	public void generateRepositoryEvents() throws IOException
	{
		// The repository itself is its only object, giving one row per locale.
		generate("repository", repository -> new NSArray<Site>(repository));
	}

	public void generateCategoryEvents() throws IOException
	{
		generate("category", repository -> repository.tagList());
	}

	public void generateContentEvents() throws IOException
	{
		generate("content", repository -> fetchForRepository(Content.eoEntityName(), "ownerSite", repository));
	}

	public void generateRecommendationEvents() throws IOException
	{
		generate("recommendation", repository -> fetchForRepository(ContentRecommendation.eoEntityName(), "content.ownerSite", repository));
	}

	public void generateBoardEvents() throws IOException
	{
		generate("board", repository -> fetchForRepository(DiscussionBoard.eoEntityName(), "ownerSite", repository));
	}

	public void generateForumEvents() throws IOException
	{
		generate("forum", repository -> fetchForRepository(DBForum.eoEntityName(), "discussionBoard.ownerSite", repository));
	}

	public void generateTopicEvents() throws IOException
	{
		generate("topic", repository -> fetchForRepository(DBTopic.eoEntityName(), "forum.discussionBoard.ownerSite", repository));
	}

	public void generateMessageEvents() throws IOException
	{
		generate("message", repository -> fetchForRepository(DBMessage.eoEntityName(), "topic.forum.discussionBoard.ownerSite", repository));
	}

	public void generateUserGroupEvents() throws IOException
	{
		generate("usergroup", repository -> repository.userGroups());
	}

	public void generateUserEvents() throws IOException
	{
		generate("user", repository -> fetchForRepository(UserInformation.eoEntityName(), "ownerSite", repository));
	}

	public void generateReputationEvents() throws IOException
	{
		generate("reputation", repository -> {
			try
			{
				ReputationConfig config = ReputationServices.reputationForRepository(repository);
				// A repository without a reputation configuration contributes no rows.
				return config == null ? NSArray.EmptyArray : ReputationLevel.levelsForReputation(config);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Reputation model of " + repository.referenceKey() + " cannot be read", e);
			}
		});
	}

	public void generateViewEvents() throws IOException
	{
		generate("view", repository -> repository.allChildren());
	}

	public void generateWorkflowEvents() throws IOException
	{
		generate("workflow", repository -> fetchForRepository(Workflow.eoEntityName(), "ownerSite", repository));
	}

	public void generateWorkflowStepEvents() throws IOException
	{
		generate("workflowstep", repository -> fetchForRepository(WorkflowStep.eoEntityName(), "workflow.ownerSite", repository));
	}

	public void generateWorkTeamEvents() throws IOException
	{
		generate("workteam", repository -> fetchForRepository(WorkTeam.eoEntityName(), "ownerSite", repository));
	}

	public void generateChannelEvents() throws IOException
	{
		generate("channel", repository -> fetchForRepository(ContentChannel.eoEntityName(), "site", repository));
	}

	public void generateLocaleEvents() throws IOException
	{
		// Each locale is also a row key here, so a repository with 2 locales yields 4 rows, one
		// per locale pair.
		generate("locale", repository -> repository.availableLocales());
	}

	public void generateSurveyTemplateEvents() throws IOException
	{
		generate("surveytemplate", repository -> fetchForRepository(Survey.eoEntityName(), "ownerSite", repository));
	}

	public void generateSurveyQuestionEvents() throws IOException
	{
		generate("surveyquestion", repository -> fetchForRepository(SurveyQuestion.eoEntityName(), "survey.ownerSite", repository));
	}

	public void generateSurveyAnswerEvents() throws IOException
	{
		generate("surveyanswer", repository -> fetchForRepository(SurveyAnswer.eoEntityName(), "surveyQuestion.survey.ownerSite", repository));
	}
}
