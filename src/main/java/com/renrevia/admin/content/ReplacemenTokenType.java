/*
 * Holds a token's text in two buffers, one for rich text and one for a plain field, and picks
 * between them by tokenType: "0" selects rich text, any other string the plain field. The two
 * flags mirror the type and are always opposite.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.Locale;

public class ReplacemenTokenType {
	
	private static final String TextFieldClass = "xmleditfield";
	private static final String RTLTextFieldClass = "rtlxmleditfield";
	private String richTextTokenText = "";
	private String textFieldTokenText = "";
	private String tokenType;
	private boolean richTextTokenFlag, textFieldTokenFlag;
	
	public static final String richtextInputName = "richTextTokenText";
	public static final String richtextInputId = "wysiwygfieldid";
	/**
	 * Prefixes the input id, giving "#cke_wysiwygfieldid".
	 */
	public static final String WYSIWYGFieldInputId = "#cke_" + richtextInputId;
	
	/**
	 * Starts as rich text, so tokenType is never null, which isRichTextToken and tokenText rely
	 * on.
	 */
	public ReplacemenTokenType() {
		setTokenType( "0" );
	}
	
	public boolean isRichTextTokenFlag() {
		return richTextTokenFlag;
	}



	public void setRichTextTokenFlag( boolean richTextTokenFlag ) {
		this.richTextTokenFlag = richTextTokenFlag;
	}



	public boolean isTextFieldTokenFlag() {
		return textFieldTokenFlag;
	}



	public void setTextFieldTokenFlag( boolean textFieldTokenFlag ) {
		this.textFieldTokenFlag = textFieldTokenFlag;
	}



	public String tokenType() {
		return tokenType;
	}
	
	
	
	public void setTokenType(String tokenType) {
		// A null type is ignored and the previous type and flags are kept.
		if ( tokenType != null ) {
			this.tokenType = tokenType;
			this.richTextTokenFlag = this.isRichTextToken();
			this.textFieldTokenFlag = !this.isRichTextToken();
		}
	}
	
	
	

	public String getRichTextTokenText() {
		return richTextTokenText;
	}



	public void setRichTextTokenText( String richTextTokenText ) {
		this.richTextTokenText = richTextTokenText;
	}



	public String getTextFieldTokenText() {
		return textFieldTokenText;
	}



	public void setTextFieldTokenText( String textFieldTokenText ) {
		this.textFieldTokenText = textFieldTokenText;
	}



	public boolean isRichTextToken() {
		if (tokenType.equals( "0" ) )
			return true;
		else
			return false;
	}
	
	
	
	public String tokenText(){
		return ( tokenType.equals( "0" ) ? richTextTokenText : textFieldTokenText ); 
	}
	

	/**
	 * Writes only to the buffer of the current type; the other buffer keeps its old text.
	 */
	public void setTokenText(String tokenText) {
		if ( this.isRichTextToken() )
			richTextTokenText = tokenText;
		else
			textFieldTokenText = tokenText;
	}
	
	public String getTextFieldClass(Locale locale){
		
		// A right-to-left locale gets its own field class; a null locale gets the default one.
		if(locale != null && locale.isRight2Left()){
			return RTLTextFieldClass;
		}
		return TextFieldClass;
	}

	/**
	 * Sets the type first, so the check below sees the new type. Switching to rich text copies the
	 * plain text unchanged; switching to plain converts the HTML to text, and blank rich text
	 * becomes "".
	 */
	public void switchTokenType(String tokenType)
	{
		this.setTokenType(tokenType);
		if ( this.isRichTextToken() )
			this.richTextTokenText = this.textFieldTokenText;
		else
			if(this.richTextTokenText != null && richTextTokenText.trim().length() > 0 ) {
				this.textFieldTokenText = StringUtils.htmlToText(this.richTextTokenText);
			}else{
				this.textFieldTokenText = "";
			}
	}
	
  /**
   * Null-safe form of the instance check, usable without creating an object.
   */
  public static boolean isRichTextToken( String tokenType ) {
	if (tokenType != null && tokenType.equals( "0" ) ) {
		return true;
	}
	else {
		return false;
	}
  }

	
}
