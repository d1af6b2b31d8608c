package com.renrevia.infra;

import com.renrevia.search.UserInfo;

/**
 * The execution context of the current thread: what is known about the request being served
 * (for now the user it runs for), for code far from the web layer such as the search client.
 */
public class ArchExecution {

	private static final ThreadLocal<ArchExecution> CONTEXT = new ThreadLocal<ArchExecution>();

	private final RequestInfo requestInfo = new RequestInfo();

	/** The context of the current thread, created on first use. */
	public static ArchExecution assureContext() {
		ArchExecution context = CONTEXT.get();
		if (context == null) {
			context = new ArchExecution();
			CONTEXT.set(context);
		}
		return context;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public static class RequestInfo {
		private UserInfo userInfo;

		public UserInfo getUserInfo() {
			return userInfo;
		}

		public void setUserInfo(UserInfo userInfo) {
			this.userInfo = userInfo;
		}
	}
}
