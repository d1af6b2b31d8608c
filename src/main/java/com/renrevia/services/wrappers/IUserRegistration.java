package com.renrevia.services.wrappers;

/**
 * The values of a new user entered together with a new repository or view (its administrator),
 * as the registration checks of the site pages read them.
 */
public interface IUserRegistration {

	public String userEmail();

	public String userName();

	public String userFirstName();

	public String userLastName();

	public String userPassword();

	public String userRetypedPassword();
}
