// Stand-in for WebObjects appserver: the registry of the application's web services, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/** Keeps each registered web service: its name, implementing class, namespace and whether all public methods are offered. */
public class WOWebServiceRegistrar {

	private static final NSMutableDictionary<String, NSDictionary<String, Object>> _services = new NSMutableDictionary<String, NSDictionary<String, Object>>();

	public static synchronized void registerWebService(String name, Class serviceClass, String namespace, boolean allowsAllPublicMethods) {
		NSMutableDictionary<String, Object> service = new NSMutableDictionary<String, Object>();
		service.setObjectForKey(serviceClass, "class");
		if (namespace != null) {
			service.setObjectForKey(namespace, "namespace");
		}
		service.setObjectForKey(Boolean.valueOf(allowsAllPublicMethods), "allowsAllPublicMethods");
		_services.setObjectForKey(service, name);
	}

	public static synchronized NSArray<String> registeredWebServiceNames() {
		return _services.allKeys();
	}

	/** The class registered under that name, or null. */
	public static synchronized Class serviceClassForName(String name) {
		NSDictionary<String, Object> service = _services.objectForKey(name);
		return service == null ? null : (Class) service.objectForKey("class");
	}

}
