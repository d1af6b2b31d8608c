/*
 * Drives an admin form that adds a new locale record or edits an existing one. The caller sets the
 * mode and then calls setLocale, which copies the record, or add-mode defaults, into editable
 * fields. Form submissions reach processForm, which clears the error flags and dispatches to
 * saveChanges, cancelAction or populateLocale. saveChanges runs isValid, which parses the numeric
 * value into localeValueInt, and then exists, which checks uniqueness against the database. Only
 * after both pass does it write the fields, save the editing context, log the activity and move to
 * the list page; the flags left by both checks drive the error selector methods.
 */
package com.renrevia.admin.management;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.data.LocaleFactory;
import com.renrevia.foundation.data.LocaleHolder;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.utilities.logs.audit.LocaleActivityLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;

/**
 * This class is responsible for add and edit locale by taking input from the user.
 * 
 */
public class LocaleDetail extends AdminBasePage implements INavigationForm {
	/**
	 * The record being edited; null in add mode until saveChanges creates and inserts a new one.
	 */
	protected Locale locale;

	/**
	 * Text returned by defaultErrorText, resolved once when the page is built.
	 */
	protected String errorTxt = getLocalizedResource("ADMIN_BASE_DEFAULT_ERROR_TEXT");

	/**
	 * Backing value for the active checkbox, read and written through itemChecked and
	 * setItemChecked; saveChanges stores it as "Y" or "N".
	 */
	protected boolean _isActive = false;

	/**
	 * Backing value for the spell-checking checkbox; isValid may clear it when no dictionary
	 * folder exists for the code.
	 */
	protected boolean _supportsSpellChecking = false;

	protected boolean _isGroupDefault = false;

	/**
	 * Set by isValid when the value is blank, not an integer, or negative.
	 */
	public boolean hasLocaleValueError = false;

	/**
	 * Set by isValid when the code is null; an empty string passes.
	 */
	public boolean hasLocaleCodeError = false;

	public boolean hasLocaleDescError = false;

	public String localeDesc;

	public String localeCode;

	public String encoding;

	public String timeFormat;

	public String timeFormatDisplay;

	public String dateFormat;

	/**
	 * Set by exists when adding and the code is already stored; it selects the "code exists"
	 * message key.
	 */
	private boolean localeCodeExists = false;

	public String dateFormatDisplay;

	public String localeValue;

	/**
	 * Parsed form of localeValue, filled by isValid; saveChanges reads it for a new record, so
	 * isValid must run first.
	 */
	public Integer localeValueInt;

	/**
	 * Set when a save or populateLocale finds the locale already stored; cleared by clearErrors.
	 */
	public boolean localeExists = false;

	private boolean localeValueExists = false;

	private boolean localeDescExists = false;

	/**
	 * Set when spell checking is requested for a code other than en_US that has no dictionary
	 * folder; read through getLocaleNoSpellCheckExists.
	 */
	private boolean localeNoSpellCheckExists = false;

	/**
	 * Set when the "saveChanges" action is being processed
	 */
	private boolean isSaving = false;

	/**
	 * Holds ADD or EDIT as set by the caller; the initial empty string counts as add mode in
	 * isEditMode.
	 */
	private String mode = "";

	/**
	 * Locale templates offered to populateLocale, sorted by description in the constructor.
	 */
	public NSMutableArray<LocaleHolder> availableLocales = new NSMutableArray();

	/**
	 * The template that populateLocale copies from.
	 */
	public LocaleHolder localeHolder = null;

	public static final String EDIT = "edit";

	public static final String ADD = "add";

	/**
	 * Loads the templates and sorts them by description with String.compareTo, so ordering is
	 * case-sensitive: "English" sorts before "french" because uppercase letters come first. If the
	 * comparator throws, the error is logged and the list keeps the order LocaleFactory returned.
	 */
	public LocaleDetail(WOContext context) {
		super(context);
		availableLocales = LocaleFactory.getLocales();
		try {
			NSComparator c = new NSComparator() {
				public int compare(Object one, Object two) throws ComparisonException {
					int result = 0;
					LocaleHolder l1 = (LocaleHolder) one;
					LocaleHolder l2 = (LocaleHolder) two;
					if (logger.isDebugEnabled())
						logger.debug("l1.getLocaledesc() " + l1.getLocaledesc() + " "
								+ l2.getLocaledesc() + "  == "
								+ l1.getLocaledesc().compareTo(l2.getLocaledesc()));
					result = l1.getLocaledesc().compareTo(l2.getLocaledesc());
					return result;
				}
			};
			// sortedArrayUsingComparator returns an NSArray, so the result is rewrapped to match
			// the NSMutableArray field type.
			this.availableLocales = new NSMutableArray(availableLocales.sortedArrayUsingComparator(c));
		} catch (NSComparator.ComparisonException e) {
			logger.error(e, e);
		}

	}

	public Locale getLocale() {
		return this.locale;
	}

	/**
	 * Copies the record into editable fields so the form can change them without touching the
	 * record until save. A null locale instead resets the form to blank text plus the default
	 * encoding and formats for add mode.
	 */
	public void setLocale(Locale newLocale) {
		this.locale = newLocale;
		if (this.locale != null) {
			// Only the exact string "Y" marks the locale active; any other value leaves the
			// checkbox unchecked.
			if (this.locale.active().equals("Y"))
				this._isActive = true;
			else
				this._isActive = false;

			this._supportsSpellChecking = newLocale.supportsSpellChecking();

			// A null groupDefault is treated as not the default.
			if ((locale.groupDefault() != null) && (locale.groupDefault().equals("Y")))
				this._isGroupDefault = true;
			else
				this._isGroupDefault = false;

			this.encoding = locale.encoding();
			this.dateFormat = locale.dateFormat();
			this.dateFormatDisplay = locale.dateFormatDisplay();
			this.timeFormat = locale.timeFormat();
			this.timeFormatDisplay = locale.timeFormatDisplay();
			this.localeDesc = locale.localeDesc();
			this.localeCode = locale.localeCode();
			// The value is held as text for the form and parsed back by isValid.
			this.localeValue = locale.localeValue().toString();

		} else {
			localeExists = false;
			this._isActive = false;
			this._supportsSpellChecking = false;
			this._isGroupDefault = false;
			this.localeDesc = "";
			this.localeCode = "";
			this.localeValue = "";
			/* setting default value */
			this.encoding = "UTF-8";
			this.dateFormat = "%d/%m/%Y";
			this.dateFormatDisplay = "dd/mm/yyyy";
			this.timeFormat = "%I:%M %p";
			this.timeFormatDisplay = "hh:mm";
		}
	}

	/**
	 * Returns the list page only when validation passes and no duplicate is found. Otherwise it
	 * returns null and leaves the flags set so this page can show the errors.
	 */
	public WOComponent saveChanges() {
		WOComponent nextPage = null;
		EOEditingContext ec = defaultEditingContext();
		if (isValid()) {
			if (exists(localeCode, localeValue, localeDesc)) {
				localeExists = true;
			} else {
				// Only a new record gets its code and value, and the code doubles as the record
				// ID. In edit mode these stay as stored, so edits to the code or value fields are
				// not saved.
				if (!isEditMode()) {
					locale = new Locale();

					// The new record is inserted into the editing context before its attributes
					// are set; ec.saveChanges below writes it together with the other changes.
					ec.insertObject(locale);
					locale.setRecordID(localeCode);
					locale.setLocaleCode(this.localeCode);
					// localeValueInt was parsed by isValid just before this point.
					locale.setLocaleValue(this.localeValueInt);
				}

				if (itemChecked()) {
					locale.setActive("Y");
				} else {
					locale.setActive("N");
				}

				if (supportsSpellCheckingChecked()) {
					locale.setSpellCheckingSupport(AbstractEO.yes());
				} else {
					locale.setSpellCheckingSupport(AbstractEO.no());
				}

				// The default flag is first cleared on other records with the same base code. If
				// that throws, the error is logged and this record is saved as not default rather
				// than the save being aborted.
				if (groupDefaultChecked()) {
					try {
						updateOldGroupDefault(defaultEditingContext(), locale);
						locale.setGroupDefault(AbstractEO.yes());
					} catch (Exception e) {
						logger.error(e, e);
						locale.setGroupDefault(AbstractEO.no());
					}
				} else {
					locale.setGroupDefault(AbstractEO.no());
				}

				locale.setLocaleDesc(this.localeDesc);
				locale.setDateFormat(this.dateFormat);
				locale.setDateFormatDisplay(this.dateFormatDisplay);
				locale.setTimeFormat(this.timeFormat);
				locale.setTimeFormatDisplay(this.timeFormatDisplay);
				locale.setEncoding(this.encoding);
				// Writes the record; an exception here propagates to the caller, skipping the log
				// and navigation.
				ec.saveChanges();

				// Activity log message
				if (isEditMode()) {
					// Log message for locale edit
					LocaleActivityLog.logUpdateLocale(locale);
				} else {
					// Log message for locale addition
					LocaleActivityLog.logAddLocale(locale);
				}
				nextPage = pageWithName("LocaleList");
			}
		}
		return nextPage;
	}

	/**
	 * Returns true when any field would duplicate a stored locale, and sets one flag per field so
	 * each error can show separately. In add mode the code, value and description must all be new.
	 * In edit mode only the description is checked, and only when it differs from the stored one,
	 * so keeping the same description never counts as a duplicate.
	 */
	private boolean exists(String localeCode, String localeValue, String localeDesc) {
		boolean _exists = false;
		if ((!isEditMode()) && (Locale.localeCodeExists(defaultEditingContext(), localeCode))) {
			this.localeCodeExists = true;
			_exists = true;
		} else {
			this.localeCodeExists = false;
		}

		// In edit mode the && stops before Integer.parseInt, so the value is not parsed; in add
		// mode it has already passed isValid or comes from a stored record.
		if ((!isEditMode())
				&& (Locale.localeValueExists(defaultEditingContext(), Integer.parseInt(localeValue)))) {
			this.localeValueExists = true;
			_exists = true;
		} else {
			this.localeValueExists = false;
		}

		if (((((!isEditMode()) && (Locale.localeDescExists(defaultEditingContext(), localeDesc))) || (((isEditMode()) && (!localeDesc
				.equals(locale.localeDesc())) && (Locale.localeDescExists(defaultEditingContext(),
				localeDesc)))))))
		{
			this.localeDescExists = true;
			_exists = true;
		} else {
			this.localeDescExists = false;
		}
		return _exists;
	}

	/**
	 * In add mode fills the form from the chosen template; in edit mode it changes nothing. If a
	 * locale with the template's code is already stored, that record's values are shown and
	 * localeExists is set instead. Returns this page so it redraws with the new values.
	 */
	public WOComponent populateLocale() {
		if (logger.isDebugEnabled())
			logger.debug("The locale holder is " + localeHolder);
		if (!isEditMode()) {
			// The lookup also runs exists, so the per-field duplicate flags are set as a side
			// effect.
			Locale existingLocale = localeFromLocaleHolderExists(localeHolder);
			if (existingLocale != null) {
				localeExists = true;
				this.localeDesc = existingLocale.localeDesc();
				this.localeCode = existingLocale.localeCode();
				this.localeValue = existingLocale.localeValue().toString();
				this.dateFormat = existingLocale.dateFormat();
				this.dateFormatDisplay = existingLocale.dateFormatDisplay();
				this.timeFormat = existingLocale.timeFormat();
				this.timeFormatDisplay = existingLocale.timeFormatDisplay();
				this.encoding = existingLocale.encoding();
			} else {
				localeExists = false;
				this.localeNoSpellCheckExists = false;
				this.localeDesc = localeHolder.getLocaledesc();
				this.localeCode = localeHolder.getLocalecode();
				this.localeValue = localeHolder.getLocalevalue();
				this.dateFormat = localeHolder.getDateformat();
				this.dateFormatDisplay = localeHolder.getDateformatdisplay();
				this.timeFormat = localeHolder.getTimeformat();
				this.timeFormatDisplay = localeHolder.getTimeformatdisplay();
				this.encoding = localeHolder.getEncoding();
			}
		}
		return this;
	}

	public WOComponent cancelAction() {
		WOComponent nextPage = pageWithName("LocaleList");
		return nextPage;
	}

	/**
	 * Routes a named form action, and each branch clears old error flags first so messages from an
	 * earlier submit don't linger. isSaving is set only for a save, which makes
	 * localeExistsErrorMessageSelector add the save-failed prefix. An unknown or null action
	 * returns null.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			if (actionChoice.equals("saveChanges")) {
				isSaving = true;
				clearErrors();
				nextPage = saveChanges();
			} else if (actionChoice.equals("cancelAction")) {
				isSaving = false;
				clearErrors();
				nextPage = cancelAction();
			} else if (actionChoice.equals("populateLocale")) {
				isSaving = false;
				clearErrors();
				nextPage = populateLocale();
			}
		}
		return nextPage;
	}

	/**
	 * Checks the form fields and sets the has*Error flags, running every check before returning
	 * false so all errors show at once. A null code or description fails, but an empty string
	 * passes. As a side effect it fills localeValueInt: "12" gives 12 and "0" passes, while "-3"
	 * fails as negative, "abc" fails through NumberFormatException, and a blank value fails before
	 * parsing.
	 */
	public boolean isValid() {
		boolean result = true;

		if (this.localeCode == null) {
			hasLocaleCodeError = true;
			result = false;
		} else {
			hasLocaleCodeError = false;
		}
		if (this.localeDesc == null) {
			hasLocaleDescError = true;
			result = false;
		} else {
			hasLocaleDescError = false;
		}

		// Spell checking for any code but en_US (case ignored) needs a folder named after the code
		// inside the spell checker config directory, for example configDir/fr_FR. If the folder is
		// missing, the checkbox is cleared and validation fails.
		if (_supportsSpellChecking && (this.localeCode != null)) {
			if (!localeCode.equalsIgnoreCase("en_US")) {
				File localizedSpellCheckerDir = new File(Application.appInstance()
						.spellCheckerConfigDir(), localeCode);
				if (!localizedSpellCheckerDir.exists()) {
					_supportsSpellChecking = false;
					setLocaleNoSpellCheckExists(true);
					result = false;
				}
			} else {
				setLocaleNoSpellCheckExists(false);
			}
		}

		try {
			if ((localeValue == null) || (localeValue.trim().equals(""))) {
				result = false;
				hasLocaleValueError = true;

			} else {
				localeValueInt = new Integer(localeValue);
				if (localeValueInt != null && localeValueInt < 0) {
					result = false;
					hasLocaleValueError = true;
				} else {
					hasLocaleValueError = false;
				}
			}

		} catch (NumberFormatException exception) {
			result = false;
			hasLocaleValueError = true;
		}

		return result;
	}

	@Override
	public String defaultErrorText() {
		return errorTxt;
	}

	public boolean itemChecked() {
		return _isActive;
	}

	public void setItemChecked(boolean val) {
		this._isActive = val;
	}

	public boolean supportsSpellCheckingChecked() {
		return _supportsSpellChecking;
	}

	public void setSupportsSpellCheckingChecked(boolean val) {
		this._supportsSpellChecking = val;
	}

	public boolean groupDefaultChecked() {
		return _isGroupDefault;
	}

	public void setGroupDefaultChecked(boolean val) {
		this._isGroupDefault = val;
	}

	/**
	 * Clears the group-default flag on each stored default locale whose code starts with this
	 * locale's base code, then saves the editing context. If baseCodeForLocale gives "en" for
	 * "en_US", the pattern "en*" also matches "en_GB". The passed locale itself matches if it is
	 * already stored as default, and saveChanges then sets it back to yes. Database errors are
	 * logged and not rethrown.
	 */
	public void updateOldGroupDefault(EOEditingContext ec, Locale locale) {
		if (locale != null && locale.localeCode() != null) {
			NSMutableArray args = new NSMutableArray();
			NSArray results = null;
			Locale oldDefault;

			// build qualifier to find the current group defaults of the same base locale
			try {
				String localeCode = Locale.baseCodeForLocale(locale.localeCode());
				args.addObject(new EOKeyValueQualifier(Locale.localeCodeKey(),
						EOQualifier.QualifierOperatorLike, localeCode.toLowerCase() + "*"));
				args.addObject(AbstractEO.equalsQualifier(Locale.groupDefaultKey(),
						AbstractEO.yes()));

				EOAndQualifier qualifierToUse = new EOAndQualifier(args);

				results = AbstractEO.fetchWithQualifier(ec, Locale.eoEntityName(), qualifierToUse);

				if (results != null) {
					for (int i = 0; i < results.count(); i++) {
						oldDefault = (Locale) results.objectAtIndex(i);
						oldDefault.setGroupDefault(AbstractEO.no());
					}

					// Saves at once, so the cleared flags are written even if the caller's later
					// save fails.
					ec.saveChanges();
				}

			} catch (CVDatabaseException cvdbe) {
				logger.error(cvdbe, cvdbe);
			}
		}
	}

	// The Locale already exists error message
	public String localeExistsErrorMessageSelector() {

		String _localeExistsErrorMessage = cvSession().getLocalizedResource(
				"LOCALEDETAIL_LOCALE_EXISTS_MESSAGE");

		// The result is HTML: on a failed save the save-failed text is placed before the exists
		// text, joined by a BR line break.
		if (isSaving) {
			_localeExistsErrorMessage = cvSession().getLocalizedResource(
					"LOCALEDETAIL_SAVE_FAILED_MESSAGE")
					+ "<BR> " + _localeExistsErrorMessage;
		}

		return _localeExistsErrorMessage;

	}

	// error message for locale code based on the 2 validation cases
	// code already exists or wrong value entered
	public String localeCodeErrorResourceSelector() {

		// Returns a resource key, not text; the "exists" key wins over the "required" key once
		// exists has flagged the code.
		String _localeCodeErrorResourceSelector = "LOCALECODE_REQUIRED_ERROR_TEXT";

		if (localeCodeExists) {
			_localeCodeErrorResourceSelector = "LOCALEDETAIL_CODE_EXISTS_MESSAGE";
		}

		return _localeCodeErrorResourceSelector;
	}

	// error message for locale value based on the 2 validation cases
	// value already exists or wrong value entered
	public String localeValueErrorResourceSelector() {

		// Returns a resource key; the "exists" key replaces the "invalid" key once exists has
		// flagged the value.
		String _localeValueErrorResourceSelector = "LOCALEDETAIL_VALUE_INVALID_TEXT";

		if (localeValueExists) {
			_localeValueErrorResourceSelector = "LOCALEDETAIL_VALUE_EXISTS_MESSAGE";
		}

		return _localeValueErrorResourceSelector;
	}

	// error message for locale desc based on the 2 validation cases
	// desc already exists or wrong desc value entered
	public String localeDescErrorResourceSelector() {

		String _localeDescErrorResourceSelector = "LOCALEDESC_REQUIRED_ERROR_TEXT";

		if (localeDescExists) {
			_localeDescErrorResourceSelector = "LOCALEDETAIL_DESC_EXISTS_MESSAGE";
		}

		return _localeDescErrorResourceSelector;
	}

	public String localeSpellCheckUnavailable() {
		String _localeSpellCheckUnavailable = cvSession().getLocalizedResource(
				"LOCALEDETAIL_SPELL_CHECK_UNAVAILABLE");
		return _localeSpellCheckUnavailable;
	}

	// method for showing error message for locale code for 2 validation cases
	// case_1: locale code already exist
	// case_2: wrong code value entered
	public boolean localeCodeError() {
		return (localeCodeExists || (hasLocaleCodeError));
	}

	// method for showing error message for locale value for 2 validation cases
	// case_1: locale value already exist
	// case_2: wrong value entered
	public boolean localeValueError() {
		return (localeValueExists || (hasLocaleValueError));
	}

	// method for showing error message for locale desc for 2 validation cases
	// case_1: locale desc already exist
	// case_2: wrong desc value entered
	public boolean localeDescError() {
		return (localeDescExists || (hasLocaleDescError));
	}

	/**
	 * Set the mode (ADD, EDIT) of the detail page
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return this.mode;
	}

	/**
	 * Returns true if the mode is edit
	 */
	public boolean isEditMode() {
		// True only when the mode holds the EDIT constant, as LocaleList.editLocale sets it; ADD
		// or the initial empty string mean add mode.
		boolean _isEditMode = false;
		if (getMode() == EDIT)
			_isEditMode = true;
		return _isEditMode;
	}

	/**
	 * Check if the locale that is in the locale holder already exists in the database
	 */
	private Locale localeFromLocaleHolderExists(LocaleHolder localeHolder) {
		// Returns the stored locale with the holder's code only when exists also reports a
		// duplicate, which in add mode it does because that code is already taken. Database errors
		// are logged and give null.
		Locale result = null;
		String localeHolderLocaleCode = localeHolder.getLocalecode();
		try {
			Locale locale = Locale.localeForLocaleCode(defaultEditingContext(),
					localeHolderLocaleCode);
			if (locale != null) {
				if (exists(locale.localeCode(), locale.localeValue().toString(), locale.localeDesc()))
					result = locale;
			}

		} catch (CVDatabaseException e) {
			logger.error(e, e);
		}
		return result;
	}

	/**
	 * Clear any visible errors
	 */
	private void clearErrors() {
		// Resets every validation and duplicate flag; isSaving is left for processForm to set.
		localeExists = false;
		hasLocaleCodeError = false;
		hasLocaleValueError = false;
		hasLocaleDescError = false;
		localeCodeExists = false;
		localeValueExists = false;
		localeDescExists = false;
		localeNoSpellCheckExists = false;
	}

	public boolean getLocaleNoSpellCheckExists() {
		return localeNoSpellCheckExists;
	}

	public void setLocaleNoSpellCheckExists(boolean localeSpellCheck) {
		this.localeNoSpellCheckExists = localeSpellCheck;
	}

}
