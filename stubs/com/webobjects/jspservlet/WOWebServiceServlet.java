// Stand-in for WebObjects' web-service request handling: the servlet that serves the services registered with WOWebServiceRegistrar, written from this project's callers.
package com.webobjects.jspservlet;

import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.AxisServlet;

import com.webobjects.appserver.WOWebServiceRegistrar;

/** Apache Axis's servlet on the engine of WOWebServiceRegistrar: a SOAP request to .../<service name> calls that service. */
public class WOWebServiceServlet extends AxisServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public AxisServer getEngine() {
		return WOWebServiceRegistrar._axisEngine();
	}
}
