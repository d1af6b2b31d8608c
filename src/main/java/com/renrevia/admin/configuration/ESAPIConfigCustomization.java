/*
 * Admin page that edits a site's ESAPI-related settings, held in three lists loaded from
 * ESAPIConfigurationManager for the active site: per-property disable flags, whitelist entries and
 * validation values. Form bindings work through item and index fields: getters read the current
 * item, while setters write to the list element at the current index. Regex names are shown as
 * localized labels through a two-way map. saveChanges stages every entry under its config key and
 * isValid checks the whitelist and validation entries. revertToDefaultAction copies the SYSTEM
 * values over all three lists and saves. The inherited usingDefault flag records whether the site
 * matches SYSTEM.
 */
package com.renrevia.admin.configuration;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.ESAPIConfigurationManager;
import com.renrevia.services.application.ESAPIConfigurationManager.RenreviaESAPIProperty;
import com.renrevia.services.application.ESAPIConfigurationManager.RenreviaWhitelistProperty;
import com.renrevia.services.application.ESAPIConfigurationManager.ValidationProperty;
import com.renrevia.services.application.ESAPIConfigurationManager.VALIDATE_OR_ENCODE;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.StringUtils;

public class ESAPIConfigCustomization extends AbstractConfigBasePage
{
	private List<RenreviaESAPIProperty> esapiProps;
	private RenreviaESAPIProperty esapiPropItem;
	/**
	 * Position of the ESAPI row being edited; setEsapiPropItemDisabled uses it, not esapiPropItem,
	 * to find the element to change.
	 */
	private int esapiPropItemIndex;
	private List<RenreviaWhitelistProperty> whitelistProps;
	private RenreviaWhitelistProperty whitelistItem;
	/**
	 * Position of the whitelist row being edited; every whitelist setter writes to whitelistProps
	 * at this index.
	 */
	private int whitelistItemIndex;
	private List<ValidationProperty> validationProps;
	private ValidationProperty validationItem;
	private List<VALIDATE_OR_ENCODE> validateOrEncodeOptions;
	private VALIDATE_OR_ENCODE validateOrEncodeItem;
	private List<String> validatorRegexOptions;
	private String validatorRegexItem;
	/**
	 * Maps the internal regex name (for example "RichTextTokenType") to its localized label and
	 * back.
	 */
	private BidiMap validatorRegexToLabelMap;
	/**
	 * Site reference key of the configuration that holds the default values.
	 */
	private static final String SYSTEM = "SYSTEM";
	
	@SuppressWarnings("unchecked")
	public ESAPIConfigCustomization(WOContext context)
	{
		super(context, "");
		// Starts true so determineUsingDefault only has to clear it when it finds a difference.
		usingDefault = true;
		String siteRefKey = cvSession().activeSite().referenceKey();
		esapiProps = ESAPIConfigurationManager.getESAPIPropertiesList(siteRefKey);
		whitelistProps = ESAPIConfigurationManager.getWhitelistPropertiesList(siteRefKey);
		validationProps = ESAPIConfigurationManager.getValidationPropertiesList(siteRefKey);
		
		// Flag to see if current site configuration is using the system default configuration properties
		determineUsingDefault(siteRefKey); 

		validateOrEncodeOptions = Arrays.asList(VALIDATE_OR_ENCODE.values());
		
		// The three labels are added in a fixed order because the map below pairs them with regex
		// names by positions 0, 1 and 2.
		validatorRegexOptions = new ArrayList<String>();
		
		Locale activeLocale = cvSession().activeLocale();
		
		validatorRegexOptions.add(CVLocalizedResourceManager.resourceForKeyAndLocale("ESAPI_NAMED_VALIDATOR_PLAIN_TEXT_TOKEN_TYPE", activeLocale));
		validatorRegexOptions.add(CVLocalizedResourceManager.resourceForKeyAndLocale("ESAPI_NAMED_VALIDATOR_RICH_TEXT_TOKEN_TYPE", activeLocale));
		validatorRegexOptions.add(CVLocalizedResourceManager.resourceForKeyAndLocale("ESAPI_NAMED_VALIDATOR_UNICODE_STRING_3", activeLocale));
	
		// Setup the regex name to displayed label mapping
		validatorRegexToLabelMap = new DualHashBidiMap();
		// If two localized labels came back identical, the later put would replace the earlier
		// key, since each value can map to only one key.
		validatorRegexToLabelMap.put("TextFieldTokenType", validatorRegexOptions.get(0));
		validatorRegexToLabelMap.put("RichTextTokenType", validatorRegexOptions.get(1));
		validatorRegexToLabelMap.put("UnicodeString3", validatorRegexOptions.get(2));
		
	}
	
	/**
	 * Each site property is paired with its SYSTEM counterpart by indexOf, so the pairing depends
	 * on the property types' equals. A property absent from SYSTEM is ignored. ESAPI properties
	 * are compared only by their disabled flag; whitelist and validation properties are compared
	 * by value, ignoring case, so "ABC" against "abc" still counts as default. The SYSTEM site
	 * itself, matched without regard to case, is never reported as using the default.
	 */
	private void determineUsingDefault(String siteRefKey)
	{
		/* Set usingDefault true if and only if all configuration properties are exactly the same as the
		 * system wide default properties
		 */
		
		if (!siteRefKey.equalsIgnoreCase(SYSTEM))
		{
			List<RenreviaESAPIProperty> defaultESAPIProps = ESAPIConfigurationManager.getESAPIPropertiesList(SYSTEM);
			for (RenreviaESAPIProperty prop : esapiProps)
			{
				int index = defaultESAPIProps.indexOf(prop);
				if (index > -1) 
				{
					RenreviaESAPIProperty defaultProp = defaultESAPIProps.get(index);
					// Any difference in the disabled flag from SYSTEM counts as a difference.
					if (prop.isDisabled() != defaultProp.isDisabled())
					{
						usingDefault = false;
						break;
					}
				}
			}
			// Later lists are compared only while no difference has been found, so the first
			// mismatch ends all checking.
			if (usingDefault)
			{
				List<RenreviaWhitelistProperty> defaultWhitelistProps = ESAPIConfigurationManager.getWhitelistPropertiesList(SYSTEM);
				for (RenreviaWhitelistProperty prop : whitelistProps)
				{
					int index = defaultWhitelistProps.indexOf(prop);
					if (index > -1) 
					{
						RenreviaWhitelistProperty defaultProp = defaultWhitelistProps.get(index);
						if (!prop.getValue().equalsIgnoreCase(defaultProp.getValue()))
						{
							usingDefault = false;
							break;
						}
					}
				}
				if (usingDefault)
				{
					List<ValidationProperty> defaultValidationProps = ESAPIConfigurationManager.getValidationPropertiesList(SYSTEM);
					for (ValidationProperty prop : validationProps)
					{
						int index = defaultValidationProps.indexOf(prop);
						if (index > -1) 
						{
							ValidationProperty defaultProp = defaultValidationProps.get(index);
							if (!prop.getValue().equalsIgnoreCase(defaultProp.getValue()))
							{
								usingDefault = false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			usingDefault = false;
		}
	}
	
	/**
	 * Stops at the first invalid whitelist or validation entry. The ESAPI flag list is not
	 * checked, since it holds only booleans.
	 */
	public boolean isValid()
	{
		for (RenreviaWhitelistProperty prop : whitelistProps)
		{
			if (prop.isNotValid())
			{
				return false;
			}
		}
		for (ValidationProperty prop : validationProps)
		{
			if (prop.isNotValid())
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only stages values with setValueToBeSaved and does not persist anything itself. ESAPI flags
	 * are stored as the strings "true" or "false".
	 */
	public void saveChanges() throws Exception
	{
		for (RenreviaESAPIProperty prop : esapiProps)
		{
			String configKey = prop.getConfigKey();
			String value = String.valueOf(prop.isDisabled());
			setValueToBeSaved(value, configKey);
		}
		
		for (RenreviaWhitelistProperty prop : whitelistProps)
		{
			String configKey = prop.getConfigKey();
			String value = prop.getValue();
			setValueToBeSaved(value, configKey);
		}
		
		for (ValidationProperty prop : validationProps)
		{
			String configKey = prop.getConfigKey();
			String value = prop.getValue();
			setValueToBeSaved(value, configKey);
		}
	}

	/**
	 * Sends a save failure to the ConfigurationList page with the
	 * ESAPIConfigCustomizationCONFIG_SAVE resource key.
	 */
	public WOComponent errorPageToUse(CVException e)
	{
		return super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "ESAPIConfigCustomizationCONFIG_SAVE", e, true);
	}
		
	/**
	 * Same trimmed, case-insensitive dispatch as the other configuration pages, but the cancel
	 * path here is "goReturnPage". A null or unknown choice returns null.
	 */
	public WOComponent processForm(String actionChoice)
	{
		WOComponent nextPage = null;
		if ((actionChoice != null))
		{
			if (actionChoice.trim().equalsIgnoreCase("saveAction"))
			{
				nextPage = saveAction();
			}
			else if (actionChoice.trim().equalsIgnoreCase("goReturnPage"))
			{
				nextPage = goReturnPage();
			}
			else if (actionChoice.trim().equalsIgnoreCase("overrideAction"))
			{
				nextPage = overrideAction();
			}
			else if (actionChoice.trim().equalsIgnoreCase("revertToDefaultAction"))
			{
				nextPage = revertToDefaultAction();
			}
		}
		return nextPage;
	}
	
	/**
	 * For every key in all three lists it reads the value from the cached SYSTEM configuration
	 * manager, stages it for this site, saves, then reopens this page so the constructor reloads
	 * the lists and recomputes usingDefault. Any Throwable is wrapped in a CVDatabaseException and
	 * routed to ConfigurationList with the ESAPIConfigCustomization_REVERT key.
	 */
	private WOComponent revertToDefaultAction()
	{
		WOComponent nextPage = null;
		try
		{
			CVConfigurationManager defaultSiteManager = CVConfigurationManager.cachedInstanceForRepository(SYSTEM);
			for (RenreviaESAPIProperty prop : esapiProps)
			{
				String configKey = prop.getConfigKey();
				String originalValue = defaultSiteManager.valueForKey(configKey);
				setValueToBeSaved(originalValue, configKey);
			}
			for (RenreviaWhitelistProperty prop : whitelistProps)
			{
				String configKey = prop.getConfigKey();
				String originalValue = defaultSiteManager.valueForKey(configKey);
				setValueToBeSaved(originalValue, configKey);
			}
			for (ValidationProperty prop : validationProps)
			{
				String configKey = prop.getConfigKey();
				String originalValue = defaultSiteManager.valueForKey(configKey);
				setValueToBeSaved(originalValue, configKey);
			}
			
			cvSession().configurationManager().saveChanges();
			nextPage = pageWithName(ESAPIConfigCustomization.class);
		}
		catch (Throwable thrownCondition)
		{
			CVDatabaseException e = new CVDatabaseException(thrownCondition);
			e.appendLogInfo("ESAPIConfigCustomization.revertToDefaultAction()");
			nextPage = super.handleExceptionAndReturnPage(pageWithName("ConfigurationList"), "ESAPIConfigCustomization_REVERT", e, true);
		}
		return nextPage;
	}
	
	//==================================== Getters and Setters ======================================//
	public List<RenreviaESAPIProperty> esapiProps()
	{
		return esapiProps;
	}

	public void setEsapiProps(List<RenreviaESAPIProperty> esapiProps)
	{
		this.esapiProps = esapiProps;
	}

	public RenreviaESAPIProperty esapiPropItem()
	{
		return esapiPropItem;
	}

	public void setEsapiPropItem(RenreviaESAPIProperty esapiPropItem)
	{
		this.esapiPropItem = esapiPropItem;
	}

	public int getEsapiPropItemIndex()
	{
		return esapiPropItemIndex;
	}

	public void setEsapiPropItemIndex(int esapiPropItemIndex)
	{
		this.esapiPropItemIndex = esapiPropItemIndex;
	}

	/**
	 * Reads through esapiPropItem while the setter below writes through esapiPropItemIndex, so
	 * both must point at the same row.
	 */
	public boolean isEsapiPropItemDisabled()
	{
		return esapiPropItem.isDisabled();
	}

	public void setEsapiPropItemDisabled(boolean esapiPropItemDisabled)
	{
		RenreviaESAPIProperty propToUpdate = esapiProps.get(esapiPropItemIndex);
		propToUpdate.setDisabled(esapiPropItemDisabled);
	}

	public List<RenreviaWhitelistProperty> whitelistProps()
	{
		return this.whitelistProps;
	}

	public void setWhitelistProps(List<RenreviaWhitelistProperty> whitelistProps)
	{
		this.whitelistProps = whitelistProps;
	}

	public RenreviaWhitelistProperty getWhitelistItem()
	{
		return whitelistItem;
	}

	public void setWhitelistItem(RenreviaWhitelistProperty whitelistItem)
	{
		this.whitelistItem = whitelistItem;
	}

	public List<ValidationProperty> getValidationProps()
	{
		return validationProps;
	}

	public void setValidationProps(List<ValidationProperty> validationProps)
	{
		this.validationProps = validationProps;
	}

	public ValidationProperty getValidationItem()
	{
		return validationItem;
	}

	public void setValidationItem(ValidationProperty validationItem)
	{
		this.validationItem = validationItem;
	}

	public String getEsapiPropItemResourceDescriptor()
	{
		// The descriptor is a resource key, resolved against the session's active locale.
		return CVLocalizedResourceManager.resourceForKeyAndLocale(this.esapiPropItem.getResourceDescriptor(), this.cvSession().activeLocale());
	}

	public VALIDATE_OR_ENCODE getValidateOrEncodeItem()
	{
		return validateOrEncodeItem;
	}

	public void setValidateOrEncodeItem(VALIDATE_OR_ENCODE validateOrEncodeItem)
	{
		this.validateOrEncodeItem = validateOrEncodeItem;
	}

	public List<VALIDATE_OR_ENCODE> getValidateOrEncodeOptions()
	{
		return this.validateOrEncodeOptions;
	}

	public List<String> getValidatorRegexOptions()
	{
		return validatorRegexOptions;
	}

	public void setValidatorRegexOptions(List<String> validatorRegexOptions)
	{
		this.validatorRegexOptions = validatorRegexOptions;
	}

	public String getValidatorRegexItem()
	{
		return validatorRegexItem;
	}
	
	public void setValidatorRegexItem(String validatorRegexItem)
	{
		this.validatorRegexItem = validatorRegexItem;
	}

	public String getWhitelistItemDescription()
	{
		return whitelistItem.getDescription();
	}

	public void setWhitelistItemDescription(String whitelistItemDescription)
	{
		RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
		propToUpdate.setDescription(whitelistItemDescription);
	}

	public String getWhitelistItemMaxLength()
	{
		return whitelistItem.getMaxLength();
	}

	public void setWhitelistItemMaxLength(String whitelistItemMaxLength)
	{
		RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
		propToUpdate.setMaxLength(whitelistItemMaxLength);
	}
	
	/**
	 * Converts the stored regex name into its label for display; a name not in the map yields
	 * null.
	 */
	public String getWhitelistItemRegexName()
	{
		return (String)validatorRegexToLabelMap.get(whitelistItem.getRegexName());
	}

	public void setWhitelistItemRegexName(String whitelistItemRegexName)
	{
		// Reverse lookup from label to regex name; a label not in the map leaves the entry's regex
		// name unchanged.
		String regexName = (String)validatorRegexToLabelMap.getKey(whitelistItemRegexName);
		if (regexName != null)
		{
			RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
			propToUpdate.setRegexName(regexName);
		}
	}

	public VALIDATE_OR_ENCODE getWhitelistItemValidateOrEncode()
	{
		return whitelistItem.getValidateOrEncode();
	}

	public void setWhitelistItemValidateOrEncode(VALIDATE_OR_ENCODE whitelistItemValidateOrEncode)
	{
		RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
		propToUpdate.setValidateOrEncode(whitelistItemValidateOrEncode);
	}

	public boolean getWhitelistItemAllowsNull()
	{
		return whitelistItem.isAllowsNull();
	}

	public void setWhitelistItemAllowsNull(boolean whitelistItemAllowsNull)
	{
		RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
		propToUpdate.setAllowsNull(whitelistItemAllowsNull);
	}

	public boolean isWhitelistItemIsInput()
	{
		return whitelistItem.isInput();
	}

	public void setWhitelistItemIsInput(boolean whitelistItemIsInput)
	{
		RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
		propToUpdate.setInput(whitelistItemIsInput);
	}
	
	public boolean isWhitelistItemEnableChanged()
	{
		return whitelistItem.getEnableChanged();
	}

	public void setWhitelistItemEnableChanged(boolean whitelistItemEnableChanged)
	{
		RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
		propToUpdate.setEnableChanged(whitelistItemEnableChanged);		
	}

	public boolean isWhitelistItemIsCanonicalize()
	{
		return whitelistItem.getIsCanonicalize();
	}

	public void setWhitelistItemIsCanonicalize(boolean whitelistItemIsCanonicalize)
	{
		RenreviaWhitelistProperty propToUpdate = whitelistProps.get(whitelistItemIndex);
		propToUpdate.setIsCanonicalize(whitelistItemIsCanonicalize);	
	}

	public String getValidationItemValue()
	{
		return validationItem.getValue();
	}

	/**
	 * Finds the target by indexOf on validationItem rather than by an index field, so
	 * validationItem must equal an element of validationProps. Otherwise indexOf gives -1 and get
	 * throws IndexOutOfBoundsException.
	 */
	public void setValidationItemValue(String validationItemValue)
	{
		int index = validationProps.indexOf(validationItem);
		ValidationProperty propToUpdate = validationProps.get(index);
		propToUpdate.setValue(validationItemValue);
	}

	public boolean isWhitelistItemDescriptionNotValid()
	{
		// The description is flagged only when the whole entry is invalid and its description is
		// null, empty or whitespace.
		return whitelistItem.isNotValid() && StringUtils.isBlank(whitelistItem.getDescription());
	}

	public void setWhitelistItemDescriptionNotValid(boolean whitelistItemDescriptionNotValid)
	{
		
	}

	/**
	 * Flags the length only when the entry is invalid and maxLength does not parse as an integer.
	 * For example, "12a" or null gives true, while "12" gives false even if the entry is invalid
	 * for another reason.
	 */
	public boolean getWhitelistItemLengthNotValid()
	{
		if (whitelistItem.isNotValid())
		{
			try
			{
				Integer.valueOf(whitelistItem.getMaxLength());
			}
			catch (NumberFormatException e)
			{
				return true;
			}
		}
		return false;
	}

	public void setWhitelistItemLengthNotValid(boolean whitelistItemLengthValid)
	{
		
	}

	public int getWhitelistItemIndex()
	{
		return whitelistItemIndex;
	}

	public void setWhitelistItemIndex(int whitelistItemIndex)
	{
		this.whitelistItemIndex = whitelistItemIndex;
	}
}
