// Stand-in for Project Wonder (er.extensions): the component base class, written from this project's callers.
package er.extensions.components;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ERXComponent extends WOComponent {

	public ERXComponent(WOContext context) {
		super(context);
	}
}
