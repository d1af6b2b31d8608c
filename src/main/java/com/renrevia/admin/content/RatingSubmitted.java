/*
 * WebObjects component with no logic of its own; it only passes its context up.
 */
package com.renrevia.admin.content;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class RatingSubmitted extends WOComponent {
    public RatingSubmitted(WOContext context) {
        super(context);
    }
}
