package com.renrevia.model.utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.webobjects.appserver.WOComponent;

/**
 * The pages a user went through to reach the current page, as a stack: the top is the page to go
 * back to (getCurrentPage). Each entry may carry a memento, the saved state to put back into the
 * page when the flow returns to it. Pages are named by T (page names as Strings in this
 * application).
 */
public class StackPageFlow<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A page that can save its state into a memento and take it back. */
	public interface HasPageMemento<S> {

		public PageMemento<S> createPageMemento();

		public void setPageMemento(PageMemento<S> pageMemento);
	}

	/** The saved state of a page. */
	public static class PageMemento<S> implements Serializable {

		private static final long serialVersionUID = 1L;

		private S state;

		public S getState() {
			return state;
		}

		public void setState(S state) {
			this.state = state;
		}
	}

	private static class Entry<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		final T page;
		final PageMemento<?> memento;

		Entry(T page, PageMemento<?> memento) {
			this.page = page;
			this.memento = memento;
		}
	}

	private final List<Entry<T>> stack = new ArrayList<Entry<T>>();

	private StackPageFlow() {
	}

	private StackPageFlow(StackPageFlow<T> other) {
		if (other != null) {
			stack.addAll(other.stack);
		}
	}

	/** A new flow whose only (current) page is page. */
	public static <T> StackPageFlow<T> newPageFlowStartingWith(T page) {
		StackPageFlow<T> flow = new StackPageFlow<T>();
		flow.stack.add(new Entry<T>(page, null));
		return flow;
	}

	/** A copy of flow (or a new flow when flow is null) with page pushed on top. */
	public static <T> StackPageFlow<T> addToOrCreatePageFlowWith(T page, StackPageFlow<T> flow) {
		return addToOrCreatePageFlowWith(page, null, flow);
	}

	/** A copy of flow (or a new flow when flow is null) with page and its memento pushed on top. */
	public static <T> StackPageFlow<T> addToOrCreatePageFlowWith(T page, PageMemento<?> memento, StackPageFlow<T> flow) {
		StackPageFlow<T> result = new StackPageFlow<T>(flow);
		result.stack.add(new Entry<T>(page, memento));
		return result;
	}

	/** The page to return to, or null when the flow is empty. */
	public T getCurrentPage() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).page;
	}

	/**
	 * Returns to the current page of the flow: creates the page named pageName from the component
	 * the user is leaving, hands it the rest of the flow (when it has a page flow and something is
	 * left) and puts back its saved state (when it keeps mementos).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public WOComponent transitionBackToCurrentPageInFlow(T pageName, WOComponent fromPage) {
		PageMemento memento = null;
		StackPageFlow<T> rest = new StackPageFlow<T>(this);
		if (!rest.stack.isEmpty()) {
			Entry<T> top = rest.stack.remove(rest.stack.size() - 1);
			memento = top.memento;
		}
		WOComponent page = fromPage.pageWithName(String.valueOf(pageName));
		if (page instanceof HasPageFlow && !rest.stack.isEmpty()) {
			((HasPageFlow<T>) page).setPageFlow(rest);
		}
		if (page instanceof HasPageMemento && memento != null) {
			((HasPageMemento) page).setPageMemento(memento);
		}
		return page;
	}
}
