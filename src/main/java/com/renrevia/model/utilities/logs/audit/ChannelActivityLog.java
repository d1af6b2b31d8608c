/*
 * Writes ACTIVITYLOG rows for content channels with no user id or details. Add and update name the
 * entry in the given locale, and delete uses the channel's reference key.
 */
package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.ContentChannel;
import com.renrevia.model.Locale;

/** Activity log of content channels. */
public class ChannelActivityLog extends ActivityLog {

	public static void logAddChannel(ContentChannel channel, Locale locale) {
		log("ADD_CHANNEL", channel, channel.name(locale), null, null);
	}

	public static void logUpdateChannel(ContentChannel channel, Locale locale) {
		log("UPDATE_CHANNEL", channel, channel.name(locale), null, null);
	}

	public static void logDeleteChannel(ContentChannel channel) {
		log("DELETE_CHANNEL", channel, channel.referenceKey(), null, null);
	}
}
