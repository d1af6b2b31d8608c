package com.renrevia.services.integration;

/**
 * A class that takes part in handling one of the forms of the public site (login, contribute,
 * search, subscribe ...). The delegate configuration page names one class per form action
 * (parameters ChangeLocalAction ... TalkbackAction) and checks that each named class loads,
 * builds through its no-argument constructor and is a FormDelegate.
 */
public interface FormDelegate
{
}
