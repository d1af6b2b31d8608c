// Stand-in for WebObjects appserver: finds component classes by simple name, written from this project's callers.
package com.webobjects.appserver;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * The classes of the application's package, com.renrevia.admin, com.renrevia.services.components,
 * com.renrevia.services.download and
 * com.webobjects.appserver (with their subpackages), by simple name. The class path is scanned once,
 * on first use; where two classes share a simple name the one of the earlier package wins.
 */
public class WOComponentIndex {

	private static final Logger logger = Logger.getLogger(WOComponentIndex.class);

	private final ClassLoader _loader;
	private final List<String> _packages = new ArrayList<String>();
	private Map<String, String> _classNames;

	public WOComponentIndex(Class applicationClass) {
		_loader = applicationClass.getClassLoader();
		if (applicationClass.getPackage() != null) {
			_packages.add(applicationClass.getPackage().getName());
		}
		for (String p : new String[] { "com.renrevia.admin", "com.renrevia.services.components", "com.renrevia.services.download", "com.webobjects.appserver" }) {
			if (!_packages.contains(p)) {
				_packages.add(p);
			}
		}
	}

	/** The component class of that simple or fully qualified name, or null. */
	public Class componentClassNamed(String name) {
		Class c = classNamed(name);
		return c != null && WOComponent.class.isAssignableFrom(c) ? c : null;
	}

	/** The class of that simple name in the scanned packages (or of that full name), or null. */
	public Class classNamed(String name) {
		String className = name.indexOf('.') >= 0 ? name : _classNames().get(name);
		if (className == null) {
			return null;
		}
		try {
			return Class.forName(className, true, _loader);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private synchronized Map<String, String> _classNames() {
		if (_classNames == null) {
			Map<String, String> names = new HashMap<String, String>();
			for (String p : _packages) {
				for (String className : _classesInPackage(p)) {
					String simple = className.substring(className.lastIndexOf('.') + 1);
					String earlier = names.putIfAbsent(simple, className);
					if (earlier != null && !earlier.equals(className) && logger.isDebugEnabled()) {
						logger.debug(simple + ": " + earlier + " is used, not " + className);
					}
				}
			}
			_classNames = names;
		}
		return _classNames;
	}

	/** The top-level classes in the package and its subpackages, from directories and jars on the class path. */
	private List<String> _classesInPackage(String packageName) {
		List<String> classes = new ArrayList<String>();
		String path = packageName.replace('.', '/');
		try {
			Enumeration<URL> urls = _loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					Path root = Paths.get(url.toURI());
					try (Stream<Path> files = Files.walk(root)) {
						files.forEach(f -> {
							String rel = root.relativize(f).toString().replace('\\', '/');
							if (rel.endsWith(".class") && rel.indexOf('$') < 0) {
								classes.add(packageName + "." + rel.substring(0, rel.length() - 6).replace('/', '.'));
							}
						});
					}
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String entry = e.nextElement().getName();
						if (entry.startsWith(path + "/") && entry.endsWith(".class") && entry.indexOf('$') < 0) {
							classes.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot list the classes of " + packageName, e);
		}
		return classes;
	}
}
