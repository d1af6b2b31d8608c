/*
 * Builds a JavaMail session from a host string that may carry a ":port" suffix, fills a MIME
 * message with sender, recipients, a UTF-8 subject and the current date, then sends it either over
 * an explicitly connected SMTP transport when authentication is wanted or through Transport.send
 * otherwise. The public send methods all follow this same path: session, message, body, send. Each
 * call makes its own session, so no mail state is shared between calls. The multipart variant
 * turns a SendFailedException that names refused addresses into a returned list instead of an
 * error.
 */
package com.renrevia.services.application;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Sends mail through an SMTP server.
 */
public class CVMail {

	private static final Logger logger = Logger.getLogger(CVMail.class);

	private static Session mailSession(String host, boolean useAuth) {
		Properties properties = new Properties();
		String server = host == null ? "localhost" : host.trim();
		// A trailing ":port" becomes the mail.smtp.port property; for example "smtphost:2525"
		// gives host "smtphost" and port "2525". Requiring colon > 0 keeps a leading colon from
		// being read as a port.
		int colon = server.lastIndexOf(':');
		if (colon > 0) {
			properties.put("mail.smtp.port", server.substring(colon + 1));
			server = server.substring(0, colon);
		}
		properties.put("mail.smtp.host", server);
		properties.put("mail.smtp.auth", String.valueOf(useAuth));
		return Session.getInstance(properties);
	}

	private static Address[] addresses(NSArray values) throws AddressException {
		// Null or empty yields null, so newMessage skips that recipient type instead of setting an
		// empty list. Each entry must be a String, and it is trimmed before parsing.
		if (values == null || values.count() == 0) {
			return null;
		}
		Address[] result = new Address[values.count()];
		for (int i = 0; i < values.count(); i++) {
			result[i] = new InternetAddress(((String) values.objectAtIndex(i)).trim());
		}
		return result;
	}

	private static MimeMessage newMessage(Session session, String from, NSArray tos, NSArray ccs, NSArray bccs, String subject)
			throws MessagingException {
		MimeMessage message = new MimeMessage(session);
		// A blank sender leaves the From header unset.
		if (from != null && from.trim().length() > 0) {
			message.setFrom(new InternetAddress(from.trim()));
		}
		Address[] to = addresses(tos);
		if (to != null) {
			message.setRecipients(Message.RecipientType.TO, to);
		}
		Address[] cc = addresses(ccs);
		if (cc != null) {
			message.setRecipients(Message.RecipientType.CC, cc);
		}
		Address[] bcc = addresses(bccs);
		if (bcc != null) {
			message.setRecipients(Message.RecipientType.BCC, bcc);
		}
		// A null subject is sent as an empty one, encoded as UTF-8 so that non-ASCII subjects
		// survive.
		message.setSubject(subject == null ? "" : subject, "UTF-8");
		message.setSentDate(new Date());
		return message;
	}

	private static void send(Session session, MimeMessage message, boolean useAuth, String userName, String password)
			throws MessagingException {
		// Transport.send saves changes itself, but sendMessage on the authenticated path does not,
		// so this call keeps the headers consistent with the content on both paths.
		message.saveChanges();
		if (useAuth) {
			Transport transport = session.getTransport("smtp");
			// The port, if one was given, comes from the mail.smtp.port property set in
			// mailSession.
			transport.connect(session.getProperty("mail.smtp.host"), userName, password);
			try {
				transport.sendMessage(message, message.getAllRecipients());
			}
			finally {
				// Closing in finally releases the connection even when sendMessage throws.
				transport.close();
			}
		}
		else {
			Transport.send(message);
		}
	}

	/**
	 * Sends a plain text mail.
	 */
	public static void sendPlainTextMail(String host, boolean useAuth, String userName, String password, String from, NSArray tos,
			NSArray ccs, NSArray bccs, String subject, String text) throws MessagingException {
		Session session = mailSession(host, useAuth);
		MimeMessage message = newMessage(session, from, tos, ccs, bccs, subject);
		message.setText(text == null ? "" : text, "UTF-8");
		send(session, message, useAuth, userName, password);
		if (logger.isDebugEnabled()) {
			logger.debug("Mail \"" + subject + "\" sent to " + tos);
		}
	}

	/**
	 * Sends a plain text mail as described by info.
	 */
	public static void sendPlainTextMail(CVMailInfo info) throws MessagingException {
		// Cc and bcc are passed as null, so a mail built from info goes only to its to-addresses.
		sendPlainTextMail(info.host, info.useAuth, info.userName, info.authPass, info.from, info.tos, null, null, info.subject,
				info.textContent);
	}

	/**
	 * Sends a mail with a plain text and an HTML version of its text.
	 * @return the addresses the server refused (empty when all were accepted)
	 */
	public static NSArray sendMultiPartMail(String host, boolean useAuth, String userName, String password, String from, NSArray tos,
			NSArray ccs, NSArray bccs, String subject, String plainText, String htmlText) throws MessagingException {
		Session session = mailSession(host, useAuth);
		MimeMessage message = newMessage(session, from, tos, ccs, bccs, subject);
		// With "alternative", the client shows one of the parts and prefers the later one, so the
		// HTML part is added after the plain part.
		MimeMultipart content = new MimeMultipart("alternative");
		MimeBodyPart plainPart = new MimeBodyPart();
		plainPart.setText(plainText == null ? "" : plainText, "UTF-8");
		content.addBodyPart(plainPart);
		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setContent(htmlText == null ? "" : htmlText, "text/html; charset=UTF-8");
		content.addBodyPart(htmlPart);
		message.setContent(content);
		NSMutableArray badAddresses = new NSMutableArray();
		try {
			send(session, message, useAuth, userName, password);
		}
		catch (SendFailedException e) {
			Address[] invalid = e.getInvalidAddresses();
			Address[] unsent = e.getValidUnsentAddresses();
			for (int i = 0; invalid != null && i < invalid.length; i++) {
				badAddresses.addObject(invalid[i].toString());
			}
			for (int i = 0; unsent != null && i < unsent.length; i++) {
				badAddresses.addObject(unsent[i].toString());
			}
			// When the exception names no addresses, the failure is not about particular
			// recipients, so it is rethrown.
			if (badAddresses.count() == 0) {
				throw e;
			}
			logger.warn("Mail \"" + subject + "\" not delivered to " + badAddresses);
		}
		return badAddresses;
	}
}
