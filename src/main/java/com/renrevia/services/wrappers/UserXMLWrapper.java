package com.renrevia.services.wrappers;

import java.util.Enumeration;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.UserInformation;
import com.renrevia.model.UserProperty;
import com.renrevia.model.XMLProperty;
import com.renrevia.model.XMLSchema;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Wraps a user (console or web user) while UserInfo creates or edits it: its account values,
 * locales, views, roles, categories, teams, community settings and extended properties (one
 * UserProperty, an XMLProperty, per user schema). doSave writes them into the editing context; the page commits.
 */
public class UserXMLWrapper extends PropertyWrapper {

	private static final long serialVersionUID = 1L;

	/** Status codes of a user account, as stored in its active flag. */
	public static final String STATUS_ACTIVE = "Y";
	public static final String STATUS_INACTIVE = "N";
	public static final String STATUS_LOCKED = "L";
	public static final String STATUS_IMPORTED = "M";

	/** The account states the user lists filter on; the combined ones list several states. */
	public enum UserFilterStatus {
		ACTIVE,
		LOCKED,
		INACTIVE,
		IMPORTED,
		ALL,
		ACTIVE_INACTIVE,
		INACTIVE_LOCKED,
		ACTIVE_LOCKED,
		ACTIVE_IMPORTED,
		INACTIVE_IMPORTED,
		LOCKED_IMPORTED,
		ACTIVE_IMPORTED_INACTIVE,
		ACTIVE_IMPORTED_LOCKED,
		ACTIVE_INACTIVE_LOCKED,
		IMPORTED_INACTIVE_LOCKED;
	}

	private UserInformation user = null;
	private boolean isNew = false;
	private boolean adminUser = false;
	private EOQualifier filter = null;
	private UserFilterStatus selectedFilterStatus = null;
	private String firstName = null;
	private String lastName = null;
	private String email = null;
	private String login = null;
	private String password = null;
	private String retypePassword = null;
	private String passwordHint = null;
	private String status = null;
	private LookupCode emailType = null;
	private Locale selectedLocale = null;
	private NSArray selectedLocales = null;
	private NSArray availableLocales = null;
	private Site selectedSite = null;
	private NSArray sites = null;
	private NSArray roleArray = null;
	private NSArray selectedRoles = null;
	private NSArray availableSurveysForEmail = null;
	private NSArray selectedEmailSurveys = null;
	private NSArray selectedCategories = null;
	private NSArray selectedTeams = null;
	private Tag selectedReportingUserGroup = null;
	private Integer reputationPoints = null;
	private String alias = null;
	private boolean showName = false;
	private boolean showEmail = false;
	private boolean subscribeOnCreate = false;
	private boolean subscribeOnReply = false;
	private Integer subscriptionSchedule = null;
	private String userImage = null;
	private XMLProperty property = null;
	private NSMutableDictionary properties = new NSMutableDictionary();

	/** A wrapper for an existing user, set with setUser. */
	public UserXMLWrapper() {
		this(false);
	}

	/** A wrapper for a new user when isNew is true. */
	public UserXMLWrapper(boolean isNew) {
		super();
		this.isNew = isNew;
		if (isNew) {
			status = STATUS_ACTIVE;
		}
	}

	public boolean isNew() {
		return isNew;
	}

	/** True when the wrapper holds a stored user. */
	public boolean isWrappingAnEO() {
		return user != null && user.editingContext() != null;
	}

	public UserInformation user() {
		return user;
	}

	/** Wraps the user and reads its values. */
	public void setUser(UserInformation value) {
		user = value;
		if (user == null) {
			return;
		}
		firstName = user.firstName();
		lastName = user.lastName();
		email = user.email();
		login = user.login();
		status = user.active();
		adminUser = user.isAdminUser();
		passwordHint = (String) user.valueForKey("passwordHint");
		emailType = (LookupCode) user.valueForKey("emailType");
		selectedLocale = user.locale();
		selectedLocales = user.locales();
		selectedSite = (Site) user.valueForKey("defaultSite");
		sites = user.views();
		selectedRoles = user.securityRoles();
		selectedCategories = user.assignedCategories();
		selectedTeams = (NSArray) user.valueForKey("workTeams");
		selectedEmailSurveys = (NSArray) user.valueForKey("emailSurveys");
		selectedReportingUserGroup = (Tag) user.valueForKey("reportingUserGroup");
		Object points = user.valueForKey("reputationPoints");
		reputationPoints = (points instanceof Number) ? Integer.valueOf(((Number) points).intValue()) : null;
		alias = (String) user.valueForKey("alias");
		showName = isYes(user.valueForKey("showName"));
		showEmail = isYes(user.valueForKey("showEmail"));
		subscribeOnCreate = isYes(user.valueForKey("subscribeOnCreate"));
		subscribeOnReply = isYes(user.valueForKey("subscribeOnReply"));
		subscriptionSchedule = (Integer) user.valueForKey("subscriptionSchedule");
		userImage = (String) user.valueForKey("userImage");
	}

	public boolean isAdminUser() {
		return adminUser;
	}

	public void setAdminUser(boolean value) {
		adminUser = value;
	}

	/** The qualifier of the user list the page was opened from. */
	public EOQualifier filter() {
		return filter;
	}

	public void setFilter(EOQualifier value) {
		filter = value;
	}

	public UserFilterStatus getSelectedFilterStatus() {
		return selectedFilterStatus;
	}

	public void setSelectedFilterStatus(UserFilterStatus value) {
		selectedFilterStatus = value;
	}

	public String firstName() {
		return firstName;
	}

	public void setFirstName(String value) {
		firstName = value;
	}

	public String lastName() {
		return lastName;
	}

	public void setLastName(String value) {
		lastName = value;
	}

	public String email() {
		return email;
	}

	public void setEmail(String value) {
		email = value;
	}

	public String login() {
		return login;
	}

	public void setLogin(String value) {
		login = value;
	}

	/** The password entered on the page, or the stored one when none was entered. */
	public String password() {
		if (password == null && user != null) {
			return user.password();
		}
		return password;
	}

	public void setPassword(String value) {
		password = value;
	}

	public void setRetypePassword(String value) {
		retypePassword = value;
	}

	public String retypePassword() {
		return retypePassword;
	}

	public String passwordHint() {
		return passwordHint;
	}

	/** The account status code (STATUS_ACTIVE, STATUS_INACTIVE, STATUS_LOCKED, STATUS_IMPORTED). */
	public String status() {
		return status;
	}

	public void setStatus(String value) {
		status = value;
	}

	public LookupCode emailType() {
		return emailType;
	}

	public void setEmailType(LookupCode value) {
		emailType = value;
	}

	public Locale selectedLocale() {
		return selectedLocale;
	}

	public void setSelectedLocale(Locale value) {
		selectedLocale = value;
	}

	public NSArray selectedLocales() {
		return selectedLocales;
	}

	public void setSelectedLocales(NSArray value) {
		selectedLocales = value;
	}

	public void setAvailableLocales(NSArray value) {
		availableLocales = value;
	}

	/** The default view of the user. */
	public Site selectedSite() {
		return selectedSite;
	}

	public void setSelectedSite(Site value) {
		selectedSite = value;
	}

	/** The views the user works in. */
	public NSArray sites() {
		return sites;
	}

	public void useSelectedSites(NSArray value) {
		sites = value;
	}

	/** The roles the editing user may hand out; roles outside it are left as they are. */
	public void setRoleArray(NSArray value) {
		roleArray = value;
	}

	public NSArray selectedRoles() {
		return selectedRoles;
	}

	public void setSelectedRoles(NSArray value) {
		selectedRoles = value;
	}

	public void setAvailableSurveysForEmail(NSArray value) {
		availableSurveysForEmail = value;
	}

	public NSArray selectedEmailSurveys() {
		return selectedEmailSurveys;
	}

	public void setSelectedEmailSurveys(NSArray value) {
		selectedEmailSurveys = value;
	}

	public NSArray selectedCategories() {
		return selectedCategories;
	}

	public void setSelectedCategories(NSArray value) {
		selectedCategories = value;
	}

	public NSArray selectedTeams() {
		return selectedTeams;
	}

	public void setSelectedTeams(NSArray value) {
		selectedTeams = value;
	}

	public Tag selectedReportingUserGroup() {
		return selectedReportingUserGroup;
	}

	public void setSelectedReportingUserGroup(Tag value) {
		selectedReportingUserGroup = value;
	}

	public Integer getReputationPoints() {
		return reputationPoints;
	}

	public void setReputationPoints(Integer value) {
		reputationPoints = value;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String value) {
		alias = value;
	}

	public boolean isShowName() {
		return showName;
	}

	public void setShowName(boolean value) {
		showName = value;
	}

	public boolean isShowEmail() {
		return showEmail;
	}

	public void setShowEmail(boolean value) {
		showEmail = value;
	}

	public boolean getSubscribeOnCreate() {
		return subscribeOnCreate;
	}

	public void setSubscribeOnCreate(boolean value) {
		subscribeOnCreate = value;
	}

	public boolean getSubscribeOnReply() {
		return subscribeOnReply;
	}

	public void setSubscribeOnReply(boolean value) {
		subscribeOnReply = value;
	}

	/** How often subscription mail is sent: 0 never, 1 immediately, 2 daily, 3 every two days, 4 weekly. */
	public Integer getSubscriptionSchedule() {
		return subscriptionSchedule;
	}

	public void setSubscriptionSchedule(Integer value) {
		subscriptionSchedule = value;
	}

	/** File name of the user's avatar image. */
	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String value) {
		userImage = value;
	}

	// Extended properties

	public XMLProperty property() {
		return property;
	}

	/** The property the page works on; it is also kept as the property of its schema. */
	public void setProperty(XMLProperty value) {
		property = value;
		if (value != null && schema() != null) {
			properties.setObjectForKey(value, schema());
		}
	}

	/** The property the wrapper holds for the schema, or null. */
	public XMLProperty getPropertyForKey(XMLSchema aSchema) {
		return aSchema == null ? null : (XMLProperty) properties.objectForKey(aSchema);
	}

	/** Keeps the property as the one of its schema and makes sure it is in the editing context. */
	public void addProperty(EOEditingContext ec, XMLProperty value) {
		if (value == null) {
			return;
		}
		if (value.editingContext() == null) {
			ec.insertObject(value);
		}
		XMLSchema propertySchema = (XMLSchema) value.valueForKey("schema");
		if (propertySchema != null) {
			properties.setObjectForKey(value, propertySchema);
		}
	}

	public XMLProperty createProperty(XMLSchema aSchema) {
		XMLProperty newProperty = new UserProperty();
		newProperty.takeValueForKey(aSchema, "schema");
		return newProperty;
	}

	/** The stored property of the wrapped user for the schema, or null. */
	public XMLProperty propertyForSchema(EOEditingContext ec, XMLSchema aSchema) throws CVDatabaseException {
		if (user == null || aSchema == null) {
			return null;
		}
		try {
			NSArray found = AbstractEO.fetchWithQualifier(ec, UserProperty.eoEntityName(),
					EOQualifier.qualifierWithQualifierFormat("user = %@ and schema = %@",
							new NSArray(new Object[] { user, aSchema })));
			return (found != null && found.count() > 0) ? (XMLProperty) found.objectAtIndex(0) : null;
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("UserXMLWrapper.propertyForSchema() user " + user + " schema " + aSchema);
			throw exception;
		}
	}

	// Saving

	/** Inserts a new user of the site with the defaults every account starts with. */
	static void prepareNewUser(EOEditingContext ec, UserInformation newUser, Site site, Locale aLocale, boolean isAdmin) {
		if (newUser.editingContext() == null) {
			ec.insertObject(newUser);
		}
		newUser.setAdminUser(isAdmin);
		newUser.takeValueForKey(STATUS_ACTIVE, "active");
		newUser.takeValueForKey(site, "ownerSite");
		if (aLocale != null) {
			newUser.takeValueForKey(aLocale, "locale");
			if (newUser.locales() == null || !newUser.locales().containsObject(aLocale)) {
				newUser.addObjectToBothSidesOfRelationshipWithKey(aLocale, "locales");
			}
		}
	}

	/**
	 * Writes the wrapped values into the user (a new one is inserted into the site), and the
	 * extended properties the wrapper holds. The caller commits.
	 */
	public void doSave(EOEditingContext ec, Site site) throws CVDatabaseException {
		try {
			if (user == null) {
				user = new UserInformation();
				prepareNewUser(ec, user, site, selectedLocale, adminUser);
			}
			user.setAdminUser(adminUser);
			user.setLogin(trimmed(login));
			user.takeValueForKey(firstName, "firstName");
			user.takeValueForKey(lastName, "lastName");
			user.takeValueForKey(trimmed(email), "email");
			if (password != null) {
				user.setPassword(UserInformation.encryptedPassword(password));
			}
			if (status != null) {
				user.takeValueForKey(status, "active");
			}
			user.takeValueForKey(selectedLocale, "locale");
			if (selectedLocales != null) {
				syncToMany(user, "locales", selectedLocales);
			}
			user.takeValueForKey(selectedSite, "defaultSite");
			if (sites != null) {
				syncToMany(user, "views", sites);
			}
			if (selectedRoles != null) {
				NSMutableArray roles = new NSMutableArray(selectedRoles);
				NSArray current = user.securityRoles();
				if (roleArray != null && current != null) {
					// Roles the editor could not hand out stay with the user.
					for (int i = 0; i < current.count(); i++) {
						Object role = current.objectAtIndex(i);
						if (!roleArray.containsObject(role) && !roles.containsObject(role)) {
							roles.addObject(role);
						}
					}
				}
				syncToMany(user, "securityRoles", roles);
			}
			if (selectedCategories != null) {
				syncToMany(user, "assignedCategories", selectedCategories);
			}
			if (selectedTeams != null) {
				syncToMany(user, "workTeams", selectedTeams);
			}
			if (selectedEmailSurveys != null) {
				NSMutableArray surveys = new NSMutableArray(selectedEmailSurveys);
				NSArray current = (NSArray) user.valueForKey("emailSurveys");
				if (availableSurveysForEmail != null && current != null) {
					for (int i = 0; i < current.count(); i++) {
						Object survey = current.objectAtIndex(i);
						if (!availableSurveysForEmail.containsObject(survey) && !surveys.containsObject(survey)) {
							surveys.addObject(survey);
						}
					}
				}
				syncToMany(user, "emailSurveys", surveys);
			}
			user.takeValueForKey(emailType, "emailType");
			user.takeValueForKey(selectedReportingUserGroup, "reportingUserGroup");
			if (reputationPoints != null) {
				user.takeValueForKey(reputationPoints, "reputationPoints");
			}
			user.takeValueForKey(alias, "alias");
			user.takeValueForKey(yesNo(showName), "showName");
			user.takeValueForKey(yesNo(showEmail), "showEmail");
			user.takeValueForKey(yesNo(subscribeOnCreate), "subscribeOnCreate");
			user.takeValueForKey(yesNo(subscribeOnReply), "subscribeOnReply");
			user.takeValueForKey(subscriptionSchedule, "subscriptionSchedule");
			user.takeValueForKey(userImage, "userImage");
			saveProperties(ec);
			isNew = false;
		} catch (Throwable e) {
			CVDatabaseException exception = new CVDatabaseException(e);
			exception.appendLogInfo("UserXMLWrapper.doSave() unable to save user " + login);
			throw exception;
		}
	}

	private void saveProperties(EOEditingContext ec) {
		Enumeration e = properties.objectEnumerator();
		while (e.hasMoreElements()) {
			UserProperty each = (UserProperty) e.nextElement();
			if (each.editingContext() == null) {
				ec.insertObject(each);
			}
			each.addObjectToBothSidesOfRelationshipWithKey(user, "user");
		}
	}

	/** Writes the entered password into the user. */
	public void doPassword() {
		if (user != null && password != null) {
			user.setPassword(UserInformation.encryptedPassword(password));
			// the password's age (OK_PASSWORD_EXPIRY) counts from this activity
			com.renrevia.model.utilities.logs.audit.UserAuthenticationActivityLog.logPasswordChanged(user.guid());
		}
	}

	/** Writes the status into the user. */
	public void doStatus() {
		if (user != null && status != null) {
			user.takeValueForKey(status, "active");
		}
	}

	/** Clears the user's one-time link token (new-user and password-reset links). */
	public void resetURLToken() {
		if (user != null) {
			user.setUrlToken(null);
			user.setUrlTokenExpiration(null);
		}
	}
}
