package com.renrevia.admin.content;

import com.renrevia.model.Locale;
import com.renrevia.services.application.TokenScanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.cyberneko.html.HTMLEntities;

/*
 * TODO
 *     - unescapeHTMLRecursively gets used in a few places; can we eliminate some of these?
 */
public class GSRTextReplacer {

  private static Logger logger = Logger.getLogger(GSRTextReplacer.class);


  /**
   * Settings fixed at construction. All but retainCase shape the compiled pattern. retainCase is
   * read for each match in replace.
   */
  private final String  findText;
  private final String  replaceText;
  private final boolean matchWholeWordsOnly;
  private final boolean matchCase;
  private final boolean retainCase;


  /**
   * matcher and replacedText are reused by every call to replace, so one instance must not serve
   * two threads at once.
   */
  private Matcher               matcher;
  private GSRReplacementTexts   replacementTexts;
  private StringBuffer          replacedText = new StringBuffer();
  /**
   * Accumulates across calls to replace until resetForNewDocument sets it back to zero.
   */
  private int                   replacementCount = 0;

  private GSRPatternBuilder     builder;
  private String                findPatternStr;

  /**
   * Captured once at construction. A later change of log level does not change this instance's
   * checks, but _debug still checks the logger on every call.
   */
  private boolean DEBUG = logger.isDebugEnabled();


  public GSRTextReplacer( String findText,
                          String replaceText,
                          boolean matchWholeWordsOnly,
                          boolean matchCase,
                          boolean retainCase ) {

    this.findText             = findText;
    this.replaceText          = replaceText;
    this.matchWholeWordsOnly  = matchWholeWordsOnly;
    this.matchCase            = matchCase;
    this.retainCase           = retainCase;

    init();

  }


  private void init() {

    builder         = new GSRPatternBuilder();
    findPatternStr  = builder.createFindPatternStr( findText, matchCase );

    // Word boundaries in front of and after find pattern.
    if ( matchWholeWordsOnly ) {
      // \b needs a word character on one side. "cat" then does not match inside "concatenate". A
      // find text that starts or ends with a non-word character needs a word character next to it
      // to match.
      findPatternStr = "\\b" + findPatternStr + "\\b";
    }

    if ( DEBUG ) {
      debug( "      findText: [" + findText + "]");
      debug( "findPatternStr: [" + findPatternStr + "]" );
      debug( "   replaceText: [" + replaceText + "]" );
    }

    Pattern pattern = null;
    // Use case-sensitive search if requested.
    if ( matchCase ) {
        pattern = Pattern.compile( findPatternStr );
    }
    else {
      // Configure case-insensitive search with unicode
      // handling, if appropriate for the find pattern.
      int   flags;
      // CASE_INSENSITIVE alone folds only US-ASCII letters. UNICODE_CASE extends folding to other
      // letters, at some cost, so it is added only when the find text needs it.
      if ( builder.findHasUnicode() ) {
        flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
      }
      else {
        flags = Pattern.CASE_INSENSITIVE;
      }
      pattern = Pattern.compile( findPatternStr, flags );
    }

    // Bound to empty input here. replace re-points it to each text with reset.
    matcher = pattern.matcher( "" );

    if ( DEBUG ) {
      debug( "MatchCase=" + matchCase +
             ", hasUnicode=" + builder.findHasUnicode() +
             ", Pattern:" + pattern.toString() );
    }

  }


  public String unescapedFindText() {
      return builder.unescapedFindText();
  }

  public String findPatternStr() {
    return findPatternStr;
  }

  public int getReplacementCount() {
      return replacementCount;
  }

  public void resetForNewDocument() {
    replacementCount = 0;
  }


  /**
   * Built on first use, so texts without a match never create it.
   */
  private GSRReplacementTexts replacementTexts() {

    if ( replacementTexts == null ) {
      replacementTexts  = new GSRReplacementTexts( replaceText );
    }

    return replacementTexts;

  }


  // If any text was replaced, returns the text with all replacements
  // applied.  Returns null if no replacements were made.
  public String replace( String text,
                         Locale locale ) {

    // A null text gives the same result as a text with no replacements.
    if ( text == null ) {
      return null;
    }

    // Temporarily converts special tokens into their
    // display form. They are converted back when done.
    text  = TokenScanner.prepareTokensForDisplaying( text );

    // Drops the output of the previous call.
    replacedText.setLength( 0 );
    matcher.reset( text );

    int             initialReplacementCount;
    String          replacementText;
    String          textMatched;
    int             groupCount;
    boolean[]       caseFlags;
    boolean         firstIsUpper;
    boolean         allAreUpper;
    boolean         allAreLower;
    boolean         matchedHTMLEntities;

    // replacementCount spans documents, so only a rise above this value shows that this text had
    // matches.
    initialReplacementCount  = replacementCount;

    // Repeatedly locate a match and replace that match
    // with an escaped, replaceText.  From each replaced
    // text, assemble the complete text after all replacements
    // are done.

    while ( matcher.find() ) {

      groupCount            = matcher.groupCount();
      matchedHTMLEntities   = false;

      if ( groupCount > 0 ) {
        matchedHTMLEntities = builder.matchedHTMLEntities( matcher );
      }

      if ( DEBUG ) {
        debugGroups( matcher );
        debug( "matchedHTMLEntities=" + matchedHTMLEntities + ", retainCase=" + retainCase );
      }

      // The escaped variants are used when the match came through an HTML entity form.
      replacementText = matchedHTMLEntities ? replacementTexts().escapedReplaceText()
                                            : replacementTexts().replaceText();

      if ( retainCase ) {

        textMatched = matcher.group();

        // A zero-length match keeps the default replacement text.
        if ( textMatched.length() > 0 ) {

          caseFlags     = analyzeCase( textMatched );
          firstIsUpper  = caseFlags[ 0 ];
          allAreUpper   = caseFlags[ 1 ];
          allAreLower   = caseFlags[ 2 ];

          // All-upper must be tested before first-upper, because an all-upper match also starts
          // upper case. "CAT" gives upper case, "Cat" gives first-upper, "cat" gives lower case. A
          // single "C" counts as all upper.
          if ( allAreUpper ) {
            replacementText = matchedHTMLEntities ? replacementTexts().escapedReplaceTextInUpperCase()
                                                  : replacementTexts().replaceTextInUpperCase();
          }
          else if ( allAreLower ) {
            replacementText = matchedHTMLEntities ? replacementTexts().escapedReplaceTextInLowerCase()
                                                  : replacementTexts().replaceTextInLowerCase();
          }
          else if ( firstIsUpper ) {
            replacementText = matchedHTMLEntities ? replacementTexts().escapedReplaceTextInFirstUpperCase()
                                                  : replacementTexts().replaceTextInFirstUpperCase();
          }
          else {
            // Mixed case without an upper-case first
            // character, or no letters at all. Leave
            // replacement text as-is.
          }

        } // Matched text is longer than zero characters.

      } // Retain Upper vs. Lower Case.

      // appendReplacement reads $ and \ in the replacement as group references and escapes.
      matcher.appendReplacement( replacedText, replacementText.toString() );
      replacementCount++;

    } // LOOP: while found more matches to replace.

    // appendTail is skipped when nothing matched, because the result is discarded anyway.
    if ( replacementCount > initialReplacementCount ) {
      matcher.appendTail( replacedText );
      return TokenScanner.prepareTokensForWriting( replacedText.toString(), locale );
    }

    if ( DEBUG ) {
      debug( "Replacement Count: initial:" + initialReplacementCount + ", final:" + replacementCount );
    }

    return null;

  }


  private void debugGroups( Matcher matcher ) {

    if ( DEBUG ) {

      int groupCount = matcher.groupCount();

      debug( "GroupCount=" + groupCount );

      if ( groupCount > 0 ) {
        for ( int g = 1; g <= groupCount; g++ ) {
          debug( "Group " + g + ": [" + matcher.group( g ) + "]" );
        }
      }

    }

  }


  /**
   * Code points above 0xFFFF are rejected before the cast, which would otherwise truncate them to
   * an unrelated char.
   */
  static boolean isBasicEntity( int codePoint ) {
    return    codePoint <= 0xFFFF
           && isStandard5XMLEntity( (char)codePoint );
  }


  /**
   * Flips only the first character: "Aacute" becomes "aacute". Never returns null. An empty name
   * throws StringIndexOutOfBoundsException.
   */
  private static String getOtherCaseEntityName( String entity ) {

    char      c  = entity.charAt( 0 );
    String    otherCase;

    if ( Character.isUpperCase( c ) ) {
      otherCase = entity.substring( 0, 1 ).toLowerCase() +
                  entity.substring( 1 );
    }
    else {
      otherCase = entity.substring( 0, 1 ).toUpperCase() +
                  entity.substring( 1 );
    }

    return otherCase;

  }


  /*
   * For an HTML entity like '&lt;', returns '(?:<|&(?:lt|#60|#(?i)x3c(?-i));)'
   *     (without quotes) as a matching pattern string, given:
   *
   *       c                   = '<'
   *       entityName          = 'lt'
   *       matchCase           = true or false (doesn't matter)
   */
  static String getPatternForBasicEntity( char    c,
                                          String  entityName,
                                          boolean matchCase ) {

    // c goes into the pattern unquoted. None of the five standard XML characters is a regex
    // metacharacter. For '<', charAsInt is 60 and charAsHex is "3c". (?i) lets "&#X3C;" match as
    // well as "&#x3c;".
    StringBuilder sb        = new StringBuilder();
    int           charAsInt = (int)c;
    String        charAsHex = Integer.toHexString( (int)c );

    // The most common basic entities are < and > as
    // &lt; and &gt; respectively.
    sb.append( "(?:" ).append( c ).append( "|" );
    sb.append( "&" ).append("(?:").append( entityName )
                     .append("|").append( "#" ).append( charAsInt )
                     .append("|").append( "#" ).append( "(?i)" ).append( "x" )
                                     .append( charAsHex )
                                     .append( "(?-i)" )
                     .append( ")" )
                     .append( ";" )
             ;
    sb.append(")");

    return sb.toString();

  }


  /*
   * Returns a pattern string matching the named, decimal and hex
   * forms of an HTML entity. Unless matchCase is set, the entity
   * whose name differs only in the case of the first letter is
   * matched as well, if such an entity exists.
   */
  static String getPatternForEntity( int codePoint, String entityName, boolean matchCase ) {

    // For "Aacute" without matchCase: &(?:(?:Aacute|aacute)|#(?:193|225)|#(?i)x(?:c1|e1)(?-i));.
    // Only escaped forms match, never the literal character.
    StringBuilder sb        = new StringBuilder();
    String        otherCaseEntityName;
    int           charAsInt = codePoint;
    String        charAsHex = Integer.toHexString( codePoint );
    boolean       handled   = false;

    if ( !matchCase ) {

      otherCaseEntityName = getOtherCaseEntityName( entityName );

      if ( otherCaseEntityName != null ) {

        int otherCharAsInt = HTMLEntities.get( otherCaseEntityName );

        // A negative result means the other-case name is not a known entity, so only the given
        // name is used.
        if ( otherCharAsInt > -1 ) {

          handled  = true;
          String otherCharAsHex = Integer.toHexString( otherCharAsInt );

          sb.append( "&" )
            .append( "(?:" )
              .append( "(?:" ).append( entityName ).append( "|" )
                                                .append( otherCaseEntityName )
                               .append( ")" ).append( "|" )
              .append( "#" ).append( "(?:" ).append( charAsInt ).append( "|" )
                                                                .append( otherCharAsInt )
                              .append( ")" ).append( "|" )
              .append( "#" ).append( "(?i)" ).append( "x" )
                                 .append( "(?:" ).append( charAsHex ).append( "|" )
                                                                      .append( otherCharAsHex )
                                 .append( ")" )
                                 .append( "(?-i)" )
             .append(")")
             .append( ";" )
           ;

        }

      }

    }

    if ( !handled ) {
      sb.append( "&" ).append( "(?:" ).append( entityName ).append( "|" )
                                      .append( "#" ).append( charAsInt ).append( "|" )
                                      .append( "#" ).append( "(?i)" ).append( "x" )
                                                         .append( charAsHex )
                                                         .append( "(?-i)" )
                                      .append( ")" )
                                      .append( ";" );
    }

    return sb.toString();

  }


  /**
   * Empty text is returned unchanged. Only the first char of the upper-cased substring is kept, so
   * a letter that upper-cases to two chars keeps just the first. Uses the default locale.
   */
  static String firstCharacterToUpperCase( String text ) {

    String  rv = text;
    char    c;
    int     j  = 0;

    if ( j < text.length() ) {
      c = text.charAt( j );

      if ( !Character.isUpperCase( c ) ) {
        StringBuilder sb = new StringBuilder( text );
        sb.setCharAt( j, text.substring( j, j+1 ).toUpperCase().charAt(0) );
        rv = sb.toString();
      }

    }

    return rv;

  }


  /*
   * Determines and returns whether the first character in text
   * is upper case, whether all letters in the text are upper case
   * and whether all letters in the text are lower case. If the
   * text contains no letters, all three are returned as false.
   */
  static boolean[] analyzeCase( String text ) {

    boolean firstIsUpper  = false;
    // Unescaping first lets "&Eacute;TE" count as all upper ("ÉTE").
    String  unescapedText = unescapeHTMLRecursively( text );
    boolean allAreLower   = true;
    boolean allAreUpper   = true;
    boolean seenLetter    = false;
    char    c;

    // Note: It's possible for the text in unescapedText to be
    //       shorter than it was originally due to unescaping.
    //       For example, after unescaping &amp;amp; , the
    //       length is 4 (&amp;) instead of 10 (&amp;amp;).
    //       Hopefully that won't cause trouble.

    for ( int j=0; j < unescapedText.length(); j++ ) {

      c = unescapedText.charAt( j );

      // Index 0 is checked even if it is not a letter, so "1Abc" has firstIsUpper false.
      // Non-letters are ignored for the all-upper and all-lower tests: "HELLO-1" is all upper.
      if ( j == 0 && Character.isUpperCase( c ) ) {
        // We found that the first character is upper case.
        firstIsUpper = true;
      }

      if ( Character.isLetter( c ) ) {

        if ( Character.isUpperCase( c ) ) {
          allAreLower = false;
        }
        else {
          allAreUpper = false;
        }

        seenLetter = true;

        // Once both are false no later character can change the result.
        if ( !allAreUpper && !allAreLower ) {
          break;
        }

      }

    } // LOOP: for each character in text.

    if ( !seenLetter ) {
      return new boolean[] { false, false, false };
    }

    return new boolean[] { firstIsUpper, allAreUpper, allAreLower };

  }


  static boolean isStandard5XMLEntity( char c ) {

    return        c == '<'
           ||     c == '>'
           ||     c == '&'
           ||     c == '"'
           ||     c == '\''
           ;

  }


  /**
   * Unescapes until a pass changes nothing: "&amp;lt;" becomes "&lt;" and then "<". text must not
   * be null.
   */
  public static String unescapeHTMLRecursively( String text ) {

    String rv = text;

    for ( ;; ) {

      String unescapedText = StringEscapeUtils.unescapeHtml( rv );

      if ( rv.equals( unescapedText ) ) {
        // We unescaped the text and didn't make any difference.
        // Consider this final.
        return rv;
      }

      rv = unescapedText;

    }

  }


  void debug( String msg ) { _debug( msg ); }
  static void _debug( String msg ) { if ( logger.isDebugEnabled() ) { logger.debug( msg ); } }


}
