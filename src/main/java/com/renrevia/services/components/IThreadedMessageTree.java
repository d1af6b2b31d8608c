package com.renrevia.services.components;

/**
 * A page that lists messages as a thread and edits them in an IThreadedMessage page.
 */
public interface IThreadedMessageTree {

	/** The page that edits the messages of this list. */
	public IThreadedMessage editMessagePage();

	public void setEditMessagePage(IThreadedMessage value);

	/** This list page, for the edit page to return to. */
	public IThreadedMessageTree thisPage();
}
