// Stand-in for Project Wonder (er.extensions): selector helpers, written from this project's callers.
package er.extensions.foundation;

import com.webobjects.foundation.NSNotification;
import com.webobjects.foundation.NSSelector;

public class ERXSelectorUtilities {

	/** The selector of the method name(NSNotification), for notification observers. */
	public static NSSelector notificationSelector(String name) {
		return new NSSelector(name, new Class[] { NSNotification.class });
	}
}
