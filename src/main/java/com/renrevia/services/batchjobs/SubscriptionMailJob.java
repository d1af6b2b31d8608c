package com.renrevia.services.batchjobs;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.BatchJob;
import com.renrevia.model.BatchStatus;
import com.renrevia.model.ContentText;
import com.renrevia.model.DBMessage;
import com.renrevia.model.DBTopic;
import com.renrevia.model.Site;
import com.renrevia.model.Subscription;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.CVMail;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Mails the subscribers of a repository what changed in what they subscribed to. A repository has one such
 * job per mailing interval (every 5 minutes, daily, every two days, weekly; made with the repository); each
 * run looks at the changes since its own last run (or, before its first run, over its interval) and sends
 * every active, unexpired subscription with changes one mail to its user. What a subscription covers
 * depends on its type: 1 the published versions of a channel's documents (in its locale), 2 the published
 * versions of one document (in its locale), 3 the new topics and messages of a forum, 4 the new messages of
 * a topic, 5 the published versions of documents in its categories.
 */
public class SubscriptionMailJob extends BatchJobBase
{
	private static Logger logger = Logger.getLogger(SubscriptionMailJob.class);

	public static final int TYPE_CHANNEL = 1;
	public static final int TYPE_CONTENT = 2;
	public static final int TYPE_FORUM = 3;
	public static final int TYPE_TOPIC = 4;
	public static final int TYPE_CATEGORY = 5;

	/** The interval of a job whose record gives none: a day, in minutes. */
	private static final long DEFAULT_DELAY_MINUTES = 1440;

	/** The name of the job being run (its BatchJob record has the interval). */
	private String jobName = null;

	public String getDisplayName()
	{
		return "BATCHJOB_SUBSCRIPTIONMAIL_NAME";
	}

	public String getDescription()
	{
		return "BATCHJOB_SUBSCRIPTIONMAIL_DESCRIPTION";
	}

	/**
	 * Keeps the job's name, which names its BatchJob record, and runs the job.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		jobName = context.getJobDetail().getKey().getName();
		super.execute(context);
	}

	protected String runJob(EOEditingContext ec, Site site) throws Exception
	{
		NSTimestamp now = new NSTimestamp();
		NSTimestamp windowStart = windowStart(ec, site, now);

		CVConfigurationManager config = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());
		String host = config.valueForKey("SMTP_HOST");
		boolean useAuth = config.isValueTrue("SMTP_USE_AUTHENTICATION");
		String smtpUser = config.valueForKey("SMTP_USER_NAME");
		String smtpPassword = config.valueForKey("SMTP_PASSWORD");
		String from = config.valueForKey("ADMIN_EMAIL");

		NSArray subscriptions = AbstractEO.fetchWithQualifier(ec, Subscription.eoEntityName(),
				AbstractEO.equalsQualifier("active", AbstractEO.yes()));
		int checked = 0;
		int mailed = 0;
		int failed = 0;
		for (int i = 0; i < subscriptions.count(); i++)
		{
			Subscription subscription = (Subscription) subscriptions.objectAtIndex(i);
			NSTimestamp endDate = (NSTimestamp) subscription.storedValueForKey("endDate");
			if (endDate != null && endDate.before(now))
				continue;
			String userID = (String) subscription.storedValueForKey("userID");
			UserInformation user = userID == null ? null : UserInformation.userWithRecordIDInSite(ec, userID);
			if (user == null || user.ownerSite() != site || user.email() == null || user.email().trim().length() == 0)
				continue;
			checked++;

			// changes made before the subscription was made are not the subscriber's concern
			NSTimestamp since = windowStart;
			NSTimestamp lastCrawl = (NSTimestamp) subscription.storedValueForKey("lastCrawl");
			if (lastCrawl != null && lastCrawl.after(since))
				since = lastCrawl;

			NSArray<String> changes = changesFor(ec, site, subscription, since);
			if (changes.count() == 0)
				continue;
			try
			{
				String subject = text("SUBSCRIPTION_MAIL_SUBJECT", user) + ": " + subscription.name();
				StringBuilder body = new StringBuilder();
				body.append(text("SUBSCRIPTION_MAIL_INTRODUCTION", user)).append(" ").append(subscription.name()).append("\n\n");
				for (String change : changes)
					body.append("- ").append(change).append("\n");
				CVMail.sendPlainTextMail(host, useAuth, smtpUser, smtpPassword, from,
						new NSArray(user.email().trim()), null, null, subject, body.toString());
				mailed++;
			}
			catch (Exception e)
			{
				logger.error("Could not mail subscription " + subscription.name() + " to " + user.email(), e);
				failed++;
			}
		}
		String output = "Subscriptions checked: " + checked + ", mails sent: " + mailed + ", mails failed: " + failed;
		if (failed > 0 && mailed == 0)
			throw new Exception(output);
		return output;
	}

	/**
	 * Changes are looked for since this job's last run, or over its interval when it never ran.
	 */
	private NSTimestamp windowStart(EOEditingContext ec, Site site, NSTimestamp now) throws Exception
	{
		BatchJob job = jobName == null ? null : BatchJob.getMatchingBatchJob(ec, jobName, site.referenceKey());
		if (job != null)
		{
			BatchStatus last = job.getLastExecute(ec);
			if (last != null && last.dateFired() != null)
				return last.dateFired();
		}
		long delayMinutes = (job == null || job.delay() == null || job.delay().longValue() <= 0) ? DEFAULT_DELAY_MINUTES : job.delay().longValue();
		return new NSTimestamp(now.getTime() - delayMinutes * 60 * 1000L);
	}

	/**
	 * One line for each change the subscription covers since the given time, oldest first.
	 */
	private NSArray<String> changesFor(EOEditingContext ec, Site site, Subscription subscription, NSTimestamp since)
	{
		NSMutableArray<String> changes = new NSMutableArray<String>();
		Integer type = subscription.subscriptionType();
		if (type == null)
			return changes;
		NSArray byDate = new NSArray(EOSortOrdering.sortOrderingWithKey("dateModified", EOSortOrdering.CompareAscending));
		switch (type.intValue())
		{
		case TYPE_CHANNEL:
		case TYPE_CONTENT:
		{
			NSMutableArray args = new NSMutableArray();
			StringBuilder format = new StringBuilder("dateModified > %@ and published = %@");
			args.addObject(since);
			args.addObject(AbstractEO.yes());
			if (type.intValue() == TYPE_CONTENT)
			{
				if (subscription.content() == null)
					return changes;
				format.append(" and content = %@");
				args.addObject(subscription.content());
			}
			else
			{
				if (subscription.contentChannel() == null)
					return changes;
				format.append(" and contentChannel = %@");
				args.addObject(subscription.contentChannel());
			}
			if (subscription.locale() != null)
			{
				format.append(" and locale = %@");
				args.addObject(subscription.locale());
			}
			NSArray texts = AbstractEO.fetchWithQualifierAndSortOrdering(ec, ContentText.eoEntityName(),
					EOQualifier.qualifierWithQualifierFormat(format.toString(), args), byDate);
			for (int i = 0; i < texts.count(); i++)
				changes.addObject(describe((ContentText) texts.objectAtIndex(i)));
			break;
		}
		case TYPE_CATEGORY:
		{
			NSArray<Tag> tags = subscription.tags();
			if (tags == null || tags.count() == 0)
				return changes;
			NSArray texts = AbstractEO.fetchWithQualifierAndSortOrdering(ec, ContentText.eoEntityName(),
					EOQualifier.qualifierWithQualifierFormat("dateModified > %@ and published = %@ and site = %@",
							new NSArray(new Object[] { since, AbstractEO.yes(), site })), byDate);
			for (int i = 0; i < texts.count(); i++)
			{
				ContentText text = (ContentText) texts.objectAtIndex(i);
				NSArray<Tag> categories = text.categories();
				for (int j = 0; categories != null && j < categories.count(); j++)
				{
					if (tags.containsObject(categories.objectAtIndex(j)))
					{
						changes.addObject(describe(text));
						break;
					}
				}
			}
			break;
		}
		case TYPE_FORUM:
		{
			if (subscription.dBForum() == null)
				return changes;
			NSArray byDateAdded = new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareAscending));
			NSArray topics = AbstractEO.fetchWithQualifierAndSortOrdering(ec, DBTopic.eoEntityName(),
					EOQualifier.qualifierWithQualifierFormat("dateAdded > %@ and published = %@ and forum = %@",
							new NSArray(new Object[] { since, AbstractEO.yes(), subscription.dBForum() })), byDateAdded);
			for (int i = 0; i < topics.count(); i++)
			{
				DBTopic topic = (DBTopic) topics.objectAtIndex(i);
				changes.addObject(topic.title() + " (" + topic.dateAdded() + ")");
			}
			NSArray messages = AbstractEO.fetchWithQualifierAndSortOrdering(ec, DBMessage.eoEntityName(),
					EOQualifier.qualifierWithQualifierFormat("dateAdded > %@ and published = %@ and topic.forum = %@",
							new NSArray(new Object[] { since, AbstractEO.yes(), subscription.dBForum() })), byDateAdded);
			for (int i = 0; i < messages.count(); i++)
				changes.addObject(describe((DBMessage) messages.objectAtIndex(i)));
			break;
		}
		case TYPE_TOPIC:
		{
			if (subscription.dBTopic() == null)
				return changes;
			NSArray messages = AbstractEO.fetchWithQualifierAndSortOrdering(ec, DBMessage.eoEntityName(),
					EOQualifier.qualifierWithQualifierFormat("dateAdded > %@ and published = %@ and topic = %@",
							new NSArray(new Object[] { since, AbstractEO.yes(), subscription.dBTopic() })),
					new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareAscending)));
			for (int i = 0; i < messages.count(); i++)
				changes.addObject(describe((DBMessage) messages.objectAtIndex(i)));
			break;
		}
		default:
			break;
		}
		return changes;
	}

	/** Document id, version, master identifiers and the date of the change. */
	private static String describe(ContentText text)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(text.documentID()).append(" ").append(text.version());
		if (text.indexMasterIdentifiers() != null && text.indexMasterIdentifiers().length() > 0)
			sb.append(" ").append(text.indexMasterIdentifiers());
		sb.append(" (").append(text.dateModified()).append(")");
		return sb.toString();
	}

	/** The message title, its topic and the date it was posted. */
	private static String describe(DBMessage message)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(message.title());
		if (message.topic() != null)
			sb.append(" - ").append(message.topic().title());
		sb.append(" (").append(message.dateAdded()).append(")");
		return sb.toString();
	}

	/** The UI text in the subscriber's language. */
	private static String text(String key, UserInformation user)
	{
		return CVLocalizedResourceManager.resourceForKeyAndLocale(key, user.locale());
	}
}
