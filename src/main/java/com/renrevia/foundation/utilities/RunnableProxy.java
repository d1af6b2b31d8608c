package com.renrevia.foundation.utilities;

/**
 * Runs a task on another thread with the IQ session ID chosen when the proxy was made: the one
 * of the starting (foreground) thread, or a fresh one.
 */
public class RunnableProxy implements Runnable {

	private final Runnable target;
	private final String foregroundIQSessionID;
	private final IQSession.Propgation propagation;

	public RunnableProxy(Runnable target, IQSession.Propgation propagation) {
		this.target = target;
		this.propagation = propagation;
		this.foregroundIQSessionID = IQSession.currentIQSessionID();
	}

	public void run() {
		String previous = IQSession.clearIQSessionID();
		try {
			if (propagation == IQSession.Propgation.USE_FG_IQ_SESSION_ID && foregroundIQSessionID != null) {
				IQSession.setIQSessionID(foregroundIQSessionID);
			}
			target.run();
		}
		finally {
			if (previous != null) {
				IQSession.setIQSessionID(previous);
			}
			else {
				IQSession.clearIQSessionID();
			}
		}
	}
}
