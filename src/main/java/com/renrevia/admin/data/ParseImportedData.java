/*
 * Parses a delimited text file, read as UTF-8 after any leading byte order mark is skipped, into
 * one dictionary per data line, keyed by the names on the file's first line. Parsing runs inside
 * the constructor, so the getters only report what that pass left in records, keys, errors and the
 * two counters. parseFile splits each line with splitLine, passes every field in order to
 * addToRecordDict, then calls handleEOFAndEOL to store the finished record and reset the column
 * position. These three share recordDict, tokenPosition and errorBufferForRecord as per-line
 * state. A bad line adds a localized message to errors and parsing goes on with the next line,
 * while a read failure stops it.
 */
package com.renrevia.admin.data;

import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ParseImportedData 
{
	public static Logger logger = Logger.getLogger(ParseImportedData.class);

	private File fileToParse = null;
	private char delimiter;
	private char textQualifier;
	/**
	 * One dictionary per stored data line, in file order; a column name that appears more than
	 * once in the header holds an NSMutableArray of its values.
	 */
	private NSMutableArray records = new NSMutableArray();
	/**
	 * Header names from the first line in column order, empty names kept, so tokenPosition indexes
	 * this list directly.
	 */
	private NSMutableArray keys = new NSMutableArray();
	
	/**
	 * Record for the current line; null between lines and created by the first field of a data
	 * line, so a line with no fields stores nothing.
	 */
	private NSMutableDictionary recordDict = null;
	/**
	 * Zero-based column of the next field on the current line; handleEOFAndEOL sets it back to
	 * zero.
	 */
	private int tokenPosition = 0;
	
	/**
	 * totalRecords rises when a data line starts a new record or is rejected for having too many
	 * fields; successRecords rises only when handleEOFAndEOL stores a record.
	 */
	private int totalRecords = 0;
	private int successRecords = 0;
	
	private StringBuffer errors = new StringBuffer(); 
	/**
	 * Text of the current line gathered for error messages; replaced by the raw line when the line
	 * is rejected for length.
	 */
	private StringBuffer errorBufferForRecord = null;
	private String localeCode = null;
	
	// UTF-8 Byte Order Mark (BOM) bytes
	private static final byte[] UTF8_BOM = {-17, -69, -65};
	
	
	/**
	 * The whole file is parsed before this returns; an unreadable file makes the constructor
	 * throw, so no partly filled object reaches the caller.
	 */
	public ParseImportedData(File fileToParse, char delimiter, char textQualifier, String localeCode) throws CVIOException 
	{
		this.fileToParse = fileToParse;
		this.delimiter = delimiter;
		this.textQualifier = textQualifier;
		this.localeCode = localeCode;
		this.errorBufferForRecord = new StringBuffer();
		
		parseFile();
	}
	
	public NSArray getRecords()
	{
		return this.records;
	}
	
	public StringBuffer getErrors()
	{
		return this.errors;
	}
	
	public NSArray getKeys()
	{
		// A column without a header name only holds the place of the columns after it.
		NSMutableArray namedKeys = keys.mutableClone();
		// Works on a clone so keys keeps its placeholders and the column indexes used by
		// addToRecordDict stay valid.
		namedKeys.removeObject("");
		return namedKeys;	
	}
	
	public int successRecords()
	{
		return successRecords;
	}
	
	public int totalRecords()
	{
		return this.totalRecords;
	}
	
	private void addToRecordDict( String word, int lineno ) throws CVSystemException
	{
		if ( word != null && word.trim().isEmpty() )
		{
			if ( lineno == 1 )
			{
				keys.addObject(word.trim());
			}
			else if ( recordDict == null )
			{
				setUpRecordDict();	
				errorBufferForRecord = new StringBuffer();
			}
			
			errorBufferForRecord.append(" ");
			
			tokenPosition++;
			
		}
		else if ( word != null && !word.trim().isEmpty() )
		{
			word = word.trim();
			
			errorBufferForRecord.append(word);
			
			if ( lineno == 1 )
			{
				keys.addObject(word);
			}
			else
			{
				if ( recordDict == null )
				{
					setUpRecordDict();	
					errorBufferForRecord = new StringBuffer();
				}
			
				try
				{
					String key = (String)keys.objectAtIndex(tokenPosition);
					
					if ( key.length() == 0 )
					{
						// a column without a header name is not read
					}
					else if ( recordDict.objectForKey(key) == null )
					{
						recordDict.setObjectForKey(word, key);	
					}
					else if ( recordDict.objectForKey(key) instanceof String )
					{
						// A second value for the same key turns the entry into a list: with header
						// 'tag,tag' and line 'a,b' the record becomes tag -> [a, b], and further
						// values are appended in the next branch.
						NSMutableArray values = new NSMutableArray();
						values.addObject( recordDict.objectForKey(key) );
						values.addObject( word );
						
						recordDict.setObjectForKey(values, key);
					}
					else if ( recordDict.objectForKey(key) instanceof NSMutableArray )
					{
						NSMutableArray values = (NSMutableArray)recordDict.objectForKey(key);
						values.addObject(word);	
					}
				}
				catch (Exception exception)
				{
					// A failure while storing the field is reported with the data-line number
					// lineno - 1 and rethrown; parseFile catches it and adds a second message for
					// the same line.
					StringBuffer sb = new StringBuffer();
					
					sb.append("\n");
					sb.append(CVLocalizedResourceManager.resourceForKeyAndLocale("DATAIMPORTMESSAGE_READING_ERROR_IMPORT", localeCode));
			        sb.append("\n");
			        sb.append(String.format(CVLocalizedResourceManager.resourceForKeyAndLocale("DATAIMPORTMESSAGE_READING_ERROR_LINE", localeCode), (lineno - 1)));
			        sb.append("\n");
			        sb.append(String.format(CVLocalizedResourceManager.resourceForKeyAndLocale("DATAIMPORTMESSAGE_READING_ERROR_RECORD", localeCode), errorBufferForRecord.toString()));
			        
					addMessageToErrorLog(sb.toString());	
					
					CVSystemException sysException = new CVSystemException(exception);
					throw sysException;
				}
				
				tokenPosition++;
		
			}
		}
		
	}
	
	/**
	 * parseFile calls this after the last field of each line that raised no error.
	 */
	public void handleEOFAndEOL()
	{
		tokenPosition = 0;
		
		if ( recordDict != null )
		{
			this.records.addObject(recordDict);
			successRecords++;
		}

		
		recordDict = null;
	}
	
	/**
	 * Each message starts on a new line after two tabs; errors only grows during the parse.
	 */
	public void addMessageToErrorLog(String message)
	{
		errors.append("\n\t\t");
		errors.append(message);	
	}

	/**
	 * Starting a record is what counts a data line in totalRecords.
	 */
	private void setUpRecordDict()
	{
		recordDict = new NSMutableDictionary();
		totalRecords++;
	}

	/**
	 * Splits a line at the delimiter, keeping empty fields. A field that starts with the text
	 * qualifier runs to the closing qualifier, which is dropped; a doubled qualifier inside it
	 * stands for one qualifier character.
	 */
	private String[] splitLine(String line)
	{
		// An empty line gives zero fields instead of one empty field, so it creates no record.
		if ( line.length() == 0 )
		{
			return new String[0];
		}
		ArrayList<String> fields = new ArrayList<String>();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		for ( int i = 0; i < line.length(); i++ )
		{
			char c = line.charAt(i);
			if ( quoted )
			{
				// Inside a qualified field a doubled qualifier adds one qualifier and skips the
				// second, and a single one closes the field; any text after it up to the delimiter
				// is still appended.
				if ( c == textQualifier && i + 1 < line.length() && line.charAt(i + 1) == textQualifier )
				{
					field.append(c);
					i++;
				}
				else if ( c == textQualifier )
				{
					quoted = false;
				}
				else
				{
					field.append(c);
				}
			}
			else if ( c == delimiter )
			{
				fields.add(field.toString());
				field = new StringBuffer();
			}
			else if ( c == textQualifier && field.toString().trim().length() == 0 )
			{
				// A qualifier opens a qualified field only when nothing but whitespace precedes it
				// in the field, and that whitespace is dropped; elsewhere it is kept as text.
				quoted = true;
				field = new StringBuffer();
			}
			else
			{
				field.append(c);
			}
		}
		// The last field is always added, so 'a,' gives 'a' and an empty field, and an unclosed
		// qualifier runs to the end of the line. With comma and double quote, '"x,""y""",z' gives
		// 'x,"y"' and 'z'.
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
	/**
	 * Calling this again, besides the constructor's call, appends the header names to keys a
	 * second time and adds more records to the same state.
	 */
	public void parseFile() throws CVIOException
	{
		
		FileInputStream fis = null; 
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		
		try 
		{
			fis = new FileInputStream(fileToParse);
			// The mark is removed at byte level before decoding so it does not become part of the
			// first header name.
			isr = new InputStreamReader(skipUTF8BOMinInputStream(fis), "UTF-8");
			br =  new BufferedReader( isr );
			
			int lineno = 0;
			
			String line = null;
			String token = null;
			String [] tokens = null;
			
			while ((line = br.readLine()) != null) 
			{
			 	lineno++;
			 	// Empty fields between adjacent delimiters are kept, so "a,,c"
			 	// gives three tokens and column positions hold. An empty line gives no tokens and
			 	// adds no record.
			 	tokens = splitLine(line);
			 	  
			 	try
			 	{
			 		// A data line with more fields than header names, empty names included, is
			 		// counted but rejected whole with its raw text in the message; a line with
			 		// fewer fields is accepted and the missing columns are absent from its record.
			 		if ( ( keys.count() < tokens.length ) && lineno != 1 )
			 		{
			 			totalRecords++;
			 			errorBufferForRecord = new StringBuffer(line);
			 			throw new CVSystemException();
			 			
			 		}
			 		
			 		for ( int i = 0; i < tokens.length; i++ )
				 	{
				 		token = tokens[ i ];		 	
				 		
				 		addToRecordDict( token, lineno );	

				 	}
				 			 
					handleEOFAndEOL();
					
			 	}
			 	catch (CVSystemException exception)
			 	{
			 		StringBuffer sb = new StringBuffer();
					
					sb.append("\n");
					sb.append(CVLocalizedResourceManager.resourceForKeyAndLocale("DATAIMPORTMESSAGE_READING_ERROR_PARSE", localeCode));
			        sb.append("\n");
			        sb.append(String.format(CVLocalizedResourceManager.resourceForKeyAndLocale("DATAIMPORTMESSAGE_READING_ERROR_CREATE_AT", localeCode), (lineno - 1)));
			        sb.append("\n");
			        sb.append(String.format(CVLocalizedResourceManager.resourceForKeyAndLocale("DATAIMPORTMESSAGE_READING_ERROR_RECORD", localeCode), errorBufferForRecord.toString()));
			        
			        
					addMessageToErrorLog(sb.toString());	
					
				}
			}
		 	
		} 
		catch (IOException e) 
		{
			// A read failure ends parsing; the same text goes to errors and into the thrown
			// CVIOException, which the constructor passes on.
			StringBuffer sb = new StringBuffer();
			sb.append("\nParseImportedData.parseFile() Unable Read File. ");
			
			addMessageToErrorLog(sb.toString());
			
			CVIOException ioException = new CVIOException(e);
			ioException.appendLogInfo(sb.toString());
			throw ioException;
		} finally
		{
			// Each stream is closed in its own try so a failure to close one is only logged and
			// the others are still closed.
			if (br != null)
			{
				try 
				{
					br.close();
				} 
				catch (IOException ioe) 
				{
					logger.error("Exception trying to close buffered reader: " + ioe);
				}
			}
			
			if (isr != null)
			{
				try
				{
					isr.close();
				}
				catch (IOException ioe)
				{
					logger.error("Exception trying to close inputstream reader: " + ioe);
				}
			}
			
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ioe)
				{
					logger.error("Exception trying to close file input stream: " + ioe);
				}
			}
		}
	}
	
	
	/** 
	 * Method to detect UTF-8 Byte Order Mark (BOM) in input stream.  The BOM is not 
	 * part of the content of the file and is skipped.
	 *  
	 * @param is The input stream from the uploaded file.
	 * @return A pushback input stream wrapping the given stream, positioned after
	 * 	the BOM if one was present.
	 * @throws IOException
	 */
	private static InputStream skipUTF8BOMinInputStream(InputStream is) throws IOException
	{
		/*
		 * A PushbackInputStream lets the bytes read be put back when no BOM is present.
		 */
		PushbackInputStream pis = new PushbackInputStream(is, UTF8_BOM.length);
		
		byte[] byteArray = new byte[UTF8_BOM.length];  // byte array for bytes read
		
		int bytesRead = pis.read(byteArray);
		
		// On a match the three bytes stay consumed, so the reader starts at the first content
		// byte.
		if (byteArray[0] == UTF8_BOM[0] && byteArray[1] == UTF8_BOM[1] && byteArray[2] == UTF8_BOM[2])
		{
			if (logger.isDebugEnabled()) logger.debug("UTF-8 BOM detected.  Skipping BOM.");
		}
		else
		{
			if (logger.isDebugEnabled()) logger.debug("UTF-8 BOM not detected.");
			// Only the bytes actually read are pushed back; on an empty file read returns -1 and
			// nothing is unread.
			if (bytesRead > 0)
				pis.unread(byteArray, 0, bytesRead);
		}
		
		return pis;  // return the pushback input stream
	}
}
