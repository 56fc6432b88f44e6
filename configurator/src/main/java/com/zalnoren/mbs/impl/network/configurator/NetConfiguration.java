/*
 * Parses one Configuration Admin property dictionary into final fields: lists of bundle names,
 * triggers, interfaces and system properties, one action code, and an array of TargetConfiguration
 * objects. All parsing happens in the constructor. It reads each property as a String, splits
 * lists on commas with Util.split, and throws ConfigurationException for bad input. The getters
 * then return the stored values directly.
 */
package com.zalnoren.mbs.impl.network.configurator;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 *         This class represents a configuration of the Network Configurator. It takes
 *         care for parsing the parameters passed by the
 *         Configuration Admin Service.
 */
public class NetConfiguration {
	/**
	 * An action constant to override the default action. This action does nothing.
	 */
	public static final int ACTION_NONE = 0;
	/**
	 * An action constant to override the default action. This action starts the
	 * specified bundles.
	 */
	public static final int ACTION_START = 1;
	/**
	 * An action constant to override the default action. This action stops the
	 * specified bundles.
	 */
	public static final int ACTION_STOP = 2;
	/**
	 * An action constant to override the default action. This action stops and
	 * restarts the specified bundles.
	 */
	public static final int ACTION_RESTART = 3;
	
	// Configuration properties
	private static final String PROP_BUNDLE = "bundle";
	private static final String PROP_ACTION = "bundle.action";
	private static final String PROP_TRIGGER = "trigger";
	private static final String PROP_INTERFACE = "interface";
	private static final String PROP_SYSPROP = "sysprop";
	private static final String PROP_CONFIGURATION = "configuration";
	
	/**
	 * Action values are matched case-sensitively with equals, so a value such as 'Start' is
	 * rejected by the constructor.
	 */
	private static final String VAL_ACTION_START = "start";
	private static final String VAL_ACTION_STOP = "stop";
	private static final String VAL_ACTION_RESTART = "restart";
	
	/**
	 * Separates entries in every list property. Inside one configuration entry TargetConfiguration
	 * splits on ';' instead, so here commas separate whole target configurations.
	 */
	private static final String LIST_SEPARATOR = ",";

	// Configuration attributes specified with the properties
	private final String[] bundles;
	/**
	 * Holds one of ACTION_NONE to ACTION_RESTART; no other value can be stored, because the
	 * constructor throws for any unknown string.
	 */
	private final int action;
	private final String[] triggers;
	private final String[] interfaces;
	private final String[] sysProps;
	private final TargetConfiguration[] configurations;
	
	/**
	 * Each property is cast to String, so a non-String value fails with ClassCastException. A
	 * missing or empty value yields an empty array or ACTION_NONE rather than null, so callers can
	 * loop over the getters' results without null checks.
	 */
	public NetConfiguration(Dictionary props) throws ConfigurationException {
		String val;
		
		val = (String) props.get(PROP_BUNDLE);
		if (val == null || val.length() == 0) {
			bundles = new String[0];
		} else {
			// For example 'b1, b2' becomes {"b1", "b2"}; a trailing comma adds an empty name at
			// the end.
			bundles = Util.split(val, LIST_SEPARATOR);
		}
		
		val = (String) props.get(PROP_ACTION);
		if (val == null || val.length() == 0) {
			action = ACTION_NONE;
		} else {
			if (VAL_ACTION_START.equals(val)) {
				action = ACTION_START;
			} else if (VAL_ACTION_STOP.equals(val)) {
				action = ACTION_STOP;
			} else if (VAL_ACTION_RESTART.equals(val)) {
				action = ACTION_RESTART;
			} else {
				// The first argument is the property name, so the exception identifies which
				// property was rejected.
				throw new ConfigurationException(PROP_ACTION, "Unrecognized value: '" + val + "'");
			}
		}
		
		val = (String) props.get(PROP_TRIGGER);
		if (val == null || val.length() == 0) {
			triggers = new String[0];
		} else {
			triggers = Util.split(val, LIST_SEPARATOR);
		}
		
		val = (String) props.get(PROP_INTERFACE);
		if (val == null || val.length() == 0) {
			interfaces = new String[0];
		} else {
			interfaces = Util.split(val, LIST_SEPARATOR);
		}
		
		val = (String) props.get(PROP_SYSPROP);
		if (val == null || val.length() == 0) {
			sysProps = new String[0];
		} else {
			sysProps = Util.split(val, LIST_SEPARATOR);
		}
		
		val = (String) props.get(PROP_CONFIGURATION);
		if (val == null || val.length() == 0) {
			configurations = new TargetConfiguration[0];
		} else {
			// For example, 'filter=(a=b);prop=x, filter=(c=d);prop=y' splits into two entries,
			// each parsed by TargetConfiguration. Any malformed entry throws and aborts the whole
			// constructor.
			String[] tmp = Util.split(val, LIST_SEPARATOR);
			configurations = new TargetConfiguration[tmp.length];
			for (int i = 0; i < tmp.length; i++) {
				configurations[i] = new TargetConfiguration(tmp[i]);
			}
		}
	}
	
	/**
     * Returns the symbolic names of the bundles specified with this configuration.
     */
	public String[] getBundleSymbolicNames() {
		// Returns the internal array itself, so a change made by one caller is seen by every later
		// reader.
		return bundles;
	}
	
	/**
	 * Returns the action type specified with this configuration.
	 */
	public int getAction() {
		return action;
	}

	/**
     * Returns the topics included in this configuration.
     */
	public String[] getTriggers() {
		return triggers;
	}
	
	/**
	 * Returns the interfaces included in this configuration.
	 */
	public String[] getInterfaces() {
		return interfaces;
	}
	
	/**
	 * Returns the system properties modified with this configuration.
	 */
	public String[] getSysProps() {
		return sysProps;
	}
	
	/**
	 * Returns the target configurations included in this configuration.
	 */
	public TargetConfiguration[] getConfigurations() {
		return configurations;
	}
}
