/*
 * Turns the raw import values for a data list attribute into XML chunks that carry the stored
 * value, its display text and the matching item or content id. CreateContentImportDataList reads
 * the record's entry under the attribute xpath and resolves each value with raw SQL, through
 * either a static data list query or a channel data list query. Each hit is cached in
 * dataListCache. createXmlChunk builds the element, with a SECURITY attribute listing user group
 * tags when the attribute is secured. The record is also updated in place with the resolved value,
 * display text and id.
 */
package com.renrevia.admin.data;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DataList;
import com.renrevia.model.Locale;
import com.renrevia.model.XMLAttributeUserGroup;
import com.renrevia.model.XMLSchemaAttribute;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ContentImportDataListWrapper {

	public static Logger logger = Logger.getLogger(ContentImportDataListWrapper.class);
	
	/**
	 * Same as the full form but with no user groups, so no SECURITY attribute is written.
	 */
	public static String CreateContentImportDataList(EOEditingContext ec, Locale locale, XMLSchemaAttribute att,
                                                              NSMutableDictionary record, NSMutableDictionary dataListCache){
		return CreateContentImportDataList(ec, locale, att, record, dataListCache, null);
	}

	public static String CreateContentImportDataList(EOEditingContext ec, Locale locale,
                                                              XMLSchemaAttribute att, NSMutableDictionary record, NSMutableDictionary dataListCache,
                                                              NSArray<XMLAttributeUserGroup> attributeUserGroups){
		DataList dataList = att.dataList();
		// The record value may be a single String or an NSMutableArray of Strings; any other type
		// leaves the list empty, and an empty string is returned.
		Object valueForRecord = record.objectForKey(att.xpath());
		NSMutableArray values = new NSMutableArray();
		if(valueForRecord instanceof String){
			values.addObject(valueForRecord);
			// A single String is swapped for a one-element array in the record, so the record
			// entry is a list after this call.
			record.setObjectForKey(values,att.xpath());
		}
		else if(valueForRecord instanceof NSMutableArray){
			Enumeration e = ((NSMutableArray)valueForRecord).objectEnumerator();
			while(e.hasMoreElements()){
				values.addObject((String)e.nextElement());
			}
		}
		// When the caller passes no cache, a local one is used, which only saves lookups for
		// repeated values within this call.
		if(dataListCache == null){
			dataListCache = new NSMutableDictionary();
		}
		StringBuffer sb = new StringBuffer();
		if(dataList!=null){
			Enumeration e = values.objectEnumerator();
			while(e.hasMoreElements()){
				String valueInFile = (String)e.nextElement();
				// The cache key is the xpath followed directly by the value, e.g. "/ITEM/COLOR"
				// and "red" give "/ITEM/COLORred". Only found values are cached, so a value with
				// no match is queried again each time.
				NSMutableDictionary resultDict = (NSMutableDictionary)dataListCache.objectForKey(att.xpath()+valueInFile);
				if(resultDict == null){
					// Channel type is checked before static type; a list of neither type resolves
					// nothing.
					if(dataList.isChannelType()){
						resultDict = handleChannelTypeValue(ec,dataList,valueInFile,locale, att, attributeUserGroups);
					}
					else if(dataList.isStaticType()){
						resultDict = handleStaticTypeValue(ec,dataList,valueInFile,locale, att, attributeUserGroups);
					}
					if(resultDict!=null){
						dataListCache.setObjectForKey(resultDict, att.xpath()+valueInFile);
					}
				}
				if(resultDict!=null){
					// Chunks for several values are joined in order, while the three record keys
					// below are overwritten each time, so they end up holding the last resolved
					// value.
					sb.append(resultDict.objectForKey("XML"));
					record.setObjectForKey(resultDict.objectForKey("VALUE"), att.xpath()+"/VALUE");
					record.setObjectForKey(resultDict.objectForKey("DISPLAY"), att.xpath()+"/DISPLAY");
					record.setObjectForKey(resultDict.objectForKey("GUID"), att.xpath()+"/GUID");
				}
			}
		}
		return sb.toString();
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// For example, O'Brien becomes O''Brien; the value must not be null.
		return value.replace("'", "''");
	}

	/**
	 * Returns a dictionary with XML, GUID, DISPLAY and VALUE keys. It returns null when no item of
	 * the list has a resource with this value in the locale, or when that resource's name is null.
	 */
	private static NSMutableDictionary handleStaticTypeValue(EOEditingContext ec, DataList dataList, String valToUse, Locale locale, XMLSchemaAttribute att, NSArray<XMLAttributeUserGroup> attributeUserGroups) {
		NSMutableDictionary resultDict = null;
		String displayValue = null;
		String itemID = null;
		String xml = null;
		if (dataList != null && valToUse != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT DATALISTITEMID,NAME FROM DATALISTITEMRESOURCE WHERE VALUE='");
			sb.append(escapeSqlLiteral(valToUse)).append("' AND LOCALEID='");
			sb.append(locale.guid()).append("' AND DATALISTITEMID IN (SELECT RECORDID FROM DATALISTITEM WHERE DATALISTID='");
			sb.append(dataList.guid()).append("')");

			NSArray dbResults = EOUtilities.rawRowsForSQL(ec, AbstractEO.modelName(), sb.toString(), null);
			// Only the first matching row is used when several items share the value.
			if (dbResults != null && dbResults.count() > 0) {
				NSDictionary dict = (NSDictionary)dbResults.objectAtIndex(0);
				itemID = (String)dict.objectForKey("DATALISTITEMID");
				displayValue = (String)dict.objectForKey("NAME");
			}
			if (itemID != null) {
				xml = createXmlChunk(valToUse, itemID, displayValue, att, attributeUserGroups);
				if (xml != null && displayValue != null) {
					resultDict = new NSMutableDictionary();
					resultDict.setObjectForKey(xml, "XML");
					resultDict.setObjectForKey(itemID, "GUID");
					resultDict.setObjectForKey(displayValue, "DISPLAY");
					resultDict.setObjectForKey(valToUse, "VALUE");
				}
			}
		}
		return resultDict;
	}

	/**
	 * Resolves the value to a content record of the data list's channel. The first query finds
	 * content whose value at the list's value source xpath equals the value; the second reads that
	 * content's value at the display source xpath. Returns the same four keys as the static case,
	 * or null when either lookup finds nothing.
	 */
	private static NSMutableDictionary handleChannelTypeValue(EOEditingContext ec, DataList dataList, String valToUse, Locale locale, XMLSchemaAttribute att, NSArray<XMLAttributeUserGroup> attributeUserGroups) {
		ContentChannel dataListChannel = dataList.contentChannel();
		String contentIDToUse = null;
		String displayValue = null;
		String value = null;
		String xml = null;
		NSMutableDictionary resultDict = null;
		if (dataListChannel != null && valToUse != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT CONTENTID FROM CONTENTVALUE WHERE CONTENTID IN (SELECT RECORDID FROM CONTENT WHERE CONTENTCHANNELID ='");
			sb.append(dataListChannel.guid()).append("') ");
			sb.append(" AND XPATH='").append(dataList.valueSource()).append("'");
			sb.append(" AND VALUE='").append(escapeSqlLiteral(valToUse)).append("'");
			sb.append(" AND LOCALEID='").append(locale.guid()).append("'");
			NSArray dbResults = EOUtilities.rawRowsForSQL(ec, AbstractEO.modelName(), sb.toString(), null);
			if (dbResults != null && dbResults.count() > 0) {
				NSDictionary dict = (NSDictionary)dbResults.objectAtIndex(0);
				contentIDToUse = (String)dict.objectForKey("CONTENTID");
			}

			if (contentIDToUse != null) {
				sb = new StringBuffer();
				sb.append("SELECT VALUE FROM CONTENTVALUE WHERE CONTENTID ='").append(contentIDToUse).append("'");
				sb.append(" AND XPATH='").append(dataList.displaySource()).append("'");
				sb.append(" AND LOCALEID='").append(locale.guid()).append("'");
				dbResults = EOUtilities.rawRowsForSQL(ec, AbstractEO.modelName(), sb.toString(), null);
				if (dbResults != null && dbResults.count() > 0) {
					NSDictionary dict = (NSDictionary)dbResults.objectAtIndex(0);
					displayValue = (String)dict.objectForKey("VALUE");
				}
				xml = createXmlChunk(valToUse, contentIDToUse, displayValue, att, attributeUserGroups);
				// With no display row the chunk is built but dropped, so the value counts as
				// unresolved.
				if (xml != null && displayValue != null) {
					resultDict = new NSMutableDictionary();
					resultDict.setObjectForKey(xml, "XML");
					resultDict.setObjectForKey(contentIDToUse, "GUID");
					resultDict.setObjectForKey(displayValue, "DISPLAY");
					resultDict.setObjectForKey(valToUse, "VALUE");
				}
			}
		}
		return resultDict;
	}

	/**
	 * For example, an attribute with system value COLOR, value red, display Red, id 42 and no
	 * security gives
	 * <COLOR><VALUE><![CDATA[red]]></VALUE><DISPLAY><![CDATA[Red]]></DISPLAY><GUID><![CDATA[42]]></GUID></COLOR>.
	 */
	private static String createXmlChunk(String value, String guid, String displayValue, XMLSchemaAttribute att, NSArray<XMLAttributeUserGroup> attributeUserGroups) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(att.systemValue());

		//  Add SECURITY attribute (if necessary), tags joined with "+"
		if (att.isSecured() && attributeUserGroups != null && !attributeUserGroups.isEmpty()){
			// Tags follow list order, so two groups with reference keys A and B give
			// SECURITY="A+B".
			sb.append(" SECURITY=\"");
			for(int i=0; i<attributeUserGroups.size(); i++) {
				XMLAttributeUserGroup group = attributeUserGroups.get(i);
				if (i > 0) {
					sb.append("+");
				}
				sb.append(group.tag().referenceKey());
			}
			sb.append("\"");
		}
		sb.append(">");

		sb.append("<VALUE><![CDATA[").append(value).append("]]></VALUE>");
		sb.append("<DISPLAY><![CDATA[").append(displayValue).append("]]></DISPLAY>");
		sb.append("<GUID><![CDATA[").append(guid).append("]]></GUID>");
		sb.append("</").append(att.systemValue()).append(">");
		return sb.toString();
	}
}
