package com.renrevia.services.notification.templates;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.services.application.CVMail;
import com.renrevia.services.application.CVMailInfo;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mail sent for one kind of notification (a task type, or a notice such as a password reset),
 * in one repository and locale: sender, subject, plain text and HTML text, and the notification's
 * options (custom parameters, Y or N). The texts may hold replacement tokens such as
 * ${DOCUMENTID}, filled in when the mail is sent.
 * <p>
 * A repository's own template is kept in a file under config.dir/notifications/&lt;repository&gt;/
 * &lt;locale code&gt;/; without one the template of the SYSTEM repository applies, and without that the
 * default shipped with the product (resource notification/&lt;name&gt;.properties). A template read from
 * the SYSTEM repository or the defaults is the default one ({@link #isDefault}).
 */
public abstract class AbstractNotificationTemplate
{
	private static final Pattern TOKEN = Pattern.compile("\\$\\{([A-Z_]+)\\}");

	/** Custom parameter: whether tasks of this type are created (and notified) at all. */
	public static final String TASK_ENABLED_PARAMETER = "NOTIFICATION_PARAMETER_TASK_ENABLED";

	public String fromAddress = null;
	public String subject = null;
	public String plainText = null;
	public String htmlText = null;

	/** True while the template in use is not the repository's own. */
	public boolean isDefault = true;

	/** The notification's options, by resource key: AbstractEO.yes() or AbstractEO.no(). */
	public NSMutableDictionary customParameters = new NSMutableDictionary();

	private final int type;
	private final String name;
	private final Site site;
	private final Locale locale;

	protected AbstractNotificationTemplate(int type, String name, Site site, Locale locale)
	{
		this.type = type;
		this.name = name;
		this.site = site;
		this.locale = locale;
	}

	/**
	 * @return the notification type (task type for task notifications)
	 */
	public int type()
	{
		return type;
	}

	/**
	 * @return the replacement tokens this notification fills in, e.g. DOCUMENTID
	 */
	protected abstract NSArray<String> replacementKeys();

	/**
	 * @return the resource keys of the texts that describe the replacement tokens, in the order
	 *         of the tokens
	 */
	public NSArray<String> replacementResources()
	{
		NSMutableArray<String> resources = new NSMutableArray<String>();
		for (String key : replacementKeys())
			resources.addObject("NOTIFICATION_TOKEN_" + key);
		return resources;
	}

	/**
	 * Checks the template: it must have a sender, a subject and a text, and use only its own
	 * replacement tokens.
	 * 
	 * @throws CVException naming what is wrong
	 */
	public void init() throws CVException
	{
		if (isBlank(fromAddress) || isBlank(subject) || isBlank(plainText))
			throw new CVException("Notification template " + name + " lacks a sender, subject or text");
		for (String text : new String[] { subject, plainText, htmlText })
		{
			if (text == null)
				continue;
			Matcher m = TOKEN.matcher(text);
			while (m.find())
			{
				if (!replacementKeys().containsObject(m.group(1)))
					throw new CVException("Notification template " + name + " uses the unknown token " + m.group());
			}
		}
	}

	private static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return true when the option is set (Y)
	 */
	public boolean isParameterSet(String parameter)
	{
		Object value = customParameters.objectForKey(parameter);
		return value instanceof String && ((String) value).trim().equalsIgnoreCase(AbstractEO.yes());
	}

	/**
	 * Reads the template: the repository's own, the SYSTEM repository's, or the default.
	 */
	void load() throws CVIOException
	{
		File file = siteFile(site);
		if (file.isFile())
		{
			read(file);
			isDefault = site.isSystemSite();
			return;
		}
		// a translation saved on the notification translation page (Tools > Notifications)
		com.webobjects.eocontrol.EOEditingContext ec = com.renrevia.model.EOFactory.actionEditingContext();
		NSArray translations = com.renrevia.model.Notification.storedNotifications(ec, (Site) com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, site),
				locale == null ? null : locale.guid(), Integer.valueOf(type));
		// its texts replace those of the default template, whose options still apply
		com.renrevia.model.Notification translation = translations.count() > 0 && !site.isSystemSite()
				? (com.renrevia.model.Notification) translations.objectAtIndex(0) : null;
		File systemFile = new File(new File(new File(notificationDirectory(), "SYSTEM"), localeCode()), name + ".properties");
		if (systemFile.isFile())
		{
			read(systemFile);
			isDefault = true;
			applyTranslation(translation);
			return;
		}
		InputStream in = AbstractNotificationTemplate.class.getResourceAsStream("/notification/" + name + ".properties");
		if (in == null)
			throw new CVIOException("No default notification template " + name);
		try
		{
			apply(in);
		}
		finally
		{
			closeQuietly(in);
		}
		isDefault = true;
		applyTranslation(translation);
	}

	private void applyTranslation(com.renrevia.model.Notification n)
	{
		if (n == null)
			return;
		fromAddress = n.fromEmail();
		subject = n.subject();
		plainText = n.text();
		htmlText = n.html();
		isDefault = false;
	}

	private void read(File file) throws CVIOException
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			apply(in);
		}
		catch (IOException e)
		{
			throw new CVIOException(e);
		}
		finally
		{
			closeQuietly(in);
		}
	}

	private void apply(InputStream in) throws CVIOException
	{
		Properties p = new Properties();
		try
		{
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			p.load(reader);
		}
		catch (IOException e)
		{
			throw new CVIOException(e);
		}
		fromAddress = p.getProperty("from", fromAddress);
		subject = p.getProperty("subject");
		plainText = p.getProperty("text");
		htmlText = p.getProperty("html");
		customParameters = new NSMutableDictionary();
		for (String key : p.stringPropertyNames())
		{
			if (key.startsWith("param."))
				customParameters.setObjectForKey(p.getProperty(key), key.substring("param.".length()));
		}
	}

	private static void closeQuietly(InputStream in)
	{
		try
		{
			if (in != null)
				in.close();
		}
		catch (IOException e)
		{
			// nothing was written, nothing is lost
		}
	}

	/**
	 * Stores the template as the repository's own for its locale.
	 */
	public void saveFile() throws CVIOException
	{
		Properties p = new Properties();
		p.setProperty("from", fromAddress == null ? "" : fromAddress);
		p.setProperty("subject", subject == null ? "" : subject);
		p.setProperty("text", plainText == null ? "" : plainText);
		p.setProperty("html", htmlText == null ? "" : htmlText);
		for (Object key : customParameters.allKeys())
			p.setProperty("param." + key, String.valueOf(customParameters.objectForKey(key)));
		File file = siteFile(site);
		file.getParentFile().mkdirs();
		Writer out = null;
		try
		{
			out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			p.store(out, "Notification template " + name);
		}
		catch (IOException e)
		{
			throw new CVIOException(e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				throw new CVIOException(e);
			}
		}
		isDefault = site.isSystemSite();
	}

	/**
	 * Drops the repository's own template, so the default applies again.
	 */
	public void revertToDefault() throws CVIOException
	{
		File file = siteFile(site);
		if (file.isFile() && !file.delete())
			throw new CVIOException("Cannot delete " + file);
		// and its translation in this locale
		com.webobjects.eocontrol.EOEditingContext ec = com.renrevia.model.EOFactory.actionEditingContext();
		NSArray translations = com.renrevia.model.Notification.storedNotifications(ec, (Site) com.webobjects.eoaccess.EOUtilities.localInstanceOfObject(ec, site),
				locale == null ? null : locale.guid(), Integer.valueOf(type));
		for (int i = 0; i < translations.count(); i++)
			ec.deleteObject((com.renrevia.model.Notification) translations.objectAtIndex(i));
		ec.saveChanges();
	}

	private String localeCode()
	{
		return locale == null ? "default" : locale.localeCode();
	}

	private File siteFile(Site s)
	{
		return new File(new File(new File(notificationDirectory(), s.referenceKey()), localeCode()), name + ".properties");
	}

	private static File notificationDirectory()
	{
		return new File(Application.getProperty("config.dir"), "notifications");
	}

	/**
	 * Replaces the tokens of a text by their values; tokens without a value become empty.
	 */
	protected static String fill(String text, Map<String, String> values)
	{
		if (text == null)
			return null;
		Matcher m = TOKEN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String value = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Sends the notification to the given addresses, with the tokens filled in.
	 * 
	 * @param mailInfo the mail server settings; its sender is used when the template has none
	 */
	public void send(CVMailInfo mailInfo, NSArray<String> tos, Map<String, String> values) throws Exception
	{
		if (tos == null || tos.count() == 0)
			return;
		String from = isBlank(fromAddress) ? mailInfo.from : fromAddress;
		if (isBlank(htmlText))
			CVMail.sendPlainTextMail(mailInfo.host, mailInfo.useAuth, mailInfo.userName, mailInfo.authPass, from, tos, null, null,
					fill(subject, values), fill(plainText, values));
		else
			CVMail.sendMultiPartMail(mailInfo.host, mailInfo.useAuth, mailInfo.userName, mailInfo.authPass, from, tos, null, null,
					fill(subject, values), fill(plainText, values), fill(htmlText, values));
	}
}
