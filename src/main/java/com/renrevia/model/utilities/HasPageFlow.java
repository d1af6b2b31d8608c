package com.renrevia.model.utilities;

/**
 * A page that takes part in a page flow: it keeps the flow that brought the user to it, so that
 * cancel or back can return along the same way.
 */
public interface HasPageFlow<T> {

	public StackPageFlow<T> getPageFlow();

	public void setPageFlow(StackPageFlow<T> pageFlow);
}
