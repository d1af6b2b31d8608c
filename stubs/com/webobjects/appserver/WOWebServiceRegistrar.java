// Stand-in for WebObjects appserver: the registry of the application's web services, written from this project's callers.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.http.URLMapper;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.QSWSDLHandler;

/**
 * Keeps each registered web service: its name, implementing class, namespace and whether all public methods are offered;
 * and deploys it as a SOAP RPC service of an Apache Axis engine, which the servlet WOWebServiceServlet serves.
 */
public class WOWebServiceRegistrar {

	private static final NSMutableDictionary<String, NSDictionary<String, Object>> _services = new NSMutableDictionary<String, NSDictionary<String, Object>>();
	private static final SimpleProvider _axisConfiguration = new SimpleProvider();
	private static AxisServer _axisEngine;

	public static synchronized void registerWebService(String name, Class serviceClass, String namespace, boolean allowsAllPublicMethods) {
		NSMutableDictionary<String, Object> service = new NSMutableDictionary<String, Object>();
		service.setObjectForKey(serviceClass, "class");
		if (namespace != null) {
			service.setObjectForKey(namespace, "namespace");
		}
		service.setObjectForKey(Boolean.valueOf(allowsAllPublicMethods), "allowsAllPublicMethods");
		_services.setObjectForKey(service, name);

		SOAPService soapService = new SOAPService(new RPCProvider());
		soapService.setName(name);
		soapService.setOption("className", serviceClass.getName());
		soapService.setOption("allowedMethods", allowsAllPublicMethods ? "*" : "");
		if (namespace != null) {
			soapService.getServiceDescription().setDefaultNamespace(namespace);
		}
		_axisConfiguration.deployService(name, soapService);
	}

	/** The Axis engine of the registered services: its HTTP transport finds the service by the last part of the URL path and answers ?wsdl. */
	public static synchronized AxisServer _axisEngine() {
		if (_axisEngine == null) {
			SimpleTargetedChain http = new SimpleTargetedChain(new URLMapper(), null, null);
			http.setOption("qs:wsdl", QSWSDLHandler.class.getName());
			_axisConfiguration.deployTransport("http", http);
			_axisEngine = new AxisServer(_axisConfiguration);
		}
		return _axisEngine;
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
