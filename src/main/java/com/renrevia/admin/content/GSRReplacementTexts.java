package com.renrevia.admin.content;

import java.util.regex.Matcher;

import org.cyberneko.html.HTMLEntities;

/**
 * Holds one replacement text and lazily built case and HTML-entity variants of it. Each variant is
 * computed on first use and cached, with null meaning not yet computed.
 */
public class GSRReplacementTexts
{
   private String originalReplaceText = null;
   private String quotedReplaceText = null;
   private String quotedReplaceTextInUpperCase = null;
   private String quotedReplaceTextInLowerCase = null;
   private String quotedReplaceTextInFirstUpperCase = null;

   private String quotedEscapedReplaceText = null;
   private String quotedEscapedReplaceTextInUpperCase = null;
   private String quotedEscapedReplaceTextInLowerCase = null;
   private String quotedEscapedReplaceTextInFirstUpperCase = null;


   private String unescapedQuotedReplaceText = null;

   /**
    *
    * @param originalReplaceTextToUse NOTE: shall NOT be null!
    */
   public GSRReplacementTexts(String originalReplaceTextToUse)
   {
      this.originalReplaceText = originalReplaceTextToUse;
      // Escapes backslashes and dollar signs so the text is inserted literally by Matcher
      // replacement, e.g. "$1" becomes "\$1". All variants below start from this quoted form.
      this.quotedReplaceText = Matcher.quoteReplacement(originalReplaceTextToUse);
   }//end Constructor(...)

   public String originalReplaceText()
   {
      return originalReplaceText;
   }

   private String unescaped()
   {
      if(unescapedQuotedReplaceText == null) {
         // Entities are decoded before any case change so that entity names themselves are not
         // upper- or lower-cased, e.g. "&eacute;" would otherwise become "&EACUTE;".
         unescapedQuotedReplaceText = GSRTextReplacer.unescapeHTMLRecursively(quotedReplaceText);
      }
      return unescapedQuotedReplaceText;
   }//end unescaped()

   public String replaceText()
   {
      return quotedReplaceText;
   }

   public String replaceTextInUpperCase()
   {
      if(quotedReplaceTextInUpperCase == null) {
         quotedReplaceTextInUpperCase = unescaped().toUpperCase();
      }

      return quotedReplaceTextInUpperCase;
   }//end replaceTextInUpperCase()

   public String replaceTextInLowerCase() {
      if(quotedReplaceTextInLowerCase == null) {
         quotedReplaceTextInLowerCase = unescaped().toLowerCase();
      }

      return quotedReplaceTextInLowerCase;
   }//end replaceTextInLowerCase()

   public String replaceTextInFirstUpperCase() {
      if(quotedReplaceTextInFirstUpperCase == null) {
         quotedReplaceTextInFirstUpperCase = GSRTextReplacer.firstCharacterToUpperCase(unescaped());
      }

      return quotedReplaceTextInFirstUpperCase;
   }//end replaceTextInFirstUpperCase()

   public String escapedReplaceText()
   {
      if(quotedEscapedReplaceText == null) {
         // Escaped variants re-encode the decoded text, so each character with a known entity name
         // is written back as "&name;".
         quotedEscapedReplaceText = replaceCharactersWithHTMLEntities(unescaped());
      }

      return quotedEscapedReplaceText;
   }

   public String escapedReplaceTextInUpperCase()
   {
      if(quotedEscapedReplaceTextInUpperCase == null) {
         quotedEscapedReplaceTextInUpperCase = replaceCharactersWithHTMLEntities(unescaped().toUpperCase());
      }

      return quotedEscapedReplaceTextInUpperCase;
   }//end escapedReplaceTextInUpperCase()

   public String escapedReplaceTextInLowerCase() {
      if(quotedEscapedReplaceTextInLowerCase == null) {
         quotedEscapedReplaceTextInLowerCase = replaceCharactersWithHTMLEntities(unescaped().toLowerCase());
      }

      return quotedEscapedReplaceTextInLowerCase;
   }//end escapedReplaceTextInLowerCase()

   public String escapedReplaceTextInFirstUpperCase() {
      if(quotedEscapedReplaceTextInFirstUpperCase == null) {
         String firstLetterInUpperCase = GSRTextReplacer.firstCharacterToUpperCase(unescaped());
         quotedEscapedReplaceTextInFirstUpperCase = replaceCharactersWithHTMLEntities(firstLetterInUpperCase);
      }

      return quotedEscapedReplaceTextInFirstUpperCase;
   }//end escapedReplaceTextInFirstUpperCase()

   /**
    *
    * Converts the unescaped text back to the raw HTML entity representation.
    * @param text Must not be null
    * @return the text with the characters replaced with their HTML entity representation.  Will never be null.
    */
   private String replaceCharactersWithHTMLEntities(String text)
   {
      // The builder is created only at the first character that needs an entity. Text without such
      // characters is returned as the same instance.
      StringBuilder sb = null;

      for(int i=0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         String entityName = HTMLEntities.get(c);

         if(entityName != null)
         {
            if(sb == null) {
               // Characters before the first entity were not appended during the loop, so they are
               // copied in here.
               sb = new StringBuilder(text.substring(0, i));
            }
            sb.append("&").append(entityName).append(";");
         }
         else if(sb != null) {
            sb.append(c);
         }
      }//end for(...)

      String rv = text;
      if(sb != null) {
         rv = sb.toString();
      }

      return rv;
   }//end replaceCharactersWithHTMLEntities(...)

}//end Class GSRReplacementTexts
