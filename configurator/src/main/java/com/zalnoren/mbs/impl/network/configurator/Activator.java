/*
 * Starts and stops the Network Configurator with its bundle and holds the bundle's logging. The
 * framework property network.configurator.debug set to true turns on the debug messages.
 */
package com.zalnoren.mbs.impl.network.configurator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 *         The bundle activator of the Network Configurator.
 */
public class Activator implements BundleActivator {
	/**
	 * Read by every class before building a debug message.
	 */
	static boolean debug;

	private Configurator configurator;

	public void start(BundleContext context) throws Exception {
		debug = "true".equals(context.getProperty("network.configurator.debug"));
		configurator = new Configurator();
		configurator.start(context);
	}

	public void stop(BundleContext context) throws Exception {
		configurator.stop(context);
		configurator = null;
	}

	static void debug(String message) {
		System.out.println(message);
	}

	static void error(String message, Throwable t) {
		System.err.println(message);
		t.printStackTrace();
	}
}
