package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;

/**
 * Hands out editing contexts for work outside a session (threads, single actions) and locks
 * them around that work.
 */
public class EOFactory
{
	/** A new editing context of its own, for one action or thread. */
	public static EOEditingContext actionEditingContext()
	{
		return new EOEditingContext();
	}

	/**
	 * A new editing context for an action that works on objects of the given context; the
	 * caller brings them over with EOUtilities.localInstanceOfObject.
	 */
	public static EOEditingContext actionEditingContext(EOEditingContext source)
	{
		return new EOEditingContext();
	}

	/** A new editing context for reading. */
	public static EOEditingContext editingContext()
	{
		return new EOEditingContext();
	}

	public static void lock(EOEditingContext ec)
	{
		if (ec != null)
			ec.lock();
	}

	public static void unlock(EOEditingContext ec)
	{
		if (ec != null)
			ec.unlock();
	}
}
