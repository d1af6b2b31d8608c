// Stand-in for Project Wonder (er.extensions): the application base class, written from this project's callers.
package er.extensions.appserver;

import com.webobjects.appserver.WOApplication;

public class ERXApplication extends WOApplication {

	public ERXApplication() {
		super();
	}

	/** Starts the application the WebObjects way (see WOApplication.main). */
	public static void main(String[] argv, Class applicationClass) {
		WOApplication.main(argv, applicationClass);
	}
}
