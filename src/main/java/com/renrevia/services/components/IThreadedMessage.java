package com.renrevia.services.components;

/**
 * The edit page of a message in a threaded list of messages (IThreadedMessageTree).
 */
public interface IThreadedMessage {

	/** The list page to return to. */
	public IThreadedMessageTree previousPage();

	public void setPreviousPage(IThreadedMessageTree value);
}
