/*
 * Keeps one NetConfiguration per Configuration Admin pid by acting as a ManagedServiceFactory.
 * Start registers this object under a fixed factory pid. After that the framework calls updated
 * and deleted to add, replace or remove entries, each accepted update reconciling the stored
 * addresses through the Configurator, and stop unregisters the service. The
 * pid-to-configuration map is the shared state. Every read and write locks on it, and the lookup
 * methods copy results into fresh arrays so callers can iterate without holding the lock.
 */
package com.zalnoren.mbs.impl.network.configurator;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 *         This class maintains the configurations of the Network Configurator. It
 *         registers itself as a
 *         {@link org.osgi.service.cm.ManagedServiceFactory ManagedServiceFactory}
 *         service in the framework.
 */
public class NetConfigurationsManager implements ManagedServiceFactory {

	private static final String FACTORY_PID = "network.configurator.factory.pid";
	private static final String FACTORY_NAME = "Network Configurator Factory Configuration";

	private ServiceRegistration serviceReg;
	/**
	 * Maps each configuration pid to its parsed NetConfiguration; the map is also the lock for all
	 * access to itself.
	 */
	private Map configs = new HashMap();
	private final Configurator configurator;

	public NetConfigurationsManager(Configurator configurator) {
		this.configurator = configurator;
	}

	/**
	 * Registers the configuration service in the framework.
	 * 
	 * @param context The bundle context for registering the service.
	 */
	public void start(BundleContext context) {
		if (Activator.debug) {
			Activator.debug("[Configurator] Start NetConfigurationsManager.");
		}

		// Sized for its single service.pid entry; that pid is what ties factory configurations to
		// this service.
		Dictionary p = new Hashtable(1, 1);
		p.put(Constants.SERVICE_PID, FACTORY_PID);
		serviceReg = context.registerService(ManagedServiceFactory.class.getName(), this, p);
	}

	/**
	 * Unregisters the configuration service from the framework.
	 * 
	 * @param context The bundle context of the bundle that started this registration
	 */
	public void stop(BundleContext context) {
		if (Activator.debug) {
			Activator.debug("[Configurator] Stop NetConfigurationsManager.");
		}

		// The null check makes a second stop, or a stop without a prior start, do nothing.
		if (serviceReg != null) {
			serviceReg.unregister();
			serviceReg = null;
		}
	}

	/**
	 * Returns the current configurations maintained by this factory.
	 * 
	 * @return The current configurations maintained by this factory.
	 */
	public NetConfiguration[] getConfigurations() {
		NetConfiguration[] configurations;
		synchronized (configs) {
			configurations = (NetConfiguration[]) configs.values().toArray(new NetConfiguration[configs.size()]);
		}
		return configurations;
	}

	/**
	 * Returns the current configurations maintained by this factory that include a
	 * particular topic.
	 * 
	 * @param topic The topic
	 * @return The current configurations maintained by this factory that include a
	 *         particular topic.
	 */
	public NetConfiguration[] getConfigurations(String topic) {
		List result = new ArrayList();
		NetConfiguration cfg;
		String[] topics;
		synchronized (configs) {
			Iterator it = configs.values().iterator();
			while (it.hasNext()) {
				cfg = (NetConfiguration) it.next();
				topics = cfg.getTriggers();
				// The break adds a configuration only once, even if its trigger list names the
				// topic twice. A configuration with no triggers never matches.
				for (int i = 0; i < topics.length; i++) {
					if (topic.equals(topics[i])) {
						result.add(cfg);
						break;
					}
				}
			}
		}

		return (NetConfiguration[]) result.toArray(new NetConfiguration[result.size()]);
	}

	// Implements the ManagedServiceFactory interface
	public String getName() {
		return FACTORY_NAME;
	}

	public void updated(String pid, Dictionary properties) throws ConfigurationException {
		if (Activator.debug) {
			Activator.debug("[Configurator] Configuration updated: " + pid);
		}

		synchronized (configs) {
			// The old entry is removed before parsing. If the new properties are invalid, the
			// exception propagates and the pid is left with no configuration rather than the
			// previous one.
			configs.remove(pid);
			NetConfiguration config = new NetConfiguration(properties);
			configs.put(pid, config);
		}
		// Configuration Admin delivers configurations after start, so the reconciliation runs
		// again for each one accepted.
		configurator.doInitialUpdates();
	}

	public void deleted(String pid) {
		if (Activator.debug) {
			Activator.debug("[Configurator] Configuration deleted: " + pid);
		}

		synchronized (configs) {
			// Removing a pid that was never added has no effect.
			configs.remove(pid);
		}
	}

}
