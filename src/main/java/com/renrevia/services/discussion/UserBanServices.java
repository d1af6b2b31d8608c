package com.renrevia.services.discussion;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.UserInformation;
import com.webobjects.foundation.NSTimestamp;

/**
 * Bans users from posting, for the number of days the discussion board sets (BANDAYS); a board
 * without a number of days bans for good. The caller saves.
 */
public class UserBanServices
{
	public static void banUser(DiscussionBoard board, UserInformation user)
	{
		Integer days = (board == null) ? null : (Integer) board.storedValueForKey("banDays");
		NSTimestamp until = null;
		if (days != null && days.intValue() > 0)
		{
			until = new NSTimestamp().timestampByAddingGregorianUnits(0, 0, days.intValue(), 0, 0, 0);
		}
		user.takeStoredValueForKey(AbstractEO.yes(), "banned");
		user.takeStoredValueForKey(until, "banUntilDate");
	}
}
