package com.renrevia.services.search;

import java.util.Collection;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Builds the Lucene queries of the search engine: criteria given as query text (the full text
 * search string, attribute values) and criteria on the keyword fields of the index.
 */
public class LuceneQuery {

	private LuceneQuery() {
	}

	/**
	 * The text with the characters that the query syntax reads as operators escaped, so that it is
	 * searched for as written (e.g. a date "2024-05-01 10:00:00.0").
	 */
	public static String escapeLuceneSpecialChar(String text) {
		return text == null ? null : QueryParser.escape(text);
	}

	/** A query parser that, unless exact, also matches the words of a query as the start of longer words. */
	private static class Parser extends QueryParser {
		private final boolean exact;

		Parser(String field, Analyzer analyzer, boolean exact) {
			super(field, analyzer);
			this.exact = exact;
		}

		protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
			Query query = super.getFieldQuery(field, queryText, quoted);
			if (!exact && !quoted && query instanceof TermQuery) {
				return new PrefixQuery(((TermQuery) query).getTerm());
			}
			return query;
		}
	}

	/**
	 * The query text (query syntax: words, quoted phrases, AND, OR, NOT, wildcards) on the field;
	 * words are combined with AND when allWords, else with OR. Text that is not valid query syntax
	 * is searched for as plain words. Blank text matches every document.
	 */
	static Query parse(String field, String text, Analyzer analyzer, boolean allWords, boolean exact) {
		if (text == null || text.trim().length() == 0) {
			return new MatchAllDocsQuery();
		}
		Parser parser = new Parser(field, analyzer, exact);
		parser.setDefaultOperator(allWords ? QueryParser.Operator.AND : QueryParser.Operator.OR);
		parser.setAllowLeadingWildcard(true);
		try {
			return parser.parse(text);
		}
		catch (ParseException e) {
			try {
				return parser.parse(QueryParser.escape(text));
			}
			catch (ParseException again) {
				Query query = parser.createBooleanQuery(field, text, allWords ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
				return query != null ? query : new BooleanQuery.Builder().build();
			}
		}
	}

	/** Every word of the text (lower case; * and ? as wildcards) must occur in the field. */
	static Query words(String field, String text) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for (String word : text.trim().toLowerCase().split("\\s+")) {
			if (word.indexOf('*') >= 0 || word.indexOf('?') >= 0) {
				query.add(new WildcardQuery(new Term(field, word)), BooleanClause.Occur.MUST);
			}
			else {
				query.add(new TermQuery(new Term(field, word)), BooleanClause.Occur.MUST);
			}
		}
		return query.build();
	}

	/** The keyword field holds one of the values. */
	static Query anyOf(String field, Collection<String> values) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for (String value : values) {
			query.add(new TermQuery(new Term(field, value)), BooleanClause.Occur.SHOULD);
		}
		return query.build();
	}

	/** The keyword field holds each of the values. */
	static Query allOf(String field, Collection<String> values) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for (String value : values) {
			query.add(new TermQuery(new Term(field, value)), BooleanClause.Occur.MUST);
		}
		return query.build();
	}
}
