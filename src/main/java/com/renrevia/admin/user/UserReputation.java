/*
 * Page for a site's reputation configuration, adding actions on top of the listing in
 * UserReputationBase. The constructor loads the active site's config and a defaultConfig looked up
 * with the key "-1". The show* methods choose which links appear: edit, revert, override or
 * generate. The choice depends on whether the site is the system site and whether config is
 * missing or default. Each action saves the editing context and returns a new UserReputation, so
 * its constructor reloads config. On a database error the action reverts the context and returns
 * the generic error page.
 */
package com.renrevia.admin.user;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.ReputationConfig;
import com.renrevia.model.Site;
import com.renrevia.services.reputation.ReputationModelGenerator;
import com.renrevia.services.reputation.ReputationServices;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/** Component used to display, edit, manipulate Peers Reputations
*/
public class UserReputation extends UserReputationBase
{
	/**
	 * Source of the data copied by revertAction and overrideAction; it stays null if its lookup
	 * fails.
	 */
	private ReputationConfig defaultConfig = null;
	
	public UserReputation( WOContext ctx )
	{
		super(ctx);
		// Errors are only logged. If the first lookup throws, config stays null and
		// showGenerateLink returns true.
		try {
			config = ReputationServices.reputationForRepository(super.activeSite());
			defaultConfig = ReputationConfig.reputationForSite(super.defaultEditingContext(), "-1");
		} catch (CVDatabaseException e) {
			logger.error(e, e);
		}
	}
		
	public WOComponent editAction() {
		EditReputation editPage = pageWithName(EditReputation.class);
		editPage.useReputationConfig(config);
		return editPage;
	}
		
	public boolean showEditLink() {
		boolean result = false;
		
		// On the system site the edit link always shows; elsewhere only a non-default config is
		// editable.
		if (super.isSystemSite()) {
			result = true;
		} else {
			result = (config != null && !config.isDefault());
		}
		
		return result;
	}
	
	public boolean showRevertLink() {
		// Revert and override are mutually exclusive on isDefault. Both need a non-system site,
		// plus either the site's default locale being active or a superuser, admin, support or
		// site-admin user.
		return (!super.isSystemSite() && config!=null && !config.isDefault() &&
				(activeLocale().equals(activeSite().defaultLocale()) || 
				 activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()));
	}
	
	public boolean showOverrideLink() {
		return (!super.isSystemSite() && config !=null && config.isDefault() &&
			(activeLocale().equals(activeSite().defaultLocale()) || 
			 activeUser().isSuperUserOrAdminOrSupportOrSiteAdmin()));
	}
	
	public boolean showGenerateLink() {
		// Generate is offered only when no config was found for the active site.
		return (config==null);
	}
	
	public WOComponent revertAction() {
		WOComponent nextPage = pageWithName(UserReputation.class);
		
		// A config that is already default has nothing to revert, so the page simply reloads.
		if (!config.isDefault()) {
			try {
				ReputationModelGenerator generator = new ReputationModelGenerator (super.defaultEditingContext(), super.activeSite(), super.activeLocale());
				generator.setConfig(config);
				// The default data is copied into the site's config, then the config is marked
				// TYPE_SYSTEM; both changes go out in the one saveChanges.
				generator.copyDataFromConfig(defaultConfig, false);
				config.setType(ReputationConfig.TYPE_SYSTEM);
				super.defaultEditingContext().saveChanges();
			} catch (CVDatabaseException e) {
				// revert discards the partial copy so it cannot be carried into a later save.
				super.defaultEditingContext().revert();
				logger.error(e, e);
				nextPage = super.genericErrorPage("UserReputation");
			}
		}
		
		return nextPage;
	}
	
	public WOComponent overrideAction() {
		WOComponent nextPage = null;
		
		try {
			ReputationModelGenerator generator = new ReputationModelGenerator (super.defaultEditingContext(), super.activeSite(), super.activeLocale());
			// A site with no config list gets a full generation; otherwise the existing config is
			// reused and switched to TYPE_REPOSITORY.
			boolean configIsNew = (activeSite().reputationConfigList()==null || activeSite().reputationConfigList().isEmpty());
			
			if (configIsNew) {
				generator.generateReputationForSite();
			} else {
				generator.setConfig(config);
				config.setType(ReputationConfig.TYPE_REPOSITORY);
			}
			
			// configIsNew is passed through, so the copy is told whether it targets a freshly
			// generated config.
			generator.copyDataFromConfig(defaultConfig, configIsNew);
			super.defaultEditingContext().saveChanges();
			nextPage = pageWithName(UserReputation.class);
		} catch (CVDatabaseException e) {
			super.defaultEditingContext().revert();
			logger.error(e, e);
			nextPage = super.genericErrorPage("UserReputation");
		}
		
		return nextPage;
	}
	
	public WOComponent generateUserReputation() {
		WOComponent nextPage = null;
		
		try {
			// Built for the system site rather than the active site, so this creates the system
			// site's config whichever site is active.
			ReputationModelGenerator generator = new ReputationModelGenerator (super.defaultEditingContext(), Site.systemSite(super.defaultEditingContext()), super.activeLocale());
			
			generator.generateReputationForSite();
			super.defaultEditingContext().saveChanges();

			nextPage = pageWithName(UserReputation.class);			
		} catch (CVDatabaseException e) {
			super.defaultEditingContext().revert();
			logger.error(e, e);
			nextPage = super.genericErrorPage("UserReputation");
		}
	
		return nextPage;
	}

}
