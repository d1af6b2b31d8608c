package com.renrevia.services.application;

import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;

/**
 * Base class of the product's direct actions.
 */
public class CVDirectAction extends WODirectAction {

	public CVDirectAction(WORequest aRequest) {
		super(aRequest);
	}
}
