package com.renrevia.search;

/**
 * One result of the search engine's answer.
 */
public class RenreviaResult {

	/** The id the engine knows the result by. */
	public String answerid;
	/** IM (a document of the repository), DISCUSSION (a discussion topic), HTML, PDF or MS-WORD. */
	public String docType;
	/** The id of the document or topic in the repository (IM and DISCUSSION results). */
	public String guid;
	/** The locale code of the result. */
	public String locale;
	public String title;
	/** The address the engine opens the result with. */
	public String titleUrl;
	/** The address of the document itself. */
	public String url;
	/** Text of the result with the words searched for. */
	public String excerpt;
	/** What the engine needs to highlight the words searched for in the opened document. */
	public String highlightinfo;
	/** The relevance of the result, as shown (e.g. "Relevancy: 87%"). */
	public String relevancy;
	/** The wizard (refining questions) the result starts, or null. */
	public String wizardId;
	/** The parameters to open the result with when they differ from its own id and address, or null. */
	public LinkParams linkParams;

	/** The parameters a result is opened with. */
	public static class LinkParams {
		private final String answerId;
		private final String turl;

		public LinkParams(String answerId, String turl) {
			this.answerId = answerId;
			this.turl = turl;
		}

		public String getAnswerId() {
			return answerId;
		}

		public String getTurl() {
			return turl;
		}
	}
}
