package com.renrevia.services.wrappers;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DataList;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Wraps a data list (the values a list attribute offers) while DataListEdit creates or edits it:
 * name, reference key, type (static values, the documents of a channel, or a file), and for a
 * channel list the channel with the paths of the value and display elements and the default.
 */
public class DataListWrapper extends EOBaseWrapper {

	private static final long serialVersionUID = 1L;

	private DataList dataList;
	private final Locale locale;
	private String dataListName = null;
	private String referenceKey = null;
	private LookupCode dataListType = null;
	private ContentChannel contentChannel = null;
	private String valueSource = null;
	private String displaySource = null;
	private String defaultValue = null;
	private String defaultValueSource = null;
	private Site ownerSite = null;

	/** Wraps the list (null for a new one) edited in the locale. */
	public DataListWrapper(DataList dataList, Locale locale) {
		this.dataList = dataList;
		this.locale = locale;
		if (dataList != null) {
			dataListName = dataList.name(locale);
			referenceKey = (String) dataList.valueForKey("referenceKey");
			dataListType = (LookupCode) dataList.valueForKey("dataListType");
			contentChannel = dataList.contentChannel();
			valueSource = dataList.valueSource();
			displaySource = dataList.displaySource();
			defaultValue = (String) dataList.valueForKey("defaultValue");
			defaultValueSource = (String) dataList.valueForKey("defaultValueSource");
		}
	}

	public DataList dataList() {
		return dataList;
	}

	public String dataListName() {
		return dataListName;
	}

	public void setDataListName(String value) {
		dataListName = value;
	}

	public String referenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(String value) {
		referenceKey = value;
	}

	public LookupCode dataListType() {
		return dataListType;
	}

	public void setDataListType(LookupCode value) {
		dataListType = value;
	}

	private boolean hasType(String systemValue) {
		return dataListType != null && systemValue.equals(dataListType.systemValue());
	}

	public boolean isStaticType() {
		return hasType("STATIC");
	}

	public boolean isChannelType() {
		return hasType("CHANNEL");
	}

	public boolean isFileType() {
		return hasType("FILE");
	}

	public ContentChannel contentChannel() {
		return contentChannel;
	}

	public void setContentChannel(ContentChannel value) {
		contentChannel = value;
	}

	/** Path of the element that holds a list value (channel lists). */
	public String valueSource() {
		return valueSource;
	}

	public void setValueSource(String value) {
		valueSource = value;
	}

	/** Path of the element that is shown for a list value (channel lists). */
	public String displaySource() {
		return displaySource;
	}

	public void setDisplaySource(String value) {
		displaySource = value;
	}

	/** The value chosen when none is given. */
	public String defaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		defaultValue = value;
	}

	/** Path of the element the default value is compared with (channel lists). */
	public String defaultValueSource() {
		return defaultValueSource;
	}

	public void setDefaultValueSource(String value) {
		defaultValueSource = value;
	}

	public void setOwnerSite(Site value) {
		ownerSite = value;
	}

	/** Writes the list into the editing context; a new one is inserted into the owner site. The caller commits. */
	public void doSave(EOEditingContext ec, Locale aLocale) throws CVDatabaseException {
		try {
			if (dataList == null) {
				dataList = new DataList();
				ec.insertObject(dataList);
				dataList.takeValueForKey(ownerSite, "ownerSite");
			}
			dataList.setDisplayName(aLocale != null ? aLocale : locale, trimmed(dataListName));
			dataList.takeValueForKey(trimmed(referenceKey), "referenceKey");
			dataList.takeValueForKey(dataListType, "dataListType");
			boolean channelList = isChannelType();
			dataList.takeValueForKey(channelList ? contentChannel : null, "contentChannel");
			dataList.takeValueForKey(channelList ? valueSource : null, "valueSource");
			dataList.takeValueForKey(channelList ? displaySource : null, "displaySource");
			dataList.takeValueForKey(channelList ? defaultValueSource : null, "defaultValueSource");
			dataList.takeValueForKey(trimmed(defaultValue), "defaultValue");
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("DataListWrapper.doSave() unable to save data list " + referenceKey);
			throw exception;
		}
	}
}
